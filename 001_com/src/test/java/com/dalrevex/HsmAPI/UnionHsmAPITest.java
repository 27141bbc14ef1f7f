/*
 * Runs UnionHsmAPI against one EsscStub for the class, with a fresh connected client per test that
 * is disconnected afterwards. It checks key storage against the local key files .1.SYS and .2.SYS,
 * data encryption, MACs, RSA signatures and the EMBIS calls, which report failures as HSMException
 * 9999 and close their connection. Local 3DES via Bouncy Castle builds the encrypted keys and
 * check values the service expects.
 */
package com.dalrevex.HsmAPI;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.FutureTask;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import stubs.EsscStub;

public class UnionHsmAPITest {
	static final String ACC = "6212897123456789012";
	static EsscStub stub;
	UnionHsmAPI h;

	@BeforeClass
	public static void start() throws Exception {
		stub = EsscStub.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		stub.close();
	}

	@Before
	public void connect() throws Exception {
		h = new UnionHsmAPI("127.0.0.1", stub.port());
		h.UnionConnect();
	}

	@After
	public void disconnect() throws Exception {
		h.UnionDisconnect();
		// Deleting the local key files after each test keeps a stored ZPK from leaking into the
		// next test's EncryptPin.
		new File(".1.SYS").delete();
		new File(".2.SYS").delete();
	}

	/** 3DES ECB, hex in and out. */
	static String enc(String key, String data) {
		DESedeEngine e = new DESedeEngine();
		// A 32-character key is two-key 3DES, a 48-character key three-key.
		e.init(true, new KeyParameter(Hex.decode(key)));
		byte[] in = Hex.decode(data), out = new byte[in.length];
		// Each 8-byte block is encrypted alone, so data must be a whole number of blocks, e.g. 16
		// hex characters for a check value.
		for (int i = 0; i < in.length; i += 8) e.processBlock(in, i, out, i);
		return Hex.toHexString(out).toUpperCase();
	}

	@Test
	public void configAndConnect() throws Exception {
		UnionHsmAPI c = new UnionHsmAPI("10.1.18.114", 28101);
		// GetHsmCfg overwrites the host given to the constructor with the loopback address.
		c.GetHsmCfg();
		assertEquals("127.0.0.1", c.hsmip);
		int down;
		try (ServerSocket s = new ServerSocket(0)) {
			down = s.getLocalPort();
		}
		// Connecting to a port with no listener fails with error code 0002.
		assertEquals("0002", assertThrows(HSMException.class, () -> new UnionHsmAPI("127.0.0.1", down).UnionConnect()).getErrorCode());
	}

	@Test
	public void storedKeysAgreeWithLocalKeyFiles() throws Exception {
		// no ZPK stored: no local PIN block
		assertThrows(Exception.class, () -> h.EncryptPin("123456", ACC));
		// a ZMK under the ZMK of HsmKey.CFG, then a ZPK under that ZMK: written to .2.SYS / .1.SYS and kept by the service
		String zmk = "0123456789ABCDEFFEDCBA9876543210", zpk = "1122334455667788AABBCCDDEEFF0011";
		// The check value is the first 8 hex characters of a zero block encrypted under the clear
		// key.
		assertEquals(0, h.UnionStoreKey("test.node.zmk", enc("9689D09A525C889F9689D09A525C889F", zmk), enc(zmk, "0000000000000000").substring(0, 8)));
		assertEquals(0, h.UnionStoreKey("test.node.zpk", enc(zmk, zpk), enc(zpk, "0000000000000000").substring(0, 8)));
		assertTrue(new File(".1.SYS").exists() && new File(".2.SYS").exists());
		// the block made locally under the ZPK is one the service translates with the ZPK it keeps
		String local = h.UnionEncryptPIN("test.node.zpk", "123456", ACC);
		assertEquals(local, h.EncryptPin("123456", ACC));
		assertEquals(h.UnionEncryptPIN("test.other.pik", "123456", ACC), h.UnionTransPIN("test.node.zpk", "test.other.pik", local, ACC, ACC));
		// The 4-digit second account is refused.
		assertThrows(Exception.class, () -> h.UnionTransPIN("test.node.zpk", "test.other.pik", local, ACC, "6212"));
		// a 48-character ZMK under that ZMK, then the ZPK under it: the local key files use its keys in reverse order to decrypt
		String zmk3 = "0123456789ABCDEFFEDCBA987654321089ABCDEF01234567";
		assertEquals(0, h.UnionStoreKey("test.node3.zmk", enc(zmk, zmk3), enc(zmk3, "0000000000000000").substring(0, 8)));
		assertEquals(0, h.UnionStoreKey("test.node3.zpk", enc(zmk3, zpk), enc(zpk, "0000000000000000").substring(0, 8)));
		assertEquals(local, h.EncryptPin("123456", ACC));
		// a wrong check value: refused locally for a zpk, by the service for another key
		assertThrows(Exception.class, () -> h.UnionStoreKey("test.bad.zpk", enc(zmk, zpk), "00000000"));
		// For a non-ZPK the wrong check value reaches the service, which answers -33003.
		SocketException e = assertThrows(SocketException.class, () -> h.UnionStoreKey("test.node.zak", enc(zmk, zpk), "00000000"));
		assertTrue(e.getMessage().endsWith("-33003"));
	}

