/*
 * Makes smaller JPEG copies of pictures before they are sent. The Compressor library writes them
 * into Constants.compressDir, and the path of the copy is returned.
 */
package org.alrenor.ui.file;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import id.zelory.compressor.Compressor;

import org.alrenor.Constants;

/**
 * Compresses pictures before they are sent, into Constants.compressDir.
 */
public class ImageUtils {

	/**
	 * normal: smaller file; high: better picture.
	 */
	public enum ImgZpType {
		normal, high
	}

	/**
	 * Path of the compressed JPEG copy of the picture at filePath.
	 */
	public static String compressImage(Context context, String filePath, ImgZpType type) throws IOException {
		// Any type other than high, including null, is treated as normal.
		boolean high = ImgZpType.high.equals(type);
		File dir = new File(Constants.compressDir);
		if (!dir.exists()) {
			// The directory is created first because the copy is written straight into it; the
			// result of mkdirs is not checked.
			dir.mkdirs();
		}
		// high limits each side to 1920 px at quality 85, and normal limits it to 1280 px at
		// quality 60; the output is JPEG whatever the source format.
		File compressed = new Compressor(context)
				.setMaxWidth(high ? 1920 : 1280)
				.setMaxHeight(high ? 1920 : 1280)
				.setQuality(high ? 85 : 60)
				.setCompressFormat(Bitmap.CompressFormat.JPEG)
				.setDestinationDirectoryPath(Constants.compressDir)
				.compressToFile(new File(filePath));
		return compressed == null ? null : compressed.getAbsolutePath();
	}
}
