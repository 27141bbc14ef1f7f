/*
 * Runs gdHsmAPI, set up by Init from an HsmSvr.CFG naming five services and a copied HsmKey.CFG in
 * a temporary folder, against an EsscStub started fresh for each test. It covers failover across
 * the configured services, key storage, generation and reading, node keys, locally written soft
 * keys and PINs, data encryption, MACs, RSA signatures, ARQC and ARPC calls and CVVs. Service
 * refusals mostly arrive as SocketExceptions whose message ends in the 6-character code that
 * errorCode extracts.
 */
package com.dalrevex.HsmAPI;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.EsscStub;

public class gdHsmAPITest {
	/**
	 * ZONE_ZMK wraps the first key stored in the soft-key and CVV tests.
	 */
	static final String ACC = "6212897123456789012", ZONE_ZMK = "9689D09A525C889F9689D09A525C889F";
	/**
	 * PAN, ATC and TX feed the derived-key calls; TX is 74 hex characters.
	 */
	static final String PAN = "0011002213763700", ATC = "0004",
			TX = "00000000000100000000000001560000048000015609072800AD3B99AF7C00000403A02002";
	/**
	 * A new temporary folder per test keeps the local key files .1.SYS and .2.SYS apart.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	EsscStub stub;
	File dir;
	gdHsmAPI g;

	@Before
	public void start() throws Exception {
		stub = EsscStub.start(0);
		int p = stub.port();
		// All five configured services point at the same stub port.
		g = init(cfg(p, p, p, p, p));
	}

	@After
	public void stop() throws Exception {
		stub.close();
	}

	/** HsmSvr.CFG for five servers on this machine. */
	static String cfg(int... ports) {
		StringBuilder b = new StringBuilder("appID=JV\n");
		for (int i = 1; i <= 5; i++) b.append("ipAddrOfCenterSecuSvr0" + i + "=127.0.0.1\n");
		for (int i = 1; i <= 5; i++) b.append("portOfCenterSecuSvr0" + i + "=" + ports[i - 1] + "\n");
		return b.append("timeOutBeforeConnectCenterSecuSvr=3\ntimeOutAfterConnectCenterSecuSvr=10\n").toString();
	}

	/** gdHsmAPI after Init on the config and the shipped HsmKey.CFG, in a new folder (where its local key files go too). */
	gdHsmAPI init(String cfg) throws Exception {
		dir = tmp.newFolder();
		Files.writeString(new File(dir, "HsmSvr.CFG").toPath(), cfg);
		// HsmKey.CFG comes from the working directory; the folder path passed on ends with a
		// separator.
		Files.copy(new File("HsmKey.CFG").toPath(), new File(dir, "HsmKey.CFG").toPath());
		gdHsmAPI api = new gdHsmAPI(dir.getPath() + File.separator);
		api.Init();
		return api;
	}

	/** 3DES ECB, hex in and out. */
	static String enc(String key, String data) {
		DESedeEngine e = new DESedeEngine();
		e.init(true, new KeyParameter(Hex.decode(key)));
		byte[] in = Hex.decode(data), out = new byte[in.length];
		for (int i = 0; i < in.length; i += 8) e.processBlock(in, i, out, i);
		return Hex.toHexString(out).toUpperCase();
	}

	static String chk(String key) {
		// Check value: the first 8 hex characters of a zero block encrypted under the key.
		return enc(key, "0000000000000000").substring(0, 8);
	}

	static String errorCode(Exception e) {
		// Last 6 characters of the message, e.g. "...-33004" gives -33004.
		return e.getMessage().substring(e.getMessage().length() - 6);
	}

	@Test
	public void configAndFailover() throws Exception {
		// dead is a port just released by a closed ServerSocket, so nothing listens there.
		int p = stub.port(), dead;
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		String good = cfg(p, p, p, p, p);
		// Dropping the port line for server 03 makes Init fail with file format error.
		Exception e = assertThrows(Exception.class, () -> init(good.replace("portOfCenterSecuSvr03=" + p + "\n", "")));
		assertTrue(e.getMessage().startsWith("file format error"));
		// the first server down: the call goes through the next; key management goes to the fifth (down)
		gdHsmAPI f = init(cfg(dead, p, p, p, dead));
		byte[] data = "failover".getBytes();
		assertEquals(g.UnionGenMac("test.fo.zak", data.length, data), f.UnionGenMac("test.fo.zak", data.length, data));
		// -99999 here, though the ordinary call above succeeded on the same configuration.
		assertEquals("-99999", errorCode(assertThrows(SocketException.class, () -> f.UnionGenKey("test.fo.key"))));
		g.GetHsmCfg();
		assertEquals("127.0.0.1", g.hsmip);
	}

