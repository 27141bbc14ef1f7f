package com.dalrevex.hsmapi;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

public class UnionAPI {
	private SocketIO hsm;

	/**
	 * 功能：根据输入的参数连接密码机
	 * 入口：
	 * hsmIp		密码机IP地址
	 * hsmPort		密码机端口
	 * timeout		超时时间
	 * isCfg		是否采用配置文件 0：否 1：是
	 * 配置文件格式：密码机IP，第一行；密码机端口，第二行；超时时间，第三行
	 * 返回值：
	 * 0			连接成功
	 * 其他			连接失败
	 */
	public int union_syj1001_connect(String hsmIp, int hsmPort, int timeout, int isCfg)
	throws Exception{
		// Only isCfg == 1 reads ipdefault.ini from the working directory. Any other value uses the
		// arguments as given.
		if (isCfg == 1) {
		       //需要读取配置文件
	        RandomAccessFile raf = null;
	        String fileName = null;
	        String filePath = "";
	        fileName = filePath + "ipdefault.ini";
	        try {
	            File iniFile = new File(fileName);
	            if (iniFile.exists() && iniFile.isFile() && iniFile.canRead()) {
	                raf = new RandomAccessFile(iniFile, "r");
	                // An empty file is skipped, and the passed-in values are kept.
	                if (raf.getFilePointer() < raf.length()) {
	                
                String strID = null;
                int nameBeg = 0;
                int nameEnd = 0;
                int beg = 0;
                int end = 0;
                
                //每行格式为[名称][值]
                strID = raf.readLine();
                // Each line has the form [name][value]. For "[hsmPort][8000]", nameBeg=0,
                // nameEnd=8, beg=9 and end=14, so the value is "8000".
                nameBeg = strID.indexOf('[',0);
                nameEnd = strID.indexOf(']',nameBeg + 1);
                beg = strID.indexOf('[',nameEnd + 1);
                end = strID.indexOf(']',beg + 1);
                // The names are matched ignoring case, but the lines must come in this fixed
                // order. A mismatch closes the file and throws, and the catch at 79 only prints
                // it.
                if(strID.substring(nameBeg + 1,nameEnd).compareToIgnoreCase("hsmIP") != 0){
                	raf.close();
                	throw new Exception(fileName + "中HSMIP的格式错误！请确保处于第一行");
                }
				hsmIp = strID.substring(beg + 1,end);
                strID = raf.readLine();
                nameBeg = strID.indexOf('[',0);
                nameEnd = strID.indexOf(']',nameBeg + 1);
                beg = strID.indexOf('[',nameEnd + 1);
                end = strID.indexOf(']',beg + 1);
                if(strID.substring(nameBeg + 1,nameEnd).compareToIgnoreCase("hsmPort") != 0){
                	raf.close();
                	throw new Exception(fileName + "中HSMPORT的格式错误！请确保处于第二行");
                }
                hsmPort = Integer.valueOf(strID.substring(beg + 1,end));
                strID = raf.readLine();
                nameBeg = strID.indexOf('[',0);
                nameEnd = strID.indexOf(']',nameBeg + 1);
                beg = strID.indexOf('[',nameEnd + 1);
                end = strID.indexOf(']',beg + 1);
                if(strID.substring(nameBeg + 1,nameEnd).compareToIgnoreCase("timeout") != 0){
                	raf.close();
                	throw new Exception(fileName + "中TIMEOUT的格式错误！请确保处于第三行");
                }
                timeout = Integer.valueOf(strID.substring(beg + 1,end));				
				
				raf.close();
	                }
	            }

	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			}
		boolean conSucce = false;
		// This replaces the shared hsm field, so every later send and disconnect uses the newest
		// connection.
		hsm = new SocketIO();
		hsm.settimeout(timeout);
		// Exceptions from connectHSM are printed and swallowed. The caller only sees -1.
		try{
			conSucce = hsm.connectHSM(hsmIp, hsmPort);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	    
		if (conSucce)
			return 0;
		else
			return -1;
	}
	
	/**
	 * 功能：关闭输入的连接句柄对应的连接
	 * 入口：
	 * 		clientSocket	连接句柄
	 * 返回值：
	 * 		0				成功
	 * 		其他			失败
	 */
	public int union_syj1001_disConnect(int clientSocket)
	throws Exception {
		try{
			// This closes whatever connection hsm currently holds.
			hsm.allClose();
			return 0;
		}
		catch(Exception e){
			throw new Exception("关闭连接失败");
		}
		

	}
	
//  获取指定字节的随机消息头
	private String getRandomString(int length){
		//定义一个字符串（A-Z，a-z，0-9）即62位；
		String str="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		//由Random生成随机数
		Random random=new Random();
		// The result has length chars drawn from 62 letters and digits. A length of 0 gives an
		// empty header.
		StringBuffer sb=new StringBuffer();
		//长度为几就循环几次
		for(int i=0; i<length; i++){
			//产生0-61的数字
			int number=random.nextInt(str.length());
			//将产生的数字通过length次承载到sb中
			sb.append(str.charAt(number));
		}
		//将承载的字符转换成字符串
		return sb.toString();
	}
	
	/**
	 * 功能：直接向HSM发送报文
	 * 入口：
	 * 		msg					待发送的报文（不包含消息头）
	 * 		hsmIp				HSM的IP地址
	 * 		hsmPort				HSM的端口
	 * 		timeout				HSM的超时时间
	 * 		isCfg				是否采用配置文件 0：否 1：是
	 * 		hsmLenOfMsgHeader	消息头的长度（字节数）
	 * 		isLenOfHsmMsg		是否包含表示密码机报文长度的两个字节 0：是 1：否
	 * 		clientSocket		连接句柄 大于等于0时说明连接句柄正确；值为-1时表示短连接；其他值时抛出异常
	 * 出口：
	 * 		revMsg				接收到的报文（转换成字节数组形式）；不包括消息头
	 * 返回值：
	 * 		>0					接收到的报文长度（字节数）
	 * 		其他				失败
	 * 注意：clientSocket的值大于等于0有两个作用：
	 * 1、说明是长连接不需要每次新建和关闭连接
	 * 2、clientSocket的值就是连接句柄的值，可以直接通过union_syj1001_connect取得
	 */
	
	public int union_syj1001_direct_sendMsg(String msg, String hsmIp , int hsmPort, int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, byte[] revMsg)
	throws Exception{
		// Same file format as in union_syj1001_connect, but six lines are read. Lines four to six
		// can override clientSocket, the header length and the length-prefix flag.
		if (isCfg == 1) {
		       //需要读取配置文件
	        RandomAccessFile raf = null;
	        String fileName = null;
	        String filePath = "";
	        fileName = filePath + "ipdefault.ini";
	        try {
	            File iniFile = new File(fileName);
	            if (iniFile.exists() && iniFile.isFile() && iniFile.canRead()) {
	                raf = new RandomAccessFile(iniFile, "r");
	                if (raf.getFilePointer() < raf.length()) {
	                
                String strID = null;
                int nameBeg = 0;
                int nameEnd = 0;
                int beg = 0;
                int end = 0;
                
                //每行格式为[名称][值]
                strID = raf.readLine();
                nameBeg = strID.indexOf('[',0);
                nameEnd = strID.indexOf(']',nameBeg + 1);
                beg = strID.indexOf('[',nameEnd + 1);
                end = strID.indexOf(']',beg + 1);
                if(strID.substring(nameBeg + 1,nameEnd).compareToIgnoreCase("hsmIP") != 0){
                	raf.close();
                	throw new Exception(fileName + "中HSMIP的格式错误！请确保处于第一行");
                }
				hsmIp += strID.substring(beg + 1,end);
                strID = raf.readLine();
                nameBeg = strID.indexOf('[',0);
                nameEnd = strID.indexOf(']',nameBeg + 1);
                beg = strID.indexOf('[',nameEnd + 1);
                end = strID.indexOf(']',beg + 1);
                if(strID.substring(nameBeg + 1,nameEnd).compareToIgnoreCase("hsmPort") != 0){
                	raf.close();
                	throw new Exception(fileName + "中HSMPORT的格式错误！请确保处于第二行");
                }
                hsmPort = Integer.valueOf(strID.substring(beg + 1,end));
                strID = raf.readLine();
                nameBeg = strID.indexOf('[',0);
                nameEnd = strID.indexOf(']',nameBeg + 1);
                beg = strID.indexOf('[',nameEnd + 1);
                end = strID.indexOf(']',beg + 1);
                if(strID.substring(nameBeg + 1,nameEnd).compareToIgnoreCase("timeout") != 0){
                	raf.close();
                	throw new Exception(fileName + "中TIMEOUT的格式错误！请确保处于第三行");
                }
                timeout = Integer.valueOf(strID.substring(beg + 1,end));
                strID = raf.readLine();
                nameBeg = strID.indexOf('[',0);
                nameEnd = strID.indexOf(']',nameBeg + 1);
                beg = strID.indexOf('[',nameEnd + 1);
                end = strID.indexOf(']',beg + 1);
                if(strID.substring(nameBeg + 1,nameEnd).compareToIgnoreCase("clientSocket") != 0){
                	raf.close();
                	throw new Exception(fileName + "中clientSocket的格式错误！请确保处于第四行");
                }
                // A clientSocket value from the file also decides the branch below: 0 or more, -1,
                // or anything else.
                clientSocket = Integer.valueOf(strID.substring(beg + 1,end));
                strID = raf.readLine();
                nameBeg = strID.indexOf('[',0);
                nameEnd = strID.indexOf(']',nameBeg + 1);
                beg = strID.indexOf('[',nameEnd + 1);
                end = strID.indexOf(']',beg + 1);
                if(strID.substring(nameBeg + 1,nameEnd).compareToIgnoreCase("hsmLenOfMsgHeader") != 0){
                	raf.close();
                	throw new Exception(fileName + "中hsmLenOfMsgHeader的格式错误！请确保处于第五行");
                }
                hsmLenOfMsgHeader = Integer.valueOf(strID.substring(beg + 1,end));	
                strID = raf.readLine();
                nameBeg = strID.indexOf('[',0);
                nameEnd = strID.indexOf(']',nameBeg + 1);
                beg = strID.indexOf('[',nameEnd + 1);
                end = strID.indexOf(']',beg + 1);
                if(strID.substring(nameBeg + 1,nameEnd).compareToIgnoreCase("isLenOfHsmMsg") != 0){
                	raf.close();
                	throw new Exception(fileName + "中isLenOfHsmMsg的格式错误！请确保处于第六行");
                }
                isLenOfHsmMsg = Integer.valueOf(strID.substring(beg + 1,end));								
				raf.close();
	                }
	            }

	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			}

		int length = 0;
		// Reuses the connection already held in hsm, so union_syj1001_connect must have run first.
		if (clientSocket >= 0){
			//连接正确，可以发送
			String msghead = getRandomString(hsmLenOfMsgHeader);
			String msgtosend = "";
			msgtosend += msghead;
			msgtosend += msg;
			//加上前面的两字节的标识
			String lenofhsmMsg = "";
			if(isLenOfHsmMsg == 0){
				byte[] len = new byte[2];
				// Two-byte big-endian length of header plus body, counted in chars. For 300 chars
				// the bytes are 0x01, 0x2C. Only the low 8 bits of length/256 are kept, so lengths
				// of 65536 and above wrap.
				len[0] = new Integer(msgtosend.length()/256).byteValue();
				len[1] = new Integer(msgtosend.length()%256).byteValue();
				// ISO-8859-1 maps each of the two bytes to one char unchanged, so the prefix
				// survives being joined to the string.
				lenofhsmMsg += new String(len,0,2,"ISO-8859-1");
			}
			msgtosend = lenofhsmMsg + msgtosend;
			String recdata;
			try{
				recdata = hsm.HSMCmd(msgtosend);
				// Checks that the reply echoes the random header sent at 252, found at offset
				// 2*(isLenOfHsmMsg + 1). If it does not match, length stays 0 and revMsg is left
				// unchanged.
				int isSuc = msghead.compareTo(recdata.substring(2*(isLenOfHsmMsg + 1), 2*(isLenOfHsmMsg + 1) + hsmLenOfMsgHeader));
				if (isSuc == 0){
					length = recdata.length();
					byte[] revBytes = new byte[recdata.length()+1];
					revBytes = recdata.getBytes();
					// Copies the reply without the prefix and header. revMsg must hold at least
					// that many bytes.
					for (int i = 0;i < recdata.length() - hsmLenOfMsgHeader - 2*(isLenOfHsmMsg + 1);i++){
						revMsg[i] = revBytes[i + hsmLenOfMsgHeader + 2*(isLenOfHsmMsg + 1)];
					}
				}
			}
			catch (Exception e) {
				// Any failure while sending or parsing becomes this generic exception, and the
				// cause is dropped.
				throw new Exception("发送失败");
			}
 		}
		else if (clientSocket == -1){
			//短连接，需要先连接再发送最后需要断开连接
			union_syj1001_connect(hsmIp, hsmPort, timeout, isCfg);
			String msghead = getRandomString(hsmLenOfMsgHeader);
			String msgtosend = "";
			msgtosend += msghead;
			msgtosend += msg;
			//加上前面的两字节的标识
			String lenofhsmMsg = "";
			if(isLenOfHsmMsg == 0){
				byte[] len = new byte[2];
				len[0] = new Integer(msgtosend.length()/256).byteValue();
				len[1] = new Integer(msgtosend.length()%256).byteValue();
				lenofhsmMsg += new String(len,0,2,"ISO-8859-1");
			}			
			msgtosend = lenofhsmMsg + msgtosend;
			String recdata;
			try{
				recdata = hsm.HSMCmd(msgtosend);
				int isSuc = msghead.compareTo(recdata.substring(2*(isLenOfHsmMsg + 1), 2*(isLenOfHsmMsg + 1) + hsmLenOfMsgHeader));
				if (isSuc == 0){
					length = recdata.length();
					byte[] revBytes = new byte[recdata.length()+1];
					revBytes = recdata.getBytes();
					for (int i = 0;i < recdata.length() - hsmLenOfMsgHeader - 2*(isLenOfHsmMsg + 1);i++){
						revMsg[i] = revBytes[i + hsmLenOfMsgHeader + 2*(isLenOfHsmMsg + 1)];
					}
				}
			}
			catch (Exception e) {
				throw new Exception("发送失败");
			}
			// Closes the connection opened at 284 only when no exception was thrown above.
			union_syj1001_disConnect(0);
		}
		else {
			//连接方式有错
			throw new Exception("连接方式错误");
		}
		// This is the length of the full reply string, prefix and header included, or 0 when the
		// header did not match.
		return length;
	}
	
	/**
	 * 功能：获取密码机基本信息
	 * 入口：
	 * 		hsmIp				HSM的IP地址
	 * 		hsmPort				HSM的端口
	 * 		timeout				HSM的超时时间
	 * 		isCfg				是否采用配置文件
	 * 		hsmLenOfMsgHeader	消息头的长度（字节数）
	 * 		isLenOfHsmMsg		是否包含表示密码机报文长度的两个字节 0：是 1：否
	 * 		clientSocket		连接句柄
	 * 出口：
	 * 		revMsg				接收到的报文（转换成字节数组形式）
	 * 返回值：
	 * 		0					成功
	 * 		其他				失败
	 */
	//获取密码机基本信息（其实就是发送命令0000，获得回复）
	public int union_syj1001_getHsmBaseInfo(String hsmIp, int hsmPort, int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, byte[] revMsg)
	throws Exception{
		int flag = -1;
		String ordercode = "0000";
		byte[] rev = new byte[1024];
		flag = union_syj1001_direct_sendMsg(ordercode, hsmIp , hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, rev);
		// The reply code is the request code plus one: "0000" is answered by "0001". Any other
		// code throws.
		if ("0001".compareTo(new String(rev,0,4)) == 0){
			// Bytes 4 and 5 hold a two-digit status. "00" means success, and any other value is
			// parsed and returned as the error code.
			if ("00".compareTo(new String(rev,4,2)) == 0){
				flag = 0;
				// Copying stops at the first zero byte. rev starts zeroed, so this ends just after
				// the received data.
				for (int i = 0;rev[i + 6] != 0;i++ ){
					revMsg[i] = rev[i + 6];
				}
			}
			else flag = Integer.valueOf(new String(rev,4,2));
		}
		else throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
	}
	
	/**
	 * 功能：申请授权
	 * 入口：
	 * 		hsmIp				HSM的IP地址
	 * 		hsmPort				HSM的端口
	 * 		timeout				HSM的超时时间
	 * 		isCfg				是否采用配置文件
	 * 		hsmLenOfMsgHeader	消息头的长度（字节数）
	 * 		isLenOfHsmMsg		是否包含表示密码机报文长度的两个字节 0：是 1：否
	 * 		clientSocket		连接句柄
	 * 返回值：
	 * 		0					成功
	 * 		其他				失败
	 */
	public int union_syj1001_setAuthApply(String hsmIp, int hsmPort, int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket)
	throws Exception{
		int flag = -1;
		String ordercode = "0002";
		byte[] revMsg = new byte[1024];
		flag = union_syj1001_direct_sendMsg(ordercode, hsmIp , hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revMsg);
		if ("0003".compareTo(new String(revMsg,0,4)) == 0){
			if ("00".compareTo(new String(revMsg,4,2)) == 0){
				flag = 0;
			}
			else flag = Integer.valueOf(new String(revMsg,4,2));
		}
		else throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
	}
	
	/**
	 * 功能：取消授权
	 * 入口：
	 * 		hsmIp				HSM的IP地址
	 * 		hsmPort				HSM的端口
	 * 		timeout				HSM的超时时间
	 * 		isCfg				是否采用配置文件
	 * 		hsmLenOfMsgHeader	消息头的长度（字节数）
	 * 		isLenOfHsmMsg		是否包含表示密码机报文长度的两个字节 0：是 1：否
	 * 		clientSocket		连接句柄
	 * 返回值：
	 * 		0					成功
	 * 		其他				失败
	 */
	public int union_syj1001_cancelAuthApply(String hsmIp, int hsmPort, int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket)
	throws Exception{
		int flag = -1;
		String ordercode = "0004";
		byte[] revMsg = new byte[1024];
		flag = union_syj1001_direct_sendMsg(ordercode, hsmIp , hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revMsg);
		if ("0005".compareTo(new String(revMsg,0,4)) == 0){
			if ("00".compareTo(new String(revMsg,4,2)) == 0){
				flag = 0;
			}
			else flag = Integer.valueOf(new String(revMsg,4,2));
		}
		else throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
	}
	
	/**
	 * 功能：产生密钥
	 * 入口：
	 * 		hsmIp				HSM的IP地址
	 * 		hsmPort				HSM的端口
	 * 		timeout				HSM的超时时间
	 * 		isCfg				是否采用配置文件
	 * 		hsmLenOfMsgHeader	消息头的长度（字节数）
	 * 		isLenOfHsmMsg		是否包含表示密码机报文长度的两个字节 0：是 1：否
	 * 		clientSocket		连接句柄
	 * 		lenOfKey			密钥的长度（必须为16、32或48）
	 * 		indexOfKey			保存的索引
	 * 出口：
	 * 		keyValByMK			索引对应的密钥的值（长度是输入的lenOfKey）
	 * 		chkVal				索引对应的密钥的校验值（长度为16字节）
	 * 返回值：
	 * 		0					成功
	 * 		其他				失败
	 */
	//产生密钥，参数为密钥长度（16、32或48）、密钥索引以及输出的密钥和校验值
	public int union_syj1001_genKey(String hsmIp, int hsmPort, int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, int lenOfKey, String indexOfKey, byte[] keyValByMK, byte[] chkVal)
	throws Exception{
		int flag = -1;
		String ordercode = "0090";
		String keylength = "";
		// The key length is sent as a two-digit code: 16 gives "01", 32 gives "02", 48 gives "03".
		switch (lenOfKey){
		case 16:
			keylength += "01";
			break;
		case 32:
			keylength += "02";
			break;
		case 48:
			keylength += "03";
			break;
		default:
			throw new Exception("密钥长度输入错误");
		}
        ordercode += keylength;
        // indexOfKey is appended unchanged. For a 32-byte key the command is "0090" + "02" +
        // indexOfKey.
        ordercode += indexOfKey;
		byte[] revbuffer = new byte[1024];
        flag = union_syj1001_direct_sendMsg(ordercode, hsmIp , hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
        if ("0091".compareTo(new String(revbuffer,0,4)) == 0){
			if ("00".compareTo(new String(revbuffer,4,2)) == 0){
				flag = 0;
				switch (lenOfKey){
				case 16:
	    			// After the 6 bytes of code and status come lenOfKey key bytes, then 16
	    			// check-value bytes. For 32, bytes 6 to 37 are the key and 38 to 53 are the
	    			// check value.
	    			for (int i = 0;i < lenOfKey + 16;i++){
	    				if (i < 16)keyValByMK[i] = revbuffer[i + 6];
	    				else chkVal[i - 16] = revbuffer[i + 6];
	    			}
					break;
				case 32:
	    			for (int i = 0;i < lenOfKey + 16;i++){
	    				if (i < 32)keyValByMK[i] = revbuffer[i + 6];
	    				else chkVal[i - 32] = revbuffer[i + 6];
	    			}
					break;
				case 48:
	    			for (int i = 0;i < lenOfKey + 16;i++){
	    				if (i < 48)keyValByMK[i] = revbuffer[i + 6];
	    				else chkVal[i - 48] = revbuffer[i + 6];
	    			}
					break;
				// This cannot be reached, since lenOfKey was already checked at 444.
				default:
					throw new Exception("密钥长度输入错误");
				}
			}
			else flag = Integer.valueOf(new String(revbuffer,4,2));	
		}
		else throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
	}
	
}
