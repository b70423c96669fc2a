/*
 * A single static lookup that tries the result's URI first and falls back to scanning a folder.
 */
package org.alrenor.uikit;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the image file a picker or camera returned, for sharing to WeChat.
 */
public class CameraUtil {

	/**
	 * The local path of the image in the result: the file of a file:// URI, the media store path
	 * of a content:// URI, or, with no URI, the newest file in dir. Null when none is found.
	 */
	public static String getImagePath(Activity activity, Intent data, String dir) {
		Uri uri = data == null ? null : data.getData();
		if (uri != null) {
			// A file URI already holds the path, so no query is needed.
			if ("file".equals(uri.getScheme())) {
				return uri.getPath();
			}
			Cursor cursor = null;
			try {
				// Asks the media store for the DATA column. A failed query or an empty cursor
				// falls through to the folder scan, and the cursor is always closed.
				cursor = activity.getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} catch (Exception e) {
				// fall through to the folder
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Fallback when there is no URI. The newest regular file by modification time wins: of
		// files changed at 100 and 200, the one at 200 is returned. A missing or empty folder
		// gives null.
		File[] files = dir == null ? null : new File(dir).listFiles();
		File newest = null;
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && (newest == null || f.lastModified() > newest.lastModified())) {
					newest = f;
				}
			}
		}
		return newest == null ? null : newest.getAbsolutePath();
	}
}
