/*
 * Lets the user choose camera or album in a dialog, asks for camera permission when needed, then
 * waits for the chosen activity to hand back an image. The image is decoded on a background thread
 * in two passes: bounds first, then a scaled-down bitmap whose pixels go to a QR-only reader. The
 * text returns to the UI thread, where deliver sets the result and finishes. cameraImagePath is
 * the only state kept between calls; it is saved with the instance state so a recreated activity
 * can still find the camera's file. Every cancel or failure ends in finish.
 */
package org.alrenor.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;

/**
 * Reads a QR code from a photo taken with the camera or picked from the album. On success it
 * returns RESULT_OK with the decoded text as "scanUrl" and, for scan login, the part after the
 * scan-login path as "scanParams" (the whole text when that path is absent).
 */
public class CaptureActivity extends Activity {
	private static final String TAG = "CaptureActivity";
	private static final String SCAN_LOGIN_PATH = "/anonymous/user/scan/login";
	/**
	 * Request codes that let onActivityResult and onRequestPermissionsResult tell which call
	 * returned.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_ALBUM = 2;
	private static final int REQUEST_CAMERA_PERMISSION = 3;
	/** Longest side, in pixels, the image is scaled down to before decoding. */
	private static final int MAX_SIDE = 1600;

	/**
	 * File the camera writes the photo to; openCamera sets it before the capture starts and
	 * onActivityResult reads it.
	 */
	private String cameraImagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity only restores the pending camera path and then waits for the
		// result; showing the dialog again would start a second pick.
		if (savedInstanceState != null) {
			cameraImagePath = savedInstanceState.getString("cameraImagePath");
			return;
		}
		String[] items = { getString(R.string.from_camera), getString(R.string.from_palbum) };
		new AlertDialog.Builder(this).setTitle(R.string.login_scan)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens the camera; any other item opens the album picker.
						if (which == 0) {
							openCamera();
						} else {
							Intent i = new Intent(Intent.ACTION_GET_CONTENT);
							i.setType("image/*");
							startActivityForResult(i, REQUEST_ALBUM);
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog ends the activity without setting a result.
						finish();
					}
				}).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraImagePath", cameraImagePath);
	}

	private void openCamera() {
		// Without permission the request is made, and onRequestPermissionsResult calls back into
		// openCamera once it is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
			return;
		}
		Uri uri = CameraUtils.createCameraImageUri();
		// No file for the photo could be made, so there is nothing to capture into.
		if (uri == null) {
			finish();
			return;
		}
		// Read right after the uri is made, so that onActivityResult can open the photo by file
		// path.
		cameraImagePath = CameraUtils.lastImagePath;
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// These flags let the camera app write the photo into the given uri.
		i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(i, REQUEST_CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			// An empty grantResults, as when the request is interrupted, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or album leaves nothing to decode.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		// Only an album result supplies a content uri, and only a camera result uses the saved
		// path. Any other request code leaves both null and finishes.
		final Uri albumUri = requestCode == REQUEST_ALBUM && data != null ? data.getData() : null;
		final String path = requestCode == REQUEST_CAMERA ? cameraImagePath : null;
		if (albumUri == null && path == null) {
			finish();
			return;
		}
		// Decoding runs off the UI thread. The text comes back through runOnUiThread because
		// deliver sets the activity's result and finishes it.
		BxApplication.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				final String text = decode(albumUri, path);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						deliver(text);
					}
				});
			}
		});
	}

	private void deliver(String text) {
		if (text == null) {
			BxApplication.getInstance().showToast(R.string.qrNotFound);
			setResult(RESULT_CANCELED);
		} else {
			LogUtils.debug(TAG, "scanned: " + text);
			// Example: the text abc/anonymous/user/scan/login?k=1 gives scanParams ?k=1. Text
			// without the path gives scanParams equal to the whole text.
			int index = text.indexOf(SCAN_LOGIN_PATH);
			String scanParams = index >= 0 ? text.substring(index + SCAN_LOGIN_PATH.length()) : text;
			Intent result = new Intent();
			result.putExtra("scanUrl", text);
			result.putExtra("scanParams", scanParams);
			setResult(RESULT_OK, result);
		}
		finish();
	}

	/**
	 * Decodes the image at albumUri, or else at path, and returns the QR text, or null when the
	 * image cannot be read or holds no QR code.
	 */
	private String decode(Uri albumUri, String path) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the size, so a large photo is never fully loaded just to
			// measure it.
			opts.inJustDecodeBounds = true;
			InputStream in = open(albumUri, path);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			// Doubles sample until the longest side fits MAX_SIDE. For a 4000x3000 photo, 4000/1
			// and 4000/2 are over 1600 but 4000/4 = 1000 is not, so sample is 4 and the bitmap is
			// about 1000x750.
			while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			// A fresh Options drops inJustDecodeBounds so this pass returns pixels; the stream is
			// opened again because the first pass consumed it.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = open(albumUri, path);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// A file that is not a readable image gives null here.
			if (bitmap == null) {
				return null;
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			// The pixels are copied out first, so the bitmap's memory can be released before the
			// reader runs.
			bitmap.recycle();

			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			// Only QR codes are tried. TRY_HARDER spends more time for better odds on photos, and
			// UTF-8 is the charset assumed for the text.
			hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)));
			// decode throws when no code is found, and the catch below turns that into null.
			return new MultiFormatReader().decode(binaryBitmap, hints).getText();
		} catch (Throwable e) {
			LogUtils4Exception.logException(TAG, e);
			return null;
		}
	}

	private InputStream open(Uri albumUri, String path) throws Exception {
		// The album uri takes precedence; the file path is used only for camera results.
		if (albumUri != null) {
			return getContentResolver().openInputStream(albumUri);
		}
		return new FileInputStream(new File(path));
	}
}
