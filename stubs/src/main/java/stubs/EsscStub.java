package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

/**
 * 安全服务替身: a stand-in for the key/PIN/MAC security service that the clients of 001_com
 * (UnionAPI, UnionHsmAPI, CommWithEsscSvr) and 002_HsmAPI (gdHsmAPI) talk to.
 *
 * Start: java stubs.EsscStub PORT [PORT...] (listens on 127.0.0.1; the README uses 19102, the port of
 * the 001 test mains, and 28101, the port of UnionHsmAPI.main). Tests: EsscStub.start(0), port(), close().
 *
 * Request: 2-byte big-endian length of what follows, appID (2), service code (3), "1", field count (3),
 * fields of tag (3) + length (4) + value; values travel as ISO-8859-1, so binary ones keep every byte.
 * A connection may carry several requests (UnionHsmAPI after UnionConnect). Reply, in ONE write:
 * appID, service code, "0", response code (6: "000000", or negative), field count (3), fields; so the
 * first value starts at index 22. Response codes: -33001 bad request (field missing or malformed),
 * -33002 unknown service, -33003 check value does not match the key, -33004 signature, MAC or ARQC
 * refused, -33005 key deleted (or, for 522, a node without keys).
 *
 * Keys: kept by name in memory; a name not yet known gets the 16-byte 3DES key SHA-256(name)[0..16).
 * 283 stores the key value decrypted (3DES ECB) under the zone master key, if the given check value
 * starts the key's check value (the key encrypting 8 zero bytes). The zone master key starts as
 * 9689D09A525C889F9689D09A525C889F (the clients' built-in PRO_ZMK_KEY); a key stored under a name
 * ending "zmk" becomes the zone master key for the keys stored after it, as in the clients' .2.SYS.
 * 523 stores the same way under the LMK 0123456789ABCDEFFEDCBA9876543210, 286 under the ZMK named in 011.
 * 281 and 285 make a new random 16-byte key; 281 282 (under the zone master key), 524 (under the LMK)
 * and 288 (under the named ZMK) answer the key's check value (16 hex) and then the key under that key.
 * 521 from gdHsmAPI (no tag 036) makes node 001's keys <node>.zmk .zpk .zak, random, of the lengths
 * 071 072 073 (8, 16 or 24 bytes, 0 for none); 522 deletes them, and a deleted name stays refused until
 * a key is stored or made under it again. Keys of 8 bytes work as single DES, of 16 or 24 bytes as 3DES.
 * 525-529 work under the session key derived from master key 001: the card key by EMV option A from the
 * PAN's last digits followed by the two-digit key version 410 (in place of the PAN sequence number), the
 * session key from it for the process factor 303 (2 bytes in hex, EMV common session key derivation).
 * The ARQC 525 checks is the MAC of data 304 under that key, the one 528 makes for the same data.
 * RSA key pairs (1024 bits) are kept by id; an id not yet known gets a pair generated from a random
 * seeded with its name, 212 makes a new one.
 * Nothing is written to disk: a restart forgets the stored keys. PINs: ANSI X9.8 (ISO 9564 format 0)
 * blocks; a PIN under a key the stand-in cannot hold (an RSA public key in 295 519 170 171 539, or a block
 * that is no ANSI block under the named ZPK, such as the fixed ones of the test mains) is derived from
 * the input's bytes.
 */
public class EsscStub implements Closeable {
	static final String OK = "000000", BAD_REQUEST = "-33001", NO_SERVICE = "-33002",
			BAD_CHECK_VALUE = "-33003", VERIFY_FAILED = "-33004", NO_KEY = "-33005";
	static final String BUILT_IN_ZMK = "9689D09A525C889F9689D09A525C889F";
	static final byte[] LMK = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
	static final String[] NODE_KEYS = {"zmk", "zpk", "zak"};

