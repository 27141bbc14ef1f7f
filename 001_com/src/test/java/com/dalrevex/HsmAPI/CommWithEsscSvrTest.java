/*
 * Drives CommWithEsscSvr against a local EsscStub: success returns the reply package length,
 * refusals return the stub's negative codes, and a closed port gives -99999.
 */
package com.dalrevex.HsmAPI;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.EsscStub;

public class CommWithEsscSvrTest {
	@Test
	public void exchangesPackagesAndReturnsErrorCodes() throws Exception {
		String pkg = "0010310003abc";
		int port;
		try (EsscStub stub = EsscStub.start(0)) {
			port = stub.port();
			CommWithEsscSvr c = new CommWithEsscSvr("127.0.0.1", port, 3, "WY");
			// only packageLen characters are sent
			assertEquals(50, c.UnionCommWithEsscSvr("538", pkg + "0410001", pkg.length()));
			// The reply package is count 001, tag 091, length 0040 and 40 characters, 50 in all.
			assertEquals("0010910040A9993E364706816ABA3E25717850C26C9CD0D89D", c.returnPackage);
			assertEquals(-33002, c.UnionCommWithEsscSvr("999", pkg, pkg.length()));
			assertEquals(-33001, c.UnionCommWithEsscSvr("538", "000", 3));
		}
		// The try block closed the stub, so this port has no listener.
		assertEquals(-99999, new CommWithEsscSvr("127.0.0.1", port, 3, "WY").UnionCommWithEsscSvr("538", pkg, pkg.length()));
	}
}
