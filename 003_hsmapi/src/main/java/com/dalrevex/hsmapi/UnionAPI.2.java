package com.dalrevex.hsmapi;

public class UnionAPI  {
	/*
	 * 生成SM1密钥
	 */
	public  int union_syj1001_genKey_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,String indexOfKey, byte[] keyValByMK, byte[] chkVal) throws Exception{
		int flag = -1;
		String ordercode = "S090";
		String keylength = "02";
		int offset = 0;
		
		
		//拼装发送给加密机数据包
		ordercode +=keylength;
		ordercode +=indexOfKey; 
		
		
		//发送并获取返回数据包
		byte[] revbuffer=new byte[1024];
		// The send result is overwritten below, so the returned value comes only from the reply.
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		
		//获取密钥
		if ("S091".compareTo(new String(revbuffer,offset,4))==0){ 
			offset += 4;
			
			if("00".compareTo(new String(revbuffer,offset,2))==0){
				offset += 2;
				
				flag=0;
				
					// Takes 32 key bytes, then 16 check bytes, so keyValByMK needs 32 bytes and
					// chkVal needs 16.
					for (int i = offset; i < offset+48; i++) {
						if (i < offset+32){
							keyValByMK[i-offset] = revbuffer[i];
						}else{
							chkVal[i - offset-32] = revbuffer[i];
						}
					}
					
			
			}
			else{
				// The two-character error code is returned as a number. Non-digits raise
				// NumberFormatException.
				flag=Integer.valueOf(new String(revbuffer,offset,2));
			}
		}
		else throw new Exception("指令格式错误或加密机不支持本指令");
		
		
		return flag;
	}
	
	
	