	@Test
	public void keysStoredGeneratedAndRead() throws Exception {
		// 281: the new key under the zone ZMK and its check value; 282 reads it, 283 stores it under another name
		String gen = g.UnionGenKey("test.gen.zak");
		// gen splits into 32 characters of key and 16 of check value; StoreKey takes 8 of them and
		// GDZHStoreKey 4.
		assertTrue(gen.matches("[0-9A-F]{48}"));
		assertEquals(gen, g.UnionReadKey("test.gen.zak"));
		String value = gen.substring(0, 32), chk = gen.substring(32);
		assertEquals(0, g.UnionStoreKey("test.copy.zak", value, chk.substring(0, 8)));
		assertEquals(0, g.UnionGDZHStoreKey("test.gdzh.zak", value, chk.substring(0, 4)));
		assertEquals(gen, g.UnionReadKey("test.gdzh.zak"));
		byte[] data = "data".getBytes();
		// The same MAC under the copy shows the stored value is the same key.
		assertEquals(g.UnionGenMac("test.gen.zak", 4, data), g.UnionGenMac("test.copy.zak", 4, data));
		String wrong = (chk.charAt(0) == '0' ? "1" : "0") + chk.substring(1, 8);
		// Changing the first check character makes the service refuse with -33003.
		assertEquals("-33003", errorCode(assertThrows(SocketException.class, () -> g.UnionStoreKey("test.bad.zak", value, wrong))));
		// A short name is refused with the message 参数长度错误.
		assertEquals("参数长度错误.", assertThrows(Exception.class, () -> g.UnionStoreKey("test", value, chk)).getMessage());
		// 285 makes a new one
		assertEquals(0, g.UnionGenerateKeyMerely("test.gen.zak"));
		// After 285 the read value differs, so a new key replaced the old one.
		assertNotEquals(gen, g.UnionReadKey("test.gen.zak"));
		// under the LMK (524 / 523) and under a named ZMK (288 / 286): what one reads the other stores
		String lmk = g.UnionReadKeyByLMK("test.lmk.zak");
		// What ReadKeyByLMK returns splits into a key and a check value that StoreKeyByLMK accepts
		// under another name.
		assertEquals(0, g.UnionStoreKeyByLMK("test.lmk2.zak", lmk.substring(0, 32), lmk.substring(32)));
		assertEquals(lmk, g.UnionReadKeyByLMK("test.lmk2.zak"));
		String spec = g.UnionReadKeyBySpecZmk("test.spec.zak", "test.spec.zmk");
		// The check value part agrees whichever key encrypts the key value.
		assertEquals(lmk.substring(32), g.UnionReadKeyBySpecZmk("test.lmk.zak", "test.spec.zmk").substring(32));
		assertEquals(0, g.UnionStoreKeyBySpecZmk("test.spec2.zak", "test.spec.zmk", spec.substring(0, 32), spec.substring(32)));
		assertEquals(g.UnionReadKey("test.spec.zak"), g.UnionReadKey("test.spec2.zak"));
	}

	@Test
	public void keyWhoseCheckValueHolds061Read() throws Exception {
		// the check value comes before field 061 in the reply
		String key = "0123456789ABCDEF0000000000000080", lmk = "0123456789ABCDEFFEDCBA9876543210", chk = "061F3BEC41B3830C";
		assertEquals(0, g.UnionStoreKeyByLMK("test.c061.zak", enc(lmk, key), chk));
		// Read back as the key under the LMK plus the check value, 48 characters.
		assertEquals(enc(lmk, key) + chk, g.UnionReadKeyByLMK("test.c061.zak"));
		// Reading under a named ZMK still ends with the same 16-character check value.
		String spec = g.UnionReadKeyBySpecZmk("test.c061.zak", "test.spec.zmk");
		assertEquals(chk, spec.substring(32));
		assertEquals(0, g.UnionStoreKeyBySpecZmk("test.c061b.zak", "test.spec.zmk", spec.substring(0, 32), chk));
	}