	final Map<String, byte[]> keys = new ConcurrentHashMap<>();
	final Set<String> deleted = ConcurrentHashMap.newKeySet();
	final Map<String, KeyPair> rsaKeys = new ConcurrentHashMap<>();
	volatile byte[] zmk = Hex.decode(BUILT_IN_ZMK);
	final SecureRandom random = new SecureRandom();
	final List<ServerSocket> servers = new ArrayList<>();
	final List<Thread> acceptors = new ArrayList<>();
	final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	boolean log;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("用法: java stubs.EsscStub 端口 [端口...]");
			System.exit(1);
		}
		int[] ports = Arrays.stream(args).mapToInt(Integer::parseInt).toArray();
		EsscStub stub = start(ports);
		stub.log = true;
		System.out.println("安全服务替身已启动: 127.0.0.1 端口 " + stub.servers.stream().map(ServerSocket::getLocalPort).toList());
		Thread.currentThread().join();
	}

	/** Listens on each port (0 = a free one) until close(). */
	public static EsscStub start(int... ports) throws IOException {
		EsscStub stub = new EsscStub();
		for (int port : ports) {
			ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			stub.servers.add(server);
			stub.acceptors.add(daemon(() -> stub.accept(server)));
		}
		return stub;
	}

	/** The first listening port. */
	public int port() {
		return servers.get(0).getLocalPort();
	}

	/** Stops listening (the port refuses connections when this returns) and drops the open connections. */
	public void close() throws IOException {
		for (ServerSocket server : servers) server.close();
		try {
			for (Thread t : acceptors) t.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket s : connections) s.close();
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	void accept(ServerSocket server) {
		try {
			while (true) {
				Socket s = server.accept();
				// the socket lives on until a blocked accept returns: one taken after close() is dropped
				if (server.isClosed()) {
					s.close();
					return;
				}
				connections.add(s);
				daemon(() -> serve(s));
			}
		} catch (IOException e) {
			// closed
		}
	}

	void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				out.write(answer(new String(body, ISO_8859_1)).getBytes(ISO_8859_1));
				out.flush();
			}
		} catch (IOException e) {
			// the client closed (SocketIO closes with a reset)
		} finally {
			connections.remove(s);
		}
	}

	/** The reply to one request (without its length). */
	String answer(String msg) {
		String head = (msg + "     ").substring(0, 5) + "0";
		String code = OK, fields = "000";
		try {
			fields = dispatch(new Request(msg));
		} catch (Refused e) {
			code = e.code;
		} catch (Exception e) {
			code = BAD_REQUEST;
		}
		if (log) System.out.println(head.substring(2, 5) + " " + code);
		return head + code + (code.equals(OK) ? fields : "000");
	}

	String dispatch(Request r) throws Exception {
		switch (r.service) {
		case "283": return storeKey(r, zmk, true);
		case "523": return storeKey(r, LMK, false);
		case "286": return storeKey(r, key(r.get(11)), false);
		case "281": return keyReply(keep(r.get(1), randomKey(16)), zmk);
		case "285": keep(r.get(1), randomKey(16)); return fields();
		case "282": return keyReply(key(r.get(1)), zmk);
		case "524": return keyReply(key(r.get(1)), LMK);
		case "288": return keyReply(key(r.get(1)), key(r.get(11)));
		case "302": return fields(22, mac(key(r.get(1)), r.get(21).getBytes(ISO_8859_1)));
		case "332": return verified(mac(key(r.get(1)), r.get(21).getBytes(ISO_8859_1)), r.get(22));
		case "310": return transPin(r, false);
		case "299": return transPin(r, true);
		case "433": return encryptPin(r);
		case "295": return pinByPk(r, true);
		case "519": return pinByPk(r, false);
		case "521": return r.fields.containsKey(36) ? genCharPin(r) : addNode(r);
		case "522": return deleteNode(r);
		case "703": return cryptData(r, true);
		case "704": return cryptData(r, false);
		case "170": case "171": return rsaPinToDes(r);
		case "539": r.get(207); return sha1(digits(r.get(38), 6));
		case "538": return sha1(r.get(31));
		case "212": return genRsa(r);
		case "134": return sign(r);
		case "135": return verify(r);
		case "525": return verified(mac(derivedKey(r, 41), Hex.decode(r.get(304))), r.get(313));
		case "526": case "529": return arpc(r);
		case "527": return fields(82, hex(crypt(derivedKey(r, 41), r.get(214), new byte[8], Hex.decode(r.get(81)), true)));
		case "528": return fields(22, mac(derivedKey(r, 426), Hex.decode(r.get(81))));
		case "501": return cvv(r);
		default: throw new Refused(NO_SERVICE);
		}
	}

	/** 283 523 286: 001 key name, 061 key value under the given key (hex), 051 check value; with zone set
	 * (283) a name ending "zmk" becomes the zone master key. */
	String storeKey(Request r, byte[] under, boolean zone) throws Refused {
		String name = r.get(1);
		byte[] key = ecb(under, Hex.decode(r.get(61)), false);
		if (!checkValue(key).startsWith(r.get(51).toUpperCase())) throw new Refused(BAD_CHECK_VALUE);
		keep(name, key);
		if (zone && name.endsWith("zmk")) zmk = key;
		return fields();
	}

	/** 281 282 524 288: the key's check value (051, 16 hex: 281 and 282 are read by position), then the key
	 * under the given key (061, hex). */
	static String keyReply(byte[] key, byte[] under) {
		return fields(51, checkValue(key), 61, hex(ecb(under, key, true)));
	}

	/** 332 525: the MAC or ARQC made here against the one given. */
	static String verified(String made, String given) throws Refused {
		if (!made.equalsIgnoreCase(given)) throw new Refused(VERIFY_FAILED);
		return fields();
	}

	/** 521 from gdHsmAPI: node 001's keys, new, of the lengths 071 072 073 (8, 16 or 24 bytes; 0 for none). */
	String addNode(Request r) throws Refused {
		for (int i = 0; i < 3; i++)
			if (!r.get(71 + i).matches("0|8|16|24")) throw new Refused(BAD_REQUEST);
		for (int i = 0; i < 3; i++) {
			int n = Integer.parseInt(r.get(71 + i));
			if (n > 0) keep(r.get(1) + "." + NODE_KEYS[i], randomKey(n));
		}
		return fields();
	}

	/** 522: deletes node 001's keys; a node none of whose keys is held is refused. */
	String deleteNode(Request r) throws Refused {
		String node = r.get(1);
		List<String> names = Arrays.stream(NODE_KEYS).map(t -> node + "." + t).toList();
		if (names.stream().noneMatch(keys::containsKey)) throw new Refused(NO_KEY);
		for (String name : names) {
			keys.remove(name);
			deleted.add(name);
		}
		return fields();
	}

	/** 310 / 299: PIN block 033 under ZPK 001 for account 041 into ZPK 002 for account 042 (034): 310 as an
	 * ANSI X9.8 block, 299 in the 48 format. */
	String transPin(Request r, boolean to48) throws Refused {
		String pin = pinOf(key(r.get(1)), r.get(33), r.get(41));
		byte[] target = key(r.get(2));
		return fields(34, to48 ? block48(target, pin, r.get(42)) : ansiBlock(target, pin, r.get(42)));
	}

	/** 433: PIN 031 for account 041 as an ANSI X9.8 block under key 001 (033). */
	String encryptPin(Request r) throws Refused {
		return fields(33, ansiBlock(key(r.get(1)), r.get(31), r.get(41)));
	}

	/** 295 / 519: a PIN under a bank's RSA public key (038), a key the stand-in does not hold: the PIN and the
	 * key variable are derived from the block's bytes. 295 gives the block under ZPK 001 in the 48 format (034)
	 * and the variable's length and hex (102, 103); 519 an ANSI X9.8 block (033), length and variable (104, 105). */
	String pinByPk(Request r, boolean jszx) throws Refused {
		r.get(100);
		String block = r.get(38), pin = digits(block, 6), variable = digits(block + r.get(1), 8);
		byte[] zpk = key(r.get(1));
		if (jszx)
			return fields(34, block48(zpk, pin, r.get(41)), 102, variable.length(), 103, hex(variable.getBytes(ISO_8859_1)));
		return fields(33, ansiBlock(zpk, pin, r.get(41)), 104, variable.length(), 105, variable);
	}

	/** 521 (036 PIN length, 003 PVK, 002 ZPK, 041 account): a random PIN of that many digits; its block under
	 * the ZPK (033: ANSI X9.8 up to 12 digits, longer ones in the 48 format) and its IBM 3624 offset (035). */
	String genCharPin(Request r) throws Refused {
		int n = Integer.parseInt(r.get(36));
		if (n < 4 || n > 20) throw new Refused(BAD_REQUEST);
		String acc = r.get(41);
		// natural PIN: the account's last 16 digits encrypted under the PVK (twice for 32 digits), decimalized
		byte[] v = Hex.decode(("0000000000000000" + acc).substring(acc.length()));
		byte[] pvk = key(r.get(3)), once = ecb(pvk, v, true);
		String natural = hex(once) + hex(ecb(pvk, once, true));
		StringBuilder pin = new StringBuilder(), offset = new StringBuilder();
		for (int i = 0; i < n; i++) {
			int d = random.nextInt(10), nat = Character.digit(natural.charAt(i), 16) % 10;
			pin.append(d);
			offset.append((d - nat + 10) % 10);
		}
		byte[] zpk = key(r.get(2));
		String block = n <= 12 ? ansiBlock(zpk, pin.toString(), acc) : block48(zpk, pin.toString(), acc);
		return fields(33, block, 35, offset);
	}

	/** 703 / 704: data 081 / 082 (binary) under key 001; 241 "0" ECB, "1" or "2" CBC with the IV 213 (hex).
	 * 703 fills the data with zeros to whole 8-byte blocks and answers 082, 704 takes whole blocks and answers 081. */
	String cryptData(Request r, boolean encrypt) throws Refused {
		byte[] data = r.get(encrypt ? 81 : 82).getBytes(ISO_8859_1);
		byte[] out = crypt(key(r.get(1)), r.get(241), Hex.decode(r.get(213)), data, encrypt);
		return fields(encrypt ? 82 : 81, new String(out, ISO_8859_1));
	}

	/** Encrypts (zeros filling the data to whole blocks) or decrypts: alg "0" ECB, "1" or "2" CBC with the IV. */
	static byte[] crypt(byte[] key, String alg, byte[] iv, byte[] data, boolean encrypt) throws Refused {
		if (!alg.matches("[012]")) throw new Refused(BAD_REQUEST);
		if (encrypt) data = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		return alg.equals("0") ? ecb(key, data, encrypt) : cbc(key, iv, data, encrypt);
	}

	/** The key 525-529 work under (see the top comment); the PAN in tag 041, or 426 for 528. */
	byte[] derivedKey(Request r, int panTag) throws Refused {
		String d = r.get(panTag) + String.format("%02d", Integer.parseInt(r.get(410)));
		byte[] atc = Hex.decode(r.get(303));
		if (!d.matches("[0-9]{3,21}") || atc.length != 2) throw new Refused(BAD_REQUEST);
		byte[] y = Hex.decode(("0000000000000000" + d).substring(d.length()));
		byte[] card = doubleKey(key(r.get(1)), y, xor(y, Hex.decode("FFFFFFFFFFFFFFFF")));
		byte[] f = {atc[0], atc[1], (byte) 0xF0, 0, 0, 0, 0, 0}, g = {atc[0], atc[1], 0x0F, 0, 0, 0, 0, 0};
		return doubleKey(card, f, g);
	}

	/** A 16-byte key: the two blocks encrypted under the key. */
	static byte[] doubleKey(byte[] key, byte[] left, byte[] right) {
		byte[] k = Arrays.copyOf(ecb(key, left, true), 16);
		System.arraycopy(ecb(key, right, true), 0, k, 8, 8);
		return k;
	}

	/** 526 / 529: the ARPC (314) of ARQC 313 and response code 315 by EMV method 1: the ARQC XORed with the
	 * response code, encrypted under the derived key. */
	String arpc(Request r) throws Refused {
		byte[] arqc = Hex.decode(r.get(313)), arc = Hex.decode(r.get(315));
		if (arqc.length != 8 || arc.length > 8) throw new Refused(BAD_REQUEST);
		return fields(314, hex(ecb(derivedKey(r, 41), xor(arqc, arc), true)));
	}

	/** 501: the CVV (071) of account 041, expiry 072 and service code 073 under key 001 (halves A and B): the
	 * digits zero-filled to two blocks; the first under A, XORed with the second, under A-B-A; of the result
	 * the decimal digits, then the letters A-F as 0-5; the first three. */
	String cvv(Request r) throws Refused {
		String d = r.get(41) + "|" + r.get(72) + "|" + r.get(73);
		if (!d.matches("[0-9]{1,19}\\|[0-9]{4}\\|[0-9]{3}")) throw new Refused(BAD_REQUEST);
		byte[] b = Hex.decode((d.replace("|", "") + "0".repeat(32)).substring(0, 32)), key = key(r.get(1));
		byte[] first = ecb(Arrays.copyOf(key, 8), Arrays.copyOf(b, 8), true);
		String h = hex(ecb(key, xor(first, Arrays.copyOfRange(b, 8, 16)), true));
		StringBuilder digits = new StringBuilder(h.replaceAll("[A-F]", ""));
		for (char c : h.replaceAll("[0-9]", "").toCharArray()) digits.append(c - 'A');
		return fields(71, digits.substring(0, 3));
	}

	/** 170 / 171: a PIN under RSA key 207 (038), derived from the block's bytes, as an ANSI X9.8 block under
	 * key 001 for account 041 (033). */
	String rsaPinToDes(Request r) throws Refused {
		r.get(207);
		return fields(33, ansiBlock(key(r.get(1)), digits(r.get(38), 6), r.get(41)));
	}

	/** 538: SHA-1 of the password 031 (hex, 091). 539 (207 RSA key id, 038 password under it) answers the
	 * same for the password it derives from the block's bytes. */
	String sha1(String password) throws Exception {
		return fields(91, hex(MessageDigest.getInstance("SHA-1").digest(password.getBytes(ISO_8859_1))));
	}

	/** 212: a new RSA key pair for id 207; the public key as X.509 DER in hex (061). */
	String genRsa(Request r) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024, random);
		KeyPair pair = g.generateKeyPair();
		rsaKeys.put(r.get(207), pair);
		return fields(61, hex(pair.getPublic().getEncoded()));
	}

	/** 134: PKCS#1 v1.5 signature (092) of 091 with the private key of id 207: binary for the 001 callers, in
	 * hex when the request has tag 214 (gdHsmAPI). */
	String sign(Request r) throws Exception {
		Signature s = Signature.getInstance("NONEwithRSA");
		s.initSign(rsaPair(r.get(207)).getPrivate());
		s.update(signed(r));
		byte[] sign = s.sign();
		return fields(92, r.fields.containsKey(214) ? hex(sign) : new String(sign, ISO_8859_1));
	}

	/** What 134 and 135 sign: 091, the DigestInfo the 001 callers make, or with tag 214 (gdHsmAPI) a bare SHA-1
	 * or MD5 hash, made a DigestInfo here. */
	static byte[] signed(Request r) throws Refused {
		byte[] d = r.get(91).getBytes(ISO_8859_1);
		if (!r.fields.containsKey(214)) return d;
		if (d.length != 20 && d.length != 16) throw new Refused(BAD_REQUEST);
		return Hex.decode((d.length == 20 ? "3021300906052B0E03021A05000414" : "3020300C06082A864886F70D020505000410") + hex(d));
	}

	/** 135: checks signature 092 of 091 with public key 061 (X.509 DER); both given binary or as hex text. */
	String verify(Request r) throws Exception {
		Signature s = Signature.getInstance("NONEwithRSA");
		s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(binary(r.get(61)))));
		s.update(signed(r));
		boolean ok;
		try {
			ok = s.verify(binary(r.get(92)));
		} catch (SignatureException e) {
			ok = false;
		}
		if (!ok) throw new Refused(VERIFY_FAILED);
		return fields();
	}

	byte[] key(String name) throws Refused {
		if (deleted.contains(name)) throw new Refused(NO_KEY);
		return keys.computeIfAbsent(name, n -> Arrays.copyOf(sha256(n), 16));
	}

	/** Keeps the key under the name (a deleted name is used again) and returns it. */
	byte[] keep(String name, byte[] key) {
		deleted.remove(name);
		keys.put(name, key);
		return key;
	}

	byte[] randomKey(int length) {
		byte[] key = new byte[length];
		random.nextBytes(key);
		return key;
	}

	KeyPair rsaPair(String id) {
		return rsaKeys.computeIfAbsent(id, n -> {
			try {
				SecureRandom seeded = SecureRandom.getInstance("SHA1PRNG");
				seeded.setSeed(n.getBytes(UTF_8));
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(1024, seeded);
				return g.generateKeyPair();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The PIN of an ANSI X9.8 (ISO 9564 format 0) block. A block that is none under this key was made under
	 * a key the stand-in does not hold (e.g. the fixed blocks of the test mains): its PIN is derived from its bytes. */
	static String pinOf(byte[] key, String block, String acc) throws Refused {
		if (block.length() != 16) throw new Refused(BAD_REQUEST);
		String f = hex(xor(ecb(key, Hex.decode(block), false), pan(acc)));
		int n = Character.digit(f.charAt(1), 16);
		if (f.charAt(0) == '0' && n >= 4 && n <= 12 && f.substring(2, 2 + n).matches("[0-9]+")
				&& f.substring(2 + n).matches("F*"))
			return f.substring(2, 2 + n);
		return digits(block, 6);
	}

	static String ansiBlock(byte[] key, String pin, String acc) throws Refused {
		if (!pin.matches("[0-9]{4,12}")) throw new Refused(BAD_REQUEST);
		String f = ("0" + Integer.toHexString(pin.length()).toUpperCase() + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		return hex(ecb(key, xor(Hex.decode(f), pan(acc)), true));
	}

	/** The 48 format: 24 bytes (PIN length, the PIN's characters, 0xFF filling), the first 8 XORed with the
	 * ANSI X9.8 account field, encrypted under the key (CBC, zero IV): 48 hex characters. */
	static String block48(byte[] key, String pin, String acc) throws Refused {
		byte[] b = new byte[24];
		Arrays.fill(b, (byte) 0xFF);
		b[0] = (byte) pin.length();
		System.arraycopy(pin.getBytes(ISO_8859_1), 0, b, 1, pin.length());
		return hex(cbc(key, new byte[8], xor(b, pan(acc)), true));
	}

	/** The ANSI X9.8 account field: "0000" and the 12 digits before the check digit (shorter ones zero-filled). */
	static byte[] pan(String acc) throws Refused {
		if (!acc.matches("[0-9]{1,19}")) throw new Refused(BAD_REQUEST);
		int n = acc.length();
		return Hex.decode("0000" + (n > 12 ? acc.substring(n - 13, n - 1) : "000000000000".substring(n) + acc));
	}

	/** n decimal digits derived from the SHA-256 of the text. */
	static String digits(String text, int n) {
		byte[] h = sha256(text);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append((h[i] & 0xFF) % 10);
		return b.toString();
	}

	/** 302 332 525 528: 3DES (DES for a single-length key) CBC-MAC, zero IV, zeros filling the last block. */
	static String mac(byte[] key, byte[] data) {
		byte[] c = cbc(key, new byte[8], Arrays.copyOf(data, (data.length + 7) / 8 * 8), true);
		return hex(Arrays.copyOfRange(c, c.length - 8, c.length));
	}

	static String checkValue(byte[] key) {
		return hex(ecb(key, new byte[8], true));
	}

	static byte[] ecb(byte[] key, byte[] data, boolean encrypt) {
		BlockCipher c = key.length == 8 ? new DESEngine() : new DESedeEngine();
		c.init(encrypt, new KeyParameter(key));
		return blocks(c, data);
	}

	static byte[] cbc(byte[] key, byte[] iv, byte[] data, boolean encrypt) {
		BlockCipher c = CBCBlockCipher.newInstance(key.length == 8 ? new DESEngine() : new DESedeEngine());
		c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		return blocks(c, data);
	}

	static byte[] blocks(BlockCipher c, byte[] data) {
		if (data.length % 8 != 0) throw new IllegalArgumentException("数据长度错");
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 8) c.processBlock(data, i, out, i);
		return out;
	}

	static byte[] xor(byte[] a, byte[] b) {
		byte[] out = a.clone();
		for (int i = 0; i < b.length; i++) out[i] ^= b[i];
		return out;
	}

	static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}

	/** A value sent either as hex text or as its bytes. */
	static byte[] binary(String v) {
		return v.matches("([0-9A-Fa-f]{2})+") ? Hex.decode(v) : v.getBytes(ISO_8859_1);
	}

	/** The reply's field count and fields from tag/value pairs. */
	static String fields(Object... tagsAndValues) {
		StringBuilder b = new StringBuilder(String.format("%03d", tagsAndValues.length / 2));
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			String v = String.valueOf(tagsAndValues[i + 1]);
			b.append(String.format("%03d%04d", tagsAndValues[i], v.length())).append(v);
		}
		return b.toString();
	}

	/** A parsed request: the service code and the fields by tag. */
	static class Request {
		final String service;
		final Map<Integer, String> fields = new HashMap<>();

		Request(String msg) throws Refused {
			if (msg.length() < 9 || msg.charAt(5) != '1') throw new Refused(BAD_REQUEST);
			service = msg.substring(2, 5);
			int count = Integer.parseInt(msg.substring(6, 9)), pos = 9;
			for (int i = 0; i < count; i++) {
				int tag = Integer.parseInt(msg.substring(pos, pos + 3));
				int len = Integer.parseInt(msg.substring(pos + 3, pos + 7));
				fields.put(tag, msg.substring(pos + 7, pos + 7 + len));
				pos += 7 + len;
			}
			if (pos != msg.length()) throw new Refused(BAD_REQUEST);
		}

		/** The field's value; a missing or empty field is a bad request. */
		String get(int tag) throws Refused {
			String v = fields.get(tag);
			if (v == null || v.isEmpty()) throw new Refused(BAD_REQUEST);
			return v;
		}
	}

	/** A refused request and its negative response code. */
	static class Refused extends Exception {
		final String code;

		Refused(String code) {
			super(code, null, false, false);
			this.code = code;
		}
	}
}
