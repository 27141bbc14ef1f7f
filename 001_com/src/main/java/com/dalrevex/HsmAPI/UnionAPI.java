/*
 * Sends key-management requests to a remote security server over the network and parses the
 * replies, using the address, port, timeout and application ID stored at construction.
 * UnionGenerateMac and UnionTransPINFromZPKtoZPK build the whole binary message themselves: a
 * two-byte length prefix, appID, a command string, then tag-plus-length-plus-value fields, sent
 * through unionStr.commWithHSM. The other four methods build a field-count prefix plus fields with
 * UnionStr helpers, send them through a fresh CommWithEsscSvr, and read reply fields back into
 * caller-supplied output arrays. Every method reports failure by throwing, so the int methods only
 * ever return 0.
 */
package com.dalrevex.HsmAPI;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;

public class UnionAPI {
/**
 * Connection settings read by every request method. The constructor sets all four, so the defaults
 * here are always overwritten.
 */
public String hsmip=null;
public int hsmport = 0;
public String appID=null;
public int hsmtimeout = 3;
/**
 * Shared helper used by every method to send raw messages, read reply fields and (in the last
 * method) build fields; the ESSC methods also create local helper instances for building.
 */
UnionStr unionStr=new UnionStr();
public UnionAPI(String ip, int port, int timeout, String app){
	hsmip=ip;
	hsmport=port;
	hsmtimeout=timeout;
	appID=app;
}

/*生成MAC
 * @param fullKeyName 密钥全名，长度大于或等于8个
 * @param macDataLen 数据明文长度，大于等于0
 * @param macData1 需要计算MAC的数据
 * @return MAC
 */
public String UnionGenerateMac(String fullKeyName,int macDataLen,String macData1) throws Exception {
	byte[] macData=macData1.getBytes("ISO-8859-1");//需要计算MAC的数据
	ByteArrayOutputStream bout=new ByteArrayOutputStream();	
	byte[] head=new byte[2];
	String tmp;
	byte[] DigMsg=new byte[20];	
	String outstr;				
	int alllen;
			
	// Only macData's byte count is checked here, not macDataLen against it. The length field below
	// is written from macDataLen while all of macData is written, so callers must pass macDataLen
	// equal to macData's byte count.
	if((fullKeyName.length()<8)||(macDataLen<0)||(macData.length<1)){throw new Exception("参数长度错误.");}
	int len;
	// Total message size. The 25 is the 23 fixed bytes (2 prefix, 7 command, 7 key-field header, 7
	// data-field header) plus two for appID, so the prefix only matches when appID is two
	// characters long. At 1024 or more the data is replaced by a 20-byte digest.
	if (macDataLen>=1024)
		alllen=25+fullKeyName.length()+20;
	else
		alllen=25+fullKeyName.length()+macDataLen;
	// The prefix holds the size excluding its own two bytes, big-endian. Example: a 16-character
	// key and 8 data bytes give alllen 49, so the bytes are 0 and 47.
	Integer h1=new Integer((alllen-2)/256);
	Integer h2=new Integer((alllen-2)%256);
	head[0]=h1.byteValue();
	head[1]=h2.byteValue();
	bout.write(head);
	// The last three digits, 002, match the two fields that follow, as 005 matches five fields in
	// UnionTransPINFromZPKtoZPK.
	tmp=appID+"3021002";
	bout.write(tmp.getBytes());
	len=fullKeyName.length();
	// Key-field header is "00100" plus two decimal digits of the key length. Concatenating
	// byteValue() writes the number as text, so a 12-character key gives "0010012". Keys of 100
	// characters or more would not fit two digits.
	Integer len01=new Integer(len/10);
	Integer len02=new Integer(len%10);
	Integer len03=new Integer(len%10);
	Integer len04=new Integer(len%10);
	tmp="00100" + len01.byteValue() + len02.byteValue();
	bout.write(tmp.getBytes());
	bout.write(fullKeyName.getBytes());
	
	// SHA1Algo replaces DigMsg. Its first 20 bytes are sent with header "0210020" instead of the
	// raw data, and alllen above already counts 20 for this case.
	if(macDataLen>=1024){//达到1024字节时需要进行SHA1摘要运算，发送02100域和摘要
		try{DigMsg=UnionStr.SHA1Algo(macData);}catch(Exception e){throw e;}
		len=20;
		len01=new Integer(len/10);
		len02=new Integer(len%10);
		tmp="02100" + len01.byteValue() + len02.byteValue();
		bout.write(tmp.getBytes());
		bout.write(DigMsg, 0, 20);
	}else{
		len=macDataLen;
		// Each branch keeps the data header at seven characters, "021" plus four length digits, by
		// using fewer literal zeros as the length grows. Example: 8 bytes gives "0210008".
		if(len<100){
			len01=new Integer(len/10);
			len02=new Integer(len%10);
			tmp="02100" + len01.byteValue() + len02.byteValue();
			bout.write(tmp.getBytes());
			bout.write(macData);
		}
		else if((len>=100)&&(len<1000)){
			len01=new Integer(len/100);
			len02=new Integer((len-len01.intValue()*100)/10);
			len03=new Integer((len-len01.intValue()*100)%10);
			tmp="0210" + len01.byteValue() + len02.byteValue() + len03.byteValue();
			bout.write(tmp.getBytes());
			bout.write(macData);
		}	
		else if(len>=1000){		
			len01=new Integer(len/1000);
			len02=new Integer((len-len01.intValue()*1000)/100);
			len03=new Integer((len-len01.intValue()*1000-len02.intValue()*100)/10);
			len04=new Integer(len%10);
			tmp="021" + len01.byteValue() + len02.byteValue() + len03.byteValue() + len04.byteValue();
			bout.write(tmp.getBytes());		
			bout.write(macData);
		}
	}	
	outstr=null;
	// The buffer is turned back into a String with ISO-8859-1, which maps each byte to one char,
	// so the binary length prefix survives.
	try{outstr=unionStr.commWithHSM(new String(bout.toByteArray(),"ISO-8859-1"),hsmip,hsmport,hsmtimeout);}catch(Exception e){throw e;}
	// A reply needs at least 12 characters before position 6 is examined. A '-' there marks an
	// error, and characters 6 to 11 are put into the exception text.
	if(outstr.length()<12){throw new Exception("接收数据失败.");}
	if(outstr.charAt(6)=='-')throw new SocketException("返回错误码："+outstr.substring(6,12));
	if(outstr.length()<22){throw new Exception("接收数据失败.");}
	// The MAC is everything from position 22 onward; shorter successful replies are rejected
	// first.
	return (outstr.substring(22,outstr.length()));
}

/* 从针对Pin的公钥加密密文转换为针对变量的Zpk加密的密文
 * idOfApp:应用在ESSC中的标识
 * pinBlockByPK:PAN基础上的Pin Block密文(针对 公钥RSA Key)
 * zpkName:ZPK key 的真实密钥名
 * accNo:参与密文计算的帐号
 * outputs:
 * pinBlockByZPK:pinBlock在ZPK下的密文
 * variableLen:返回产生的随机密钥变量的长度
 * variable:出现的随机密钥变量的密文
 */	
public int  UnionDerivePinBlockFromPinByPKJSZX(String idOfApp, String pinBlockByPK, String zpkName, 
		String accNo, byte[] pinBlockByZPK, int[] variableLen, byte[] variable) throws Exception	{
	// Only empty strings are rejected; a null argument throws NullPointerException at length().
	if(idOfApp.length()==0||pinBlockByPK.length()==0||zpkName.length()==0||accNo.length()==0){
		throw new Exception("in UnionDerivePinBlockFromPinByPKWithVariable:: parameter error!");
	}
	UnionStr unionHelp=new UnionStr();
	EsscFldTagDef esscFldCode=new EsscFldTagDef();
	String strEsscFldPackage=null;
	String head = "295";//交易码
	int esscPackageBufLen = 0;
	// The 4 is the count of fields appended below. esscPackageBufLen adds 3 for this prefix and
	// then each field's length, so it always equals strEsscPackageBuf's length.
	String strEsscPackageBuf = unionHelp.printCStyle(3, 4);//前三位是域个数
	esscPackageBufLen += 3;
	// APP ID
	strEsscFldPackage = unionHelp.UnionPutFldIntoStr( esscFldCode.conEsscFldIDOfApp,
                  idOfApp, idOfApp.length());
	if (strEsscFldPackage.length()==0) {
		throw new Exception("in ChangeCharPinByPkToCharPinByZpk:: unionHelp.UnionPutFldIntoStr for "
				+ "conEsscFldIDOfApp!\n");
	}
	esscPackageBufLen += strEsscFldPackage.length();
	strEsscPackageBuf += strEsscFldPackage;
	// 公钥加密的PIN BLOCK
	strEsscFldPackage = unionHelp.UnionPutFldIntoStr( esscFldCode.conEsscFldPinByRsaPK,
            pinBlockByPK, pinBlockByPK.length());
	if (strEsscFldPackage.length()==0) {
		throw new Exception("in ChangeCharPinByPkToCharPinByZpk:: unionHelp.UnionPutFldIntoStr for "
				+ "conEsscFldPinByRsaPK!\n");
	}
	esscPackageBufLen += strEsscFldPackage.length();
	strEsscPackageBuf += strEsscFldPackage;
	// ZPK名
	strEsscFldPackage = unionHelp.UnionPutFldIntoStr( esscFldCode.conEsscFldKeyName,
             zpkName, zpkName.length());
	if (strEsscFldPackage.length()==0) {
	throw new Exception("in ChangeCharPinByPkToCharPinByZpk:: unionHelp.UnionPutFldIntoStr for "
				+ "conEsscFldKeyName!\n");
	}
	esscPackageBufLen += strEsscFldPackage.length();
	strEsscPackageBuf += strEsscFldPackage;
	// 帐号
	strEsscFldPackage = unionHelp.UnionPutFldIntoStr( esscFldCode.conEsscFldAccNo,
             accNo, accNo.length());
	if (strEsscFldPackage.length()==0) {
		throw new Exception("in ChangeCharPinByPkToCharPinByZpk:: unionHelp.UnionPutFldIntoStr for "
				+ "conEsscFldAccNo!\n");
	}
	esscPackageBufLen += strEsscFldPackage.length();
	strEsscPackageBuf += strEsscFldPackage;
	
	CommWithEsscSvr commWithEsscSvr;
	commWithEsscSvr = new CommWithEsscSvr(hsmip, hsmport, hsmtimeout, appID);
	// A negative result means communication failed. Otherwise ret is passed as the reply length to
	// each field read, and the fields come from commWithEsscSvr.returnPackage.
	int ret=commWithEsscSvr.UnionCommWithEsscSvr(head, strEsscPackageBuf, esscPackageBufLen);
	if(ret<0){
		throw new Exception("in UnionGenCharPinBolck :: UnionCommWithEsscSvr return result < 0!");		
	}
	String tmpStr=null;
	tmpStr=unionStr.UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, 
			esscFldCode.conEsscFldEncryptedPinByZPK2);
	byte [] tt= tmpStr.getBytes("ISO-8859-1");
	// The output arrays are owned by the caller and must be at least as long as the reply field,
	// or arraycopy throws ArrayIndexOutOfBoundsException.
	System.arraycopy(tt, 0, pinBlockByZPK, 0, tt.length);

