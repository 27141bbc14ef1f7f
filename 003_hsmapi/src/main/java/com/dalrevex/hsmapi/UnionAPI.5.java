package com.dalrevex.hsmapi;

/**
 * Builds each HSM command by joining fixed-width fields with no separators and reads the reply by
 * position. Each method returns 0 on success or the two-digit code the HSM sends back, and throws
 * if the reply lacks the expected response code.
 */
public class UnionAPI {

	/*--------------------------------------------------------------------
		在mk加密下生成国密mac
	--------------------------------------------------------------------*/
	public int union_syj1001_genMac_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,
										   String typeOfAlgo, String indexOfKey, String keyValByMK, String iniVec, int lenOfMacData, String macData, byte[] mac) throws Exception {
		int flag = -1;
		String ordercode = "S030";
		ordercode += typeOfAlgo;
		String lenofindex ="";
		// indexOfKey needs at least four characters. The first is not examined, the second must be
		// 0-3, and the third and fourth must be uppercase hex digits. Anything else is accepted
		// only as "FFFF", meaning the key value itself follows.
		if((indexOfKey.charAt(1)>='0' && indexOfKey.charAt(1)<='3') &&   //索引号
				((indexOfKey.charAt(2)>='0'&&indexOfKey.charAt(2)<='9') || (indexOfKey.charAt(2)>='A' && indexOfKey.charAt(2)<='F'))
				&&((indexOfKey.charAt(3)>='0' && indexOfKey.charAt(3)<='9')||(indexOfKey.charAt(3)>='A' && indexOfKey.charAt(3)<='F'))){
			ordercode += indexOfKey;
		}else if("FFFF".compareTo(indexOfKey)==0 && keyValByMK.length()==32){  //密钥值
			ordercode += indexOfKey;
			// Key length in 16-character units, sent as two digits: a 32-character key gives "02".
			lenofindex = "0"+new Integer(keyValByMK.length()/16).toString();
			ordercode += lenofindex;
			ordercode += keyValByMK;
		}else{
			throw new Exception("输入的索引号错误");
		}
		if(iniVec.length()!=32){                                             //初始向量
			throw new Exception("输入的初始向量错误");
		}
		ordercode += iniVec;
		// Data length is counted in hex characters and must be a multiple of 16. The command
		// carries the byte count, half that number.
		int ispurpose = lenOfMacData%16;                          //被加密数据长度
		if(ispurpose!=0)
		{
			throw new Exception("输入的数据长度错误");
		}
		// Byte count zero-padded to four digits, so 64 characters give "0032". 20000 or more
		// characters would need five digits and are refused.
		String lenOfSData = new Integer(lenOfMacData/2).toString();
		switch (lenOfSData.length()) {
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
		union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer); //将数据发送加密机
		// The full six-character success code is tested first, so the next branch never returns 0.
		// The MAC is the 32 bytes after the header, so mac must hold at least 32.
		if("S03100".compareTo(new String(revbuffer,0,6))==0)
		{
			for(int i=0;i<32;i++)
			{
				mac[i] = revbuffer[i+6];
			}
			flag = 0;
			return flag;
		}
		if("S031".compareTo(new String(revbuffer,0,4))==0)
		{
			// A non-numeric code here makes Integer.valueOf throw NumberFormatException.
			flag = Integer.valueOf(new String(revbuffer,4, 2));
			return flag;
		}
		else
			throw new Exception("指令格式错误或加密机不支持本指令");
	}

	/*--------------------------------------------------------------------
		验证mac
	--------------------------------------------------------------------*/
	public int union_syj1001_verifyMac(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,
									  String typeOfAlgo, String indexOfKey, String keyValByMK, String iniVec,
									  int lenOfMac, String mac, int lenOfMacData, String macData) throws Exception {
		int flag = -1;
		String ordercode = "0032";
		ordercode += typeOfAlgo;
		String lenofindex ="";
		if((indexOfKey.charAt(1)>='0' && indexOfKey.charAt(1)<='3') &&   //索引号
				((indexOfKey.charAt(2)>='0'&&indexOfKey.charAt(2)<='9') || (indexOfKey.charAt(2)>='A' && indexOfKey.charAt(2)<='F'))
				&&((indexOfKey.charAt(3)>='0' && indexOfKey.charAt(3)<='9')||(indexOfKey.charAt(3)>='A' && indexOfKey.charAt(3)<='F'))){
			ordercode += indexOfKey;
		}else if("FFFF".compareTo(indexOfKey)==0){  //密钥值

			ordercode += indexOfKey;
			lenofindex = "0"+new Integer(keyValByMK.length()/16).toString();
			ordercode += lenofindex;
			ordercode += keyValByMK;
		}else{
			throw new Exception("输入的索引号错误");
		}
		// Unlike the SM1 variant, this command takes a 16-character vector and data in multiples
		// of 8.
		if(iniVec.length()!=16){
			throw new Exception("输入的初始向量错误");
		}
		ordercode += iniVec;
		// MAC length is in hex characters, 16 to 64, and is sent as a two-digit byte count: 16
		// gives "08" and 64 gives "32".
		if(lenOfMac<16||lenOfMac>64){
			throw new Exception("输入的mac有效验证长度错误");
		}
		String slenOfMac = new Integer(lenOfMac/2).toString();
		switch (slenOfMac.length()) {
			case 1:
				slenOfMac = "0" + slenOfMac;
				break;
			case 2:
				break;
			default:
				throw new Exception("输入的mac有效验证长度错误");
		}
		ordercode += slenOfMac;
		ordercode += mac;
		int ispurpose = lenOfMacData%8;
		if(ispurpose!=0)
		{
			throw new Exception("输入的数据长度错误");
		}
		String lenOfSData = new Integer(lenOfMacData/2).toString();
		switch (lenOfSData.length()) {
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
		union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer); //将数据发送加密机
		if("003300".compareTo(new String(revbuffer,0,6))==0){
			flag = 0;
			return flag;
		}
		if("0033".compareTo(new String(revbuffer,0,4))==0){
			flag = Integer.valueOf(new String(revbuffer,4, 2));
		}
		else
			throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
	}

	/*--------------------------------------------------------------------
		验证国密mac
	--------------------------------------------------------------------*/
	public int union_syj1001_verifyMac_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,
										 String typeOfAlgo, String indexOfKey, String keyValByMK, String iniVec,
										 int lenOfMac, String mac, int lenOfMacData, String macData) throws Exception {
		int flag = -1;
		String ordercode = "S032";
		ordercode += typeOfAlgo;
		String lenofindex ="";
		if((indexOfKey.charAt(1)>='0' && indexOfKey.charAt(1)<='3') &&   //索引号
				((indexOfKey.charAt(2)>='0'&&indexOfKey.charAt(2)<='9') || (indexOfKey.charAt(2)>='A' && indexOfKey.charAt(2)<='F'))
				&&((indexOfKey.charAt(3)>='0' && indexOfKey.charAt(3)<='9')||(indexOfKey.charAt(3)>='A' && indexOfKey.charAt(3)<='F'))){
			ordercode += indexOfKey;
		}else if("FFFF".compareTo(indexOfKey)==0){  //密钥值

			ordercode += indexOfKey;
			lenofindex = "0"+new Integer(keyValByMK.length()/16).toString();
			ordercode += lenofindex;
			ordercode += keyValByMK;
		}else{
			throw new Exception("输入的索引号错误");
		}
		// SM1 verification takes a 32-character vector and data in multiples of 16.
		if(iniVec.length()!=32){
			throw new Exception("输入的初始向量错误");
		}
		ordercode += iniVec;                                  //初始向量
		if(lenOfMac<16||lenOfMac>64){
			throw new Exception("输入的mac有效验证长度错误");
		}
		String slenOfMac = new Integer(lenOfMac/2).toString();
		switch (slenOfMac.length()) {
			case 1:
				slenOfMac = "0" + slenOfMac;
				break;
			case 2:
				break;
			default:
				throw new Exception("输入的mac有效验证长度错误");
		}
		ordercode += slenOfMac;
		ordercode += mac;
		int ispurpose = lenOfMacData%16;
		if(ispurpose!=0)
		{
			throw new Exception("输入的数据长度错误");
		}
		String lenOfSData = new Integer(lenOfMacData/2).toString();
		switch (lenOfSData.length()) {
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
		union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer); //将数据发送加密机
		if("S03300".compareTo(new String(revbuffer,0,6))==0){
			flag = 0;
			return flag;
		}
		if("S033".compareTo(new String(revbuffer,0,4))==0){
			flag = Integer.valueOf(new String(revbuffer,4, 2));
		}
		else
			throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
	}

	/*--------------------------------------------------------------------
		利用mk生成密钥加密pin
	--------------------------------------------------------------------*/
	public int union_syj1001_enctyptPin(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,
									   String indexOfKey,String keyValByMK,String formatOfPinBlock,String clearPin, String accNo, byte[] pinByKEK) throws Exception{
		int flag = -1;
		String ordercode = "0020";
		String lenofindex ="";
		if((indexOfKey.charAt(1)>='0' && indexOfKey.charAt(1)<='3') &&   //索引号
				((indexOfKey.charAt(2)>='0'&&indexOfKey.charAt(2)<='9') || (indexOfKey.charAt(2)>='A' && indexOfKey.charAt(2)<='F'))
				&&((indexOfKey.charAt(3)>='0' && indexOfKey.charAt(3)<='9')||(indexOfKey.charAt(3)>='A' && indexOfKey.charAt(3)<='F'))){
			ordercode += indexOfKey;
		}else if("FFFF".compareTo(indexOfKey)==0){  //密钥值
			ordercode += indexOfKey;
			lenofindex = "0"+new Integer(keyValByMK.length()/16).toString();
			ordercode += lenofindex;
			ordercode += keyValByMK;
		}else{
			throw new Exception("输入的索引号错误");
		}
		ordercode += formatOfPinBlock;                   //pin格式
		// The PIN is padded with 'F' (0x46) to 12 characters, so "123456" becomes "123456FFFFFF"
		// and an empty PIN becomes all 'F'.
		if(clearPin.length()>12){
			throw new Exception("输入的pin明文长度错误");
		}
		// 用'F'将pin明文补足12位
		byte[] fbuf = new byte[12];
		for(int count =0;count<12;count++)
			fbuf[count] = 0x46;
		String endF = new String(fbuf,0,12-clearPin.length());
		clearPin = clearPin+endF;
		// The account number must be exactly 12 characters. It is checked before anything is sent.
		if(accNo.length()!=12){
			throw new Exception("输入的pin明文长度错误");
		}
		ordercode += clearPin;
		ordercode +=accNo;

		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer); //将数据发送加密机

		// The encrypted PIN block is the 16 bytes after the six-character header, so pinByKEK must
		// hold at least 16.
		if("002100".compareTo(new String(revbuffer,0,6))==0)
		{
			for(int i=0;i<16;i++)
			{
				pinByKEK[i] = revbuffer[i+6];
			}
			flag = 0;
		}
		else if("0021".compareTo(new String(revbuffer,0,4))==0){
			flag = Integer.valueOf(new String(revbuffer,4, 2));
		}
		else
			throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
	}

	/*--------------------------------------------------------------------
		利用mk生成国密密钥加密pin
	--------------------------------------------------------------------*/
	public int union_syj1001_enctyptPin_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,
											String indexOfKey,String keyValByMK,String formatOfPinBlock,String clearPin, String accNo, byte[] pinByKEK) throws Exception{
		int flag = -1;
		String ordercode = "S020";
		String lenofindex ="";
		if((indexOfKey.charAt(1)>='0' && indexOfKey.charAt(1)<='3') &&   //索引号
				((indexOfKey.charAt(2)>='0'&&indexOfKey.charAt(2)<='9') || (indexOfKey.charAt(2)>='A' && indexOfKey.charAt(2)<='F'))
				&&((indexOfKey.charAt(3)>='0' && indexOfKey.charAt(3)<='9')||(indexOfKey.charAt(3)>='A' && indexOfKey.charAt(3)<='F'))){
			ordercode += indexOfKey;
		}else if("FFFF".compareTo(indexOfKey)==0 && keyValByMK.length()==32){  //密钥值
			ordercode += indexOfKey;
			lenofindex = "0"+new Integer(keyValByMK.length()/16).toString();
			ordercode += lenofindex;
			ordercode += keyValByMK;
		}else{
			throw new Exception("输入的索引号错误");
		}
		ordercode += formatOfPinBlock;                   //pin格式
		if(clearPin.length()>12){
			throw new Exception("输入的pin明文长度错误");
		}
		// 用'F'将pin明文补足12位
		byte[] fbuf = new byte[12];
		for(int count =0;count<12;count++)
			fbuf[count] = 0x46;
		String endF = new String(fbuf,0,12-clearPin.length());
		clearPin = clearPin+endF;
		if(accNo.length()!=12){
			throw new Exception("输入的pin明文长度错误");
		}
		ordercode += clearPin;
		ordercode +=accNo;

		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer); //将数据发送加密机
		if("S02100".compareTo(new String(revbuffer,0,6))==0)
		{
			for(int i=0;i<16;i++)
			{
				pinByKEK[i] = revbuffer[i+6];
			}
			flag = 0;
			return flag;
		}
		if("S021".compareTo(new String(revbuffer,0,4))==0)
		{
			flag = Integer.valueOf(new String(revbuffer,4, 2));
			return flag;
		}
		else
			throw new Exception("指令格式错误或加密机不支持本指令");
	}
}
