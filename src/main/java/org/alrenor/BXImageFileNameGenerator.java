package org.alrenor;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/**
 * Names the image loader's disk cache files in Constants.fileRecvDir as the MD5 of the image URL
 * with ".jpeg", so BxGallery finds a shown image under BXNonImageFileNameGenerator's name.
 */
public class BXImageFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {
		return BXNonImageFileNameGenerator.generate(imageUri, ".jpeg");
	}
}
