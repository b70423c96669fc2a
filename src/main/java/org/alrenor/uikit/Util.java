/*
 * Compresses a bitmap losslessly into a memory buffer and returns the PNG bytes. The quality
 * argument 100 has no effect on PNG output.
 */
package org.alrenor.uikit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;

/**
 * Bitmap encoding for WeChat share thumbnails.
 */
public class Util {

	/**
	 * The bitmap as PNG bytes; the bitmap is recycled afterwards when needRecycle is true.
	 */
	public static byte[] bitmapToBytes(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// Recycling has to come after compress, because a recycled bitmap can no longer be drawn.
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			// nothing to release
		}
		return result;
	}
}
