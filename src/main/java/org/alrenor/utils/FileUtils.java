/*
 * File helpers for the app: reading and writing small text files in app-private storage, measuring
 * and formatting sizes, choosing a download directory, recursive deletion, and splitting paths
 * into base name and extension. The list-based helpers fit together. findFilesModifiedBefore
 * collects old files under a root, formatFilesSize reports their total through sumFileLength and
 * formatFileSize, and deleteFiles removes them.
 */
package org.alrenor.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.Constants;

/**
 * 实现文件的操作
 *
 */
public class FileUtils {
	
	
    /**
     * 将字符串写入到应用私有文件
     * 
     * @param fileName 文件名
     * @param content 写入的内容
     */
    public static void writeStringToFile(Context context, String fileName, String content) {
    	// A null content still creates or truncates the file, leaving it empty. MODE_PRIVATE
    	// replaces any earlier content rather than appending to it.
    	if(null == content) {
    		content = "";
    	}
    	
    	FileOutputStream outStream = null;
    	try {
    		outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
    		// getBytes uses the default charset, the same one that readStream decodes with in
    		// bos.toString.
    		outStream.write(content.getBytes());
    		outStream.flush();
    	} catch (Exception e) {
    		LogUtils.debug("FileUtils", Log.getStackTraceString(e));
    	} finally {
    		
    		try {
    			if (outStream != null)
    				outStream.close();
    		} catch (IOException e) {
    			LogUtils.debug("FileUtils", Log.getStackTraceString(e));
    		}
    	}
    }

    /**
     * 读取应用私有文件内容作为字符串返回，失败时返回空字符串
     */
    public static String readFileAsString(Context context, String fileName) {
    	// A missing file makes openFileInput throw; the exception is logged and the empty string
    	// is returned, the same result as an empty file.
    	String ret = "";

    	try {
    		FileInputStream fis = context.openFileInput(fileName);
    		ret = readStream(fis);
    	} catch (Exception e) {
    		LogUtils.debug("FileUtils", Log.getStackTraceString(e));
    	}

    	return ret;
    }

    private static String readStream(FileInputStream inStream) {
        String ret = "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int length = 0;
            // Reads in 1024-byte chunks until read returns -1 at end of stream. All bytes are then
            // decoded at once, so a multi-byte character split across two chunks stays intact.
            while ((length = inStream.read(buf)) != -1) {
                bos.write(buf, 0, length);
            }

            bos.close();
            inStream.close();
            ret = bos.toString();
        } catch (Exception e) {
            LogUtils.verbose("FileTest", Log.getStackTraceString(e));
        }

