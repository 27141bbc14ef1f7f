package com.dalrevex.hsmapi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;

import stubs.HsmStub;

/**
 * Starts the HSM stand-in in-process on a free port; what it prints goes to {@link #printed}. The helpers
 * the 003 UnionAPI tests share.
 */
abstract class HsmStandInTest {
	static final String IP = "127.0.0.1";
	static final int T = 3000;
	final UnionAPI api = new UnionAPI();
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	HsmStub hsm;
	int port, hdr, len, sock = -1;

	void start(int header, boolean withLength) throws Exception {
		hsm = HsmStub.start(0, header, withLength);
		hsm.printer = new PrintStream(printed, true);
		port = hsm.port();
		hdr = header;
		len = withLength ? 0 : -1;
	}

	@After
	public void stop() {
		if (hsm != null)
			hsm.close();
	}

	/** A new key (SM1 for sm) kept at the index (FFFF: not kept): its value under MK and check value. */
	String[] genKey(boolean sm, String idx) throws Exception {
		byte[] key = new byte[1024], chk = new byte[1024];
		assertEquals(0, sm ? api.union_syj1001_genKey_SM1(IP, port, T, 0, hdr, len, sock, idx, key, chk)
				: api.union_syj1001_genKey(IP, port, T, 0, hdr, len, sock, 32, idx, key, chk));
		return new String[] { s(key), s(chk) };
	}

	/** The text a method wrote into a fresh output buffer, up to the first zero byte. */
	static String s(byte[] b) {
		int n = 0;
		while (b[n] != 0)
			n++;
		return new String(b, 0, n);
	}

	/** The check value as the test computes it: the clear key encrypting zeros. */
	static String check(boolean sm, String key) {
		BlockCipher c = sm ? new SM4Engine() : new DESedeEngine();
		c.init(true, new KeyParameter(Hex.decode(key)));
		byte[] out = new byte[c.getBlockSize()];
		c.processBlock(out.clone(), 0, out, 0);
		return Hex.toHexString(out).toUpperCase().substring(0, 16);
	}
}
