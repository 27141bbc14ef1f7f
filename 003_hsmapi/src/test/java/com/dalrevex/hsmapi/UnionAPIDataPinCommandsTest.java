/*
 * Exercises UnionAPI's data encryption, MAC, PIN, PIN letter and key dispersal calls against
 * HsmStub. Each test starts the stub, makes keys with genKey and then round-trips the results
 * through the matching reverse call. Most tests use a short connection per call (sock -1); the
 * data test connects first and passes socket 0. Outputs land in fresh 1024-byte buffers read back
 * with s(). The DES and SM1 variants run the same assertions in a loop over sm.
 */
package com.dalrevex.hsmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 003 UnionAPI's data, MAC, PIN, PIN letter and key dispersal commands against the HSM stand-in. */
public class UnionAPIDataPinCommandsTest extends HsmStandInTest {
	/**
	 * 32 hex characters are 16 zero bytes: two DES blocks or one 16-byte SM block.
	 */
	private static final String ZEROS = "00000000000000000000000000000000";
	/**
	 * IV is 8 bytes for the DES calls; SIV doubles it to the 16 bytes the SM1 calls take.
	 */
	private static final String IV = "0123456789ABCDEF", SIV = IV + IV;
	/**
	 * Replaced on every data() call, so a result must be read with s(out) before the next call.
	 * Passing s(out) as an argument is fine because it is evaluated before data() replaces the
	 * buffer.
	 */
	private byte[] out;

	/**
	 * Picks one of four API methods from sm and encrypt; the length passed is the character count
	 * of the hex text, not the byte count.
	 */
	private int data(boolean sm, boolean encrypt, String algo, String index, String key, String iv, String data) throws Exception {
		out = new byte[1024];
		if (sm)
			return encrypt ? api.union_syj1001_enctyptData_SM1(IP, port, T, 0, hdr, len, sock, algo, index, key, iv, data.length(), data, out)
					: api.union_syj1001_dectyptData_SM1(IP, port, T, 0, hdr, len, sock, algo, index, key, iv, data.length(), data, out);
		return encrypt ? api.union_syj1001_enctyptData(IP, port, T, 0, hdr, len, sock, algo, index, key, iv, data.length(), data, out)
				: api.union_syj1001_dectyptData(IP, port, T, 0, hdr, len, sock, algo, index, key, iv, data.length(), data, out);
	}

	@Test
	public void dataEncryptedAndDecryptedBackOverLongConnection() throws Exception {
		start(0, false);
		assertEquals(0, api.union_syj1001_connect(IP, port, T, 0));
		// From here every call carries socket 0, so it goes over the connection opened above
		// instead of opening its own.
		sock = 0;
		for (boolean sm : new boolean[] { false, true }) {
			String[] k = genKey(sm, "0001");
			String key = k[0], check = k[1], iv = sm ? SIV : IV;
			// ECB with the key at the index: zeros encrypt to the check value
			assertEquals(0, data(sm, true, "00", "0001", "", "", ZEROS));
			assertEquals(ZEROS.length(), s(out).length());
			assertTrue(s(out).startsWith(check));
			assertEquals(0, data(sm, false, "00", "0001", "", "", s(out)));
			assertEquals(ZEROS, s(out));
			// CBC with the key given under MK: back with the same vector, not with another
			String clear = "00112233445566778899AABBCCDDEEFF0123456789ABCDEF0123456789ABCDEF";
			// Index FFFF makes the call use the key value given under MK.
			assertEquals(0, data(sm, true, "02", "FFFF", key, iv, clear));
			String cipher = s(out);
			assertEquals(0, data(sm, false, "02", "FFFF", key, iv, cipher));
			assertEquals(clear, s(out));
			// A zero vector of the same length decrypts to something else, so the vector takes
			// part in decryption.
			assertEquals(0, data(sm, false, "02", "FFFF", key, ZEROS.substring(0, iv.length()), cipher));
			assertNotEquals(clear, s(out));
			assertEquals(0, data(sm, true, "01", "FFFF", key, iv, clear));
			// Algorithm 01 on the same input gives a different cipher text from 02.
			assertNotEquals(cipher, s(out));
			// a data length that isn't a multiple of the block, an index past 03E8, an empty index
			assertEquals(15, data(sm, true, "01", "0001", "", "", sm ? IV : "01234567"));
			// 03F0 is past the highest index 03E8, which returns 33; 0002 holds no key, which
			// returns 34.
			assertEquals(33, data(sm, true, "01", "03F0", "", "", ZEROS));
			assertEquals(34, data(sm, true, "01", "0002", "", "", ZEROS));
		}
		assertEquals(0, api.union_syj1001_disConnect(sock));
	}

