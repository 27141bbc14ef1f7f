/*
 * Computes a MAC over a fixed character string with the key zjyw.wangyin.zak and prints the value
 * that is returned.
 */
package com.dalrevex.HsmAPI.testSuits;

import com.dalrevex.HsmAPI.UnionAPI;

public class TestUnionGenerateMac {
	public static void main(String[] args) {
		UnionAPI unionApi = new UnionAPI(System.getProperty("essc.ip", "203.0.113.10"), 19102, 100, "WY");  
		
		try {
			
			System.out.println("\r------------------测试_计算macValue------------------");
			// The result comes back as a String, so there are no buffers to trim and no return
			// code to check.
			String macValue = unionApi.UnionGenerateMac( 
					"zjyw.wangyin.zak",
					0x37,
					"1@3E2645A#^*&A0A7F4C6DDC678669B3189-+882E13665B46x24DF5");
			System.out.println("macValue==>" + macValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
