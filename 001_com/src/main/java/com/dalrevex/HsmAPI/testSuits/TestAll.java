/*
 * Runs five HSM API test programs one after another, each through its own main method, and prints
 * a banner line before and after them.
 */
package com.dalrevex.HsmAPI.testSuits;

public class TestAll {
	public static void main(String[] args){
		// The body runs once, for i = 0; raising the bound repeats the whole suite.
		for (int i = 0; i < 1; i++) {
			
			try {
				System.out.println("*******************************************************************TestAll*******************************************************************\r");
				// Each test ignores its args, so null is passed. Each test builds its UnionAPI
				// before its own try block. An exception from that constructor reaches the catch
				// here and skips the tests after it.
				TestUnionGenerateMac.main(null);
				
				TestUnionDerivePinBlockFromPinByPKWithVariable.main(null);
				
				TestUnionDerivePinBlockFromPinByPKJSZX.main(null);
				
				TestUnionGenCharPinWith2Keys.main(null);
				
				TestUnionTransCharPinFromAnsiTo48.main(null);
				
				System.out.println("\r*******************************************************************TestAll*******************************************************************\r");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
}
