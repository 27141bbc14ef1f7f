package com.dalrevex.hsmapi;

/**
 * This class builds command strings for a hardware security module, sends them with
 * union_syj1001_direct_sendMsg and turns the reply into a status. The status is 0 on success and
 * the module's two-digit error code on failure, and a reply with an unexpected code throws.
 */
public class UnionAPI {
	/**
	 * The print methods read the second reply through this.
	 */
	private SocketIO hsm;

/*************************************************************************************
指令代码: 0024  

输入项: 
    KEK索引或值 (1H+4H，或FFFF+长度+密钥值)
    PIN Block 格式
    PIN BLOCK
    帐号
输出项: 
    错误码  (2N 00表示成功)
    PIN   (16字节)
*************************************************************************************/
	public int union_syj1001_dectyptPin(String hsmIp, int hsmPort, int timeout,int isCfg,
		int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,
		String indexOfKey,String keyValByMK,
		String formatOfPinBlock,String pinByKEK, 
		String accNo, byte[] clearPin) throws Exception
    {    
    	// The value -1 is never returned, because every path below sets flag or throws.
    	int flag = -1;																				//错误码
		String ordercode = "0024";
		String lenofindex="";
		
		// Only characters 1 to 3 are checked: a digit 0-3, then two uppercase hex digits.
		// Character 0 is not checked, and a longer string is appended whole. "FFFF" fails this
		// test and takes the key-value branch below, and any other failing string throws. A string
		// shorter than four characters throws StringIndexOutOfBoundsException.
		if(				(((indexOfKey.charAt(1)>='0')&&(indexOfKey.charAt(1)<='3'))&&							//第1位在0-3之间
                        (((indexOfKey.charAt(2)>='0')&&(indexOfKey.charAt(2)<='9'))||							//第2位在0-9或A-F之间
                         (((indexOfKey.charAt(2)>='A')&&(indexOfKey.charAt(2)<='F')))))&&
                    	(((indexOfKey.charAt(3)>='0')&&(indexOfKey.charAt(3)<='9'))||							//第3位在0-9或A-F之间
                        ((indexOfKey.charAt(3)>='A')&&(indexOfKey.charAt(3)<='F'))))
            {
            ordercode = ordercode + indexOfKey;
            }
          else
            if("FFFF".compareTo(indexOfKey) != 0)
            {
 			throw new Exception("输入的索引号错误");	
            }
            else
            {
            ordercode = ordercode + indexOfKey;
            // This is the key length in 16-character units with a "0" in front. A 16-character key
            // gives "01", 32 gives "02" and 48 gives "03".
            lenofindex = "0" + (new Integer(keyValByMK.length()/16).toString());
            ordercode = ordercode + lenofindex;
            ordercode = ordercode + keyValByMK;       
            }  
        
        // The fields follow the key in this order with no separators: format, PIN block, account.
        // With FFFF and a 32-character key the command reads "0024FFFF02" + key + format + PIN
        // block + account.
        ordercode = ordercode + formatOfPinBlock;
        ordercode = ordercode + pinByKEK;
        ordercode = ordercode + accNo;	
 
        byte[] revbuffer = new byte[1024];
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout,isCfg,
			hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket, revbuffer);
 
		// Success is the reply code 0025 followed by "00". The 16 PIN characters follow at offset
		// 6, so clearPin must hold at least 16 bytes and is written only on success.
		if("002500".compareTo(new String(revbuffer, 0, 6)) == 0)					
        {       
        for(int i=0;i<16;i++)
         clearPin[i]=revbuffer[i+6];			
		flag=0;
        }
        else if ("0025".compareTo(new String(revbuffer,0,4)) == 0)
        {
        // Any other two characters after 0025 are returned as the error code. Non-numeric
        // characters there throw NumberFormatException.
        flag = Integer.valueOf(new String(revbuffer,4,2));
        }
        else
			throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
    }
    
