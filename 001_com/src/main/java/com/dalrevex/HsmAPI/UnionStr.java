/*
 * Provides hex and byte conversions, zero padding to 8-byte multiples, SHA-1/MD5 digests, single
 * and triple DES, a tag-length-value field format, and a socket call to a security module through
 * SocketIO. The instances hold no fields, so every method depends only on its arguments. TDESAlgo
 * chains three DESAlgo calls per 8-byte block, converting each hex result back to bytes with
 * stringToByte. The field writers emit a 3-digit tag and a 4-digit length before each value, and
 * the readers walk that layout after a leading 3-digit field count. commWithHSM opens a fresh
 * SocketIO for each request and closes it afterwards.
 */
package com.dalrevex.HsmAPI;

import com.dalrevex.hsmapi.SocketIO;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class UnionStr
{
	public UnionStr()
	{
	}

	/**
	 * bcdhex to aschex
	 * @param bcdhex 
	 * */
	public String bcdhex_to_aschex(byte [] bcdhex)
	{
		// The two-byte buffer is reused for every input byte, with the high nibble first, so 0x3C
		// becomes "3C" and letters are always uppercase.
		byte []aschex = new byte[2];
		String res = "";
		String tmp = "";
		for(int i=0; i<bcdhex.length; i++)
		{
			aschex[1] = hexLowToAsc ( bcdhex[i] );
			aschex[0] = hexHighToAsc( bcdhex[i] );
	
			tmp = new String(aschex);
			res = res + tmp;
		}
		return res;
	}


	/**
	 * 
	 * @param value, byte
	 * @return byte
	 */
	public byte hexLowToAsc( byte value )
	{

		// Only the low nibble is kept: 0-9 plus 0x30 gives '0'..'9', and 10-15 plus 0x37 gives
		// 'A'..'F', e.g. 0x0B + 0x37 = 0x42 'B'.
		value = (byte) (value & (byte)0x0F);
		if( value < 10 )
		{
			value = (byte) (value + (byte)0x30);
		}
		else
		{
			value = (byte) (value + (byte)0x37);
		}
		return value;
	}

	public byte hexHighToAsc( int value )
	{
		// A byte argument arrives sign-extended, so (byte)0xA5 is -91; masking with 0xF0 leaves
		// 0xA0, the shift gives 10, and the result is 'A'.
		value = value & 0xF0;
		value >>= 4;
		if( value < 10 )
		{
			value += 0x30;
 		}
		else
		{
			value += 0x37;
		}
		return (byte)value;
	// end of hexHighToAsc
	}

	/**
	 * 
	 *	@param aschex 
	 * 
	 * */
	public byte[] aschex_to_bcdhex(String aschex)
	{
		// Each pair of characters becomes one byte, and the bytes come from the default charset.
		byte[] aschexByte = aschex.getBytes();
	
		int j = 0;
		if( aschexByte.length%2 ==0 )
		{
			j = aschexByte.length/2;
			byte[] resTmp = new byte[j];
			for(int i=0; i<j; i++)
			{
				resTmp[i] = ascToHex(aschexByte[2*i], aschexByte[2*i+1]);
			}
			return resTmp;
		}
		// With an odd length, the last character is paired with '0', so "ABC" becomes {0xAB,
		// 0xC0}.
		j = aschexByte.length/2 + 1;
		byte[] resTmp = new byte[j];
		for(int i=0; i<j-1; i++)
		{
			resTmp[i] = ascToHex(aschexByte[2*i], aschexByte[2*i+1]);
		}
		// last
		resTmp[j-1] = ascToHex(aschexByte[2*(j-1)], (byte)'0');
	
		return resTmp;
	}
	/**
	 * 
	 *	@param ch1
	 *	@param ch2
	 *
	 * */
	public byte ascToHex(byte ch1, byte ch2)
	{
		byte ch;
		// Only digits and uppercase A-F map to nibble values 0-15, because any character at or
		// above 'A' is handled as an uppercase letter.
		if(ch1 >= 'A')
		{
			ch = (byte)( (ch1 - 0x37) <<4 );
		}
		else
		{
			ch = (byte)((ch1 - 0x30) <<4 );
		}
		if(ch2 >= 'A')
		{
			ch |= (byte)(ch2 - 0x37);	
		}
		else
		{
			ch |= (byte)(ch2 - 0x30);	
		}
		return ch;
	}

	//静态函数
	//将字节数组转换成16 进制字符串
	public static String byte2hex(byte[] b) 
	{ // 一个字节的数，
	// 转成16进制字符串
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) 
		{
			//整数转成十六进制表示
			stmp = (Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}
		return hs.toUpperCase(); //转成大写
	}
	
	//静态函数
	//将16 进制字符串转换成字节数组
	public static byte[] hex2byte(String str) 
	{ // 字符串转成字//节数组
		// The string is read as len/2 pairs, so a trailing odd character is ignored; parseInt
		// accepts either case and throws NumberFormatException on non-hex text.
		int len = str.length();
		String stmp = null;
		byte[] bt = new byte[len / 2];
		for (int n = 0; n < len / 2; n++) 
		{
			stmp = str.substring(n * 2, n * 2 + 2);
			//16进制字符串转成整型值
			bt[n] = (byte) Integer.parseInt(stmp, 16);
		}
		return bt;
	}
	
	//静态函数
/**
* Function:    对不是8的倍数的byte[]补0
* Entry:       该byte[]
* Returns:     处理后的byte[] */
static public final byte[] AllRightZreoTo8Multiple(byte[] bytes) 
{
	// An array whose length is already a multiple of 8, including an empty one, is returned as the
	// same instance; otherwise 13 bytes grow to 13 + 8 - 5 = 16, with zeros after the data.
	if(bytes.length%8==0)
			return bytes;
	int len = bytes.length + 8-bytes.length%8;
	byte[] newbytes = new byte[len];
	for (int i = 0; i < len; i++) 
	{
		newbytes[i] = 0x00;
	}
	System.arraycopy(bytes, 0, newbytes, 0, bytes.length);
	return newbytes;
}
//静态函数
static public final byte[] AllTrimZreoFrom8Multiple(byte[] bytes) 
{
	// Counts trailing zero bytes from the end, looking at no more than the last 8 and stopping at
	// the first non-zero byte, so {0x41,0x42,0,0,0,0,0,0} shrinks to 2 bytes; padding is only
	// undone exactly when the original data did not end in 0x00.
	int zreoCount = 0;
	if (bytes.length == 0) 
	{
			return bytes;
	}
	for (int i = bytes.length - 1; i >= bytes.length - 8; i--) 
	{
			if (bytes[i] == 0x00) 
			{
				zreoCount++;
			} 
			else 
			{
				break;
			}
		}
		byte[] newbytes = new byte[bytes.length - zreoCount];
		System.arraycopy(bytes, 0, newbytes, 0, bytes.length - zreoCount);
		return newbytes;

	}

	public static String byteToString(byte[] b)
	{
		byte maskHigh = (byte) 0xf0;
		byte maskLow = 0x0f;

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < b.length; i++) 
		{
			// maskHigh is -16 as an int, so a negative byte keeps its sign: 0xA5 gives -91 & -16 =
			// -96, and shifting right by 4 gives -6, which findHex lifts back to 10.
			byte high = (byte) ((b[i] & maskHigh) >> 4);
                        byte low = (byte) (b[i] & maskLow);
			buf.append(findHex(high));
			buf.append(findHex(low));
		}
		return buf.toString();
	}
	private static char findHex(byte b) {
		int t = new Byte(b).intValue();
		// Adding 16 undoes the sign extension from byteToString, giving a nibble in 0-15 that maps
		// to '0'..'9' or 'A'..'F'.
		t = t < 0 ? t + 16 : t;

		if ((0 <= t) && (t <= 9)) {
			return (char) (t + '0');
		}
		return (char) (t - 10 + 'A');
	}
	
	/**
	 * @param data
	 * @return byte[]
	 * @throws Exception 
	 */
	static byte[] SHA1Algo(byte[] data) throws Exception 
	{

		// SHA-1 always produces 20 bytes; any library failure is rethrown as a plain Exception
		// without the original cause.
		byte[] result = new byte[20];
		try
		{
			Digest digest = new SHA1Digest();
		
			digest.update(data, 0, data.length);
			digest.doFinal(result, 0);
		}
		catch( Exception e )
		{
			throw new Exception("SHA1运算错.");
		}

		return result;
	}
	
	/**
	 * @param data
	 * @return byte[]
	 * @throws Exception 
	 */
	private static byte[] MD5Algo(byte[] data) throws Exception 
	{

		// MD5 produces 16 bytes, and failures are handled the same way as in SHA1Algo.
		byte[] result = new byte[16];
		try
		{
			Digest digest = new MD5Digest();

			digest.update(data, 0, data.length);
			digest.doFinal(result, 0);
		}
		catch( Exception e )
		{
			throw new Exception("MD5运算错.");
		}

		return result;
	}	
	