	@Test
	public void macMadeAndVerified() throws Exception {
		start(0, false);
		// 40 hex characters make 20 bytes, which leaves a partial last 8-byte block.
		String data = "4D4143206F7665722074686973206D6573736167";	// 20 bytes, not a multiple of the block
		byte[] mac = new byte[1024];
		// FFFF both keeps the key nowhere and passes it by value to the MAC calls.
		String key = genKey(false, "FFFF")[0];
		assertEquals(0, api.union_syj1001_genMac(IP, port, T, 0, hdr, len, sock, "01", "FFFF", key, IV, data.length(), data, mac));
		String m = s(mac);
		// 16 hex characters make an 8-byte MAC.
		assertEquals(16, m.length());
		assertEquals(0, api.union_syj1001_verifyMac(IP, port, T, 0, hdr, len, sock, "01", "FFFF", key, IV, 16, m, data.length(), data));
		// Changing every '4' to '5' alters the data, so verification returns 1.
		assertEquals(1, api.union_syj1001_verifyMac(IP, port, T, 0, hdr, len, sock, "01", "FFFF", key, IV, 16, m, data.length(), data.replace('4', '5')));
		// ZEROS.substring(16) is a 16-character zero vector; a different IV also gives 1, as does
		// a newly generated key.
		assertEquals(1, api.union_syj1001_verifyMac(IP, port, T, 0, hdr, len, sock, "01", "FFFF", key, ZEROS.substring(16), 16, m, data.length(), data));
		assertEquals(1, api.union_syj1001_verifyMac(IP, port, T, 0, hdr, len, sock, "01", "FFFF", genKey(false, "FFFF")[0], IV, 16, m, data.length(), data));

		// Cutting to 32 hex characters gives 16 bytes, exactly one SM block.
		data = data.substring(0, 32);
		key = genKey(true, "0005")[0];
		assertEquals(0, api.union_syj1001_genMac_SM1(IP, port, T, 0, hdr, len, sock, "01", "0005", "", SIV, data.length(), data, mac = new byte[1024]));
		m = s(mac);
		assertEquals(32, m.length());
		// The MAC was made with the key at index 0005 and verifies with the same key passed by
		// value, so both paths use one key.
		assertEquals(0, api.union_syj1001_verifyMac_SM1(IP, port, T, 0, hdr, len, sock, "01", "FFFF", key, SIV, 32, m, data.length(), data));
		// the leftmost 8 bytes are enough; a changed one is not
		assertEquals(0, api.union_syj1001_verifyMac_SM1(IP, port, T, 0, hdr, len, sock, "01", "0005", "", SIV, 16, m.substring(0, 16), data.length(), data));
		// substring(1, 17) shifts the MAC by one character, so the 16 characters compared no
		// longer match.
		assertEquals(1, api.union_syj1001_verifyMac_SM1(IP, port, T, 0, hdr, len, sock, "01", "0005", "", SIV, 16, m.substring(1, 17), data.length(), data));
	}

	@Test
	public void pinEncryptedAndDecryptedBack() throws Exception {
		start(0, false);
		for (boolean sm : new boolean[] { false, true }) {
			String key = genKey(sm, "FFFF")[0];
			byte[] block = new byte[1024], pin = new byte[1024];
			// Format 01 with PIN 123456 and a 12-digit account.
			assertEquals(0, sm ? api.union_syj1001_enctyptPin_SM1(IP, port, T, 0, hdr, len, sock, "FFFF", key, "01", "123456", "400123456789", block)
					: api.union_syj1001_enctyptPin(IP, port, T, 0, hdr, len, sock, "FFFF", key, "01", "123456", "400123456789", block));
			// The PIN block comes back as 16 hex characters for DES and 32 for SM1.
			assertEquals(sm ? 32 : 16, s(block).length());
			assertEquals(0, sm ? api.union_syj1001_dectyptPin_SM1(IP, port, T, 0, hdr, len, sock, "FFFF", key, "01", s(block), "400123456789", pin)
					: api.union_syj1001_dectyptPin(IP, port, T, 0, hdr, len, sock, "FFFF", key, "01", s(block), "400123456789", pin));
			// The decrypted PIN is padded with F to 16 characters.
			assertEquals("123456FFFFFFFFFF", s(pin));
			// under another key the block holds no PIN
			assertEquals(15, sm ? api.union_syj1001_dectyptPin_SM1(IP, port, T, 0, hdr, len, sock, "FFFF", genKey(sm, "FFFF")[0], "01", s(block), "400123456789", pin)
					: api.union_syj1001_dectyptPin(IP, port, T, 0, hdr, len, sock, "FFFF", genKey(sm, "FFFF")[0], "01", s(block), "400123456789", pin));
		}
	}

