package com.dalrevex.hsmapi;

// This file is an excerpt of the UnionAPI class. It holds the methods that build HSM command strings
// for the U1 data-handling and safe-message operations, send them, and parse the replies.
// Member used here but declared elsewhere in the class:
//   public int union_syj1001_direct_sendMsg(String msg, String hsmIp, int hsmPort, int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, byte[] revMsg) throws Exception
public class UnionAPI{

	
	
	//U1指令
	public int union_syj1001_handleData_U1(String hsmIp, int hsmPort, int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket
       ,char enMode ,String ID ,String indexOfRKey ,String rKeyValByMK ,int disperseCount ,String disperseData,
       String processData,String typeOfFilled ,int lenOfData ,String data ,byte[] outData )throws Exception
	{
		
		int flag = -1;
		String ordercode = "00U1";
		ordercode = ordercode+enMode;
		ordercode = ordercode+ID;
		String lenofindex = "";
		
		// The index is read from characters 1 to 3 only, so it needs at least four characters.
		// Character 1 must be 0-3 and characters 2-3 uppercase hex; character 0 is not checked.
		if((indexOfRKey.charAt(1)>='0'&&indexOfRKey.charAt(1)<='3')&&(((indexOfRKey.charAt(2)>='0'&&indexOfRKey.charAt(2)<='9')||
		    (indexOfRKey.charAt(2)>='A'&&indexOfRKey.charAt(2)<='F'))&&((indexOfRKey.charAt(3)>='0'&&indexOfRKey.charAt(3)<='9')||
		    (indexOfRKey.charAt(3)>='A'&&indexOfRKey.charAt(3)<='F'))))
		{
			ordercode = ordercode + indexOfRKey;
		}
		else
		{
			// Only the exact index "FFFF" carries the key inline. The key follows a two-digit
			// count of 16-character blocks, so a 32-character key gives "02" and a 48-character
			// key gives "03".
			if(0 == "FFFF".compareTo(indexOfRKey))
			{
			
				ordercode = ordercode + indexOfRKey;
				
				lenofindex = "0" + (new Integer(rKeyValByMK.length()/16)).toString();
				ordercode = ordercode + lenofindex;
				ordercode = ordercode + rKeyValByMK;
			}
			else
			{
				throw new Exception("输入的索引号错误");
			}
		}
		
		if(disperseCount < 0||disperseCount > 3)
		{
			throw new Exception("输入的离散次数错误");
		}
		ordercode = ordercode + String.valueOf(disperseCount);
		// Each dispersion step takes 16 characters, so a count of 2 needs exactly 32 characters
		// and a count of 0 needs an empty string. The count is appended first, but a mismatch
		// throws before anything is sent.
		if(disperseData.length() != disperseCount*16)
		{
			throw new Exception("输入的离散次数错误");
		}
		
		ordercode = ordercode + disperseData;
		
		// The process data field is sent only in modes 6 and 7. In other modes it is dropped
		// whatever the caller passes.
		if(enMode != '6' && enMode != '7')
		{
			processData = "";
		}
		ordercode = ordercode + processData;
		ordercode = ordercode + typeOfFilled;
		
		
		if(lenOfData % 8 != 0)
		{
			throw new Exception("输入的数据长度错误");
		}
		else
		{
			// The length field is half of lenOfData, in three decimal digits: 16 gives "008" and
			// 200 gives "100". lenOfData is not compared with data; data only has to be a multiple
			// of 16 characters.
			String slenOfData = new Integer(lenOfData/2).toString();
			switch(slenOfData.length())
			{
			   case 1:
				   slenOfData = "00" + slenOfData;
				   break;
			   case 2:
				   slenOfData = "0" + slenOfData;
			}
			if(data.length() % 16 != 0)
			{
				throw new Exception("输入的数据长度不符合要求");
			}
			ordercode = ordercode + slenOfData;
			ordercode = ordercode + data;
		}
		
		/*   发送命令数据  */			
		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		// On success, bytes 6-8 hold a decimal byte count and the reply hex starts at byte 9.
		// outData receives twice that many characters, so it must hold at least 2 × length bytes.
		if((0 == "00U200".compareTo(new String(revbuffer,0,6)))){
			int length = Integer.valueOf(new String(revbuffer,6,3));
			for(int i=0;i<length*2;i++){
				outData[i]=revbuffer[i+9];
			}
			flag = 0;
		}
		else{
			// A "00U2" reply with another code returns that two-digit code as the result. Any
			// other reply header throws.
			if((0 == "00U2".compareTo(new String(revbuffer,0,4))))
			{
				flag = Integer.valueOf(new String(revbuffer,4,2));	
			}
			else{
				throw new Exception("指令格式错误或加密机不支持本指令");
			}
		}
		
		return flag;
		
	}
	
	
	public int union_syj1001_handleData_U1_SM1(String hsmIp, int hsmPort, int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket
		       ,char enMode ,String ID ,String indexOfRKey ,String rKeyValByMK ,int disperseCount ,String disperseData,
		       String processData,String typeOfFilled ,int lenOfData ,String data ,byte[] outData )throws Exception
	{
		
		int flag = -1;
		String ordercode = "S0U1";
		ordercode = ordercode+enMode;
		ordercode = ordercode+ID;
		String lenofindex = "";
		
		if((indexOfRKey.charAt(1)>='0'&&indexOfRKey.charAt(1)<='3')&&(((indexOfRKey.charAt(2)>='0'&&indexOfRKey.charAt(2)<='9')||
		    (indexOfRKey.charAt(2)>='A'&&indexOfRKey.charAt(2)<='F'))&&((indexOfRKey.charAt(3)>='0'&&indexOfRKey.charAt(3)<='9')||
		    (indexOfRKey.charAt(3)>='A'&&indexOfRKey.charAt(3)<='F'))))
		{
			ordercode = ordercode + indexOfRKey;
		}
		else
		{
			// This is the same layout as the U1 method above, but with the "S0" header, and the
			// reply is expected with "S0U2".
			if(0 == "FFFF".compareTo(indexOfRKey)&&rKeyValByMK.length() == 32)//只允许双倍长密钥
			{
			
				ordercode = ordercode + indexOfRKey;
				
				lenofindex = "0" + (new Integer(rKeyValByMK.length()/16).toString());
				ordercode = ordercode + lenofindex;
				ordercode = ordercode + rKeyValByMK;
			}
			else
			{
				throw new Exception("输入的索引号错误");
			}
		}
		
		if(disperseCount < 0||disperseCount > 3)
		{
			throw new Exception("输入的离散次数错误");
		}
		ordercode = ordercode + String.valueOf(disperseCount);
		if(disperseData.length() != disperseCount*16)
		{
			throw new Exception("输入的离散次数错误");
		}
		
		ordercode = ordercode + disperseData;
		
		if(enMode != '6' && enMode != '7')
		{
			processData = "";
		}
		ordercode = ordercode + processData;
		ordercode = ordercode + typeOfFilled;
		
		
		if(lenOfData % 8 != 0)
		{
			throw new Exception("输入的数据长度错误");
		}
		else
		{
			String slenOfData = new Integer(lenOfData/2).toString();
			switch(slenOfData.length())
			{
			   case 1:
				   slenOfData = "00" + slenOfData;
				   break;
			   case 2:
				   slenOfData = "0" + slenOfData;
			}
			if(data.length() % 16 != 0)
			{
				throw new Exception("输入的数据长度不符合要求");
			}
			ordercode = ordercode + slenOfData;
			ordercode = ordercode + data;
		}
		
		/*   发送命令数据  */			
		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		if((0 == "S0U200".compareTo(new String(revbuffer,0,6)))){
			flag = 1;
			int length = Integer.valueOf(new String(revbuffer,6,3));
			for(int i=0;i<length*2;i++){
				outData[i]=revbuffer[i+9];
			}
			flag = 0;
		}
		else{
			if((0 == "S0U2".compareTo(new String(revbuffer,0,4))))
			{
				flag = Integer.valueOf(new String(revbuffer,4,2));	
			}
			else{
				throw new Exception("指令格式错误或加密机不支持本指令");
			}
		}
		
		return flag;
		
	}
	
