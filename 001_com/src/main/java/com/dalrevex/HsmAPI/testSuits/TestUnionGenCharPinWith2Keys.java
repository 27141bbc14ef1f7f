/*
 * Asks the service for a random login PIN under the pvk and zpk keys named zjyw.login, then prints
 * the returned pinOffset and pinBlock. Each value is read from a zero-filled 48-byte buffer and
 * trimmed.
 */
package com.dalrevex.HsmAPI.testSuits;

import com.dalrevex.HsmAPI.UnionAPI;

public class TestUnionGenCharPinWith2Keys {
	public static void main(String[] args) {
		UnionAPI unionApi = new UnionAPI(System.getProperty("essc.ip", "203.0.113.10"), 19102, 100, "WY");  
		try {
			// 生成pinOffset
			System.out.println("\r------------------生成随机的登录密码：输出pinOffset和pinBlock ----------------");
			byte[] pinOffset = new byte[48];
			byte[] pinBlock = new byte[48];

			// Both outputs come back through the byte arrays; the int result only signals failure
			// when it is negative.
			int ret = unionApi.UnionGenCharPinWith2Keys(
					10,
					"zjyw.login.pvk", "zjyw.login.zpk", "0000000000000000", pinOffset, pinBlock);
			if (ret < 0) {
				System.out.println("return<0");
				return;
			}

			// Trimming removes the zero padding left after the returned text.
			String pinOffsetStr = new String(pinOffset).trim();
			System.out.println("pinOffset=>" + pinOffsetStr);

			String pinBlockStr = new String(pinBlock).trim();
			System.out.println("pinBlock=>" + pinBlockStr);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
