/*
 * Tests UnionAPI's connection, information, authorisation and key management calls against
 * HsmStub. The calls cover key generation, reading and storing at an index, translation between
 * keys and printing key components. Each test starts the stub with its own framing, a header
 * length and an optional 2-byte length. The shared hdr, len and sock fields then go with every
 * call. Results are checked by reading back what was written, against the base info text, or by
 * recomputing check values from printed components.
 */
package com.dalrevex.hsmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.junit.Test;

/** 003 UnionAPI's connection, information and key commands against the HSM stand-in. */
public class UnionAPIKeyCommandsTest extends HsmStandInTest {
	/**
	 * Returns the text of getHsmBaseInfo, which ends with the stored key count and whether
	 * authorisation is applied.
	 */
	private String info() throws Exception {
		byte[] out = new byte[1024];
		assertEquals(0, api.union_syj1001_getHsmBaseInfo(IP, port, T, 0, hdr, len, sock, out));
		return s(out);
	}

	@Test
	public void infoAndAuthorisationOverShortConnection() throws Exception {
		start(0, false);
		// A new stub has no stored keys and no authorisation; setAuthApply and cancelAuthApply
		// toggle the flag.
		assertTrue(info(), info().endsWith("keys stored 0, authorised no"));
		assertEquals(0, api.union_syj1001_setAuthApply(IP, port, T, 0, hdr, len, sock));
		assertTrue(info().endsWith("authorised yes"));
		assertEquals(0, api.union_syj1001_cancelAuthApply(IP, port, T, 0, hdr, len, sock));
		assertTrue(info().endsWith("authorised no"));
	}