	@Test
	public void encryptThenDecryptData() throws Exception {
		String data = "00112233445566778899AABBCCDDEEFF", iv = "0102030405060708";
		// Second argument 1 encrypts and 2 decrypts; the third is 1 for the CBC form using iv and
		// 0 for ECB; 32 is the length of the hex data.
		String cbc = h.UnionEncryptData("test.data.zek", 1, 1, iv, 32, data);
		assertTrue(cbc.matches("[0-9A-F]{32}"));
		assertEquals(data, h.UnionEncryptData("test.data.zek", 2, 1, iv, 32, cbc));
		String ecb = h.UnionEncryptData("test.data.zek", 1, 0, iv, 32, data);
		assertNotEquals(cbc, ecb);
		assertEquals(data, h.UnionEncryptData("test.data.zek", 2, 0, iv, 32, ecb));
		// Flipping the first hex digit of the ciphertext must change the plaintext.
		String changed = (cbc.charAt(0) == '0' ? "1" : "0") + cbc.substring(1);
		assertNotEquals(data, h.UnionEncryptData("test.data.zek", 2, 1, iv, 32, changed));
		assertNotEquals(data, h.UnionEncryptData("test.other.zek", 2, 1, iv, 32, cbc));
		// An IV of 4 hex characters is refused.
		assertThrows(Exception.class, () -> h.UnionEncryptData("test.data.zek", 1, 1, "0102", 32, data));
	}

	@Test
	public void macMadeThenVerified() throws Exception {
		byte[] data = "0123456789abcdef-data".getBytes(), changed = "0123456789abcdef-datA".getBytes();
		String mac = h.UnionGenMac("test.mac.zak", data.length, data);
		assertTrue(mac.matches("[0-9A-F]{16}"));
		assertEquals(0, h.UnionVerifyMac("test.mac.zak", data.length, data, mac));
		// A mismatch returns -1 instead of throwing.
		assertEquals(-1, h.UnionVerifyMac("test.mac.zak", changed.length, changed, mac));
		assertThrows(Exception.class, () -> h.UnionGenMac("test", data.length, data));
		// Chinese characters take more bytes than characters: the EMBIS calls MAC every byte
		byte[] cn = "数据0123456789".getBytes();
		String cnMac = h.UnionGenMac("test.mac.zak", cn.length, cn);
		// For 数据0123456789 the EMBIS MAC over the String equals the MAC over its getBytes() bytes,
		// whose count exceeds the character count.
		assertEquals(cnMac, h.EMBISGenerateMac("test.mac.zak", new String(cn)));
		assertEquals(0, h.EMBISVerifyMac("test.mac.zak", new String(cn), cnMac));
		assertEquals(mac, h.EMBISGenerateMac("test.mac.zak", new String(data)));
		assertEquals(0, h.EMBISVerifyMac("test.mac.zak", new String(data), mac));
		assertEquals(-1, h.EMBISVerifyMac("test.mac.zak", new String(changed), mac));
	}