	tmpStr=unionStr.UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, 
				esscFldCode.conEsscFldLenOfUniqueID);
	// The length is carried as decimal text. A non-numeric field throws NumberFormatException, and
	// only element 0 of variableLen is set.
	variableLen[0] = Integer.parseInt(tmpStr);
	
	tmpStr=unionStr.UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, 
			esscFldCode.conEsscFldUniqueID);
	// Unlike UnionDerivePinBlockFromPinByPKWithVariable, the value goes through aschex_to_bcdhex
	// before copying, so variable receives converted bytes rather than the field's characters.
	tt=unionStr.aschex_to_bcdhex(tmpStr);
	System.arraycopy(tt, 0, variable, 0, tt.length);
	
	return 0;	
}


/* 从针对Pin的公钥加密密文转换为针对变量的Zpk加密的密文
 * idOfApp:应用在ESSC中的标识
 * pinBlockByPK:PAN基础上的Pin Block密文(针对 公钥RSA Key)
 * zpkName:ZPK key 的真实密钥名
 * accNo:参与密文计算的帐号
 * outputs:
 * pinBlockByZPK:pinBlock在ZPK下的密文
 * variableLen:返回产生的随机密钥变量的长度
 * variable:出现的随机密钥变量的密文
 */	
public int  UnionDerivePinBlockFromPinByPKWithVariable(String idOfApp, String pinBlockByPK, String zpkName, 
		String accNo, byte[] pinBlockByZPK, int[] variableLen, byte[] variable) throws Exception	{
	if(idOfApp.length()==0||pinBlockByPK.length()==0||zpkName.length()==0||accNo.length()==0){
		throw new Exception("in UnionDerivePinBlockFromPinByPKWithVariable:: parameter error!");
	}
	UnionStr unionHelp=new UnionStr();
	EsscFldTagDef esscFldCode=new EsscFldTagDef();
	String strEsscFldPackage=null;
	// Same request as UnionDerivePinBlockFromPinByPKJSZX, but with command 519. The reply is read
	// from the EncryptedPinByZPK, LenOfUniqueID2 and UniqueID2 fields, and the variable is copied
	// as text.
	String head = "519";//交易码
	int esscPackageBufLen = 0;
	String strEsscPackageBuf = unionHelp.printCStyle(3, 4);//前三位是域个数
	esscPackageBufLen += 3;
	// APP ID
	strEsscFldPackage = unionHelp.UnionPutFldIntoStr( esscFldCode.conEsscFldIDOfApp,
                  idOfApp, idOfApp.length());
	if (strEsscFldPackage.length()==0) {
		throw new Exception("in ChangeCharPinByPkToCharPinByZpk:: unionHelp.UnionPutFldIntoStr for "
				+ "conEsscFldIDOfApp!\n");
	}
	esscPackageBufLen += strEsscFldPackage.length();
	strEsscPackageBuf += strEsscFldPackage;
	// 公钥加密的PIN BLOCK
	strEsscFldPackage = unionHelp.UnionPutFldIntoStr( esscFldCode.conEsscFldPinByRsaPK,
            pinBlockByPK, pinBlockByPK.length());
	if (strEsscFldPackage.length()==0) {
		throw new Exception("in ChangeCharPinByPkToCharPinByZpk:: unionHelp.UnionPutFldIntoStr for "
				+ "conEsscFldPinByRsaPK!\n");
	}
	esscPackageBufLen += strEsscFldPackage.length();
	strEsscPackageBuf += strEsscFldPackage;
	// ZPK名
	strEsscFldPackage = unionHelp.UnionPutFldIntoStr( esscFldCode.conEsscFldKeyName,
             zpkName, zpkName.length());
	if (strEsscFldPackage.length()==0) {
	throw new Exception("in ChangeCharPinByPkToCharPinByZpk:: unionHelp.UnionPutFldIntoStr for "
				+ "conEsscFldKeyName!\n");
	}
	esscPackageBufLen += strEsscFldPackage.length();
	strEsscPackageBuf += strEsscFldPackage;
	// 帐号
	strEsscFldPackage = unionHelp.UnionPutFldIntoStr( esscFldCode.conEsscFldAccNo,
             accNo, accNo.length());
	if (strEsscFldPackage.length()==0) {
		throw new Exception("in ChangeCharPinByPkToCharPinByZpk:: unionHelp.UnionPutFldIntoStr for "
				+ "conEsscFldAccNo!\n");
	}
	esscPackageBufLen += strEsscFldPackage.length();
	strEsscPackageBuf += strEsscFldPackage;
	
	CommWithEsscSvr commWithEsscSvr;
	commWithEsscSvr = new CommWithEsscSvr(hsmip, hsmport, hsmtimeout, appID);
	int ret=commWithEsscSvr.UnionCommWithEsscSvr(head, strEsscPackageBuf, esscPackageBufLen);
	if(ret<0){
		throw new Exception("in UnionGenCharPinBolck :: UnionCommWithEsscSvr return result < 0!");		
	}
	String tmpStr=null;
	tmpStr=unionStr.UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, 
			esscFldCode.conEsscFldEncryptedPinByZPK);
	byte [] tt= tmpStr.getBytes("ISO-8859-1");
	System.arraycopy(tt, 0, pinBlockByZPK, 0, tt.length);

	tmpStr=unionStr.UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, 
				esscFldCode.conEsscFldLenOfUniqueID2);
	variableLen[0] = Integer.parseInt(tmpStr);
	
	tmpStr=unionStr.UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, 
			esscFldCode.conEsscFldUniqueID2);
	// Copied as ISO-8859-1 bytes, one per character, with no conversion.
	tt= tmpStr.getBytes("ISO-8859-1");
	System.arraycopy(tt, 0, variable, 0, tt.length);
	
	return 0;	
}

