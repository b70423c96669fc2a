/*
 * Android image helpers that map file URIs on external storage to plain paths, decode Base64 text
 * into a Bitmap, build a pressed/normal StateListDrawable from resource ids, and load a downscaled
 * Bitmap from a file in two passes. Decoding failures are caught and logged, and the decoders
 * return null instead of throwing.
 */
package org.alrenor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;

/**
 * Image utility.
 * 
 */
public class ImageUtils {
    static String logTag = "FileUtils";

    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Convert Uri to File Path
     * 
     * @param mUri
     * @return
     */
    public static String uriToFilePath(Uri mUri) {
        if (mUri == null) {
            return null;
        }
        StringBuilder filePath = new StringBuilder();
        String mUriString = mUri.toString();
        // Percent escapes are decoded first, so a URI containing %20 matches the prefixes and
        // yields a path with a real space.
        mUriString = Uri.decode(mUriString);
        StringBuilder pre1 = new StringBuilder();
        pre1.append("file://").append(externalStoragePath).append(File.separator);
        StringBuilder pre2 = new StringBuilder();
        pre2.append("file://").append("/mnt/sdcard").append(File.separator);
        if (mUriString.startsWith(pre1.toString())) {
            filePath.append(Environment.getExternalStorageDirectory().getPath()).append(File.separator).append(mUriString.substring(pre1.length()));
        } else if (mUriString.startsWith(pre2.toString())) {
            filePath.append(Environment.getExternalStorageDirectory().getPath()).append(File.separator).append(mUriString.substring(pre2.length()));
        }
        return filePath.toString();
    }

    /**
     * Base64 String to Bitmap
     * 
     * @param base64Value
     * @return
     */
    public static Bitmap decodeBase64Bitmap(String base64Value) {
        Bitmap bm = null;
        try {
            // Invalid Base64 or a null argument throws and is caught here; bytes that are not an
            // image make BitmapFactory return null.
            byte[] array = Base64.decode(base64Value);
            bm = BitmapFactory.decodeByteArray(array, 0, array.length);
        } catch (Throwable e) {
            LogUtils4Exception.logException(logTag, e);
        }
        return bm;
    }

    /**
     * Create Stateful Drawable
     * 
     * @param res
     * @param drawableIdNormal
     *            Normal Bitmap
     * @param drawableIdPressed
     *            Pressed Bitmap
     * @return
     */
    public static StateListDrawable createStateDrawable(Resources res, int drawableIdNormal, int drawableIdPressed) {
        StateListDrawable bg = new StateListDrawable();
        // An id of -1 means no drawable for that state.
        Drawable normal = (drawableIdNormal == -1 ? null : res.getDrawable(drawableIdNormal));
        Drawable pressed = (drawableIdPressed == -1 ? null : res.getDrawable(drawableIdPressed));
        // StateListDrawable uses the first matching state set, so pressed-and-enabled must come
        // before enabled. The empty set goes last and catches every remaining state, including
        // disabled.
        bg.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressed);
        bg.addState(new int[] { android.R.attr.state_enabled }, normal);
        bg.addState(new int[] {}, normal);
        return bg;
    }

    /**
     * decode the given image to bitmap
     * @param path
     * @return
     */
	public static Bitmap decodeSampledBitmap(String path){
		
		Bitmap bitmap = null;
		FileInputStream in = null;
		
		try {
			// Decode bounds
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			
			in = new FileInputStream(path);
			// The first pass only reads the size into outWidth and outHeight. That stream is then
			// used up, so a fresh one is opened for the real decode.
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			
			final int REQUIRED_SIZE = 100;
			
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			
			int scale = 1;
			// Halves while both halved sides stay at least 100: 1000x800 reaches scale 8
			// (125x100), because another halving would drop below 100. Unreadable bounds of -1
			// break at once and leave scale 1.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
					|| height_tmp / 2 < REQUIRED_SIZE) {
						break;
					}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			
			o.inJustDecodeBounds = false;
			o.inSampleSize = scale;
			
			in = new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(in, null, o);
		} catch (Throwable e) {
			LogUtils.debug(logTag, Log.getStackTraceString(e));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtils.debug(logTag, Log.getStackTraceString(e));
				}
			}
		}
    	return bitmap;
	}
}
