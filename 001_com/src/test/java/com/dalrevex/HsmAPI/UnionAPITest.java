/*
 * Exercises UnionAPI over one EsscStub shared by every test: MACs, PIN blocks derived from
 * RSA-encrypted PINs, PIN translation between ZPKs, and character PINs moved to 48-character
 * blocks. Some results are checked against UnionHsmAPI on the same stub, and failures are checked
 * by exception type or message text.
 */
package com.dalrevex.HsmAPI;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.EsscStub;

public class UnionAPITest {
	/**
	 * RSA_BLOCK is 256 hex characters, one 32-character group repeated eight times.
	 */
	static final String ACC = "6212897123456789012", RSA_BLOCK = "42433917B3325BE9E47970F9E864F712".repeat(8);
	static EsscStub stub;
	static UnionAPI api;

	/**
	 * Started once for the class on a free port (0); the same UnionAPI serves every test.
	 */
	@BeforeClass
	public static void start() throws Exception {
		stub = EsscStub.start(0);
		api = new UnionAPI("127.0.0.1", stub.port(), 3, "WY");
	}

	@AfterClass
	public static void stop() throws Exception {
		stub.close();
	}

	@Test
	public void generateMac() throws Exception {
		String data = "1@3E2645A#^*&A0A7F4C6DDC678669B3189-+882E13665B46x24DF5";
		String mac = api.UnionGenerateMac("zjyw.wangyin.zak", data.length(), data);
		// 16 hex characters, repeatable, and changed by either the data or the key name.
		assertTrue(mac.matches("[0-9A-F]{16}"));
		assertEquals(mac, api.UnionGenerateMac("zjyw.wangyin.zak", data.length(), data));
		assertNotEquals(mac, api.UnionGenerateMac("zjyw.wangyin.zak", data.length(), data.replace('1', '2')));
		assertNotEquals(mac, api.UnionGenerateMac("zjyw.login.zak", data.length(), data));
		// from 1024 bytes on both clients send the SHA-1 digest instead of the data
		char[] big = new char[1500];
		Arrays.fill(big, 'x');
		UnionHsmAPI h = new UnionHsmAPI("127.0.0.1", stub.port());
		h.UnionConnect();
		assertEquals(h.UnionGenMac("zjyw.wangyin.zak", 1500, new String(big).getBytes()),
				api.UnionGenerateMac("zjyw.wangyin.zak", 1500, new String(big)));
		h.UnionDisconnect();
		// A key name without the dotted parts the other names have is refused.
		assertThrows(Exception.class, () -> api.UnionGenerateMac("zjyw", 4, "1234"));
	}

	@Test
	public void pinBlocksFromPinsUnderPublicKey() throws Exception {
		byte[] block = new byte[48], variable = new byte[40];
		int[] len = new int[2];
		// Zero means success; block, len and variable are filled in as out-parameters.
		assertEquals(0, api.UnionDerivePinBlockFromPinByPKWithVariable("WY", RSA_BLOCK, "zjyw.wangyin.zpk", ACC, block, len, variable));
		// trim drops the zero tail of the 48-byte buffer, leaving 16 hex characters.
		String ansi = new String(block).trim();
		assertTrue(ansi.matches("[0-9A-F]{16}"));
		assertEquals(8, len[0]);
		assertTrue(new String(variable).trim().matches("[0-9]{8}"));
		// an ANSI X9.8 block of that ZPK: translated away and back it is the same block
		String moved = api.UnionTransPINFromZPKtoZPK("zjyw.wangyin.zpk", "zjyw.other.zpk", ansi, ACC, ACC);
		assertEquals(ansi, api.UnionTransPINFromZPKtoZPK("zjyw.other.zpk", "zjyw.wangyin.zpk", moved, ACC, ACC));

		byte[] block48 = new byte[48], binVariable = new byte[20];
		// The JSZX form fills all 48 bytes with hex and writes 8 digits at the start of
		// binVariable.
		assertEquals(0, api.UnionDerivePinBlockFromPinByPKJSZX("WY", RSA_BLOCK, "zjyw.login.zpk", ACC, block48, len, binVariable));
		assertTrue(new String(block48).matches("[0-9A-F]{48}"));
		assertEquals(8, len[0]);
		assertTrue(new String(binVariable, 0, 8).matches("[0-9]{8}"));

		// Letters in the account make the call fail with a message containing result < 0, while an
		// empty first argument gives parameter error.
		Exception refused = assertThrows(Exception.class, () -> api.UnionDerivePinBlockFromPinByPKJSZX(
				"WY", RSA_BLOCK, "zjyw.login.zpk", "62128971234567890AB", block48, len, binVariable));
		assertTrue(refused.getMessage().contains("result < 0"));
		Exception rejected = assertThrows(Exception.class, () -> api.UnionDerivePinBlockFromPinByPKWithVariable(
				"", RSA_BLOCK, "zjyw.wangyin.zpk", ACC, block, len, variable));
		assertTrue(rejected.getMessage().contains("parameter error"));
	}

