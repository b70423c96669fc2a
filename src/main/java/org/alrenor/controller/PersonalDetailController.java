/*
 * Drives the avatar flow of the personal-detail screen: it picks a file for a camera shot,
 * launches the system crop activity on it, and uploads the cropped image. openCamera and
 * createCropUri each overwrite the shared imagePath, imageFile and imageUri. After startCrop,
 * those fields therefore point at the crop output rather than the photo. uploadHeadIcon later
 * reads imagePath on a background executor, so the expected order is openCamera, the camera
 * result, startCrop, the crop result, then uploadHeadIcon. A successful upload stores the returned
 * URL in the cached user and saves it.
 */
package org.alrenor.controller;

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
import org.alrenor.ui.account.PersonalDetail;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;

public class PersonalDetailController {
    private final String logTag = "PersonalDetailController";
    private PersonalDetail activity;
    private BxApplication app;
    private File imageFile;
    private Uri imageUri;
    private StringBuilder imagePath;
    /**
     * Edge length in pixels of the cropped output; with aspectX and aspectY both 1, the crop comes
     * back as 200 by 200.
     */
    private final int cropSize = 200;

    public PersonalDetailController(PersonalDetail context) {
        this.activity = context;
        this.app = BxApplication.getInstance();
    }

    public Uri getImageUri() {
        return imageUri;
    }

    /**
     * Returns the Uri the camera should write to, or null with a toast when external storage is
     * not mounted; in that case the previous imageUri, imagePath and imageFile are left unchanged.
     */
    public Uri openCamera() {
        Uri uri1 = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // 保存照相文件的目录
            File dirFile = new File(Constants.cameraDir);
            // Creates the directory tree on first use so the camera has somewhere to write.
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            StringBuilder cropFileName = new StringBuilder();
            cropFileName.append("ibx_camera_");
            // The timestamp has second resolution, giving names made of ibx_camera_, 14 digits and
            // .jpg.
            cropFileName.append(new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(new Date()));
            cropFileName.append(".jpg");
            imagePath = null;
            imagePath = new StringBuilder();
            imagePath.append(Constants.cameraDir).append(cropFileName);
            imageFile = new File(imagePath.toString());
            // The camera Uri comes from CameraUtils.prepareFileUri, whereas the crop output below
            // uses Uri.fromFile directly.
            imageUri = CameraUtils.prepareFileUri(imageFile);
            uri1 = imageUri;
        } else {
            app.showToast(R.string.SDCardNotMounted);
        }
        return uri1;
    }

    public void startCrop(Uri uri) {
        // Both read and write grants are added so the crop activity can read the source Uri and
        // write its output.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // createCropUri runs before the extras are set and replaces the shared image fields, so
        // from here on imagePath names the crop file that uploadHeadIcon will send.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createCropUri(uri));
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", cropSize);
        intent.putExtra("outputY", cropSize);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // The crop result comes back to the activity's onActivityResult with request code 100.
        activity.startActivityForResult(intent, 100);
    }

    private Uri createCropUri(Uri uri) {
        LogUtils.verbose(logTag, uri.toString());
        StringBuilder cropFileName = new StringBuilder();
        cropFileName.append("ibx_crop_");
        cropFileName.append(new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date()));
        cropFileName.append(".").append("jpg");
        imagePath = null;
        imagePath = new StringBuilder();
        imagePath.append(Constants.cameraDir).append(cropFileName);
        imageFile = new File(imagePath.toString());
        imageUri = Uri.fromFile(imageFile);
        return imageUri;
    }

    public void uploadHeadIcon() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.showToast(R.string.upload_head_icon);
            }
        });
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // ifile is only dereferenced after the isEmpty check, which is true for a null
                // imagePath and returns early.
                File ifile = imagePath == null ? null : new File(imagePath.toString());
                // A missing file ends the task quietly, after the upload toast posted above has
                // already been shown.
                if (TextUtils.isEmpty(imagePath) || !ifile.exists())
                    return;
                try {
                    final String result = app.getControllerNet().uploadAvatar(activity,
                            imagePath.toString());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty result counts as failure; a non-empty one is taken as the
                            // new avatar URL.
                            if (!TextUtils.isEmpty(result)) {
                                app.showToast(R.string.upload_head_icon_success);
                                try {
                                    // The URL is written into the in-memory user before loadAvatar
                                    // and saveUser so both see the new value; an exception here is
                                    // only logged, after the success toast.
                                    app.userInfo.getData().getBxc_user().setAvatarUrl(result);
                                    activity.loadAvatar();
                                    app.saveUser(app.userInfo);
                                } catch (Exception e) {
                                    LogUtils4Exception.logException(getClass().getName(), e);
                                }
                            } else {
                                app.showToast(R.string.upload_head_icon_fail);
                            }
                        }
                    });

                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            app.showToast(R.string.upload_head_icon_fail);
                        }
                    });
                    LogUtils4Exception.logException(getClass().getName(), e);
                }
            }
        };
        // The task is handed to the application's task executor, and every UI update inside it
        // goes through runOnUiThread.
        app.runOnTaskExecutor(task);
    }

}
