/*
 * Sends text commands to an HSM over one SocketIO connection kept in the hsm field and decodes
 * replies that hold their data at fixed positions. union_syj1001_connect creates that connection,
 * optionally taking the address, port and timeout from ipdefault.ini, and union_syj1001_disConnect
 * closes it. union_syj1001_direct_sendMsg puts a random header of hsmLenOfMsgHeader characters in
 * front of each message, plus a two-byte length prefix when isLenOfHsmMsg is 0. It then strips
 * both from the reply, but only after checking that the header came back unchanged. A clientSocket
 * of 0 or more reuses the connection from an earlier union_syj1001_connect call, while -1 opens
 * and closes one around a single command. Both print-PIN methods read a second reply through hsm
 * once the first one reports success.
 */
package com.dalrevex.hsmapi;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 * Each command method builds one command as a string of fixed-order text fields, passes it to
 * union_syj1001_direct_sendMsg with a 1024-byte reply buffer, then parses the reply. The reply
 * starts with a 4-character code and a 2-character error code, followed by data. Error code "00"
 * means success. Any other error code under the expected reply code is returned as an int. Any
 * other reply code throws.
 */
public class UnionAPI {
	/**
	 * The connection union_syj1001_connect opens. Every command is sent through it, and the print
	 * methods read their second reply through it.
	 */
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
		// When isCfg is 1, values from ipdefault.ini replace hsmIp, hsmPort and timeout before
		// connecting. If the file is missing, unreadable or empty, the arguments stay as passed.
		// Any isCfg other than 1 skips the file entirely.
		if (isCfg == 1) {
		       //需要读取配置文件
	        RandomAccessFile raf = null;
	        String fileName = null;
	        String filePath = "";
	        // filePath is empty, so the name is relative and is resolved against the working
	        // directory of the running process.
	        fileName = filePath + "ipdefault.ini";
	        try {
	            File iniFile = new File(fileName);
	            if (iniFile.exists() && iniFile.isFile() && iniFile.canRead()) {
	                raf = new RandomAccessFile(iniFile, "r");
	                // A zero-length file fails this test, so no line is read and the arguments
	                // stay in effect.
	                if (raf.getFilePointer() < raf.length()) {
	                
                String strID = null;
                int nameBeg = 0;
                int nameEnd = 0;
                int beg = 0;
                int end = 0;
                
                //每行格式为[名称][值]
                strID = raf.readLine();
                // Worked example for the line "[hsmPort][1818]": nameBeg is 0, nameEnd 8, beg 9
                // and end 14. The name is then substring(1, 8), which is "hsmPort", and the value
                // is substring(10, 14), which is "1818". Text outside the two bracket pairs is
                // ignored. A line without its closing bracket makes indexOf return -1 and
                // substring throw. A file with fewer lines makes readLine return null. Both
                // exceptions end in the catch below.
                nameBeg = strID.indexOf('[',0);
                nameEnd = strID.indexOf(']',nameBeg + 1);
                beg = strID.indexOf('[',nameEnd + 1);
                end = strID.indexOf(']',beg + 1);
                // The names are matched ignoring case, but the lines must come in this fixed
                // order. A mismatch throws, and the catch below prints it; the file is closed
                // either way.
                if(strID.substring(nameBeg + 1,nameEnd).compareToIgnoreCase("hsmIP") != 0){
                	raf.close();
                	throw new Exception(fileName + "中HSMIP的格式错误！请确保处于第一行");
                }
				// Each value is assigned as soon as its line has been checked. If a later line
				// fails, the values already read stay, so a bad port line still leaves the new
				// address in hsmIp.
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
                // Integer.valueOf throws NumberFormatException for a non-numeric value. That
                // exception is caught below and leaves hsmPort and timeout as passed.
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
	            // Errors in the file are only printed. The method still goes on to connect with
	            // whatever values are set at this point.
	            e.printStackTrace();
	            if (raf != null)
	            	raf.close();
	        }
			}
		boolean conSucce = false;
		// Each call stores a new SocketIO in hsm. Every later command, including those sent with a
		// clientSocket of 0 or more, therefore goes through the connection opened by the most
		// recent call.
		hsm = new SocketIO();
		hsm.settimeout(timeout);
		try{
			// Exceptions from connectHSM are printed and turned into the -1 result. Callers learn
			// of a failed connect only through the return value, never through an exception.
			conSucce = hsm.connectHSM(hsmIp, hsmPort);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	    
		// Returns 0 when connectHSM returned true, and -1 when it returned false or threw.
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
		// clientSocket is not read; the method closes whatever connection hsm holds. If
		// union_syj1001_connect has never run, hsm is null. The resulting exception, like any
		// error from allClose, is replaced by the generic close-failure exception.
		try{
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
		// Builds the header one character at a time from the 62 letters and digits above; a length
		// of 0 gives an empty header. union_syj1001_direct_sendMsg compares this value with the
		// one echoed in the reply, so a reply is accepted only if it carries back the header of
		// this request.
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
		// Reads ipdefault.ini as union_syj1001_connect does, but here six lines are required, in
		// this fixed order: hsmIP, hsmPort, timeout, clientSocket, hsmLenOfMsgHeader,
		// isLenOfHsmMsg. Values read before a failing line keep their new values; the rest keep
		// the arguments.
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
                // A clientSocket read from the file decides the branch below. A value of 0 or more
                // reuses the existing connection, and -1 makes a short connection.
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
                // hsmLenOfMsgHeader and isLenOfHsmMsg read here change both how the request is
                // framed and which offsets are used to strip the reply.
                isLenOfHsmMsg = Integer.valueOf(strID.substring(beg + 1,end));								
				raf.close();
	                }
	            }

	        } catch (Exception e) {
	            // File errors are printed, as in union_syj1001_connect, and the send goes ahead
	            // with the values set so far.
	            e.printStackTrace();
	            if (raf != null)
	            	raf.close();
	        }
			}