	@Test
	public void nodeKeysAddedThenDeleted() throws Exception {
		byte[] data = "node data".getBytes();
		// Key lengths 16, 16 and 8 create a node whose test.node1.zak can MAC; its read value is
		// 32 hex characters.
		assertEquals(0, g.NodeAddOneNodeKey("test.node1", 16, 16, 8));
		String mac = g.UnionGenMac("test.node1.zak", data.length, data);
		assertTrue(g.UnionReadKey("test.node1.zak").matches("[0-9A-F]{32}"));
		assertEquals(0, g.UnionAddOneNodeKey("test.node1", 16, 16, 8));
		// Adding the node again with UnionAddOneNodeKey replaces its ZAK, so the MAC changes.
		assertNotEquals(mac, g.UnionGenMac("test.node1.zak", data.length, data));
		assertEquals(0, g.NodeDeleteOneNodeKey("test.node1"));
		// After deletion both use and a second delete give -33005.
		assertEquals("-33005", errorCode(assertThrows(SocketException.class, () -> g.UnionGenMac("test.node1.zak", data.length, data))));
		assertEquals("-33005", errorCode(assertThrows(SocketException.class, () -> g.UnionDeleteOneNodeKey("test.node1"))));
		// A middle length of 12 is refused with -33001.
		assertEquals("-33001", errorCode(assertThrows(SocketException.class, () -> g.UnionAddOneNodeKey("test.node2", 16, 12, 8))));
	}

	@Test
	public void softKeysAndPins() throws Exception {
		// a ZMK under the built-in ZMK, a ZPK under it: local key files and the service agree
		String zmk = "0123456789ABCDEFFEDCBA9876543210", zpk = "1122334455667788AABBCCDDEEFF0011";
		assertEquals(0, g.UnionStoreSoftKey("test.node.zmk", enc(ZONE_ZMK, zmk), chk(zmk)));
		assertEquals(0, g.UnionStoreSoftKey("test.node.zpk", enc(zmk, zpk), chk(zpk)));
		// Storing the soft keys wrote both local key files into the test folder.
		assertTrue(new File(dir, ".1.SYS").exists() && new File(dir, ".2.SYS").exists());
		String local = g.UnionEncryptPIN("test.node.zpk", "123456", ACC);
		assertEquals(local, g.EncryptPin("123456", ACC));
		String other = g.UnionEncryptPIN("test.other.pik", "123456", ACC);
		// UnionGeneratePIN gives the same block as UnionEncryptPIN for the same key, PIN and
		// account.
		assertEquals(other, g.UnionGeneratePIN("test.other.pik", "123456", ACC));
		assertEquals(other, g.UnionTransPIN("test.node.zpk", "test.other.pik", local, ACC, ACC));
		// A 3-digit PIN is refused.
		assertThrows(Exception.class, () -> g.UnionEncryptPIN("test.other.pik", "123", ACC));
		String block = "78927DD6ADFAB708E886B84D6CA41163".repeat(8);
		String pin = g.GeneratePINFromRSAToDes("01", "test.other.pik", block, ACC);
		assertTrue(pin.matches("[0-9A-F]{16}"));
		// Cutting the RSA block to 120 hex characters changes the PIN block.
		assertNotEquals(pin, g.GeneratePINFromRSAToDes("01", "test.other.pik", block.substring(0, 120), ACC));
	}

	@Test
	public void noLocalKeyWithoutItsFile() throws Exception {
		// no ZPK stored: no local PIN block
		assertThrows(Exception.class, () -> g.EncryptPin("123456", ACC));
		// no HsmKey.CFG: no zone master key to take the first ZMK under, and no key file written
		String zmk = "0123456789ABCDEFFEDCBA9876543210";
		assertTrue(new File(dir, "HsmKey.CFG").delete());
		// Init runs again with HsmKey.CFG gone.
		g.Init();
		assertThrows(Exception.class, () -> g.UnionStoreSoftKey("test.node.zmk", enc(ZONE_ZMK, zmk), chk(zmk)));
		// The failed store leaves no .2.SYS behind.
		assertFalse(new File(dir, ".2.SYS").exists());
	}

