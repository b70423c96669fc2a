/*
 * Converts byte arrays to lower-case hex text, two digits per byte, and parses such text back two
 * characters at a time.
 */
package org.alrenor.utils;

/**
 * Hex text of byte arrays and back, as used for the AES-encrypted ids and time stamps the
 * servers exchange. Output is lower case; input may be either case.
 */
public class HexUtils {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String toHexString(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops sign extension. Byte 0xA5 (-91) shifted right gives -6, and & 0x0f
			// turns that into 10, so the output is 'a' then '5'.
			out[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
		}
		return new String(out);
	}

	public static byte[] hexToBytes(String hex) {
		int len = hex.length();
		byte[] out = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			int hi = Character.digit(hex.charAt(i), 16);
			int lo = Character.digit(hex.charAt(i + 1), 16);
			out[i / 2] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