/*************************************************************************************
指令代码: S024  

输入项: 
    KEK索引或值 (1H+4H，或FFFF+长度+32H密钥值)
    PIN Block 格式
    PIN BLOCK
    帐号
输出项: 
    错误码  (2N 00表示成功)
    PIN   (16字节)
*************************************************************************************/
	public int union_syj1001_dectyptPin_SM1(String hsmIp, int hsmPort, int timeout,int isCfg,
		int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,
		String indexOfKey,String keyValByMK,
		String formatOfPinBlock,String pinByKEK, 
		String accNo, byte[] clearPin) throws Exception
    {    
    	// This is the SM1 form of 0024: the same layout under S024/S025, except that a key value
    	// must be 32 characters.
    	int flag = -1;																				//错误码
		String ordercode = "S024";
		String lenofindex="";
				
		if(				(((indexOfKey.charAt(1)>='0')&&(indexOfKey.charAt(1)<='3'))&&							//第1位在0-3之间
                        (((indexOfKey.charAt(2)>='0')&&(indexOfKey.charAt(2)<='9'))||							//第2位在0-9或A-F之间
                         (((indexOfKey.charAt(2)>='A')&&(indexOfKey.charAt(2)<='F')))))&&
                    	(((indexOfKey.charAt(3)>='0')&&(indexOfKey.charAt(3)<='9'))||							//第3位在0-9或A-F之间
                        ((indexOfKey.charAt(3)>='A')&&(indexOfKey.charAt(3)<='F'))))
            {
            ordercode = ordercode + indexOfKey;
            }
          else
            if(("FFFF".compareTo(indexOfKey) != 0) || (keyValByMK.length() != 32))
            {
 			throw new Exception("输入的索引号错误");	
            }
            else
            {
            ordercode = ordercode + indexOfKey;
            lenofindex = "0" + (new Integer(keyValByMK.length()/16).toString());
            ordercode = ordercode + lenofindex;
            ordercode = ordercode + keyValByMK;       
            }  
        
        ordercode = ordercode + formatOfPinBlock;
        ordercode = ordercode + pinByKEK;
        ordercode = ordercode + accNo;	
 
        byte[] revbuffer = new byte[1024];
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout,isCfg,
			hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket, revbuffer);
 
		// Success is S025 followed by "00", with 16 PIN characters at offset 6.
		if("S02500".compareTo(new String(revbuffer, 0, 6)) == 0)					
        {       
        for(int i=0;i<16;i++)
         clearPin[i]=revbuffer[i+6];			
		flag=0;
        }
        else if ("S025".compareTo(new String(revbuffer,0,4)) == 0)
        {
        flag = Integer.valueOf(new String(revbuffer,4,2));
        }
        else
			throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
    }    