/* 用PVK和ZPK生成字符PIN
 * charPinLen PIN长度
 * pvkName PVK key 的真实密钥名
 * zpkName ZPK key 的真实密钥名
 * accNo 参与密文计算的帐号，长度13到19位
 * Outputs:
 * pinOffset PIN偏移量
 * pinBlock 密码块(这里是用ZPK加密后得到的PIN BLOCK)
 */
public int UnionGenCharPinWith2Keys(int charPinLen,String pvkName,String zpkName,
String accNo,byte[] pinOffset,byte[] pinBlock) throws Exception {
	// PIN length must be 4 to 20 and the account 13 to 19 characters; key names only need to be
	// non-empty.
	if((pvkName.length()==0)||(charPinLen>20)||(charPinLen<4)||(zpkName.length()==0)||(accNo.length()<13)||(accNo.length()>19)){
		throw new Exception("in UnionGenCharPinWith2Keys :: wrong parameter !\n");
	}
	
	// 请求信息
	String packageBuf = unionStr.printCStyle( 3, 6 );		// 前三位是域个数
	String packageBufFld;
	// Starts at 3 for the field-count prefix built from printCStyle(3, 6), which counts the six
	// fields appended below.
	int offset=3;
	EsscFldTagDef fldTag=new EsscFldTagDef();

	// 设置PIN长度
	String tmp = String.valueOf(charPinLen);	
	// The PIN length is sent as decimal text, e.g. 6 becomes "6" with length 1.
	packageBufFld=unionStr.UnionPutFldIntoStr(fldTag.conEsscFldForPinLength,tmp, tmp.length());
	if(packageBufFld.length()==0){
		throw new Exception("in UnionGenCharPinWith2Keys :: UnionPutFldIntoStr for conEsscFldForPinLength!\n");
	}
	offset+=packageBufFld.length();
	packageBuf+=packageBufFld; 

	// PVK名
	packageBufFld=unionStr.UnionPutFldIntoStr( fldTag.conEsscFldFirstWKName,pvkName, pvkName.length() );
	if(packageBufFld.length()==0){
		throw new Exception("in UnionGenCharPinWith2Keys :: UnionPutFldIntoStr for conEsscFldFirstWKName!\n");
	}
	offset+=packageBufFld.length();
	packageBuf+=packageBufFld;
     
	// ZPK名
	packageBufFld=unionStr.UnionPutFldIntoStr( fldTag.conEsscFldSecondWKName,zpkName, zpkName.length() );
	if(packageBufFld.length()==0){
		throw new Exception("in UnionGenCharPinWith2Keys :: UnionPutFldIntoStr for conEsscFldSecondWKName!\n");
	}
	offset+=packageBufFld.length();
	packageBuf+=packageBufFld;

	// PAN长度
	int accNoLen=accNo.length();
	// Sends the account length as text, e.g. a 16-digit account gives "16", ahead of the account
	// itself.
	tmp = String.valueOf(accNoLen);
	packageBufFld=unionStr.UnionPutFldIntoStr(fldTag.conEsscFldAccNoLen, tmp, tmp.length());
	if(packageBufFld.length()==0){
		throw new Exception("in UnionGenCharPinWith2Keys :: UnionPutFldIntoStr for conEsscFldForPinLength!\n");
	}
	offset+=packageBufFld.length();
	packageBuf+=packageBufFld; 

	// PAN
	packageBufFld=unionStr.UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
	if(packageBufFld.length()==0){
		throw new Exception("in UnionGenCharPinWith2Keys :: UnionPutFldIntoStr for conEsscFldAccNo!\n");
	}
	offset+=packageBufFld.length();
	packageBuf+=packageBufFld; 


	// 密钥标识固定为03
	String keyFlag = "03";
	// The key-type flag is always sent as "03" whatever the inputs.
	packageBufFld=unionStr.UnionPutFldIntoStr(fldTag.conEsscFldKeyTypeFlag,keyFlag, keyFlag.length());
	if(packageBufFld.length()==0){
		throw new Exception("in UnionGenCharPinWith2Keys :: UnionPutFldIntoStr for conEsscFldAccNo!\n");
	}
	offset+=packageBufFld.length();
	packageBuf+=packageBufFld; 
	

	CommWithEsscSvr commWithEsscSvr;
	commWithEsscSvr=new CommWithEsscSvr(hsmip,hsmport,hsmtimeout, appID);

	// Command 521. offset is passed as the request length and by now equals packageBuf's length.
	int ret=commWithEsscSvr.UnionCommWithEsscSvr("521",packageBuf, offset);
	if(ret<0){
		throw new Exception("in UnionGenCharPinWith2Keys :: UnionCommWithEsscSvr return result < 0!");		
	}

	String tmpStr=null;
	// The ZPK-encrypted PIN block goes to pinBlock and the offset field to pinOffset, each copied
	// as one byte per character.
	tmpStr=unionStr.UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, fldTag.conEsscFldEncryptedPinByZPK);
	byte [] tt= tmpStr.getBytes("ISO-8859-1");
	System.arraycopy(tt, 0, pinBlock, 0, tt.length);

	tmpStr=unionStr.UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, fldTag.conEsscFldPinOffset);
	tt= tmpStr.getBytes("ISO-8859-1");
	System.arraycopy(tt, 0, pinOffset, 0, tt.length);	
	
	return 0;
}

