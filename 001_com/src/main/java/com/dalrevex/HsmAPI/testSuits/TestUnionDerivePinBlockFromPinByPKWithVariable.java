/*
 * Converts a public-key-encrypted hex PIN block into one under the key zjyw.wangyin.zpk, using a
 * 19-digit number as an extra input. It then prints the new block, the reported variable length
 * and the variable output. The output buffers are allocated here and filled by the call; a
 * negative return code skips all printing.
 */
package com.dalrevex.HsmAPI.testSuits;

import com.dalrevex.HsmAPI.UnionAPI;

/**
 * 将公钥加密的数字PIN转为ZPK加密
 */
public class TestUnionDerivePinBlockFromPinByPKWithVariable {
	public static void main(String[] args) {
		// The host is read from the essc.ip system property, falling back to a default when it is
		// unset.
		UnionAPI unionApi = new UnionAPI(System.getProperty("essc.ip", "203.0.113.10"), 19102, 100, "WY");  
		try {
			
			//------------------交易密码转加密：公钥加密转换zjyw.wangyin.zpk加密----------------
			System.out.println("\r------------------交易密码转加密：公钥加密转换zjyw.wangyin.zpk加密----------------");
			byte[] pinBlockByZPK = new byte[48];
			// The variable buffer is 40 bytes here, twice the size used by the character-PIN test.
			byte[] variable = new byte[40];
			// Only element 0 of this out-parameter is printed.
			int[] variableLen = new int[2];
			String pinBlockByPK="A57B3BDE3FD8F77B2817BBBC7A8C37EAF68E18F22283B77723405435D149A8C30D99B0FF48D307C9752A6A1840AE49966B56FF615C47D3C028F783C2DCCA6BCC23A475AA5B20DBC3FA617B7DF2D385071F7D157FD77CC0AE4F436EC5F5C24588F68C12F035C13C93BC212738E026904E8ED30560214C7C0375FF2ED7FC74CFD2";

			int ret = unionApi.UnionDerivePinBlockFromPinByPKWithVariable(
					"WY",
					pinBlockByPK, "zjyw.wangyin.zpk", "6212897123456789012", pinBlockByZPK, variableLen,
					variable);
			if (ret < 0) {
				System.out.println("return<0");
				return;
			}
			
			// Trimming strips the zero bytes that pad the unused part of the 48-byte buffer.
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