/*************************************************************************************
指令代码: 00PE 

输入项: 
    文本密钥方案   (1A)
    密钥索引或值	(1H+4H，或FFFF+长度+密钥值)
    账号
    PIN BLOCK
    PIN BLOCK格式
    打印域列表   (每项以";"结尾)
输出项: 
    00PF应答成功后再接收00PZ应答，返回其错误码
*************************************************************************************/
	public int union_syj1001_printPin(String hsmIp, int hsmPort, int timeout,int isCfg,
		int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,
		char typeOfFile,String indexOfKey,String keyValByMK,String accNo,String pinBlock,
			String formatOfPinBlock,int printFieldNo,String ... printfield) 
		throws Exception	
    {
        int flag = -1;																				//错误码

		// The type character goes straight after the command code, ahead of the key field.
		String ordercode = "00PE";   
        ordercode = ordercode + String.valueOf(typeOfFile);
        String lenofindex = "";
        
	  if(				(((indexOfKey.charAt(1)>='0')&&(indexOfKey.charAt(1)<='3'))&&							//第1位在0-3之间
                        (((indexOfKey.charAt(2)>='0')&&(indexOfKey.charAt(2)<='9'))||							//第2位在0-9或A-F之间
                         (((indexOfKey.charAt(2)>='A')&&(indexOfKey.charAt(2)<='F')))))&&
                    	(((indexOfKey.charAt(3)>='0')&&(indexOfKey.charAt(3)<='9'))||							//第3位在0-9或A-F之间
                        ((indexOfKey.charAt(3)>='A')&&(indexOfKey.charAt(3)<='F'))))
            {
            ordercode = ordercode + indexOfKey;
            }
          else
            if("FFFF".compareTo(indexOfKey) != 0)
            {
 			throw new Exception("输入的索引号错误");	
            }
            else
            {
            ordercode = ordercode + indexOfKey;
            lenofindex = "0" + (new Integer(keyValByMK.length()/16).toString());
            ordercode = ordercode + lenofindex;
            ordercode = ordercode + keyValByMK;
            }  
        // The order here differs from 0024: account, then PIN block, then format.
        ordercode = ordercode + accNo;
        ordercode = ordercode + pinBlock;
        ordercode = ordercode + formatOfPinBlock;
        // Each print field is followed by ";". printFieldNo must not exceed the number of fields
        // passed.
        for(int i=0;i<printFieldNo;i++)
        {
        ordercode = ordercode + printfield[i];   
		ordercode = ordercode + ";";   
        }
        
        byte[] revbuffer = new byte[1024];       
        // With clientSocket -1 this method opens its own connection and closes it at the end. The
        // send below is always passed 0, not clientSocket.
        if(clientSocket == -1) 
           union_syj1001_connect(hsmIp, hsmPort, timeout,isCfg);
           
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout,isCfg,
			hsmLenOfMsgHeader,isLenOfHsmMsg,0, revbuffer);

		if("00PF00".compareTo(new String(revbuffer, 0, 6)) == 0)					
        {       
			// 接收打印完成后的第二个应答，并去掉消息头和长度字段
			String recdata = hsm.ReceFromHSM();
            byte[] revss2 = new byte[recdata.length()+1];
            revss2 = recdata.getBytes();
            // This skips the message header and the length field in front of the reply code. The
            // offset is hsmLenOfMsgHeader + 2*(isLenOfHsmMsg+1); with an 8-character header that
            // is 10 when isLenOfHsmMsg is 0 and 12 when it is 1. The second reply overwrites the
            // start of revbuffer, so it must fit in 1024 bytes.
            for(int i=0;i<recdata.length()-hsmLenOfMsgHeader-2*(isLenOfHsmMsg+1);i++)		
            	revbuffer[i] = revss2[i+hsmLenOfMsgHeader+2*(isLenOfHsmMsg+1)];
    		
			if("00PZ00".compareTo(new String(revbuffer, 0, 6)) != 0)
	        {       
	            if("00PZ".compareTo(new String(revbuffer, 0, 4)) == 0)
				{
					flag = Integer.valueOf(new String(revbuffer,4,2));
				}
				else
					throw new Exception("指令格式错误或加密机不支持此指令");
			} 
			else
			{
		
			flag=0;				
			} 
				
		}
		else if ("00PF".compareTo(new String(revbuffer,0,4)) == 0)
        {
        flag = Integer.valueOf(new String(revbuffer,4,2));
        }
        else
			throw new Exception("指令格式错误或加密机不支持此指令");
		// This closes only a connection opened above. An exception thrown earlier leaves this line
		// unreached.
		if(clientSocket == -1) 
			 union_syj1001_disConnect(0);
		return flag;
    }

