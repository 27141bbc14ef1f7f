/*
 * Translates a 16-hex-digit PIN block, passing the key names zjyw.wangyin.zpk and then
 * zjyw.login.zpk plus a 19-digit number, and prints the 48-byte result.
 */
package com.dalrevex.HsmAPI.testSuits;

import com.dalrevex.HsmAPI.UnionAPI;

public class TestUnionTransCharPinFromAnsiTo48 {
	public static void main(String[] args) {
		UnionAPI unionApi = new UnionAPI(System.getProperty("essc.ip", "203.0.113.10"), 19102, 100, "WY");  
		try {
			

			System.out.println("\r------------------翻译登录密码：从16位柜台数字密码格式转换到48位的网银专用格式----------------");
			byte[] pinBlockByTargetZPK = new byte[48];

			// The result is written into pinBlockByTargetZPK; a negative return ends the run
			// before anything is printed.
			int ret = unionApi.UnionTransCharPinFromAnsiTo48(
					"zjyw.wangyin.zpk", "zjyw.login.zpk",
					"1B6E85AA29C89771",
					"6212897123456789012",
					pinBlockByTargetZPK);
			if (ret < 0) {
				System.out.println("return<0");
				return;
			}

			// The printed value is this trimmed target-key block, with its zero padding removed.
			String pBBZ = new String(pinBlockByTargetZPK).trim();
			System.out.println("pinOffset=>" + pBBZ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