public int union_syj1001_printKey(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,int lenOfKey,int elementNo,String accNo, byte[] keyValByMK, byte[] chkVal) throws Exception{
		
		int flag = -1;
		String ordercode = "0060";
		String keylength = "";
		// For every key length the reply holds lenOfKey key bytes followed by 16 check bytes.
		switch (lenOfKey){
			case 16: keylength+="01";
			break;
			case 32: keylength+="02";
			break;
			case 48: keylength+="03";
			break;
			default:throw new Exception("密钥长度输入错误");
		}
		
		//拼装发送给加密机数据包
		ordercode +=keylength;
		// elementNo is appended as unpadded decimal, so 3 gives "3" and 12 gives "12".
		ordercode +=new Integer(elementNo).toString();
		ordercode +=accNo; 
		
		
		//发送并获取返回数据包
		byte[] revbuffer=new byte[1024];
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		
		//获取密钥
		if ("006100".compareTo(new String(revbuffer,0,6))==0){ 
			flag=0;
			switch (lenOfKey){
				case 16:
					for (int i = 6; i < 6+32; i++) {
						if (i < (6+16)){
							keyValByMK[i-6] = revbuffer[i];
						}else{
							chkVal[i - 6-16] = revbuffer[i];
						}
					}
				break;
				case 32:
					for (int i = 6; i < 6+48; i++) {
						if (i < (6+32)){
							keyValByMK[i-6] = revbuffer[i];
						}else{
							chkVal[i - 6-32] = revbuffer[i];
						}
					}
				break;
				case 48:
					for (int i = 6; i < 6+64; i++) {
						if (i < (6+48)){
							keyValByMK[i-6] = revbuffer[i];
						}else{
							chkVal[i - 6-48] = revbuffer[i];
						}
					}
				break;
				default:throw new Exception("密钥长度输入错误");
			}
		}
		else 
		if ("0061".compareTo(new String(revbuffer,0,4))==0){
			flag=Integer.valueOf(new String(revbuffer,4,2));
		}
		else throw new Exception("指令格式错误或加密机不支持本指令");
		
		
		return flag;
	}
	
	
	/*
	 * 打印SM1密钥
	 */
	public  int union_syj1001_printKey_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,int elementNo,String accNo, byte[] keyValByMK, byte[] chkVal) throws Exception{
		int flag = -1;
		String ordercode = "S060";
		String keylength = "02";
		
		
		//拼装发送给加密机数据包
		ordercode +=keylength;
		ordercode +=new Integer(elementNo).toString();
		ordercode +=accNo; 
		
		
		//发送并获取返回数据包
		byte[] revbuffer=new byte[1024];
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		
		//获取密钥
		if ("S06100".compareTo(new String(revbuffer,0,6))==0){ 
			flag=0;
			
			
					for (int i = 6; i < 6+48; i++) {
						if (i < (6+32)){
							keyValByMK[i-6] = revbuffer[i];
						}else{
							chkVal[i - 6-32] = revbuffer[i];
						}
					}
			
		}else 
		if ("S061".compareTo(new String(revbuffer,0,4))==0){
			flag=Integer.valueOf(new String(revbuffer,4,2));
		}
		else throw new Exception("指令格式错误或加密机不支持本指令");
		
		
		return flag;
	}
	
	
	/*
	 * 转换密钥
	 */
	public  int union_syj1001_translateKey(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,String typeOfTranslate,String indexOfSKey,String SKeyValByMK, String indexOfDKey,String DKeyValByMK,int lenOfPKey, String PKeyVal,String ifContainChk, String PchkVal, byte[] outKeyVal,byte[] outChkVal) throws Exception {
		int flag = -1;
		String ordercode="0018";
		String lenOfSKey=new String("");
		String lenOfDKey=new String("");
		
		//密钥索引：第2位为0-3，第3、4位为十六进制字符；FFFF表示随指令带入密钥值
		switch(typeOfTranslate.charAt(1))
		{
		case'1':
			typeOfTranslate=new String("01");
			indexOfSKey=new String("");
			SKeyValByMK=new String("");
			// Only an index other than FFFF is checked. Its second character must be 0 to 3 and
			// its third and fourth must be uppercase hex. An index shorter than four characters
			// throws StringIndexOutOfBoundsException.
			if(indexOfDKey.compareTo("FFFF")!=0)
			if((indexOfDKey.charAt(1)>='0'&&indexOfDKey.charAt(1)<='3')&&((indexOfDKey.charAt(2)>='0'&&indexOfDKey.charAt(2)<='9')|(indexOfDKey.charAt(2)>='A' && indexOfDKey.charAt(2)<='F'))&&((indexOfDKey.charAt(3)>='0'&&indexOfDKey.charAt(3)<='9')|(indexOfDKey.charAt(3)>='A' && indexOfDKey.charAt(3)<='F')));
			else{throw new Exception("目标密钥索引输入错误");}
			
			if(indexOfDKey.compareTo("FFFF")==0)
				lenOfDKey="0"+new Integer(DKeyValByMK.length()/16).toString();
			else{
				lenOfDKey=new String("");
				DKeyValByMK=new String("");
			}
			break;
			
		case'2':
			typeOfTranslate=new String("02");
			indexOfDKey=new String("");
			DKeyValByMK=new String("");
			if(indexOfSKey.compareTo("FFFF")!=0)
			if((indexOfSKey.charAt(1)>='0'&&indexOfSKey.charAt(1)<='3')&&((indexOfSKey.charAt(2)>='0'&&indexOfSKey.charAt(2)<='9')|(indexOfSKey.charAt(2)>='A' && indexOfSKey.charAt(2)<='F'))&&((indexOfSKey.charAt(3)>='0'&&indexOfSKey.charAt(3)<='9')|(indexOfSKey.charAt(3)>='A' && indexOfSKey.charAt(3)<='F')));
			else{throw new Exception("源密钥索引输入错误");}
			
			if(indexOfSKey.compareTo("FFFF")==0)
				lenOfSKey="0"+new Integer(SKeyValByMK.length()/16).toString();
			else{
				lenOfSKey=new String("");
				SKeyValByMK=new String("");
			}
			break;
			
		case'3':
			typeOfTranslate=new String("03");
			if(indexOfDKey.compareTo("FFFF")!=0)
			if(!((indexOfDKey.charAt(1)>='0'&&indexOfDKey.charAt(1)<='3')&&((indexOfDKey.charAt(2)>='0'&&indexOfDKey.charAt(2)<='9')|(indexOfDKey.charAt(2)>='A' && indexOfDKey.charAt(2)<='F'))&&((indexOfDKey.charAt(3)>='0'&&indexOfDKey.charAt(3)<='9')|(indexOfDKey.charAt(3)>='A' && indexOfDKey.charAt(3)<='F'))))
			{throw new Exception("目标密钥索引输入错误");}
			
			if(indexOfDKey.compareTo("FFFF")==0)
				lenOfDKey="0"+new Integer(DKeyValByMK.length()/16).toString();
			else{
				lenOfDKey=new String("");
				DKeyValByMK=new String("");
			}
			
			if(indexOfSKey.compareTo("FFFF")!=0)
				
			if(!((indexOfSKey.charAt(1)>='0'&&indexOfSKey.charAt(1)<='3')&&((indexOfSKey.charAt(2)>='0'&&indexOfSKey.charAt(2)<='9')|(indexOfSKey.charAt(2)>='A' && indexOfSKey.charAt(2)<='F'))&&((indexOfSKey.charAt(3)>='0'&&indexOfSKey.charAt(3)<='9')|(indexOfSKey.charAt(3)>='A' && indexOfSKey.charAt(3)<='F'))))
			{throw new Exception("源密钥索引输入错误");}
			
			System.out.print(indexOfSKey.compareTo("FFFF"));
			if(indexOfSKey.compareTo("FFFF")==0)
				lenOfSKey="0"+new Integer(SKeyValByMK.length()/16).toString();
			else{
				lenOfSKey=new String("");
				SKeyValByMK=new String("");
			}
			break;
			
		default:throw new Exception("转换方式输入错误！");
		}
		
		ordercode+=typeOfTranslate;
		ordercode+=indexOfSKey;
		ordercode+=lenOfSKey;
		ordercode+=SKeyValByMK;
		ordercode+=indexOfDKey;
		ordercode+=lenOfDKey;
		ordercode+=DKeyValByMK;
		// The length field is "0" plus the key length in 16-character units: 32 gives "02", 48
		// gives "03".
		ordercode+="0"+new Integer(lenOfPKey/16).toString();
		ordercode+=PKeyVal;
		ordercode+=ifContainChk;
		// The Y/N flag is always sent, but the check value follows only for Y or y.
		if(ifContainChk.equals("Y")||ifContainChk.equals("y"))
		ordercode+=PchkVal;
		
		//发送并获取返回数据包
		byte[] revbuffer=new byte[1024];
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		
		if ("001900".compareTo(new String(revbuffer,0,6))==0){ 
			flag=0;
			// Copies lenOfPKey key bytes, then 22 more into outChkVal. With lenOfPKey 32, bytes 6
			// to 37 go to outKeyVal and 38 to 59 to outChkVal, so outChkVal must hold at least 22
			// bytes.
			for(int i=6;i<6+lenOfPKey+16+6;i++){
				if(i<6+lenOfPKey)
				{outKeyVal[i-6]=revbuffer[i];}
				else
				{outChkVal[i-lenOfPKey-6]=revbuffer[i];}
			}
		}
		else 
		if ("0019".compareTo(new String(revbuffer,0,4))==0){
			flag=Integer.valueOf(new String(revbuffer,4,2));
		}
		else throw new Exception("指令格式错误或加密机不支持本指令");
		
		return flag;
	}

	
	
	
}
