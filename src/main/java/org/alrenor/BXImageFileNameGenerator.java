package org.alrenor;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/**
 * File names for the image loader's disc cache in Constants.fileRecvDir: the URL's name with
 * ".jpeg", the same name the gallery looks a remote image up by.
 */
public class BXImageFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {
		return BXNonImageFileNameGenerator.generate(imageUri, ".jpeg");
	}
}
