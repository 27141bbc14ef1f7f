/*
 * Checks UnionStr's hex and BCD conversions, zero padding to 8-byte multiples, ESSC field packing
 * and reading, and the raw socket exchange with EsscStub.
 */
package com.dalrevex.HsmAPI;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.EsscStub;

public class UnionStrTest {
	UnionStr u = new UnionStr();

	@Test
	public void hexAndBcdConversions() {
		byte[] b = {0x12, (byte) 0xAB, 0x0F};
		assertEquals("12AB0F", u.bcdhex_to_aschex(b));
		assertArrayEquals(b, u.aschex_to_bcdhex("12AB0F"));
		// An odd-length hex string is padded with a 0 nibble: ABC gives AB C0.
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xC0}, u.aschex_to_bcdhex("ABC"));
		assertEquals("12AB0F", UnionStr.byte2hex(b));
		assertEquals("12AB0F", UnionStr.byteToString(b));
		assertArrayEquals(b, UnionStr.hex2byte("12ab0f"));
		byte[] c = new byte[3];
		// Returns the number of bytes written into c.
		assertEquals(3, UnionStr.stringToByte("12AB0F", c));
		assertArrayEquals(b, c);
	}

	@Test
	public void zeroPaddingTo8() {
		byte[] padded = UnionStr.AllRightZreoTo8Multiple(new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0, 0, 0}, padded);
		assertArrayEquals(new byte[] {1, 2, 3}, UnionStr.AllTrimZreoFrom8Multiple(padded));
		byte[] eight = {1, 2, 3, 4, 5, 6, 7, 8};
		// An array already a multiple of 8 long comes back as the same object.
		assertSame(eight, UnionStr.AllRightZreoTo8Multiple(eight));
		assertArrayEquals(eight, UnionStr.AllTrimZreoFrom8Multiple(eight));
	}

	@Test
	public void fieldPackingAndReading() throws Exception {
		String f1 = u.UnionPutFldIntoStr(41, "6212", 4), f2 = u.UnionPutFldIntoStr(1, "zjyw.zpk", 8);
		// 3-digit tag 041, 4-digit length 0004, then the value.
		assertEquals("04100046212", f1);
		String pkg = u.printCStyle(3, 2) + f1 + f2;
		assertEquals("zjyw.zpk", u.UnionReadSpecFldFromStr(pkg, pkg.length(), 1));
		assertEquals("6212", u.UnionReadSpecFldFromStr(pkg, pkg.length(), 41));
		assertThrows(Exception.class, () -> u.UnionReadSpecFldFromStr(pkg, pkg.length(), 42));
		// Empty values and 4-digit tags are refused.
		assertThrows(Exception.class, () -> u.UnionPutFldIntoStr(41, "", 0));
		assertThrows(Exception.class, () -> u.UnionPutFldIntoStr(1000, "1", 1));
	}

	@Test
	public void commWithHSM() throws Exception {
		String req = "WY5381001" + "0310003abc";
		req = new String(new byte[] {0, (byte) req.length()}, "ISO-8859-1") + req;
		int port;
		try (EsscStub stub = EsscStub.start(0)) {
			port = stub.port();
			String reply = u.commWithHSM(req, "127.0.0.1", port, 3);
			// Reply header: WY538, 0, response code 000000, then field count 001, tag 091, length
			// 0040.
			assertEquals("WY5380000000001091", reply.substring(0, 18));
			assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", reply.substring(22));
		}
		// With the stub closed, the connection failure comes back as a string with -99999 at
		// offset 6, not as an exception.
		assertEquals("012345-999999", u.commWithHSM(req, "127.0.0.1", port, 3));
	}
}
