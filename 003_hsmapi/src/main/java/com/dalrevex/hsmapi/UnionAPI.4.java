package com.dalrevex.hsmapi;

/**
 * Each method builds one ASCII request string, sends it through union_syj1001_direct_sendMsg into
 * a 1024-byte buffer, and reads the reply at fixed character offsets.
 */
public class UnionAPI {  

	/************************************************************************************
	 * 数据加密（指令A050）
	 * 输入参数：
	 * （1） String hsmIp,    加密机ip
	 * （2） int hsmPort,    加密机端口号
	 * （3） int timeout,    通信超时时间，单位秒
	 * （4） int isCfg,      原样传给union_syj1001_direct_sendMsg
	 * （5） int hsmLenOfMsgHeader,   表示后续消息所占字节数的报文头长度
	 * （6） int isLenOfHsmMsg,     	 报文头值是否包含本身
	 * （7） int clientSocket,      套接口
	 * （8） String typeOfAlgo,     算法标识（"00"、"01"时不使用初始向量）
	 * （9） String indexOfKey,     密钥索引号（16进制4位），"FFFF"表示使用keyValByMK
	 * （10） String keyValByMK,     indexOfKey为"FFFF"时使用的密钥值
	 * （11） String iniVec,        初始向量
	 * （12） int lenOfSData,       输入数据的长度（应为8的整数倍）
	 * （13） String SData          需加密的数据[十六进制格式]
	 *
	 * 输出参数：
	 * （1） byte[] DData           加密后的密文[十六进制格式]
	 *
	 * 返回值：
	 * (1) 0：成功 ；其他：加密机返回的错误码
	 **********************************************************************************/
    public int  union_syj1001_enctyptData(String hsmIp, int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg, int clientSocket, String typeOfAlgo, String indexOfKey, String keyValByMK,String iniVec,int lenOfSData, String SData,byte[] DData) throws Exception
     {
	     // Never returned as -1: every path returns 0, returns the device error code, or throws.
	     int     flag_aa = -1;
         String     ordercode = "A050";     // 报文

	     // A050 + typeOfAlgo + "1" + indexOfKey [+ 密钥长度 + keyValByMK] + iniVec + 数据长度 + SData
        
        ordercode += typeOfAlgo + "1";   //生成指令
        
        //密钥索引号处理
        String     lenofindex = "";   
		// Only characters 1 to 3 are checked: 1 must be '0'-'3', and 2 and 3 must be uppercase
		// hex. Character 0 is not examined. An index shorter than 4 characters throws
		// StringIndexOutOfBoundsException, and lowercase hex falls through to the "FFFF" test and
		// is rejected.
		if(indexOfKey.charAt(1)>='0' && indexOfKey.charAt(1)<='3' &&
           ((indexOfKey.charAt(2)>='0' && indexOfKey.charAt(2)<='9') || (indexOfKey.charAt(2)>='A' && indexOfKey.charAt(2)<='F')) &&
           ((indexOfKey.charAt(3)>='0' && indexOfKey.charAt(3)<='9') || (indexOfKey.charAt(3)>='A' && indexOfKey.charAt(3)<='F')))
		{
		     ordercode += indexOfKey;
		}
		else
		{
		     // "FFFF" reaches this branch because 'F' is above '3'. It is then followed by a
		     // key-length field and the key value itself.
		     if("FFFF".compareTo(indexOfKey) != 0)
		     {
		        throw new Exception("输入的索引号错误");
		     }
		     //组合密钥长度字节+密钥值
		     ordercode += indexOfKey;
		     if("00".compareTo(typeOfAlgo) == 0)
		     {
		        lenofindex += "02";
		     }
		     else
		     {
		        // The length field counts 16-character units, e.g. a 32-character key gives "02"
		        // and 48 gives "03". It stays two characters only while the key is under 160
		        // characters. Algorithm "00" always sends "02" whatever the key length.
		        lenofindex = "0" + new Integer(keyValByMK.length()/16);
		    }
		    
		    ordercode += lenofindex;
            ordercode += keyValByMK;               
        } 
         
        // 根据加密模式设定初始向量
        if((typeOfAlgo.compareTo("00") == 0) || (typeOfAlgo.compareTo("01") == 0))
        {
        	// For algorithms "00" and "01" the caller's iniVec is discarded. For other algorithms
        	// it is appended unchecked.
        	iniVec = "";
        }
		 ordercode += iniVec;              //初始化向量补充
			        
		//数据长度处理
		int     ispurpose;
        String     hexlenOfSData;
		// Only lenOfSData is checked, never SData.length(). The length field announces
		// lenOfSData/2 whatever SData actually holds.
		ispurpose = lenOfSData%8;
		//数据长度不是8的整数倍报文格式错误
		if(ispurpose != 0)
		{
		    throw new Exception("输入的数据长度错误");
		}
				
		//数据长度Hex格式（4位）
		hexlenOfSData = Integer.toHexString(lenOfSData/2);
        // lenOfSData counts hex characters and the field holds bytes as 4-digit hex, e.g. 32
        // becomes 16, then "10", then "0010". A length of 131072 or more needs 5 digits and a
        // negative length gives 8, so both reach default. A length of 0 gives "0000".
        switch(hexlenOfSData.length())
        {
           case 1:
              hexlenOfSData = "000" + hexlenOfSData; 
              break;
           case 2:
              hexlenOfSData = "00" + hexlenOfSData;
              break;
           case 3:
              hexlenOfSData = "0" + hexlenOfSData;
              break;
           case 4:
              break;
           default:
              throw new Exception("输入的数据长度错误");
        }
        ordercode += hexlenOfSData;
        ordercode += SData;
        // Any reply bytes beyond 1024 are not seen here.
        byte[] revbuffer = new byte[1024];
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
        
        // A successful reply is "A05100", then a 4-digit hex byte count, then the result
        // characters starting at offset 10.
        if("A05100".compareTo(new String(revbuffer,0,6)) == 0)
        {
        	
        	// Copies the byte count times 2 characters, e.g. "0010" copies 32. DData must be at
        	// least that long. A count above 507 runs past revbuffer and throws
        	// ArrayIndexOutOfBoundsException.
        	for(int j = 0;j<(new Integer(Integer.valueOf(new String(revbuffer,6,4),16)*2));j++) {        				
        			DData[j] = revbuffer[10+j];		
        	}
        	
        	flag_aa = 0;
            return flag_aa; 
        } 
        else if("A051".compareTo(new String(revbuffer,0,4)) == 0)
         {
            // Characters 4 and 5 are parsed as a decimal error code. Non-digits throw
            // NumberFormatException.
            flag_aa =  Integer.valueOf(new String(revbuffer,4,2));
         }
    	else
         {
           // Any reply not starting with "A051" ends here.
           throw new Exception("指令格式错误或加密机不支持本指令");
         }

         return flag_aa;
	 }
    

