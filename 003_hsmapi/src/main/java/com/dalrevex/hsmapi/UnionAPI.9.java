package com.dalrevex.hsmapi;

/**
 * Builds the HSM command strings as plain text, sends them with union_syj1001_direct_sendMsg and
 * parses the reply from a 1024-byte buffer. Each method returns 0 on success or the HSM's
 * two-digit error code.
 */
public class UnionAPI {
	
	/*安全报文-SM1算法（S0U2指令）*/
	public	int	union_syj1001_safeMsg_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,
			int clientSocket,
			char safeMode,
			char algomode,
			char ID,
			String indexOfRKey,
			String rKeyValByMK,
			int disperceTimesOfRKey,
			String disperceDataOfRKey,
			String indexOfProtectedKey,
			String pKeyValByMK,
			int disperceTimesOfProtectedKey,
			String disperceDataOfProtectedKey,
			char typeOfProcessKey,
			String processElemet,
			String iniVec_CBC,
			int lenOfFillData,
			String fillData,
			int offsetOfFillData,
			String iniVec_MAC,
			int lenOfMacData,
			String macData,
			int offset,
			byte[] mac,
			byte[] enData) throws Exception
	{
	
		// Builds the S0U2 request field by field. The order of the appends is the wire layout, so
		// fields must not be reordered.
		int errCodeSds=-1;
		String ordercode="S0U2";
		ordercode+=String.valueOf(safeMode);
		ordercode+=String.valueOf(algomode);
		ordercode+=String.valueOf(ID);
		String lenofindex="";
		// A key index needs at least 4 characters; a shorter one throws
		// StringIndexOutOfBoundsException. Characters 1 to 3 must be 0-3 followed by two uppercase
		// hex digits, and character 0 is not checked. "FFFF" fails this test and goes to the
		// branch below.
		if ( (indexOfRKey.charAt(1)>='0' && indexOfRKey.charAt(1)<='3') && (((indexOfRKey.charAt(2)>='0') && (indexOfRKey.charAt(2)<='9')) ||((indexOfRKey.charAt(2)>='A') && (indexOfRKey.charAt(2)<='F'))) && (((indexOfRKey.charAt(3)>='0') && (indexOfRKey.charAt(3)<='9')) ||((indexOfRKey.charAt(3)>='A') && (indexOfRKey.charAt(3)<='F'))))
		{

			ordercode+=indexOfRKey;
		}
		else if (("FFFF".compareTo(indexOfRKey)==0)&& rKeyValByMK.length()==32)
		{
			
		
			ordercode+=indexOfRKey;
			// The key length is sent as "0" plus the number of 16-character blocks, so 32
			// characters give "02".
			lenofindex="0"+new Integer(rKeyValByMK.length()/16).toString();
			ordercode+=lenofindex;
			ordercode+=rKeyValByMK;
			
		}
		else throw new Exception("输入的根密钥索引号错误");
		
		if ( disperceTimesOfRKey<0||disperceTimesOfRKey>3)
		throw new Exception("输入的根密钥离散次数错误");
		else{
			ordercode+=String.valueOf(disperceTimesOfRKey);
			// Each diversification round needs exactly 16 characters, so 2 rounds need 32, and 0
			// rounds need an empty string.
			if (disperceDataOfRKey.length()!=16*disperceTimesOfRKey)
			throw new Exception("输入的根密钥离散次数错误");
			ordercode+=disperceDataOfRKey;
		}
		
		
		lenofindex="";
		
		if ( (indexOfProtectedKey.charAt(1)>='0' && indexOfProtectedKey.charAt(1)<='3') && (((indexOfProtectedKey.charAt(2)>='0') && (indexOfProtectedKey.charAt(2)<='9')) ||((indexOfProtectedKey.charAt(2)>='A') && (indexOfProtectedKey.charAt(2)<='F'))) && (((indexOfProtectedKey.charAt(3)>='0') && (indexOfProtectedKey.charAt(3)<='9')) ||((indexOfProtectedKey.charAt(3)>='A') && (indexOfProtectedKey.charAt(3)<='F'))))
		{

			ordercode+=indexOfProtectedKey;
		}
		else if (("FFFF".compareTo(indexOfProtectedKey)==0))
		{
			
		
			ordercode+=indexOfProtectedKey;
			// This key has no length check. 48 characters give "03", and any remainder beyond a
			// multiple of 16 is dropped from the count.
			lenofindex="0"+new Integer(pKeyValByMK.length()/16).toString();
			ordercode+=lenofindex;
			ordercode+=pKeyValByMK;
			
		}
		else throw new Exception("输入的保护密钥索引号错误");
		
		if ( disperceTimesOfProtectedKey<0||disperceTimesOfProtectedKey>3)
		throw new Exception("输入的保护密钥离散次数错误");
		else{
			ordercode+=String.valueOf(disperceTimesOfProtectedKey);
			if (disperceDataOfProtectedKey.length()!=16*disperceTimesOfProtectedKey)
			throw new Exception("输入的保护密钥离散次数错误");
			ordercode+=disperceDataOfProtectedKey;
		}
		
		ordercode+=String.valueOf(typeOfProcessKey);
		if ( typeOfProcessKey!='Y')
			processElemet="";
		ordercode+=processElemet;
		
		if ( ID!='0')
			iniVec_CBC="";
		ordercode+=iniVec_CBC;
		
		// Lengths and offsets are 4-digit lowercase hex, so 255 becomes "00ff". A value above
		// 0xFFFF gives more digits, and a negative one gives 8 digits.
		String slenOfFillData=Integer.toHexString(lenOfFillData);
		switch (slenOfFillData.length())
		{
			case 1:slenOfFillData="000"+slenOfFillData;
					break;
			case 2:slenOfFillData="00"+slenOfFillData;
					break;
			case 3:slenOfFillData="0"+slenOfFillData;
					break;
		}
		
		String soffsetOfFillData=Integer.toHexString(offsetOfFillData);
		switch (soffsetOfFillData.length())
		{
			case 1:soffsetOfFillData="000"+soffsetOfFillData;
					break;
			case 2:soffsetOfFillData="00"+soffsetOfFillData;
					break;
			case 3:soffsetOfFillData="0"+soffsetOfFillData;
					break;
		}
		
		// The fill fields are sent only for ID '2' or '3'. They are still formatted above and then
		// blanked here.
		if ( ID!='2'&& ID!='3')
		{
			slenOfFillData="";
			fillData="";
			soffsetOfFillData="";
		}
		ordercode+=slenOfFillData;
		ordercode+=fillData;
		ordercode+=soffsetOfFillData;
		
		String slenOfMacData=Integer.toHexString(lenOfMacData);
		switch (slenOfMacData.length())
		{
			case 1:slenOfMacData="000"+slenOfMacData;
					break;
			case 2:slenOfMacData="00"+slenOfMacData;
					break;
			case 3:slenOfMacData="0"+slenOfMacData;
					break;
		}
		
		String soffset=Integer.toHexString(offset);
		switch (soffset.length())
		{
			case 1:soffset="000"+soffset;
					break;
			case 2:soffset="00"+soffset;
					break;
			case 3:soffset="0"+soffset;
					break;
		}
		
		// The MAC fields are sent only when algomode is '1'.
		if ( algomode!='1')
		{
			iniVec_MAC="";
			slenOfMacData="";
			macData="";
			soffset="";
		}
		ordercode+=iniVec_MAC;
		ordercode+=slenOfMacData;
		ordercode+=macData;
		ordercode+=soffset;

		byte[] revbuffer=new byte[1024];
		union_syj1001_direct_sendMsg(ordercode,hsmIp, hsmPort, timeout,isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg,clientSocket,revbuffer);

		// On success with a MAC, the MAC's 16 characters sit at offset 6. The 4-hex-digit length
		// follows at 22 and the data at 26. Otherwise the length is at 6 and the data at 10.
		if  (("S0U300".compareTo(new String(revbuffer,0,6))==0))
		{
			if ( algomode=='1' )
			{
				for ( int i=0;i<16;i++)
				mac[i]=revbuffer[i+6];
				// The length counts bytes, and each byte is two characters, so "0010" copies 32
				// characters. enData must have room for that many.
				int lenOfEnData=Integer.valueOf(new String(revbuffer, 22,4),16);
				for ( int i=0;i<lenOfEnData*2;i++)
				enData[i]=revbuffer[i+26];
			}
			else{
				int lenOfEnData=Integer.valueOf(new String(revbuffer, 6,4),16);
				for ( int i=0;i<lenOfEnData*2;i++)
				enData[i]=revbuffer[i+10];
			}
			errCodeSds=0;
		}
		else if (("S0U3".compareTo(new String(revbuffer,0,4))==0))
		{

				// Any other S0U3 reply carries a two-digit decimal error code after the command
				// code. A reply with a different command code throws.
				errCodeSds=Integer.valueOf(new String(revbuffer, 4,2));
		}
		else throw new Exception("指令格式错误或加密机不支持本指令");
		return errCodeSds;
	}

