/*
 * Prepares destination files for camera captures and copies images into the system gallery.
 * createCameraImageUri and prepareFileUri both store the chosen path in the static lastImagePath
 * and return a Uri from FileProviderUtils, so the last prepared path can be read back later.
 * saveImageToGallery checks the file on the calling thread. It then inserts the image into
 * MediaStore and requests a media scan on the application task executor.
 */
package org.alrenor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;

public class CameraUtils {

    /**
     * Shared by all callers and overwritten by each prepare call; it stays empty until the first
     * one runs.
     */
    public static String lastImagePath = "";

    public static Uri createCameraImageUri(){
        Uri uri=null;
        String status=Environment.getExternalStorageState();
        if(status.equals(Environment.MEDIA_MOUNTED)){
            File savedir=new File(Constants.cameraDir);
            if(!savedir.exists()){
                savedir.mkdirs();
            }
            // Names have one-second resolution, so two calls within the same second produce the
            // same path. The name is appended directly to Constants.cameraDir, which therefore
            // needs a trailing separator for the file to land inside it.
            String timeStamp=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            StringBuilder cropFileName=new StringBuilder();
            cropFileName.append(Constants.cameraDir).append("ibx_camera_").append(timeStamp).append(".jpg");
            lastImagePath=cropFileName.toString();
            uri= FileProviderUtils.getFileUri(BxApplication.getInstance().
                    getApplicationContext(),new File(cropFileName.toString()));
        }else{
            BxApplication.getInstance().showToast(R.string.SDCardNotMounted);
        }
        return uri;
    }

    public static void saveImageToGallery(final String filePath) {
        final BxApplication bxApp=BxApplication.getInstance();
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                bxApp.showToast(R.string.saveToGalleryFileNotExistOrUnload);
                return;
            }
        } catch (Throwable e) {
            // A failure in the existence check is only logged, and the save still goes ahead.
            LogUtils4Exception.logException("CameraUtils", e);
        }

        bxApp.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                Context cxt = bxApp.getBaseContext();
                try {
                    MediaStore.Images.Media.insertImage(cxt.getContentResolver(),
                            filePath, "graphics from demoapp", "demoapp App");
                    bxApp.showToast(R.string.saveToGallerySucc);
                } catch (Exception ex) {
                    bxApp.showToast(R.string.saveToGalleryFail);
                }

                try {
                    cxt.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * 传入相应的File对象，返回Uri，如果所属目录不存在，就先创建
     * 并将创建的路径保存在静态变量lastImagePath里面
     */
    public static Uri prepareFileUri(File file){
        // getParentFile is null for a bare file name, so the file must carry a parent path.
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        lastImagePath=file.getAbsolutePath();
        return FileProviderUtils.getFileUri(BxApplication.getInstance().
                getApplicationContext(),file);
    }


}