/*************************************************************************************
指令代码: S0PE 

输入项: 
    文本密钥方案   (1A)
    密钥索引或值	(1H+4H，或FFFF+长度+32H密钥值)
    账号
    PIN BLOCK
    PIN BLOCK格式
    打印域列表   (每项以";"结尾)
输出项: 
    S0PF应答成功后再接收S0PZ应答，返回其错误码
*************************************************************************************/
	public int union_syj1001_printPin_SM1(String hsmIp, int hsmPort, int timeout,int isCfg,
		int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,
		char typeOfFile,String indexOfKey,String keyValByMK,String accNo,String pinBlock,
			String formatOfPinBlock,int printFieldNo,String ... printfield) 
		throws Exception	
    {
        int flag = -1;																				//错误码

		// This is the SM1 form of 00PE; the key value must be 32 characters.
		String ordercode = "S0PE";   
        ordercode = ordercode + String.valueOf(typeOfFile);
		String lenofindex = "";
        
	  if(				(((indexOfKey.charAt(1)>='0')&&(indexOfKey.charAt(1)<='3'))&&							//第1位在0-3之间
                        (((indexOfKey.charAt(2)>='0')&&(indexOfKey.charAt(2)<='9'))||							//第2位在0-9或A-F之间
                         (((indexOfKey.charAt(2)>='A')&&(indexOfKey.charAt(2)<='F')))))&&
                    	(((indexOfKey.charAt(3)>='0')&&(indexOfKey.charAt(3)<='9'))||							//第3位在0-9或A-F之间
                        ((indexOfKey.charAt(3)>='A')&&(indexOfKey.charAt(3)<='F'))))
            {
            ordercode = ordercode + indexOfKey;
            }
          else
            if(("FFFF".compareTo(indexOfKey) != 0) || (keyValByMK.length() != 32))
            {
 			throw new Exception("输入的索引号错误");	
            }
            else
            {
            ordercode = ordercode + indexOfKey;
            lenofindex = "0" + (new Integer(keyValByMK.length()/16).toString());
            ordercode = ordercode + lenofindex;
            ordercode = ordercode + keyValByMK;
            }  
        ordercode = ordercode + accNo;
        ordercode = ordercode + pinBlock;
        ordercode = ordercode + formatOfPinBlock;
        for(int i=0;i<printFieldNo;i++)
        {
        ordercode = ordercode + printfield[i];
		ordercode = ordercode + ";";
        }
        
        byte[] revbuffer = new byte[1024];
        if(clientSocket == -1) 
           union_syj1001_connect(hsmIp, hsmPort, timeout,isCfg);
           
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout,isCfg,
			hsmLenOfMsgHeader,isLenOfHsmMsg,0, revbuffer);

		if("S0PF00".compareTo(new String(revbuffer, 0, 6)) == 0)					
        {       
			// 接收打印完成后的第二个应答，并去掉消息头和长度字段
			String recdata = hsm.ReceFromHSM();
            byte[] revss2 = new byte[recdata.length()+1];
            revss2 = recdata.getBytes();
            // This uses the same header and length stripping as 00PE. The second reply replaces
            // the start of revbuffer.
            for(int i=0;i<recdata.length()-hsmLenOfMsgHeader-2*(isLenOfHsmMsg+1);i++)		
            	revbuffer[i] = revss2[i+hsmLenOfMsgHeader+2*(isLenOfHsmMsg+1)];
    		
			if("S0PZ00".compareTo(new String(revbuffer, 0, 6)) != 0)
	        {       
	            if("S0PZ".compareTo(new String(revbuffer, 0, 4)) == 0)
				{
					flag = Integer.valueOf(new String(revbuffer,4,2));
				}
				else
					throw new Exception("指令格式错误或加密机不支持此指令");
			} 
			else
			{
		
			flag=0;				
			} 
				
		}
		else if ("S0PF".compareTo(new String(revbuffer,0,4)) == 0)
        {
        flag = Integer.valueOf(new String(revbuffer,4,2));
        }
        else
			throw new Exception("指令格式错误或加密机不支持此指令");
		if(clientSocket == -1) 
			 union_syj1001_disConnect(0);
		return flag;
    }    

/*************************************************************************************
指令代码: 0064 

输入项: 
    根密钥索引 (1H+4H，或FFFF+长度+密钥值)
    分散次数 (2N)                  分散源数据
输出项:
    分散密钥值 (32H) 分散密钥校验值 (16H)
*************************************************************************************/
	public int union_syj1001_disperseKey(String hsmIp, int hsmPort, int timeout,int isCfg,
		int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,String indexOfRKey,
			String rKeyValByMK,int disperseCount,
			byte[] newKeyVal, byte[] chkVal,String ... dispersedata)
		throws Exception
	{
		int flag = -1;																				//错误码
		// Output arrays are filled only when the reply is 006500.
		String ordercode = "0064";
		String SdisperseCount="";
		String lenofindex="";
																
		if(				(((indexOfRKey.charAt(1)>='0')&&(indexOfRKey.charAt(1)<='3'))&&							//第1位在0-3之间
                         (((indexOfRKey.charAt(2)>='0')&&(indexOfRKey.charAt(2)<='9'))||							//第2位在0-9或A-F之间
                         (((indexOfRKey.charAt(2)>='A')&&(indexOfRKey.charAt(2)<='F')))))&&
                    	(((indexOfRKey.charAt(3)>='0')&&(indexOfRKey.charAt(3)<='9'))||							//第3位在0-9或A-F之间
                         ((indexOfRKey.charAt(3)>='A')&&(indexOfRKey.charAt(3)<='F'))))
             {
            ordercode = ordercode + indexOfRKey;
            }
        else
            if("FFFF".compareTo(indexOfRKey) != 0)
            {
 			throw new Exception("输入的索引号错误");	
            }
            else
            {
            ordercode = ordercode + indexOfRKey;
            lenofindex = "0" + (new Integer(rKeyValByMK.length()/16).toString());
            ordercode = ordercode + lenofindex;
            ordercode = ordercode + rKeyValByMK;
            }
        // The count is sent as two digits: 7 becomes "07" and 12 stays "12". Three or more digits
        // throw.
        switch(((new Integer(disperseCount)).toString()).length())  
        {  
        	case 1: SdisperseCount = "0" + (new Integer(disperseCount)).toString();  
        	        break; 
        	case 2: SdisperseCount = (new Integer(disperseCount)).toString();  
        	        break; 
            default: throw new Exception("输入的索引号错误");
        }  
        ordercode = ordercode + SdisperseCount;
        // This reads the first disperseCount entries and joins them with no separator. If fewer
        // entries are supplied, it throws ArrayIndexOutOfBoundsException.
        for(int i=0;i<(disperseCount);i++)
            ordercode = ordercode + dispersedata[i];
                        
        byte[] revbuffer = new byte[1024];
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout,isCfg,
			hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket, revbuffer);
    
		if("006500".compareTo(new String(revbuffer, 0, 6)) == 0)					
        {       
        // After "006500" the reply holds a 32-character key at offset 6, then a 16-character check
        // value at offset 38 (6 + 32). newKeyVal needs at least 32 bytes and chkVal at least 16.
        for(int i=0;i<32;i++)
         newKeyVal[i]=revbuffer[i+6];
         
        for(int i=0;i<16;i++)
         chkVal[i]=revbuffer[i+38];
         
		flag=0;
        }
        else if ("0065".compareTo(new String(revbuffer,0,4)) == 0)
        {
        flag = Integer.valueOf(new String(revbuffer,4,2));
        }
        else
			throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
    }

