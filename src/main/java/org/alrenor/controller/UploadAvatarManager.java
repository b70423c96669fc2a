/*
 * Prepares photo files for a camera capture and a system crop, then uploads the most recent file
 * as the user's avatar. createCameraUri and the private createCropUri each build a timestamped
 * JPEG path under Constants.cameraDir and store it in pathBuilder, tempFile and imageUri, so each
 * call replaces the previous one. The expected order is createCameraUri, then startCrop on the
 * captured image, then uploadAvatar. uploadAvatar sends whatever path pathBuilder holds when its
 * background task runs, which is normally the crop output.
 */
package org.alrenor.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;

public class UploadAvatarManager {
	private String tag = "UploadAvatarManager";
	/**
	 * Output width of the crop in pixels. It is also the output height when cropHeight is 0.
	 */
	private int cropSize = 200;
	/**
	 * cropWidth and cropHeight give the aspect ratio. A cropHeight of 0 selects a square crop, and
	 * cropWidth is then ignored.
	 */
	private int cropWidth = 0;
	private int cropHeight = 0;

	private BxApplication app;
	/**
	 * Path of the most recently created camera or crop file. uploadAvatar reads it later, so it is
	 * the state that links the steps together.
	 */
	private StringBuilder pathBuilder;

	private File tempFile;
	private Uri imageUri;

	/**
	 * @return the imageUri
	 */
	public Uri getImageUri() {
		// Holds the Uri from the last createCameraUri or createCropUri call, so after startCrop it
		// points at the crop file rather than the photo.
		return imageUri;
	}

	public UploadAvatarManager() {
		app = BxApplication.getInstance();
	}

	/**
	 * @param cropSize
	 *            the cropSize to set
	 */
	public void setCropSize(int cropSize) {
		this.cropSize = cropSize;
	}

	/**
	 * @param cropWidth
	 *            the cropWidth to set
	 */
	public void setCropWidth(int cropWidth) {
		this.cropWidth = cropWidth;
	}

	/**
	 * @param cropHeight
	 *            the cropHeight to set
	 */
	public void setCropHeight(int cropHeight) {
		this.cropHeight = cropHeight;
	}

	/**
	 * Returns null and shows a toast when external storage is not mounted, so callers must check
	 * the result before handing it to the camera.
	 */
	public Uri createCameraUri() {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// Create Temp Directory
			File savedir = new File(Constants.cameraDir);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
			// Create File For Temp
			StringBuilder cropFileName = new StringBuilder();
			// The name has one-second resolution, so two calls in the same second produce the same
			// path and the later file overwrites the earlier one.
			cropFileName.append("ibx_camera_")
					.append(new SimpleDateFormat("yyyyMMddHHmmss")
							.format(new Date())).append(".jpg");
			pathBuilder = null;
			pathBuilder = new StringBuilder();
			pathBuilder.append(Constants.cameraDir).append(cropFileName);

			// temp file
			tempFile = new File(pathBuilder.toString());

			// Save photo to external storage
			imageUri = CameraUtils.prepareFileUri(tempFile);

			return imageUri;
		} else {
			app.showToast(R.string.SDCardNotMounted);
			return null;
		}

	}

	/**
	 * Crop image with uri
	 * 
	 * @param data
	 *            Uri
	 * @param cxt
	 */
	public void startCrop(Uri data, Activity cxt) {

		// Starts the system crop activity with request code 100, which the caller's
		// onActivityResult must match. The cropped image is written to the Uri from createCropUri,
		// and that path also replaces pathBuilder for the upload.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, createCropUri(data, cxt));

		intent.putExtra("crop", "true");

		// Example: cropSize 200 with cropWidth 4 and cropHeight 3 gives a 4:3 crop of 200 by 150,
		// because 200 * 3 / 4 = 150 in integer division. With cropHeight 0 the crop is 200 by 200.
		if (cropHeight == 0) {
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", cropSize);
			intent.putExtra("outputY", cropSize);
		} else {
			intent.putExtra("aspectX", cropWidth);
			intent.putExtra("aspectY", cropHeight);
			intent.putExtra("outputX", cropSize);
			intent.putExtra("outputY", cropSize * cropHeight / cropWidth);
		}
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		cxt.startActivityForResult(intent, 100);
	}

	/**
	 * Create crop file Uri
	 * 
	 * @param uri
	 * @param cxt
	 * @return uri
	 */
	private Uri createCropUri(Uri uri, Activity cxt) {
		// Builds the path the same way as createCameraUri but with an ibx_crop_ prefix, and makes
		// the Uri with Uri.fromFile. The incoming uri is only logged.
		LogUtils.verbose(tag, uri.toString());
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// Create Temp Directory
			File savedir = new File(Constants.cameraDir);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
			// Create File For Temp
			StringBuilder cropFileName = new StringBuilder();
			cropFileName
					.append("ibx_crop_")
					.append(new SimpleDateFormat("yyyyMMddHHmmss")
							.format(new Date())).append(".")
					.append("jpg");
			pathBuilder = null;
			pathBuilder = new StringBuilder();
			pathBuilder.append(Constants.cameraDir).append(cropFileName);

			// temp file
			tempFile = new File(pathBuilder.toString());

			// Save photo to external storage
			imageUri = Uri.fromFile(tempFile);
			return imageUri;
		} else {
			app.showToast(R.string.SDCardNotMounted);
			return null;
		}
	}

	/**
	 * Upload avatar
	 * 
	 * @param cxt
	 * @param listener
	 *            Register process result listener
	 */
	public void uploadAvatar(final Activity cxt,
			final UpLoadAvatarListener listener) {
		// The toast appears at once, while the upload itself runs on the application's task
		// executor.
		app.showToast(R.string.upload_photo);

		app.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {
				// pathBuilder is checked for null before the File is built. TextUtils.isEmpty
				// treats null as empty, so the condition short-circuits before file.exists() is
				// reached. If no file was prepared or the file is missing, the task ends silently
				// with no further toast.
				File file = pathBuilder == null ? null : new File(pathBuilder.toString());
				if (!TextUtils.isEmpty(pathBuilder) && file.exists()) {
					try {
						String result = app.getControllerNet().uploadAvatar(cxt,
								pathBuilder.toString());
						// A null or empty server reply counts as failure. A non-empty reply is
						// passed unchanged to the listener, which is called from inside the
						// executor task.
						if (!TextUtils.isEmpty(result)) {
							app.showToast(R.string.upload_photo_success);
							listener.onAvatarUploaded(result);
						} else {
							app.showToast(R.string.upload_photo_fail);
						}
					} catch (Exception e) {
						app.showToast(R.string.upload_photo_fail);
						LogUtils4Exception.logException(getClass().getName(), e);
					}

				}

			}
		});

	}

}