/* 把源ZPK加密的PIN Block转换成目标ZPK加密的PIN Block
 * sourceZPKName 源ZPK名
 * targetZPKName 目标ZPK名
 * pinBlockBySourceZpk 源ZPK加密的PIN Block
 * sourceAccNo 帐号，长度13到19位
 * Outputs:
 * pinBlockByTargetZPK 目标ZPK加密的PIN Block
 */
public int UnionTransCharPinFromAnsiTo48(String sourceZPKName, String targetZPKName,
String pinBlockBySourceZpk,String sourceAccNo,byte[] pinBlockByTargetZPK) throws Exception {
	// The PIN block only needs to be non-empty here, while the account must be 13 to 19
	// characters.
	if((sourceZPKName.length()==0)||(targetZPKName.length()==0)||(pinBlockBySourceZpk.length()==0)
	||(sourceAccNo.length()>19)||(sourceAccNo.length()<13)){
		throw new Exception("in UnionTransCharPinFromAnsiTo48 :: wrong parameter !\n");
	}
	
	// 请求信息
	String packageBuf = unionStr.printCStyle( 3, 5 );		// 前三位是域个数
	String packageBufFld;
	// The 3 counts the field-count prefix from printCStyle(3, 5), which matches the five fields
	// appended.
	int offset=3;
	EsscFldTagDef fldTag=new EsscFldTagDef();

	// 源ZPK名
	packageBufFld=unionStr.UnionPutFldIntoStr( fldTag.conEsscFldKeyName,sourceZPKName, sourceZPKName.length() );
	if(packageBufFld.length()==0){
		throw new Exception("in UnionTransCharPinFromAnsiTo48 :: UnionPutFldIntoStr for conEsscFldForPinLength!\n");
	}
	offset+=packageBufFld.length();
	packageBuf+=packageBufFld; 
 
	// 目标ZPK名
	packageBufFld=unionStr.UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName, targetZPKName, targetZPKName.length() );
	// The target key goes in the second-key-name tag, and the source PIN block is sent in the same
	// EncryptedPinByZPK tag that other methods read from replies.
	if(packageBufFld.length()==0){
		throw new Exception("in UnionTransCharPinFromAnsiTo48 :: UnionPutFldIntoStr for conEsscFldSecondWKName!\n");
	}
	offset+=packageBufFld.length();
	packageBuf+=packageBufFld; 

	// PIN BLOCK
	packageBufFld=unionStr.UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK,pinBlockBySourceZpk, pinBlockBySourceZpk.length() );
	if(packageBufFld.length()==0){
		throw new Exception("in UnionTransCharPinFromAnsiTo48 :: UnionPutFldIntoStr for conEsscFldSecondWKName!\n");
	}
	offset+=packageBufFld.length();
	packageBuf+=packageBufFld; 


	// PAN
	packageBufFld=unionStr.UnionPutFldIntoStr(fldTag.conEsscFldAccNo,sourceAccNo,sourceAccNo.length());
	if(packageBufFld.length()==0){
		throw new Exception("in UnionTransCharPinFromAnsiTo48 :: UnionPutFldIntoStr for conEsscFldSecondWKName!\n");
	}
	offset+=packageBufFld.length();
	packageBuf+=packageBufFld; 

	// 目标帐号与源帐号相同
	String targetAccNo = sourceAccNo ;
	// The second account field repeats the source account, so both accounts in the request are
	// identical.
	packageBufFld=unionStr.UnionPutFldIntoStr(fldTag.conEsscFldAccNo2,targetAccNo,targetAccNo.length());
	if(packageBufFld.length()==0){
		throw new Exception("in UnionTransCharPinFromAnsiTo48 :: UnionPutFldIntoStr for conEsscFldSecondWKName!\n");
	}
	offset+=packageBufFld.length();
	packageBuf+=packageBufFld; 

	CommWithEsscSvr commWithEsscSvr;
	commWithEsscSvr=new CommWithEsscSvr(hsmip,hsmport,hsmtimeout, appID);

	// Command 299; the converted block is read from the EncryptedPinByZPK2 field.
	int ret=commWithEsscSvr.UnionCommWithEsscSvr( "299",packageBuf, offset);
	if(ret<0){
		throw new Exception("in UnionTransCharPinFromAnsiTo48 :: UnionCommWithEsscSvr return result < 0!");		
	}
	String tmpStr=null;
	tmpStr=unionStr.UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, fldTag.conEsscFldEncryptedPinByZPK2);
	byte [] tt= tmpStr.getBytes("ISO-8859-1");
	System.arraycopy(tt, 0, pinBlockByTargetZPK, 0, tt.length);

	return 0;
}