	@Test
	public void dataEncryptedThenDecrypted() throws Exception {
		String data = "00112233445566778899AABBCCDDEEFF", iv = "0102030405060708";
		String c = g.UnionEncryptData("test.data.zek", 1, 1, iv, 32, data);
		assertTrue(c.matches("[0-9A-F]{32}") && !c.equals(data));
		assertEquals(data, g.UnionEncryptData("test.data.zek", 2, 1, iv, 32, c));
		// Decrypting under another key does not give the data back.
		assertNotEquals(data, g.UnionEncryptData("test.other.zek", 2, 1, iv, 32, c));
		assertThrows(Exception.class, () -> g.UnionEncryptData("test.data.zek", 1, 1, "0102", 32, data));
	}

	@Test
	public void softZpkUnderThreeKeyZmk() throws Exception {
		// a 48-character ZMK: the local key files decrypt the ZPK under it with the keys in reverse order
		String zmk = "0123456789ABCDEFFEDCBA987654321089ABCDEF01234567", zpk = "1122334455667788AABBCCDDEEFF0011";
		assertEquals(0, g.UnionStoreSoftKey("test.node3.zmk", enc(ZONE_ZMK, zmk), chk(zmk)));
		assertEquals(0, g.UnionStoreSoftKey("test.node3.zpk", enc(zmk, zpk), chk(zpk)));
		// The locally made block translates to the same block the service makes under
		// test.other.pik.
		assertEquals(g.UnionEncryptPIN("test.other.pik", "123456", ACC), g.UnionTransPIN("test.node3.zpk", "test.other.pik", g.EncryptPin("123456", ACC), ACC, ACC));
	}

	@Test
	public void macMadeThenVerified() throws Exception {
		byte[] data = "0123456789abcdef-data".getBytes(), changed = "0123456789abcdef-datA".getBytes();
		String mac = g.UnionGenMac("test.mac.zak", data.length, data);
		assertTrue(mac.matches("[0-9A-F]{16}"));
		assertEquals(0, g.UnionVerifyMac("test.mac.zak", data.length, data, mac));
		// Unlike UnionHsmAPI, which returns -1 on a mismatch, this class's verification throws
		// -33004.
		assertEquals("-33004", errorCode(assertThrows(SocketException.class, () -> g.UnionVerifyMac("test.mac.zak", changed.length, changed, mac))));
		// 1024 bytes and more: the MAC of their SHA-1 digest
		byte[] big = new byte[1500], digest = MessageDigest.getInstance("SHA-1").digest(big);
		String bigMac = g.UnionGenMac("test.mac.zak", big.length, big);
		// digest is 20 bytes, well under 1024, so it is MACed as it stands.
		assertEquals(g.UnionGenMac("test.mac.zak", digest.length, digest), bigMac);
		assertEquals(0, g.UnionVerifyMac("test.mac.zak", big.length, big, bigMac));
	}