	 /************************************************************************************
	 * 数据加密（指令S050）
	 * 输入参数：
	 * （1） String hsmIp,    加密机ip
	 * （2） int hsmPort,   加密机端口号
	 * （3） int timeout,   通信超时时间，单位秒
	 * （4） int isCfg,      原样传给union_syj1001_direct_sendMsg
	 * （5） int hsmLenOfMsgHeader,   表示后续消息所占字节数的报文头长度
	 * （6） int isLenOfHsmMsg,     	 报文头值是否包含本身
	 * （7） int clientSocket,     	 套接口
	 * （8） String typeOfAlgo,     算法标识（"00"、"01"时不使用初始向量）
	 * （9） String indexOfKey,     密钥索引号（16进制4位），"FFFF"表示使用keyValByMK
	 * （10） String keyValByMK,     indexOfKey为"FFFF"时使用的密钥值
	 * （11） String iniVec,      初始向量
	 * （12） int lenOfSData,       输入数据的长度（应为8的整数倍）
	 * （13） String SData          需加密的数据[十六进制格式]
     * 输出参数：
     * （1） byte[] DData        加密后的密文[十六进制格式]
	 *
	 * 返回值：
	 * (1) 0：成功 ；其他：加密机返回的错误码
	 **********************************************************************************/
    public int  union_syj1001_enctyptData_SM1(String hsmIp, int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg, int clientSocket, String typeOfAlgo, String indexOfKey, String keyValByMK,String iniVec,int lenOfSData, String SData,byte[] DData) throws Exception
     {
	     int     flag = -1;
         // Same layout as the A050 encryption request, with S-prefixed request and reply codes.
         String     ordercode = "S050";     // 报文

	     // S050 + typeOfAlgo + "1" + indexOfKey [+ 密钥长度 + keyValByMK] + iniVec + 数据长度 + SData
        
        ordercode += typeOfAlgo + "1";   //生成指令
        
        //密钥索引号处理
        String     lenofindex = "";   
		if(indexOfKey.charAt(1)>='0' && indexOfKey.charAt(1)<='3' &&
           ((indexOfKey.charAt(2)>='0' && indexOfKey.charAt(2)<='9') || (indexOfKey.charAt(2)>='A' && indexOfKey.charAt(2)<='F')) &&
           ((indexOfKey.charAt(3)>='0' && indexOfKey.charAt(3)<='9') || (indexOfKey.charAt(3)>='A' && indexOfKey.charAt(3)<='F')))
		{
		     ordercode += indexOfKey;
		}
		else
		{
		     if("FFFF".compareTo(indexOfKey) != 0)
		     {
		        throw new Exception("输入的索引号错误");
		     }
		     //组合密钥长度字节+密钥值
		     ordercode += indexOfKey;
		     if("00".compareTo(typeOfAlgo) == 0)
		     {
		        lenofindex += "02";
		     }
		     else
		     {
		        lenofindex = "0" + new Integer(keyValByMK.length()/16);
		     }
		    
		    ordercode += lenofindex;
            ordercode += keyValByMK;               
        } 
         
        // 根据加密模式设定初始向量
        if((typeOfAlgo.compareTo("00") == 0) || (typeOfAlgo.compareTo("01") == 0))
        {
            iniVec = "";
        }
		 ordercode += iniVec;              //初始化向量补充
			        
		//数据长度处理
		int     ispurpose;
        String     hexlenOfSData;
		ispurpose = lenOfSData%8;
		//数据长度不是8的整数倍报文格式错误
		if(ispurpose != 0)
		{
		    throw new Exception("输入的数据长度错误");
		}
				
		//数据长度Hex格式（4位）
		hexlenOfSData = Integer.toHexString(lenOfSData/2);
        switch(hexlenOfSData.length())
        {
           case 1:
              hexlenOfSData = "000" + hexlenOfSData; 
              break;
           case 2:
              hexlenOfSData = "00" + hexlenOfSData;
              break;
           case 3:
              hexlenOfSData = "0" + hexlenOfSData;
              break;
           case 4:
              break;
           default:
              throw new Exception("输入的数据长度错误");
        }
        ordercode += hexlenOfSData;
        ordercode += SData;
        byte[] revbuffer = new byte[1024];
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);


