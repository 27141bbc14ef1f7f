/*
 * Converts a public-key-encrypted hex PIN block to one under the key zjyw.login.zpk and prints the
 * block, variable length and variable. Unlike the testSuits version, it passes a 19-digit number
 * rather than sixteen zeros as the fourth argument.
 */
package old;

import com.dalrevex.HsmAPI.UnionAPI;

/**
 * 将公钥加密的字符PIN转为ZPK加密
 */
public class TestUnionDerivePinBlockFromPinByPKJSZX {
	public static void main(String[] args) {
		// The host comes from the essc.ip system property, with a default when it is absent.
		UnionAPI unionApi = new UnionAPI(System.getProperty("essc.ip", "203.0.113.10"), 19102, 100, "WY");  
		try {
			
			//------------------将公钥加密的字符PIN转为ZPK加密----------------
			System.out.println("\r------------------将公钥加密的字符PIN转为ZPK加密----------------");
			// These zero-filled buffers receive the call's outputs; their sizes cap how much can
			// be returned.
			byte[] pinBlockByZPK = new byte[48];
			byte[] variable = new byte[20];
			int[] variableLen = new int[2];
			String pinBlockByPK="B38AF6274A30B9449D696E1DB7289CE1583D15913E64F1F3208D0B45AF00EA80907CC975AE6FA8D10FC7CCC3FA768B836569873DC7A27D8835A47A328597E91DE23E7FF743002D14EFFCBB7BEE356E4E1EC41ECA7A32D0F29B6FE786311DC6257F1DD2FA0192379D132ED44F5C9BF8D89B0100A005530EFFF50A70E047F9F3F4";

			// A negative result stops the run before any buffer is read.
			int ret = unionApi.UnionDerivePinBlockFromPinByPKJSZX(
					"WY",
					pinBlockByPK, "zjyw.login.zpk", "6212897123456789012", pinBlockByZPK, variableLen,
					variable);
			if (ret < 0) {
				System.out.println("return<0");
				return;
			}
			
			// Trimming drops the zero bytes after the returned text.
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
