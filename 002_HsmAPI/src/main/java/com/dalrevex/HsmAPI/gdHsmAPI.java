/*
 * Client for a remote security server. Each public method checks its arguments, then builds one
 * request: a two-byte big-endian length header, the two-character appID, a four-character code, a
 * three-digit count equal to the number of fields that follow, and the tagged fields themselves. A
 * field is a three-character tag, a four-digit decimal length and the value. commWithHSM sends the
 * request to a server chosen from the addresses Init loaded. A reply is rejected when it is short
 * or has '-' at index 6; otherwise its payload is taken after index 22 or found by searching for a
 * tag. Init must run first, because appID, the server tables and the local keys all come from it.
 * Key names ending in "zpk" or "zmk" are also handled locally: their keys are kept in files
 * encrypted under a key-encryption key, using the DES and triple-DES helpers below.
 */
package com.dalrevex.HsmAPI;

import com.dalrevex.hsmapi.SocketIO;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Properties;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * Instances keep their own appID, server tables and rotation index. The folder prefix and the two
 * local keys are static, so every instance in the JVM shares them. Constructing or initialising a
 * second instance with another folder changes where all instances read and write key files.
 */
public class gdHsmAPI
{
   /**
    * Two-character code placed right after the length header of every request. Init rejects any
    * other length, and commWithHSM relies on that, because it expects the four-character code to
    * start at index 4.
    */
   String appID = null;
   int retrytimes = 0;
   /**
    * Path and path both receive the constructor argument and are used as a plain prefix, so the
    * folder must end with a separator. Init and WriteTMK use path; ReadKeyFile and WritePINK use
    * Path.
    */
   static String Path = null;
   public String hsmip;
   public int hsmport;
   static String path = null;
   /**
    * Counts configured server addresses, meaning entries longer than six characters. Init only
    * checks that the count is not zero. It keeps growing if Init's loop makes a second pass.
    */
   private int esscnum=0;
   /**
    * Rotation index, 0 to 3, used for commands outside the key-management list. It survives
    * between calls, so after a failover the next request starts at the server that was tried last.
    */
   private int cnum=0;
   /**
    * Slots 0 to 3 form the failover rotation and slot 4 serves key-management commands. Ports stay
    * text until commWithHSM converts them on each request.
    */
   private String[] esscport=new String[5]; 
   private String[] esscip=new String[5];
   /**
    * Both timeouts are passed unchanged to every SocketIO that commWithHSM creates.
    */
   private int timeOutBeforeConnectCenterSecuSvr=0;
   private int timeOutAfterConnectCenterSecuSvr=0;
   /**
    * Static hex keys, replaced by each Init call. Each is null when HsmKey.CFG or its property is
    * missing, and then every step that decrypts or encrypts under PRO_KEK fails.
    */
   private static String PRO_ZMK_KEY=null;
   private static String PRO_KEK=null;
   /**
    * Only records the folder; nothing is read until Init. Until Init has run, appID and the server
    * tables are still null.
    */
   public gdHsmAPI(String inpath){
	  path=inpath;
	  Path=inpath;
}
   /**
    * Reads HsmSvr.CFG as a fixed sequence of thirteen lines: appID, five addresses, five ports and
    * two timeouts, each key checked in that order. Each value is cut at an offset equal to its
    * key's length, e.g. "appID=" is six characters, so the value starts at index 6. The key must
    * therefore begin its line, because indexOf only proves it appears somewhere on it. Any wrong
    * line throws with the file name; the local keys are loaded afterwards.
    */
   public void Init() throws Exception {
     RandomAccessFile HsmCfg=null;
     File Input = null;
     String CfgStr = null;
     String filename = null;
     filename=path + "HsmSvr.CFG";
   
     try{  	
	     Input=new File(filename);		   
		   if ((!Input.exists()) || (!Input.isFile())
		   || (!Input.canRead()))
		      throw new Exception("not to open file: " + filename);
		   
		   HsmCfg =new RandomAccessFile(Input,"r");
		   // Each pass reads a whole thirteen-line block. If more text follows, another pass
		   // starts, overwrites every setting and adds to esscnum again. If a block ends early,
		   // readLine returns null and the next indexOf throws NullPointerException instead of the
		   // format message.
		   while(HsmCfg.getFilePointer()<HsmCfg.length()){
		     CfgStr=null;
		     CfgStr=HsmCfg.readLine();
		     if(CfgStr.indexOf("appID=")==-1) 
		        throw new Exception("file format error. file: " + filename + " [" + appID + "]");	     		         
		     // The value is everything after "appID=", so a trailing space counts toward the two
		     // characters required below.
		     appID=CfgStr.substring(6);
		     if(appID.length()!=2) 
		        throw new Exception("file format error. file: " + filename + " [" + appID + "]");	        	        	       
		     CfgStr=HsmCfg.readLine();
		      if(CfgStr.indexOf("ipAddrOfCenterSecuSvr01=")==-1) 
		        throw new Exception("file format error. file: "+filename);	     		         
		     esscip[0]=CfgStr.substring(24);
		     // An address counts only when it is longer than six characters. A shorter or empty
		     // value is still stored in its slot but is not counted.
		     if(esscip[0].length()>6)
		     esscnum++;		     
		     CfgStr=HsmCfg.readLine();
		      if(CfgStr.indexOf("ipAddrOfCenterSecuSvr02=")==-1) 
		        throw new Exception("file format error. file: "+filename);	     		         
		     esscip[1]=CfgStr.substring(24);
		     if(esscip[1].length()>6)
		     esscnum++;		     
		     CfgStr=HsmCfg.readLine();
		      if(CfgStr.indexOf("ipAddrOfCenterSecuSvr03=")==-1) 
		        throw new Exception("file format error. file: "+filename);	     		         
		     esscip[2]=CfgStr.substring(24);
		     if(esscip[2].length()>6)
		     esscnum++;		     
		     CfgStr=HsmCfg.readLine();
		      if(CfgStr.indexOf("ipAddrOfCenterSecuSvr04=")==-1) 
		        throw new Exception("file format error. file: "+filename);	     		         
		     esscip[3]=CfgStr.substring(24);	
		     if(esscip[3].length()>6)
		     esscnum++;	
		     // This check runs before the fifth address is read. It therefore requires at least
		     // one address among the first four, the pool commWithHSM rotates through for ordinary
		     // commands.
		     if (esscnum==0)
	          throw new Exception("in file：" + filename + "not set esscIP address！");
		     CfgStr=HsmCfg.readLine();
		      if(CfgStr.indexOf("ipAddrOfCenterSecuSvr05=")==-1) 
		        throw new Exception("file format error. file: "+filename);	     		         
		     esscip[4]=CfgStr.substring(24);	
		     if(esscip[4].length()>6)
		     esscnum++;	
		     if (esscnum==0)
	          throw new Exception("in file：" + filename + "not set esscIP address！");  
		     CfgStr=HsmCfg.readLine(); 
		     if(CfgStr.indexOf("portOfCenterSecuSvr01=")==-1) 
		        throw new Exception("file format error. file: "+filename);		          	         	        	       
		     esscport[0]=CfgStr.substring(22) ;	   
		     CfgStr=HsmCfg.readLine(); 
		     if(CfgStr.indexOf("portOfCenterSecuSvr02=")==-1) 
		        throw new Exception("file format error. file: "+filename);		          	         	        	       
		     esscport[1]=CfgStr.substring(22);	
		     CfgStr=HsmCfg.readLine(); 
		     if(CfgStr.indexOf("portOfCenterSecuSvr03=")==-1) 
		        throw new Exception("file format error. file: "+filename);		          	         	        	       
		     esscport[2]=CfgStr.substring(22);	
		     CfgStr=HsmCfg.readLine(); 
		     if(CfgStr.indexOf("portOfCenterSecuSvr04=")==-1) 
		        throw new Exception("file format error. file: "+filename);		          	         	        	       
		     esscport[3]=CfgStr.substring(22);	
		     CfgStr=HsmCfg.readLine(); 
		     if(CfgStr.indexOf("portOfCenterSecuSvr05=")==-1) 
		        throw new Exception("file format error. file: "+filename);		          	         	        	       
		     esscport[4]=CfgStr.substring(22);	
		     CfgStr=HsmCfg.readLine();
		     if(CfgStr.indexOf("timeOutBeforeConnectCenterSecuSvr=")==-1) 
		        throw new Exception("file format error. file: "+filename);		       		         
		     // Offset 34 is the length of "timeOutBeforeConnectCenterSecuSvr=". A non-numeric
		     // value throws NumberFormatException out of Init.
		     timeOutBeforeConnectCenterSecuSvr=Integer.parseInt(CfgStr.substring(34));
		     CfgStr=HsmCfg.readLine();
		     if(CfgStr.indexOf("timeOutAfterConnectCenterSecuSvr=")==-1) 
		        throw new Exception("file format error. file: "+filename);		       		         
		     timeOutAfterConnectCenterSecuSvr=Integer.parseInt(CfgStr.substring(33));
		   }
		   // The file is closed here and again in finally; closing a RandomAccessFile that is
		   // already closed has no effect.
		   HsmCfg.close();
		 }catch(Exception e){
				 throw e;
		 }finally{
		   try{
		     if(HsmCfg!=null) HsmCfg.close();
		   }catch(IOException e){
		     throw e;
		   }
		 }
     // the zone master key used until one is stored, and the key files' KEK, come from HsmKey.CFG in the same folder
     Properties ProKeys=new Properties();
     File KeyCfg=new File(path + "HsmKey.CFG");
     // A missing HsmKey.CFG is not an error. The Properties stay empty and both static keys become
     // null, overwriting any values a previous Init had set.
     if(KeyCfg.isFile()) try(FileInputStream in=new FileInputStream(KeyCfg)){ ProKeys.load(in); }
     PRO_ZMK_KEY=ProKeys.getProperty("PRO_ZMK_KEY");
     PRO_KEK=ProKeys.getProperty("PRO_KEK");
	}
   