/*生成MAC（00U3指令）*/
	public	int	union_syj1001_Mac_U3(String hsmIp,
				int     hsmPort,
				int     timeout,
				int     isCfg,
				int     hsmLenOfMsgHeader,
				int     isLenOfHsmMsg,
				int	    clientSocket,
				char    mode,			//模式
				char    ID,				//密钥索引标志
				String	indexOfRKey,	//根密钥索引
				String  rKeyValByMK,	//普通根密钥密文
				int	    disperceCount,	//离散次数
				String  disperceData,	//离散因子
				String	processData,	//处理数据
				char    typeOfMacDataFilled,	//MAC数据填充标志
				String  iniVec,					//初始向量
				int 	lenOfData,				//数据长度
				String  data,					//数据
				char    typeOfMacLen,			//Mac长度标志
				String  mac,					//Mac
				byte[]  outMac 			//输出的Mac
	) throws Exception
	{
			// Builds the 00U3 MAC request. Unlike S0U2, this method does not check that a "FFFF"
			// key is 32 characters long.
			int errCodeSds=-1;//指令执行返回码	
			//报头
			String ordercode="00U3";
			ordercode+=String.valueOf(mode);
			ordercode+=String.valueOf(ID);
			String lenofindex="";
			if ( (indexOfRKey.charAt(1)>='0' && indexOfRKey.charAt(1)<='3') && (((indexOfRKey.charAt(2)>='0') && (indexOfRKey.charAt(2)<='9')) ||((indexOfRKey.charAt(2)>='A') && (indexOfRKey.charAt(2)<='F'))) && (((indexOfRKey.charAt(3)>='0') && (indexOfRKey.charAt(3)<='9')) ||((indexOfRKey.charAt(3)>='A') && (indexOfRKey.charAt(3)<='F'))))
			{

				ordercode+=indexOfRKey;
			}
			else if (("FFFF".compareTo(indexOfRKey)==0))
			{
				
			
				ordercode+=indexOfRKey;
				lenofindex="0"+new Integer(rKeyValByMK.length()/16).toString();
				ordercode+=lenofindex;
				ordercode+=rKeyValByMK;
				
			}
			else throw new Exception("输入的根密钥索引号错误");
		
			if ( disperceCount<0||disperceCount>3)
			throw new Exception("输入的根密钥离散次数错误");
			else{
				ordercode+=String.valueOf(disperceCount);
				if (disperceData.length()!=16*disperceCount)
				throw new Exception("输入的根密钥离散次数错误");
				ordercode+=disperceData;
			}
		
			// Process data is sent only for ID '1' or '3'.
			if (ID!='1'&&ID!='3')
				processData="";
			ordercode+=processData;
		
		
			ordercode+=String.valueOf(typeOfMacDataFilled);
			ordercode+=iniVec;
		
			// This length is decimal padded to 3 digits, unlike the hex fields in S0U2, so 7
			// becomes "007". Values of 1000 or more are sent unpadded.
			String slenofData=Integer.toString(lenOfData);
			switch (slenofData.length())
			{
				case 1: slenofData="00"+slenofData;
						break;
				case 2: slenofData="0"+slenofData;
						break;
				default: break;
			}
			ordercode+=slenofData;
			ordercode+=data;
			ordercode+=String.valueOf(typeOfMacLen);
			// 50 and 51 are '2' and '3'. Only those modes send a MAC to the HSM.
			if ( (int)(mode)!=50&&(int)(mode)!=51)
				mac="";
			ordercode+=mac;

			byte[] revbuffer=new byte[1024];
			union_syj1001_direct_sendMsg(ordercode,hsmIp, hsmPort, timeout,isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg,clientSocket,revbuffer);
		
			if  (("00U400".compareTo(new String(revbuffer,0,6))==0))
			{
				// Mode '1' (49) returns a MAC.
				if ( (int)(mode)==49 )
				{
					// The MAC length is 8 times the typeOfMacLen digit, so '2' copies 16 bytes. A
					// non-digit throws NumberFormatException.
					for ( int i=0;i<8*Integer.valueOf(String.valueOf(typeOfMacLen)).intValue();i++)
						outMac[i]=revbuffer[i+6];
				}

				errCodeSds=0;
			}
			else if (("00U4".compareTo(new String(revbuffer,0,4))==0))
			{
				errCodeSds=Integer.valueOf(new String(revbuffer, 4,2));
			}
			else throw new Exception("指令格式错误或加密机不支持本指令");
			return errCodeSds;
	}
	
	/*生成MAC（S0U3指令）*/
			public	int	union_syj1001_Mac_U3_SM1(String hsmIp,
					int     hsmPort,
					int     timeout,
					int     isCfg,
					int     hsmLenOfMsgHeader,
					int     isLenOfHsmMsg,
					int	    clientSocket,
					char    mode,			//模式
					char    ID,				//密钥索引标志
					String	indexOfRKey,	//根密钥索引
					String  rKeyValByMK,	//普通根密钥密文
					int	    disperceCount,	//离散次数
					String  disperceData,	//离散因子
					String	processData,	//处理数据
					char    typeOfMacDataFilled,	//MAC数据填充标志
					String  iniVec,					//初始向量
					int 	lenOfData,				//数据长度
					String  data,					//数据
					char    typeOfMacLen,			//Mac长度标志
					String  mac,					//Mac
					byte[]  outMac 			//输出的Mac
		) throws Exception
		{
				// Same layout as 00U3 under the S0U3 command code, and here a "FFFF" root key must
				// be 32 characters long.
				int errCodeSds=-1;//指令执行返回码	
				//报头
				String ordercode="S0U3";
				ordercode+=String.valueOf(mode);
				ordercode+=String.valueOf(ID);
				String lenofindex="";
				if ( (indexOfRKey.charAt(1)>='0' && indexOfRKey.charAt(1)<='3') && (((indexOfRKey.charAt(2)>='0') && (indexOfRKey.charAt(2)<='9')) ||((indexOfRKey.charAt(2)>='A') && (indexOfRKey.charAt(2)<='F'))) && (((indexOfRKey.charAt(3)>='0') && (indexOfRKey.charAt(3)<='9')) ||((indexOfRKey.charAt(3)>='A') && (indexOfRKey.charAt(3)<='F'))))
				{

					ordercode+=indexOfRKey;
				}
				else if (("FFFF".compareTo(indexOfRKey)==0)&& rKeyValByMK.length()==32)
				{
					
				
					ordercode+=indexOfRKey;
					lenofindex="0"+new Integer(rKeyValByMK.length()/16).toString();
					ordercode+=lenofindex;
					ordercode+=rKeyValByMK;
					
				}
				else throw new Exception("输入的根密钥索引号错误");
			
				if ( disperceCount<0||disperceCount>3)
				throw new Exception("输入的根密钥离散次数错误");
				else{
					ordercode+=String.valueOf(disperceCount);
					if (disperceData.length()!=16*disperceCount)
					throw new Exception("输入的根密钥离散次数错误");
					ordercode+=disperceData;
				}
			
				if (ID!='1'&&ID!='3')
					processData="";
				ordercode+=processData;
			
			
				ordercode+=String.valueOf(typeOfMacDataFilled);
				ordercode+=iniVec;
			
				String slenofData=Integer.toString(lenOfData);
				switch (slenofData.length())
				{
					case 1: slenofData="00"+slenofData;
							break;
					case 2: slenofData="0"+slenofData;
							break;
					default: break;
				}
				ordercode+=slenofData;
				ordercode+=data;
				ordercode+=String.valueOf(typeOfMacLen);
				if ( (int)(mode)!=50&&(int)(mode)!=51)
					mac="";
				ordercode+=mac;
	
				byte[] revbuffer=new byte[1024];
				union_syj1001_direct_sendMsg(ordercode,hsmIp, hsmPort, timeout,isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg,clientSocket,revbuffer);
			
				if  (("S0U400".compareTo(new String(revbuffer,0,6))==0))
				{
					if ( (int)(mode)==49 )
					{
						for ( int i=0;i<8*Integer.valueOf(String.valueOf(typeOfMacLen)).intValue();i++)
							outMac[i]=revbuffer[i+6];
					}
	
					errCodeSds=0;
				}
				else if (("S0U4".compareTo(new String(revbuffer,0,4))==0))
				{
					errCodeSds=Integer.valueOf(new String(revbuffer, 4,2));
				}
				else throw new Exception("指令格式错误或加密机不支持本指令");
				return errCodeSds;
		}
	
}
