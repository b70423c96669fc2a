package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

import org.alrenor.utils.Utils;
import java.util.ArrayList;

/**
 * Stands in for the picker activity of multi-image-selector, which is not served: hands on to the
 * system ACTION_GET_CONTENT chooser for images (with the camera offered beside it when asked),
 * and returns up to the asked count of picked image paths under "select_result" with RESULT_OK.
 */
public class MultiImageSelectorActivity extends Activity {

	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	public static final String EXTRA_RESULT = "select_result";
	public static final int MODE_MULTI = 1;

	private static final int REQUEST_PICK = 1;
	private static final String KEY_CAMERA_URI = "camera_uri";

	private Uri cameraUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			cameraUri = savedInstanceState.getParcelable(KEY_CAMERA_URI);
			return;
		}
		Intent intent = getIntent();
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		pick.setType("image/*");
		pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
				intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI) == MODE_MULTI);
		Intent chooser = Intent.createChooser(pick, null);
		if (intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true)) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);
			if (cameraUri != null) {
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
			}
		}
		startActivityForResult(chooser, REQUEST_PICK);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_CAMERA_URI, cameraUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK) {
			return;
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (resultCode == RESULT_OK) {
			ClipData clip = data == null ? null : data.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++) {
					uris.add(clip.getItemAt(i).getUri());
				}
			} else if (data != null && data.getData() != null) {
				uris.add(data.getData());
			} else if (cameraUri != null) {
				// The camera answers without data; the photo is in the Uri it was given.
				uris.add(cameraUri);
			}
		}
		if (cameraUri != null && !uris.contains(cameraUri)) {
			getContentResolver().delete(cameraUri, null, null);
		}
		int max = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
		ArrayList<String> paths = new ArrayList<String>();
		for (Uri uri : uris) {
			// Picks beyond the asked count are dropped here after the system picker returns,
			// whereas the library's own grid stops the user from choosing more than the count.
			if (paths.size() >= max) {
				break;
			}
			String path = toPath(uri);
			if (path != null) {
				paths.add(path);
			}
		}
		if (paths.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			result.putStringArrayListExtra(EXTRA_RESULT, paths);
			setResult(RESULT_OK, result);
		}
		finish();
	}

	/**
	 * The image's file path: the file itself for a file Uri or a media store entry with a path,
	 * otherwise a copy in the app's cache directory. Null when it cannot be read.
	 */
	private String toPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri,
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
		InputStream in = null;
		try {
			File file = new File(getCacheDir(), "picked_" + System.nanoTime() + ".jpg");
			in = getContentResolver().openInputStream(uri);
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
}