	@Test
	public void genCharPinThenTranslateTo48() throws Exception {
		byte[] offset = new byte[48], block = new byte[48];
		// Length 10 gives a 10-digit offset and a 16-hex-character block; length 3 is refused
		// below.
		assertEquals(0, api.UnionGenCharPinWith2Keys(10, "zjyw.login.pvk", "zjyw.login.zpk", ACC, offset, block));
		assertTrue(new String(offset).trim().matches("[0-9]{10}"));
		String ansi = new String(block).trim();
		assertTrue(ansi.matches("[0-9A-F]{16}"));
		// 299 keeps the PIN: straight from the 521 block or after a 310 to another ZPK, the same 48 block
		byte[] direct = new byte[48], viaOther = new byte[48];
		assertEquals(0, api.UnionTransCharPinFromAnsiTo48("zjyw.login.zpk", "zjyw.wangyin.zpk", ansi, ACC, direct));
		String moved = api.UnionTransPINFromZPKtoZPK("zjyw.login.zpk", "zjyw.other.zpk", ansi, ACC, ACC);
		assertEquals(0, api.UnionTransCharPinFromAnsiTo48("zjyw.other.zpk", "zjyw.wangyin.zpk", moved, ACC, viaOther));
		assertTrue(new String(direct).matches("[0-9A-F]{48}"));
		assertArrayEquals(direct, viaOther);
		assertThrows(Exception.class, () -> api.UnionGenCharPinWith2Keys(3, "zjyw.login.pvk", "zjyw.login.zpk", ACC, offset, block));
		// A 12-digit account is refused for the 48 translation.
		assertThrows(Exception.class, () -> api.UnionTransCharPinFromAnsiTo48("zjyw.login.zpk", "zjyw.wangyin.zpk", ansi, "621289712345", direct));
	}

	@Test
	public void transPinFromZpkToZpk() throws Exception {
		String acc2 = "6222020200112233445";
		UnionHsmAPI h = new UnionHsmAPI("127.0.0.1", stub.port());
		h.UnionConnect();
		// Reference blocks come from UnionHsmAPI on a second connection to the same stub.
		String block = h.UnionEncryptPIN("zjyw.teller.pik", "123456", ACC);
		assertEquals(h.UnionEncryptPIN("zjyw.branch.pik", "123456", acc2),
				api.UnionTransPINFromZPKtoZPK("zjyw.teller.pik", "zjyw.branch.pik", block, ACC, acc2));
		h.UnionDisconnect();
		// Dropping the first character of the block makes it refused.
		assertThrows(Exception.class, () -> api.UnionTransPINFromZPKtoZPK("zjyw.teller.pik", "zjyw.branch.pik", block.substring(1), ACC, acc2));
		int down;
		// Closing the server socket frees the port, leaving a port with no listener.
		try (ServerSocket s = new ServerSocket(0)) {
			down = s.getLocalPort();
		}
		SocketException e = assertThrows(SocketException.class, () -> new UnionAPI("127.0.0.1", down, 3, "WY")
				.UnionTransPINFromZPKtoZPK("zjyw.teller.pik", "zjyw.branch.pik", block, ACC, acc2));
		// The connection failure surfaces as a SocketException whose message ends with -99999.
		assertTrue(e.getMessage().endsWith("-99999"));
	}
}
