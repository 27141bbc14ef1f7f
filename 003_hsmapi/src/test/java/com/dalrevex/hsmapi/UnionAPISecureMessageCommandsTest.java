/*
 * Tests UnionAPI's PBOC MAC, public-key MAC, key output under an RSA public key, and U1, U2 and U3
 * data and MAC calls against HsmStub. A 1024-bit RSA pair made once per class receives exported
 * keys, so the test can decrypt them with JCE and see the clear key. Expected MACs and check
 * values are recomputed with Bouncy Castle: key dispersal followed by an ISO 9797-1 algorithm 3
 * MAC, and check() from the base class. A new stub starts before each test.
 */
package com.dalrevex.hsmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** 003 UnionAPI's PBOC MAC, public-key MAC, key output and U1/U2/U3 commands against the HSM stand-in. */
public class UnionAPISecureMessageCommandsTest extends HsmStandInTest {
	/**
	 * D1 and D2 are 8-byte dispersal factors; the SM1 calls double IV to 16 bytes.
	 */
	private static final String IV = "A1B2C3D4E5F60718", D1 = "1122334455667788", D2 = "0102030405060708";
	/**
	 * other supplies a public key that does not match the MAC made over pk.
	 */
	private static KeyPair rsa, other;
	/**
	 * Hex of the public key in PKCS#1 RSAPublicKey form, as passed to the public-key calls.
	 */
	private static String pk;
	/**
	 * Return code of the last output() call, read by tests after output() returns null.
	 */
	private int rc;

	@BeforeClass
	public static void rsaKey() throws Exception {
		// Both pairs are made from one generator, so both are 1024 bits.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		rsa = g.generateKeyPair();
		other = g.generateKeyPair();
		pk = der(rsa);
	}

	private static String der(KeyPair kp) throws Exception {
		RSAPublicKey p = (RSAPublicKey) kp.getPublic();
		// Encodes only modulus and exponent as a PKCS#1 structure, not the X.509
		// SubjectPublicKeyInfo that getEncoded on the JCE key gives.
		return Hex.toHexString(new org.bouncycastle.asn1.pkcs.RSAPublicKey(p.getModulus(), p.getPublicExponent()).getEncoded()).toUpperCase();
	}

	@Before
	public void startStandIn() throws Exception {
		start(0, false);
	}

	private String pkMac() throws Exception {
		byte[] mac = new byte[1024];
		// A MAC over the public key text; key output requires it with the same key.
		assertEquals(0, api.union_syj1001_genMacFromPKey(IP, port, T, 0, hdr, len, sock, pk, mac));
		return s(mac);
	}