        return ret;
    }



    /**
     * 文件大小
     */
    public static String formatFileSize(long fileSize) {
        // Sizes below 1024 K are shown in K and larger ones in M, with at most two decimals. For
        // example, 1536 gives 1.5K and 3145728 gives 3M. Zero and negative sizes give 0 with no
        // unit.
        if (fileSize <= 0) {
            return "0";
        } else {
            DecimalFormat df = new DecimalFormat("##.##");
            float temp = fileSize / 1024.0f;
            if (temp >= 1024) {
                return df.format(temp / 1024.0f) + "M";
            } else {
                return df.format(temp) + "K";
            }
        }
    }
    
    /**
     * 获得文件夹的大小
     * 
     * @param dir 文件或文件夹
     * @return 所有文件的总字节数
     */
    public static long getDirectorySize(File dir) {
        if(dir == null) {
        	return 0;
        }
        // A plain file returns its own length, so the method also works when given a single file.
        if (!dir.isDirectory()) {
        	return dir.length();
        }
        long dirSize = 0;
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable directory, which then counts as 0.
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    dirSize += file.length();
                } else if (file.isDirectory()) {
                    dirSize += getDirectorySize(file); // 递归调用继续统计
                }
            }
        }
        return dirSize;
    }
    
    /** 获得下载路径,SD卡不可用时使用应用缓存目录
     * @return 下载路径
     * @throws Exception
     */
    public static File getDownloadDir() throws Exception {
        File fileDir = null;
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            fileDir = new File(Constants.downloadDir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        }
        
        // Falls back to the app cache directory when external storage is not mounted.
        if(fileDir == null){
        	BxApplication bxApp=BxApplication.getInstance();
        	fileDir=bxApp.getCacheDir();
        }

        return fileDir;
    }

    public static boolean fileExists(String filePath) {
        if(TextUtils.isEmpty(filePath)){
            return false;
        }
        File file=new File(filePath);
        return file.exists();
    }

    public static void deleteFile(String filePath) {
        try {
            if (filePath != null) {
                File file = new File(filePath);
                if (file != null && file.exists()) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.debug("FileUtils", e.toString());
        }
    }

    public static void deleteDirectory(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        // Children are removed first because a directory can only be deleted once it is empty.
        // Delete results are ignored, so a failure leaves that part of the tree in place.
        for (File f : files) {
            if (f.isFile()) {
                f.delete();
            } else {
                deleteDirectory(f);
            }
        }

        dir.delete();
    }
    
    public static boolean isSdCardMounted() {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    public static String getFileBaseName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        int end = fileName.lastIndexOf(".");
        // A dot before the last slash belongs to a directory name, so the base name then runs to
        // the end. For example, /a/b.tar.gz gives b.tar and /a.b/c gives c.
        end = (end == -1 || end < fileName.lastIndexOf("/")) ? fileName.length() : end;

        int begin = fileName.lastIndexOf("/");
        begin = (begin == -1) ? 0 : begin + 1;

        return fileName.substring(begin, end);
    }

    public static String getFileExtension(String fileName) {
        if(TextUtils.isEmpty(fileName)){
            return null;
        }

        String ext=null;

        int index=fileName.lastIndexOf(".");
        // The extension keeps its dot: photo.jpg gives .jpg. A name with no dot, or one ending in
        // a dot, gives null.
        if(index==-1 || index==fileName.length()-1){
            return ext;
        }

        ext= fileName.substring(index);
        return ext;
    }

    /**
     * 判断指定的路径是否存在，并且是一个文件夹
     */
    public static boolean isDirectoryPath(String filePath){
        File dir=new File(filePath);
        return dir.exists()&&dir.isDirectory();
    }

    /**
     * 获得外置SD卡的路径
     */
    public static String getExternalSdCardPath() {
        File sdCardFile = null;

        // Only these two fixed mount points are checked, in this order; null means neither exists.
        sdCardFile = new File("/mnt/external_sd/");
        if (sdCardFile.exists()) {
            return sdCardFile.getAbsolutePath();
        }

        sdCardFile = new File("/mnt/extSdCard/");
        if (sdCardFile.exists()) {
            return sdCardFile.getAbsolutePath();
        }

        return null;
    }

    public static List<File> findFilesModifiedBefore(long modifyTime,File rootFile){
        List<File> result=new ArrayList<File>();
        // Recurses through subdirectories but only ever adds files, never directories. The time
        // comparison is inclusive, and rootFile must not be null.
        if(rootFile.isDirectory()){
            File[] childs=rootFile.listFiles();
            if(childs!=null)
                for(File file:childs)
                    result.addAll(findFilesModifiedBefore(modifyTime,file));
        }else{
            long fileModifyTime= rootFile.lastModified();
            if(fileModifyTime<=modifyTime){
                result.add(rootFile);
            }
        }
        return result;
    }

    public static String formatFilesSize(List<File> files){
        long size=sumFileLength(files);
        return formatFileSize(size);
    }

    public static long sumFileLength(List<File> files){
        long result=0;
        if(files!=null){
            for(File file:files){
                result +=file.length();
            }
        }
        return result;
    }

    public static void deleteFiles(List<File> files){
        if(files!=null){
            // A directory in the list is removed only if it is already empty, and failed deletes
            // are ignored.
            for(File file:files)
                file.delete();
        }
    }

}
