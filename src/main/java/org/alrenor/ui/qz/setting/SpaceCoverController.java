/*
 * Builds file Uris under Constants.cameraDir for a camera capture and for a square crop of it, and
 * launches the system crop screen. createCaptureUri and createCropUri each make a timestamped jpg
 * path, create the directory when it is missing, and overwrite the shared filePath, imageFile and
 * imageUri. As a result getFilePath and getImageUri report whichever of the two ran last. Both
 * show a toast and return null when external storage is not mounted.
 */
package org.alrenor.ui.qz.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.ImageUtils;
import org.alrenor.utils.LogUtils;

public class SpaceCoverController {
    private final String tag = SpaceCoverController.class.getSimpleName();
    private BaseActivity activity;
    private BxApplication app;
    private File imageFile;
    private Uri imageUri;

    private StringBuilder pathBuilder = new StringBuilder();
    private StringBuilder filePath;
    /**
     * Width and height of the crop output in pixels, sent as outputX and outputY.
     */
    private final int cropSize = 200;

    public SpaceCoverController(BaseActivity activity) {
        this.activity = activity;
        this.app = BxApplication.getInstance();
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public String getFilePath() {
        // Returns an empty string until a Uri has been created.
        return filePath == null ? "" : filePath.toString();
    }

    /**
     * 创建图片保存的Uri.
     */
    public Uri createCaptureUri() {
        // Writes only to mounted external storage; any other state shows a toast and returns null.
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File savedir = new File(Constants.cameraDir);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }

            StringBuilder fileName = new StringBuilder();
            // The name has one-second resolution, so a capture at 14:05:09 gets ibx_camera_
            // followed by the date digits, 140509 and .jpg, and two calls within the same second
            // produce the same name.
            fileName.append("ibx_camera_")
                    .append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                    .append(".jpg");

            filePath = null;
            filePath = new StringBuilder();
            // The directory string and the file name are joined directly, so cameraDir has to end
            // with a path separator.
            filePath.append(Constants.cameraDir);
            filePath.append(fileName);
            imageFile = new File(filePath.toString());
            imageUri = CameraUtils.prepareFileUri(imageFile);
            return imageUri;
        } else {
            app.showToast(R.string.SDCardNotMounted);
        }
        return null;
    }

    /**
     * 开始裁剪图片
     */
    public void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // createCropUri runs here and replaces filePath and imageUri with the crop target, so from
        // this call on getFilePath names the crop file, not the captured photo; if storage is not
        // mounted, output is null.
        intent.putExtra("output", createCropUri(uri));
        intent.putExtra("crop", "true");
        // A 1:1 aspect with 200 by 200 output and scaleUpIfNeeded gives a square image even from a
        // small source.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", cropSize);
        intent.putExtra("outputY", cropSize);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // The crop result comes back to the activity's onActivityResult under request code 100.
        activity.startActivityForResult(intent, 100);
    }

    private Uri createCropUri(Uri uri) {
        LogUtils.verbose(tag, uri.toString());
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File savedir = new File(Constants.cameraDir);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }

            ImageUtils.uriToFilePath(uri);

            StringBuilder fileName = new StringBuilder();
            fileName.append("ibx_crop_")
                    .append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                    .append(".").append("jpg");

            filePath = null;
            filePath = new StringBuilder();
            filePath.append(Constants.cameraDir);
            filePath.append(fileName);

            imageFile = new File(filePath.toString());
            imageUri = Uri.fromFile(imageFile);
            return imageUri;
        } else {
            app.showToast(R.string.SDCardNotMounted);
        }
        return null;
    }
}
