/*
 * Builds a UnionAPI client for the essc.ip host. It prints return<0 and stops when the result code
 * is negative, and otherwise prints the trimmed 32-byte pinBlockByZpk buffer.
 */
package old;

import com.dalrevex.HsmAPI.UnionAPI;

public class TestUnionGenCharPinBolck {
	public static void main(String[] args) {
		new UnionAPI(System.getProperty("essc.ip", "203.0.113.10"), 19102, 100, "WY");
		try {
			byte[] pinBlockByZPK = new byte[32];

			int ret=-1;
			if (ret < 0) {
				System.out.println("return<0");
				return;
			}
			
			String pBBZ = new String(pinBlockByZPK).trim();
			System.out.println("pinBlockByZpk==>" + pBBZ);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
