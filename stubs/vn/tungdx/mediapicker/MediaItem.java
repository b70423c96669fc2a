/*
 * Holds only the picked content Uri, while the library's MediaItem also records whether the item
 * is a photo or a video and keeps a cropped Uri.
 */
package vn.tungdx.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

import org.alrenor.utils.Utils;

/**
 * Stands in for vn.tungdx.mediapicker.MediaItem of the tungdx media picker, which is not served:
 * one photo or video picked by MediaPickerActivity, by its content Uri.
 */
public class MediaItem implements Parcelable {

	private final Uri uriOrigin;

	public MediaItem(Uri uriOrigin) {
		this.uriOrigin = uriOrigin;
	}

	public Uri getUriOrigin() {
		return uriOrigin;
	}

	/**
	 * The picked file's path: the file itself for a file Uri or a media store entry with a path,
	 * otherwise a copy of the content in the app's cache directory. Null when it cannot be read.
	 */
	public String getPathOrigin(Context context) {
		if (uriOrigin == null) {
			return null;
		}
		if ("file".equals(uriOrigin.getScheme())) {
			return uriOrigin.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uriOrigin,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).canRead()) {
					return path;
				}
			}
		} catch (Exception e) {
			// No path column: fall back to a copy.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return copyToCache(context);
	}

	private String copyToCache(Context context) {
		InputStream in = null;
		try {
			String name = uriOrigin.getLastPathSegment();
			File file = new File(context.getCacheDir(), "picked_"
					+ (name == null ? System.currentTimeMillis() : name.replaceAll("[^\\w.-]", "_")));
			in = context.getContentResolver().openInputStream(uriOrigin);
			if (in == null) {
				return null;
			}
			Utils.writeStreamToFile(file.getAbsolutePath(), in);
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				// Nothing left to do.
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uriOrigin, flags);
	}

	public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
		@Override
		public MediaItem createFromParcel(Parcel source) {
			return new MediaItem((Uri) source.readParcelable(Uri.class.getClassLoader()));
		}

		@Override
		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
	};
}
