/*
 * Stand-in for the app's HTTP backend, used by the tests (not part of the app).
 * The backend's AES and hex helpers, done the way org.alrenor.utils.AESUtils and HexUtils
 * decode them: AES/ECB with PKCS#7 padding (PKCS5Padding in the JDK is the same padding for
 * AES) and the app's 16-byte key derivation from a key string.
 */
package schoolstub;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

	private Crypto() {
	}

	/** AESUtils.deriveKey: longer than 16 bytes takes every (len/16)-th byte, shorter pads with ';'. */
	static byte[] deriveKey(byte[] pwd) {
		byte[] key = new byte[16];
		if (pwd.length > 16) {
			int mod = pwd.length / 16;
			for (int i = 0; i < 16; i++) {
				key[i] = pwd[i * mod + i % mod];
			}
		} else {
			int i = 0;
			for (; i < pwd.length; i++) {
				key[i] = pwd[i];
			}
			for (; i < 16; i++) {
				key[i] = ';';
			}
		}
		return key;
	}

	private static Cipher cipher(int mode, String keyString) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(deriveKey(keyString.getBytes(StandardCharsets.UTF_8)), "AES"));
		return c;
	}

	/** hex(AES(text, key)), as the app sends ids, time stamps and passwords. */
	static String encryptHex(String text, String key) {
		try {
			return hex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text inside hex(AES(text, key)), or null when it does not decrypt with this key. */
	static String decryptHex(String hexText, String key) {
		if (hexText == null || key == null) {
			return null;
		}
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(unhex(hexText.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	static String hex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}

	/** Either letter case; throws IllegalArgumentException on anything that is not hex. */
	static byte[] unhex(String s) {
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex");
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** A random key or token of letters and digits. */
	static String randomKey(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
		}
		return sb.toString();
	}

	/** A random code of decimal digits (SMS and picture codes, reset passwords). */
	static String randomDigits(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		return sb.toString();
	}
}
