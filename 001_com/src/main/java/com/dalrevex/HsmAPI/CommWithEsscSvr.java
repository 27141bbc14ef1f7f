/*
 * Frames one request for the security service, exchanges it through UnionStr.commWithHSM and
 * unpacks the reply; returnPackage changes only on success and keeps its old value after a failed
 * call.
 */
package com.dalrevex.HsmAPI;

/**
 * 与安全服务通讯：请求为2字节长度+appID+3位服务码+"1"+请求包（以3位域个数开头），
 * returnPackage保存响应中从域个数开始的部分
 */
public class CommWithEsscSvr {
	public String hsmip = null;
	public int hsmport = 0;
	public int hsmtimeout = 3;
	public String appID = null;
	public String returnPackage = null;
	UnionStr unionStr = new UnionStr();

	public CommWithEsscSvr(String ip, int port, int timeout, String app) {
		hsmip = ip;
		hsmport = port;
		hsmtimeout = timeout;
		appID = app;
	}

	/* 发送请求并接收响应
	 * serviceCode 3位服务码
	 * esscPackage 请求包
	 * packageLen 请求包长度
	 * 返回值：returnPackage的长度，负数表示失败
	 */
	public int UnionCommWithEsscSvr(String serviceCode, String esscPackage, int packageLen) throws Exception {
		String body = appID + serviceCode + "1" + esscPackage.substring(0, packageLen);
		byte[] head = new byte[2];
		// Big-endian 2-byte length of body; a 13-character body gives the bytes 0 and 13.
		head[0] = new Integer(body.length() / 256).byteValue();
		head[1] = new Integer(body.length() % 256).byteValue();
		String outstr = unionStr.commWithHSM(new String(head, "ISO-8859-1") + body, hsmip, hsmport, hsmtimeout);
		if (outstr.length() < 12) {
			return -1;
		}
		// 第6位起的6位响应码以'-'开头表示失败
		if (outstr.charAt(6) == '-') {
			// E.g. "012345-999999", what commWithHSM returns when nothing listens, gives -99999.
			return Integer.parseInt(outstr.substring(6, 12));
		}
		returnPackage = outstr.substring(12);
		return returnPackage.length();
	}
}
