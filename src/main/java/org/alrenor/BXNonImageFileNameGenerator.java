package org.alrenor;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Local file name for a file fetched from a URL: the MD5 of the URL, then the given extension
 * (".jpeg", ".doc"...; none when null). The same URL always gives the same name.
 */
public class BXNonImageFileNameGenerator {

	public static String generate(String url, String extension) {
		String name;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(url.getBytes("UTF-8"));
			name = String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			name = String.valueOf(url.hashCode());
		}
		return extension == null ? name : name + extension;
	}
}