	public int union_syj1001_safeMsg(String hsmIp, int hsmPort, int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket
		       ,char safeMode
		       ,char algoMode
		       ,char ID
		       ,String indexOfRKey
		       ,String rKeyValByMK 
		       ,int disperseCountRKey 
		       ,String disperseDataRKey 
		       ,String indexOfProtectedKey
		       ,String pKeyValByMK 
		       ,int disperseCountProtectedKey 
		       ,String disperseDataProtectedKey
		       ,char typeOfProcessKey
		       ,String processElement 
		       ,String iniVec_CBC
		       ,int lenOfFillData 
		       ,String fillData 
		       ,int offsetOfFillData
		       ,String iniVec_MAC 
		       ,int lenOfMacData 
		       ,String macData 
		       ,int offset 
		       ,byte[] mac 
		       ,byte[] enData )throws Exception
	{
		
		int flag = -1;
		String ordercode = "00U2";
		ordercode = ordercode+safeMode;
		ordercode = ordercode+algoMode;
		ordercode = ordercode+ID;
		String lenofindex = "";
		
		// The root key and the protected key follow the same index rules as U1: indexes 0-3 plus
		// hex, or "FFFF" followed by a block count and the key.
		if((indexOfRKey.charAt(1)>='0'&&indexOfRKey.charAt(1)<='3')&&(((indexOfRKey.charAt(2)>='0'&&indexOfRKey.charAt(2)<='9')||
		    (indexOfRKey.charAt(2)>='A'&&indexOfRKey.charAt(2)<='F'))&&((indexOfRKey.charAt(3)>='0'&&indexOfRKey.charAt(3)<='9')||
		    (indexOfRKey.charAt(3)>='A'&&indexOfRKey.charAt(3)<='F'))))
		{
			ordercode = ordercode + indexOfRKey;
		}
		else
		{
			if(0 == "FFFF".compareTo(indexOfRKey))
			{
			
				ordercode = ordercode + indexOfRKey;
				
				lenofindex = "0" + (new Integer(rKeyValByMK.length()/16).toString());
				ordercode = ordercode + lenofindex;
				ordercode = ordercode + rKeyValByMK;
			}
			else
			{
				throw new Exception("输入的根密钥索引号错误");
			}
		}
		
		if(disperseCountRKey < 0||disperseCountRKey > 3)
		{
			throw new Exception("输入的根密钥离散次数错误");
		}
		ordercode = ordercode + String.valueOf(disperseCountRKey);
		if(disperseDataRKey.length() != disperseCountRKey*16)
		{
			throw new Exception("输入的根密钥离散次数错误");
		}
		
		ordercode = ordercode + disperseDataRKey;
		
		String lenofindexOfProtectedKey = "";
		
		if((indexOfProtectedKey.charAt(1)>='0'&&indexOfProtectedKey.charAt(1)<='3')&&(((indexOfProtectedKey.charAt(2)>='0'&&indexOfProtectedKey.charAt(2)<='9')||
		    (indexOfProtectedKey.charAt(2)>='A'&&indexOfProtectedKey.charAt(2)<='F'))&&((indexOfProtectedKey.charAt(3)>='0'&&indexOfProtectedKey.charAt(3)<='9')||
		    (indexOfProtectedKey.charAt(3)>='A'&&indexOfProtectedKey.charAt(3)<='F'))))
		{
			ordercode = ordercode + indexOfProtectedKey;
		}
		else
		{
			if(0 == "FFFF".compareTo(indexOfProtectedKey))
			{
			
				ordercode = ordercode + indexOfProtectedKey;
				
				lenofindexOfProtectedKey = "0" + (new Integer(pKeyValByMK.length()/16).toString());
				ordercode = ordercode + lenofindexOfProtectedKey;
				ordercode = ordercode + pKeyValByMK ;
			}
			else
			{
				throw new Exception("输入的保护密钥索引号错误");
			}
		}
		
		if(disperseCountProtectedKey < 0||disperseCountProtectedKey > 3)
		{
			throw new Exception("输入的保护密钥离散次数错误");
		}
		ordercode = ordercode + String.valueOf(disperseCountProtectedKey);
		if(disperseDataProtectedKey.length() != disperseCountProtectedKey*16)
		{
			throw new Exception("输入的保护密钥离散次数错误");
		}
		
		ordercode = ordercode + disperseDataProtectedKey;
		// The process key type character is always sent. The process element follows it only when
		// the type is 'Y'.
		ordercode = ordercode + String.valueOf(typeOfProcessKey);
		if(typeOfProcessKey != 'Y')
		{
			processElement = "";
		}
		ordercode = ordercode + processElement;

		// The CBC initial vector is sent only when ID is '0'.
		if(ID != '0')
		{
			iniVec_CBC = "";
		}
		ordercode = ordercode + iniVec_CBC;
		
		// The lengths and offsets here are four lowercase hex digits, unlike the decimal length in
		// U1. For example, 200 gives "00c8".
		String slenOfFillData = Integer.toHexString(lenOfFillData);
		switch(slenOfFillData.length())
		{
		   case 1:
			   slenOfFillData = "000" + slenOfFillData;
			   break;
		   case 2:
			   slenOfFillData = "00" + slenOfFillData;
			   break;
		   case 3:
			   slenOfFillData = "0" + slenOfFillData;
		}
		String soffsetOfFillData = Integer.toHexString(offsetOfFillData);
		switch(soffsetOfFillData.length())
		{
		   case 1:
			   soffsetOfFillData = "000" + soffsetOfFillData;
			   break;
		   case 2:
			   soffsetOfFillData = "00" + soffsetOfFillData;
			   break;
		   case 3:
			   soffsetOfFillData = "0" + soffsetOfFillData;
		}
		// The fill length, fill data and fill offset are sent only when ID is '2' or '3'.
		if(ID != '2' && ID != '3')
		{
			slenOfFillData = "";
			fillData = "";
			soffsetOfFillData = "";		
		}
		ordercode = ordercode + slenOfFillData;
		ordercode = ordercode + fillData;
		ordercode = ordercode + soffsetOfFillData;
		
		String slenOfMacData = Integer.toHexString(lenOfMacData);
		switch(slenOfMacData.length())
		{
		   case 1:
			   slenOfMacData = "000" + slenOfMacData;
			   break;
		   case 2:
			   slenOfMacData = "00" + slenOfMacData;
			   break;
		   case 3:
			   slenOfMacData = "0" + slenOfMacData;
		}
		String soffset = Integer.toHexString(offset);
		switch(soffset.length())
		{
		   case 1:
			   soffset = "000" + soffset;
			   break;
		   case 2:
			   soffset = "00" + soffset;
			   break;
		   case 3:
			   soffset = "0" + soffset;
		}
		// The MAC vector, length, data and offset are sent only when algoMode is '1'.
		if(algoMode != '1')
		{
			iniVec_MAC = "";
			slenOfMacData = "";
			macData = "";
			soffset = "";		
		}
		ordercode = ordercode + iniVec_MAC;
		ordercode = ordercode + slenOfMacData;
		ordercode = ordercode + macData;
		ordercode = ordercode + soffset;
		
		/*   发送命令数据  */			
		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		if((0 == "00U300".compareTo(new String(revbuffer,0,6)))){
			flag = 1;
			// With a MAC, the reply holds 16 MAC characters at byte 6, a four-hex-digit length at
			// byte 22 and data from byte 26. Without a MAC, the length is at byte 6 and data
			// starts at byte 10. mac needs 16 bytes, and enData needs 2 × length.
			if(algoMode == '1')//带MAC
			{
				for(int i=0;i<16;i++)
				{
					mac[i] = revbuffer[i+6];
				}
				int length = Integer.valueOf(new String(revbuffer,22,4),16);
				for(int i=0;i<length*2;i++){
					enData[i] = revbuffer[i+26];
				}
			}
			else//不带MAC
			{
				int length = Integer.valueOf(new String(revbuffer,6,4),16);
				for(int i=0;i<length*2;i++){
					enData[i]=revbuffer[i+10];
				}
			}
			flag = 0;
		}
		else{
			if((0 == "00U3".compareTo(new String(revbuffer,0,4))))
			{
				flag = Integer.valueOf(new String(revbuffer,4,2));	
			}
			else{
				throw new Exception("指令格式错误或加密机不支持本指令");
			}
		}
		
		return flag;
		
	}
	

	
}