/*将一个ZPK加密的PIN Block密文，转换成另一个ZPK加密的PIN Block密文。
*sourceZPKName:源PIN Block的ZPK加密密钥
*targetZPKName:目标ZPK加密密钥
*sourcePinBlock:源PIN Block密文
*sourceAccNo:源帐号
*targetAccNo:目标帐号
*returns : PinBlock
*/
public String UnionTransPINFromZPKtoZPK(String sourceZPKName,String targetZPKName,String sourcePinBlock,
		String sourceAccNo,String targetAccNo) throws Exception
{
	String buf = null;
	byte[] head=new byte[2];
	String outstr;				
	int alllen;
			
	// The source PIN block must be exactly 16 characters, key names at least 8 and accounts at
	// least 12.
	if((sourceZPKName.length()<8)||(targetZPKName.length()<8)||(sourcePinBlock.length()!=16)
			||(sourceAccNo.length()<12)||(targetAccNo.length()<12)){
		// The five lengths are printed as one run of digits with no separators, e.g. "
		// 16161616..." for 16-character inputs.
		System.out.println("  "+sourceZPKName.length()+targetZPKName.length()+
			   sourcePinBlock.length()+sourceAccNo.length()+
			   targetAccNo.length());
		throw new Exception("参数长度错误.");}
	int len;
	// The 46 is the 44 fixed bytes (2 prefix, 7 for "3101005", 35 for five 7-character field
	// headers) plus two for appID. The prefix is alllen-2, split into high and low bytes as in
	// UnionGenerateMac.
	alllen=46+sourceZPKName.length()+targetZPKName.length()+sourcePinBlock.length()+sourceAccNo.length()+targetAccNo.length();
	Integer h1=new Integer((alllen-2)/256);
	Integer h2=new Integer((alllen-2)%256);
	head[0]=h1.byteValue();
	head[1]=h2.byteValue();
	// ISO-8859-1 turns each prefix byte into exactly one char, so the String sent keeps the binary
	// length.
	buf = new String(head, "ISO-8859-1");
	// "005" matches the five fields appended below.
	buf = buf + appID + "3101" + "005";
	// 源ZPK名
	len=sourceZPKName.length();
	Integer len01=new Integer(len/10);
	Integer len02=new Integer(len%10);
	// Each field is a three-digit tag, "00", two length digits and the value. Example: a
	// 16-character key gives "0010016" followed by the key.
	buf = buf + "00100" + len01.byteValue() + len02.byteValue() + sourceZPKName;
	
	len=targetZPKName.length();
	len01=new Integer(len/10);
	len02=new Integer(len%10);
	buf = buf + "00200" + len01.byteValue() + len02.byteValue() + targetZPKName;
	
	len=sourcePinBlock.length();
	len01=new Integer(len/10);
	len02=new Integer(len%10);
	buf = buf + "03300" + len01.byteValue() + len02.byteValue() + sourcePinBlock;
	
	len=sourceAccNo.length();
	len01=new Integer(len/10);
	len02=new Integer(len%10);
	buf = buf + "04100" + len01.byteValue() + len02.byteValue() + sourceAccNo;
	
	len=targetAccNo.length();
	len01=new Integer(len/10);
	len02=new Integer(len%10);
	buf = buf + "04200" + len01.byteValue() + len02.byteValue() + targetAccNo;
	
	outstr=null;
	// Reply handling matches UnionGenerateMac: an error code at positions 6 to 11 when position 6
	// is '-', otherwise the new PIN block from position 22 on.
	try{outstr=unionStr.commWithHSM(buf,hsmip,hsmport,hsmtimeout);}catch(SocketException e){throw e;}
	if(outstr.length()<12){throw new Exception("接收数据失败.");}
	if(outstr.charAt(6)=='-')throw new SocketException("返回错误码："+outstr.substring(6,12));
	if(outstr.length()<22){throw new Exception("接收数据失败.");}
	return (outstr.substring(22,outstr.length()));	
}
}