	@Test
	public void signatureMadeThenVerified() throws Exception {
		// 212, as gdHsmAPI.UnionGenerateRSA sends it: a new key pair for id 19, its public key in hex
		String req = "JV2121001" + "207000219";
		String pub = new UnionStr().commWithHSM(new String(new byte[] {0, (byte) req.length()}, "ISO-8859-1") + req,
				"127.0.0.1", stub.port(), 3).substring(22);
		byte[] data = "1234567890".getBytes(), changed = "1234567891".getBytes();
		byte[] sign = Hex.decode(h.UnionGenerateSignature("19", 1, data.length, data));
		// A 128-byte signature, the size a 1024-bit RSA key gives.
		assertEquals(128, sign.length);
		assertEquals(0, h.UnionVerifySignature(1, data.length, data, sign, sign.length, Hex.decode(pub)));
		// Unlike the EMBIS calls, a failed verification here surfaces as a SocketException ending
		// with -33004.
		SocketException e = assertThrows(SocketException.class,
				() -> h.UnionVerifySignature(1, changed.length, changed, sign, sign.length, Hex.decode(pub)));
		assertTrue(e.getMessage().endsWith("-33004"));
		assertThrows(Exception.class, () -> h.UnionVerifySignature(1, data.length, data, sign, sign.length, new byte[64]));
		// EMBIS calls: MD5, the key as hex text
		byte[] md5Sign = h.EMBISGenerateSignature("19", 2, "1234567890");
		assertEquals(0, h.EMBISVerifySignature(2, "1234567890", md5Sign, pub));
		// Flipping one bit of the signature turns the result into HSMException 9999.
		md5Sign[5] ^= 1;
		assertEquals("9999", assertThrows(HSMException.class, () -> h.EMBISVerifySignature(2, "1234567890", md5Sign, pub)).getErrorCode());
		// a 2048-bit key's signature of 256 bytes
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair pair = g.generateKeyPair();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(pair.getPrivate());
		s.update("1234567890".getBytes());
		assertEquals(0, h.EMBISVerifySignature(1, "1234567890", s.sign(), Hex.toHexString(pair.getPublic().getEncoded()).toUpperCase()));
	}

	@Test
	public void embisCallsReportErrorCode() throws Exception {
		// a name too short: HSMException 9999, which main's catch prints
		assertEquals("9999", assertThrows(HSMException.class, () -> h.EMBISGenerateMac("test", "data")).getErrorCode());
		assertEquals("9999", assertThrows(HSMException.class, () -> h.EMBISGenerateSignature("1", 1, "1234567890")).getErrorCode());
	}

	/** Answers one request with the refusal -33004, then tells whether the client closed its end. */
	static FutureTask<Boolean> refuseOnce(ServerSocket server) {
		FutureTask<Boolean> closed = new FutureTask<>(() -> {
			try (Socket s = server.accept()) {
				s.setSoTimeout(3000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Reads the 2-byte big-endian length, then exactly that many request bytes.
				byte[] req = new byte[in.readUnsignedShort()];
				in.readFully(req);
				// Reply is the 5 echoed request characters, 0, -33004 at offset 6 and field count
				// 000, so the client sees a refusal.
				s.getOutputStream().write((new String(req, 0, 5, "ISO-8859-1") + "0-33004000").getBytes("ISO-8859-1"));
				try {
					// -1 means the client closed; 3 seconds of silence means it kept the socket
					// open; a reset also counts as closed.
					return in.read() == -1;
				} catch (SocketTimeoutException e) {
					return false;
				} catch (SocketException e) {
					return true;
				}
			}
		});
		// Runs on its own thread so the client call can proceed; get() waits for the verdict.
		new Thread(closed).start();
		return closed;
	}

	@Test
	public void embisCallsCloseTheirConnectionOnARefusal() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			UnionHsmAPI c = new UnionHsmAPI("127.0.0.1", server.getLocalPort());
			// Four calls, each met by a fresh one-shot refusal on the same server socket.
			ThrowingRunnable[] calls = {() -> c.EMBISVerifySignature(1, "1234567890", new byte[128], "30".repeat(80)),
					() -> c.EMBISVerifyMac("test.mac.zak", "data", "0000000000000000"),
					() -> c.EMBISGenerateMac("test.mac.zak", "data"), () -> c.EMBISGenerateSignature("19", 1, "1234567890")};
			for (ThrowingRunnable call : calls) {
				FutureTask<Boolean> closed = refuseOnce(server);
				assertEquals("9999", assertThrows(HSMException.class, call).getErrorCode());
				// Each refused call must have closed its socket before the next accept.
				assertTrue(closed.get());
			}
		}
	}

	@Test
	public void pinsAndPasswordsUnderRsaKeys() throws Exception {
		String block = "78927DD6ADFAB708E886B84D6CA41163".repeat(8);
		// With first argument 01, a 256-hex-character RSA block becomes a 16-hex-character PIN
		// block under the ZPK.
		String pin = h.EMBISGeneratePINFromRSAToDes("01", "test.des.zpk", block);
		assertTrue(pin.matches("[0-9A-F]{16}"));
		assertNotEquals(pin, h.EMBISGeneratePINFromRSAToDes("01", "test.des.zpk", block.replace('7', '8')));
		assertTrue(h.EMBISGeneratePWFromRSAToSHA1("01", block).matches("[0-9A-F]{40}"));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", h.EMBISGeneratePWOutOfSHA1("abc"));
		// A 4-character block is refused with 0010.
		assertEquals("0010", assertThrows(HSMException.class, () -> h.EMBISGeneratePWFromRSAToSHA1("01", "ABCD")).getErrorCode());
	}
}
