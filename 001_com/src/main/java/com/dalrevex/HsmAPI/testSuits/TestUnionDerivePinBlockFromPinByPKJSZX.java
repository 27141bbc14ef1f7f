/*
 * Converts a public-key-encrypted hex PIN block into one encrypted under the key zjyw.login.zpk,
 * then prints the converted block, the reported variable length and the variable output. The
 * caller pre-allocates the output buffers, the call fills them, and they are read only when the
 * return code is not negative.
 */
package com.dalrevex.HsmAPI.testSuits;

import com.dalrevex.HsmAPI.UnionAPI;

/**
 * 将公钥加密的字符PIN转为ZPK加密
 */
public class TestUnionDerivePinBlockFromPinByPKJSZX {
	public static void main(String[] args) {
		// The host comes from the essc.ip system property, with a built-in default; the port and
		// other arguments match the other tests in this package.
		UnionAPI unionApi = new UnionAPI(System.getProperty("essc.ip", "203.0.113.10"), 19102, 100, "WY");  
		try {
			
			//------------------登录密码转加密：公钥加密转换zjyw.login.zpk加密----------------
			System.out.println("\r------------------登录密码转加密：公钥加密转换zjyw.login.zpk加密----------------");
			// The 48- and 20-byte buffers start zero-filled; bytes the call does not write stay
			// zero.
			byte[] pinBlockByZPK = new byte[48];
			byte[] variable = new byte[20];
			// Works as an out-parameter; only element 0 is read afterwards.
			int[] variableLen = new int[2];
			String pinBlockByPK="42433917B3325BE9E47970F9E864F7129126A706F03E97AF761B7B2BAF93F2C092BCCC941C0A46F0EBC9A785D599EBDAE44E43D6F93553ABF7D2D950E14F752A60828C616D218296D41E47598036F4B7B50A80677C050EC050F2831F2B63A88002F609888BB1391C380CB2D98B4EFC1C91E0C9D59117DA3447C4A6C23E4B9A24";

			// The fourth argument here is sixteen zeros, where the digit-PIN test passes a
			// 19-digit number.
			int ret = unionApi.UnionDerivePinBlockFromPinByPKJSZX(
					"WY",
					pinBlockByPK, "zjyw.login.zpk", "0000000000000000", pinBlockByZPK, variableLen,
					variable);
			if (ret < 0) {
				System.out.println("return<0");
				return;
			}
			
			// String.trim removes characters up to U+0020, which includes the trailing zero bytes
			// left in the buffer.
			String pBBZ = new String(pinBlockByZPK).trim();
			System.out.println("pinBlockByZpk=>" + pBBZ);
			
			System.out.printf("variableLen=>%d\n",variableLen[0]);
			
			String var = new String(variable).trim();
			System.out.println("variable=>" + var);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
