package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Hex;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * Stand-in for the hardware security module (HSM) that com.dalrevex.hsmapi.UnionAPI (003) talks to,
 * which these machines don't have. It is set up as an HSM is: the port, the message-header length
 * and whether each message carries a 2-byte big-endian length. A request is [length] header command
 * fields; the reply is [length] the same header, the reply code (the command's last character plus
 * one), a 2-digit error code ("00" when it worked) and the outputs. Every answer is computed from the
 * request: keys are random, kept in the store at index 0000-03E8 and travel encrypted under a fixed
 * master key (MK); "FFFF" in place of an index means the key value under MK follows in the request.
 * 3DES for the DES commands, SM4 standing in for SM1. "Printing" writes to {@link #printer}.
 * A connection takes any number of requests (long connection) until the client closes it.
 */
public class HsmStub implements Closeable {
	public static final int DEFAULT_PORT = 8018;

	// Error codes
	static final String OK = "00";
	static final String ERR_CHECK = "01";		// check value or MAC does not match
	static final String ERR_KEY_LEN = "04";		// key length code or key value length wrong
	static final String ERR_KEY_TYPE = "05";	// DES key used as SM1 key or the other way round
	static final String ERR_FIELD = "15";		// request field missing, too long or not parsable
	static final String ERR_AUTH = "17";		// not authorised (0002 first)
	static final String ERR_INDEX = "33";		// index not 0000-03E8
	static final String ERR_NO_KEY = "34";		// no key at that index
	static final String ERR_FORMAT = "41";		// no print format kept (0062 first)
	static final String ERR_CMD = "68";			// command not supported

	private static final byte[] MK = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
	private static final int MAX_INDEX = 0x3E8;

	private final ServerSocket server;
	private final int lenOfHeader;
	private final boolean withLength;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private final Key[] store = new Key[MAX_INDEX + 1];
	private final Map<Character, String> formats = new HashMap<>();
	private boolean authorised;
	/** Where the stand-in "prints" key components and PIN letters. */
	public volatile PrintStream printer = System.out;

	private record Key(boolean sm, byte[] val) {}

	/** A request code the stand-in answers with an error code instead of outputs. */
	static final class Err extends RuntimeException {
		final String code;

		Err(String code) {
			super(code, null, false, false);
			this.code = code;
		}
	}

	/** Reads the fields of one request in order. */
	static final class Req {
		private final String s;
		private int pos;

		Req(String s, int pos) {
			this.s = s;
			this.pos = pos;
		}

		String take(int n) {
			if (n < 0 || pos + n > s.length())
				throw new Err(ERR_FIELD);
			return s.substring(pos, pos += n);
		}

		int num(int n) {
			return Integer.parseInt(digits(take(n), "[0-9]+"));
		}

		int hex(int n) {
			return Integer.parseInt(digits(take(n), "[0-9A-Fa-f]+"), 16);
		}

		String rest() {
			return take(s.length() - pos);
		}

		void end() {
			if (pos != s.length())
				throw new Err(ERR_FIELD);
		}

		private static String digits(String v, String regex) {
			if (!v.matches(regex))
				throw new Err(ERR_FIELD);
			return v;
		}
	}

	private HsmStub(int port, int lenOfHeader, boolean withLength) throws IOException {
		this.server = new ServerSocket(port);
		this.lenOfHeader = lenOfHeader;
		this.withLength = withLength;
	}

	/** Starts listening (port 0 picks a free port) and answers in a background thread. */
	public static HsmStub start(int port, int lenOfHeader, boolean withLength) throws IOException {
		HsmStub hsm = new HsmStub(port, lenOfHeader, withLength);
		new Thread(hsm::accept, "HsmStub-" + hsm.port()).start();
		return hsm;
	}

	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Socket s : open)
			try {
				s.close();
			} catch (IOException e) {
			}
	}

	/** Settings: port (8018), message-header length (0), 2-byte length: 0 yes, -1 no (-1). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		int header = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		boolean withLength = args.length > 2 && Integer.parseInt(args[2]) == 0;
		HsmStub hsm = start(port, header, withLength);
		System.out.println("HSM stand-in on port " + hsm.port() + ", message header " + header
				+ ", 2-byte length " + (withLength ? "yes" : "no"));
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				open.add(s);
				Thread t = new Thread(() -> serve(s));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String msg;
			while ((msg = read(in)) != null) {
				String head = msg.substring(0, Math.min(lenOfHeader, msg.length()));
				// UnionAPI reads a reply with one read, so each goes out in one write.
				String reply = handle(msg.substring(head.length()));
				out.write(frame(head + reply));
				out.flush();
				printed(out, head, reply);
			}
		} catch (IOException e) {
		} finally {
			open.remove(s);
		}
	}

	private String read(InputStream in) throws IOException {
		byte[] b;
		if (withLength) {
			int hi = in.read(), lo = in.read();
			if (lo < 0)
				return null;
			b = in.readNBytes(hi << 8 | lo);
		} else {
			byte[] buf = new byte[8192];
			int n = in.read(buf);
			if (n < 0)
				return null;
			b = Arrays.copyOf(buf, n);
		}
		return new String(b, ISO_8859_1);
	}

	private byte[] frame(String reply) {
		byte[] b = reply.getBytes(ISO_8859_1);
		if (!withLength)
			return b;
		byte[] f = new byte[b.length + 2];
		f[0] = (byte) (b.length >> 8);
		f[1] = (byte) b.length;
		System.arraycopy(b, 0, f, 2, b.length);
		return f;
	}

	/** Answers one request (command code and fields, no header): reply code, error code, outputs. */
	synchronized String handle(String msg) {
		if (msg.length() < 4)
			return msg + ERR_CMD;
		String cmd = msg.substring(0, 4);
		String code = cmd.substring(0, 3) + (char) (cmd.charAt(3) + 1);
		try {
			return code + OK + answer(cmd, new Req(msg, 4));
		} catch (Err e) {
			return code + e.code;
		} catch (RuntimeException e) {
			return code + ERR_FIELD;
		}
	}

	private String answer(String cmd, Req r) {
		return switch (cmd) {
			case "0000" -> info(r);
			case "0002" -> authorise(r, true);
			case "0004" -> authorise(r, false);
			case "0090" -> genKey(r, false);
			case "S090" -> genKey(r, true);
			case "0060" -> printKey(r, false);
			case "S060" -> printKey(r, true);
			case "0018" -> translateKey(r, false);
			case "S018" -> translateKey(r, true);
			case "0016" -> readKey(r, false);
			case "S016" -> readKey(r, true);
			case "0014" -> storeKey(r, false);
			case "S014" -> storeKey(r, true);
			case "0062" -> storePrintFormat(r);
			case "A050" -> cryptData(r, false);
			case "S050" -> cryptData(r, true);
			case "0030" -> dataMac(r, false, false);
			case "S030" -> dataMac(r, true, false);
			case "0032" -> dataMac(r, false, true);
			case "S032" -> dataMac(r, true, true);
			case "0020" -> encryptPin(r, false);
			case "S020" -> encryptPin(r, true);
			case "0024" -> decryptPin(r, false);
			case "S024" -> decryptPin(r, true);
			case "00PE" -> printPin(r, false);
			case "S0PE" -> printPin(r, true);
			case "0064" -> disperseKey(r, false);
			case "S064" -> disperseKey(r, true);
			case "B010" -> pbocMac(r, false);
			case "B012" -> pbocMac(r, true);
			case "00EO" -> pkMac(r);
			case "00GK" -> outputKey(r, false);
			case "S0GK" -> outputKey(r, true);
			case "00U1" -> handleData(r, false);
			case "S0U1" -> handleData(r, true);
			case "00U2" -> safeMsg(r, false);
			case "S0U2" -> safeMsg(r, true);
			case "00U3" -> macU3(r, false);
			case "S0U3" -> macU3(r, true);
			default -> throw new Err(ERR_CMD);
		};
	}

	// ---- commands ----

	private String info(Req r) {
		r.end();
		int keys = 0;
		for (Key k : store)
			if (k != null)
				keys++;
		return "HSM stand-in, 3DES and SM4 for SM1, message header " + lenOfHeader + ", 2-byte length "
				+ (withLength ? "yes" : "no") + ", keys stored " + keys + ", authorised " + (authorised ? "yes" : "no");
	}

	private String authorise(Req r, boolean on) {
		r.end();
		authorised = on;
		return "";
	}

	/** 0090/S090: length code, index (FFFF: don't keep). Out: key under MK, check value. */
	private String genKey(Req r, boolean sm) {
		int len = keyLen(r, sm);
		String idx = r.take(4);
		r.end();
		byte[] key = newKey(sm, len);
		save(idx, sm, key);
		return toMK(sm, key) + check(sm, key);
	}

	/** 0060/S060: length code, number of components (1 digit, 2-9), key name. Prints the components. */
	private String printKey(Req r, boolean sm) {
		int len = keyLen(r, sm);
		int n = r.num(1);
		String name = r.rest();
		if (n < 2)
			throw new Err(ERR_FIELD);
		if (!authorised)
			throw new Err(ERR_AUTH);
		String format = format('K');
		byte[] key = newKey(sm, len), last = key;
		for (int i = 1; i <= n; i++) {
			byte[] part = last;
			if (i < n) {
				part = newKey(sm, len);
				last = xor(last, part);
			}
			print(format, name, String.valueOf(i), hex(part), check(sm, part));
		}
		return toMK(sm, key) + check(sm, key);
	}

	/**
	 * 0018/S018: mode 01 (MK to KEK), 02 (KEK to MK) or 03 (KEK1 to KEK2), source KEK (02, 03), target
	 * KEK (01, 03), length code and key, Y + check value or N. Out: key under the target, check value.
	 */
	private String translateKey(Req r, boolean sm) {
		String mode = r.take(2);
		if (!mode.matches("0[123]"))
			throw new Err(ERR_FIELD);
		byte[] from = "01".equals(mode) ? MK : keyOf(r, sm);
		byte[] to = "02".equals(mode) ? MK : keyOf(r, sm);
		byte[] key = ecb(sm, false, from, unhex(r.take(keyLen(r, sm) * 2)));
		String flag = r.take(1);
		if ("Y".equalsIgnoreCase(flag))
			checkIs(r.take(16), sm, key);
		else if (!"N".equalsIgnoreCase(flag))
			throw new Err(ERR_FIELD);
		r.end();
		return hex(ecb(sm, true, to, key)) + check(sm, key);
	}

	/** 0016/S016: index. Out: length code, key under MK, check value. */
	private String readKey(Req r, boolean sm) {
		Key k = stored(r.take(4), sm);
		r.end();
		return String.format("%02d", k.val.length / 8) + toMK(sm, k.val) + check(sm, k.val);
	}

	/** 0014/S014: length code, key under MK, check value, index (the last 4 characters). */
	private String storeKey(Req r, boolean sm) {
		byte[] key = fromMK(sm, r.take(keyLen(r, sm) * 2));
		String rest = r.rest();
		if (rest.length() < 4)
			throw new Err(ERR_FIELD);
		String idx = rest.substring(rest.length() - 4);
		index(idx);
		checkIs(rest.substring(0, rest.length() - 4), sm, key);
		save(idx, sm, key);
		return "";
	}

	/** 0062: type (K key components, P PIN letter), length (4 hex), format. */
	private String storePrintFormat(Req r) {
		char type = r.take(1).charAt(0);
		String format = r.take(r.hex(4));
		r.end();
		if (type != 'K' && type != 'P')
			throw new Err(ERR_FIELD);
		formats.put(type, format);
		return "";
	}

	/**
	 * A050/S050: algorithm (00, 01 ECB; any other CBC from the initial vector), 1 encrypt or 0
	 * decrypt, key, initial vector (CBC only, one block), data length (4 hex, bytes), data.
	 * Out: length (4 hex), data.
	 */
	private String cryptData(Req r, boolean sm) {
		boolean ecb = r.take(2).matches("0[01]");
		String mode = r.take(1);
		if (!mode.matches("[01]"))
			throw new Err(ERR_FIELD);
		byte[] key = keyOf(r, sm);
		byte[] iv = ecb ? null : unhex(r.take(block(sm) * 2));
		byte[] data = unhex(r.take(r.hex(4) * 2));
		r.end();
		byte[] out = ecb ? ecb(sm, "1".equals(mode), key, data) : cbc(sm, "1".equals(mode), key, iv, data);
		return String.format("%04X", out.length) + hex(out);
	}

	/**
	 * 0030/S030 and 0032/S032: algorithm (01: {@link #mac} algorithm 1 over the data, padding 0),
	 * key, initial vector (one block), for 0032/S032 the MAC length (2 digits, bytes) and MAC, data
	 * length (4 digits, bytes), data. Out: the MAC (0030/S030); 0032/S032 refuse a MAC that isn't
	 * the leftmost bytes of it.
	 */
	private String dataMac(Req r, boolean sm, boolean verify) {
		if (!"01".equals(r.take(2)))
			throw new Err(ERR_FIELD);
		byte[] key = keyOf(r, sm);
		byte[] iv = unhex(r.take(block(sm) * 2));
		String given = verify ? r.take(r.num(2) * 2) : null;
		byte[] data = unhex(r.take(r.num(4) * 2));
		r.end();
		if (data.length == 0)
			throw new Err(ERR_FIELD);
		String mac = hex(mac(sm, '1', key, iv, pad(data, block(sm), '0')));
		if (!verify)
			return mac;
		if (given.isEmpty() || given.length() > mac.length())
			throw new Err(ERR_FIELD);
		macIs(given, mac.substring(0, given.length()));
		return "";
	}

	/**
	 * 0020/S020: key, PIN block format (01), clear PIN (12, padded with F), account (12 digits).
	 * Out: the PIN block under the key.
	 */
	private String encryptPin(Req r, boolean sm) {
		byte[] key = keyOf(r, sm);
		String format = r.take(2), pin = r.take(12).replaceFirst("F+$", ""), acc = r.take(12);
		r.end();
		if (!pin.matches("[0-9]{4,12}"))
			throw new Err(ERR_FIELD);
		String field = String.format("0%X%s", pin.length(), pin);
		field += "F".repeat(block(sm) * 2 - field.length());
		return hex(ecb(sm, true, key, xor(unhex(field), account(sm, format, acc))));
	}

	/** 0024/S024: key, PIN block format (01), PIN block, account. Out: the PIN padded with F to 16. */
	private String decryptPin(Req r, boolean sm) {
		byte[] key = keyOf(r, sm);
		String format = r.take(2), block = r.take(block(sm) * 2), acc = r.take(12);
		r.end();
		return (clearPin(sm, key, format, block, acc) + "F".repeat(16)).substring(0, 16);
	}

	/**
	 * 00PE/S0PE: format type (P, as kept by 0062), key, account (12 digits), PIN block, PIN block
	 * format (01), print fields each ended by ";". Prints the letter: %0 becomes the PIN, %1 %2 ...
	 * the print fields. The serve loop then sends the second reply, see {@link #printed}.
	 */
	private String printPin(Req r, boolean sm) {
		char type = r.take(1).charAt(0);
		byte[] key = keyOf(r, sm);
		String acc = r.take(12), block = r.take(block(sm) * 2), format = r.take(2), fields = r.rest();
		if (!fields.isEmpty() && !fields.endsWith(";"))
			throw new Err(ERR_FIELD);
		String pin = clearPin(sm, key, format, block, acc), letter = format(type).replace("%0", pin);
		print(letter, fields.isEmpty() ? new String[0] : fields.substring(0, fields.length() - 1).split(";", -1));
		return "";
	}

	/** After 00PF/S0PF 00 the letter is printed: the second reply 00PZ/S0PZ goes out on its own. */
	private void printed(OutputStream out, String head, String reply) throws IOException {
		if (!reply.matches("[0S]0PF00"))
			return;
		try {
			Thread.sleep(100);	// so the client reads the first reply before this one arrives
		} catch (InterruptedException e) {
			return;
		}
		out.write(frame(head + reply.substring(0, 3) + "Z" + OK));
		out.flush();
	}

	/**
	 * 0064/S064: root key, number of dispersals (2 digits, 01-99), dispersal data (16 hex each), see
	 * {@link #disperse}. Out: the derived key (16 bytes) under MK, check value.
	 */
	private String disperseKey(Req r, boolean sm) {
		byte[] key = keyOf(r, sm);
		int n = r.num(2);
		if (n < 1)
			throw new Err(ERR_FIELD);
		key = disperse(key, sm, r.take(16 * n));
		r.end();
		return toMK(sm, key) + check(sm, key);
	}

	/** ANSI X9.8 (format 01) widened to the block: the account field, zeros and the 12 digits. */
	static byte[] account(boolean sm, String format, String acc) {
		if (!"01".equals(format) || !acc.matches("[0-9]{12}"))
			throw new Err(ERR_FIELD);
		return unhex("0".repeat(block(sm) * 2 - 12) + acc);
	}

	/** The clear PIN in a PIN block under the key: 0, PIN length, PIN, F padding XOR the account field. */
	static String clearPin(boolean sm, byte[] key, String format, String block, String acc) {
		String f = hex(xor(ecb(sm, false, key, unhex(block)), account(sm, format, acc)));
		int n = Character.digit(f.charAt(1), 16);
		if (n < 4 || n > 12 || !f.matches("0.[0-9]{" + n + "}F+"))
			throw new Err(ERR_FIELD);
		return f.substring(2, 2 + n);
	}

	/**
	 * B010 (make) / B012 (check) a PBOC MAC: key, padding (1 character, see {@link #pad}), MAC
	 * algorithm (1 character, see {@link #mac}), [B010: MAC length in bytes, 4 hex], dispersal count
	 * (4 digits) and data (16 per count), [B012: MAC length in bytes, 4 hex, and the MAC], data length
	 * in bytes (4 hex), IV (16), data. The MAC is made under the dispersed key. Out (B010): the MAC.
	 */
	private String pbocMac(Req r, boolean verify) {
		byte[] key = keyOf(r, false);
		char fill = r.take(1).charAt(0), algo = r.take(1).charAt(0);
		int n = verify ? 0 : r.hex(4);
		key = disperse(key, false, r.take(16 * r.num(4)));
		String given = verify ? r.take(2 * (n = r.hex(4))) : null;
		int len = r.hex(4);
		byte[] iv = unhex(r.take(16)), data = unhex(r.take(2 * len));
		r.end();
		if (n < 1 || n > 8)
			throw new Err(ERR_FIELD);
		String mac = hex(mac(false, algo, key, iv, pad(data, 8, fill))).substring(0, 2 * n);
		if (verify)
			macIs(given, mac);
		return verify ? "" : mac;
	}

	/** 00EO: "01" (an RSA public key follows), the DER of modulus and exponent in hex. Out: its MAC. */
	private String pkMac(Req r) {
		if (!"01".equals(r.take(2)))
			throw new Err(ERR_FIELD);
		return pkMac(r.rest());
	}

	/** The MAC under MK of a public key (hex DER, checked): algorithm 1, padding 1, 16 hex. */
	static String pkMac(String pk) {
		rsaKey(pk);
		return hex(mac(false, '1', MK, new byte[8], pad(unhex(pk), 8, '1')));
	}

	static RSAPublicKey rsaKey(String pk) {
		return RSAPublicKey.getInstance(unhex(pk));
	}

	/**
	 * 00GK/S0GK: key block format (0: IV and key, 1: IV, key and check value), padding (0: none,
	 * block right-aligned in zeros, 1: PKCS#1 v1.5), key, its check value, MAC length (2 digits,
	 * 08-16), that many characters of the public key's MAC (00EO), public key. Out: the IV (random,
	 * heads the block), cipher text length (4 digits), block length (4 bytes in hex, least significant
	 * first), the block encrypted under the public key.
	 */
	private String outputKey(Req r, boolean sm) {
		char format = r.take(1).charAt(0), fill = r.take(1).charAt(0);
		byte[] key = keyOf(r, sm);
		checkIs(r.take(16), sm, key);
		int n = r.num(2);
		if (n < 8 || n > 16 || format != '0' && format != '1' || fill != '0' && fill != '1')
			throw new Err(ERR_FIELD);
		String mac = r.take(n), pk = r.rest();
		macIs(mac, pkMac(pk).substring(0, n));
		RSAPublicKey pub = rsaKey(pk);
		if (pub.getModulus().bitLength() > 2048)	// the reply must fit UnionAPI's 1024-byte buffer
			throw new Err(ERR_KEY_LEN);
		byte[] iv = new byte[8];
		random.nextBytes(iv);
		byte[] block = org.bouncycastle.util.Arrays.concatenate(iv, key, format == '1' ? unhex(check(sm, key)) : new byte[0]);
		AsymmetricBlockCipher rsa = fill == '1' ? new PKCS1Encoding(new RSAEngine()) : new RSAEngine();
		rsa.init(true, new ParametersWithRandom(new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent()), random));
		try {
			byte[] c = rsa.processBlock(block, 0, block.length);
			return hex(iv) + String.format("%04d%08X", c.length, Integer.reverseBytes(block.length)) + hex(c);
		} catch (InvalidCipherTextException e) {
			throw new Err(ERR_FIELD);
		}
	}

	/**
	 * 00U1/S0U1: mode (0 encrypt, 1 decrypt, 6 and 7 the same under the process key), ID (0: CBC with
	 * a zero IV, 1: ECB), dispersed key, process data (16, modes 6 and 7), padding (removed again on
	 * decrypting), data length in bytes (3 digits), data. Out: length in bytes (3 digits), data.
	 */
	private String handleData(Req r, boolean sm) {
		char mode = r.take(1).charAt(0), id = r.take(1).charAt(0);
		if ("0167".indexOf(mode) < 0 || id != '0' && id != '1')
			throw new Err(ERR_FIELD);
		byte[] key = dispersedKey(r, sm);
		if (mode >= '6')
			key = disperse(key, sm, r.take(16));
		char fill = r.take(1).charAt(0);
		byte[] data = unhex(r.take(2 * r.num(3)));
		r.end();
		boolean encrypt = mode == '0' || mode == '6';
		int b = block(sm);
		if (encrypt)
			data = pad(data, b, fill);
		byte[] out = id == '1' ? ecb(sm, encrypt, key, data) : cbc(sm, encrypt, key, new byte[b], data);
		if (!encrypt)
			out = unpad(out, fill);
		return String.format("%03d", out.length) + hex(out);
	}

	/**
	 * 00U2/S0U2 secure message: padding of the clear text (safe mode), MAC (0 none, 1 a MAC), ID (0:
	 * CBC with the IV given, 1: ECB, 2: CBC with a zero IV and fill data, 3: ECB and fill data),
	 * dispersed root key, dispersed protected key, process key Y (16 process data disperse the root
	 * key once more) or N, [IV: ID 0], [fill length in bytes (4 hex), fill data, its byte offset in
	 * the protected key (4 hex): ID 2 and 3], [MAC IV, MAC data length in bytes (4 hex), MAC data,
	 * byte offset where the cipher text goes into it (4 hex): MAC 1]. The clear text is the protected
	 * key with the fill data, encrypted under the root key; the MAC (algorithm 1, padding 1, root key)
	 * is over the MAC data holding the cipher text. Out: [MAC, 16], length in bytes (4 hex), cipher text.
	 */
	private String safeMsg(Req r, boolean sm) {
		char fill = r.take(1).charAt(0), withMac = r.take(1).charAt(0), id = r.take(1).charAt(0);
		if (id < '0' || id > '3' || withMac != '0' && withMac != '1')
			throw new Err(ERR_FIELD);
		byte[] key = dispersedKey(r, sm), clear = dispersedKey(r, sm);
		String process = r.take(1);
		if ("Y".equals(process))
			key = disperse(key, sm, r.take(16));
		else if (!"N".equals(process))
			throw new Err(ERR_FIELD);
		int b = block(sm);
		byte[] iv = id == '0' ? unhex(r.take(2 * b)) : new byte[b];
		if (id >= '2') {
			byte[] add = unhex(r.take(2 * r.hex(4)));
			clear = insert(clear, r.hex(4), add);
		}
		clear = pad(clear, b, fill);
		byte[] c = id % 2 == 1 ? ecb(sm, true, key, clear) : cbc(sm, true, key, iv, clear);
		String out = String.format("%04X", c.length) + hex(c);
		if (withMac == '0') {
			r.end();
			return out;
		}
		byte[] macIv = unhex(r.take(2 * b)), macData = unhex(r.take(2 * r.hex(4)));
		macData = insert(macData, r.hex(4), c);
		r.end();
		return hex(mac(sm, '1', key, macIv, pad(macData, b, '1'))).substring(0, 16) + out;
	}

	/**
	 * 00U3/S0U3: mode (1 make, 2 and 3 check), ID (0: the dispersed key, 1: also the process key, 2
	 * and 3: the same with MAC algorithm 2), dispersed key, process data (16, ID 1 and 3), padding,
	 * IV, data length in bytes (3 digits), data, MAC length in units of 8 hex characters (1 digit),
	 * [the MAC: modes 2 and 3]. Out (mode 1): the MAC.
	 */
	private String macU3(Req r, boolean sm) {
		char mode = r.take(1).charAt(0), id = r.take(1).charAt(0);
		if (mode < '1' || mode > '3' || id < '0' || id > '3')
			throw new Err(ERR_FIELD);
		byte[] key = dispersedKey(r, sm);
		if (id == '1' || id == '3')
			key = disperse(key, sm, r.take(16));
		char fill = r.take(1).charAt(0);
		int b = block(sm);
		byte[] iv = unhex(r.take(2 * b)), data = unhex(r.take(2 * r.num(3)));
		int n = 8 * r.num(1);
		String mac = hex(mac(sm, id < '2' ? '1' : '2', key, iv, pad(data, b, fill)));
		if (n < 8 || n > mac.length())
			throw new Err(ERR_FIELD);
		mac = mac.substring(0, n);
		String given = mode == '1' ? mac : r.take(n);
		r.end();
		macIs(given, mac);
		return mode == '1' ? mac : "";
	}

	/** A key field, a dispersal count (1 digit, 0-3) and the dispersal data: the dispersed key. */
	byte[] dispersedKey(Req r, boolean sm) {
		byte[] key = keyOf(r, sm);
		int n = r.num(1);
		if (n > 3)
			throw new Err(ERR_FIELD);
		return disperse(key, sm, r.take(16 * n));
	}

	// ---- key store, keys under MK, check values ----

	/** The key length code of the request (01, 02, 03; SM1 keys only 02), in bytes. */
	int keyLen(Req r, boolean sm) {
		int code = r.num(2);
		if (code < 1 || code > 3 || sm && code != 2)
			throw new Err(ERR_KEY_LEN);
		return code * 8;
	}

	static int index(String idx) {
		if (!idx.matches("[0-9A-F]{4}") || Integer.parseInt(idx, 16) > MAX_INDEX)
			throw new Err(ERR_INDEX);
		return Integer.parseInt(idx, 16);
	}

	/** Keeps the key at the index; FFFF keeps nothing. */
	void save(String idx, boolean sm, byte[] key) {
		if (!"FFFF".equals(idx))
			store[index(idx)] = new Key(sm, key);
	}

	Key stored(String idx, boolean sm) {
		Key k = store[index(idx)];
		if (k == null)
			throw new Err(ERR_NO_KEY);
		if (k.sm != sm)
			throw new Err(ERR_KEY_TYPE);
		return k;
	}

	/** A key field: an index, or FFFF, length code and the key under MK. Gives the clear key. */
	byte[] keyOf(Req r, boolean sm) {
		String idx = r.take(4);
		if (!"FFFF".equals(idx))
			return stored(idx, sm).val;
		return fromMK(sm, r.take(keyLen(r, sm) * 2));
	}

	byte[] newKey(boolean sm, int len) {
		byte[] key = new byte[len];
		random.nextBytes(key);
		if (!sm)
			DESedeParameters.setOddParity(key);
		return key;
	}

	static byte[] fromMK(boolean sm, String keyByMK) {
		return ecb(sm, false, MK, unhex(keyByMK));
	}

	static String toMK(boolean sm, byte[] key) {
		return hex(ecb(sm, true, MK, key));
	}

	/** The key encrypting zeros, 16 hex characters. */
	static String check(boolean sm, byte[] key) {
		return hex(ecb(sm, true, key, new byte[block(sm)])).substring(0, 16);
	}

	static void checkIs(String given, boolean sm, byte[] key) {
		macIs(given, check(sm, key));
	}

	/** The MAC (or check value) in the request against the one computed. */
	static void macIs(String given, String mac) {
		if (!given.equalsIgnoreCase(mac))
			throw new Err(ERR_CHECK);
	}

	// ---- ciphers ----

	/** The block cipher for a key: SM4 (16-byte keys) or DES/3DES (8, 16 or 24 bytes). */
	static BlockCipher cipher(boolean sm, boolean encrypt, byte[] key) {
		if (sm ? key.length != 16 : key.length != 8 && key.length != 16 && key.length != 24)
			throw new Err(ERR_KEY_LEN);
		BlockCipher c = sm ? new SM4Engine() : new DESedeEngine();
		c.init(encrypt, new KeyParameter(key.length == 8 ? org.bouncycastle.util.Arrays.concatenate(key, key) : key));
		return c;
	}

	static byte[] ecb(boolean sm, boolean encrypt, byte[] key, byte[] data) {
		BlockCipher c = cipher(sm, encrypt, key);
		int b = c.getBlockSize();
		if (data.length % b != 0)
			throw new Err(ERR_FIELD);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += b)
			c.processBlock(data, i, out, i);
		return out;
	}

	static int block(boolean sm) {
		return sm ? 16 : 8;
	}

	static byte[] xor(byte[] a, byte[] b) {
		byte[] x = a.clone();
		for (int i = 0; i < x.length; i++)
			x[i] ^= b[i];
		return x;
	}

	/** CBC from the initial vector (one block); the data is a multiple of the block. */
	static byte[] cbc(boolean sm, boolean encrypt, byte[] key, byte[] iv, byte[] data) {
		int b = block(sm);
		if (iv.length != b || data.length % b != 0)
			throw new Err(ERR_FIELD);
		byte[] out = new byte[data.length], last = iv;
		for (int i = 0; i < data.length; i += b) {
			byte[] in = Arrays.copyOfRange(data, i, i + b);
			byte[] o = encrypt ? ecb(sm, true, key, xor(in, last)) : xor(ecb(sm, false, key, in), last);
			System.arraycopy(o, 0, out, i, b);
			last = encrypt ? o : in;
		}
		return out;
	}

	/**
	 * MAC of padded data with the IV: algorithm '1' CBC under the whole key (ISO 9797-1 algorithm 1),
	 * '2' (DES only) CBC under the left 8 bytes with the last block under the whole key (algorithm 3).
	 */
	static byte[] mac(boolean sm, char algo, byte[] key, byte[] iv, byte[] data) {
		if (algo != '1' && (algo != '2' || sm))
			throw new Err(ERR_FIELD);
		byte[] k = algo == '1' ? key : Arrays.copyOf(key, 8), c = cbc(sm, true, k, iv, data);
		byte[] last = Arrays.copyOfRange(c, c.length - iv.length, c.length);
		// the left key's encryption of the last block undone, then the whole key's
		return algo == '1' ? last : ecb(sm, true, key, ecb(sm, false, k, last));
	}

	/** Padding to the block: '0' zeros where needed (at least one block), '1' 0x80 then zeros. */
	static byte[] pad(byte[] data, int b, char fill) {
		if (fill != '0' && fill != '1')
			throw new Err(ERR_FIELD);
		byte[] p = Arrays.copyOf(data, fill == '1' ? data.length / b * b + b : Math.max(b, (data.length + b - 1) / b * b));
		if (fill == '1')
			p[data.length] = (byte) 0x80;
		return p;
	}

	/** Takes padding '1' off again; padding '0' stays. */
	static byte[] unpad(byte[] data, char fill) {
		int n = data.length;
		while (fill == '1' && n > 0 && data[n - 1] == 0)
			n--;
		if (fill == '1' && (n == 0 || data[--n] != (byte) 0x80) || fill != '0' && fill != '1')
			throw new Err(ERR_FIELD);
		return Arrays.copyOf(data, n);
	}

	/** The bytes of add put into into at the offset. */
	static byte[] insert(byte[] into, int at, byte[] add) {
		if (at > into.length)
			throw new Err(ERR_FIELD);
		return org.bouncycastle.util.Arrays.concatenate(Arrays.copyOf(into, at), add, Arrays.copyOfRange(into, at, into.length));
	}

	/**
	 * Key dispersal (0064/S064, B010/B012, 00U1-00U3), once per 8-byte factor F in data (hex, 16
	 * characters each): the key encrypts F followed by NOT F (ECB; an 8-byte DES key as K K), and
	 * the 16 bytes are the next key.
	 */
	static byte[] disperse(byte[] key, boolean sm, String data) {
		for (int i = 0; i < data.length(); i += 16) {
			byte[] f = Arrays.copyOf(unhex(data.substring(i, i + 16)), 16);
			for (int j = 0; j < 8; j++)
				f[8 + j] = (byte) ~f[j];
			key = ecb(sm, true, key, f);
		}
		return key;
	}

	// ---- printing, hex ----

	String format(char type) {
		String f = formats.get(type);
		if (f == null)
			throw new Err(ERR_FORMAT);
		return f;
	}

	/** "Prints" the format with %1 ... %9 replaced by the fields in order. */
	void print(String format, String... fields) {
		for (int i = fields.length; i > 0; i--)
			format = format.replace("%" + i, fields[i - 1]);
		printer.println(format);
	}

	static byte[] unhex(String s) {
		if (!s.matches("([0-9A-Fa-f]{2})*"))
			throw new Err(ERR_FIELD);
		return Hex.decode(s);
	}

	static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}
}