	/** 00GK or S0GK; when it works, the key block decrypted with the private key, less the IV it starts with. */
	private byte[] output(boolean sm, char format, char fill, String idx, String keyByMK, String chk, String mac, String pKey) throws Exception {
		byte[] iv = new byte[1024], c = new byte[1024];
		// Only element 0 is read: the cipher length and the block length.
		int[] lenC = new int[5], lenB = new int[5];
		rc = sm ? api.union_syj1001_outputDESKey_SM1(IP, port, T, 0, hdr, len, sock, format, fill, idx, keyByMK, chk, mac.length(), mac, pKey, iv, lenC, lenB, c)
				: api.union_syj1001_outputDESKey(IP, port, T, 0, hdr, len, sock, format, fill, idx, keyByMK, chk, mac.length(), mac, pKey, iv, lenC, lenB, c);
		if (rc != 0)
			return null;
		// Fill '1' means PKCS#1 padding. Fill '0' means raw RSA, which decrypts to the whole
		// 128-byte modulus length.
		Cipher d = Cipher.getInstance(fill == '1' ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
		d.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		byte[] block = d.doFinal(Hex.decode(s(c)));
		// 128 bytes is the size of a 1024-bit modulus.
		assertEquals(128, lenC[0]);
		if (fill == '0')
			block = Arrays.copyOfRange(block, block.length - lenB[0], block.length);
		assertEquals(s(iv), hex(block, 0, 8));
		return Arrays.copyOfRange(block, 8, block.length);
	}

	private static String hex(byte[] b, int from, int n) {
		return Hex.toHexString(b, from, n).toUpperCase();
	}

	/**
	 * Flips the last character between 0 and 1, so the result always differs from x. For example,
	 * a string ending "A" ends "0".
	 */
	private static String changed(String x) {
		return x.substring(0, x.length() - 1) + (x.endsWith("0") ? "1" : "0");
	}

	@Test
	public void keyOutputUnderAPublicKeyWithItsMac() throws Exception {
		String mac = pkMac();
		assertEquals(16, mac.length());
		// 00GK, format 1 (IV, key, check value), no padding: the block sits right-aligned
		String[] k = genKey(false, "0001");
		// Format 1 gives IV, key and check value after decryption; 24 bytes remain after the IV.
		byte[] b = output(false, '1', '0', "0001", "", k[1], mac, pk);
		assertEquals(24, b.length);
		// The first 16 bytes are the clear key, whose check value matches genKey's; the last 8
		// bytes are the check value itself.
		assertEquals(k[1], check(false, hex(b, 0, 16)));
		assertEquals(k[1], hex(b, 16, 8));
		// S0GK, an SM1 key by value, format 0 (IV, key), PKCS#1 padding, 8 characters of the MAC
		String[] sk = genKey(true, "FFFF");
		// The first 8 characters of the MAC are enough for the call to accept it.
		b = output(true, '0', '1', "FFFF", sk[0], sk[1], mac.substring(0, 8), pk);
		assertEquals(16, b.length);
		assertEquals(sk[1], check(true, hex(b, 0, 16)));
		// a changed MAC, another public key, a wrong check value, an unknown format
		assertNull(output(false, '1', '0', "0001", "", k[1], changed(mac), pk));
		assertEquals(1, rc);
		assertNull(output(false, '1', '0', "0001", "", k[1], mac, der(other)));
		assertEquals(1, rc);
		assertNull(output(false, '1', '0', "0001", "", changed(k[1]), mac, pk));
		assertEquals(1, rc);
		// Format '2' returns 15; the three mismatches before it each return 1.
		assertNull(output(false, '2', '0', "0001", "", k[1], mac, pk));
		assertEquals(15, rc);
	}

	/** B010 algorithm 2 and padding 1 as the test computes them: ISO 9797-1 algorithm 3, 0x80 padding, IV. */
	private static String retailMac(String key, String data) {
		byte[] k = Hex.decode(key);
		for (String f : new String[] { D1, D2 }) {
			byte[] in = Hex.decode(f + f), out = new byte[16];
			for (int j = 8; j < 16; j++)
				in[j] ^= (byte) 0xFF;
			DESedeEngine e = new DESedeEngine();
			e.init(true, new KeyParameter(k));
			e.processBlock(in, 0, out, 0);
			e.processBlock(in, 8, out, 8);
			// The second round uses the key derived in the first.
			k = out;
		}
		ISO9797Alg3Mac m = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
		m.init(new ParametersWithIV(new KeyParameter(k), Hex.decode(IV)));
		// The byte count is half the hex length.
		m.update(Hex.decode(data), 0, data.length() / 2);
		byte[] mac = new byte[8];
		m.doFinal(mac, 0);
		return hex(mac, 0, 8);
	}

	@Test
	public void pbocMacMadeUnderTheDispersedKeyAndChecked() throws Exception {
		String[] k = genKey(false, "0002");
		// The kept key is exported in format 0 and decrypted with the private key; its first 16
		// bytes are the clear key.
		String key = hex(output(false, '0', '0', "0002", "", k[1], pkMac(), pk), 0, 16);
		String data = "0123456789ABCDEF";
		byte[] mac = new byte[1024], mac4 = new byte[1024], a = new byte[1024];
		// Padding "1", algorithm "2", an 8-byte MAC, two dispersal factors and a 16-character IV;
		// retailMac recomputes the same MAC.
		assertEquals(0, api.union_syj1001_genPBOCMac(IP, port, T, 0, hdr, len, sock, "0002", "", "1", "2", 8, 2, D1 + D2, 16, IV, data, mac));
		assertEquals(retailMac(key, data), s(mac));
		// the same key by value, 4 bytes of the MAC
		assertEquals(0, api.union_syj1001_genPBOCMac(IP, port, T, 0, hdr, len, sock, "FFFF", k[0], "1", "2", 4, 2, D1 + D2, 16, IV, data, mac4));
		assertEquals(s(mac).substring(0, 8), s(mac4));
		// B012 takes it and refuses a changed MAC or changed data
		assertEquals(0, api.union_syj1001_verifyPBOCMac(IP, port, T, 0, hdr, len, sock, "0002", "", "1", "2", 2, D1 + D2, 16, s(mac), 16, IV, data));
		// Verification also accepts the 8-character MAC.
		assertEquals(0, api.union_syj1001_verifyPBOCMac(IP, port, T, 0, hdr, len, sock, "0002", "", "1", "2", 2, D1 + D2, 8, s(mac4), 16, IV, data));
		assertEquals(1, api.union_syj1001_verifyPBOCMac(IP, port, T, 0, hdr, len, sock, "0002", "", "1", "2", 2, D1 + D2, 16, changed(s(mac)), 16, IV, data));
		assertEquals(1, api.union_syj1001_verifyPBOCMac(IP, port, T, 0, hdr, len, sock, "0002", "", "1", "2", 2, D1 + D2, 16, s(mac), 16, IV, changed(data)));
		// an unknown algorithm, a wrong index, an index with no key
		assertEquals(15, api.union_syj1001_genPBOCMac(IP, port, T, 0, hdr, len, sock, "0002", "", "1", "9", 8, 2, D1 + D2, 16, IV, data, a));
		assertEquals(33, api.union_syj1001_genPBOCMac(IP, port, T, 0, hdr, len, sock, "1000", "", "1", "2", 8, 2, D1 + D2, 16, IV, data, a));
		assertEquals(34, api.union_syj1001_genPBOCMac(IP, port, T, 0, hdr, len, sock, "0100", "", "1", "2", 8, 2, D1 + D2, 16, IV, data, a));
	}

	private String u1(boolean sm, char mode, String id, String idx, String keyByMK, int n, String dd, String process, String fill, String data) throws Exception {
		byte[] out = new byte[1024];
		// Asserts success and returns the output text, so each call here is expected to work.
		assertEquals(0, sm ? api.union_syj1001_handleData_U1_SM1(IP, port, T, 0, hdr, len, sock, mode, id, idx, keyByMK, n, dd, process, fill, data.length(), data, out)
				: api.union_syj1001_handleData_U1(IP, port, T, 0, hdr, len, sock, mode, id, idx, keyByMK, n, dd, process, fill, data.length(), data, out));
		return s(out);
	}

	@Test
	public void dataEncryptedAndDecryptedUnderTheDispersedKey() throws Exception {
		genKey(false, "0003");
		String data = "00112233445566778899AABBCCDDEEFF";
		// ECB with 0x80 padding; CBC with a zero IV; ECB under the process key
		String c = u1(false, '0', "1", "0003", "", 1, D1, "", "1", data);
		assertEquals(48, c.length());
		assertEquals(data, u1(false, '1', "1", "0003", "", 1, D1, "", "1", c));
		String cbc = u1(false, '0', "0", "0003", "", 1, D1, "", "1", data);
		assertNotEquals(c, cbc);
		assertEquals(data, u1(false, '1', "0", "0003", "", 1, D1, "", "1", cbc));
		// Modes 6 and 7 add D2 as a process key, so the cipher text differs from the mode 0 one.
		String p = u1(false, '6', "1", "0003", "", 1, D1, D2, "1", data);
		assertNotEquals(c, p);
		assertEquals(data, u1(false, '7', "1", "0003", "", 1, D1, D2, "1", p));
		// S0U1, an SM1 key by value dispersed twice
		String[] sk = genKey(true, "FFFF");
		// 16 bytes plus a full 16-byte SM padding block give 32 bytes, 64 hex characters.
		String sc = u1(true, '0', "1", "FFFF", sk[0], 2, D1 + D2, "", "1", data);
		assertEquals(64, sc.length());
		assertEquals(data, u1(true, '1', "1", "FFFF", sk[0], 2, D1 + D2, "", "1", sc));
		// an unknown mode
		assertEquals(15, api.union_syj1001_handleData_U1(IP, port, T, 0, hdr, len, sock, '5', "1", "0003", "", 1, D1, "", "1", 32, data, new byte[1024]));
	}

	@Test
	public void secureMessageCarriesTheProtectedKeyAndAMacThatU3Checks() throws Exception {
		genKey(false, "0004");
		String[] pkey = genKey(false, "FFFF");
		byte[] mac = new byte[1024], en = new byte[1024];
		// ID 3: ECB, fill data "10" before the key, zero padding; process key; MAC with the cipher text after "84D4000018"
		assertEquals(0, api.union_syj1001_safeMsg(IP, port, T, 0, hdr, len, sock, '0', '1', '3', "0004", "", 1, D1, "FFFF", pkey[0], 0, "", 'Y', D2,
				"", 1, "10", 0, IV, 5, "84D4000018", 5, mac, en));
		// Decrypting under the same dispersal and process key with zero padding recovers the fill
		// "10" and then the 32-character key, whose check value matches.
		String clear = u1(false, '7', "1", "0004", "", 1, D1, D2, "0", s(en));
		assertEquals("10", clear.substring(0, 2));
		assertEquals(pkey[1], check(false, clear.substring(2, 34)));
		// The MAC covers the header "84D4000018" followed by the cipher text.
		String macData = "84D4000018" + s(en);
		assertEquals(0, api.union_syj1001_Mac_U3(IP, port, T, 0, hdr, len, sock, '2', '1', "0004", "", 1, D1, D2, '1', IV, macData.length() / 2, macData, '2', s(mac), new byte[1024]));
		// Changed MAC data returns 1.
		assertEquals(1, api.union_syj1001_Mac_U3(IP, port, T, 0, hdr, len, sock, '2', '1', "0004", "", 1, D1, D2, '1', IV, macData.length() / 2, changed(macData), '2', s(mac), new byte[1024]));

		// S0U2: ID 0 (CBC with the IV given), 0x80 padding, no MAC; S0U1 decrypts it (CBC, zero IV)
		genKey(true, "0005");
		String[] sk = genKey(true, "FFFF");
		assertEquals(0, api.union_syj1001_safeMsg_SM1(IP, port, T, 0, hdr, len, sock, '1', '0', '0', "0005", "", 0, "", "FFFF", sk[0], 0, "", 'N', "",
				"00000000000000000000000000000000", 0, "", 0, "", 0, "", 0, mac = new byte[1024], en = new byte[1024]));
		// The decrypted text is the clear SM1 key, since its check value matches genKey's.
		assertEquals(sk[1], check(true, u1(true, '1', "0", "0005", "", 0, "", "", "1", s(en))));
	}

	private int u3(boolean sm, char mode, char id, String data, char macLen, String mac, byte[] out) throws Exception {
		// DES uses the key at 0006 and SM1 the one at 0007, both with D1 and D2 as two dispersal
		// factors; SM1 takes the doubled IV.
		return sm ? api.union_syj1001_Mac_U3_SM1(IP, port, T, 0, hdr, len, sock, mode, id, "0007", "", 2, D1 + D2, "", '1', IV + IV, data.length() / 2, data, macLen, mac, out)
				: api.union_syj1001_Mac_U3(IP, port, T, 0, hdr, len, sock, mode, id, "0006", "", 2, D1 + D2, "", '1', IV, data.length() / 2, data, macLen, mac, out);
	}

	@Test
	public void u3MacMadeCheckedAndAChangedOneRefused() throws Exception {
		genKey(false, "0006");
		String data = "0123456789ABCDEF";
		byte[] mac = new byte[1024], retail = new byte[1024], pboc = new byte[1024];
		// Mode 1 makes the MAC, and length '2' gives 16 hex characters. Modes 2 and 3 verify it
		// and write no output, hence null.
		assertEquals(0, u3(false, '1', '0', data, '2', "", mac));
		assertEquals(16, s(mac).length());
		assertEquals(0, u3(false, '2', '0', data, '2', s(mac), null));
		assertEquals(1, u3(false, '2', '0', data, '2', changed(s(mac)), null));
		assertEquals(1, u3(false, '3', '0', changed(data), '2', s(mac), null));
		// ID 2 (algorithm 2) gives the MAC B010 gives for the same key, dispersal, padding and IV
		assertEquals(0, u3(false, '1', '2', data, '2', "", retail));
		assertEquals(0, api.union_syj1001_genPBOCMac(IP, port, T, 0, hdr, len, sock, "0006", "", "1", "2", 8, 2, D1 + D2, 16, IV, data, pboc));
		assertEquals(s(pboc), s(retail));
		assertNotEquals(s(mac), s(retail));
		// S0U3: a 32-character MAC; an unknown mode
		genKey(true, "0007");
		// Length '4' gives a 32-character MAC.
		assertEquals(0, u3(true, '1', '0', data, '4', "", mac = new byte[1024]));
		assertEquals(32, s(mac).length());
		assertEquals(0, u3(true, '2', '0', data, '4', s(mac), null));
		assertEquals(1, u3(true, '2', '0', changed(data), '4', s(mac), null));
		// Mode '4' returns 15.
		assertEquals(15, u3(false, '4', '0', data, '2', "", mac));
	}
}
