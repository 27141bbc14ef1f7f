/*
 * Converts a public-key-encrypted hex PIN block to one under the key zjyw.wangyin.zpk, passing a
 * 19-digit number. It then prints the block, variable length and variable. It makes the same call
 * as the testSuits version, with a different input block.
 */
package old;

import com.dalrevex.HsmAPI.UnionAPI;

/**
 * 将公钥加密的数字PIN转为ZPK加密
 */
public class TestUnionDerivePinBlockFromPinByPKWithVariable {
	public static void main(String[] args) {
		// The host comes from the essc.ip system property, with a default fallback.
		UnionAPI unionApi = new UnionAPI(System.getProperty("essc.ip", "203.0.113.10"), 19102, 100, "WY");  
		try {
			
			//------------------将公钥加密的数字PIN转为ZPK加密----------------
			System.out.println("\r------------------将公钥加密的数字PIN转为ZPK加密----------------");
			// The call fills these buffers in place, so they must exist before it runs.
			byte[] pinBlockByZPK = new byte[48];
			byte[] variable = new byte[40];
			int[] variableLen = new int[2];
			String pinBlockByPK="78927DD6ADFAB708E886B84D6CA411636818CC1875BF6C7589D1AAE79E47D64B1154061FFAE018220DCCAFF51E842F07F669A5A67FC049E1FA638B2E5615E598E86BF71BEFD1C2B1057FA0E1B25AF35E8CE886072F08F53C951F1D4A06F83C45734495CB70B81EA3E96563D1CAD2634A79F162B0F47A4E867BDACDB71DADD47C";

			// Any negative return is treated as failure and skips all output.
			int ret = unionApi.UnionDerivePinBlockFromPinByPKWithVariable(
					"WY",
					pinBlockByPK, "zjyw.wangyin.zpk", "6212897123456789012", pinBlockByZPK, variableLen,
					variable);
			if (ret < 0) {
				System.out.println("return<0");
				return;
			}
			
			// Trimming removes the zero padding in the unfilled part of each buffer.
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