		// length stays 0 when the reply does not echo the header. That 0 is how a caller can tell
		// that nothing was copied into revMsg.
		int length = 0;
		// Any value of 0 or more takes this branch; the number itself is not used. The command
		// goes through the hsm connection opened by an earlier union_syj1001_connect call. If hsm
		// is still null, the send fails with the exception thrown in the catch below.
		if (clientSocket >= 0){
			//连接正确，可以发送
			String msghead = getRandomString(hsmLenOfMsgHeader);
			// The request is the header followed by msg. The length prefix, if any, is put in
			// front afterwards, so it counts the header and msg but not its own two bytes.
			String msgtosend = "";
			msgtosend += msghead;
			msgtosend += msg;
			//加上前面的两字节的标识
			String lenofhsmMsg = "";
			// With isLenOfHsmMsg 0, the length of header plus msg goes in front as two bytes, high
			// byte first. For an 8-character header and msg "0000" the length is 12, giving bytes
			// 0 and 12. A length of 300 gives bytes 1 and 44. Any other isLenOfHsmMsg sends no
			// prefix.
			if(isLenOfHsmMsg == 0){
				byte[] len = new byte[2];
				len[0] = new Integer(msgtosend.length()/256).byteValue();
				len[1] = new Integer(msgtosend.length()%256).byteValue();
				// ISO-8859-1 maps each byte value 0-255 to exactly one char. The two length bytes
				// therefore stay two characters in the string that is sent.
				lenofhsmMsg += new String(len,0,2,"ISO-8859-1");
			}
			msgtosend = lenofhsmMsg + msgtosend;
			String recdata;
			try{
				recdata = hsm.HSMCmd(msgtosend);
				// Checks that the reply echoes the random header msghead sent above, found at offset
				// 2*(isLenOfHsmMsg + 1). If it does not match, length stays 0 and revMsg is left
				// unchanged.
				int isSuc = msghead.compareTo(recdata.substring(2*(isLenOfHsmMsg + 1), 2*(isLenOfHsmMsg + 1) + hsmLenOfMsgHeader));
				if (isSuc == 0){
					// length is the size of the whole reply string, prefix and header included,
					// not only the part copied into revMsg. Example with isLenOfHsmMsg 0, an
					// 8-character header and a 20-character reply: characters 2-9 are the header,
					// characters 10-19 go to revMsg[0..9], and 20 is returned.
					length = recdata.length();
					// Encoding back with ISO-8859-1 gives one byte per char for chars up to 255,
					// so positions in recdata and revBytes match. revMsg must hold the whole
					// payload. A longer payload throws inside the try and is reported as a failed
					// send. Callers pass fresh 1024-byte buffers, so bytes after the payload stay
					// zero, and some callers use that to find where the payload ends.
					byte[] revBytes = recdata.getBytes("ISO-8859-1");
					for (int i = 0;i < recdata.length() - hsmLenOfMsgHeader - 2*(isLenOfHsmMsg + 1);i++){
						revMsg[i] = revBytes[i + hsmLenOfMsgHeader + 2*(isLenOfHsmMsg + 1)];
					}
				}
			}
			catch (Exception e) {
				// Any failure in the exchange ends here, including a reply too short for the
				// header check. The original exception is not attached to the new one.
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
				// Performs the same header check and copy as the long-connection branch above.
				int isSuc = msghead.compareTo(recdata.substring(2*(isLenOfHsmMsg + 1), 2*(isLenOfHsmMsg + 1) + hsmLenOfMsgHeader));
				if (isSuc == 0){
					length = recdata.length();
					byte[] revBytes = recdata.getBytes("ISO-8859-1");
					for (int i = 0;i < recdata.length() - hsmLenOfMsgHeader - 2*(isLenOfHsmMsg + 1);i++){
						revMsg[i] = revBytes[i + hsmLenOfMsgHeader + 2*(isLenOfHsmMsg + 1)];
					}
				}
			}
			catch (Exception e) {
				union_syj1001_disConnect(0);
				throw new Exception("发送失败");
			}
			// Closes the connection opened above; a failed send has closed it before throwing.
			union_syj1001_disConnect(0);
		}
		else {
			//连接方式有错
			throw new Exception("连接方式错误");
		}
		// When the header did not match, this returns 0 and leaves revMsg untouched. The command
		// methods then see a zero-filled buffer, match none of their reply codes, and throw.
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
		// flag is replaced by 0 or by the HSM error code before the method returns. The length
		// returned by the send is never passed on to the caller.
		int flag = -1;
		String ordercode = "0000";
		byte[] rev = new byte[1024];
		// Only the command code "0000" is sent, with no fields. The reply payload lands in the
		// local 1024-byte rev, not directly in revMsg.
		flag = union_syj1001_direct_sendMsg(ordercode, hsmIp , hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, rev);
		// If the send returned 0 because the header did not match, rev is still all zero bytes.
		// Neither this check nor the error-code check then matches, so the method throws. Every
		// other command method here reacts to a header mismatch the same way.
		if ("0001".compareTo(new String(rev,0,4)) == 0){
			if ("00".compareTo(new String(rev,4,2)) == 0){
				flag = 0;
				// Copies payload bytes from offset 6 up to the first zero byte, which marks the
				// end only because rev started zero-filled. revMsg gets no terminator written and
				// must be at least as long as the payload.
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
		// Only the reply code and the error code are read; nothing else in the reply is used by
		// this method.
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
		// Works like union_syj1001_setAuthApply, with command 0004 and reply code 0005.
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
		// Maps the key length in characters to a two-digit count of 16-character blocks: 16 gives
		// "01", 32 gives "02", 48 gives "03". Any other length throws before anything is sent.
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
        // indexOfKey is appended as given, without the index format check that most of the other
        // methods apply.
        ordercode += indexOfKey;
		byte[] revbuffer = new byte[1024];
        flag = union_syj1001_direct_sendMsg(ordercode, hsmIp , hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
        if ("0091".compareTo(new String(revbuffer,0,4)) == 0){
			if ("00".compareTo(new String(revbuffer,4,2)) == 0){
				flag = 0;
				// The reply holds lenOfKey key characters from offset 6, followed by a
				// 16-character check value. For lenOfKey 32, revbuffer[6..37] go to
				// keyValByMK[0..31] and revbuffer[38..53] to chkVal[0..15]. keyValByMK therefore
				// needs lenOfKey bytes and chkVal needs 16.
				switch (lenOfKey){
				case 16:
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
				// This cannot be reached, since lenOfKey was already checked by the first switch.
				default:
					throw new Exception("密钥长度输入错误");
				}
			}
			else flag = Integer.valueOf(new String(revbuffer,4,2));	
		}
		else throw new Exception("指令格式错误或加密机不支持本指令");
		return flag;
	}
	
	/*
	 * 生成SM1密钥
	 */
	public  int union_syj1001_genKey_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,String indexOfKey, byte[] keyValByMK, byte[] chkVal) throws Exception{
		int flag = -1;
		String ordercode = "S090";
		// The length field is fixed at "02", so the key is always 32 characters and the method
		// takes no length argument.
		String keylength = "02";
		// offset follows the parse position: it is 4 after the reply code and 6 after the error
		// code.
		int offset = 0;
		
		
		//拼装发送给加密机数据包
		ordercode +=keylength;
		ordercode +=indexOfKey; 
		
		
		//发送并获取返回数据包
		byte[] revbuffer=new byte[1024];
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		
		//获取密钥
		if ("S091".compareTo(new String(revbuffer,offset,4))==0){ 
			offset += 4;
			
			if("00".compareTo(new String(revbuffer,offset,2))==0){
				offset += 2;
				
				flag=0;
				
					// Copies 48 bytes: revbuffer[6..37] go to keyValByMK[0..31] and
					// revbuffer[38..53] to chkVal[0..15].
					for (int i = offset; i < offset+48; i++) {
						if (i < offset+32){
							keyValByMK[i-offset] = revbuffer[i];
						}else{
							chkVal[i - offset-32] = revbuffer[i];
						}
					}
					
			
			}
			else{
				flag=Integer.valueOf(new String(revbuffer,offset,2));
			}
		}
		else throw new Exception("指令格式错误或加密机不支持本指令");
		
		
		return flag;
	}
	
	
	
/**
 * Sends command 0060 with a key length, an element number and an account number, and copies the
 * key and check value from a 0061 reply. Unlike the print-PIN methods, it reads only a single
 * reply.
 */
public int union_syj1001_printKey(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,int lenOfKey,int elementNo,String accNo, byte[] keyValByMK, byte[] chkVal) throws Exception{
		
		int flag = -1;
		String ordercode = "0060";
		String keylength = "";
		// Uses the same mapping as union_syj1001_genKey: 16, 32 and 48 characters become "01",
		// "02" and "03".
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
		// elementNo is written in decimal with no padding, so 5 becomes "5" and 12 becomes "12".
		// The width of this field therefore depends on the value.
		ordercode +=new Integer(elementNo).toString();
		ordercode +=accNo; 
		
		
		//发送并获取返回数据包
		byte[] revbuffer=new byte[1024];
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		
		//获取密钥
		if ("006100".compareTo(new String(revbuffer,0,6))==0){ 
			flag=0;
			// Uses the same layout as union_syj1001_genKey: lenOfKey key characters from offset 6,
			// then 16 check characters. For lenOfKey 48, revbuffer[6..53] fill keyValByMK and
			// revbuffer[54..69] fill chkVal.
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
		// The length field is fixed at "02", so the reply holds a 32-character key.
		String keylength = "02";
		
		
		//拼装发送给加密机数据包
		ordercode +=keylength;
		// elementNo is written unpadded, as in union_syj1001_printKey.
		ordercode +=new Integer(elementNo).toString();
		ordercode +=accNo; 
		
		
		//发送并获取返回数据包
		byte[] revbuffer=new byte[1024];
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		
		//获取密钥
		if ("S06100".compareTo(new String(revbuffer,0,6))==0){ 
			flag=0;
			
			
					// revbuffer[6..37] go to keyValByMK and revbuffer[38..53] to chkVal.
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
		// Builds command 0018 from a mode, a source key, a destination key and the value PKeyVal.
		// It reads back lenOfPKey value characters and a 16-character check value from a 0019
		// reply.
		String ordercode="0018";
		String lenOfSKey=new String("");
		String lenOfDKey=new String("");
		
		//密钥索引：第2位为0-3，第3、4位为十六进制字符；FFFF表示随指令带入密钥值
		switch(typeOfTranslate.charAt(1))
		{
		// Mode 1 sends no source key. Both source fields are blanked so they add nothing to the
		// message.
		case'1':
			typeOfTranslate=new String("01");
			indexOfSKey=new String("");
			SKeyValByMK=new String("");
			// An index passes when its second character is 0-3 and its third and fourth are 0-9 or
			// uppercase A-F; the first character is not checked. "0105" and "01AF" pass, while
			// "0405" and "01af" fail. The value FFFF skips this check.
			if(indexOfDKey.compareTo("FFFF")!=0)
			if(!((indexOfDKey.charAt(1)>='0'&&indexOfDKey.charAt(1)<='3')&&((indexOfDKey.charAt(2)>='0'&&indexOfDKey.charAt(2)<='9')|(indexOfDKey.charAt(2)>='A' && indexOfDKey.charAt(2)<='F'))&&((indexOfDKey.charAt(3)>='0'&&indexOfDKey.charAt(3)<='9')|(indexOfDKey.charAt(3)>='A' && indexOfDKey.charAt(3)<='F'))))
			{throw new Exception("目标密钥索引输入错误");}
			
			// With FFFF, the key is sent with a length of "0" plus its character count divided by
			// 16, so a 32-character key gives "02". With a stored index, the length and key value
			// are blanked and only the index is sent.
			if(indexOfDKey.compareTo("FFFF")==0)
				lenOfDKey="0"+new Integer(DKeyValByMK.length()/16).toString();
			else{
				lenOfDKey=new String("");
				DKeyValByMK=new String("");
			}
			break;
			
		// Mode 2 mirrors mode 1: the destination fields are blanked, and the source key is checked
		// and formatted instead.
		case'2':
			typeOfTranslate=new String("02");
			indexOfDKey=new String("");
			DKeyValByMK=new String("");
			if(indexOfSKey.compareTo("FFFF")!=0)
			if(!((indexOfSKey.charAt(1)>='0'&&indexOfSKey.charAt(1)<='3')&&((indexOfSKey.charAt(2)>='0'&&indexOfSKey.charAt(2)<='9')|(indexOfSKey.charAt(2)>='A' && indexOfSKey.charAt(2)<='F'))&&((indexOfSKey.charAt(3)>='0'&&indexOfSKey.charAt(3)<='9')|(indexOfSKey.charAt(3)>='A' && indexOfSKey.charAt(3)<='F'))))
			{throw new Exception("源密钥索引输入错误");}
			
			if(indexOfSKey.compareTo("FFFF")==0)
				lenOfSKey="0"+new Integer(SKeyValByMK.length()/16).toString();
			else{
				lenOfSKey=new String("");
				SKeyValByMK=new String("");
			}
			break;
			
		// Mode 3 sends both keys. The destination is checked first and then the source, each by
		// the same rules as the single-key modes.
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
		
		// The field order is fixed: mode, source index, source length, source key, destination
		// index, destination length, destination key, value length, value, check flag and, for Y
		// or y, the check value. Blanked fields add nothing, so a mode 1 message goes straight
		// from the mode to the destination index.
		ordercode+=typeOfTranslate;
		ordercode+=indexOfSKey;
		ordercode+=lenOfSKey;
		ordercode+=SKeyValByMK;
		ordercode+=indexOfDKey;
		ordercode+=lenOfDKey;
		ordercode+=DKeyValByMK;
		// The value length is lenOfPKey divided by 16 after a "0": 32 becomes "02" and 48 becomes
		// "03". It comes from the argument, not from the length of PKeyVal.
		ordercode+="0"+new Integer(lenOfPKey/16).toString();
		ordercode+=PKeyVal;
		ordercode+=ifContainChk;
		if(ifContainChk.equals("Y")||ifContainChk.equals("y"))
		ordercode+=PchkVal;
		
		//发送并获取返回数据包
		byte[] revbuffer=new byte[1024];
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		
		if ("001900".compareTo(new String(revbuffer,0,6))==0){ 
			flag=0;
			// Copies lenOfPKey key bytes, then the 16-byte check value into outChkVal. With
			// lenOfPKey 32, bytes 6 to 37 go to outKeyVal and 38 to 53 to outChkVal.
			for(int i=6;i<6+lenOfPKey+16;i++){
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

	/** 发送密钥翻译指令  S018 */
	public int union_syj1001_translateKey_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,String typeOfTranslate,String indexOfSKey,String SKeyValByMK,String indexOfDKey,String DKeyValByMK,String PKeyVal,String ifContainChk,String PchkVal,byte[] outKeyVal,byte[] outChkVal) throws Exception{
		int flag=-1;
		/** 第2步：按照加密机指令通信协议格式，组报文。 */
		String ordercode = "S018";
		String lenOfSKey = new String("");
		String lenOfDKey = new String("");
		// Unlike union_syj1001_translateKey, the value length comes from PKeyVal itself. Both the
		// count field and the number of bytes copied from the reply follow the string that was
		// passed.
		int lenOfPKey = PKeyVal.length();
		
		switch(typeOfTranslate.charAt(1))
		{	
			case '1':
				//根据密钥索引加密于外部携带加密的密钥
				typeOfTranslate = new String("01");
				indexOfSKey = new String("");
				SKeyValByMK = new String("");

				// Because && binds tighter than ||, the test accepts either a well-formed stored
				// index or exactly FFFF. FFFF fails the index part, since its second character is
				// above 3, and passes through the last operand.
				if( (indexOfDKey.charAt(1) >= '0' && indexOfDKey.charAt(1) <= '3') && (((indexOfDKey.charAt(2) >= '0') && (indexOfDKey.charAt(2) <='9') ) || ((indexOfDKey.charAt(2) >= 'A') && (indexOfDKey.charAt(2) <= 'F') )) && (((indexOfDKey.charAt(3) >= '0') && (indexOfDKey.charAt(3) <='9') ) || ((indexOfDKey.charAt(3) >= 'A') && (indexOfDKey.charAt(3) <= 'F') )) || 0==indexOfDKey.compareTo("FFFF"))
				{
					if(0==indexOfDKey.compareTo("FFFF"))
					{
						// An explicit destination key must be exactly 32 characters, which makes
						// its length field "02".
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
				
				break;
			case '2':
				//根据外部携带加密的密钥于密钥索引
				typeOfTranslate = new String("02");
				indexOfDKey = new String("");
				DKeyValByMK = new String("");
	
				if( (indexOfSKey.charAt(1) >= '0' && indexOfSKey.charAt(1) <= '3') && (((indexOfSKey.charAt(2) >= '0') && (indexOfSKey.charAt(2) <='9') ) || ((indexOfSKey.charAt(2) >= 'A') && (indexOfSKey.charAt(2) <= 'F') )) && (((indexOfSKey.charAt(3) >= '0') && (indexOfSKey.charAt(3) <='9') ) || ((indexOfSKey.charAt(3) >= 'A') && (indexOfSKey.charAt(3) <= 'F') )) || 0==indexOfSKey.compareTo("FFFF"))
				{
					// The source key follows the same rule: an explicit source key must also be 32
					// characters.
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
				// Mode 3 validates the destination and then the source. Either one failing throws
				// before anything is sent.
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
		ordercode = ordercode + typeOfTranslate;//添加加解密方式
		ordercode = ordercode + indexOfSKey;//添加源密钥索引
		ordercode = ordercode + lenOfSKey;//添加源密钥机内加密长度
		ordercode = ordercode + SKeyValByMK;//添加源密钥
		ordercode = ordercode + indexOfDKey;//添加目标密钥索引
		ordercode = ordercode + lenOfDKey;//添加目标密钥机内加密长度
		ordercode = ordercode + DKeyValByMK;//添加目标密钥
		// For a 32-character PKeyVal the value length field is "02".
		ordercode = ordercode + "0" + new Integer(lenOfPKey/16).toString();//添加明文长度
		ordercode = ordercode + PKeyVal;//添加明文
		ordercode = ordercode + ifContainChk;//添加是否包含校验值标记
		if(ifContainChk.equals("Y") || ifContainChk.equals("y"))
			ordercode = ordercode + PchkVal;//添加明文校验值
		
		/* 第3步：与加密机进行加密机通信 */
		byte[] revbuffer=new byte[1024];//存放加密机返回的信息
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		if(0==new String("S01900").compareTo(new String(revbuffer, 0, 6)))
        {    
        	/* 第4步：返回结果判断*/
 	    	flag = 0;
 	    	//提取信息，失败时返回错误码，成功时返回加密于机内的密钥和密钥校验值
 	    	for(int i=0;i < lenOfPKey+16;i++)
 	    	{
 	    		// After the 6-byte header, the first lenOfPKey bytes go to outKeyVal and the next
 	    		// 16 go to outChkVal.
 	    		if(i<lenOfPKey)
 	    			outKeyVal[i] = revbuffer[i+6];
 	    		else
 	    			outChkVal[i-lenOfPKey] = revbuffer[i+6];	
 	    	}
 	    	
 	    	return flag;
        }
        else if(0==new String("S019").compareTo(new String(revbuffer, 0, 4)))
        {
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
		
		// Only a stored index is accepted here. FFFF fails the test, since its second character is
		// above 3, and the method throws before sending.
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
 	    	// Copies from offset 8 up to the first zero byte: the first keylen bytes go to
 	    	// keyValByMK and the rest to chkVal. For keylen 32, revbuffer[8..39] fill the key and
 	    	// the bytes from 40 onward fill chkVal. The end is found only because the buffer
 	    	// started zero-filled.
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
		// Uses the same index rule, reply layout and copy as union_syj1001_readKeyFromIndex, with
		// the S016 and S017 codes.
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
		// Sends 0014 with a length, the key value, the check value and the index. Here the index
		// comes last, while the other commands put the key reference first.
		String ordercode = "0014";
		
		// lenOfKey becomes a block count without a range check. 16, 32 and 48 give "01", "02" and
		// "03", and any value from 0 to 15 gives "00".
		String keylen = "0" + new Integer(lenOfKey/16).toString();	
		ordercode= ordercode + keylen;
		ordercode= ordercode + keyValByMK;
		ordercode= ordercode + chkVal;
		
		// The index must be a stored index; FFFF fails, because this command has no form that
		// carries an explicit key.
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
		// The reply carries no data. 001500 gives 0, and any other 0015 error code is returned as
		// a number.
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
		
		// The key must be exactly 32 characters, matching the fixed "02" length field below.
		// chkVal is sent as given.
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
		
		// Lengths up to 511 fit in three hex digits ("1ff"). The default case of the switch below
		// is therefore reached only by negative values, which Integer.toHexString writes as eight
		// digits.
		if(lenOfFormat>=512)
		{
			throw new Exception("输入的格式长度错误");
		}
		/** 第2步：按照加密机指令通信协议格式，组报文。 */
		String ordercode = "0062";
		
		// typeOfFormat is sent as a single character.
		ordercode = ordercode + String.valueOf(typeOfFormat);
		String lengthofformat = "";
		// The length goes out as four lowercase hex digits: 200 becomes "c8" and then "00c8", and
		// 0 becomes "0000".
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
		// formatInfo is appended as given; nothing compares its length with lenOfFormat.
		ordercode = ordercode + formatInfo;
			
		/* 第3步：与加密机进行加密机通信 */
		byte[] revbuffer=new byte[1024];//存放加密机返回的信息
		flag=union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer);
		// The 0063 reply carries only the error code.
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
	     int     flag = -1;
         // The "1" appended after typeOfAlgo selects encryption. union_syj1001_dectyptData builds
         // the same command code with "0" in that place.
         String     ordercode = "A050";     // 报文

	     // A050 + typeOfAlgo + "1" + indexOfKey [+ 密钥长度 + keyValByMK] + iniVec + 数据长度 + SData
        
        ordercode += typeOfAlgo + "1";   //生成指令
        
        //密钥索引号处理
        String     lenofindex = "";   
		// A stored index is sent on its own. Otherwise the value must be FFFF, and a key length
		// and keyValByMK follow it.
		if(indexOfKey.charAt(1)>='0' && indexOfKey.charAt(1)<='3' &&
           ((indexOfKey.charAt(2)>='0' && indexOfKey.charAt(2)<='9') || (indexOfKey.charAt(2)>='A' && indexOfKey.charAt(2)<='F')) &&
           ((indexOfKey.charAt(3)>='0' && indexOfKey.charAt(3)<='9') || (indexOfKey.charAt(3)>='A' && indexOfKey.charAt(3)<='F')))
		{
		     ordercode += indexOfKey;
		}
		else
		{
		     // Any other value that is not a valid index throws here, including lowercase "ffff".
		     if("FFFF".compareTo(indexOfKey) != 0)
		     {
		        throw new Exception("输入的索引号错误");
		     }
		     //组合密钥长度字节+密钥值
		     ordercode += indexOfKey;
		     // For typeOfAlgo "00" the key length field is fixed at "02", whatever keyValByMK
		     // holds. For other algorithms it is "0" plus the key's character count divided by 16,
		     // so a 48-character key gives "03".
		     if("00".compareTo(typeOfAlgo) == 0)
		     {
		        lenofindex += "02";
		     }
		     else
		     {
		        // Concatenating the Integer appends its decimal text: "0" plus 2 gives "02".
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
        // The length returned by the send is not used; the reply is judged from revbuffer alone.
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
        
        if("A05100".compareTo(new String(revbuffer,0,6)) == 0)
        {
        	
        	// The reply holds a four-digit hex byte count at offsets 6-9 and the result from
        	// offset 10. A count of "0010" means 16 bytes, so 32 characters are copied into DData,
        	// which must be at least that long.
        	for(int j = 0;j<Integer.valueOf(new String(revbuffer,6,4),16)*2;j++) {        				
        			DData[j] = revbuffer[10+j];		
        	}
        	
        	flag = 0;
            return flag; 
        } 
        else if("A051".compareTo(new String(revbuffer,0,4)) == 0)
         {
            // The error code then falls through to the return at the end of the method.
            flag =  Integer.valueOf(new String(revbuffer,4,2));
         }
    	else
         {
           throw new Exception("指令格式错误或加密机不支持本指令");
         }

         return flag;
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
         // Builds the same fields in the same order as union_syj1001_enctyptData, under command
         // S050, including the fixed "02" length for algorithm "00". An explicit key is not held
         // to 32 characters here.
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


        if("S05100".compareTo(new String(revbuffer,0,6)) == 0)
        {

        	// The count at offsets 6-9 is a hex byte count. Each byte is two characters, copied
        	// from offset 10 into DData.
        	for(int j = 0;j<Integer.valueOf(new String(revbuffer,6,4),16)*2;j++) {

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
         
         // Uses the same command code as union_syj1001_enctyptData; the "0" appended after
         // typeOfAlgo selects decryption.
         String     ordercode = "A050";   // 报文
		
        //报文格式: A050  typeOfAlgo  "0" indexOfKey [密钥长度 keyValByMK] iniVec 数据长度 SData
        
        ordercode += typeOfAlgo + "0";   // 生成指令
        
        // 密钥索引号处理
        String     lenofindex = "";
        
		// Follows the same key reference rules as encryption: a stored index alone, or FFFF with a
		// length field and keyValByMK.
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
        if("A05100".compareTo(new String(revbuffer,0,6)) == 0)
        {
        	// Copies twice the hex byte count found at offsets 6-9, starting at offset 10.
        	for(int j = 0;j<Integer.valueOf(new String(revbuffer,6,4),16)*2;j++) {        				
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
		    
		// Mirrors union_syj1001_dectyptData under command S050, with reply code S051. The key and
		// length rules are the same.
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
	// The result is copied as in the other data commands: twice the hex byte count, starting at
	// offset 10.
	if("S05100".compareTo(new String(revbuffer,0,6)) == 0)
        {
        	for(int j = 0;j<Integer.valueOf(new String(revbuffer,6,4),16)*2;j++) {        				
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
	   // Unlike the data commands, no direction flag follows typeOfAlgo.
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
		  // With FFFF, the key length field is always derived from keyValByMK, so 32 characters
		  // give "02". No algorithm gets a fixed length here.
		  lenofindex = "0" + new Integer(keyValByMK.length()/16);
		  ordercode += lenofindex;
          ordercode += keyValByMK;               
      } 
        
	//初始向量必须为16位
	if(iniVec.length() != 16)
	{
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

	// 16 MAC characters are copied from offset 6, so mac needs at least 16 bytes.
	if("003100".compareTo(new String(revbuffer,0,6)) == 0)
        {
			for(int i=0;i<16;i++)
			{
				mac[i] = revbuffer[6+i];
			}
        	
        	flag = 0;
            return flag;
        }
        else if("0031".compareTo(new String(revbuffer,0,4)) == 0)
         {
            flag =  Integer.valueOf(new String(revbuffer,4,2));
         }
    	else
         {
           throw new Exception("指令格式错误或加密机不支持本指令");
         }
	 return flag;
    }

	/*--------------------------------------------------------------------
		在mk加密下生成国密mac
	--------------------------------------------------------------------*/
	public int union_syj1001_genMac_SM1(String hsmIp,int hsmPort,int timeout,int isCfg,int hsmLenOfMsgHeader,int isLenOfHsmMsg,int clientSocket,
										   String typeOfAlgo, String indexOfKey, String keyValByMK, String iniVec, int lenOfMacData, String macData, byte[] mac) throws Exception {
		int flag = -1;
		// Sends S030 with the same field order as union_syj1001_genMac, but with wider fields and
		// stricter lengths.
		String ordercode = "S030";
		ordercode += typeOfAlgo;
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
		// The initial vector must be 32 characters here, against 16 in union_syj1001_genMac.
		if(iniVec.length()!=32){                                             //初始向量
			throw new Exception("输入的初始向量错误");
		}
		ordercode += iniVec;
		// The data length must be a multiple of 16 characters rather than 8. It is then halved and
		// written in decimal, so 64 gives "0032".
		int ispurpose = lenOfMacData%16;                          //被加密数据长度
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
		if("S03100".compareTo(new String(revbuffer,0,6))==0)
		{
			// 32 MAC characters are copied, so mac needs at least 32 bytes.
			for(int i=0;i<32;i++)
			{
				mac[i] = revbuffer[i+6];
			}
			flag = 0;
			return flag;
		}
		// Reached only when the success test failed, since that branch has already returned.
		if("S031".compareTo(new String(revbuffer,0,4))==0)
		{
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
		// Sends 0032 with the key, the initial vector, the MAC to check and the data. The result
		// is reported only as an error code.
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
		// As in union_syj1001_genMac, the initial vector must be exactly 16 characters.
		if(iniVec.length()!=16){
			throw new Exception("输入的初始向量错误");
		}
		ordercode += iniVec;
		// lenOfMac counts MAC characters in the range 16-64. It is sent as half that value in two
		// decimal digits: 16 gives "08" and 64 gives "32".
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
		// mac is appended as given; its length is not compared with lenOfMac.
		ordercode += mac;
		// The data length must be a multiple of 8. It is halved and written as four decimal
		// digits, as in union_syj1001_genMac.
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
		// Success (003300) returns 0 with no payload. Any other 0033 code is returned as its
		// number.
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
		// Uses the same fields as union_syj1001_verifyMac under S032, but with a 32-character
		// initial vector and data in multiples of 16. An explicit FFFF key is not length-checked
		// here.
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
		// The data length must be a multiple of 16: 48 characters pass, 40 throw.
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
		// Sends 0020 with a key reference, the PIN block format, the padded clear PIN and a
		// 12-character account field. The 0021 reply carries a 16-character result.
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
		// PINs longer than 12 characters are rejected before padding.
		if(clearPin.length()>12){
			throw new Exception("输入的pin明文长度错误");
		}
		// 用'F'将pin明文补足12位
		byte[] fbuf = new byte[12];
		for(int count =0;count<12;count++)
			fbuf[count] = 'F';
		// endF holds as many 'F' characters as the PIN is short of 12. "1234" gets eight, giving
		// "1234FFFFFFFF", and an empty PIN becomes twelve F characters.
		String endF = new String(fbuf,0,12-clearPin.length());
		clearPin = clearPin+endF;
		// accNo must be exactly 12 characters; the exception for this case reuses the PIN-length
		// message.
		if(accNo.length()!=12){
			throw new Exception("输入的pin明文长度错误");
		}
		ordercode += clearPin;
		ordercode +=accNo;

		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode,hsmIp,hsmPort,timeout,isCfg,hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket,revbuffer); //将数据发送加密机

		// The 16 characters after the six-character reply and error codes go into pinByKEK.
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
		// Uses the same fields as union_syj1001_enctyptPin under S020, with an explicit key held
		// to 32 characters.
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
			fbuf[count] = 'F';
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
			// Copies 32 characters here, against 16 in union_syj1001_enctyptPin, so pinByKEK needs
			// at least 32 bytes.
			for(int i=0;i<32;i++)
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
    	int flag = -1;																				//错误码
		// Sends 0024 with a key reference, the PIN block format, the PIN block and the account
		// number, and copies 16 characters from the 0025 reply.
		String ordercode = "0024";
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
        
        // The format, PIN block and account are appended as given, with no length checks in this
        // method.
        ordercode = ordercode + formatOfPinBlock;
        ordercode = ordercode + pinByKEK;
        ordercode = ordercode + accNo;	
 
        byte[] revbuffer = new byte[1024];
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout,isCfg,
			hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket, revbuffer);
 
		if("002500".compareTo(new String(revbuffer, 0, 6)) == 0)					
        {       
        // clearPin receives the 16 characters from offset 6 and must hold at least 16 bytes.
        for(int i=0;i<16;i++)
         clearPin[i]=revbuffer[i+6];			
		flag=0;
        }
        else if ("0025".compareTo(new String(revbuffer,0,4)) == 0)
        {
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
    	int flag = -1;																				//错误码
		// Works like union_syj1001_dectyptPin under S024, except that an explicit FFFF key must be
		// 32 characters. The reply still yields 16 characters.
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

		// The command is 00PE followed by typeOfFile, the key reference, the account, the PIN
		// block, the format and the print fields.
		String ordercode = "00PE";   
        ordercode = ordercode + String.valueOf(typeOfFile);
        String lenofindex = "";
        
	  // Uses the usual key reference rule: a stored index alone, or FFFF followed by a length of
	  // characters divided by 16 and keyValByMK.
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
        ordercode = ordercode + accNo;
        ordercode = ordercode + pinBlock;
        ordercode = ordercode + formatOfPinBlock;
        // Each of the first printFieldNo fields is followed by ";", so fields "A" and "B" with
        // printFieldNo 2 give "A;B;". A printFieldNo larger than the number of fields throws
        // ArrayIndexOutOfBoundsException before anything is sent. Fields beyond printFieldNo are
        // dropped.
        for(int i=0;i<printFieldNo;i++)
        {
        ordercode = ordercode + printfield[i];   
		ordercode = ordercode + ";";   
        }
        
        // revbuffer holds the first reply and is then reused for the second one.
        byte[] revbuffer = new byte[1024];       
        // With clientSocket -1 this method opens its own connection and closes it at the end. The
        // send below is always passed 0 for isCfg and clientSocket, so the configuration file
        // cannot turn it into a short connection that is closed before the second reply.
        if(clientSocket == -1) 
           union_syj1001_connect(hsmIp, hsmPort, timeout,isCfg);
           
        try {
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout,0,
			hsmLenOfMsgHeader,isLenOfHsmMsg,0, revbuffer);

		// After a successful first reply, a second one is read straight from hsm. It does not go
		// through union_syj1001_direct_sendMsg, so its header is not compared with the one that
		// was sent.
		if("00PF00".compareTo(new String(revbuffer, 0, 6)) == 0)					
        {       
			// 接收打印完成后的第二个应答，并去掉消息头和长度字段
			String recdata = hsm.ReceFromHSM();
            // ISO-8859-1 gives one byte per char, so the offsets match those in recdata.
            byte[] revss2 = recdata.getBytes("ISO-8859-1");
            // Removes the length field and header at the offset that union_syj1001_direct_sendMsg
            // uses. With isLenOfHsmMsg 0 and an 8-character header, the second reply's data starts
            // at index 10. Bytes past the new data keep what the first reply left there.
            for(int i=0;i<recdata.length()-hsmLenOfMsgHeader-2*(isLenOfHsmMsg+1);i++)		
            	revbuffer[i] = revss2[i+hsmLenOfMsgHeader+2*(isLenOfHsmMsg+1)];
    		
			// A second reply of 00PZ with a non-zero error code gives that code; any other reply
			// code throws.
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
        } finally {
		// This closes only a connection opened above, also when an exception is thrown.
		if(clientSocket == -1) 
			 union_syj1001_disConnect(0);
        }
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

		// Works like union_syj1001_printPin under S0PE, with S0PF and S0PZ replies and an explicit
		// key held to 32 characters.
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
        // Handles the connection as union_syj1001_printPin does, including the 0 arguments passed
        // to the send and the close in the finally block for -1.
        if(clientSocket == -1) 
           union_syj1001_connect(hsmIp, hsmPort, timeout,isCfg);
           
        try {
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout,0,
			hsmLenOfMsgHeader,isLenOfHsmMsg,0, revbuffer);

		if("S0PF00".compareTo(new String(revbuffer, 0, 6)) == 0)					
        {       
			// 接收打印完成后的第二个应答，并去掉消息头和长度字段
			String recdata = hsm.ReceFromHSM();
            byte[] revss2 = recdata.getBytes("ISO-8859-1");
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
        } finally {
		if(clientSocket == -1) 
			 union_syj1001_disConnect(0);
        }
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
		// Sends 0064 with a root key reference, a two-digit count and that many dispersion
		// strings. It reads back a 32-character key and a 16-character check value.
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
        // The count is written as two decimal digits: 3 becomes "03" and 12 stays "12". A value
        // whose decimal text has three or more characters throws, with the index error message.
        switch(((new Integer(disperseCount)).toString()).length())  
        {  
        	case 1: SdisperseCount = "0" + (new Integer(disperseCount)).toString();  
        	        break; 
        	case 2: SdisperseCount = (new Integer(disperseCount)).toString();  
        	        break; 
            default: throw new Exception("输入的索引号错误");
        }  
        ordercode = ordercode + SdisperseCount;
        // The first disperseCount strings are appended as given, with no length checks. Fewer
        // strings than the count throws ArrayIndexOutOfBoundsException before sending.
        for(int i=0;i<(disperseCount);i++)
            ordercode = ordercode + dispersedata[i];
                        
        byte[] revbuffer = new byte[1024];
        union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout,isCfg,
			hsmLenOfMsgHeader,isLenOfHsmMsg,clientSocket, revbuffer);
    
		if("006500".compareTo(new String(revbuffer, 0, 6)) == 0)					
        {       
        // revbuffer[6..37] fill newKeyVal and revbuffer[38..53] fill chkVal.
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
		// Works like union_syj1001_disperseKey under S064, with an explicit root key held to 32
		// characters and the same reply layout.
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

	/**
	 * Sends B010 with a key reference, fill and algorithm flags, a MAC length, dispersion data, a
	 * data length, an initial vector and the data. It copies lenOfMac*2 MAC characters from the
	 * B011 reply.
	 */
	public int union_syj1001_genPBOCMac(String hsmIp, int hsmPort,
			int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, String indexOfKey,
			String KeyValByMK, String typeOfFilled, String macAlgo,
			int lenOfMac, int disperseCount, String disperseData,
			int lenOfMacData, String iniVec, String macData, byte[] mac)
			throws Exception {
		int flag = -1;
		String ordercode = "B010"; 
		
		String lenofindex = "";
		
		// a stored key index, or FFFF followed by the key encrypted under the master key
		if (((indexOfKey.charAt(1) >= '0') && (indexOfKey.charAt(1) <= '3'))
				&& (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <= '9')) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey
						.charAt(2) <= 'F')))
				&& (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <= '9')) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey
						.charAt(3) <= 'F')))) { 
            ordercode += indexOfKey; 
        } else if ("FFFF".compareTo(indexOfKey) == 0) { 
        	ordercode += indexOfKey; 
			lenofindex = "0" + new Integer(KeyValByMK.length() / 16).toString();
			ordercode += lenofindex;
			ordercode += KeyValByMK; 
		} else {
			throw new Exception("输入的索引号错误");
		}

		// typeOfFilled and macAlgo are appended as given.
		ordercode += typeOfFilled; 
		ordercode += macAlgo; 
		
		// lenOfMac must be 0-8 and is sent as "000" plus one hex digit, so 8 gives "0008". The
		// same value, doubled, sets how many MAC characters are copied below.
		if ((lenOfMac >= 0) && (lenOfMac <= 8)) { 
			String slenofMac = "000" + Integer.toHexString(lenOfMac);
			ordercode += slenofMac;
		} else {
			throw new Exception("输入的返回mac长度错误");
		}

		// disperseCount 0-9 goes out as "000" plus the digit. disperseData must then be exactly 16
		// characters per count: 2 needs 32 characters, and 0 needs an empty string.
		if ((disperseCount >= 0) && (disperseCount <= 9)) { 
			String sdisperseCount = "000"
					+ (new Integer(disperseCount)).toString(); 
			ordercode += sdisperseCount;
		} else {
			throw new Exception("输入的离散次数错误");
		}

		if (disperseData.length() == (16 * disperseCount)) { 
			ordercode += disperseData;
		} else {
			throw new Exception("输入的离散数据长度错误");
		}
		
		// The length is given in hex characters and sent in bytes as four lowercase hex digits, so
		// 32 becomes 16 bytes and then "0010". The accepted range is 16 to 131071.
		if (lenOfMacData < 16) { 
			throw new Exception("输入的数据长度错误");
		} else {
			String slenOfMacData = Integer.toHexString(lenOfMacData / 2);

			switch (slenOfMacData.length()) {
			case 1: 
				slenOfMacData = "000" + slenOfMacData;
				break;
			case 2: 
				slenOfMacData = "00" + slenOfMacData;
				break;
			case 3: 
				slenOfMacData = "0" + slenOfMacData;
				break;
			case 4: 
				break;
			default:
				throw new Exception("输入的数据长度错误");
			}
			ordercode += slenOfMacData;
		}
		// iniVec and macData are appended as given; the length of macData is not compared with
		// lenOfMacData.
		ordercode += iniVec;
		
		ordercode += macData; 
		
		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
		if ("B01100".compareTo(new String(revbuffer, 0, 6)) == 0) {
			// lenOfMac 8 copies 16 characters, so mac needs at least 2*lenOfMac bytes.
			for (int i = 0; i < lenOfMac * 2; i++) {
				mac[i] = revbuffer[i + 6];
			}
			flag = 0;
		} else if ("B011".compareTo(new String(revbuffer, 0, 4)) == 0) {
			flag = Integer.valueOf(new String(revbuffer, 4, 2));
		} else {
			throw new Exception("指令格式错误或加密机不支持本指令");
		}

		return flag;
	}

	/**
	 * Sends B012 to check a MAC. Unlike union_syj1001_genPBOCMac, the dispersion fields come
	 * before the MAC length, and the MAC itself follows that length.
	 */
	public int union_syj1001_verifyPBOCMac(String hsmIp, int hsmPort,
			int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, String indexOfKey,
			String KeyValByMK, String typeOfFilled, String macAlgo,
			int disperseCount, String disperseData, int lenOfMac, String mac,
			int lenOfMacData, String iniVec, String macData) throws Exception {
		int flag = -1;
		String ordercode = "B012"; 
		String lenofindex = "";
		// a stored key index, or FFFF followed by the key encrypted under the master key
		if (((indexOfKey.charAt(1) >= '0') && (indexOfKey.charAt(1) <= '3'))
				&& (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <= '9')) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey
						.charAt(2) <= 'F')))
				&& (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <= '9')) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey
						.charAt(3) <= 'F')))) { 
            ordercode += indexOfKey; 
        } else if ("FFFF".compareTo(indexOfKey) == 0) { 
        	ordercode += indexOfKey; 
			lenofindex = "0" + new Integer(KeyValByMK.length() / 16).toString();
			ordercode += lenofindex;
			ordercode += KeyValByMK; 
		} else {
			throw new Exception("输入的索引号错误");
		}

		ordercode += typeOfFilled; 
		ordercode += macAlgo; 
		

		if ((disperseCount >= 0) && (disperseCount <= 9)) { 
			String sdisperseCount = "000"
					+ (new Integer(disperseCount)).toString(); 
			ordercode += sdisperseCount;
		} else {
			throw new Exception("输入的离散次数错误");
		}

		if (disperseData.length() == (16 * disperseCount)) { 
			ordercode += disperseData;
		} else {
			throw new Exception("输入的离散数据长度错误");
		}
		
		// Here lenOfMac counts MAC characters, in the range 0-16, and is sent halved: 16 gives
		// "0008" and 8 gives "0004".
		if ((lenOfMac >= 0) && (lenOfMac <= 16)) { 
			String slenofMac = "000" + Integer.toHexString(lenOfMac / 2);
			ordercode += slenofMac;
		} else {
			throw new Exception("输入的返回mac长度错误");
		}
		ordercode += mac;
		
		// Uses the same data-length rules as union_syj1001_genPBOCMac: at least 16 characters,
		// sent as four hex digits counting bytes.
		if (lenOfMacData < 16) { 
			throw new Exception("输入的数据长度错误");
		} else {
			String slenOfMacData = Integer.toHexString(lenOfMacData / 2);

			switch (slenOfMacData.length()) {
			case 1: 
				slenOfMacData = "000" + slenOfMacData;
				break;
			case 2: 
				slenOfMacData = "00" + slenOfMacData;
				break;
			case 3: 
				slenOfMacData = "0" + slenOfMacData;
				break;
			case 4: 
				break;
			default:
				throw new Exception("输入的数据长度错误");
			}
			ordercode += slenOfMacData;
		}
		ordercode += iniVec;
		
		ordercode += macData; 
		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
		// The reply has no payload: B01300 gives 0, and other B013 codes give their number.
		if ("B01300".compareTo(new String(revbuffer, 0, 6)) == 0) {
			flag = 0;
		} else if ("B013".compareTo(new String(revbuffer, 0, 4)) == 0) {
			flag = Integer.valueOf(new String(revbuffer, 4, 2));
		} else {
			throw new Exception("指令格式错误或加密机不支持本指令");
		}

		return flag;
	}

	/**
	 * Sends 00EO with a fixed "01" and pKey as given, and copies 16 MAC characters from an 00EP
	 * reply. None of the arguments is checked.
	 */
	public int union_syj1001_genMacFromPKey(String hsmIp, int hsmPort,
			int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, String pKey, byte[] mac)
			throws Exception {
		int flag = -1;
		String ordercode = "00EO"; 
		ordercode += "01";  

		ordercode += pKey; 
		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
		if ("00EP00".compareTo(new String(revbuffer, 0, 6)) == 0) {
			for (int i = 0; i < 16; i++) {
				mac[i] = revbuffer[i + 6];
			}
			flag = 0;
		} else if ("00EP".compareTo(new String(revbuffer, 0, 4)) == 0) {
			flag = Integer.valueOf(new String(revbuffer, 4, 2));
		} else {
			throw new Exception("指令格式错误或加密机不支持本指令");
		}

		return flag;
	}

	/**
	 * Sends 00GK and returns several results: 16 characters in iniVal, the key in DESKeyByPK, and
	 * single numbers in lenOfDESKey[0] and lenOfKeyBlock[0]. Callers pass one-element int arrays
	 * for those two.
	 */
	public int union_syj1001_outputDESKey(String hsmIp, int hsmPort,
			int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, char formatOfKeyBlock,
			char typeOfFilled, String indexOfKey, String KeyValByMK,
			String chkVal, int lenOfMac, String mac, String pKey,
			byte[] iniVal, int[] lenOfDESKey, int[] lenOfKeyBlock,
			byte[] DESKeyByPK) throws Exception {
		int flag = -1;
		String ordercode = "00GK"; 
		// formatOfKeyBlock and typeOfFilled are single characters. typeOfFilled also decides below
		// how the reply is read.
		ordercode += String.valueOf(formatOfKeyBlock); 
		ordercode += String.valueOf(typeOfFilled); 

		String lenofindex = "";
		
		// a stored key index, or FFFF followed by the key encrypted under the master key
		if (((indexOfKey.charAt(1) >= '0') && (indexOfKey.charAt(1) <= '3'))
				&& (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <= '9')) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey
						.charAt(2) <= 'F')))
				&& (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <= '9')) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey
						.charAt(3) <= 'F')))) { 
            ordercode += indexOfKey; 
        } else if ("FFFF".compareTo(indexOfKey) == 0) { 
        	ordercode += indexOfKey; 
			lenofindex = "0" + new Integer(KeyValByMK.length() / 16).toString();
			ordercode += lenofindex;
			ordercode += KeyValByMK; 
		} else {
			throw new Exception("输入的索引号错误");
		}

		ordercode += chkVal; 
		
		// lenOfMac must be 8-16 and goes out as two decimal digits without halving: 8 becomes "08"
		// and 16 stays "16".
		if ((lenOfMac >= 8) && (lenOfMac <= 16)) { 
			
			String slenofMac = new Integer(lenOfMac).toString();
			if (lenOfMac < 10)
				slenofMac = "0" + slenofMac;
		
			ordercode += slenofMac;
		} else {
			throw new Exception("输入的返回mac长度错误");
		}
		ordercode += mac;
		ordercode += pKey;

		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
		if ("00GL00".compareTo(new String(revbuffer, 0, 6)) == 0) {

			// The reply starts with 16 characters for iniVal at offsets 6-21, followed by a
			// four-digit decimal key length at 22-25.
			for (int i = 0; i < 16; i++) {
				iniVal[i] = revbuffer[i + 6]; 
			}
			
			lenOfDESKey[0] = Integer.valueOf(new String(revbuffer, 22, 4));

			// For typeOfFilled '0', offsets 26-33 hold eight hex digits of key-block length. With
			// "10000000" there, the pairs taken from 32, 30, 28 and 26 give "00000010", which is
			// 16.
			if (typeOfFilled == '0') {
			
				// the key block length comes as four hex bytes, least significant first
				String slenOfKeyBlock = new String(revbuffer, 32, 2)
						+ new String(revbuffer, 30, 2)
						+ new String(revbuffer, 28, 2)
						+ new String(revbuffer, 26, 2);

				
				lenOfKeyBlock[0] = Integer.valueOf(slenOfKeyBlock, 16);
				// The key starts at offset 34 in both branches, and lenOfDESKey[0]*2 characters
				// are copied, so DESKeyByPK needs that many bytes.
				for (int i = 0; i < (lenOfDESKey[0] * 2); i++) {
					DESKeyByPK[i] = revbuffer[i + 34];
				}
			} else {
				// For any other typeOfFilled, the block length is reported as 0 and offsets 26-33
				// are skipped.
				lenOfKeyBlock[0] = 0;
				for (int i = 0; i < (lenOfDESKey[0] * 2); i++) {
					DESKeyByPK[i] = revbuffer[i + 34];
				}
			}
			flag = 0;
		} else if ("00GL".compareTo(new String(revbuffer, 0, 4)) == 0) {
			flag = Integer.valueOf(new String(revbuffer, 4, 2));
		} else {
			throw new Exception("指令格式错误或加密机不支持本指令");
		}

		return flag;
	}

	/**
	 * Uses the same fields, checks and reply layout as union_syj1001_outputDESKey, under S0GK and
	 * S0GL.
	 */
	public int union_syj1001_outputDESKey_SM1(String hsmIp, int hsmPort,
			int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, char formatOfKeyBlock,
			char typeOfFilled, String indexOfKey, String KeyValByMK,
			String chkVal, int lenOfMac, String mac, String pKey,
			byte[] iniVal, int[] lenOfDESKey, int[] lenOfKeyBlock,
			byte[] DESKeyByPK) throws Exception {
		int flag = -1;
		String ordercode = "S0GK"; 
		ordercode += String.valueOf(formatOfKeyBlock); 
		ordercode += String.valueOf(typeOfFilled); 

		String lenofindex = "";
		
		// a stored key index, or FFFF followed by the key encrypted under the master key
		if (((indexOfKey.charAt(1) >= '0') && (indexOfKey.charAt(1) <= '3'))
				&& (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <= '9')) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey
						.charAt(2) <= 'F')))
				&& (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <= '9')) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey
						.charAt(3) <= 'F')))) { 
            ordercode += indexOfKey; 
        } else if ("FFFF".compareTo(indexOfKey) == 0) {
        	ordercode += indexOfKey; 
			lenofindex = "0" + new Integer(KeyValByMK.length() / 16).toString();
			ordercode += lenofindex;
			ordercode += KeyValByMK; 
		} else {
			throw new Exception("输入的索引号错误");
		}
		
		ordercode += chkVal; 
		
		if ((lenOfMac >= 8) && (lenOfMac <= 16)) { 
			
			String slenofMac = new Integer(lenOfMac).toString();
			
			if (lenOfMac < 10) 
				slenofMac = "0" + slenofMac;
		
			ordercode += slenofMac;
		} else {
			throw new Exception("输入的返回mac长度错误");
		}
		ordercode += mac;
		ordercode += pKey;

		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
		if ("S0GL00".compareTo(new String(revbuffer, 0, 6)) == 0) {
			flag = 1;
			
			for (int i = 0; i < 16; i++) {
				iniVal[i] = revbuffer[i + 6]; 
			}
		
			lenOfDESKey[0] = Integer.valueOf(new String(revbuffer, 22, 4));

			if (typeOfFilled == '0') {
				
				// the key block length comes as four hex bytes, least significant first
				String slenOfKeyBlock = new String(revbuffer, 32, 2)
						+ new String(revbuffer, 30, 2)
						+ new String(revbuffer, 28, 2)
						+ new String(revbuffer, 26, 2);

				
				lenOfKeyBlock[0] = Integer.valueOf(slenOfKeyBlock, 16);
				for (int i = 0; i < (lenOfDESKey[0] * 2); i++) {
					DESKeyByPK[i] = revbuffer[i + 34];
				}
			} else {
				lenOfKeyBlock[0] = 0;
				for (int i = 0; i < (lenOfDESKey[0] * 2); i++) {
					DESKeyByPK[i] = revbuffer[i + 34];
				}
			}
			flag = 0;
		} else if ("S0GL".compareTo(new String(revbuffer, 0, 4)) == 0) {
			
			flag = Integer.valueOf(new String(revbuffer, 4, 2));
		} else {
			throw new Exception("指令格式错误或加密机不支持本指令");
		}

		return flag;
	}

	
	
	//U1指令
	public int union_syj1001_handleData_U1(String hsmIp, int hsmPort, int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket
       ,char enMode ,String ID ,String indexOfRKey ,String rKeyValByMK ,int disperseCount ,String disperseData,
       String processData,String typeOfFilled ,int lenOfData ,String data ,byte[] outData )throws Exception
	{
		
		int flag = -1;
		// Sends 00U1 with a mode, an ID, a root key reference, dispersion data, optional process
		// data, a fill flag and the data. It copies the result from an 00U2 reply.
		String ordercode = "00U1";
		// enMode is one character, and ID is a string appended as given.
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
			// With FFFF, the key length field is derived from rKeyValByMK's length, with no fixed
			// size required here.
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
		
		// disperseCount must be 0-3 and goes out as one digit, with exactly 16 dispersion
		// characters per count.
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
		
		// Process data is sent only for modes '6' and '7'. For any other mode it is dropped,
		// whatever was passed.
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
			// lenOfData must be a multiple of 8. It is halved and written in decimal, padded to
			// three digits: 64 gives "032" and 8 gives "004". Results of four or more digits are
			// sent unpadded.
			String slenOfData = new Integer(lenOfData/2).toString();
			switch(slenOfData.length())
			{
			   case 1:
				   slenOfData = "00" + slenOfData;
				   break;
			   case 2:
				   slenOfData = "0" + slenOfData;
			}
			// data must be a multiple of 16 characters; nothing compares its length with
			// lenOfData.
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
		if((0 == "00U200".compareTo(new String(revbuffer,0,6)))){
			// The reply gives a three-digit decimal byte count at offsets 6-8 and the data from
			// offset 9. A count of "016" copies 32 characters into outData.
			int length = Integer.valueOf(new String(revbuffer,6,3));
			for(int i=0;i<length*2;i++){
				outData[i]=revbuffer[i+9];
			}
			flag = 0;
		}
		else{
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
	
	
	/**
	 * Works like union_syj1001_handleData_U1 under S0U1 and S0U2, except that an explicit root key
	 * must be 32 characters.
	 */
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
	
	/**
	 * Builds 00U2 from a root key and a protected key, each with its own dispersion, then optional
	 * process data, CBC initial vector, fill data and MAC data. It reads an 00U3 reply with the
	 * encrypted data and, for algoMode '1', a MAC.
	 */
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
		// safeMode, algoMode and ID are single characters; algoMode and ID decide below which
		// optional fields are sent.
		ordercode = ordercode+safeMode;
		ordercode = ordercode+algoMode;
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
		
		// Root-key dispersion count must be 0-3, sent as one digit, with 16 characters of data per
		// count.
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
		
		// The protected key follows the same index-or-FFFF rule as the root key, and its
		// dispersion is checked the same way.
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
		ordercode = ordercode + String.valueOf(typeOfProcessKey);
		// typeOfProcessKey is always sent; processElement follows it only when the flag is 'Y'.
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
		
		// The fill length is converted to hex without halving and padded to four digits: 20
		// becomes "14" and then "0014". Values that need more than four hex digits are sent as
		// they are.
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
		// The fill fields are formatted in every case, but are sent only for ID '2' or '3'.
		if(ID != '2' && ID != '3')
		{
			slenOfFillData = "";
			fillData = "";
			soffsetOfFillData = "";		
		}
		ordercode = ordercode + slenOfFillData;
		ordercode = ordercode + fillData;
		ordercode = ordercode + soffsetOfFillData;
		
		// The MAC data length and offset are padded the same way as the fill fields: 255 gives
		// "00ff".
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
		// The MAC fields are sent only when algoMode is '1'.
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
			// With a MAC, the reply holds 16 MAC characters at 6-21, a four-digit hex byte count
			// at 22-25 and the data from 26. Without a MAC, the count is at 6-9 and the data
			// starts at 10. A count of "0008" copies 16 characters into enData.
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
	
		int errCodeSds=-1;
		// Uses the same field order and rules as union_syj1001_safeMsg under S0U2. Only an
		// explicit root key is held to 32 characters; the protected key is not.
		String ordercode="S0U2";
		ordercode+=String.valueOf(safeMode);
		ordercode+=String.valueOf(algomode);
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
		
		if ( disperceTimesOfRKey<0||disperceTimesOfRKey>3)
		throw new Exception("输入的根密钥离散次数错误");
		else{
			ordercode+=String.valueOf(disperceTimesOfRKey);
			if (disperceDataOfRKey.length()!=16*disperceTimesOfRKey)
			throw new Exception("输入的根密钥离散次数错误");
			ordercode+=disperceDataOfRKey;
		}
		
		
		// lenofindex is cleared so that the protected key's length field starts empty.
		lenofindex="";
		
		if ( (indexOfProtectedKey.charAt(1)>='0' && indexOfProtectedKey.charAt(1)<='3') && (((indexOfProtectedKey.charAt(2)>='0') && (indexOfProtectedKey.charAt(2)<='9')) ||((indexOfProtectedKey.charAt(2)>='A') && (indexOfProtectedKey.charAt(2)<='F'))) && (((indexOfProtectedKey.charAt(3)>='0') && (indexOfProtectedKey.charAt(3)<='9')) ||((indexOfProtectedKey.charAt(3)>='A') && (indexOfProtectedKey.charAt(3)<='F'))))
		{

			ordercode+=indexOfProtectedKey;
		}
		else if (("FFFF".compareTo(indexOfProtectedKey)==0))
		{
			
		
			ordercode+=indexOfProtectedKey;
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

		// Reads the reply with the same layout as union_syj1001_safeMsg, the MAC and count
		// positions depending on algomode.
		if  (("S0U300".compareTo(new String(revbuffer,0,6))==0))
		{
			if ( algomode=='1' )
			{
				for ( int i=0;i<16;i++)
				mac[i]=revbuffer[i+6];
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
			int errCodeSds=-1;//指令执行返回码	
			//报头
			String ordercode="00U3";
			// Sends 00U3 with mode and ID characters, a root key reference with dispersion,
			// optional process data, a fill flag, an initial vector, the data, a MAC length flag
			// and, for some modes, a MAC. The 00U4 reply carries a MAC when mode is '1'.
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
		
			// Root-key dispersion count must be 0-3, sent as one digit, with 16 characters per
			// count.
			if ( disperceCount<0||disperceCount>3)
			throw new Exception("输入的根密钥离散次数错误");
			else{
				ordercode+=String.valueOf(disperceCount);
				if (disperceData.length()!=16*disperceCount)
				throw new Exception("输入的根密钥离散次数错误");
				ordercode+=disperceData;
			}
		
			// processData is sent only for ID '1' or '3'.
			if (ID!='1'&&ID!='3')
				processData="";
			ordercode+=processData;
		
		
			// The fill flag and initial vector are appended as given.
			ordercode+=String.valueOf(typeOfMacDataFilled);
			ordercode+=iniVec;
		
			// lenOfData is written in decimal without halving and padded to three digits: 16 gives
			// "016". Values of four or more digits are sent unpadded.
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
			// Only modes '2' and '3' send a MAC to the HSM.
			if ( mode!='2'&&mode!='3')
				mac="";
			ordercode+=mac;

			byte[] revbuffer=new byte[1024];
			union_syj1001_direct_sendMsg(ordercode,hsmIp, hsmPort, timeout,isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg,clientSocket,revbuffer);
		
			if  (("00U400".compareTo(new String(revbuffer,0,6))==0))
			{
				// Mode '1' returns a MAC.
				if ( mode=='1' )
				{
					// The number of characters copied is 8 times the digit in typeOfMacLen, so '2'
					// copies 16 characters. A non-digit flag throws NumberFormatException here,
					// after the HSM has already answered.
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
				int errCodeSds=-1;//指令执行返回码	
				//报头
				String ordercode="S0U3";
				// Works like union_syj1001_Mac_U3 under S0U3 and S0U4, with an explicit root key
				// held to 32 characters.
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
				if ( mode!='2'&&mode!='3')
					mac="";
				ordercode+=mac;
	
				byte[] revbuffer=new byte[1024];
				union_syj1001_direct_sendMsg(ordercode,hsmIp, hsmPort, timeout,isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg,clientSocket,revbuffer);
			
				if  (("S0U400".compareTo(new String(revbuffer,0,6))==0))
				{
					if ( mode=='1' )
					{
						// Uses the same count rule as union_syj1001_Mac_U3: 8 characters per unit
						// of typeOfMacLen, copied from offset 6.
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