   /**
    * Returns the 20-byte SHA-1 digest computed with Bouncy Castle. Any library failure is replaced
    * by a generic exception without the original cause.
    */
   private static byte[] SHA1Algo(byte bytedata[]) throws Exception{
     byte outbyte[]=new byte[20];         
     try{
       Digest digest = new SHA1Digest();
       digest.update(bytedata, 0, bytedata.length);
       digest.doFinal(outbyte, 0);
     }catch(Exception e){
       throw new Exception("SHA1运算错.");
     }
     return outbyte;         
   }  
   /**
    * Returns the 16-byte MD5 digest. The signature methods use it whenever hashflag is not 1.
    */
   private static byte[] MD5Algo(byte bytedata[]) throws Exception{
     byte outbyte[]=new byte[16];         
     try{
       Digest digest = new MD5Digest();
       digest.update(bytedata, 0, bytedata.length);
       digest.doFinal(outbyte, 0);
     }catch(Exception e){
       throw new Exception("MD5运算错.");
     }
     return outbyte;         
   }  
   /**
    * Installs a new zone master key locally. Tmk is hex, 16, 32 or 48 characters, encrypted under
    * the current zone master key. It is decrypted with the key from ReadKeyFile(2) and verified
    * against TmkChk. It is then re-encrypted under PRO_KEK and written over .2.SYS. From then on
    * ReadKeyFile(2) returns this key and no longer falls back to PRO_ZMK_KEY.
    */
   private static void WriteTMK(String Tmk,String TmkChk) throws Exception{
     int len=Tmk.length();
     String keyfilename=null;
     if((len!=16)&&(len!=32)&&(len!=48)) throw new Exception("密钥数据块长度错.");   
     FileOutputStream KeyFile=null;
     String TMKKey=null;
     try{
       TMKKey=new String(ReadKeyFile(2));
       String PKey=TDESAlgo(TMKKey,Tmk,false);
       // Check value: eight zero bytes encrypted under the clear key, first 16 hex characters,
       // uppercased. Only as many leading characters as TmkChk has are compared, so a 4-character
       // check compares 4, and a check longer than 16 makes substring throw. A mismatch throws
       // before the file is opened, so the old key file stays intact.
       byte[] SumClr=Hex.decode("0000000000000000");
       String SumNew=TDESAlgo(PKey,SumClr,true).substring(0,16).toUpperCase();
       if(!TmkChk.equals(SumNew.substring(0,TmkChk.length()))) throw new Exception("校验TMK-KEY错.");                    
   	   keyfilename=path + ".2.SYS";				   
       KeyFile=new FileOutputStream(keyfilename,false);
       // The file holds one line of uppercase hex, as long as the key, which ReadKeyFile later
       // reads back and decrypts under PRO_KEK.
       KeyFile.write(TDESAlgo(PRO_KEK, PKey, true).toUpperCase().getBytes());       
     }catch(Exception e){
       throw e;
     }finally{
       if(KeyFile!=null) KeyFile.close();
     }   
   }   	
   // Key-management commands go to the fifth server; others use the current server and fail over among the first four.
   private String commWithHSM(String buf) throws Exception{    	    
		   // hsm starts as a no-argument SocketIO so the catch and finally blocks always have an
		   // object to call allClose on, even when the first connecting constructor throws.
		   SocketIO hsm=new SocketIO();
		   String myoutstr=null;    
		  try{   
		  	// The three characters at index 4 are the start of the four-character code, since the
		  	// header takes two and appID two. For example, UnionStoreKey's "2831" yields "283".
		  	// Codes not in this list, such as 286, 288 and 524, take the rotation branch.
		  	if(buf.substring(4,7).equals("281")||buf.substring(4,7).equals("282")||
		  	buf.substring(4,7).equals("283")||buf.substring(4,7).equals("284")||
		  	buf.substring(4,7).equals("285")||buf.substring(4,7).equals("521")||
		  	buf.substring(4,7).equals("522")||buf.substring(4,7).equals("523")){
	  	      // A non-numeric port throws NumberFormatException inside the try. The catch handles
	  	      // it like any other connection failure.
	  	      hsm = new SocketIO(esscip[4],new Integer(esscport[4]).intValue(),
						 timeOutBeforeConnectCenterSecuSvr,timeOutAfterConnectCenterSecuSvr);						 
		  	      myoutstr = hsm.HSMCmd(buf);
	  	      return myoutstr;  			   	      
			   }else{	        		   						 	   	
			 	     hsm = new SocketIO(esscip[cnum],new Integer(esscport[cnum]).intValue(),
						 timeOutBeforeConnectCenterSecuSvr,timeOutAfterConnectCenterSecuSvr);						 
			 	     myoutstr = hsm.HSMCmd(buf);	 
	  	      return myoutstr;     			   					    	
				 }
		  }catch(Exception e0){
			  // For 283 and 281 a failure is not retried; a fixed reply is returned instead. Its
			  // index 6 is '-', so the caller's check throws with code "-99999", characters 6 to
			  // 11 of "012345-999999". The other key-management codes fall through into the
			  // rotation below, even though they started on the fifth server.
			  if(buf.substring(4,7).equals("283")||buf.substring(4,7).equals("281")){
					 hsm.allClose(); 
					 return(new String("012345-999999"));
				 }
			   // Moves to the next rotation server, wrapping at 4, so from cnum 3 the next try is
			   // server 0. The new value is kept for later calls.
			   cnum++;
			   if(cnum>=4) cnum=0;
			   hsm.allClose(); 			   
			   // Each of the three nested attempts moves one server further. An ordinary command
			   // therefore reaches all four rotation servers once before the last exception, e3,
			   // is thrown to the caller.
			   try{      	
					 hsm = new SocketIO(esscip[cnum],new Integer(esscport[cnum]).intValue(),
						 timeOutBeforeConnectCenterSecuSvr,timeOutAfterConnectCenterSecuSvr);						 
					 myoutstr = hsm.HSMCmd(buf);	
            }catch(Exception e1){ 
              cnum++;
			     if(cnum>=4) cnum=0;
              hsm.allClose(); 			   
              try{	      	
			        hsm = new SocketIO(esscip[cnum],new Integer(esscport[cnum]).intValue(),
				     timeOutBeforeConnectCenterSecuSvr,timeOutAfterConnectCenterSecuSvr);						 
				     myoutstr = hsm.HSMCmd(buf);	
               }catch(Exception e2){ 
                 cnum++;
			        if(cnum>=4) cnum=0;
                 hsm.allClose();
                 try{ 			   
			           hsm = new SocketIO(esscip[cnum],new Integer(esscport[cnum]).intValue(),
				       timeOutBeforeConnectCenterSecuSvr,timeOutAfterConnectCenterSecuSvr);						 
				       myoutstr = hsm.HSMCmd(buf);		    				
		          }catch(Exception e3){
                 hsm.allClose();
                 throw e3;
               }
				 }
					 
			 }							 	  	        
		  }finally{
			  // Runs on every exit, including the early returns, so the last SocketIO always gets
			  // allClose. Earlier ones are closed before each retry.
			  hsm.allClose(); 
			}					
	      // Reached only through the retry path. myoutstr holds the reply of whichever retry
	      // succeeded.
	      return myoutstr;
   }
   /**
    * Stores a key through a key-management command. Tag 001 carries id, 061 keyvalue and 051
    * keychk. Returns 0 on success; a failed send, a short reply or a reply error code raises an
    * exception instead.
    */
   public int UnionStoreKey(String id,String keyvalue,String keychk) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  byte[] head=new byte[2];
      if((id.length()<7)||(keyvalue.length()<16)||(keychk.length()<4)) throw new Exception("参数长度错误.");
      // 32 is the fixed overhead: 2 header bytes, 2 for appID, 4 for the code, 3 for the count,
      // and 7 per field prefix for three fields. The header holds the length minus its own two
      // bytes. For id 11, key 32 and check 16 characters, alllen is 91 and the header bytes are 0
      // and 89.
      int alllen=32+id.length()+keyvalue.length()+keychk.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      // ISO-8859-1 maps each byte 0–255 to exactly one character. So a header byte above 127,
      // which byteValue makes negative, still becomes one character with the right low eight bits;
      // 300 splits into 1 and 44.
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "2831" + "003";
	   int len=id.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      // byteValue digits concatenate as decimal text, so "00100" plus tens and units gives tag 001
      // with a four-digit length. A 12-character id becomes "0010012" followed by the id. The
      // scheme assumes every value is shorter than 100 characters.
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + id;      
	   len=keyvalue.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "06100" + len01.byteValue() + len02.byteValue() + keyvalue;      
	   len=keychk.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "05100" + len01.byteValue() + len02.byteValue() + keychk;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      // A reply needs at least 12 characters. A '-' at index 6 marks failure, and characters 6 to
      // 11 are reported as the code in a SocketException.
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
      return 0;
   }
   /**
    * Sends the same request as UnionStoreKey. When id ends in "zpk" or "zmk", the key is first
    * verified and installed in the local .1.SYS or .2.SYS file. A bad check value stops the call
    * before anything is sent. The local file is written before the server is contacted, so a later
    * server failure leaves the new local key in place.
    */
   public int UnionStoreSoftKey(String id,String keyvalue,String keychk) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  byte[] head=new byte[2];
      if((id.length()<7)||(keyvalue.length()<16)||(keychk.length()<4)) throw new Exception("参数长度错误.");
      if(id.substring(id.length()-3,id.length()).equals("zpk")){
         try{
           WritePINK(keyvalue,keychk);
         }catch(Exception e){
           throw e;
         }
      }
      // For "zmk" the value is decrypted under the current zone master key and then replaces it.
      // Later "zpk" and "zmk" values are therefore decrypted under this new key.
      if(id.substring(id.length()-3,id.length()).equals("zmk")){
         try{
           WriteTMK(keyvalue,keychk);
         }catch(Exception e){
           throw e;
         }
      }      
      int alllen=32+id.length()+keyvalue.length()+keychk.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "2831" + "003";
	   int len=id.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + id;      
	   len=keyvalue.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "06100" + len01.byteValue() + len02.byteValue() + keyvalue;      
	   len=keychk.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "05100" + len01.byteValue() + len02.byteValue() + keychk;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
      return 0;
   }   
   /**
    * Builds and sends exactly the same three-field message as UnionStoreKey, with the same checks
    * and result.
    */
   public int UnionGDZHStoreKey(String id,String keyvalue,String keychk) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  byte[] head=new byte[2];
      if((id.length()<7)||(keyvalue.length()<16)||(keychk.length()<4)) throw new Exception("参数长度错误.");
      int alllen=32+id.length()+keyvalue.length()+keychk.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "2831" + "003";
	   int len=id.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + id;      
	   len=keyvalue.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "06100" + len01.byteValue() + len02.byteValue() + keyvalue;      
	   len=keychk.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "05100" + len01.byteValue() + len02.byteValue() + keychk;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
      return 0;
   } 
   /**
    * edflag 1 selects code 7031 and data tag 081; any other accepted value selects 7041 and 082.
    * data is hex text and lenOfData its length in hex characters, a multiple of 8. The data
    * travels as raw bytes, and the reply's payload bytes come back as uppercase hex.
    */
   public String UnionEncryptData(String id,int edflag,int algflag,String ivdata,int lenOfData,String data) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  Integer len01,len02,len03,len04;len01=new Integer(0);len02=new Integer(0);len03=new Integer(0);len04=new Integer(0); 
   	  byte[] head=new byte[2];
      if((id.length()<7)||(edflag>2)||(algflag>2)||(ivdata.length()!=16)||(lenOfData%8!=0)||(data.length()<8)) throw new Exception("参数长度错误.");
      // Hex.decode turns each pair of hex characters into a byte, and ISO-8859-1 keeps each byte
      // as one character. So 16 hex characters become 8 characters of the message.
      String tmpstr=new String(Hex.decode(data),"ISO-8859-1");
      // 39 covers the 11-character frame and four 7-character prefixes; 1 is the algflag digit and
      // 16 the IV. lenOfData/2 must equal the decoded length, so lenOfData must equal
      // data.length().
      int alllen=39+id.length()+1+16+(lenOfData/2);
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
      if(edflag==1){
	      buf=buf + appID + "7031" + "004";
	   }else{
	      buf=buf + appID + "7041" + "004";
	   }
	   int len=id.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + id;      
	   // The data length is always four digits: below 100 it is "00" plus two digits, below 1000
	   // "0" plus three, otherwise four. For 256 bytes the digits are 2, (256-200)/10 = 5 and 6,
	   // giving "0810256".
	   len=(lenOfData/2);
	   if(len < 100){
   	  len01=new Integer(len/10);
	     len02=new Integer(len%10);
	   if(edflag==1){
         buf=buf + "08100" + len01.byteValue() + len02.byteValue() + tmpstr;      
       }else{
         buf=buf + "08200" + len01.byteValue() + len02.byteValue() + tmpstr;      
       }
     }else if( len >= 100 && len < 1000){
   	  len01=new Integer(len/100);
	     len02=new Integer((len-len01*100)/10);
   	  len03=new Integer((len-len01*100)%10);
	   if(edflag==1){
         buf=buf + "0810" + len01.byteValue() + len02.byteValue() + len03.byteValue() + tmpstr;      
       }else{
         buf=buf + "0820" + len01.byteValue() + len02.byteValue() + len03.byteValue() + tmpstr;      
       }
     }else if( len >= 1000){
   	  len01=new Integer(len/1000);
	     len02=new Integer((len-len01*1000)/100);
   	  len03=new Integer((len-len01*1000-len02*100)/10);
   	  len04=new Integer(len%10);
	   if(edflag==1){
         buf=buf + "081" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue() + tmpstr;      
       }else{
         buf=buf + "082" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue() + tmpstr;      
       }
     }
	   // Tag 213 carries the 16 IV characters as text, not decoded.
	   len=ivdata.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "21300" + len01.byteValue() + len02.byteValue() + ivdata;
	   // Tag 241 holds a single digit, algflag itself, so the prefix is "2410001".
	   len=1;
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
	   len03=new Integer(algflag);
      buf=buf + "24100" + len01.byteValue() + len02.byteValue() + len03.byteValue();      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
	   if(outstr.length()<22) throw new Exception("接收数据失败!");
	   // The payload after index 22 is binary. It is turned back into bytes with ISO-8859-1 and
	   // hex-encoded in uppercase.
	   return(new String(Hex.encode(outstr.substring(22,outstr.length()).getBytes("ISO-8859-1"))).toUpperCase());
   }

   /**
    * Sends the two-character id under tag 207. The reply payload after index 22 is hex text,
    * returned decoded to bytes. 18 is the 11-character frame plus one 7-character prefix.
    */
   public byte[] UnionGenerateRSA(String id)throws Exception{
     String buf=null;
   	  byte[] head=new byte[2];
   	  if(id.length()!=2){
   	    throw new Exception("参数长度错误.");
   	  }
      int alllen=18+id.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
	   buf=buf + appID + "2121" + "001";
	   int len=id.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "20700" + len01.byteValue() + len02.byteValue() + id;      
      String outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
	   if(outstr.length()<22) throw new Exception("接收数据失败.");
	   return(Hex.decode(outstr.substring(22,outstr.length())));
   }

   /**
    * Hashes data locally and sends only the digest: hashflag 1 gives 20-byte SHA-1, any other
    * value up to 3 gives 16-byte MD5. The fields are 207 id, 214 with value "04", and 091 the
    * digest. The message is built in a byte stream because the digest is binary. The reply's hex
    * payload after index 22 is returned as bytes.
    */
   public byte[] UnionGenerateSignature(String id,int hashflag,int lenOfData,byte[] data) throws Exception{
     ByteArrayOutputStream bout=new ByteArrayOutputStream();
     String tmp=null;
   	  byte[] head=new byte[2];
   	  byte[] hashstr=new byte[20];
   	  byte[] md5str=new byte[16];
   	  if(id.length()!=2) throw new Exception("参数长度错误.");
   	  if(hashflag>3) throw new Exception("参数长度错误.");
   	  if(data.length<0) throw new Exception("参数长度错误.");
				int hashlen=0;
	        if(hashflag==1){
		       hashlen=20;
		       try{
		         hashstr=SHA1Algo(data);
		       }catch(Exception e){
		         throw e;
		       }
	        }else{
		       hashlen=16;
		       try{
		         md5str=MD5Algo(data);
		       }catch(Exception e){
		         throw e;
		       }
         }
         // 32 is the 11-character frame plus three 7-character prefixes; 2 counts the "04" value
         // and hashlen the digest. For SHA-1 and a 2-character id, alllen is 56 and the header
         // bytes are 0 and 54.
         int alllen=32+id.length()+2+hashlen;
         Integer h1=new Integer((alllen-2)/256);
         Integer h2=new Integer((alllen-2)%256);
         head[0]=h1.byteValue();
         head[1]=h2.byteValue();
         bout.write(head);
	      bout.write((appID + "1341003").getBytes());
	      int len=id.length();
   	     Integer len01=new Integer(len/10);
	      Integer len02=new Integer(len%10);
         tmp="20700" + len01.byteValue() + len02.byteValue() + id;  
         bout.write(tmp.getBytes());	      	      
			len=2;
   	     len01=new Integer(len/10);
	      len02=new Integer(len%10);
         tmp="21400" + len01.byteValue() + len02.byteValue() + "04";
         bout.write(tmp.getBytes());	      	      
         len=hashlen;
   	     len01=new Integer(len/10);
	      len02=new Integer(len%10);
         if(hashlen==20){
		       // The digest length is 20 or 16, so the prefix is "0910020" or "0910016", and the
		       // raw digest bytes follow it.
		       tmp="09100" + len01.byteValue() + len02.byteValue();
		       bout.write(tmp.getBytes());	      	      
		       for(int i=0;i<20;i++){
		         bout.write(hashstr[i]);		       
		       }	         
	      }else{
		       tmp="09100" + len01.byteValue() + len02.byteValue();
		       bout.write(tmp.getBytes());	      	      
		       for(int i=0;i<16;i++){
		         bout.write(md5str[i]);		       
		       }	         
	      }
         String outstr=null;
         try{
	         // ISO-8859-1 turns the bytes into one character each, including digest bytes above
	         // 127, before commWithHSM sends them.
	         outstr=commWithHSM(new String(bout.toByteArray(),"ISO-8859-1"));
	      }catch(Exception e){
	        throw e;
	      }       
         if(outstr.length()<12) throw new Exception("接收数据失败.");
	      if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
	      if(outstr.length()<22) throw new Exception("接收数据失败!");
	      return(Hex.decode(outstr.substring(22,outstr.length())));
   }
   
   /**
    * Asks the server to check a signature. The local digest of data (SHA-1 for hashflag 1, MD5
    * otherwise) goes in 091, pubkey in 061 and sign in 092. sign needs at least 50 bytes and
    * pubkey at least 100. lenOfSign sets both the header and the 092 length while all of sign is
    * written, so it must equal sign.length. Returns 0 when the reply has no error mark.
    */
   public int UnionVerifySignature(int hashflag,int lenOfData,byte[] data,byte[] sign,int lenOfSign,byte[] pubkey) throws Exception{
     ByteArrayOutputStream bout=new ByteArrayOutputStream();
     String tmp=null;
   	  Integer len01,len02,len03,len04;len01=new Integer(0);len02=new Integer(0);len03=new Integer(0);len04=new Integer(0); 
   	  byte[] head=new byte[2];
   	  byte[] hashstr=new byte[20];
   	  byte[] md5str=new byte[16];
   	  if(data.length<0) throw new Exception("参数长度错误.");
   	  if(hashflag>3) throw new Exception("参数长度错误.");
   	  if(sign.length<50) throw new Exception("参数长度错误.");
   	  if(pubkey.length<100) throw new Exception("参数长度错误.");
				int hashlen=0;
         int len=0;
	        if(hashflag==1){
		       hashlen=20;
		       try{
		         hashstr=SHA1Algo(data);
		       }catch(Exception e){
		         throw e;
		       }
	        }else{
		       hashlen=16;
		       try{
		         md5str=MD5Algo(data);
		       }catch(Exception e){
		         throw e;
		       }
         }
         // 41 is the 11-character frame, four 7-character prefixes and 2 for "04". SHA-1 with a
         // 128-byte signature and a 162-byte key gives 351, so the header bytes are 1 and 93.
         int alllen=41+hashlen+lenOfSign+pubkey.length;
         Integer h1=new Integer((alllen-2)/256);
         Integer h2=new Integer((alllen-2)%256);
         head[0]=h1.byteValue();
         head[1]=h2.byteValue();
         bout.write(head);
	     bout.write((appID + "1351004").getBytes());
		 len=pubkey.length;
		 // Same four-digit length scheme as UnionEncryptData: 162 key bytes become "0610162", 1024
		 // become "0611024".
		 if(len < 100){
   	  		 len01=new Integer(len/10);
	     	 len02=new Integer(len%10);
	         tmp="06100" + len01.byteValue() + len02.byteValue();
		     bout.write(tmp.getBytes());
	         bout.write(pubkey);      
         }else if( len >= 100 && len < 1000){
   	       len01=new Integer(len/100);
	           len02=new Integer((len-len01*100)/10);
   	       len03=new Integer((len-len01*100)%10);
	         tmp="0610" + len01.byteValue() + len02.byteValue() + len03.byteValue();
		     bout.write(tmp.getBytes());
	       	 bout.write(pubkey);      
         }else if( len >= 1000){
             len01=new Integer(len/1000);
	         len02=new Integer((len-len01*1000)/100);
   	         len03=new Integer((len-len01*1000-len02*100)/10);
   	         len04=new Integer(len%10);
	         tmp="061" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue();
		     bout.write(tmp.getBytes());    
		 	 bout.write(pubkey);      
         }
			len=2;
   	     len01=new Integer(len/10);
	      len02=new Integer(len%10);
         tmp="21400" + len01.byteValue() + len02.byteValue() + "04";
         bout.write(tmp.getBytes());	      	      
         len=hashlen;
   	     len01=new Integer(len/10);
	      len02=new Integer(len%10);
         if(hashlen==20){
		       tmp="09100" + len01.byteValue() + len02.byteValue();
		       bout.write(tmp.getBytes());	      	      
		       for(int i=0;i<20;i++){
		         bout.write(hashstr[i]);		       
		       }	         
	      }else{
		       tmp="09100" + len01.byteValue() + len02.byteValue();
		       bout.write(tmp.getBytes());	      	      
		       for(int i=0;i<16;i++){
		         bout.write(md5str[i]);		       
		       }	         
	      }
	      len=lenOfSign;
		  // lenOfSign 128 gives the prefix "0920128", followed by the signature bytes.
		  if(len < 100){
   	  		 len01=new Integer(len/10);
	     	 len02=new Integer(len%10);
		     tmp="09200" + len01.byteValue() + len02.byteValue();
		     bout.write(tmp.getBytes());
	      	 bout.write(sign);      
          }else if( len >= 100 && len < 1000){
   	  		 len01=new Integer(len/100);
	     	 len02=new Integer((len-len01*100)/10);
   	  		 len03=new Integer((len-len01*100)%10);
	         tmp="0920" + len01.byteValue() + len02.byteValue() + len03.byteValue();
		     bout.write(tmp.getBytes());
	       	 bout.write(sign);      
          }else if( len >= 1000){
   	  		 len01=new Integer(len/1000);
	     	 len02=new Integer((len-len01*1000)/100);
   	  		 len03=new Integer((len-len01*1000-len02*100)/10);
   	  		 len04=new Integer(len%10);
	         tmp="092" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue();
		     bout.write(tmp.getBytes());    
		 	 bout.write(sign);      
          }
         String outstr=null;
         try{
	         outstr=commWithHSM(new String(bout.toByteArray(),"ISO-8859-1"));
	      }catch(Exception e){
	        throw e;
	      }       
         if(outstr.length()<12) throw new Exception("接收数据失败.");
	      if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
	      return 0;
   }

   /**
    * Sends five fields: 001 and 002 the key names, 033 the 16-character pinBlock1, 041 and 042 the
    * two accounts. The payload after index 22 is returned as text. 46 is the frame plus five
    * 7-character prefixes. On a length error the five lengths are printed run together, e.g. 8, 8,
    * 15, 12, 12 prints "  88151212".
    */
   public String UnionTransPIN(String fullKeyName1,String fullKeyName2,String pinBlock1,String accNo1,String accNo2) throws Exception{
     String buf=null;
   	  byte[] head=new byte[2];
   	  if((fullKeyName1.length()<8)||(fullKeyName2.length()<8)||(pinBlock1.length()!=16)||(accNo1.length()<12)||(accNo2.length()<12)){
         System.out.println("  " + fullKeyName1.length() + fullKeyName2.length() + pinBlock1.length() + accNo1.length() + accNo2.length());
   	    throw new Exception("参数长度错误.");
   	  }
      int alllen=46+fullKeyName1.length()+fullKeyName2.length()+pinBlock1.length()+accNo1.length()+accNo2.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
	   buf=buf + appID + "3101" + "005";
	   int len=fullKeyName1.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + fullKeyName1;      
	   len=fullKeyName2.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "00200" + len01.byteValue() + len02.byteValue() + fullKeyName2;      
	   len=pinBlock1.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "03300" + len01.byteValue() + len02.byteValue() + pinBlock1;      
	   len=accNo1.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "04100" + len01.byteValue() + len02.byteValue() + accNo1;      
	   len=accNo2.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "04200" + len01.byteValue() + len02.byteValue() + accNo2;      
      String outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
	   if(outstr.length()<22) throw new Exception("接收数据失败.");
	   return outstr.substring(22,outstr.length());
   }

   /**
    * Single DES in ECB mode with no padding; ProFlag true encrypts, false decrypts. CodeKey must
    * have at least 16 hex characters, and the callers here pass exactly 16, one 8-byte key. Data
    * must be whole 8-byte blocks. The output has the same length and is returned as lowercase hex;
    * any cipher error becomes a generic exception.
    */
   private static String DESAlgo(String CodeKey,byte[] DataByte,boolean ProFlag) throws Exception{
      if(CodeKey.length()<16) throw new Exception("密钥长度错.");
      if((DataByte.length%8)!=0) throw new Exception("数据长度错.");
      byte[] out=new byte[DataByte.length];
      int len1=0;
      try{
         BufferedBlockCipher cipher = new BufferedBlockCipher
	                                  (new DESEngine());     
         KeyParameter deskey = new KeyParameter
                                   (Hex.decode(CodeKey));
         cipher.init(ProFlag,deskey);
         len1 = cipher.processBytes
                (DataByte, 0, DataByte.length, out, 0);
         cipher.doFinal(out, len1);
      }catch(Exception e){
        throw new Exception("DES运算错.");
      }     
      return(new String(Hex.encode(out)));        
   }   
   /**
    * Same operation for hex text. The length must be a multiple of 16 hex characters, i.e. whole
    * 8-byte blocks. The text is decoded, processed and returned as lowercase hex of equal length.
    */
   private static String DESAlgo(String CodeKey,String DataByte,boolean ProFlag) throws Exception{
      if(CodeKey.length()<16){
        System.out.println(CodeKey.length());
        throw new Exception("密钥长度错.");
      }
      if((DataByte.length()%16)!=0) throw new Exception("数据长度错.");
      byte[] out=new byte[DataByte.length()/2];
      int len1=0;
      try{
         BufferedBlockCipher cipher = new BufferedBlockCipher(new DESEngine());     
         KeyParameter deskey = new KeyParameter(Hex.decode(CodeKey));
         cipher.init(ProFlag,deskey);
         len1 = cipher.processBytes
                (Hex.decode(DataByte), 0, DataByte.length()/2, out, 0);
         cipher.doFinal(out, len1);
      }catch(Exception e){
        throw new Exception("DES运算错.");
      }     
      return(new String(Hex.encode(out)));        
   }   
   /**
    * Parses hex text two characters at a time into b and returns the count of bytes written.
    * "0A1B" sets b[0]=0x0A, b[1]=0x1B and returns 2. An odd length makes charAt throw, and b must
    * hold in.length()/2 bytes. TDESAlgo uses it to turn each DES result back into an 8-byte block.
    */
   public static int stringToByte(String in, byte[] b) {
		
		int j=0;
		StringBuffer buf = new StringBuffer(2);
		for(int i = 0; i < in.length(); i++, i++, j++){
			buf.insert(0, in.charAt(i));
			buf.insert(1, in.charAt(i+1));
			int t = Integer.parseInt(buf.toString(), 16);
			b[j] = (byte) t;
			buf.delete(0, 2);
		}
		return j;	
	}
   /**
    * Triple DES, encrypt-decrypt-encrypt, on each 8-byte block, built from three single-DES calls.
    * A 16-character key uses one key three times, which equals single DES; 32 characters use K1,
    * K2, K1; 48 use K1, K2, K3. When decrypting with three keys the outer keys swap, so the steps
    * run D(K3), E(K2), D(K1). Returns uppercase hex, 16 characters per block.
    */
   private static String TDESAlgo(String CodeKey,byte[] DataByte,boolean ProFlag)  throws Exception{
      String lkey="",mkey="",rkey="";
      int keylen=CodeKey.length();
      int datalen=DataByte.length;
      String tmpstr=null;
      String tmpstr2=null;
      String tmpstr3=null;
      String tmpstr4=null;
      String tmpstr0=null;
      if((keylen!=16)&&(keylen!=32)&&(keylen!=48)) throw new Exception("密钥长度错.");
      if((DataByte.length%8)!=0) throw new Exception("数据长度错.");  
      byte[] tmpout=new byte[8];
  		lkey=CodeKey.substring(0,16);  
  		if(keylen==16){
  		  mkey=CodeKey.substring(0,16);
  		  rkey=CodeKey.substring(0,16);
  		}
  		if(keylen==32){
  		  mkey=CodeKey.substring(16,32);
  		  rkey=CodeKey.substring(0,16);
  		}
  		if(keylen==48){
  		  mkey=CodeKey.substring(16,32);
  		  rkey=CodeKey.substring(32,48);
  		  if(!ProFlag){ lkey=rkey; rkey=CodeKey.substring(0,16); }
  		}
      try{
      	 System.arraycopy(DataByte,0,tmpout,0,8);
         // Each DES step yields lowercase hex. It is uppercased and parsed back into tmpout so the
         // next step works on bytes.
         tmpstr=DESAlgo(lkey,tmpout,ProFlag).substring(0,16).toUpperCase();
         stringToByte(tmpstr,tmpout);
         tmpstr2=DESAlgo(mkey,tmpout,!ProFlag).substring(0,16).toUpperCase();
         stringToByte(tmpstr2,tmpout);
         tmpstr0=DESAlgo(rkey,tmpout,ProFlag).substring(0,16).toUpperCase();  
         // Only 8, 16 and 24 bytes are fully handled. One block returns here and two return after
         // the second pass; longer input yields only its first three blocks.
         if(datalen==8){
           return(tmpstr0);
         }
      	 System.arraycopy(DataByte,8,tmpout,0,8);
         tmpstr=DESAlgo(lkey,tmpout,ProFlag).substring(0,16).toUpperCase();
         stringToByte(tmpstr,tmpout);
         tmpstr2=DESAlgo(mkey,tmpout,!ProFlag).substring(0,16).toUpperCase();
         stringToByte(tmpstr2,tmpout);
         tmpstr3=DESAlgo(rkey,tmpout,ProFlag).substring(0,16).toUpperCase();
         if(datalen==16){
           return(tmpstr0+tmpstr3);
         }
      	 System.arraycopy(DataByte,16,tmpout,0,8);
         tmpstr=DESAlgo(lkey,tmpout,ProFlag).substring(0,16).toUpperCase();
         stringToByte(tmpstr,tmpout);
         tmpstr2=DESAlgo(mkey,tmpout,!ProFlag).substring(0,16).toUpperCase();
         stringToByte(tmpstr2,tmpout);
         tmpstr4=DESAlgo(rkey,tmpout,ProFlag).substring(0,16).toUpperCase();  
      }catch(Exception e){
        e.printStackTrace();
        throw e;
      }     
      return(tmpstr0+tmpstr3+tmpstr4);        
   }   
   /**
    * Same triple DES as the byte version, but on hex text in 16-character blocks. 16 characters
    * give one block, 32 give two, and longer text its first three (48 characters). Text of 8
    * characters passes the length check, but substring(0,16) then throws.
    */
   private static String TDESAlgo(String CodeKey,String DataByte,boolean ProFlag)  throws Exception{
      String lkey="",mkey="",rkey="";
      int keylen=CodeKey.length();
      int datalen=DataByte.length();
      String tmpstr=null;
      String tmpstr2=null;
      String tmpstr3=null;
      String tmpstr4=null;
      String tmpstr0=null;
      if((keylen!=16)&&(keylen!=32)&&(keylen!=48)) throw new Exception("密钥长度错.");
      if((DataByte.length()%8)!=0) throw new Exception("数据长度错.");  
  		lkey=CodeKey.substring(0,16);  
  		if(keylen==16){
  		  mkey=CodeKey.substring(0,16);
  		  rkey=CodeKey.substring(0,16);
  		}
  		if(keylen==32){
  		  mkey=CodeKey.substring(16,32);
  		  rkey=CodeKey.substring(0,16);
  		}
  		if(keylen==48){
  		  mkey=CodeKey.substring(16,32);
  		  rkey=CodeKey.substring(32,48);
  		  if(!ProFlag){ lkey=rkey; rkey=CodeKey.substring(0,16); }
  		}
      try{
         tmpstr=DESAlgo(lkey,DataByte.substring(0,16),ProFlag).substring(0,16).toUpperCase();
         tmpstr2=DESAlgo(mkey,tmpstr.substring(0,16),!ProFlag).substring(0,16).toUpperCase();
         tmpstr0=DESAlgo(rkey,tmpstr2.substring(0,16),ProFlag).substring(0,16).toUpperCase();  
         if(datalen==16){
           return(tmpstr0);
         }
         tmpstr=DESAlgo(lkey,DataByte.substring(16,32),ProFlag).substring(0,16).toUpperCase();
         tmpstr2=DESAlgo(mkey,tmpstr.substring(0,16),!ProFlag).substring(0,16).toUpperCase();
         tmpstr3=DESAlgo(rkey,tmpstr2.substring(0,16),ProFlag).substring(0,16).toUpperCase();
         if(datalen==32){
           return(tmpstr0+tmpstr3);
         }
         tmpstr=DESAlgo(lkey,DataByte.substring(32,48),ProFlag).substring(0,16).toUpperCase();
         tmpstr2=DESAlgo(mkey,tmpstr.substring(0,16),!ProFlag).substring(0,16).toUpperCase();
         tmpstr4=DESAlgo(rkey,tmpstr2.substring(0,16),ProFlag).substring(0,16).toUpperCase();  
      }catch(Exception e){
        e.printStackTrace();
        throw e;
      }     
      return(tmpstr0+tmpstr3+tmpstr4);        
   }      
   /**
    * Returns a clear key as uppercase hex. FileType 1 reads the first line of .1.SYS, the key
    * EncryptPin uses. FileType 2 reads .2.SYS, the key WriteTMK and WritePINK decrypt incoming
    * keys with. The line is decrypted under PRO_KEK; a line under 16 characters is rejected, and
    * any other FileType throws.
    */
   private static String ReadKeyFile(int FileType) throws Exception{
      FileInputStream KeyFile=null;
      String ClrKey=null;
      String tmpStr=null;
      BufferedReader bfr=null;
      try{
          switch(FileType){
            case 1:
               KeyFile=new FileInputStream(Path + ".1.SYS");
               bfr=new BufferedReader(new InputStreamReader(KeyFile));
               tmpStr=bfr.readLine();
               if(tmpStr.length()<16){
                  bfr.close();
                  KeyFile.close();
                  throw new Exception("读密钥文件( .1.SYS )错.");                  
               }
               // The line is hex of the key encrypted under PRO_KEK, so the text form of TDESAlgo
               // decrypts it in 16-character blocks.
               ClrKey=new String(TDESAlgo(PRO_KEK,tmpStr,false));
               bfr.close();
               KeyFile.close();
               break;
            case 2:
               KeyFile=new FileInputStream(Path + ".2.SYS");
               bfr=new BufferedReader(new InputStreamReader(KeyFile));
               tmpStr=bfr.readLine();
               if(tmpStr.length()<16){
                  bfr.close();
                  KeyFile.close();
                  throw new Exception("读密钥文件( .2.SYS )错.");                  
               }
               ClrKey=new String(TDESAlgo(PRO_KEK,tmpStr,false));
               bfr.close();
               KeyFile.close();
               break;
            default:
               throw new Exception("文件类型错.");                                 
         }
      }catch(Exception e){
        // the zone master key falls back to the one of HsmKey.CFG while no key file has been stored yet
        if((FileType==2)&&(PRO_ZMK_KEY!=null)&&!new File(Path + ".2.SYS").exists()){
        	 ClrKey=new String(PRO_ZMK_KEY);
        }else{
        	 // Every other failure is rethrown unchanged, including all .1.SYS errors and an
        	 // existing .2.SYS that is unreadable or malformed.
        	 throw e;
        }
      }finally{
        // Runs after the explicit closes in the try; closing a FileInputStream that is already
        // closed has no effect.
        if(KeyFile!=null) KeyFile.close();
      }
      return(ClrKey);        
   } 
   /**
    * Builds an ISO 9564 format 0 PIN block locally and encrypts it with triple DES under the key
    * from .1.SYS. The account block is "0000" plus the 12 digits before the last one; for a
    * 16-digit account, indexes 3 to 14. The PIN and account blocks are XORed byte by byte. The
    * result is 16 uppercase hex characters.
    */
   public String EncryptPin(String plainPin,String accNo) throws Exception{
     int len=accNo.length();
     String CardNo16="";
     // An account of 12 digits or fewer is used whole, so under 12 digits acc gets fewer than 8
     // bytes. UnionEncryptPIN passes only 12 to 19 digits.
     if(len > 12)
        CardNo16 = "0000" + accNo.substring(len-13,len-1);
     else
        CardNo16 = "0000" + accNo;
     byte[] acc = Hex.decode(CardNo16);  
     len = plainPin.length();
     String tt = "";
     // Pads the PIN with F to 14 characters, so with the length byte in front the block is 8
     // bytes. PIN "123456" gives 06 12 34 56 FF FF FF FF.
     for(int i = 0; i < 14-len; i++){
        tt = tt + "F";
     }
     String password16=plainPin + tt;
     byte[] pass = Hex.decode(password16); 
     byte[] pinblock = new byte[8];
     // The first byte is the PIN length itself, e.g. 0x06, whose high nibble 0 is the format 0
     // marker.
     pinblock[0]=(byte)len;
     System.arraycopy(pass, 0, pinblock, 1, 7);
     for(int i = 0; i < 8; i++){
       acc[i]= (byte)(acc[i] ^ pinblock[i]);
     }
     String PINKey = null;
     String resstr1=null;
     try{
       PINKey=new String(ReadKeyFile(1));
       resstr1=new String(TDESAlgo(PINKey, acc, true));
     }catch(Exception e){
       throw e;
     }
     return resstr1.toUpperCase();
   }
   /**
    * For a key name ending in "zpk", EncryptPin does the work locally and the server is not
    * contacted. Otherwise fields 001 key name, 041 account and 031 PIN are sent, and the payload
    * after index 22 is returned as text. The PIN must have 6 to 12 characters and the account 12
    * to 19.
    */
   public String UnionEncryptPIN(String fullKeyName,String pin,String accNo)throws Exception{
     String buf=null;
     String outstr=null;
   	  byte[] head=new byte[2];
   	  if((fullKeyName.length()<8)||(pin.length()<6)||(pin.length()>12)||(accNo.length()<12)||(accNo.length()>19)){
         System.out.println("  " + fullKeyName.length() + pin.length() + accNo.length());
   	    throw new Exception("参数长度错误.");
   	  }
   	  if(fullKeyName.substring(fullKeyName.length()-3,fullKeyName.length()).equals("zpk")){
         try{
           outstr=EncryptPin(pin,accNo);
           return outstr;
         }catch(Exception e){
           throw e;
         }
   	  }
      int alllen=32+fullKeyName.length()+pin.length()+accNo.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
	   buf=buf + appID + "4331" + "003";
	   int len=fullKeyName.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + fullKeyName;      
	   len=accNo.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "04100" + len01.byteValue() + len02.byteValue() + accNo;      
	   len=pin.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "03100" + len01.byteValue() + len02.byteValue() + pin;   
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
	   if(outstr.length()<22) throw new Exception("接收数据失败.");
	   return outstr.substring(22,outstr.length());
   }   
   /**
    * Same steps as WriteTMK, but the verified clear key goes, encrypted under PRO_KEK, into
    * .1.SYS, the file EncryptPin reads. The zone master key file is only read here. A check-value
    * mismatch throws before the file is opened.
    */
   private static void WritePINK(String Pik,String PikChk)  throws Exception{
     int len=Pik.length();
     if((len!=16)&&(len!=32)&&(len!=48)) throw new Exception("密钥数据块长度错.");   
     FileOutputStream KeyFile=null;
     String TMKKey=null;
     try{
       TMKKey=new String(ReadKeyFile(2));
       String PKey=TDESAlgo(TMKKey,Pik,false);
       byte[] SumClr=Hex.decode("0000000000000000");
       String SumNew=TDESAlgo(PKey,SumClr,true).substring(0,16).toUpperCase();
       if(!PikChk.equals(SumNew.substring(0,PikChk.length()))) throw new Exception("校验PIN-KEY错.");                    
       KeyFile=new FileOutputStream(Path + ".1.SYS",false);
       KeyFile.write(TDESAlgo(PRO_KEK, PKey, true).toUpperCase().getBytes());       
     }catch(Exception e){
       throw e;                                 
     }finally{
       if(KeyFile!=null) KeyFile.close();
     }   
   }
  
   /**
    * Sends the same message as UnionEncryptPIN, code 4331 with fields 001, 041 and 031, but always
    * through the server, with no local "zpk" path.
    */
   public String UnionGeneratePIN(String fullKeyName,String pin,String accNo)throws Exception{
     String buf=null;
     String outstr=null;
   	  byte[] head=new byte[2];
   	  if((fullKeyName.length()<8)||(pin.length()<6)||(pin.length()>12)||(accNo.length()<12)||(accNo.length()>19)){
         System.out.println("  " + fullKeyName.length() + pin.length() + accNo.length());
   	    throw new Exception("参数长度错误.");
   	  }
      int alllen=32+fullKeyName.length()+pin.length()+accNo.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
	   buf=buf + appID + "4331" + "003";
	   int len=fullKeyName.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + fullKeyName;      
	   len=accNo.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "04100" + len01.byteValue() + len02.byteValue() + accNo;      
	   len=pin.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "03100" + len01.byteValue() + len02.byteValue() + pin;   
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
	   if(outstr.length()<22) throw new Exception("接收数据失败.");
	   return outstr.substring(22,outstr.length());
   }      

   /**
    * Requests a MAC over macData with fields 001 key name and 021 data, returning the payload
    * after index 22 as text. When macDataLen is 1024 or more, the SHA-1 digest of macData is sent
    * instead, so field 021 is 20 bytes. Below that, macDataLen must equal macData.length, because
    * it sets the header and field length while the whole array is written.
    */
   public String UnionGenMac(String fullKeyName,int macDataLen,byte[] macData)throws Exception{
     ByteArrayOutputStream bout=new ByteArrayOutputStream();
   	  byte[] head=new byte[2];
   	  byte[] DigMsg=new byte[20];
   	  String tmp=null;
   	  if((fullKeyName.length()<8)||(macDataLen<0)||(macData.length<1)){
   	    throw new Exception("参数长度错误.");
   	  }
      int alllen;
      // 25 is the 11-character frame plus two 7-character prefixes. A 12-character name and 512
      // data bytes give 549, so the header bytes are 2 and 35.
      if(macDataLen >= 1024){
      	 alllen=25+fullKeyName.length()+20;
      }else{
         alllen=25+fullKeyName.length()+macDataLen;
      }
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();  
      bout.write(head);
      bout.write((appID + "3021002").getBytes());
      int len=fullKeyName.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
	   Integer len03=new Integer(len%10);
	   Integer len04=new Integer(len%10);
      // "00100" plus two digits, so the key name must be under 100 characters.
      tmp="00100" + len01.byteValue() + len02.byteValue();      
      bout.write(tmp.getBytes());
      bout.write(fullKeyName.getBytes());
      if(macDataLen>=1024){
        try{
          DigMsg=SHA1Algo(macData);
        }catch(Exception e){
          throw e;
        }
        len=20;
		  len01=new Integer(len/10);
		  len02=new Integer(len%10);
		  tmp="02100" + len01.byteValue() + len02.byteValue();
		  bout.write(tmp.getBytes());
		  bout.write(DigMsg); 
      }else{
          len=macDataLen;
		    if(len < 100){
   		   	   len01=new Integer(len/10);
	      	   len02=new Integer(len%10);
		       tmp="02100" + len01.byteValue() + len02.byteValue();
		       bout.write(tmp.getBytes());
		       bout.write(macData);      
           }else if( len >= 100 && len < 1000){
		       len01=new Integer(len/100);
		       len02=new Integer((len-len01*100)/10);
			   len03=new Integer((len-len01*100)%10);  
		       tmp="0210" + len01.byteValue() + len02.byteValue() + len03.byteValue();
		       bout.write(tmp.getBytes());
		       bout.write(macData);      
           }else if( len >= 1000){
	  		   // Between 1000 and 1023 bytes the data is still sent whole with a four-digit
	  		   // length, e.g. 1010 gives "0211010".
	  		   len01=new Integer(len/1000);
	           len02=new Integer((len-len01*1000)/100);
	  		   len03=new Integer((len-len01*1000-len02*100)/10);
			   len04=new Integer(len%10);
	           tmp="021" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue();
	           bout.write(tmp.getBytes());
	           bout.write(macData);     
           }
      }
      String outstr=null;
      try{
	      outstr=commWithHSM(new String(bout.toByteArray(),"ISO-8859-1"));
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
	   if(outstr.length()<22) throw new Exception("接收数据失败.");
	   return outstr.substring(22,outstr.length());
   }   

   /**
    * Asks the server to check mac against macData. Fields are 001 key name, 022 the MAC, and 021
    * the data or, from 1024 bytes on, its SHA-1 digest, as in UnionGenMac. Returns 0 when the
    * reply has at least 15 characters and no '-' at index 6; otherwise it throws.
    */
   public int UnionVerifyMac(String fullKeyName,int macDataLen,byte[] macData,String mac)throws Exception{
     ByteArrayOutputStream bout=new ByteArrayOutputStream();
   	  byte[] head=new byte[2];
   	  byte[] DigMsg=new byte[20];
   	  String tmp=null;
   	  if((fullKeyName.length()<8)||(macDataLen<0)||(macData.length<1)||(mac.length()<16)){
   	    throw new Exception("参数长度错误.");
   	  }
      int alllen;
      if(macDataLen >= 1024){
      	 // The header counts the MAC as 16 characters plus its 7-character prefix, so it matches
      	 // the message when mac is exactly 16 characters.
      	 alllen=25+fullKeyName.length()+7+16+20;
      }else{
         alllen=25+fullKeyName.length()+7+16+macDataLen;
      }
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();  
      bout.write(head);
      bout.write((appID + "3321003").getBytes());
      int len=fullKeyName.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
	   Integer len03=new Integer(len%10);
	   Integer len04=new Integer(len%10);
      tmp="00100" + len01.byteValue() + len02.byteValue();      
      bout.write(tmp.getBytes());
      bout.write(fullKeyName.getBytes());
	   len=mac.length();
   	  Integer len05=new Integer(len);
      // "02200" followed by the decimal length, so a 16-character MAC gets the prefix "0220016".
      tmp="02200" + len05.byteValue();      
      bout.write(tmp.getBytes());
      bout.write(mac.getBytes());
      if(macDataLen>=1024){
        try{
          DigMsg=SHA1Algo(macData);
        }catch(Exception e){
          throw e;
        }
        len=20;
		  len01=new Integer(len/10);
		  len02=new Integer(len%10);
		  tmp="02100" + len01.byteValue() + len02.byteValue();
		  bout.write(tmp.getBytes());
		  bout.write(DigMsg); 
      }else{
          len=macDataLen;
		    if(len < 100){
   		   	   len01=new Integer(len/10);
	      	   len02=new Integer(len%10);
		       tmp="02100" + len01.byteValue() + len02.byteValue();
		       bout.write(tmp.getBytes());
		       bout.write(macData);      
           }else if( len >= 100 && len < 1000){
		       len01=new Integer(len/100);
		       len02=new Integer((len-len01*100)/10);
			   len03=new Integer((len-len01*100)%10);  
		       tmp="0210" + len01.byteValue() + len02.byteValue() + len03.byteValue();
		       bout.write(tmp.getBytes());
		       bout.write(macData);      
           }else if( len >= 1000){
	  		   len01=new Integer(len/1000);
	           len02=new Integer((len-len01*1000)/100);
	  		   len03=new Integer((len-len01*1000-len02*100)/10);
			   len04=new Integer(len%10);
	           tmp="021" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue();
	           bout.write(tmp.getBytes());
	           bout.write(macData);     
           }
      }
      String outstr=null;
      try{
	      outstr=commWithHSM(new String(bout.toByteArray(),"ISO-8859-1"));
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<15) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
	   return 0;
   }      

   /**
    * Reads the first line of unionHsm.cfg into hsmip. The name is resolved against the working
    * directory, not the constructor's folder. commWithHSM takes its addresses from Init's tables,
    * not from hsmip.
    */
   public void GetHsmCfg() throws Exception{
     RandomAccessFile HsmCfg=null;
     File Input = null;
     try{
  	     Input=new File("unionHsm.cfg");		   
	       if ((!Input.exists()) || (!Input.isFile())|| (!Input.canRead())){
	         throw new Exception("无法打开unionHsm.cfg");		     
	       }	          
	       HsmCfg =new RandomAccessFile(Input,"r");
	       hsmip=HsmCfg.readLine();
	   }catch(Exception e){
			 throw e;
	   }finally{
	     try{
	       if(HsmCfg!=null) HsmCfg.close();
	     }catch(IOException e){
	       throw e;
	     }
	   }
   }
   
   /**
    * Sends the key name under 001 with code 2811; commWithHSM routes it to the fifth server and
    * maps a failure to code "-99999". The result joins everything from index 45 on with the 16
    * characters at indexes 22 to 37, in that order. Only 22 characters are checked, so a reply
    * shorter than 45 makes substring throw.
    */
   public String UnionGenKey(String id) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  byte[] head=new byte[2];
   	  if((id.length()<7)){
   	    throw new Exception("密钥名称长度过短.");
   	  }
      int alllen=18+id.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "2811" + "001";
	   int len=id.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + id;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
      if(outstr.length()<22) throw new Exception("接收数据失败.");
      return outstr.substring(45,outstr.length()) + outstr.substring(22,38);
   }   
   /**
    * Same request and result layout as UnionGenKey, with code 2821. This code starts on the fifth
    * server but falls back to the rotation on failure.
    */
   public String UnionReadKey(String id) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  byte[] head=new byte[2];
   	  if((id.length()<7)){
   	    throw new Exception("密钥名称长度过短.");
   	  }
      int alllen=18+id.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "2821" + "001";
	   int len=id.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + id;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
      if(outstr.length()<22) throw new Exception("接收数据失败.");
      return outstr.substring(45,outstr.length()) + outstr.substring(22,38);
   }  
   
   /**
    * Returns 0 when UnionAddOneNodeKey does; its exceptions pass through unchanged.
    */
   public int NodeAddOneNodeKey(String keyName,int lenOfZMK,int lenOfZPK,int lenOfZAK) throws Exception{
   	  if(UnionAddOneNodeKey(keyName,lenOfZMK,lenOfZPK,lenOfZAK)==0){   	    
   	    return 0;
   	  }
   	  throw new Exception("in NodeAddOneNodeKey:: UnionAddOneNodeKey!");           
   }
   
   /**
    * Sends keyName and the three lengths as decimal text in fields 071, 072 and 073; lenOfZMK 16
    * gives "071000216". 39 is the frame plus four 7-character prefixes. Code 5211 starts on the
    * fifth server. Returns 0 or throws.
    */
   public int UnionAddOneNodeKey(String keyName,int lenOfZMK,int lenOfZPK,int lenOfZAK) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  String ZMKLenStr=String.valueOf(lenOfZMK);
   	  String ZPKLenStr=String.valueOf(lenOfZPK);
   	  String ZAKLenStr=String.valueOf(lenOfZAK);
   	  byte[] head=new byte[2];
   	  if((keyName.length()<3)||(lenOfZMK<0)||(lenOfZPK<0)||(lenOfZAK<0)){
   	    throw new Exception("参数长度错误.");
   	  }
      int alllen=39+keyName.length()+ZMKLenStr.length()+ZPKLenStr.length()+ZAKLenStr.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "5211" + "004";
	   int len=keyName.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + keyName;      
	   len=ZMKLenStr.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "07100" + len01.byteValue() + len02.byteValue() + ZMKLenStr;      
	   len=ZPKLenStr.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "07200" + len01.byteValue() + len02.byteValue() + ZPKLenStr;      
	   len=ZAKLenStr.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "07300" + len01.byteValue() + len02.byteValue() + ZAKLenStr;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
      return 0;
   }
     
   /**
    * Returns 0 when UnionDeleteOneNodeKey does; its exceptions pass through unchanged.
    */
   public int NodeDeleteOneNodeKey(String keyName) throws Exception{
   	 if(UnionDeleteOneNodeKey(keyName)==0){
	   	return 0;
	   }
	   throw new Exception("in NodeDeleteOneNodeKey:: UnionDeleteOneNodeKey!");     	 	
   }
   
   /**
    * One-field request, code 5221, sent to the fifth server first; keyName needs at least 3
    * characters.
    */
   public int UnionDeleteOneNodeKey(String keyName) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  byte[] head=new byte[2];
   	  if((keyName.length()<3)){
   	    throw new Exception("参数长度错误.");
   	  }
      int alllen=18+keyName.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "5221" + "001";
	   int len=keyName.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + keyName;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		         
      return 0;
   }  
   /**
    * Same three-field layout as UnionStoreKey (001, 061, 051), with code 5231, which starts on the
    * fifth server.
    */
   public int UnionStoreKeyByLMK(String fullKeyName,String keyByLMK,String checkValue) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  byte[] head=new byte[2];
      if((fullKeyName.length()<7)||(keyByLMK.length()<16)||(checkValue.length()<4)) throw new Exception("参数长度错误.");
      int alllen=32+fullKeyName.length()+keyByLMK.length()+checkValue.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "5231" + "003";
	   int len=fullKeyName.length();
   	     Integer len01=new Integer(len/10);
	      Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + fullKeyName;      
	   len=keyByLMK.length();
   	     len01=new Integer(len/10);
	      len02=new Integer(len%10);
      buf=buf + "06100" + len01.byteValue() + len02.byteValue() + keyByLMK;      
	   len=checkValue.length();
   	     len01=new Integer(len/10);
	      len02=new Integer(len%10);
      buf=buf + "05100" + len01.byteValue() + len02.byteValue() + checkValue;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));
	   return 0;		   
	}
	 
   /**
    * Code 5241 is not on the key-management list, so it uses the rotation. The reply is parsed by
    * tag rather than at fixed offsets.
    */
   public String UnionReadKeyByLMK(String fullKeyName) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  byte[] head=new byte[2];
   	  if((fullKeyName.length()<7)){
   	    throw new Exception("密钥名称长度过短.");
   	  }
      int alllen=18+fullKeyName.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "5241" + "001";
	   int len=fullKeyName.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + fullKeyName;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		
	   if(outstr.length()<22) throw new Exception("接收数据失败.");
	   String[] results={"",""};
	   // Takes the first "051" anywhere in the reply and reads its four-digit length and value as
	   // the check value. The field right after it is taken as the key, skipping its
	   // three-character tag. "0510004ABCD" followed by "0610016" and 16 characters gives checkLen
	   // 4 and keyLen 16. The result is the key followed by the check value.
	   int cn=outstr.indexOf("051");
	   int checkLen=Integer.parseInt(outstr.substring(cn+3,cn+7));
	   results[1]=outstr.substring(cn+7,cn+7+checkLen);
	   int kn=cn+7+checkLen;
	   int keyLen=Integer.parseInt(outstr.substring(kn+3,kn+7));
	   results[0]=outstr.substring(kn+7,kn+7+keyLen);
      return results[0] + results[1];
   }  
 
  /**
   * One-field request with code 2851, routed to the fifth server and then through the rotation on
   * failure. Returns 0 or throws; the reply payload is not read.
   */
  public int UnionGenerateKeyMerely(String fullKeyName) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  byte[] head=new byte[2];
   	  if((fullKeyName.length()<7)){
   	    throw new Exception("密钥名称长度过短.");
   	  }
      int alllen=18+fullKeyName.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "2851" + "001";
	   int len=fullKeyName.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + fullKeyName;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		
	   return 0;
   }

   /**
    * Four fields: 001 key name, 011 zmkName, 061 key value, 051 check value; 39 is the frame plus
    * four prefixes. Code 2861 is not on the key-management list, so it uses the rotation.
    */
   public int UnionStoreKeyBySpecZmk(String fullKeyName,String zmkName,String keyValue,String checkValue) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  byte[] head=new byte[2];
      if((fullKeyName.length()<7)||(zmkName.length()<7)||(keyValue.length()<16)||(checkValue.length()<4)) throw new Exception("参数长度错误.");
      int alllen=39+fullKeyName.length()+zmkName.length()+keyValue.length()+checkValue.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "2861" + "004";
	   int len=fullKeyName.length();
   	     Integer len01=new Integer(len/10);
	      Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + fullKeyName;       
	   len=zmkName.length();
   	     len01=new Integer(len/10);
	      len02=new Integer(len%10);
      buf=buf + "01100" + len01.byteValue() + len02.byteValue() + zmkName;      
	   len=keyValue.length();
   	     len01=new Integer(len/10);
	      len02=new Integer(len%10);
      buf=buf + "06100" + len01.byteValue() + len02.byteValue() + keyValue;   
	   len=checkValue.length();
   	     len01=new Integer(len/10);
	      len02=new Integer(len%10);
      buf=buf + "05100" + len01.byteValue() + len02.byteValue() + checkValue;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));
	   return 0;		   
	}
	 
   /**
    * Two fields, 001 and 011, so 25 is the frame plus two prefixes; the code is 2881. The reply is
    * parsed exactly like UnionReadKeyByLMK, giving the key then the check value. zmkName is not
    * length-checked but must stay under 100 characters.
    */
   public String UnionReadKeyBySpecZmk(String fullKeyName,String zmkName) throws Exception{
     String buf=null;
   	  String outstr=null;
   	  byte[] head=new byte[2];
   	  if((fullKeyName.length()<7)){
   	    throw new Exception("密钥名称长度过短.");
   	  }
      int alllen=25+fullKeyName.length()+zmkName.length();
      Integer h1=new Integer((alllen-2)/256);
      Integer h2=new Integer((alllen-2)%256);
      head[0]=h1.byteValue();
      head[1]=h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      outstr=new String(head,"ISO-8859-1");
	   buf=buf + appID + "2881" + "002";
	   int len=fullKeyName.length();
   	  Integer len01=new Integer(len/10);
	   Integer len02=new Integer(len%10);
      buf=buf + "00100" + len01.byteValue() + len02.byteValue() + fullKeyName;      
      len=zmkName.length();
   	  len01=new Integer(len/10);
	   len02=new Integer(len%10);
      buf=buf + "01100" + len01.byteValue() + len02.byteValue() + zmkName;      
      outstr=null;
      try{
	      outstr=commWithHSM(buf);
	   }catch(Exception e){
	     throw e;
	   }       
      if(outstr.length()<12) throw new Exception("接收数据失败.");
	   if(outstr.charAt(6)=='-') throw new SocketException("返回错误码：" + outstr.substring(6,12));       		
	   if(outstr.length()<22) throw new Exception("接收数据失败.");
	   String[] results={"",""};
	   int cn=outstr.indexOf("051");
	   int checkLen=Integer.parseInt(outstr.substring(cn+3,cn+7));
	   results[1]=outstr.substring(cn+7,cn+7+checkLen);
	   int kn=cn+7+checkLen;
	   int keyLen=Integer.parseInt(outstr.substring(kn+3,kn+7));
	   results[0]=outstr.substring(kn+7,kn+7+keyLen);
      return results[0] + results[1];
   }  
   /**
    * Four fields: 207 RSAid, 038 pinBlock, 001 DESKeyName, 041 Account; returns the payload after
    * index 22 as text. pinBlock must have 100 to 999 characters, because its length is written as
    * "0" plus exactly three digits; 256 gives "0380256". Reply errors raise plain Exception here,
    * and an IOException while building becomes "9999".
    */
   public String GeneratePINFromRSAToDes(String RSAid,String DESKeyName,String pinBlock,String Account) throws Exception	{    	
   	    ByteArrayOutputStream bout =new ByteArrayOutputStream();
   	  	byte[] head=new byte[2];
   	  	Integer h1,h2;
   	  	int alllen, pinBlockLen;
   	  	pinBlockLen = pinBlock.length();
	    if( (RSAid.length()<2) || (DESKeyName.length()<2) || (Account.length()<12) ) {
	      throw new Exception("输入参数错误");
	    }
	    if( (pinBlockLen<100) || (pinBlock.length()<100) ) {
		  throw new Exception("输入参数错误");
	    } 
	 	alllen=18+RSAid.length() + 7+pinBlockLen + 7+DESKeyName.length() + 7+Account.length() ;
	 	h1=new Integer((alllen-2)/256);
	    h2=new Integer((alllen-2)%256);
	    
	    head[0]=h1.byteValue();
	    head[1]=h2.byteValue();
	    try {
	    	bout.write(head);
	    	bout.write(appID.getBytes());
	    	bout.write("1711004".getBytes());
	    	String tmp;
	    	Integer len00 = new Integer(RSAid.length());
			// len00/10 and len00%10 unbox to int, so a 2-character RSAid gives "2070002".
			tmp="20700" + len00/10 + len00%10;
			bout.write(tmp.getBytes());
			bout.write(RSAid.getBytes());
			
			int len = pinBlockLen;
			Integer len01=new Integer(len/100);
			Integer len02=new Integer((len-len01*100)/10);
			Integer len03=new Integer((len-len01*100)%10);
			tmp="0380" + len01.byteValue() + len02.byteValue() + len03.byteValue();
			bout.write(tmp.getBytes());
			bout.write(pinBlock.getBytes());
	    	len = DESKeyName.length();
	   	     	len01=new Integer(len/10);
		   	    len02=new Integer(len%10);
		    tmp="00100" + len01.byteValue() + len02.byteValue();
			bout.write(tmp.getBytes());			
			bout.write(DESKeyName.getBytes());

	    	len = Account.length();
	   	     	len01=new Integer(len/10);
		   	    len02=new Integer(len%10);
		    tmp="04100" + len01.byteValue() + len02.byteValue();
			bout.write(tmp.getBytes());
			bout.write(Account.getBytes());
			
    	}catch(IOException e) {
    		throw new Exception("9999");	    	
    	}
    	String outstr = null;
    	try {
    		outstr = commWithHSM(bout.toString("ISO-8859-1"));	    		
    	} catch ( Exception e ) {
    		throw e;
    	}
    	if(outstr.length()<12) throw new Exception("接收数据失败");
	    if(outstr.charAt(6)=='-') throw new Exception("返回错误码："+outstr.substring(6,12));       		         
	    if(outstr.length()<22) throw new Exception("接收数据失败");
	    return(outstr.substring(22,outstr.length()));    	
    }

    /**
     * The body is built first and the header added afterwards; the header is the body length, as
     * alllen-2 is elsewhere. DecimalFormat "0000" pads every length to four digits, so a 16-digit
     * pan gives "0410016". iccType 0 sends processGene under 303, and 1 sends a 303 field holding
     * "0000" instead. Any other value throws before sending.
     */
    public String UnionGenerateARPCUsingDerivedKey(String fullName,int keyVersion,String pan,String processGene,String data,String ARQC,String ARC,int iccType) throws Exception{
   		String strKeyVersion = String.valueOf(keyVersion);
   		String strIccType = String.valueOf(iccType);
   		DecimalFormat df = new DecimalFormat("0000");

   		String buf = new String();
   		buf = buf + appID + "5261" + "008";
   		buf = buf + "001" + df.format(fullName.length()) + fullName;
   		buf = buf + "410" + df.format(strKeyVersion.length()) + strKeyVersion;
  		buf = buf + "041" + df.format(pan.length()) + pan;
  		
		if(iccType==0) {
	   		buf = buf + "303" + df.format(processGene.length()) + processGene;   		
		} else if (iccType==1) {
			buf = buf + "30300040000";
		} else throw new Exception("IC卡类型错误");
    	    
  		buf = buf + "304" + df.format(data.length()) + data;
  		buf = buf + "313" + df.format(ARQC.length()) + ARQC;
  		buf = buf + "315" + df.format(ARC.length()) + ARC;
  		buf = buf + "214" + df.format(strIccType.length()) + strIccType;
  		
		int reqLen = buf.length();
       	byte[] head = new byte[2];
       	head[0]=new Integer(reqLen/256).byteValue();
       	head[1]=new Integer(reqLen%256).byteValue();
		String reqStr = new String(head,"ISO-8859-1");
       	reqStr = reqStr + buf;
		
       	String outstr = null;
       	try {
       		outstr = commWithHSM(reqStr);
       	} catch ( Exception e ) {
     	  	throw e;
       	}

      	if(outstr.length()<12) throw new Exception("接收数据失败.");
		if(outstr.charAt(6)=='-') throw new Exception("返回错误码："+outstr.substring(6,12));       		         

		// The result is the value of the first "314" found in the reply: a four-digit length after
		// the tag, then that many characters.
		int index = outstr.indexOf("314");
		int len = Integer.parseInt(outstr.substring(index+3, (index+3+4)));
	    return(outstr.substring(index+7, index+7+len));
   }

   /**
    * Same fields as UnionGenerateARPCUsingDerivedKey except 315, with code 5251. It returns true
    * whenever the reply has no error mark; a failed check reaches the caller as an exception,
    * never as false.
    */
   public boolean UnionVerifyARQCUsingDerivedKey(String fullName,int keyVersion,String pan,String processGene,String data,String ARQC,int iccType) throws Exception{
   		String strKeyVersion = String.valueOf(keyVersion);
   		String strIccType = String.valueOf(iccType);
   		DecimalFormat df = new DecimalFormat("0000");

   		String buf = new String();
   		buf = buf + appID + "5251" + "007";
   		buf = buf + "001" + df.format(fullName.length()) + fullName;
   		buf = buf + "410" + df.format(strKeyVersion.length()) + strKeyVersion;
  		buf = buf + "041" + df.format(pan.length()) + pan;

		if(iccType==0) {
	   		buf = buf + "303" + df.format(processGene.length()) + processGene;   		
		} else if (iccType==1) {
			buf = buf + "30300040000";
		} else throw new Exception("IC卡类型错误");

  		buf = buf + "304" + df.format(data.length()) + data;
  		buf = buf + "313" + df.format(ARQC.length()) + ARQC;
  		buf = buf + "214" + df.format(strIccType.length()) + strIccType;
  		
		int reqLen = buf.length();
       	byte[] head = new byte[2];
       	head[0]=new Integer(reqLen/256).byteValue();
       	head[1]=new Integer(reqLen%256).byteValue();
		String reqStr = new String(head,"ISO-8859-1");
       	reqStr = reqStr + buf;
		
       	String outstr = null;
       	try {
       		outstr = commWithHSM(reqStr);
       	} catch ( Exception e ) {
     	  	throw e;
       	}

      	if(outstr.length()<12) throw new Exception("接收数据失败.");
		if(outstr.charAt(6)=='-') throw new Exception("返回错误码："+outstr.substring(6,12));       		         
		return(true);
   }

   /**
    * Code 5271, with encryptMode first under tag 214, then key name, version, pan, processGene,
    * and data under 081. The result is the value of the first "082" tag in the reply.
    */
   public String UnionEncryptDataUsingDerivedKey(int encryptMode,String fullName,int keyVersion,String pan,String processGene,String data) throws Exception{
   		String strEncryptMode = String.valueOf(encryptMode);
   		String strKeyVersion = String.valueOf(keyVersion);
   		DecimalFormat df = new DecimalFormat("0000");
   		
   		String buf = new String();
   		buf = buf + appID + "5271" + "006";
   		buf = buf + "214" + df.format(strEncryptMode.length()) + strEncryptMode;
   		buf = buf + "001" + df.format(fullName.length()) + fullName;
   		buf = buf + "410" + df.format(strKeyVersion.length()) + strKeyVersion;
  		buf = buf + "041" + df.format(pan.length()) + pan;
   		buf = buf + "303" + df.format(processGene.length()) + processGene;
   		buf = buf + "081" + df.format(data.length()) + data;

		int reqLen = buf.length();
       	byte[] head = new byte[2];
       	head[0]=new Integer(reqLen/256).byteValue();
       	head[1]=new Integer(reqLen%256).byteValue();
		String reqStr = new String(head,"ISO-8859-1");
       	reqStr = reqStr + buf;
		
       	String outstr = null;
       	try {
       		outstr = commWithHSM(reqStr);
       	} catch ( Exception e ) {
     	  	throw e;
       	}

      	if(outstr.length()<12) throw new Exception("接收数据失败.");
		if(outstr.charAt(6)=='-') throw new Exception("返回错误码："+outstr.substring(6,12));       		         

		int index = outstr.indexOf("082");
		int len = Integer.parseInt(outstr.substring(index+3, (index+3+4)));
	    return(outstr.substring(index+7, index+7+len));
   }
    
   /**
    * pan goes under tag 426 here rather than 041. The MAC is read from the first "022" tag of the
    * reply.
    */
   public String UnionGenerateMacUsingDerivedKey(String fullName,int keyVersion,String pan,String processGene,String data) throws Exception{
   		String strKeyVersion = String.valueOf(keyVersion);
   		DecimalFormat df = new DecimalFormat("0000");
   		
   		String buf = new String();
   		buf = buf + appID + "5281" + "005";
   		buf = buf + "001" + df.format(fullName.length()) + fullName;
   		buf = buf + "410" + df.format(strKeyVersion.length()) + strKeyVersion;
  		buf = buf + "426" + df.format(pan.length()) + pan;
   		buf = buf + "303" + df.format(processGene.length()) + processGene;
   		buf = buf + "081" + df.format(data.length()) + data;

		int reqLen = buf.length();
       	byte[] head = new byte[2];
       	head[0]=new Integer(reqLen/256).byteValue();
       	head[1]=new Integer(reqLen%256).byteValue();
		String reqStr = new String(head,"ISO-8859-1");
       	reqStr = reqStr + buf;
		
       	String outstr = null;
       	try {
       		outstr = commWithHSM(reqStr);
       	} catch ( Exception e ) {
     	  	throw e;
       	}

      	if(outstr.length()<12) throw new Exception("接收数据失败.");
		if(outstr.charAt(6)=='-') throw new Exception("返回错误码："+outstr.substring(6,12));       		         

		int index = outstr.indexOf("022");
		int len = Integer.parseInt(outstr.substring(index+3, (index+3+4)));
	    return(outstr.substring(index+7, index+7+len));
   }

   /**
    * Like UnionGenerateARPCUsingDerivedKey without the 304 data field, using code 5291; the result
    * is again the first "314" value.
    */
   public String UnionGenerateARPCUsingDerivedKey2(String fullName,int keyVersion,String pan,String processGene,String ARQC,String ARC,int iccType) throws Exception{
   		String strKeyVersion = String.valueOf(keyVersion);
   		String strIccType = String.valueOf(iccType);
   		DecimalFormat df = new DecimalFormat("0000");

   		String buf = new String();
   		buf = buf + appID + "5291" + "007";
   		buf = buf + "001" + df.format(fullName.length()) + fullName;
   		buf = buf + "410" + df.format(strKeyVersion.length()) + strKeyVersion;
  		buf = buf + "041" + df.format(pan.length()) + pan;
  		
		if(iccType==0) {
	   		buf = buf + "303" + df.format(processGene.length()) + processGene;   		
		} else if (iccType==1) {
			buf = buf + "30300040000";
		} else throw new Exception("IC卡类型错误");
    	    
  		buf = buf + "313" + df.format(ARQC.length()) + ARQC;
  		buf = buf + "315" + df.format(ARC.length()) + ARC;
  		buf = buf + "214" + df.format(strIccType.length()) + strIccType;
  		
		int reqLen = buf.length();
       	byte[] head = new byte[2];
       	head[0]=new Integer(reqLen/256).byteValue();
       	head[1]=new Integer(reqLen%256).byteValue();
		String reqStr = new String(head,"ISO-8859-1");
       	reqStr = reqStr + buf;
		
       	String outstr = null;
       	try {
       		outstr = commWithHSM(reqStr);
       	} catch ( Exception e ) {
     	  	throw e;
       	}

      	if(outstr.length()<12) throw new Exception("接收数据失败.");
		if(outstr.charAt(6)=='-') throw new Exception("返回错误码："+outstr.substring(6,12));       		         

		int index = outstr.indexOf("314");
		int len = Integer.parseInt(outstr.substring(index+3, (index+3+4)));
	    return(outstr.substring(index+7, index+7+len));
   }
    /**
     * Sends period in 072, serviceCode in 073, the key name in 001 and the account in 041 under
     * code 5011. Returns the value of the first "071" tag in the reply.
     */
    public String UnionGenerateCVV(String fullName,String serviceCode,String period,String accNo) throws Exception
    {
   		DecimalFormat df = new DecimalFormat("0000");
   		
   		String buf = new String();
   		buf = buf + appID + "5011" + "004";
   		buf = buf + "072" + df.format(period.length()) + period;
   		buf = buf + "073" + df.format(serviceCode.length()) + serviceCode;
   		buf = buf + "001" + df.format(fullName.length()) + fullName;
  		buf = buf + "041" + df.format(accNo.length()) + accNo;

		int reqLen = buf.length();
       	byte[] head = new byte[2];
       	head[0]=new Integer(reqLen/256).byteValue();
       	head[1]=new Integer(reqLen%256).byteValue();
		String reqStr = new String(head,java.nio.charset.StandardCharsets.ISO_8859_1);
       	reqStr = reqStr + buf;
		
       	String outstr = null;
       	try {
       		outstr = commWithHSM(reqStr);
       	} catch ( Exception e ) {
     	  	throw e;
       	}

      	if(outstr.length()<12){
      	    throw new Exception("接收数据失败.");
      	}
		if(outstr.charAt(6)=='-'){
		    throw new Exception("返回错误码："+outstr.substring(6,12));
		}

		int index = outstr.indexOf("071");
		int len = Integer.parseInt(outstr.substring(index+3, (index+3+4)));
	    return(outstr.substring(index+7, index+7+len));    
    }

	//test
	 public static void main(String args[]){
       // Test driver: takes the key folder from the first argument or a built-in default, runs
       // Init, then calls the CVV and derived-key functions and prints each result. An Init
       // failure is only printed and execution continues. The ARQC check has its own catch, so the
       // later calls run even when it fails.
       gdHsmAPI tt=new gdHsmAPI(args.length>0?args[0]:"D:\\WORK\\ExampleBank\\CVV函数API\\");
       try{
         tt.Init();
       }catch(Exception e){
         e.printStackTrace();
       }
    try{
           String CvvStr = tt.UnionGenerateCVV("01010000.01.MDKAC","001","2012","0011002213763700");
           System.out.println("501::UnionGenerateCVV"+"::CVV["+CvvStr+"]");
	   
	   boolean checkARQC = false;
	   try{
	     checkARQC = tt.UnionVerifyARQCUsingDerivedKey("01010000.01.MDKAC",1,"0011002213763700","0004","00000000000100000000000001560000048000015609072800AD3B99AF7C00000403A02002","29859AE2B156C4C5",0);
	   }catch(Exception e){
	     System.out.println("525::UnionVerifyARQCUsingDerivedKey::"+e.getMessage());
	   }
	   if(checkARQC==true){
	   		System.out.println("525::UnionVerifyARQCUsingDerivedKey::[true]");
	   }

       String ARPC = tt.UnionGenerateARPCUsingDerivedKey("01010000.01.MDKAC",1,"0011002213763700","0004","00000000000100000000000001560000048000015609072800AD3B99AF7C00000403A02002","29859AE2B156C4C5","0000",0);
       System.out.println("526::UnionGenerateARPCUsingDerivedKey"+"::ARPC["+ARPC+"]");

	   String ciperData = tt.UnionEncryptDataUsingDerivedKey(0,"TE.001.MKSMC",2,"0011002213763700","0004","00000000000100000000000001560000048000015609072800AD3B99AF7C00000403A02002");
	   System.out.println("527::UnionEncryptDataUsingDerivedKey"+"::ciperData["+ciperData+"]");

       String MAC = tt.UnionGenerateMacUsingDerivedKey("01010000.01.MDKAC",1,"0011002213763700","0004","00000000000100000000000001560000048000015609072800AD3B99AF7C00000403A02002");
       System.out.println("528::UnionGenerateMacUsingDerivedKey"+"::MAC["+MAC+"]");
       
	   String ARPC2 = tt.UnionGenerateARPCUsingDerivedKey2("01010000.01.MDKAC",1,"0011002213763700","0004","29859AE2B156C4C5","0000",0);
       System.out.println("529::UnionGenerateARPCUsingDerivedKey2"+"::ARPC2["+ARPC2+"]");

    }catch(Exception e){
      e.printStackTrace();
    }
	 }
    
}