        // The success prefix is "S05100". As with A050, the hex byte count is at offset 6 and the
        // data starts at offset 10.
        if("S05100".compareTo(new String(revbuffer,0,6)) == 0)
        {

        	// The same copy rule applies: count times 2 characters go into DData, and counts above
        	// 507 overrun revbuffer.
        	for(int j = 0;j<(new Integer(Integer.valueOf(new String(revbuffer,6,4),16)*2));j++) {

        			DData[j] = revbuffer[10+j];
        	}

        	flag = 0;
            return flag;

        }

        else if("S051".compareTo(new String(revbuffer,0,4)) == 0)
         {
            flag =  Integer.valueOf(new String(revbuffer,4,2));
         }
    	else
         {
           throw new Exception("指令格式错误或加密机不支持本指令");
         }
        
         return flag;
    }
    
    
    /************************************************************************************
     * 数据解密（指令A050）
     * 输入参数：
	 * （1） String hsmIp,    加密机ip
	 * （2） int hsmPort,   加密机端口号
	 * （3） int timeout,   通信超时时间，单位秒
	 * （4） int isCfg,      原样传给union_syj1001_direct_sendMsg
	 * （5） int hsmLenOfMsgHeader,   表示后续消息所占字节数的报文头长度
	 * （6） int isLenOfHsmMsg,     	 报文头值是否包含本身
	 * （7） int clientSocket,     	 套接口
     * （8） String typeOfAlgo,       算法标识（"00"、"01"时不使用初始向量）
     * （9） String indexOfKey,     密钥索引号（16进制4位），"FFFF"表示使用keyValByMK
	 * （10） String keyValByMK,     indexOfKey为"FFFF"时使用的密钥值
     * （11）String iniVec,          初始向量
     * （12）int lenOfSData,        输入数据的长度（应为8的整数倍）
     * （13）String SData,          需解密的数据[十六进制字符]
     *  
     * 输出参数：
     * （1）byte[] DData           解密后的明文[十六进制格式]
     *
     * 返回值：
     * (1) 0：成功 ；其他：加密机返回的错误码
     **********************************************************************************/         
	 public int  union_syj1001_dectyptData(String hsmIp, int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg, int clientSocket, String typeOfAlgo,String indexOfKey, String keyValByMK,String iniVec, int lenOfSData, String SData,byte[] DData) throws Exception
     {
         int     flag = -1;
         
         // Identical to the encryption request, except that the character after typeOfAlgo is "0"
         // instead of "1".
         String     ordercode = "A050";   // 报文
		
        //报文格式: A050  typeOfAlgo  "0" indexOfKey [密钥长度 keyValByMK] iniVec 数据长度 SData
        
        ordercode += typeOfAlgo + "0";   // 生成指令
        
        // 密钥索引号处理
        String     lenofindex = "";
        
		if(indexOfKey.charAt(1)>='0' && indexOfKey.charAt(1)<='3' &&
           ((indexOfKey.charAt(2)>='0' && indexOfKey.charAt(2)<='9') || (indexOfKey.charAt(2)>='A' && indexOfKey.charAt(2)<='F')) &&
           ((indexOfKey.charAt(3)>='0' && indexOfKey.charAt(3)<='9') || (indexOfKey.charAt(3)>='A' && indexOfKey.charAt(3)<='F')))
		{
		     ordercode += indexOfKey;
		}
		else
		{
		     if("FFFF".compareTo(indexOfKey) != 0)
		     {
		        throw new Exception("输入的索引号错误");
		     }
		     //组合密钥长度字节+密钥值
		     ordercode += indexOfKey;
		     if("00".compareTo(typeOfAlgo) == 0)
		     {
		        lenofindex += "02";
		     }
		     else
		     {
		        lenofindex = "0" + new Integer(keyValByMK.length()/16);
		     }
		    
		    ordercode += lenofindex;
            ordercode += keyValByMK;               
        }
        // 根据加密模式设定初始向量
        if((typeOfAlgo.compareTo("00") == 0) || (typeOfAlgo.compareTo("01") == 0))
        {
           iniVec = "";
        }
		 ordercode += iniVec;            // 初始化向量补充 
        
		// 数据长度处理
		int     ispurpose;
        String     hexlenOfSData;
		ispurpose = lenOfSData%8;
		// 数据长度不是8的整数倍报文格式错误
		if(ispurpose != 0)
		{
		    throw new Exception("输入的数据长度错误");
		}
					
		// 密文数据长度Hex格式（4位）
		hexlenOfSData = Integer.toHexString(lenOfSData/2);
        switch(hexlenOfSData.length())
        {
           case 1:
              hexlenOfSData = "000" + hexlenOfSData; 
              break;
           case 2:
              hexlenOfSData = "00" + hexlenOfSData;
              break;
           case 3:
              hexlenOfSData = "0" + hexlenOfSData;
              break;
           case 4:
              break;
           default:
              throw new Exception("输入的数据长度错误");
        }
        ordercode += hexlenOfSData;
        //组合密文指令
        ordercode += SData;
        
        byte[] revbuffer = new byte[1024];
        
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
        // Reply parsing matches encryption: DData receives count times 2 characters starting at
        // offset 10.
        if("A05100".compareTo(new String(revbuffer,0,6)) == 0)
        {
        	for(int j = 0;j<(new Integer(Integer.valueOf(new String(revbuffer,6,4),16)*2));j++) {        				
    			DData[j] = revbuffer[10+j];		
    		}
        	
        	flag = 0;
            return flag;

        } 
        else if("A051".compareTo(new String(revbuffer,0,4)) == 0)
         {
            flag =  Integer.valueOf(new String(revbuffer,4,2));
         }
    	else
         {
           throw new Exception("指令格式错误或加密机不支持本指令");
         }
        
         return flag;    	 
    }
    
    
	/************************************************************************************
	 * 数据解密（指令S050）
	 * 输入参数：
	 * （1） String hsmIp,    加密机ip
	 * （2） int hsmPort,   加密机端口号
	 * （3） int timeout,   通信超时时间，单位秒
	 * （4） int isCfg,      原样传给union_syj1001_direct_sendMsg
	 * （5） int hsmLenOfMsgHeader,   表示后续消息所占字节数的报文头长度
	 * （6） int isLenOfHsmMsg,     	 报文头值是否包含本身
	 * （7） int clientSocket,     	 套接口
	 * （8） String typeOfAlgo,     算法标识（"00"、"01"时不使用初始向量）
     * （9） String indexOfKey,     密钥索引号（16进制4位），"FFFF"表示使用keyValByMK
	 * （10） String keyValByMK,     indexOfKey为"FFFF"时使用的密钥值
     * （11）String iniVec,          初始向量
     * （12）int lenOfSData,        输入数据的长度（应为8的整数倍）
     * （13）String SData,          需解密的数据[十六进制字符]
     *  
     * 输出参数：
     * （1）byte[] DData           解密后的明文[十六进制格式]
     *
     * 返回值：
     * (1) 0：成功 ；其他：加密机返回的错误码
     **********************************************************************************/       
    public int  union_syj1001_dectyptData_SM1(String hsmIp, int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg, int clientSocket, String typeOfAlgo,String indexOfKey, String keyValByMK,String iniVec, int lenOfSData, String SData,byte[] DData) throws Exception
    {
		int     flag = -1;
		    
		// Decryption counterpart of the S050 request, differing only in the "0" after typeOfAlgo.
		String     ordercode = "S050";   // 报文
		    
		//报文格式: S050  typeOfAlgo  "0" indexOfKey [密钥长度 keyValByMK] iniVec 数据长度 SData

		ordercode += typeOfAlgo + "0";   // 生成指令
		    
		// 密钥索引号处理
		String     lenofindex = "";

		if(indexOfKey.charAt(1)>='0' && indexOfKey.charAt(1)<='3' &&
		   ((indexOfKey.charAt(2)>='0' && indexOfKey.charAt(2)<='9') || (indexOfKey.charAt(2)>='A' && indexOfKey.charAt(2)<='F')) &&
		   ((indexOfKey.charAt(3)>='0' && indexOfKey.charAt(3)<='9') || (indexOfKey.charAt(3)>='A' && indexOfKey.charAt(3)<='F')))
		{
		     ordercode += indexOfKey;
		}
		else
		{
		     if("FFFF".compareTo(indexOfKey) != 0)
		     {
		        throw new Exception("输入的索引号错误");
		     }
		     //组合密钥长度字节+密钥值
		     ordercode += indexOfKey;
		     if("00".compareTo(typeOfAlgo) == 0)
		     {
		    	 lenofindex += "02";
		     }
		     else
		     {
		        lenofindex = "0" + new Integer(keyValByMK.length()/16);
		     }
		    
		    ordercode += lenofindex;
		    ordercode += keyValByMK;               
		}
		// 根据加密模式设定初始向量
		if((typeOfAlgo.compareTo("00") == 0) || (typeOfAlgo.compareTo("01") == 0))
		{
		   iniVec = "";
		}
		ordercode += iniVec;            // 初始化向量补充 
		    
		// 数据长度处理
		int     ispurpose;
		String     hexlenOfSData;
		ispurpose = lenOfSData%8;
		// 数据长度不是8的整数倍报文格式错误
		if(ispurpose != 0)
		{
		    throw new Exception("输入的数据长度错误");
		}
					
		// 密文数据长度Hex格式（4位）
		hexlenOfSData = Integer.toHexString(lenOfSData/2);
		switch(hexlenOfSData.length())
		{
		   case 1:
		      hexlenOfSData = "000" + hexlenOfSData; 
		      break;
		   case 2:
		      hexlenOfSData = "00" + hexlenOfSData;
		      break;
		   case 3:
		      hexlenOfSData = "0" + hexlenOfSData;
		      break;
		   case 4:
		      break;
		   default:
		      throw new Exception("输入的数据长度错误");
		}
		ordercode += hexlenOfSData;
		//组合密文指令
		ordercode += SData;
		    
		byte[] revbuffer = new byte[1024];
		    
		union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
	// The success reply is "S05100", and the plaintext copy follows the same count-times-2 rule
	// from offset 10.
	if("S05100".compareTo(new String(revbuffer,0,6)) == 0)
        {
        	for(int j = 0;j<(new Integer(Integer.valueOf(new String(revbuffer,6,4),16)*2));j++) {        				
    			DData[j] = revbuffer[10+j];		
    		}
        	
        	flag = 0;
            return flag;

        } 
        else if("S051".compareTo(new String(revbuffer,0,4)) == 0)
         {
            flag =  Integer.valueOf(new String(revbuffer,4,2));
         }
    	else
         {
           throw new Exception("指令格式错误或加密机不支持本指令");
         }
		 
	     return flag;    	 
 }
    
    

	/************************************************************************************
	 * 计算MAC（指令0030）
	 * 输入参数：
	 * （1） String hsmIp,    加密机ip
	 * （2） int hsmPort,   加密机端口号
	 * （3） int timeout,   通信超时时间，单位秒
	 * （4） int isCfg,      原样传给union_syj1001_direct_sendMsg
	 * （5） int hsmLenOfMsgHeader,   表示后续消息所占字节数的报文头长度
	 * （6） int isLenOfHsmMsg,     	 报文头值是否包含本身
	 * （7） int clientSocket,     	 套接口
	 * （8） String typeOfAlgo,       算法标识
	 * （9） String indexOfKey,       密钥索引号（16进制4位），"FFFF"表示使用keyValByMK
	 * （10） String keyValByMK,       indexOfKey为"FFFF"时使用的密钥值
	 * （11） String iniVec,          初始向量（16位）
	 * （12） int lenOfMacData        生成MAC的数据长度（应为8的整数倍）
	 * （13） String macData,         生成MAC的数据
	 *  
	 * 输出参数：
	 * （1） byte[] mac        返回的MAC码（16字节）
	 * 返回值：
	 * (1) 0：成功 ；其他：加密机返回的错误码
	 **********************************************************************************/
    public int  union_syj1001_genMac(String hsmIp, int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg, int clientSocket, String typeOfAlgo,String indexOfKey, String keyValByMK,String iniVec, int lenOfMacData, String macData,byte[] mac) throws Exception
	{
	   int     flag = -1;
	   // Unlike A050 and S050, no mode character follows typeOfAlgo.
	   String ordercode = "0030";   // 报文 指令号

	   // 生成指令
	   ordercode += typeOfAlgo;   //算法标识
        
	   // 密钥索引号处理
	   String lenofindex = "";
        
	   if(indexOfKey.charAt(1)>='0' && indexOfKey.charAt(1)<='3' &&
          ((indexOfKey.charAt(2)>='0' && indexOfKey.charAt(2)<='9') || (indexOfKey.charAt(2)>='A' && indexOfKey.charAt(2)<='F')) &&
          ((indexOfKey.charAt(3)>='0' && indexOfKey.charAt(3)<='9') || (indexOfKey.charAt(3)>='A' && indexOfKey.charAt(3)<='F')))
	   {
		   ordercode += indexOfKey;
	   }
	   else
	   {
		  if("FFFF".compareTo(indexOfKey) != 0)
		  {
			  throw new Exception("输入的索引号错误");
		  }
		  //组合密钥长度字节+密钥值
		  ordercode += indexOfKey;
		  // The key length is always derived here, with no fixed value for algorithm "00"; a
		  // 32-character key gives "02".
		  lenofindex = "0" + new Integer(keyValByMK.length()/16);
		  ordercode += lenofindex;
          ordercode += keyValByMK;               
      } 
        
	//初始向量必须为16位
	if(iniVec.length() != 16)
	{
	    // Thrown when iniVec is not exactly 16 characters. Unlike the data requests, this IV is
	    // always sent.
	    throw new Exception("输入的初始向量错误");
	}
	ordercode += iniVec;
              
	// 数据长度处理
	int         ispurpose;
	String lenOfSData;
      
	ispurpose = lenOfMacData%8;
      
	// 数据长度不是8的整数倍报文格式错误
	if(ispurpose != 0)
	{
	  throw new Exception("输入的数据长度错误");
	}
        
	// 数据长度十进制格式（4位）
	lenOfSData = new Integer(lenOfMacData/2).toString();
	// This field is decimal, not hex as in A050 and S050, so lenOfMacData 32 becomes "0016". A
	// byte count above 9999, i.e. lenOfMacData of 20000 or more, reaches default.
	switch(lenOfSData.length())
	{
	    case 1:
	       lenOfSData = "000" + lenOfSData; 
	       break;
	    case 2:
	       lenOfSData = "00" + lenOfSData;
	       break;
	    case 3:
	       lenOfSData = "0" + lenOfSData;
	       break;
	    case 4:
	       break;
	    default:
	       throw new Exception("输入的数据长度错误");
	}
        
	ordercode += lenOfSData;
	ordercode += macData;

	byte[] revbuffer = new byte[1024];

	union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);

	// A successful reply carries no length field; the MAC is read as exactly 16 characters from
	// offset 6.
	if("003100".compareTo(new String(revbuffer,0,6)) == 0)
        {
			// mac must hold at least 16 elements.
			for(int i=0;i<16;i++)
			{
				mac[i] = revbuffer[6+i];
			}
        	
        	flag = 0;
            return flag;
        }
        else if("0031".compareTo(new String(revbuffer,0,4)) == 0)
         {
            // The error code is parsed from characters 4 and 5 as decimal, as in the data
            // requests.
            flag =  Integer.valueOf(new String(revbuffer,4,2));
         }
    	else
         {
           throw new Exception("指令格式错误或加密机不支持本指令");
         }
	 return flag;
    }
    
 
}
