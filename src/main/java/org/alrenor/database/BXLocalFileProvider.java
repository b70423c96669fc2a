package org.alrenor.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.alrenor.utils.LogUtils;
import org.alrenor.utils.FileSaver;

/**
 * 通过 content URI 提供缓存的网络文件和 assets 资源
 */
public class BXLocalFileProvider extends ContentProvider {

	protected static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Shared by all instances; each use ends with digest(), which resets it, inside a lock on the
	 * class so concurrent hashes never mix their input.
	 */
	protected static MessageDigest md5Digest = null;

	String cacheDir;
	String logTag = "BXLocalFileProvider";

	MessageDigest digest = null;
	
	/**
	 * Hashes the whole file through a read-only memory map of its full length; if the file can't
	 * be opened or mapped, the error is logged and the initial empty result is returned.
	 */
	private String hashFile(File file) {
		String hexDigest = "";
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			MappedByteBuffer localMappedByteBuffer = fileInputStream
					.getChannel().map(FileChannel.MapMode.READ_ONLY, 0L,
					file.length());
			synchronized (BXLocalFileProvider.class) {
				md5Digest.update(localMappedByteBuffer);
				hexDigest = toHex(md5Digest.digest());
			}
		} catch (FileNotFoundException e) {
			LogUtils.debug(logTag, Log.getStackTraceString(e));
		} catch (IOException e) {
			LogUtils.debug(logTag, Log.getStackTraceString(e));
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					LogUtils.debug(logTag, Log.getStackTraceString(e));
				}
			}
		}
		return hexDigest;
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the check.
	 * Appending the separator rejects the cache directory itself and siblings whose names only
	 * start with it, such as "cache2". Any IOException counts as outside.
	 */
	private boolean isInCacheDir(File file) {
		try {
			String base = new File(cacheDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			LogUtils.debug(logTag, Log.getStackTraceString(e));
			return false;
		}
	}

	/**
	 * Uses the platform default charset; turns a URL into the cache file name.
	 */
	private String hashString(String paramString) {
		synchronized (BXLocalFileProvider.class) {
			md5Digest.update(paramString.getBytes());
			return toHex(md5Digest.digest());
		}
	}

	private String toHex(byte[] paramArrayOfByte) {
		int i = paramArrayOfByte.length;
		StringBuffer localStringBuffer = new StringBuffer(i * 2);
		for (int j = 0;; j++) {
			if (j >= i)
				return localStringBuffer.toString();
			appendHexByte(paramArrayOfByte[j], localStringBuffer);
		}
	}

	private void appendHexByte(byte paramByte, StringBuffer paramStringBuffer) {
		// Masking before shifting removes the sign extension of negative bytes: for 0xFF (-1), &
		// 0xF0 gives 0xF0, >> 4 gives 15, so 'f'.
		char c1 = hexDigits[((paramByte & 0xF0) >> 4)];
		char c2 = hexDigits[(paramByte & 0xF)];
		paramStringBuffer.append(c1);
		paramStringBuffer.append(c2);
	}

	@Override
	public int delete(Uri uri, String s, String[] as) {
		throw new UnsupportedOperationException("not supported");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("not supported");
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		throw new UnsupportedOperationException("not supported");
	}

	@Override
	public boolean onCreate() {
		cacheDir = getContext().getCacheDir().getAbsolutePath();
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nosuchalgorithmexception) {
			LogUtils.debug(logTag, Log.getStackTraceString(nosuchalgorithmexception));
		}
		return true;
	}

	/**
	 * 网络文件的路径格式: /类别/md5/http://...，下载后缓存在 cacheDir 中；
	 * 其他路径从 assets 中读取
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String s)
			throws FileNotFoundException {
		AssetManager assetManager;
		String current_path = uri.getPath();
		if (current_path.contains("http://")) { // 非本地缓存图片
			File file;
			String[] segments = current_path.split("/");
			String uriclazz = segments[1];
			String md5 = segments[2];
			String extURLPath = current_path.substring(uriclazz.length() + 1
					+ md5.length() + 1 + 1);
			// The cache path is cacheDir/class/MD5-of-URL, so one URL under one class always maps
			// to one file.
			StringBuilder stringbuilder = new StringBuilder(cacheDir);
			stringbuilder.append("/").append(uriclazz).append("/")
					.append(hashString(extURLPath));
			file = new File(stringbuilder.toString());
			boolean bExist = file.exists();
			// The file is reused only when it exists and its content hash equals the checksum from
			// the URI; otherwise it is downloaded again over the same path.
			if (md5.equals(hashFile(file)) & bExist)
				return super.openAssetFile(Uri.parse("content://file.mobile.alrenor" + stringbuilder),s);
			try {
				LogUtils.debug(logTag, "download str_url="+extURLPath);
				URL url = new URL(extURLPath);
				InputStream contentinputstream = url.openStream();
				FileSaver.saveStream(stringbuilder.toString(), contentinputstream);
			} catch (MalformedURLException e) {
				LogUtils.debug(logTag, Log.getStackTraceString(e));
			} catch (IOException e) {
				LogUtils.debug(logTag, Log.getStackTraceString(e));
			}
			// Reached even when the download failed; openFile then opens whatever is at the cache
			// path.
			return super.openAssetFile(Uri.parse("content://file.mobile.alrenor" + stringbuilder),s);
		} else {// 本地assets图片资源
			assetManager = this.getContext().getAssets();
			String ext = "";
			String tmp = current_path;
			// For a path ending in .css, .js or .gif, the asset name is the path without its
			// leading slash plus ".jpg", so "/a/b.js" opens asset "a/b.js.jpg".
			if (tmp.endsWith(".css") || tmp.endsWith(".js") || tmp.endsWith(".gif"))
				ext = tmp.substring(1) + ".jpg";
			try {
				return assetManager.openFd(ext);
			} catch (IOException ioexception) {
				LogUtils.debug(logTag, Log.getStackTraceString(ioexception));
			}
			return super.openAssetFile(uri, s);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String s)
			throws FileNotFoundException {
		File file = new File(uri.getPath());
		if (!isInCacheDir(file))
			throw new FileNotFoundException(uri.getPath());
		// ParcelFileDescriptor.MODE_READ_ONLY: the descriptor can only read.
		int i = 0x10000000;
		return ParcelFileDescriptor.open(file, i);
	}

	@Override
	public Cursor query(Uri uri, String[] as, String s, String[] as1,
			String s1) {
		throw new UnsupportedOperationException("not supported");
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String s,
			String[] as) {
		throw new UnsupportedOperationException("not supported");
	}
}