	@Test
	public void signatureMadeThenVerified() throws Exception {
		// UnionGenerateRSA returns the public key as X.509 DER bytes, which the JDK KeyFactory
		// accepts.
		byte[] pub = g.UnionGenerateRSA("19"), data = "1234567890".getBytes(), changed = "1234567891".getBytes();
		byte[] sign = g.UnionGenerateSignature("19", 1, data.length, data);
		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub)));
		jdk.update(data);
		// The JDK confirms it is a plain SHA1withRSA signature.
		assertTrue(jdk.verify(sign));
		assertEquals(0, g.UnionVerifySignature(1, data.length, data, sign, sign.length, pub));
		assertEquals("-33004", errorCode(assertThrows(SocketException.class,
				() -> g.UnionVerifySignature(1, changed.length, changed, sign, sign.length, pub))));
		// Mode 2 makes another signature, which verifies only under mode 2.
		byte[] md5 = g.UnionGenerateSignature("19", 2, data.length, data);
		assertEquals(0, g.UnionVerifySignature(2, data.length, data, md5, md5.length, pub));
		assertThrows(SocketException.class, () -> g.UnionVerifySignature(1, data.length, data, md5, md5.length, pub));
	}

	@Test
	public void arqcArpcMacAndDataUnderDerivedKeys() throws Exception {
		String mk = "test.emv.mdk";
		// the MAC under the derived key is the ARQC that 525 accepts
		String arqc = g.UnionGenerateMacUsingDerivedKey(mk, 1, PAN, ATC, TX);
		assertTrue(arqc.matches("[0-9A-F]{16}"));
		assertTrue(g.UnionVerifyARQCUsingDerivedKey(mk, 1, PAN, ATC, TX, arqc, 0));
		// The second argument must match between generation and verification: 2 here fails with
		// -33004.
		assertEquals("返回错误码：-33004", assertThrows(Exception.class,
				() -> g.UnionVerifyARQCUsingDerivedKey(mk, 2, PAN, ATC, TX, arqc, 0)).getMessage());
		assertThrows(Exception.class, () -> g.UnionVerifyARQCUsingDerivedKey(mk, 1, PAN, "0005", TX, arqc, 0));
		// The last argument is an IC card type: 1 is refused and 2 gets the message IC卡类型错误.
		assertThrows(Exception.class, () -> g.UnionVerifyARQCUsingDerivedKey(mk, 1, PAN, ATC, TX, arqc, 1));
		assertEquals("IC卡类型错误", assertThrows(Exception.class, () -> g.UnionVerifyARQCUsingDerivedKey(mk, 1, PAN, ATC, TX, arqc, 2)).getMessage());
		// 526 and 529 make the same ARPC for an ARQC, another for another response code
		String arpc = g.UnionGenerateARPCUsingDerivedKey(mk, 1, PAN, ATC, TX, arqc, "0000", 0);
		assertTrue(arpc.matches("[0-9A-F]{16}"));
		// UnionGenerateARPCUsingDerivedKey2 needs no TX and gives the same ARPC.
		assertEquals(arpc, g.UnionGenerateARPCUsingDerivedKey2(mk, 1, PAN, ATC, arqc, "0000", 0));
		assertNotEquals(arpc, g.UnionGenerateARPCUsingDerivedKey2(mk, 1, PAN, ATC, arqc, "3030", 0));
		// 527: ECB and CBC (zero IV) under the derived key agree on the first block
		String ecb = g.UnionEncryptDataUsingDerivedKey(0, mk, 1, PAN, ATC, TX), cbc = g.UnionEncryptDataUsingDerivedKey(1, mk, 1, PAN, ATC, TX);
		// The 74 hex characters of TX come back as 80, five 8-byte blocks.
		assertTrue(ecb.matches("[0-9A-F]{80}"));
		assertEquals(ecb.substring(0, 16), cbc.substring(0, 16));
		assertNotEquals(ecb, cbc);
		// Changing the last PAN digit changes the ciphertext.
		assertNotEquals(ecb, g.UnionEncryptDataUsingDerivedKey(0, mk, 1, "0011002213763701", ATC, TX));
	}

	@Test
	public void cvvFromAccountExpiryAndServiceCode() throws Exception {
		String cvk = "0123456789ABCDEFFEDCBA9876543210";
		// The CVK is stored under ZONE_ZMK with its check value.
		assertEquals(0, g.UnionStoreKey("test.cvv.cvk", enc(ZONE_ZMK, cvk), chk(cvk)));
		String cvv = g.UnionGenerateCVV("test.cvv.cvk", "101", "8701", "4123456789012345");
		// 561 is the expected CVV for these inputs; changing any one of the three values below
		// changes it.
		assertEquals("561", cvv);
		assertNotEquals(cvv, g.UnionGenerateCVV("test.cvv.cvk", "101", "8701", "4123456789012346"));
		assertNotEquals(cvv, g.UnionGenerateCVV("test.cvv.cvk", "101", "8702", "4123456789012345"));
		assertNotEquals(cvv, g.UnionGenerateCVV("test.cvv.cvk", "102", "8701", "4123456789012345"));
		// A letter in the second value is refused with -33001.
		assertEquals("返回错误码：-33001", assertThrows(Exception.class, () -> g.UnionGenerateCVV("test.cvv.cvk", "101", "87A1", "4123456789012345")).getMessage());
	}
}