/*************************************************************************************
指令代码: S064 

输入项: 
    根密钥索引 (1H+4H，或FFFF+长度+32H密钥值)
    分散次数 (2N)                  分散源数据
输出项:
    分散密钥值 (32H) 分散密钥校验值 (16H)
*************************************************************************************/
	public int union_syj1001_disperseKey_SM1(String hsmIp, int hsmPort, int timeout,int isCfg,
		int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,String indexOfRKey,
			String rKeyValByMK,int disperseCount,
			byte[] newKeyVal, byte[] chkVal,String ... dispersedata)
		throws Exception
	{
		int flag = -1;																				//错误码
		// This is the SM1 form of 0064; the key value must be 32 characters.
		String ordercode = "S064";
		String SdisperseCount="";
		String lenofindex="";
																
        
		if(				(((indexOfRKey.charAt(1)>='0')&&(indexOfRKey.charAt(1)<='3'))&&							//第1位在0-3之间
                        (((indexOfRKey.charAt(2)>='0')&&(indexOfRKey.charAt(2)<='9'))||							//第2位在0-9或A-F之间
                         (((indexOfRKey.charAt(2)>='A')&&(indexOfRKey.charAt(2)<='F')))))&&
                    	(((indexOfRKey.charAt(3)>='0')&&(indexOfRKey.charAt(3)<='9'))||							//第3位在0-9或A-F之间
                         ((indexOfRKey.charAt(3)>='A')&&(indexOfRKey.charAt(3)<='F'))))
            {
            ordercode = ordercode + indexOfRKey;
            }
        else
            if(("FFFF".compareTo(indexOfRKey) != 0)|| (rKeyValByMK.length() != 32))
            {
 			throw new Exception("输入的索引号错误");	
            }
            else
            {
            ordercode = ordercode + indexOfRKey;
            lenofindex = "0" + (new Integer(rKeyValByMK.length()/16).toString());
            ordercode = ordercode + lenofindex;
            ordercode = ordercode + rKeyValByMK;
            }
        switch(((new Integer(disperseCount)).toString()).length())  
        {  
        	case 1: SdisperseCount = "0" + (new Integer(disperseCount)).toString();  
        	        break; 
        	case 2: SdisperseCount = (new Integer(disperseCount)).toString();  
        	        break; 
            default: throw new Exception("输入的索引号错误");
        }  
        ordercode = ordercode + SdisperseCount;
        for(int i=0;i<(disperseCount);i++)
            ordercode = ordercode + dispersedata[i];
                        
        byte[] revbuffer = new byte[1024];
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout,isCfg,
			hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket, revbuffer);
    
		if("S06500".compareTo(new String(revbuffer, 0, 6)) == 0)					
        {       
        // This uses the same layout as 0064: the key at offset 6 and the check value at offset 38.
        for(int i=0;i<32;i++)
         newKeyVal[i]=revbuffer[i+6];
         
        for(int i=0;i<16;i++)
         chkVal[i]=revbuffer[i+38];
         
		flag=0;
        }
        else if ("S065".compareTo(new String(revbuffer,0,4)) == 0)
        {
        flag = Integer.valueOf(new String(revbuffer,4,2));
        }
        else
			throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
    }
}
