package com.dalrevex.hsmapi;

/**
 * Each method builds an ASCII command for the security module, sends it and reads the reply into a
 * 1024-byte buffer. A reply of the response code plus "00" returns 0. The response code plus two
 * other characters returns those as an int, and any other reply throws.
 */
public class UnionAPI {
	
	/** 发送密钥翻译指令  S018 */
	public int union_syj1001_translateKey_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,String typeOfTranslate,String indexOfSKey,String SKeyValByMK,String indexOfDKey,String DKeyValByMK,String PKeyVal,String ifContainChk,String PchkVal,byte[] outKeyVal,byte[] outChkVal) throws Exception{
		int flag=-1;
		/** 第2步：按照加密机指令通信协议格式，组报文。 */
		String ordercode = "S018";
		String lenOfSKey = new String("");
		String lenOfDKey = new String("");
		int lenOfPKey = PKeyVal.length();
		
		// Only the second character selects the mode, so "01" and "x1" both pass. The value is
		// then rewritten to the two-character form that is sent.
		switch(typeOfTranslate.charAt(1))
		{	
			case '1':
				//根据密钥索引加密于外部携带加密的密钥
				typeOfTranslate = new String("01");
				// Mode 01 sends no source fields, so whatever the caller passed for them is
				// dropped.
				indexOfSKey = new String("");
				SKeyValByMK = new String("");

				// && binds tighter than ||, so the index passes either as the whole string "FFFF"
				// or when char 1 is 0-3 and chars 2-3 are uppercase hex. Char 0 is never checked,
				// and a string shorter than 4 characters throws StringIndexOutOfBoundsException.
				if( (indexOfDKey.charAt(1) >= '0' && indexOfDKey.charAt(1) <= '3') && (((indexOfDKey.charAt(2) >= '0') && (indexOfDKey.charAt(2) <='9') ) || ((indexOfDKey.charAt(2) >= 'A') && (indexOfDKey.charAt(2) <= 'F') )) && (((indexOfDKey.charAt(3) >= '0') && (indexOfDKey.charAt(3) <='9') ) || ((indexOfDKey.charAt(3) >= 'A') && (indexOfDKey.charAt(3) <= 'F') )) || 0==indexOfDKey.compareTo("FFFF"))
				{
					// "FFFF" means the key travels in the message encrypted under the master key,
					// so it must be exactly 32 characters.
					if(0==indexOfDKey.compareTo("FFFF"))
					{
						if(DKeyValByMK.length()!=32)
						{
							throw new Exception("目标密钥长度不符合");
						}
					}
				}
				else 
				{
					throw new Exception("目标密钥索引输入错误");
				}
				
				// With a real index only the index is sent, so the length and key fields are
				// emptied. With "FFFF" the length is the count of 16-character blocks, e.g. 32
				// characters gives "02".
				if(0!=indexOfDKey.compareTo("FFFF"))
					{
						lenOfDKey = "";
						DKeyValByMK =  new String("");
					}else{
						lenOfDKey = "0" + new Integer(DKeyValByMK.length()/16).toString();
					}
				
				break;
			case '2':
				//根据外部携带加密的密钥于密钥索引
				typeOfTranslate = new String("02");
				// Mode 02 sends no destination fields.
				indexOfDKey = new String("");
				DKeyValByMK = new String("");
	
				if( (indexOfSKey.charAt(1) >= '0' && indexOfSKey.charAt(1) <= '3') && (((indexOfSKey.charAt(2) >= '0') && (indexOfSKey.charAt(2) <='9') ) || ((indexOfSKey.charAt(2) >= 'A') && (indexOfSKey.charAt(2) <= 'F') )) && (((indexOfSKey.charAt(3) >= '0') && (indexOfSKey.charAt(3) <='9') ) || ((indexOfSKey.charAt(3) >= 'A') && (indexOfSKey.charAt(3) <= 'F') )) || 0==indexOfSKey.compareTo("FFFF"))
				{
					if(0==indexOfSKey.compareTo("FFFF"))
					{
						if(SKeyValByMK.length()!=32)
						{
							throw new Exception("源密钥长度不符合");
						}
					}
				}
				else 
				{
					throw new Exception("源密钥索引输入错误");
				}
				if(0!=indexOfSKey.compareTo("FFFF"))
					{
						lenOfSKey = "";
						SKeyValByMK =  new String("");
					}else{
						lenOfSKey = "0" + new Integer(SKeyValByMK.length()/16).toString();
					}
	
				break;
			case '3':
				//根据外部携带加密的密钥于外部携带加密的密钥
				typeOfTranslate = new String("03");
				// Mode 03 applies the same check and emptying rules to both destination and
				// source.
				if( (indexOfDKey.charAt(1) >= '0' && indexOfDKey.charAt(1) <= '3') && (((indexOfDKey.charAt(2) >= '0') && (indexOfDKey.charAt(2) <='9') ) || ((indexOfDKey.charAt(2) >= 'A') && (indexOfDKey.charAt(2) <= 'F') )) && (((indexOfDKey.charAt(3) >= '0') && (indexOfDKey.charAt(3) <='9') ) || ((indexOfDKey.charAt(3) >= 'A') && (indexOfDKey.charAt(3) <= 'F') )) || 0==indexOfDKey.compareTo("FFFF"))
				{
					if(0==indexOfDKey.compareTo("FFFF"))
					{
						if(DKeyValByMK.length()!=32)
						{
							throw new Exception("目标密钥长度不符合");
						}
					}
				}
				else 
				{
					throw new Exception("目标密钥索引输入错误");
				}
				if(0!=indexOfDKey.compareTo("FFFF"))
					{
						lenOfDKey = "";
						DKeyValByMK =  new String("");
					}else{
						lenOfDKey = "0" + new Integer(DKeyValByMK.length()/16).toString();
					}
				if( (indexOfSKey.charAt(1) >= '0' && indexOfSKey.charAt(1) <= '3') && (((indexOfSKey.charAt(2) >= '0') && (indexOfSKey.charAt(2) <='9') ) || ((indexOfSKey.charAt(2) >= 'A') && (indexOfSKey.charAt(2) <= 'F') )) && (((indexOfSKey.charAt(3) >= '0') && (indexOfSKey.charAt(3) <='9') ) || ((indexOfSKey.charAt(3) >= 'A') && (indexOfSKey.charAt(3) <= 'F') )) || 0==indexOfSKey.compareTo("FFFF"))
				{
					if(0==indexOfSKey.compareTo("FFFF"))
					{
						if(SKeyValByMK.length()!=32)
						{
							throw new Exception("源密钥长度不符合");
						}
					}
				}
				else 
				{
					throw new Exception("源密钥索引输入错误");
				}
				if(0!=indexOfSKey.compareTo("FFFF"))
					{
						lenOfSKey = "";
						SKeyValByMK =  new String("");
					}else{
						lenOfSKey = "0" + new Integer(SKeyValByMK.length()/16).toString();
					}
				break;
			default:	
				throw new Exception("转换方式输入错误！");
		}
		// Emptied fields add nothing, so the field layout shifts with the mode.
		ordercode = ordercode + typeOfTranslate;//添加加解密方式
		ordercode = ordercode + indexOfSKey;//添加源密钥索引
		ordercode = ordercode + lenOfSKey;//添加源密钥机内加密长度
		ordercode = ordercode + SKeyValByMK;//添加源密钥
		ordercode = ordercode + indexOfDKey;//添加目标密钥索引
		ordercode = ordercode + lenOfDKey;//添加目标密钥机内加密长度
		ordercode = ordercode + DKeyValByMK;//添加目标密钥
		// This field stays two characters only while the plaintext is under 160 characters; e.g.
		// 32 characters gives "02".
		ordercode = ordercode + "0" + new Integer(lenOfPKey/16).toString();//添加明文长度
		ordercode = ordercode + PKeyVal;//添加明文
		ordercode = ordercode + ifContainChk;//添加是否包含校验值标记
		// A check value is appended only for "Y" or "y"; any other flag is sent alone.
		if(ifContainChk.equals("Y") || ifContainChk.equals("y"))
			ordercode = ordercode + PchkVal;//添加明文校验值
		
		/* 第3步：与加密机进行加密机通信 */
		byte[] revbuffer=new byte[1024];//存放加密机返回的信息
		// The result of the send is overwritten below; the outcome comes only from the reply
		// bytes.
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		// The six-character success prefix is tested first because it also starts with the
		// four-character error prefix.
		if(0==new String("S01900").compareTo(new String(revbuffer, 0, 6)))
        {    
        	/* 第4步：返回结果判断*/
 	    	flag = 0;
 	    	//提取信息，失败时返回错误码，成功时返回加密于机内的密钥和密钥校验值
 	    	for(int i=0;i < lenOfPKey+16+6;i++)
 	    	{
 	    		// After the 6-byte header, the first lenOfPKey bytes go to outKeyVal and the next
 	    		// 22 go to outChkVal, so outChkVal must hold at least 22 bytes.
 	    		if(i<lenOfPKey)
 	    			outKeyVal[i] = revbuffer[i+6];
 	    		else
 	    			outChkVal[i-lenOfPKey] = revbuffer[i+6];	
 	    	}
 	    	
 	    	return flag;
        }
        else if(0==new String("S019").compareTo(new String(revbuffer, 0, 4)))
        {
        	// The two characters after the prefix are the error code; non-digits make
        	// Integer.valueOf throw NumberFormatException.
        	flag = Integer.valueOf(new String(revbuffer, 4, 2));
        	return flag;
        }
		else
		{
			throw new Exception("指令格式错误或加密机不支持本指令");
		}
	}
	
	/** 发送读取密钥指令   0016*/
	public int union_syj1001_readKeyFromIndex(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,String indexOfKey,byte[] keyValByMK,byte[] chkVal) throws Exception{

		/** 第2步：按照加密机指令通信协议格式，组报文。 */
		int flag = -1;
		String ordercode = "0016";
		
		// "FFFF" is not accepted here; char 1 must be 0-3 and chars 2-3 uppercase hex.
		if( (indexOfKey.charAt(1) >= '0' && indexOfKey.charAt(1) <= '3') && (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <='9') ) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey.charAt(2) <= 'F') )) && (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <='9') ) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey.charAt(3) <= 'F') )))	
		{
			ordercode = ordercode + indexOfKey;
		}
		else
		{
			throw new Exception("输入的索引号错误");
		}
		
		
			
		/* 第3步：与加密机进行加密机通信 */
		byte[] revbuffer=new byte[1024];//存放加密机返回的信息
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		if(0==new String("001700").compareTo(new String(revbuffer, 0, 6)))
        {    
        	/* 第4步：返回结果判断*/
			flag = 0;
 	    	//提取信息，成功时返回机内的密钥和密钥校验值
			int keylen = 16*(new Integer(new String(revbuffer, 6, 2)).intValue());
 	    	// Bytes 6-7 give the key length in 16-character blocks, e.g. "02" means 32 key bytes.
 	    	// The copy stops at the first zero byte, which the zero-filled buffer supplies after
 	    	// the reply. Everything past the key goes to chkVal.
 	    	for(int i=8;0!=revbuffer[i];i++)
 	    	{
 	    		if(i<keylen+8)
 	    			keyValByMK[i-8] = revbuffer[i];
 	    		else
 	    			chkVal[i-8-keylen] = revbuffer[i];	
 	    	}
 	    	
 	    	return flag;
        }
        else if(0==new String("0017").compareTo(new String(revbuffer, 0, 4)))
        {
        	flag = Integer.valueOf(new String(revbuffer, 4, 2));
        	return flag;
        }
		else
		{
			throw new Exception("指令格式错误或加密机不支持本指令");
		}
	}
	
	/** 发送读取密钥指令   S016*/
	public int union_syj1001_readKeyFromIndex_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,String indexOfKey,byte[] keyValByMK,byte[] chkVal) throws Exception
	{
		/** 第2步：按照加密机指令通信协议格式，组报文。 */
		int flag = -1;
		String ordercode = "S016";
		
		if( (indexOfKey.charAt(1) >= '0' && indexOfKey.charAt(1) <= '3') && (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <='9') ) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey.charAt(2) <= 'F') )) && (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <='9') ) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey.charAt(3) <= 'F') )))	
		{
			ordercode = ordercode + indexOfKey;
		}
		else
		{
			throw new Exception("输入的索引号错误");
		}	
		/* 第3步：与加密机进行加密机通信 */
		byte[] revbuffer=new byte[1024];//存放加密机返回的信息
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		if(0==new String("S01700").compareTo(new String(revbuffer, 0, 6)))
        {    
        	/* 第4步：返回结果判断*/
			flag = 0;
 	    	//提取信息，成功时返回机内的密钥和密钥校验值
			int keylen = 16*(new Integer(new String(revbuffer, 6, 2)).intValue());
 	    	// Same reply layout as command 0016.
 	    	for(int i=8;0!=revbuffer[i];i++)
 	    	{
 	    		if(i<keylen+8)
 	    			keyValByMK[i-8] = revbuffer[i];
 	    		else
 	    			chkVal[i-8-keylen] = revbuffer[i];	
 	    	}
 	    	
 	    	return flag;
        }
        else if(0==new String("S017").compareTo(new String(revbuffer, 0, 4)))
        {
        	flag = Integer.valueOf(new String(revbuffer, 4, 2));
        	return flag;
        }
		else
		{
			throw new Exception("指令格式错误或加密机不支持本指令");
		}
	}
	
	/** 发送密钥存储指令  0014*/
	public int union_syj1001_storeKey(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,int lenOfKey,String keyValByMK,String chkVal,String indexOfKey) throws Exception{

		/** 第2步：按照加密机指令通信协议格式，组报文。 */
		int flag = -1;
		String ordercode = "0014";
		
		// lenOfKey counts key characters; e.g. 32 gives "02". The index is checked after the key
		// is appended but before anything is sent.
		String keylen = "0" + new Integer(lenOfKey/16).toString();	
		ordercode= ordercode + keylen;
		ordercode= ordercode + keyValByMK;
		ordercode= ordercode + chkVal;
		
		if( (indexOfKey.charAt(1) >= '0' && indexOfKey.charAt(1) <= '3') && (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <='9') ) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey.charAt(2) <= 'F') )) && (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <='9') ) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey.charAt(3) <= 'F') )))		
		{
			ordercode = ordercode + indexOfKey;
		}
		else
		{
			throw new Exception("输入的索引号错误");
		}
			
		/* 第3步：与加密机进行加密机通信 */
		byte[] revbuffer=new byte[1024];//存放加密机返回的信息
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		if(0==new String("001500").compareTo(new String(revbuffer, 0, 6)))
        {    
        	/* 第4步：返回结果判断*/
 	    	flag = 0;
        }
        else if(0==new String("0015").compareTo(new String(revbuffer, 0, 4)))
        {
        	flag = Integer.valueOf(new String(revbuffer, 4, 2));
        }
		else
		{
			throw new Exception("指令格式错误或加密机不支持本指令");
		}
        
		return flag;
	}
	
	/** 发送密钥存储指令  S014*/
	public int union_syj1001_storeKey_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,String keyValByMK,String chkVal,String indexOfKey) throws Exception{
		int flag = -1;
		
		// The fixed length field "02" below matches only a 32-character key, which this check
		// enforces.
		if(keyValByMK.length()!=32)
		{
			throw new Exception("输入的密钥长度错误");
		}
		
		/** 第2步：按照加密机指令通信协议格式，组报文。 */
		String ordercode = "S014";
		
		String keylen = "02";	
		ordercode= ordercode + keylen;
		ordercode= ordercode + keyValByMK;
		ordercode= ordercode + chkVal;

		
		if( (indexOfKey.charAt(1) >= '0' && indexOfKey.charAt(1) <= '3') && (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <='9') ) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey.charAt(2) <= 'F') )) && (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <='9') ) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey.charAt(3) <= 'F') )))		
		{
			ordercode = ordercode + indexOfKey;
		}
		else
		{
			throw new Exception("输入的索引号错误");
		}
		
		/* 第3步：与加密机进行加密机通信 */
		byte[] revbuffer=new byte[1024];//存放加密机返回的信息
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		if(0==new String("S01500").compareTo(new String(revbuffer, 0, 6)))
        {    
        	/* 第4步：返回结果判断*/
			flag = 0;
        }
        else if(0==new String("S015").compareTo(new String(revbuffer, 0, 4)))
        {
        	flag = Integer.valueOf(new String(revbuffer, 4, 2));
        }
		else
		{
			throw new Exception("指令格式错误或加密机不支持本指令");
		}
        
		return flag;
	}
	
	/** 发送打印格式存储指令  0062*/
	public int union_syj1001_storePrintFormat(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,char typeOfFormat,int lenOfFormat,String formatInfo) throws Exception{
		int flag = -1;
		
		// Any value below 512 has at most three hex digits (511 is 1ff), so the four-character
		// length field always fits.
		if(lenOfFormat>=512)
		{
			throw new Exception("输入的格式长度错误");
		}
		/** 第2步：按照加密机指令通信协议格式，组报文。 */
		String ordercode = "0062";
		
		ordercode = ordercode + String.valueOf(typeOfFormat);
		String lengthofformat = "";
		// The length is sent as lowercase hex padded to four characters, e.g. 300 gives "012c" and
		// 0 gives "0000". A negative length yields eight hex digits and reaches default.
		// formatInfo is not checked against lenOfFormat.
		switch(Integer.toHexString(lenOfFormat).length())
		{
			case 1:
				lengthofformat = "000"+Integer.toHexString(lenOfFormat);
				break;
			case 2:
				lengthofformat = "00"+Integer.toHexString(lenOfFormat);
				break;
			case 3:
				lengthofformat = "0"+Integer.toHexString(lenOfFormat);
				break;
			default:
				throw new Exception("输入的格式长度错误");
		}
		ordercode = ordercode + lengthofformat;
		ordercode = ordercode + formatInfo;
			
		/* 第3步：与加密机进行加密机通信 */
		byte[] revbuffer=new byte[1024];//存放加密机返回的信息
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		if(0==new String("006300").compareTo(new String(revbuffer, 0, 6)))
        {    
        	/* 第4步：返回结果判断*/
			flag = 0;
        }
        else if(0==new String("0063").compareTo(new String(revbuffer, 0, 4)))
        {
        	flag = Integer.valueOf(new String(revbuffer, 4, 2));
        }
		else
		{
			throw new Exception("指令格式错误或加密机不支持本指令");
		}
        
		return flag;
	}
}