	@Test
	public void shortConnectionClosedWhenTheHsmDoesNotAnswer() throws Exception {
		// A backlog-1 server that does not accept before the call. The connection still completes
		// in the queue, but nothing ever answers, so the 200 ms wait runs out.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(IP))) {
			try {
				// Short connection (sock -1), no header and no length prefix.
				api.union_syj1001_getHsmBaseInfo(IP, server.getLocalPort(), 200, 0, 0, -1, -1, new byte[1024]);
				fail();
			} catch (Exception e) {
				assertEquals("发送失败", e.getMessage());
			}
			// the call's end is closed (end of stream, or a reset: it closes with linger 0)
			try (Socket s = server.accept()) {
				s.setSoTimeout(T);
				while (s.getInputStream().read() >= 0)
					;
			} catch (SocketTimeoutException e) {
				fail("the connection was left open");
			} catch (SocketException e) {
			}
		}
	}

	@Test
	public void keysKeptAtAnIndexOverLongConnectionWithLengthAndHeader() throws Exception {
		// With a 100-character header the replies are 128-255 characters long, so the low byte
		// of the 2-byte length is 0x80 or more.
		start(100, true);
		assertEquals(0, api.union_syj1001_connect(IP, port, T, 0));
		sock = 0;
		byte[] key = new byte[1024], chk = new byte[1024], key2 = new byte[1024], chk2 = new byte[1024];
		// Key length 32 hex characters kept at index 0001; the key comes back under MK with a
		// 16-character check value.
		assertEquals(0, api.union_syj1001_genKey(IP, port, T, 0, hdr, len, sock, 32, "0001", key, chk));
		assertEquals(32, s(key).length());
		assertEquals(16, s(chk).length());
		assertEquals(0, api.union_syj1001_readKeyFromIndex(IP, port, T, 0, hdr, len, sock, "0001", key2, chk2));
		assertEquals(s(key), s(key2));
		assertEquals(s(chk), s(chk2));

		// a key under MK stored at the last index reads back the same; a wrong check value is refused
		assertEquals(0, api.union_syj1001_storeKey(IP, port, T, 0, hdr, len, sock, 32, s(key), s(chk), "03E8"));
		assertEquals(0, api.union_syj1001_readKeyFromIndex(IP, port, T, 0, hdr, len, sock, "03E8", key2 = new byte[1024], chk2 = new byte[1024]));
		assertEquals(s(key), s(key2));
		// A wrong check value returns 1 and stores nothing, so reading 0002 afterwards returns 34.
		assertEquals(1, api.union_syj1001_storeKey(IP, port, T, 0, hdr, len, sock, 32, s(key), "0000000000000000", "0002"));
		assertEquals(34, api.union_syj1001_readKeyFromIndex(IP, port, T, 0, hdr, len, sock, "0002", key2, chk2));

		// SM1 keys: generated, read back, stored elsewhere; a DES read of an SM1 key is refused
		byte[] sKey = new byte[1024], sChk = new byte[1024];
		assertEquals(0, api.union_syj1001_genKey_SM1(IP, port, T, 0, hdr, len, sock, "0003", sKey, sChk));
		assertEquals(0, api.union_syj1001_readKeyFromIndex_SM1(IP, port, T, 0, hdr, len, sock, "0003", key2 = new byte[1024], chk2 = new byte[1024]));
		assertEquals(s(sKey), s(key2));
		assertEquals(s(sChk), s(chk2));
		// Reading an SM1 key with the DES call returns 5.
		assertEquals(5, api.union_syj1001_readKeyFromIndex(IP, port, T, 0, hdr, len, sock, "0003", key2, chk2));
		assertEquals(0, api.union_syj1001_storeKey_SM1(IP, port, T, 0, hdr, len, sock, s(sKey), s(sChk), "0004"));
		assertEquals(0, api.union_syj1001_readKeyFromIndex_SM1(IP, port, T, 0, hdr, len, sock, "0004", key2 = new byte[1024], chk2 = new byte[1024]));
		assertEquals(s(sKey), s(key2));
		// The four stored keys are at 0001, 03E8, 0003 and 0004; the refused store at 0002 adds
		// none.
		assertTrue(info().contains("keys stored 4"));
		assertEquals(0, api.union_syj1001_disConnect(sock));
	}

	@Test
	public void translatedKeyKeepsItsCheckValue() throws Exception {
		start(0, false);
		byte[] kek = new byte[1024], kekChk = new byte[1024], key = new byte[1024], chk = new byte[1024];
		byte[] under = new byte[1024], outChk = new byte[1024], back = new byte[1024], backChk = new byte[1024];
		// A 48-character KEK kept at 0010 and a 32-character key returned only under MK.
		assertEquals(0, api.union_syj1001_genKey(IP, port, T, 0, hdr, len, sock, 48, "0010", kek, kekChk));
		assertEquals(0, api.union_syj1001_genKey(IP, port, T, 0, hdr, len, sock, 32, "FFFF", key, chk));
		// 01: from MK to the KEK at an index; 02: from that KEK, given by value, back to MK
		assertEquals(0, api.union_syj1001_translateKey(IP, port, T, 0, hdr, len, sock, "01", "", "", "0010", "", 32, s(key), "Y", s(chk), under, outChk));
		assertNotEquals(s(key), s(under));
		assertEquals(s(chk), s(outChk));
		assertEquals(0, api.union_syj1001_translateKey(IP, port, T, 0, hdr, len, sock, "02", "FFFF", s(kek), "", "", 32, s(under), "N", "", back, backChk));
		assertEquals(s(key), s(back));
		assertEquals(s(chk), s(backChk));
		// 03: from the KEK to the same KEK gives the same cipher text
		assertEquals(0, api.union_syj1001_translateKey(IP, port, T, 0, hdr, len, sock, "03", "0010", "", "FFFF", s(kek), 32, s(under), "N", "", back = new byte[1024], backChk));
		assertEquals(s(under), s(back));
		// a check value that doesn't fit the key, and a key length the HSM doesn't know
		assertEquals(1, api.union_syj1001_translateKey(IP, port, T, 0, hdr, len, sock, "01", "", "", "0010", "", 32, s(key), "Y", "0123456789ABCDEF", under, outChk));
		// Length 64 returns 4.
		assertEquals(4, api.union_syj1001_translateKey(IP, port, T, 0, hdr, len, sock, "01", "", "", "0010", "", 64, s(key) + s(key), "N", "", under, outChk));

		byte[] sKek = new byte[1024], sKey = new byte[1024], sChk = new byte[1024];
		// kekChk is overwritten here; only the SM1 KEK value is used afterwards.
		assertEquals(0, api.union_syj1001_genKey_SM1(IP, port, T, 0, hdr, len, sock, "0011", sKek, kekChk));
		assertEquals(0, api.union_syj1001_genKey_SM1(IP, port, T, 0, hdr, len, sock, "FFFF", sKey, sChk));
		assertEquals(0, api.union_syj1001_translateKey_SM1(IP, port, T, 0, hdr, len, sock, "01", "", "", "0011", "", s(sKey), "Y", s(sChk), under = new byte[1024], outChk = new byte[1024]));
		assertEquals(s(sChk), s(outChk));
		assertEquals(0, api.union_syj1001_translateKey_SM1(IP, port, T, 0, hdr, len, sock, "02", "FFFF", s(sKek), "", "", s(under), "N", "", back = new byte[1024], backChk = new byte[1024]));
		assertEquals(s(sKey), s(back));
		assertEquals(s(sChk), s(backChk));
	}

	@Test
	public void printedComponentsXorToTheKey() throws Exception {
		// A 4-character header, without the length prefix.
		start(4, false);
		byte[] key = new byte[1024], chk = new byte[1024];
		// Returns 17 before authorisation is applied, and 41 after it while no 'K' format is
		// stored.
		assertEquals(17, api.union_syj1001_printKey(IP, port, T, 0, hdr, len, sock, 32, 3, "KEY-A", key, chk));
		assertEquals(0, api.union_syj1001_setAuthApply(IP, port, T, 0, hdr, len, sock));
		assertEquals(41, api.union_syj1001_printKey(IP, port, T, 0, hdr, len, sock, 32, 3, "KEY-A", key, chk));
		// Each printed component line becomes name, component number, component and its check
		// value.
		String format = "%1 %2 %3 %4";
		assertEquals(0, api.union_syj1001_storePrintFormat(IP, port, T, 0, hdr, len, sock, 'K', format.length(), format));
		// One component returns 15; three succeed.
		assertEquals(15, api.union_syj1001_printKey(IP, port, T, 0, hdr, len, sock, 32, 1, "KEY-A", key, chk));
		assertEquals(0, api.union_syj1001_printKey(IP, port, T, 0, hdr, len, sock, 32, 3, "KEY-A", key, chk));
		// The XOR of the printed components is the clear key, so its check value equals the one
		// returned.
		assertEquals(s(chk), check(false, xorOfPrinted("KEY-A", 3, false)));
		// the key under MK and its check value fit together
		assertEquals(0, api.union_syj1001_storeKey(IP, port, T, 0, hdr, len, sock, 32, s(key), s(chk), "0005"));

		// Cleared so only the SM1 component lines are parsed next.
		printed.reset();
		assertEquals(0, api.union_syj1001_printKey_SM1(IP, port, T, 0, hdr, len, sock, 2, "KEY-B", key = new byte[1024], chk = new byte[1024]));
		assertEquals(s(chk), check(true, xorOfPrinted("KEY-B", 2, true)));
	}

	/**
	 * Parses n printed lines, checks each line's name, its 1-based number and the check value of
	 * its component, and XORs the components. %032X pads the result to 32 hex characters, because
	 * BigInteger drops leading zero digits.
	 */
	private String xorOfPrinted(String name, int n, boolean sm) {
		String[] lines = printed.toString().trim().split("\n");
		assertEquals(n, lines.length);
		BigInteger x = BigInteger.ZERO;
		for (int i = 0; i < n; i++) {
			String[] f = lines[i].split(" ");
			assertEquals(name, f[0]);
			assertEquals(String.valueOf(i + 1), f[1]);
			assertEquals(check(sm, f[2]), f[3]);
			x = x.xor(new BigInteger(f[2], 16));
		}
		return String.format("%032X", x);
	}

	@Test
	public void errorCodesAndFramingFaults() throws Exception {
		start(0, false);
		byte[] a = new byte[1024], b = new byte[1024];
		// 0100 is in range but empty and returns 34; 1000 is beyond 03E8 and returns 33.
		assertEquals(34, api.union_syj1001_readKeyFromIndex(IP, port, T, 0, hdr, len, sock, "0100", a, b));
		assertEquals(33, api.union_syj1001_genKey(IP, port, T, 0, hdr, len, sock, 16, "1000", a, b));
		try {
			// A key length of 20 gives an exception instead of a return code.
			api.union_syj1001_genKey(IP, port, T, 0, hdr, len, sock, 20, "0001", a, b);
			fail();
		} catch (Exception e) {
			assertEquals("密钥长度输入错误", e.getMessage());
		}
		// the HSM expects no header, so the one sent does not come back
		hdr = 6;
		try {
			info();
			fail();
		} catch (Exception e) {
			assertEquals("指令格式错误或加密机不支持本指令", e.getMessage());
		}
		// the HSM expects no length, so the reply code does not fit
		hdr = 0;
		// len 0 makes the call send a length prefix the stub does not expect.
		len = 0;
		try {
			info();
			fail();
		} catch (Exception e) {
			assertEquals("指令格式错误或加密机不支持本指令", e.getMessage());
		}
	}
}