	@Test
	public void pinLetterPrintedWithTheKeptFormat() throws Exception {
		// With a 124-character header and the 2-byte length the second reply is 130 bytes long, so
		// its length byte is above 0x7F.
		start(124, true);
		// The DES key is kept at 0007; the SM1 key is only returned under MK.
		String key = genKey(false, "0007")[0], sKey = genKey(true, "FFFF")[0];
		byte[] block = new byte[1024], sBlock = new byte[1024];
		assertEquals(0, api.union_syj1001_enctyptPin(IP, port, T, 0, hdr, len, sock, "0007", "", "01", "2468", "987654321098", block));
		assertEquals(0, api.union_syj1001_enctyptPin_SM1(IP, port, T, 0, hdr, len, sock, "FFFF", sKey, "01", "13579", "987654321098", sBlock));
		// With no 'P' format stored yet, printPin returns 41.
		assertEquals(41, api.union_syj1001_printPin(IP, port, T, 0, hdr, len, sock, 'P', "0007", "", "987654321098", s(block), "01", 1, "Zhang"));
		// %0 takes the PIN and %1 and %2 take the two extra fields passed after the count.
		String format = "%1 %2: PIN %0";
		assertEquals(0, api.union_syj1001_storePrintFormat(IP, port, T, 0, hdr, len, sock, 'P', format.length(), format));
		// The block was made with the key at 0007, and passing the same key by value under FFFF
		// decrypts it too.
		assertEquals(0, api.union_syj1001_printPin(IP, port, T, 0, hdr, len, sock, 'P', "FFFF", key, "987654321098", s(block), "01", 2, "Zhang", "Road 1"));
		assertEquals(0, api.union_syj1001_printPin_SM1(IP, port, T, 0, hdr, len, sock, 'P', "FFFF", sKey, "987654321098", s(sBlock), "01", 2, "Li", "Road 2"));
		// printed collects what the stub prints, one letter per line; carriage returns are removed
		// so the check does not depend on the line separator.
		assertEquals("Zhang Road 1: PIN 2468\nLi Road 2: PIN 13579\n", printed.toString().replace("\r", ""));
		// a PIN block from another account
		assertEquals(15, api.union_syj1001_printPin(IP, port, T, 0, hdr, len, sock, 'P', "0007", "", "987654321099", s(block), "01", 0));
	}

	@Test
	public void sameDispersalDataGivesTheSameKey() throws Exception {
		start(0, false);
		for (boolean sm : new boolean[] { false, true }) {
			String root = genKey(sm, "0009")[0];
			byte[] a = new byte[1024], aChk = new byte[1024], b = new byte[1024], bChk = new byte[1024];
			// The count 2 must match the number of dispersal strings passed after the buffers.
			assertEquals(0, disperse(sm, "0009", "", 2, a, aChk, "1122334455667788", "0000000000000001"));
			assertEquals(32, s(a).length());
			assertEquals(16, s(aChk).length());
			// The same root by value at FFFF derives the same key and check value as the root kept
			// at 0009.
			assertEquals(0, disperse(sm, "FFFF", root, 2, b, bChk, "1122334455667788", "0000000000000001"));
			assertEquals(s(a), s(b));
			assertEquals(s(aChk), s(bChk));
			// Changing the second dispersal piece or dropping it changes the derived key.
			assertEquals(0, disperse(sm, "0009", "", 2, b, bChk, "1122334455667788", "0000000000000002"));
			assertNotEquals(s(a), s(b));
			assertEquals(0, disperse(sm, "0009", "", 1, b, bChk, "1122334455667788"));
			assertNotEquals(s(a), s(b));
			// the derived key under MK fits its check value
			assertEquals(0, sm ? api.union_syj1001_storeKey_SM1(IP, port, T, 0, hdr, len, sock, s(a), s(aChk), "000A")
					: api.union_syj1001_storeKey(IP, port, T, 0, hdr, len, sock, 32, s(a), s(aChk), "000A"));
			// 8 hex characters (4 bytes) of dispersal data return 15.
			assertEquals(15, disperse(sm, "0009", "", 1, b, bChk, "11223344"));
		}
	}

	/**
	 * Forwards the varargs array as the dispersal data; n is passed separately as their count.
	 */
	private int disperse(boolean sm, String index, String key, int n, byte[] k, byte[] c, String... data) throws Exception {
		return sm ? api.union_syj1001_disperseKey_SM1(IP, port, T, 0, hdr, len, sock, index, key, n, k, c, data)
				: api.union_syj1001_disperseKey(IP, port, T, 0, hdr, len, sock, index, key, n, k, c, data);
	}
}