/* **************************************************************************** */
// DES运算(不填充)
// CodeKey 十六进制密钥, DataByte 为待加密/解密的对象
// ProFlag =true为加密, =false为解密
/* **************************************************************************** */
	private static String DESAlgo(String CodeKey, byte []DataByte, boolean ProFlag	) throws Exception 
	{
		// The key is a hex string of at least 16 characters, decoded with Hex.decode, and ProFlag
		// true means encrypt. There is no padding, so the data must already be a multiple of 8
		// bytes, and the result is lowercase hex with two characters per byte.
		if(CodeKey.length()<16)
			throw new Exception("密钥长度错.");
		
		if ( (DataByte.length%8)!=0)
			throw new Exception("数据长度错.");
		
		byte[] out = new byte[DataByte.length];
		int len1 = 0;

		try 
		{
			BufferedBlockCipher cipher = new BufferedBlockCipher(
			new DESEngine());
			KeyParameter deskey = new KeyParameter(Hex.decode(CodeKey));
			cipher.init(ProFlag,deskey );
			// processBytes may keep the last block buffered, so doFinal writes whatever remains at
			// offset len1.
			len1 = cipher.processBytes(DataByte, 0, DataByte.length, out, 0);
			cipher.doFinal(out, len1);
		} 
		catch (Exception e) 
		{
			throw new Exception("DES运算错.");
		}
		
		return ( new String(Hex.encode(out)) );
	}

	/**
	 * This variant takes the data as hex, 16 characters per 8-byte block, so the output buffer is
	 * half the hex length; on a short key it also prints the key and its length to standard
	 * output.
	 */
	private static String DESAlgo(String CodeKey, String DataByte, boolean ProFlag	) throws Exception 
	{
		if(CodeKey.length()<16)
		{
			System.out.println(CodeKey + " " + CodeKey.length());
			throw new Exception("密钥长度错.");
		}
		if ( (DataByte.length()%16)!=0)
			throw new Exception("数据长度错.");
		
		byte[] out = new byte[DataByte.length()/2];
		int len1 = 0;

		try 
		{
			BufferedBlockCipher cipher = new BufferedBlockCipher(
			new DESEngine());
			KeyParameter deskey = new KeyParameter(Hex.decode(CodeKey));
			cipher.init(ProFlag,deskey );
			len1 = cipher.processBytes(Hex.decode(DataByte), 0, DataByte.length()/2, out, 0);
			cipher.doFinal(out, len1);
		} 
		catch (Exception e) 
		{
			throw new Exception("DES运算错.");
		}
		
		return ( new String(Hex.encode(out)) );
	}
	/**
	 * Parses successive two-character hex pairs into b from index 0 and returns the byte count,
	 * e.g. "0A1B" gives {0x0A,0x1B} and 2. The loop advances i twice per pair, so an odd length
	 * makes charAt throw, and b must be large enough to hold the result.
	 */
	public static int stringToByte(String in, byte[] b) 
	{
		int i;
		int j = 0;
		int t;
		
		StringBuffer buf = new StringBuffer(2);

		for(i = 0; i < in.length(); i++) 
		{
			buf.insert(0, in.charAt(i));
			buf.insert(1, in.charAt(i+1));
			t = Integer.parseInt(buf.toString(), 16);
			b[j] = (byte) t;
			i++;
			buf.delete(0,2);
			j++;
		}

		return j;
	}

	/**
	 * Runs EDE triple DES on each 8-byte block, with the middle stage reversed by true!=ProFlag. A
	 * 16-character key uses K,K,K, 32 characters use K1,K2,K1, and 48 characters use K1,K2,K3; the
	 * result covers at most the first three blocks.
	 */
	private static String TDESAlgo(String CodeKey, byte []DataByte, boolean ProFlag	) throws Exception
	{
		String lkey = "";
		String mkey = "";		
		String rkey = "";
		
		int keylen;
		int datalen;
		
		keylen = CodeKey.length();
		datalen = DataByte.length;
		if ( keylen!=16 && keylen !=32 && keylen!=48 )
			throw new Exception("密钥长度错.");
		
		if ( (DataByte.length%8)!=0)
			throw new Exception("数据长度错.");
		byte[] tmpout = new byte[8];
		//拆分左、中、右密钥
		lkey = CodeKey.substring(0,16);
		if (keylen==16)
		{
			mkey = CodeKey.substring(0,16);
			rkey = CodeKey.substring(0,16);
		}
		if (keylen==32)
		{
			mkey = CodeKey.substring(16,32);
			rkey = CodeKey.substring(0,16);
		}
		if (keylen==48)
		{
			mkey = CodeKey.substring(16,32);
			rkey = CodeKey.substring(32,48);
		}
		try 
		{
			System.arraycopy(DataByte, 0, tmpout, 0, 8);
			// Each DES stage returns hex, so its first 16 characters are parsed back into the
			// shared tmpout, which the next stage then transforms.
			String tmpstr = DESAlgo(lkey,tmpout,ProFlag).substring(0,16).toUpperCase();
			stringToByte(tmpstr,tmpout);
			String tmpstr2 = DESAlgo(mkey,tmpout,true!=ProFlag).substring(0,16).toUpperCase();
			stringToByte(tmpstr2,tmpout);
			String tmpstr0 = DESAlgo(rkey,tmpout,ProFlag).substring(0,16).toUpperCase();
			// Each block adds 16 uppercase hex characters, and the method returns early for 8- and
			// 16-byte inputs.
			if (datalen==8) return tmpstr0;
			
			System.arraycopy(DataByte, 8, tmpout, 0, 8);
			tmpstr = DESAlgo(lkey,tmpout,ProFlag).substring(0,16).toUpperCase();
			stringToByte(tmpstr,tmpout);
			tmpstr2 = DESAlgo(mkey,tmpout,true!=ProFlag).substring(0,16).toUpperCase();
			stringToByte(tmpstr2,tmpout);
			String tmpstr3 = DESAlgo(rkey,tmpout,ProFlag).substring(0,16).toUpperCase();
			if (datalen==16) return tmpstr0 + tmpstr3;

			System.arraycopy(DataByte, 16, tmpout, 0, 8);
			tmpstr = DESAlgo(lkey,tmpout,ProFlag).substring(0,16).toUpperCase();
			stringToByte(tmpstr,tmpout);
			tmpstr2 = DESAlgo(mkey,tmpout,true!=ProFlag).substring(0,16).toUpperCase();
			stringToByte(tmpstr2,tmpout);
			String tmpstr4 = DESAlgo(rkey,tmpout,ProFlag).substring(0,16).toUpperCase();
			
			return (tmpstr0 + tmpstr3 + tmpstr4);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}		
	}

	/**
	 * Here the data is hex, so a block is 16 characters; the method returns after 16 or 32
	 * characters of input and otherwise processes the first 48.
	 */
	private static String TDESAlgo(String CodeKey, String DataByte, boolean ProFlag	) throws Exception
	{
		String lkey = "";
		String mkey = "";		
		String rkey = "";
		
		int keylen;
		int datalen;
		
		keylen = CodeKey.length();
		datalen = DataByte.length();
		if ( keylen!=16 && keylen !=32 && keylen!=48 )
			throw new Exception("密钥长度错.");
		
		if ( (DataByte.length()%8)!=0)
			throw new Exception("数据长度错.");
		//拆分左、中、右密钥
		lkey = CodeKey.substring(0,16);
		if (keylen==16)
		{
			mkey = CodeKey.substring(0,16);
			rkey = CodeKey.substring(0,16);
		}
		if (keylen==32)
		{
			mkey = CodeKey.substring(16,32);
			rkey = CodeKey.substring(0,16);
		}
		if (keylen==48)
		{
			mkey = CodeKey.substring(16,32);
			rkey = CodeKey.substring(32,48);
		}
		try 
		{
			String tmpstr = DESAlgo(lkey,DataByte.substring(0,16),ProFlag).substring(0,16).toUpperCase();
			String tmpstr2 = DESAlgo(mkey,tmpstr.substring(0,16),true!=ProFlag).substring(0,16).toUpperCase();
			String tmpstr0 = DESAlgo(rkey,tmpstr2.substring(0,16),ProFlag).substring(0,16).toUpperCase();
			if (datalen==16) return tmpstr0;
			
			tmpstr = DESAlgo(lkey,DataByte.substring(16,32),ProFlag).substring(0,16).toUpperCase();
			tmpstr2 = DESAlgo(mkey,tmpstr.substring(0,16),true!=ProFlag).substring(0,16).toUpperCase();
			String tmpstr3 = DESAlgo(rkey,tmpstr2.substring(0,16),ProFlag).substring(0,16).toUpperCase();
			if (datalen==32) return tmpstr0 + tmpstr3;

			tmpstr = DESAlgo(lkey,DataByte.substring(32,48),ProFlag).substring(0,16).toUpperCase();
			tmpstr2 = DESAlgo(mkey,tmpstr.substring(0,16),true!=ProFlag).substring(0,16).toUpperCase();
			String tmpstr4 = DESAlgo(rkey,tmpstr2.substring(0,16),ProFlag).substring(0,16).toUpperCase();
			
			return (tmpstr0 + tmpstr3 + tmpstr4);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}		
	}

	/**
	 * The loop leaves i at res.length, so req is copied directly after res.
	 */
	byte[] bytePlusByte(byte[] res, byte[] req) throws Exception
	{
		byte[] tmpres = new byte[res.length+req.length];
		int i=0;
		int j=0;
		for(i=0; i< res.length; i++)
		{
			tmpres[i] = res[i];
		}
		for(j=0; j<req.length; j++)
		{
			tmpres[i+j] = req[j];
		}
	
		return tmpres;
	}

	/**
	 * Left-pads the decimal form with zeros up to len, and longer values are not cut, e.g.
	 * printCStyle(3,1234) is "1234".
	 */
	String printCStyle(int len, int value)
	{
		String result = String.valueOf(value);
		while(result.length()<len)
		{
			//在长度不足len的情况下， 从左补0
			result = "0" + result;
		}
		return result;
	}

	/**
	 * In the layout, "002"+"001"+"0003"+"abc"+"002"+"0002"+"xy" with tag 2 skips the first field
	 * to offset 13, reads tag 2 and length 2, and returns "xy" from offset 20. Offsets index
	 * default-charset bytes, so they match character positions only when each character encodes to
	 * one byte.
	 */
	String UnionReadSpecFldFromStr(String data, int len, int fldTag) throws Exception
	{
		if((data.length() == 0) || (len < 3))
		{
			throw new Exception("in UnionReadSpecFldFromStr:: parameter error!\n");
		}

		int fldNum = getLenOfFld( data, 0, 3 );
		if( fldNum <= 0 )
		{
			throw new Exception("in UnionReadSpecFldFromStr:: lenOfFld error!\n");
		}
		int offset = 3;
		int tmpFldTag, fldLen;
		byte[] tmpData;
		String result;
		for( int index = 0; index < fldNum; index++ )
		{
			// len bounds the scan: a 7-character header that would end past len means the tag is
			// treated as absent.
			if( offset+7 > len )
			{
				throw new Exception("in UnionReadSpecFldFromStr:: fldTag "+fldTag+" not exists!\n");
			}
			tmpFldTag = getLenOfFld( data, offset, 3 );
			offset += 3;
			fldLen = getLenOfFld( data, offset, 4 );
			offset += 4;
			if( tmpFldTag == fldTag )
			{
                if( fldLen < 0 )
                {
                    throw new Exception("in UnionReadSpecFldFromStr:: fldLen < 0");
                }
				tmpData = data.getBytes();
				result = new String( tmpData, offset, fldLen);
				return result;
			}
			offset += fldLen;
		}
		throw new Exception("in UnionReadSpecFldFromStr:: fldTag "+fldTag+" does not exists!\n");
	}

	/**
	 * Uses the same layout, but the value is cut by character positions and encoded as ISO-8859-1,
	 * one byte per character, then widened to uppercase hex: characters 0x12 and 0xAB give "12AB".
	 */
	private String UnionBitReadSpecFldFromStr(String data, int len, int fldTag) throws Exception
	{
		if((data.length() == 0) || (len < 3))
		{
			throw new Exception("in UnionBitReadSpecFldFromStr:: parameter error!\n");
		}

		int fldNum = getLenOfFld( data, 0, 3 );
		if( fldNum <= 0 )
		{
			throw new Exception("in UnionBitReadSpecFldFromStr:: lenOfFld error!\n");
		}
		int offset = 3;
		int tmpFldTag, fldLen;
		String result;

		for( int index = 0; index < fldNum; index++ )
		{
			if( offset+7 > len )
			{
				throw new Exception("in UnionBitReadSpecFldFromStr:: fldTag "+fldTag+" not exists!\n");
			}
			tmpFldTag = getLenOfFld( data, offset, 3 );
			offset += 3;
			fldLen = getLenOfFld( data, offset, 4 );
			offset += 4;
			if( tmpFldTag == fldTag )
			{
				if( fldLen < 0 )
				{
					throw new Exception("in UnionBitReadSpecFldFromStr:: fldLen < 0");
				}
				//获取得到的字段buffer为字节数组
				result = data.substring(offset, (fldLen+offset));
				//对字段buffer进行bcdhex_to_aschex处理
				byte[] res = result.getBytes("ISO-8859-1");
				result = bcdhex_to_aschex(res);
				return result;
			}
			offset += fldLen;
		}
		throw new Exception("in UnionBitReadSpecFldFromStr:: fldTag "+fldTag+" does not exists!\n");
	}

	/**
	 * Parses len characters from begin as decimal, so non-digits throw NumberFormatException, and
	 * a leading sign such as "-01" yields -1, which is why the readers check for negative lengths.
	 */
	private int getLenOfFld( String s, int begin, int len )
	{
		byte[] result = s.getBytes();
		String ks = new String(result, begin, len);
		Integer ts = new Integer(ks);
		return ts.intValue();
	}

	/**
	 * The tag and length limits keep the header at exactly 3+4 digits. lenOfValue is written as
	 * given and is not compared with value.length(), and the 3-digit field count that the readers
	 * expect is not produced here.
	 */
	String UnionPutFldIntoStr(int fldTag, String value, int lenOfValue) throws Exception
	{
		if((lenOfValue < 0) || (value.length() == 0))
		{
			throw new Exception("in UnionPutFldIntoStr:: parameter error!\n");
		}
		else if((fldTag < 0)||(fldTag > 999)||(lenOfValue > 9999))
		{
			throw new Exception("in UnionPutFldIntoStr:: int parameter error!\n");
		}
		else
		{
			String tmpBuf;
			tmpBuf = printCStyle(3,fldTag) + printCStyle(4,lenOfValue) + value; 
			return tmpBuf;
		}
	}

	byte[] UnionBitPutFldIntoStr(int fldTag, byte[] value, int lenOfValue) throws Exception
	{
		if((lenOfValue < 0) || (value.length == 0))
		{
			throw new Exception("in UnionBitPutFldIntoStr:: parameter error!\n");
		}
		else if((fldTag < 0)||(fldTag > 999)||(lenOfValue > 9999))
		{
			throw new Exception("in UnionBitPutFldIntoStr:: int parameter error!\n");
		}
		else
		{
			// The header is turned into default-charset bytes and the raw value bytes are appended
			// unchanged.
			byte[] tmpBuf = bytePlusByte((printCStyle(3,fldTag) + printCStyle(4,lenOfValue)).getBytes(), value); 
			return tmpBuf;
		}
	}


	/**
	 * Description：卡号转换为12位
	 * */
	String UnionForm12LenAccountNumber( String accNo )
	{
		// Up to 12 characters are left-padded with zeros to 12. From 13 characters on, the 12
		// before the last are taken, e.g. "1234567890123456" gives "456789012345".
		String accNoOf12Len = "";
		int i;
		int lenOfAccNo = accNo.length();
		if( lenOfAccNo < 13 )
		{
			//在卡号长度不足12位的情况下, 从左补0
			for( i=0; i<12-lenOfAccNo; i++ )
			{
				accNoOf12Len += "0";
			}
			accNoOf12Len += accNo;
		}
		else
		{
			//在卡号长度超过12位的情况下, 取除最后一位外的右12位
			accNoOf12Len = accNo.substring(lenOfAccNo-13, lenOfAccNo-13+12);
		}
		return accNoOf12Len;
	}

	/**
	* Description：商户的请求通过该函数递交到SocketIO与密码机进行连接通讯。
	* Parameters: 密码机加密指令
	* Return Values: 返回密码机执行加密运算结果
	*/
	String commWithHSM(String buf, String hsmip, int hsmport, int hsmtimeout) throws Exception
	{
		// Every exception, from connecting or from HSMCmd, is caught and answered with a fixed
		// string rather than thrown, so callers must recognise that value; the connection is
		// closed on both paths.
		SocketIO  hsm = null;
		String myoutstr = null;
		try
		{
			hsm = new SocketIO( hsmip, hsmport, hsmtimeout );
			myoutstr = hsm.HSMCmd(buf);
		}
		catch(Exception e0)
		{
			if (hsm != null)
				hsm.allClose();
			return new String("012345-999999");
		}
		finally
		{
			if (hsm != null)
				hsm.allClose();
		}
	
		return myoutstr;
	}
}
