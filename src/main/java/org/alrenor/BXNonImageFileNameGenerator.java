package org.alrenor;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

/**
 * Names a downloaded file after its URL, so the same URL always maps to the same file under
 * Constants.fileRecvDir. Images cached by the image loader get the same name with ".jpeg".
 */
public class BXNonImageFileNameGenerator {

	private static final Md5FileNameGenerator md5 = new Md5FileNameGenerator();

	/**
	 * suffix may be null; it is appended as given (with its dot).
	 */
	public static String generate(String url, String suffix) {
		return md5.generate(url) + (suffix == null ? "" : suffix);
	}
}
