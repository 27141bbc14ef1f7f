/*
 * Builds length-prefixed command messages for a hardware security module, sends them through the
 * one SocketIO this instance owns, and parses the replies. It also stores PIN and zone master keys
 * in local files, encrypted under a key-encryption key loaded from HsmKey.CFG. A request starts
 * with two bytes giving the length of what follows, then a nine-character command code, then
 * fields that each have a seven-character header with the field's decimal length followed by the
 * value. Replies shorter than 12 characters, or with '-' at index 6, are errors; otherwise the
 * payload starts at index 22. The EMBIS methods wrap a raw command or a Union method in
 * UnionConnect and UnionDisconnect and turn failures into HSMException codes, while the Union
 * methods open no connection and report HSM errors as SocketException.
 */
package com.dalrevex.HsmAPI;

import com.dalrevex.hsmapi.SocketIO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Properties;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class UnionHsmAPI {

	/**
	 * Address used by UnionConnect; GetHsmCfg can replace it from unionHsm.cfg.
	 */
	public String hsmip;
	/**
	 * Port used by UnionConnect; only the constructor sets it, and GetHsmCfg leaves it unchanged.
	 */
	public int hsmport;
    /**
     * The single connection every command of this instance goes through. UnionConnect opens it and
     * UnionDisconnect closes it, so all methods of one instance share its state.
     */
    private SocketIO hsm = new SocketIO();
    /**
     * Clear zone master key that ReadKeyFile(2) returns only while .2.SYS does not exist; null
     * when HsmKey.CFG lacks the entry or cannot be read.
     */
    private static final String PRO_ZMK_KEY;
    /**
     * Hex key that encrypts the clear keys kept in .1.SYS and .2.SYS. It goes through TDESAlgo, so
     * it must be 16, 32 or 48 hex characters for any key file to be written or read.
     */
    private static final String PRO_KEK;
    static {
        // the ZMK used until one is stored, and the key files' KEK, come from HsmKey.CFG in the working folder
        Properties keys = new Properties();
        try (FileInputStream in = new FileInputStream("HsmKey.CFG")) {
            keys.load(in);
        } catch (IOException e) {
            // without HsmKey.CFG no local key file is written or read
        }
        PRO_ZMK_KEY = keys.getProperty("PRO_ZMK_KEY");
        PRO_KEK = keys.getProperty("PRO_KEK");
    }
    static  String Path = null;
     
     /**
      * Only stores the address; nothing is opened until UnionConnect is called.
      */
     public UnionHsmAPI(String ip, int port) {
    	 this.hsmip = ip;
    	 this.hsmport = port;
     }
	    /**
	     * Returns the 20-byte SHA-1 digest of the whole array; any failure inside the digest is
	     * rethrown as a plain Exception with a fixed message.
	     */
	    private static byte[] SHA1Algo(byte[] data) throws Exception {
	        byte[] result = new byte[20];
	        try {
	        	Digest digest = new SHA1Digest();
	            digest.update(data, 0, data.length);
	            digest.doFinal(result, 0);
	        } catch (Exception e) {
	            throw  new Exception("SHA1运算错.");
	        }
	        return result;
	    }
	    /**
	     * Returns the 16-byte MD5 digest of the whole array; any failure is rethrown as a plain
	     * Exception with a fixed message.
	     */
	    private static byte[] MD5Algo(byte[] data) throws Exception {
	        byte[] result = new byte[16];
	        try {
	        	Digest digest = new MD5Digest();
	            digest.update(data, 0, data.length);
	            digest.doFinal(result, 0);
	        } catch (Exception e) {
	            throw  new Exception("MD5运算错.");
	        }
	        return result;
	    }	    
	    /**
	     * Replaces the stored zone master key. Tmk is hex ciphertext under the current ZMK from
	     * ReadKeyFile(2), and TmkChk is a prefix of its check value. The clear key is recovered by
	     * triple-DES decryption, and its check value is computed. Only when TmkChk matches is the
	     * clear key re-encrypted under PRO_KEK and written over .2.SYS. Once .2.SYS exists, later
	     * calls decrypt under this stored key instead of PRO_ZMK_KEY.
	     */
	    private static void WriteTMK(String Tmk,String TmkChk) throws Exception{
	    	int len = Tmk.length();
	    	// 16, 32 or 48 hex characters: the sizes that the string form of TDESAlgo returns
	    	// whole.
	    	if(len!=16 && len != 32 && len != 48) throw new Exception("密钥数据块长度错.");
	        FileOutputStream KeyFile = null;
	        String TMKKey = null;
	        try  {
	            TMKKey = new String(ReadKeyFile(2));
	            String PKey = TDESAlgo(TMKKey, Tmk,false);
	            byte[] SumClr = Hex.decode("0000000000000000");
	            // The check value is eight zero bytes encrypted under the clear key, cut to its
	            // first 16 hex characters.
	            String SumNew = TDESAlgo(PKey, SumClr, true).substring(0, 16).toUpperCase();
	            // The comparison is case-sensitive against uppercase hex, so TmkChk must be
	            // uppercase. A TmkChk longer than 16 characters makes substring throw.
	            if (TmkChk.equals(SumNew.substring(0,TmkChk.length()))){
	                KeyFile = new FileOutputStream(".2.SYS",false);
	                // Stored as uppercase hex of the clear key encrypted under PRO_KEK, which is
	                // the format ReadKeyFile decrypts.
	                KeyFile.write(TDESAlgo(PRO_KEK, PKey, true).toUpperCase().getBytes());
	                KeyFile.close();
	            }
	            else {
	                throw new Exception("校验TMK-KEY错.");
	            }
	        }
	        catch(Exception e){
	            throw e;
	        }
	    }   	
	    /**
	     * Loads a key into the HSM under name id together with its check value. Names ending in
	     * zpk or zmk are first stored locally through WritePINK or WriteTMK, and a failed local
	     * check stops the call before anything is sent. It opens no connection and sends over
	     * whatever hsm currently holds. Returns 0 on success; an HSM error is thrown as a
	     * SocketException carrying the six-character code from reply index 6.
	     */
	    public int UnionStoreKey(String id,String keyvalue,String keychk) throws Exception {
	    	String buf=null;
	    	String outstr = null;
	    	Integer len01 = new Integer(0);
	    	Integer len02 = new Integer(0);
	    	byte[] head = new byte[2];
	    	// The suffix tests below read the last three characters, which the seven-character
	    	// minimum for id guarantees exist.
	    	if (id.length() < 7 || keyvalue.length() < 16 || keychk.length() < 8){
	    		throw new Exception("参数长度错误.");
	    	}
			// The suffix match is case-sensitive. After a successful local store the key is still
			// sent to the HSM, so the local file is already replaced if the HSM command then
			// fails.
			if (id.substring(id.length() - 3, id.length()).equals("zpk")) {
				try {
					WritePINK(keyvalue, keychk);
				} catch (Exception e) {
					throw e;
				}
			}
			if (id.substring(id.length() - 3, id.length()).equals("zmk")) {
				try {
					WriteTMK(keyvalue, keychk);
				} catch (Exception e) {
					throw e;
				}
			}
	    	// Total message length including the two length bytes: 2 + 9 for the command code +
	    	// three 7-character headers gives 32. Example: an id of 10, keyvalue of 32 and keychk
	    	// of 16 give alllen 90, and the header carries 88, the count of bytes after it.
	    	int alllen = 32 + id.length() + keyvalue.length() + keychk.length();
	        // The two header bytes hold alllen - 2, high byte first. Because the message is built
	        // as a String, ISO-8859-1 maps each header byte to one char, which keeps values 128 to
	        // 255 intact.
	        Integer h1 = new Integer((alllen - 2) / 256);
	        Integer h2 = new Integer((alllen - 2) % 256);
	        head[0] = h1.byteValue();
	        head[1] = h2.byteValue();
	        buf = new String(head,"ISO-8859-1");
	        outstr = new String(head,"ISO-8859-1");
	        buf = buf + "JV2831003";
	        int len = id.length();
	        // Each length is written as two decimal digits. Concatenating a byteValue to a String
	        // yields that digit's text, so a length of 12 gives "1" + "2". This form holds lengths
	        // up to 99.
	        len01 = new Integer(len / 10);
	        len02 = new Integer(len % 10);
	        // Each field is a five-character prefix, the two length digits and the value, so the
	        // header is always seven characters.
	        buf = buf + "00100" + len01.byteValue() + len02.byteValue() + id;
	        len = keyvalue.length();
	        len01 = new Integer(len / 10);
	        len02 = new Integer(len % 10);
	        buf = buf + "06100" + len01.byteValue() + len02.byteValue() + keyvalue;
	        len = keychk.length();
	        len01 = new Integer(len / 10);
	        len02 = new Integer(len % 10);
	        buf = buf + "05100" + len01.byteValue() + len02.byteValue() + keychk;
	        outstr = null;
            try {
            outstr = hsm.HSMCmd(buf);   
        	}
            catch (SocketException ee){
                throw  ee;
            }    	        
	        // A reply shorter than 12 characters cannot hold the status field, so it is rejected
	        // before charAt(6) is read.
	        if (outstr.length() < 12){
	            throw new Exception("接收数据失败.");
	        }
	        // A '-' at index 6 marks an HSM error; the six characters from index 6 are passed on
	        // as the error code.
	        if (outstr.charAt(6)=='-' ){
	            throw new SocketException("返回错误码："+outstr.substring(6,12));
	        }
	    	return 0;
	    }
	    
	    
	    /**
	     * Encrypts data under key id when edflag is 1, and otherwise decrypts; the IV and an
	     * algorithm flag are sent with it. data is hex and is decoded to raw bytes before sending.
	     * The reply payload from index 22 is returned re-encoded as uppercase hex. lenOfData
	     * counts hex characters and sets the data field's length to lenOfData/2, so it must agree
	     * with data.length(). Opens no connection.
	     */
	    public String UnionEncryptData(String id,int edflag,int algflag,String ivdata,int lenOfData,String data) throws Exception {
	    	String buf=null;
	    	String outstr = null;
	    	Integer len01 = new Integer(0);
	    	Integer len02 = new Integer(0);
	    	Integer len03 = new Integer(0);
	    	Integer len04 = new Integer(0);
	    	byte[] head = new byte[2];
	    	String tmpstr = null;
	    	// edflag and algflag are only bounded from above, so zero and negative values pass
	    	// this check.
	    	if (id.length() < 7 || edflag > 2 || algflag > 2 || ivdata.length() != 16 || lenOfData%8 != 0 || data.length() < 8){
	    		throw new Exception("参数长度错误.");
	    	}
	    	// ISO-8859-1 maps each decoded byte to one char, so the raw bytes survive inside the
	    	// String message.
	    	tmpstr = new String(Hex.decode(data),"ISO-8859-1");
	    	// 39 = 2 length bytes + 9 code characters + four 7-character headers; the 1 and 16 are
	    	// the algorithm-flag and IV lengths. Example: an id of 12 and lenOfData 32 give 39 +
	    	// 12 + 1 + 16 + 16 = 84, header 82.
	    	int alllen = 39 + id.length() + 1 + 16 + lenOfData/2;
	        Integer h1 = new Integer((alllen - 2) / 256);
	        Integer h2 = new Integer((alllen - 2) % 256);
	        head[0] = h1.byteValue();
	        head[1] = h2.byteValue();
	        buf = new String(head,"ISO-8859-1");
	        outstr = new String(head,"ISO-8859-1");
	        if (edflag==1){
	        	buf = buf + "JV7031004";
	        }else{
	        	buf = buf + "JV7041004";
	        }
	        int len = id.length();
	        len01 = new Integer(len / 10);
	        len02 = new Integer(len % 10);
	        buf = buf + "00100" + len01.byteValue() + len02.byteValue() + id;
	        len = lenOfData/2;
	        // The header stays seven characters because the prefix drops one character for each
	        // extra length digit. Example: 256 bytes give "0810" + "2" + "5" + "6" = "0810256".
	        if(len<100){
	        	len01 = new Integer(len / 10);
	        	len02 = new Integer(len % 10);
	        	if (edflag==1){
	        		buf = buf + "08100" + len01.byteValue() + len02.byteValue() + tmpstr;	
	        	}else{
	        		buf = buf + "08200" + len01.byteValue() + len02.byteValue() + tmpstr;	
	        	}
	        }else if(len>=100 && len<1000){
	        	len01 = new Integer(len / 100);
	        	len02 = new Integer((len -len01.intValue()*100) / 10);
	        	len03 = new Integer((len -len01.intValue()*100) % 10);
	        	if (edflag==1){
	        		buf = buf + "0810" + len01.byteValue() + len02.byteValue() + len03.byteValue() + tmpstr;	
	        	}else{
	        		buf = buf + "0820" + len01.byteValue() + len02.byteValue() + len03.byteValue() + tmpstr;
	        	}
	        }else if(len>=1000){
	        	len01 = new Integer(len / 1000);
	         	len02 = new Integer((len -len01.intValue()*1000) / 100);
	         	len03 = new Integer((len -len01.intValue()*1000-len02.intValue()*100) / 10);
	         	len04 = new Integer(len % 10);
	         	if (edflag==1){
	         		buf = buf + "081" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue() + tmpstr;	
	         	}else{
	         		buf = buf + "082" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue() + tmpstr;
	         	}
	        }
	        
	        // ivdata is 16 characters by the check above, which gives the header 21300 followed by
	        // "16".
	        len = ivdata.length();
	        len01 = new Integer(len / 10);
	        len02 = new Integer(len % 10);
	        buf = buf + "21300" + len01.byteValue() + len02.byteValue() + ivdata;
	        len = 1;
	        len01 = new Integer(len / 10);
	        len02 = new Integer(len % 10);
	        // algflag goes out as its decimal text, in a field whose declared length is 1.
	        len03 = new Integer(algflag);
	        buf = buf + "24100" + len01.byteValue() + len02.byteValue() + len03.byteValue();
	        outstr = null;
            try {
            outstr = hsm.HSMCmd(buf);   
        	}
            catch (SocketException ee){
                throw  ee;
            }    	        
	        if (outstr.length() < 12){
	            throw new Exception("接收数据失败.");
	        }
	        if (outstr.charAt(6)=='-' ){
	            throw new SocketException("返回错误码："+outstr.substring(6,12));
	        }
	        // The result starts at index 22, so a shorter successful reply is rejected rather than
	        // read.
	        if (outstr.length() < 22){
	            throw new Exception("接收数据失败!");
	        }
	        // The raw payload bytes are hex-encoded and uppercased; a 16-byte reply becomes 32 hex
	        // characters.
	        return new String(Hex.encode(outstr.substring(22, outstr.length()).getBytes("ISO-8859-1"))).toUpperCase();
	    }

	    /**
	     * Sends four fields in one command: RSAid, pinBlock, DESKeyName and a constant
	     * sixteen-zero account field. Returns the reply text from index 22 unchanged. It opens and
	     * closes its own connection. Bad arguments give 0010, stream errors 9999, connect failures
	     * 0002, send failures or short replies 0001, and any HSM error reply 0021.
	     */
	    public String EMBISGeneratePINFromRSAToDes(String RSAid,String DESKeyName,String pinBlock) throws HSMException{
	        String accNo = "0000000000000000";
	        ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    	Integer len00 = new Integer(0);
	    	Integer len01 = new Integer(0);
	    	Integer len02 = new Integer(0);
	    	Integer len03 = new Integer(0);
	    	byte[] head = new byte[2];
	    	String tmp;
	        int pinBlockLen = pinBlock.length();
	    	// pinBlock needs at least 100 characters because its length is always written as three
	    	// digits.
	    	if (RSAid.length() < 2 || DESKeyName.length() < 2 || accNo.length() < 12 ||
	    			pinBlockLen<100 || pinBlock.length()<100){
	    		throw new HSMException("0010");
	    	}
	    	// 18 = 2 length bytes + 9 code characters + the 7-character RSAid header; each 7 that
	    	// follows is another field header. Example: RSAid 2, pinBlock 256, DESKeyName 10 and
	    	// the 16 zeros give 18+2+7+256+7+10+7+16 = 323, header 321.
	    	int alllen = 18 + RSAid.length() + 7 + pinBlockLen  + 7 + DESKeyName.length() + 7 + accNo.length();
	        Integer h1 = new Integer((alllen - 2) / 256);
	        Integer h2 = new Integer((alllen - 2) % 256);
	        head[0] = h1.byteValue();
	        head[1] = h2.byteValue();
            try{
	        bout.write(head);
	        // The command code and fields are written with the platform charset, and the two
	        // header bytes go in raw.
	        bout.write("JV1701004".getBytes());
	        len00 = new Integer(RSAid.length());
	        // len00 is unboxed here, so len00 / 10 and len00 % 10 are ints whose text matches the
	        // byteValue form used elsewhere.
	        tmp = "20700" + len00 / 10 + len00 % 10;
	        bout.write(tmp.getBytes());
	        tmp = null;
	        bout.write(RSAid.getBytes());
	        tmp = null;
	        int len = pinBlockLen;
	        // Three digits by hundreds, tens and units: 256 gives 2, 5 and 6.
	        len01 = new Integer(len / 100);
	        len02 = new Integer((len -len01.intValue()*100) / 10);
	        len03 = new Integer((len -len01.intValue()*100) % 10);
	        tmp = "0380" + len01.byteValue() + len02.byteValue() + len03.byteValue();
	        bout.write(tmp.getBytes());
	        tmp = null;
	        bout.write(pinBlock.getBytes());
     	    len = DESKeyName.length();
	        len01 = new Integer(len / 10);
	        len02 = new Integer(len % 10);
	        tmp = "00100" + len01.byteValue() + len02.byteValue();
	        bout.write(tmp.getBytes());
	        tmp = null;
	        bout.write(DESKeyName.getBytes());
            len = accNo.length();
	        len01 = new Integer(len / 10);
	        len02 = new Integer(len % 10);
	        tmp = "04100" + len01.byteValue() + len02.byteValue();
	        bout.write(tmp.getBytes());
	        tmp = null;
	        bout.write(accNo.getBytes());
	            }catch(IOException e){
	                throw new HSMException("9999");
	            }

	            String outstr = null;
	            try {
	                // The connection lasts for this one command; finally closes it whether the
	                // send succeeds or throws.
	                UnionConnect();
	                // ISO-8859-1 turns each built byte into one char, so the raw length bytes pass
	                // through the String unchanged.
	                outstr = hsm.HSMCmd(new String(bout.toByteArray(), "ISO-8859-1"));
	            }catch(HSMException ee){
	                throw ee;
	            }
	            catch(Exception e1){
	                throw new HSMException("0001");
	            }
	            finally{
	                UnionDisconnect();
	            }
	            if (outstr.length() < 12){
	                throw new HSMException("0001");
	            }
	            // Any HSM error is reduced to 0021, and the code in the reply is not passed on.
	            if (outstr.charAt(6)=='-' ){
	                throw new HSMException("0021");
	          }
	            if (outstr.length() < 22){
	                throw new HSMException("0001.");
	          }
	            return outstr.substring(22, outstr.length());
	      }




	    /**
	     * Sends RSAid and pwBlock as two fields in one command inside its own connection, and
	     * returns the reply text from index 22. Bad arguments give 0010, connect failures 0002,
	     * send failures or short replies 0001, and HSM error replies 9999. pwBlock must be at
	     * least 100 characters because its length header always has three digits.
	     */
	    public String EMBISGeneratePWFromRSAToSHA1(String RSAid,String pwBlock) throws HSMException{
	        ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    	Integer len00 = new Integer(0);
	    	Integer len01 = new Integer(0);
	    	Integer len02 = new Integer(0);
	    	Integer len03 = new Integer(0);
	    	byte[] head = new byte[2];
	    	String tmp;
	        int pwBlockLen = pwBlock.length();
	    	if (RSAid.length() < 2  || pwBlockLen<100 ){
	    		throw new HSMException("0010");
	    	}
	    	// 18 = 2 + 9 + the 7-character RSAid header, plus 7 for the block header. Example:
	    	// RSAid 2 and a 256-character block give 18 + 2 + 7 + 256 = 283, header 281.
	    	int alllen = 18 + RSAid.length() + 7 + pwBlockLen;
	        Integer h1 = new Integer((alllen - 2) / 256);
	        Integer h2 = new Integer((alllen - 2) % 256);
	        head[0] = h1.byteValue();
	        head[1] = h2.byteValue();
            try{
	        bout.write(head);
	        bout.write("JV5391002".getBytes());
	        len00 = new Integer(RSAid.length());
	        tmp = "20700" + len00 / 10 + len00 % 10;
	        bout.write(tmp.getBytes());
	        tmp = null;
	        bout.write(RSAid.getBytes());
	        tmp = null;
	        int len = pwBlockLen;
	        len01 = new Integer(len / 100);
	        len02 = new Integer((len -len01.intValue()*100) / 10);
	        len03 = new Integer((len -len01.intValue()*100) % 10);
	        tmp = "0380" + len01.byteValue() + len02.byteValue() + len03.byteValue();
	        bout.write(tmp.getBytes());
	        tmp = null;
	        bout.write(pwBlock.getBytes());
	            }catch(IOException e){
	                throw new HSMException("9999");
	            }
	            String outstr = null;
	            try {
	                // Connects for this command only; the finally block disconnects even when the
	                // send throws.
	                UnionConnect();
	                outstr = hsm.HSMCmd(new String(bout.toByteArray(), "ISO-8859-1"));
	            }catch(HSMException ee){
	                throw ee;
	            }
	            catch(Exception e1){
	                throw new HSMException("0001");
	            }
	            finally{
	                UnionDisconnect();
	            }
	            if (outstr.length() < 12){
	                throw new HSMException("0001");
	            }
	            if (outstr.charAt(6)=='-' ){
	                throw new HSMException("9999");
	          }
	            if (outstr.length() < 22){
	                throw new HSMException("0001");
	          }
	            return outstr.substring(22, outstr.length());
	      }

	    /**
	     * Sends data as one field with a two-digit length inside its own connection, and returns
	     * the reply text from index 22. Only 1 to 99 characters fit that header. HSM error replies
	     * become 9999.
	     */
	    public String EMBISGeneratePWOutOfSHA1(String data) throws HSMException{
	        ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    	Integer len00 = new Integer(0);
	    	Integer len01 = new Integer(0);
	    	byte[] head = new byte[2];
	    	String tmp;
	    	if (data.length()<1){
	    		throw new HSMException("0010");
	    	}
	        int lenOfData = data.length();
	    	// 18 = 2 + 9 + one 7-character header. Example: 40 characters give 58, header 56.
	    	int alllen = 18 + lenOfData;
	        Integer h1 = new Integer((alllen - 2) / 256);
	        Integer h2 = new Integer((alllen - 2) % 256);
	        head[0] = h1.byteValue();
	        head[1] = h2.byteValue();
            try{
	        bout.write(head);
	        bout.write("JV5381001".getBytes());
	        len00 = new Integer(lenOfData/10);
	        len01 = new Integer(lenOfData%10);
	        // Two digits: a length of 40 gives "4" + "0", so the header is 0310040.
	        tmp = "03100" + len00.byteValue() + len01.byteValue();
	        bout.write(tmp.getBytes());
	        tmp = null;
	        bout.write(data.getBytes());
	         }catch(IOException e){
	                throw new HSMException("9999");
	         }
	            String outstr = null;
	            try {
	                UnionConnect();
	                outstr = hsm.HSMCmd(new String(bout.toByteArray(), "ISO-8859-1"));
	            }catch(HSMException ee){
	                throw ee;
	            }
	            catch(Exception e1){
	                throw new HSMException("0001");
	            }
	            finally{
	                UnionDisconnect();
	            }
	            if (outstr.length() < 12){
	                throw new HSMException("0001");
	            }
	            if (outstr.charAt(6)=='-' ){
	                throw new HSMException("9999");
	          }
	            if (outstr.length() < 22){
	                throw new HSMException("0001");
	          }
	            return outstr.substring(22, outstr.length());
	      }

	    /**
	     * Computes a MAC over the platform-charset bytes of macData with key macKeyName through
	     * UnionGenMac, within a connection of its own. Every failure other than an HSMException,
	     * including HSM error replies, becomes 9999; a connect failure keeps 0002.
	     */
	    public String EMBISGenerateMac(String macKeyName, String macData) throws HSMException{
	        String mymac = null;
	        int macDataLen = 0;
	        // The length passed on is a byte count rather than a character count, so it matches
	        // the bytes actually sent.
	        macDataLen = macData.getBytes().length;
	        try{
	        	  UnionConnect();
			      mymac = UnionGenMac(macKeyName, macDataLen,macData.getBytes());
	              if (mymac  == null)
	              {
	                 throw new HSMException("9999");
	              }
	        }catch(HSMException ee){
	                throw ee;
	          }
	         catch(Exception e1){
	             throw new HSMException("9999");
	          }
	         finally{
	             UnionDisconnect();
	         }
	         return mymac;
	     }

	    /**
	     * Recomputes the MAC over macData inside its own connection and compares it with mac
	     * through MessageDigest.isEqual. Returns 0 when the bytes are equal and -1 when they are
	     * not; other failures throw HSMException. The comparison is exact, so mac must match the
	     * case and length of the HSM's payload.
	     */
	    public int EMBISVerifyMac(String macKeyName, String macData,String mac) throws HSMException
	    {
	        String mymac = null;
	        int macDataLen = 0;
	        macDataLen = macData.getBytes().length;
	       try{
	        	 UnionConnect();
			     mymac = UnionGenMac(macKeyName, macDataLen,macData.getBytes());
	             if (mymac == null){
	                 throw new HSMException("9999");
	             }else if(!MessageDigest.isEqual(mymac.getBytes(), mac.getBytes())){
	                 return -1;
	             }
	             return 0;
	        }catch(HSMException ee){
	                throw ee;
	          }
	         catch(Exception e1){
	             throw new HSMException("9999");
	        }
	         finally{
	             UnionDisconnect();
	         }
	    }
	    /**
	     * Hashes data locally and asks the HSM to sign that hash with key index id. Returns the
	     * payload from index 22 as uppercase hex. hashflag 1 selects SHA-1, and every other
	     * accepted value, 3 or below including 0 and negatives, selects MD5. The hash field is a
	     * fixed prefix followed by the digest: 15 + 20 = 35 bytes for SHA-1, 18 + 16 = 34 for MD5.
	     * Opens no connection; EMBISGenerateSignature supplies one.
	     */
	    public String UnionGenerateSignature(String id, int hashflag, int lenOfData,byte[] data) throws  Exception{
	        ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    	byte[] head = new byte[2];
	    	byte[] hashstr = new byte[20];
	    	byte[] md5str = new byte[16];
	     	byte[] shapad = Hex.decode("3021300906052B0E03021A05000414");
	        byte[] md5pad = Hex.decode("3020300C06082A864886F70D020505000410");
	    	// An empty data array passes and is hashed; its digest is still a full 20 or 16 bytes.
	    	if (id.length() < 2 || hashflag > 3 || data.length<0){
	            throw new Exception("参数长度错误");
	        }
	        int hashlen;
	        if(hashflag == 1){
	            hashlen = 35;
	            try{
	                hashstr = SHA1Algo(data);
	            }catch(Exception e){
	                throw  new Exception("sha1 error");
	           }
	        }else{
	            hashlen = 34;
	            try{
	                md5str = MD5Algo(data);
	            }catch(Exception e){
	                throw  new Exception("md5 error");
	             }
	        }
	    	// 25 = 2 + 9 + two 7-character headers. Example: id "19" with SHA-1 gives 25 + 2 + 35
	    	// = 62, header 60.
	    	int alllen = 25 + id.length()  + hashlen;
	        Integer h1 = new Integer((alllen - 2) / 256);
	        Integer h2 = new Integer((alllen - 2) % 256);
	        head[0] = h1.byteValue();
	        head[1] = h2.byteValue();
	        bout.write(head);
	        bout.write("JV1341002".getBytes());
	        int len = id.length();
	        Integer len01 = new Integer(len / 10);
	        Integer len02 = new Integer(len % 10);
	        // Two-digit id length: "19" gives the header 2070002.
	        String tmp = "20700" + len01.byteValue() + len02.byteValue() + id;
	        bout.write(tmp.getBytes());
	        len = hashlen;
	        len01 = new Integer(len / 10);
	        len02 = new Integer(len % 10);
	        if(hashlen == 35){
	            tmp = "09100" + len01.byteValue() + len02.byteValue();
	            bout.write(tmp.getBytes());
	            // 15 prefix bytes followed by all 20 digest bytes, the 35 announced in the header.
	            for(int i=0;i<15;i++){
	                bout.write(shapad[i]);
	            }
	            for(int i=0;i<20;i++){
	                bout.write(hashstr[i]);
	            }
	        }else{
	            tmp = "09100" + len01.byteValue() + len02.byteValue();
	            bout.write(tmp.getBytes());
	            // 18 prefix bytes followed by the 16 digest bytes, the 34 announced in the header.
	            for(int i=0;i<18;i++){
	                bout.write(md5pad[i]);
	            }
	            for(int i=0;i<16;i++){
	                bout.write(md5str[i]);
	            }
	        }
	        String outstr = null;
	        try {
	              outstr = hsm.HSMCmd(new String(bout.toByteArray(), "ISO-8859-1"));   
	        	}
	        catch (SocketException ee){
	              throw  ee;
	        }    	        
	        if (outstr.length() < 12){
	            throw new Exception("接收数据失败.");
	        }
	        if (outstr.charAt(6)=='-' ){
	            throw new SocketException("返回错误码："+outstr.substring(6,12));
	        }
	        if (outstr.length() < 22){
	            throw new Exception("接收数据失败!");
	        }
	        // The signature arrives as raw bytes after index 22 and is hex-encoded here;
	        // EMBISGenerateSignature decodes it again.
	        return new String(Hex.encode(outstr.substring(22, outstr.length()).getBytes("ISO-8859-1"))).toUpperCase();
	    }

	  /**
	   * Signs the platform-charset bytes of data within its own connection and returns the raw
	   * signature bytes, decoded from the hex string that UnionGenerateSignature returns. Any
	   * failure other than an HSMException, including hash failures and HSM error replies, becomes
	   * 9999.
	   */
	  public byte[] EMBISGenerateSignature(String id, int hashflag, String data) throws HSMException{
	        String mysign = null;
	        int lenOfData = data.length();
	        try{
	        	    UnionConnect();
				    mysign = UnionGenerateSignature(id,hashflag,lenOfData,data.getBytes());
	                if (mysign == null)
	                {
	                    throw new HSMException("9999");
	                }
	         }catch(HSMException ee){
	                 throw ee;
	          }
	          catch(Exception e){
	              throw new HSMException("9999");
	          }
	          finally{
	              UnionDisconnect();
	          }
	          return Hex.decode(mysign);
	     }

	    /**
	     * Hashes data the same way as the signing method, then sends the public key, the prefixed
	     * hash and the signature to the HSM. Returns 0 when the reply carries no error marker; any
	     * HSM error is thrown as a SocketException with the reply code, so 0 is the only value it
	     * returns. The signature's header comes from lenOfSign while sign is written whole, so the
	     * two must agree. Opens no connection.
	     */
	    public int UnionVerifySignature(int hashflag,int lenOfData,byte[] data,byte[] sign,int lenOfSign,byte[] pubkey) throws  Exception{
	        ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    	Integer len01 = new Integer(0);
	    	Integer len02 = new Integer(0);
	    	Integer len03 = new Integer(0);
	    	Integer len04 = new Integer(0);
	    	byte[] head = new byte[2];
	    	byte[] hashstr = new byte[20];
	    	byte[] md5str = new byte[16];
	    	byte[] shapad = Hex.decode("3021300906052B0E03021A05000414");
	        byte[] md5pad = Hex.decode("3020300C06082A864886F70D020505000410");

	    	// sign needs at least 50 bytes and pubkey at least 100; hashflag is bounded only from
	    	// above, as in the signing method.
	    	if (data.length<0 || hashflag > 3 || sign.length < 50 || pubkey.length < 100){
	            throw new Exception("参数长度错误");
	        }
	        int hashlen;
	        if(hashflag == 1){
	            hashlen = 35;
	            try{
	                hashstr = SHA1Algo(data);
	            }catch(Exception e){
	                throw new HSMException("9999");
	            }
	        }else{
	            hashlen = 34;
	            try{
	                md5str = MD5Algo(data);
	            }catch(Exception e){
	                throw new HSMException("9999");
	            }
	        }

	    	// 32 = 2 + 9 + three 7-character headers. Example: a 270-byte key, SHA-1 and a
	    	// 256-character signature give 32 + 35 + 256 + 270 = 593, header 591.
	    	int alllen = 32 + hashlen + lenOfSign + pubkey.length;
	        Integer h1 = new Integer((alllen - 2) / 256);
	        Integer h2 = new Integer((alllen - 2) % 256);
	        head[0] = h1.byteValue();
	        head[1] = h2.byteValue();
	        bout.write(head);
	        bout.write("JV1351003".getBytes());
	        int len = pubkey.length;
	        // The key header keeps seven characters by trading prefix characters for length
	        // digits: 270 gives 0610270.
	        if(len<100){
	            len01 = new Integer(len / 10);
	            len02 = new Integer(len % 10);
	            String tmp = "06100" + len01.byteValue() + len02.byteValue();
	            bout.write(tmp.getBytes());
	            bout.write(pubkey);
	        }else if(len>=100 && len<1000){
	            len01 = new Integer(len/100);
	            len02 = new Integer((len -len01.intValue()*100) / 10);
	            len03 = new Integer((len -len01.intValue()*100) % 10);
	            String tmp = "0610" + len01.byteValue() + len02.byteValue() + len03.byteValue();
	            bout.write(tmp.getBytes());
	            bout.write(pubkey);
	        }else if(len>=1000){
	            len01 = new Integer(len / 1000);
	            len02 = new Integer((len -len01.intValue()*1000) / 100);
	            len03 = new Integer((len -len01.intValue()*1000-len02.intValue()*100) / 10);
	            len04 = new Integer(len % 10);
	            String tmp = "061" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue();
	            bout.write(tmp.getBytes());
	            bout.write(pubkey);
	        }

	        len = 2;
	        len01 = new Integer(len / 10);
	        len02 = new Integer(len % 10);
	        String tmp = "21400" + len01.byteValue() + len02.byteValue() + "04";
	        len = hashlen;
	        len01 = new Integer(len / 10);
	        len02 = new Integer(len % 10);
	        if(hashlen == 35){
	            tmp = "09100" + len01.byteValue() + len02.byteValue();
	            bout.write(tmp.getBytes());
	            for(int i=0;i<15;i++){
	                bout.write(shapad[i]);
	            }
	            for(int i=0;i<20;i++){
	                bout.write(hashstr[i]);
	            }
	        }else{
	            tmp = "09100" + len01.byteValue() + len02.byteValue();
	            bout.write(tmp.getBytes());
	            for(int i=0;i<18;i++){
	                bout.write(md5pad[i]);
	            }
	            for(int i=0;i<16;i++){
	                bout.write(md5str[i]);
	            }
	        }

	        // The signature header is chosen from lenOfSign, not from sign.length.
	        len = lenOfSign;
	        if(len<100){
	            len01 = new Integer(len / 10);
	            len02 = new Integer(len % 10);
	            tmp = "09200" + len01.byteValue() + len02.byteValue();
	            bout.write(tmp.getBytes());
	            bout.write(sign);
	        }else if(len>=100 && len<1000){
	            len01 = new Integer(len/100);
	            len02 = new Integer((len -len01.intValue()*100) / 10);
	            len03 = new Integer((len -len01.intValue()*100) % 10);
	            tmp = "0920" + len01.byteValue() + len02.byteValue() + len03.byteValue();
	            bout.write(tmp.getBytes());
	            bout.write(sign);
	        }else if(len>=1000){
	            len01 = new Integer(len / 1000);
	            len02 = new Integer((len -len01.intValue()*1000) / 100);
	            len03 = new Integer((len -len01.intValue()*1000-len02.intValue()*100) / 10);
	            len04 = new Integer(len % 10);
	            tmp = "092" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue();
	            bout.write(tmp.getBytes());
	            bout.write(sign);
	        }


	        String outstr = null;
	        try {
	                outstr = hsm.HSMCmd(new String(bout.toByteArray(), "ISO-8859-1"));
	        	}
	        catch (SocketException ee){
	              throw  ee;
	        }

	        if (outstr.length() < 12){
	            throw new Exception("接收数据失败.");
	        }
	        if (outstr.charAt(6)=='-' ){
	            throw new SocketException("返回错误码："+outstr.substring(6,12));
	        }
	    	return 0;
	    }

	    /**
	     * Hex-encodes sign in uppercase and passes that text, its length, and the bytes of data
	     * and pubkey to UnionVerifySignature inside its own connection. Returns 0 when that call
	     * returns. Any other failure, including an HSM error reply, surfaces as HSMException 9999,
	     * so a caller sees a rejection only as an exception.
	     */
	    public int EMBISVerifySignature(int hashflag,String data,byte[] sign,String pubkey) throws HSMException{
	        int res = -1;
	        String signstr = "";
	        int lenOfData = data.length();
	        // A 128-byte signature becomes 256 hex characters, which selects the three-digit
	        // signature header.
	        signstr = new String(Hex.encode(sign));
	        try{
	        	  UnionConnect();
		          res = UnionVerifySignature(hashflag,lenOfData,data.getBytes(),signstr.toUpperCase().getBytes(),signstr.length(),pubkey.getBytes());
		         return res;
	        }catch(HSMException ee){
	             throw ee;
	        }
	        catch(Exception e){
	             throw new HSMException("9999");
	        }
	        finally{
	             UnionDisconnect();
	        }
	    }

	    /**
	     * Sends source and target key names, a 16-character PIN block and two account numbers as
	     * five fields in one command, and returns the reply text from index 22. Opens no
	     * connection. When a length check fails, the five lengths are printed run together before
	     * the exception.
	     */
	    public  String UnionTransPIN(String fullKeyName1,String fullKeyName2,String pinBlock1,String accNo1,String accNo2) throws  Exception{
   		String buf=null;
    		Integer len01 = new Integer(0);
    		Integer len02 = new Integer(0);
    		byte[] head = new byte[2];
    		if (fullKeyName1.length() < 8 || fullKeyName2.length() < 8 || pinBlock1.length()!=16 ||
    				accNo1.length() < 12 || accNo2.length() < 12){
    		    System.out.println("  " + fullKeyName1.length() + fullKeyName2.length() + pinBlock1.length() + accNo1.length() + accNo2.length());
    			throw new Exception("参数长度错误.");
    		}
        	// 46 = 2 + 9 + five 7-character headers. Example: two 10-character key names, a
        	// 16-character block and two 12-digit accounts give 46 + 10 + 10 + 16 + 12 + 12 = 106,
        	// header 104.
        	int alllen = 46+fullKeyName1.length() + fullKeyName2.length() + pinBlock1.length() + accNo1.length() + accNo2.length();
            Integer h1 = new Integer((alllen - 2) / 256);
            Integer h2 = new Integer((alllen - 2) % 256);
            head[0] = h1.byteValue();
            head[1] = h2.byteValue();
            buf = new String(head,"ISO-8859-1");
            buf = buf + "JV3101005";
            int len = fullKeyName1.length();
            len01 = new Integer(len / 10);
            len02 = new Integer(len % 10);
            buf = buf + "00100" + len01.byteValue() + len02.byteValue() + fullKeyName1;
            len = fullKeyName2.length();
            len01 = new Integer(len / 10);
            len02 = new Integer(len % 10);
            buf = buf + "00200" + len01.byteValue() + len02.byteValue() + fullKeyName2;
            len = pinBlock1.length();
            len01 = new Integer(len / 10);
            len02 = new Integer(len % 10);
            buf = buf + "03300" + len01.byteValue() + len02.byteValue() + pinBlock1;
            len = accNo1.length();
            len01 = new Integer(len / 10);
            len02 = new Integer(len % 10);
            buf = buf + "04100" + len01.byteValue() + len02.byteValue() + accNo1;
            len = accNo2.length();
            len01 = new Integer(len / 10);
            len02 = new Integer(len % 10);
            buf = buf + "04200" + len01.byteValue() + len02.byteValue() + accNo2;
            String outstr = null;
            try {
                    outstr = hsm.HSMCmd(buf);
            	}
            catch (SocketException ee){
                throw  ee;
            }
            if (outstr.length() < 12){
                throw new Exception("接收数据失败.");
            }
            if (outstr.charAt(6)=='-' ){
                throw new SocketException("返回错误码："+outstr.substring(6,12));
            }
            if (outstr.length() < 22){
            	throw new Exception("接收数据失败.");
            }
            return outstr.substring(22, outstr.length());
	    }


	     /****************************************************
	    DES运算
	         CodeKey  密钥，字符型（加密，解密用）
	         DataByte 加密，解密数据，字节数组型（解密数据无需转换）
	         ProFlag  标示是加密，还是解密，False：解密，  True：加密
	    字符型返回
	    ****************************************************/
	    private static String DESAlgo(String CodeKey,byte[] DataByte,boolean ProFlag) throws Exception {
	        // Single DES in ECB without padding: BufferedBlockCipher over DESEngine processes each
	        // 8-byte block on its own, so the input must be whole blocks and the output has the
	        // same length. Returns lowercase hex. The triple-DES helpers always pass a
	        // 16-character hex key, which is one 8-byte DES key.
	        if (CodeKey.length()<16) throw  new Exception("密钥长度错.");
	        if (DataByte.length % 8!=0) throw  new Exception("数据长度错.");
	        byte[] out = new byte[DataByte.length];
	        int len1 = 0;
	        try {
	            BufferedBlockCipher	cipher = new BufferedBlockCipher(new DESEngine());
	            KeyParameter deskey = new KeyParameter( Hex.decode(CodeKey) );
	            cipher.init(ProFlag, deskey);
	            len1 = cipher.processBytes(DataByte,0,DataByte.length,out,0);
	            // With block-aligned input, doFinal only writes out whatever processBytes kept
	            // buffered.
	            cipher.doFinal(out,len1);
	        } catch (Exception e) {
	            throw  new Exception("DES运算错.");
	        }
	        return new String(Hex.encode(out));
	    }

	    /**
	     * The same single-DES operation with the data given as hex: 16 hex characters make one
	     * block, and the output holds half as many bytes as there are input characters.
	     */
	    private static String DESAlgo(String CodeKey,String DataByte,boolean	ProFlag) throws Exception {
	        if (CodeKey.length()<16) {
	        	System.out.println(CodeKey.length()); 
	        	throw  new Exception("密钥长度错.");
	        }
	        if (DataByte.length() % 16!=0) throw  new Exception("数据长度错.");
	        byte[] out = new byte[DataByte.length()/2];
	        int len1 = 0;
	        try {
	            BufferedBlockCipher	cipher = new BufferedBlockCipher(new DESEngine());
	            KeyParameter deskey = new KeyParameter( Hex.decode(CodeKey) );
	            cipher.init(ProFlag, deskey);
	            len1 = cipher.processBytes(Hex.decode(DataByte),0,DataByte.length()/2,out,0);
	            cipher.doFinal(out,len1);
	        } catch (Exception e) {
	            throw  new Exception("DES运算错.");
	        }
	        return new String(Hex.encode(out));
	    }

	    /**
	     * Parses pairs of hex characters into b and returns the number of bytes written: "0A1B"
	     * sets b[0] = 10 and b[1] = 27 and returns 2. The input must have even length, and b must
	     * hold at least in.length()/2 bytes. The second character of each pair is read without a
	     * bounds check, and the extra i++ moves the loop on by two. The buffer is cleared after
	     * each pair, so every parse sees exactly two characters.
	     */
	    public static int stringToByte(String in,byte[] b) {
	        int j = 0;
	        StringBuffer buf = new StringBuffer(2);
	        for( int i = 0;i<in.length();i++ ){
	           buf.insert(0,in.charAt(i));
	           buf.insert(1,in.charAt(i+1));
	           int t = Integer.parseInt( buf.toString(), 16 );
	           b[j] = (byte)t;
	           i++; buf.delete(0,2);
	           j++;
	        }
	        return j;
	    }
	    /*****************************************************
	    三重DES运算
	         CodeKey  密钥, 字符型（加密，解密用）
	         DataByte 加密，解密数据,字节数组型（解密数据时需转换）
	         ProFlag  标示是加密，还是解密，False：解密，  True：加密
	    字符型返回
	    *****************************************************/
	    private static String TDESAlgo(String CodeKey,byte[] DataByte,boolean ProFlag) throws Exception{
	        String lkey = "";
	        String mkey = "";
	        String rkey = "";
	        String tmpstr0 = "";
	        String tmpstr = null;
	        String tmpstr2 = null;
	        int keylen = CodeKey.length();
	        int datalen = DataByte.length;
	        // Key layout: 16 hex characters use one DES key three times, 32 use K1-K2-K1, and 48
	        // use K1-K2-K3. Each 8-byte block goes through ProFlag with the left key, the opposite
	        // direction with the middle key, then ProFlag with the right key.
	        if (keylen != 16 && keylen != 32 && keylen != 48) throw new Exception("密钥长度错.");
	        if (DataByte.length % 8!=0) throw  new Exception("数据长度错.");
	        // One 8-byte scratch block, reused for every step of every block.
	        byte[] tmpout = new byte[8];
			lkey = CodeKey.substring(0, 16);
	        if (keylen == 16){
	            mkey = CodeKey.substring(0, 16);
	            rkey = CodeKey.substring(0, 16);
	        }
	        if (keylen == 32){
	            mkey = CodeKey.substring(16, 32);
	            rkey = CodeKey.substring(0, 16);
	        }
	        if (keylen == 48){
	            mkey = CodeKey.substring(16, 32);
	            rkey = CodeKey.substring(32, 48);
	            // For three-key decryption the outer keys swap, so the steps run as decrypt K3,
	            // encrypt K2, decrypt K1 and undo encryption. With 16 or 32 characters the outer
	            // keys are equal, so no swap is needed.
	            if (!ProFlag) { lkey = rkey; rkey = CodeKey.substring(0, 16); }
	        }
	        try {
	             // Blocks are processed independently with no chaining, so identical input blocks
	             // give identical output. Each DES step returns hex, and stringToByte writes it
	             // back into tmpout for the next step.
	             System.arraycopy(DataByte,0,tmpout,0,8);
	             tmpstr = DESAlgo(lkey,tmpout, ProFlag).substring(0, 16).toUpperCase();
	             stringToByte(tmpstr,tmpout);
	             tmpstr2 = DESAlgo(mkey, tmpout, !ProFlag).substring(0, 16).toUpperCase();
	             stringToByte(tmpstr2,tmpout);
	             tmpstr0 = DESAlgo(rkey, tmpout, ProFlag).substring(0, 16).toUpperCase();
	             // Returns after one, two or three blocks: 8 bytes give 16 hex characters, 16 give
	             // 32 and 24 give 48. Data longer than 24 bytes has only its first three blocks
	             // processed.
	             if (datalen == 8) return tmpstr0;
	             System.arraycopy(DataByte,8,tmpout,0,8);
	             tmpstr = DESAlgo(lkey, tmpout, ProFlag).substring(0, 16).toUpperCase();
	             stringToByte(tmpstr,tmpout);
	             tmpstr2 = DESAlgo(mkey, tmpout, !ProFlag).substring(0, 16).toUpperCase();
	             stringToByte(tmpstr2,tmpout);
	             String tmpstr3 = DESAlgo(rkey, tmpout, ProFlag).substring(0, 16).toUpperCase();
	             if (datalen == 16) return tmpstr0 + tmpstr3;
	             System.arraycopy(DataByte,16,tmpout,0,8);
	             tmpstr = DESAlgo(lkey, tmpout, ProFlag).substring(0, 16).toUpperCase();
	             stringToByte(tmpstr,tmpout);
	             tmpstr2 = DESAlgo(mkey, tmpout, !ProFlag).substring(0, 16).toUpperCase();
	             stringToByte(tmpstr2,tmpout);
	             String tmpstr4 = DESAlgo(rkey, tmpout, ProFlag).substring(0, 16).toUpperCase();
	             return tmpstr0 + tmpstr3 + tmpstr4;
	        } catch (Exception e) {
	            // The stack trace is printed, and then the same exception is rethrown to the
	            // caller.
	            e.printStackTrace();
	            throw  e;
	        }
	    }

	    /*****************************************************
	    三重DES运算
	         CodeKey  密钥，字符型（加密，解密用）
	         DataByte 加密，解密数据，字符型（解密数据需转换）
	         ProFlag  标示是加密，还是解密，False：解密，  True：加密
	    字符型返回
	    ****************************************************/
	    private static String TDESAlgo(String CodeKey,String DataByte,boolean ProFlag) throws Exception{
	        String lkey = "";
	        String mkey = "";
	        String rkey = "";
	        String tmpstr0 = "";
	        String tmpstr = null;
	        String tmpstr2 = null;
	        int keylen = CodeKey.length();
	        int datalen = DataByte.length();
	        // Same key layout and step order as the byte form, but the data is hex: each
	        // 16-character slice is one block. Inputs of 16, 32 or 48 characters return that many
	        // uppercase hex characters.
	        if (keylen != 16 && keylen != 32 && keylen != 48) throw new Exception("密钥长度错.");
	        if (DataByte.length() % 8!=0) throw  new Exception("数据长度错.");
			lkey = CodeKey.substring(0, 16);
	        if (keylen == 16){
	            mkey = CodeKey.substring(0, 16);
	            rkey = CodeKey.substring(0, 16);
	        }
	        if (keylen == 32){
	            mkey = CodeKey.substring(16, 32);
	            rkey = CodeKey.substring(0, 16);
	        }
	        if (keylen == 48){
	            mkey = CodeKey.substring(16, 32);
	            rkey = CodeKey.substring(32, 48);
	            if (!ProFlag) { lkey = rkey; rkey = CodeKey.substring(0, 16); }
	        }
	        try {
	             // Each step's hex output feeds the next step directly, with no byte conversion in
	             // between.
	             tmpstr = DESAlgo(lkey, DataByte.substring(0,16), ProFlag).substring(0, 16).toUpperCase();
	             tmpstr2 = DESAlgo(mkey, tmpstr.substring(0, 16), !ProFlag).substring(0, 16).toUpperCase();
	             tmpstr0 = DESAlgo(rkey, tmpstr2.substring(0, 16), ProFlag).substring(0, 16).toUpperCase();
	             if (datalen == 16) return tmpstr0;
	             tmpstr = DESAlgo(lkey, DataByte.substring(16,32), ProFlag).substring(0, 16).toUpperCase();
	             tmpstr2 = DESAlgo(mkey, tmpstr.substring(0, 16), !ProFlag).substring(0, 16).toUpperCase();
	             String tmpstr3 = DESAlgo(rkey, tmpstr2.substring(0, 16), ProFlag).substring(0, 16).toUpperCase();
	             if (datalen == 32) return tmpstr0 + tmpstr3;
	             tmpstr = DESAlgo(lkey, DataByte.substring(32,48), ProFlag).substring(0, 16).toUpperCase();
	             tmpstr2 = DESAlgo(mkey, tmpstr.substring(0, 16), !ProFlag).substring(0, 16).toUpperCase();
	             String tmpstr4 = DESAlgo(rkey, tmpstr2.substring(0, 16), ProFlag).substring(0, 16).toUpperCase();
	             return tmpstr0 + tmpstr3 + tmpstr4;
	        } catch (Exception e) {
	            e.printStackTrace();
	            throw  e;
	        }
	    }

	    /*****************************************************************
	    读密钥文件
	    PRO_KEK  用于保护项目密钥密码的密钥-KEY
	    FileType  1 :PIN-KEY
	              2 :TMK-KEY
	   *****************************************************************/
	    private static String ReadKeyFile(int FileType) throws Exception{
	        FileInputStream KeyFile = null;
	        DataInputStream confData = null;
	        String ClrKey = null;
	        String tmpStr = null;
	        try  {
	           // Reads the first line of .1.SYS for FileType 1 or .2.SYS for FileType 2 from the
	           // working folder and decrypts it under PRO_KEK with the string triple-DES form,
	           // returning the clear key as hex. A line shorter than 16 characters is rejected.
	           // Any failure for type 2 falls back to PRO_ZMK_KEY, but only when that key is
	           // configured and .2.SYS is absent. Failures for any other type are rethrown.
	           switch(FileType) {
	                 case 1:
	                             KeyFile = new FileInputStream(".1.SYS");
	                             confData = new DataInputStream(KeyFile);
	                             // readLine returns null on an empty file, so the length check
	                             // throws, and the catch below treats that like any other read
	                             // failure.
	                             tmpStr = confData.readLine();
	                             if(tmpStr.length() < 16){
	                                confData.close();
	                                KeyFile.close();
	                                throw new Exception("读密钥文件( .1.SYS )错.");
	                             }
	                             // The line holds uppercase hex of the clear key encrypted under
	                             // PRO_KEK, as the write methods store it, so this decryption
	                             // returns the clear key.
	                             ClrKey = new String(TDESAlgo(PRO_KEK, tmpStr,false));
	                             confData.close();
	                             KeyFile.close();
	                             break;
	                 case 2:
	                             KeyFile = new FileInputStream(".2.SYS");
	                             confData = new DataInputStream(KeyFile);
	                             tmpStr = confData.readLine();
	                             if(tmpStr.length() < 16){
	                                confData.close();
	                                KeyFile.close();
	                                throw new Exception("读密钥文件( .2.SYS )错.");
	                             }
	                             ClrKey = new String(TDESAlgo(PRO_KEK, tmpStr,false));
	                             confData.close();
	                             KeyFile.close();

	                             break;
	                 default:
	                              throw new Exception("文件类型错.");
	           }
	         } catch (Exception e){
	           if (KeyFile != null) KeyFile.close();
	           switch(FileType){
	                 case 2:
	                        // 无TMK密钥文件时使用HsmKey.CFG的ZMK
	                        if (PRO_ZMK_KEY == null || new File(".2.SYS").exists()) throw e;
	                        ClrKey = new String(PRO_ZMK_KEY);
	                        break;
	                 default:
	                        throw e;
	          }
	        }
	        return ClrKey;
	    }

	    /**
	     * Builds a PIN block locally and encrypts it under the clear PIN key from .1.SYS,
	     * returning 16 uppercase hex characters. The account block is 0000 followed by twelve
	     * account digits. The PIN block is a length byte followed by the PIN, padded with F to 14
	     * hex digits. The two blocks are XORed byte by byte. Example: PIN 123456 gives 06 12 34 56
	     * FF FF FF FF, account 1234567890123456789 gives 00 00 78 90 12 34 56 78, and the XOR is
	     * 06 12 4C C6 ED CB A9 87.
	     */
	    public  String EncryptPin(String plainPin,String accNo) throws Exception
	    {
	        int len = accNo.length();
	        String CardNo16 = "";
	        // With more than 12 digits, the twelve that end just before the last digit are used,
	        // so a 19-digit number contributes its characters 7 to 18. Twelve or fewer digits are
	        // taken whole; fewer than twelve leave acc shorter than 8 bytes, and the XOR loop then
	        // throws.
	        if(len>12){
	        	CardNo16 = "0000" + accNo.substring(len-13,len-1);
	        }else{
	            CardNo16 = "0000" + accNo;
	        }
	        byte[] acc = Hex.decode(CardNo16);
	        len = plainPin.length();
	        String tt = "";
	        // Pads to 14 characters so that Hex.decode yields 7 bytes for the PIN part. A PIN
	        // longer than 14 gets no padding, and only its first 14 digits reach the block.
	        for(int i=0;i<14-len;i++){
	            tt += "F";
	        }
	        String password16 = plainPin + tt;
	        byte[] pass = Hex.decode(password16);

	        byte[] pinblock = new byte[8];
	        // The first byte is the PIN length as a binary value, so a 12-digit PIN gives 0x0C.
	        pinblock[0] = (byte)len;
	        System.arraycopy(pass,0,pinblock,1,7);
	        for (int i = 0; i < 8; i++) {
	            acc[i] = (byte) (acc[i] ^ pinblock[i]);
	        }
	        String PINKey = null;
	        String resstr1 = null;
	        try{
	        	// The key file is read and decrypted on every call; no key is kept between calls.
	        	PINKey = new String(ReadKeyFile(1));
	        	resstr1 = new String(TDESAlgo(PINKey, acc, true));
	        }catch(Exception e){
	        	throw e;
	        }
	        return resstr1.toUpperCase();
	    }

	    /**
	     * Encrypts a clear PIN for account accNo. Key names ending in zpk are handled locally by
	     * EncryptPin, and the HSM is not contacted. Any other name sends the key name, account and
	     * clear PIN as three fields and returns the reply text from index 22. Lengths are checked
	     * first: a key name of at least 8 characters, a PIN of 6 to 12 and an account of 12 to 19.
	     * Opens no connection.
	     */
	    public  String UnionEncryptPIN(String fullKeyName,String pin,String accNo) throws Exception
	    {
    		byte[] head = new byte[2];
    		String	buf = null;
    		if (fullKeyName.length() < 8 || pin.length() < 6 || pin.length() >12 ||
    				accNo.length() < 12 || accNo.length()>19){
    		    System.out.println("  " + fullKeyName.length() + pin.length() + accNo.length());
    			throw new Exception("参数长度错误.");
    		}

    		// zpk加密规则
			if (fullKeyName.substring(fullKeyName.length()-3,fullKeyName.length()).equals("zpk")) {
     				String outstr;
    				try {
    					outstr = EncryptPin(pin,accNo);
    					return outstr;
    				} catch (Exception e) {
					throw e;
    				}
			}
		 // lmk方式
        	int alllen = 32 + fullKeyName.length() + pin.length() + accNo.length();
            Integer h1 = new Integer((alllen - 2) / 256);
            Integer h2 = new Integer((alllen - 2) % 256);
            head[0] = h1.byteValue();
            head[1] = h2.byteValue();
            buf = new String(head,"ISO-8859-1");
            buf = buf + "JV4331003";
            int len = fullKeyName.length();
            Integer len01 = new Integer(len / 10);
            Integer len02 = new Integer(len % 10);
            buf = buf + "00100" + len01.byteValue() + len02.byteValue() + fullKeyName;
            len = accNo.length();
            len01 = new Integer(len / 10);
            len02 = new Integer(len % 10);
            buf = buf + "04100" + len01.byteValue() + len02.byteValue() + accNo;
            len = pin.length();
            len01 = new Integer(len / 10);
            len02 = new Integer(len % 10);
            buf = buf + "03100" + len01.byteValue() + len02.byteValue() + pin;
            String outstr = null;
            try {
                    outstr = hsm.HSMCmd(buf);   
            	}
            catch (SocketException ee){
                throw  ee;
            }
            if (outstr.length() < 12){
                throw new Exception("接收数据失败.");
            }
	        if (outstr.charAt(6)=='-' ){
                throw new SocketException("返回错误码："+outstr.substring(6,12));
            }
            if (outstr.length() < 22){
                throw new Exception("接收数据失败.");
            }
            return outstr.substring(22, outstr.length());
	    
	    }

	    /**********************************************************
	    密钥写PIN密钥文件
		Pik  传入由TMK加密的PIK密钥
		PikChk 密钥校验值
	    ***********************************************************/
		private static void WritePINK(String Pik,String PikChk) throws Exception{
		    	// Runs the same decrypt, check and store steps as WriteTMK, but writes .1.SYS,
		    	// which EncryptPin reads. The incoming key is decrypted under the stored or
		    	// configured ZMK. Its check value is the first 16 hex characters of eight zero
		    	// bytes encrypted under the clear key. Only on a prefix match is the clear key
		    	// written, encrypted under PRO_KEK.
		    	int len = Pik.length();
		    	if(len!=16 && len != 32 && len != 48) throw new Exception("密钥数据块长度错.");
		        FileOutputStream KeyFile = null;
		        String TMKKey = null;
		        try  {
		            TMKKey = new String(ReadKeyFile(2));
		            String PKey = TDESAlgo(TMKKey, Pik,false);
		            byte[] SumClr = Hex.decode("0000000000000000");
		            String SumNew = TDESAlgo(PKey, SumClr, true).substring(0, 16).toUpperCase();
		            // The supplied check value may be any prefix of up to 16 characters;
		            // UnionStoreKey requires at least 8. It must be uppercase to match.
		            if ( PikChk.equals(SumNew.substring(0,PikChk.length())) ){
		                KeyFile = new FileOutputStream(".1.SYS",false);
		                KeyFile.write(TDESAlgo(PRO_KEK, PKey, true).toUpperCase().getBytes());
		                KeyFile.close();
		            }
		            else {
		                throw  new Exception("校验PIN-KEY错.");
		            }
		        }
		        catch(Exception e){
		            throw e;
		        }
		    }

	    /**
	     * Asks the HSM for a MAC with key fullKeyName and returns the reply text from index 22.
	     * The data field carries macData as given, unless macDataLen is 1024 or more. macDataLen
	     * chooses the header and alllen while macData is written whole, so the two must agree.
	     * Opens no connection; the EMBIS MAC methods provide one.
	     */
	    public String UnionGenMac(String fullKeyName, int macDataLen,byte[] macData) throws  Exception{
	    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
    	    Integer len01 = new Integer(0);
    	    Integer len02 = new Integer(0);
    	    Integer len03 = new Integer(0);
    	    Integer len04 = new Integer(0);
    	    byte[] head = new byte[2];
		    byte[] DigMsg = new byte[20];
    		if (fullKeyName.length() < 8 || macDataLen < 0 || macData.length<1){
    			throw new Exception("参数长度错误.");
    		}
            // 数据长度不小于1024时以SHA1摘要代替原数据计算MAC
            int alllen;
            if(macDataLen>=1024){
                // 25 = 2 + 9 + two 7-character headers; the digest case counts 20 data bytes.
                // Example: a 12-character key name and 40 data bytes give 77, header 75.
                alllen = 25 + fullKeyName.length() + 20;
            }else{
                alllen = 25 + fullKeyName.length() + macDataLen;
            }
            Integer h1 = new Integer((alllen - 2) / 256);
            Integer h2 = new Integer((alllen - 2) % 256);
            head[0] = h1.byteValue();
            head[1] = h2.byteValue();
            bout.write(head);
            bout.write("JV3021002".getBytes());
           int len = fullKeyName.length();
            len01 = new Integer(len / 10);
            len02 = new Integer(len % 10);
			String tmp = "00100" + len01.byteValue() + len02.byteValue();
            bout.write(tmp.getBytes());
		    tmp = null;
		    bout.write(fullKeyName.getBytes());
	        if(macDataLen>=1024){
		     	try {
		                DigMsg = SHA1Algo(macData);
		             }catch(Exception e){
		                throw  e;
		             }
		        len = 20;
		        len01 = new Integer(len / 10);
		        len02 = new Integer(len % 10);
		        tmp = "02100" + len01.byteValue() + len02.byteValue();
		        bout.write(tmp.getBytes());
		        tmp = null;
		        bout.write(DigMsg, 0, 20);
		    }else{
		    	len = macDataLen;
		        // Below 1024 the header uses two, three or four digits: 512 gives 0210512, and
		        // lengths from 1000 to 1023 reach the four-digit form.
		        if(len<100){
		            len01 = new Integer(len / 10);
		            len02 = new Integer(len % 10);
		            tmp = "02100" + len01.byteValue() + len02.byteValue();
		            bout.write(tmp.getBytes());
		        	tmp = null;
		            bout.write(macData);
		        }else if(len>=100 && len<1000){
		            len01 = new Integer(len/100);
		            len02 = new Integer((len -len01.intValue()*100) / 10);
		            len03 = new Integer((len -len01.intValue()*100) % 10);
					tmp = "0210" + len01.byteValue() + len02.byteValue() + len03.byteValue();
		            bout.write(tmp.getBytes());
		        	tmp = null;
		            bout.write(macData);
		        }else if(len>=1000){
		            len01 = new Integer(len / 1000);
		            len02 = new Integer((len -len01.intValue()*1000) / 100);
		            len03 = new Integer((len -len01.intValue()*1000-len02.intValue()*100) / 10);
		            len04 = new Integer(len % 10);
					tmp = "021" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue();
		            bout.write(tmp.getBytes());
		        	tmp = null;
		            bout.write(macData);
		        }
		    }
		        String outstr = null;
		        try {
		        	  outstr = hsm.HSMCmd(new String(bout.toByteArray(), "ISO-8859-1"));
		        	}
		        catch (SocketException ee){
		               throw  ee;
		        }    	        
		        if (outstr.length() < 12){
		            throw new Exception("接收数据失败.");
		        }
		        if (outstr.charAt(6)=='-' ){
		            throw new SocketException("返回错误码："+outstr.substring(6,12));
		        }
		        if (outstr.length() < 22){
		            throw new Exception("接收数据失败.");
		        }
		        return outstr.substring(22, outstr.length());
	      }

	    /**
	     * Recomputes the MAC through UnionGenMac on the current connection and compares it
	     * exactly, returning 0 for equal bytes and -1 otherwise. Argument and HSM errors propagate
	     * unchanged.
	     */
	    public int UnionVerifyMac(String fullKeyName, int macDataLen, byte[] macData, String mac) throws  Exception{
	        String mymac = null;
	        try{
	             mymac = UnionGenMac(fullKeyName, macDataLen, macData);
	             if(!MessageDigest.isEqual(mymac.getBytes(), mac.getBytes())){
	                 return -1;
	             }
	             return 0;
	        }catch(Exception e){
	            throw  e;
	        }
	    }

	    /**
	     * Opens hsm to hsmip and hsmport. A false return and any exception both become
	     * HSMException 0002.
	     */
	    public void UnionConnect() throws HSMException{
	    	try{
				if(!hsm.connectHSM(this.hsmip,this.hsmport )) throw new HSMException("0002");
	    	}catch(Exception e){
	    		throw new HSMException("0002");
	    	}
	    }

	    /**
	     * Closes whatever hsm holds, and any failure becomes HSMException 9999. When called from a
	     * finally block, that exception replaces one the try block had already thrown.
	     */
	    public void UnionDisconnect() throws  HSMException{
	    	try{
				hsm.allClose();
	    	}catch(Exception e){
				throw new HSMException("9999");
	    	}
	    }

	/**
	 * Replaces hsmip with the first line of unionHsm.cfg in the working folder, and hsmport keeps
	 * its constructor value. An empty file sets hsmip to null. A missing or unreadable file throws
	 * before anything changes.
	 */
	public void GetHsmCfg() throws Exception{
		RandomAccessFile HsmCfg = null;
		File Input = null;
		String tmp = null;
		try {
			Input = new File("unionHsm.cfg");
			if (Input.exists() && Input.isFile() && Input.canRead()) {
				HsmCfg = new RandomAccessFile(Input, "r");
				tmp = HsmCfg.readLine();
				this.hsmip = tmp;
			} else {
				throw new Exception("无法打开unionHsm.cfg");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (HsmCfg != null) HsmCfg.close();
			} catch (IOException e) {
				throw e;
			}
		}

	}

	/**
	 * Example run: builds a client for a fixed address, signs the text 1234567890 with key index
	 * "19" using SHA-1, and prints the signature as uppercase hex. On an HSMException it prints
	 * the error code instead.
	 */
	public static void main(String args[]){
		UnionHsmAPI tt = new UnionHsmAPI("10.1.18.114",28101); 
		
    
    try{
		// unionHsm.cfg in the working folder, when there is one, gives the address
		if (new File("unionHsm.cfg").exists()) tt.GetHsmCfg();
		byte[] myStr1 = tt.EMBISGenerateSignature("19", 1, "1234567890");
        System.out.println(new String(Hex.encode(myStr1)).toUpperCase());
	 }catch(HSMException e){
       	System.out.println(e.getErrorCode());
       	}
       	catch(Exception e){
        	e.printStackTrace();
       	}

    }
}
