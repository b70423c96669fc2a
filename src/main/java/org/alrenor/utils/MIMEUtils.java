/*
 * Maps a file name or URL to a MIME type and an attachment icon through one lazily built table
 * keyed by lower-case extension, and builds the view intent for a local file from that type.
 * extensionOf normalizes every lookup, so both maps are queried with the same key. Unknown or
 * missing extensions fall back to the wildcard type and icon_unknown.
 */
package org.alrenor.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.alrenor.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * MIME type and list icon of a file by its extension, and the intent that opens a local file in
 * another app.
 */
public class MIMEUtils {

	/**
	 * Created on the first getInstance call; the table never changes afterwards.
	 */
	private static MIMEUtils instance;

	/**
	 * Both maps share the same keys and are filled together by put. Keys must be lower case,
	 * because extensionOf lower-cases the name before any lookup.
	 */
	private final Map<String, String> mimeTypes = new HashMap<String, String>();
	private final Map<String, Integer> icons = new HashMap<String, Integer>();

	public static synchronized MIMEUtils getInstance() {
		if (instance == null) {
			instance = new MIMEUtils();
		}
		return instance;
	}

	private MIMEUtils() {
		put("jpg", "image/jpeg", R.drawable.icon_img);
		put("jpeg", "image/jpeg", R.drawable.icon_img);
		put("png", "image/png", R.drawable.icon_img);
		put("gif", "image/gif", R.drawable.icon_img);
		put("bmp", "image/bmp", R.drawable.icon_img);
		put("webp", "image/webp", R.drawable.icon_img);
		put("txt", "text/plain", R.drawable.icon_txt);
		put("log", "text/plain", R.drawable.icon_txt);
		put("xml", "text/xml", R.drawable.icon_txt);
		put("htm", "text/html", R.drawable.icon_txt);
		put("html", "text/html", R.drawable.icon_txt);
		put("doc", "application/msword", R.drawable.icon_doc);
		put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.icon_doc);
		put("wps", "application/vnd.ms-works", R.drawable.icon_doc);
		put("xls", "application/vnd.ms-excel", R.drawable.icon_xls);
		put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.icon_xls);
		put("ppt", "application/vnd.ms-powerpoint", R.drawable.icon_ppt);
		put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.icon_ppt);
		put("pdf", "application/pdf", R.drawable.icon_pdf);
		put("zip", "application/zip", R.drawable.icon_zip);
		put("rar", "application/x-rar-compressed", R.drawable.icon_zip);
		put("7z", "application/x-7z-compressed", R.drawable.icon_zip);
		put("apk", "application/vnd.android.package-archive", R.drawable.icon_apk);
		put("mp3", "audio/mpeg", R.drawable.icon_music);
		put("amr", "audio/amr", R.drawable.icon_music);
		put("wav", "audio/x-wav", R.drawable.icon_music);
		put("aac", "audio/aac", R.drawable.icon_music);
		put("m4a", "audio/mp4", R.drawable.icon_music);
		put("ogg", "audio/ogg", R.drawable.icon_music);
		put("mp4", "video/mp4", R.drawable.icon_video);
		put("3gp", "video/3gpp", R.drawable.icon_video);
		put("avi", "video/x-msvideo", R.drawable.icon_video);
		put("mov", "video/quicktime", R.drawable.icon_video);
		put("wmv", "video/x-ms-wmv", R.drawable.icon_video);
		put("rmvb", "application/vnd.rn-realmedia-vbr", R.drawable.icon_video);
		put("flv", "video/x-flv", R.drawable.icon_video);
	}

	/**
	 * Adding an extension here is the only way to give it a type and an icon. A repeated extension
	 * overwrites the earlier pair.
	 */
	private void put(String ext, String mime, int icon) {
		mimeTypes.put(ext, mime);
		icons.put(ext, icon);
	}

	/**
	 * Lower-case extension after the last dot of the name or URL (query cut off), or "".
	 */
	private static String extensionOf(String name) {
		if (name == null) {
			return "";
		}
		// Cutting at the first '?' lets URLs match: "a/photo.JPG?w=100" becomes "a/photo.JPG",
		// which gives "jpg".
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		int dot = name.lastIndexOf('.');
		int slash = name.lastIndexOf('/');
		// There is no extension when the name has no dot, when the last dot sits in a folder name
		// ("a.b/file": dot 1 comes before slash 3), or when the name ends with a dot ("file.").
		if (dot < 0 || dot < slash || dot == name.length() - 1) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase(Locale.US);
	}

	/**
	 * The MIME type for the file name's extension, or the wildcard type when it is not known.
	 */
	public String getMimeType(String fileName) {
		String type = mimeTypes.get(extensionOf(fileName));
		return type == null ? "*/*" : type;
	}

	public String getMimeType(File file) {
		return getMimeType(file.getName());
	}

	public boolean isImage(String fileName) {
		return getMimeType(fileName).startsWith("image/");
	}

	/**
	 * Icon for a file name or URL in attachment lists; icon_unknown when the extension is not
	 * known.
	 */
	public int getFileIconResId(String fileName) {
		Integer icon = icons.get(extensionOf(fileName));
		return icon == null ? R.drawable.icon_unknown : icon;
	}

	/**
	 * ACTION_VIEW of the file through the app's FileProvider, with read permission granted and
	 * in a new task, so an application context can start it.
	 */
	public Intent getOpenFileIntent(Context context, File file) {
		// The URI comes from FileProviderUtils rather than being a plain file URI. The read grant
		// added below lets the receiving app open it.
		Uri uri = FileProviderUtils.getFileUri(context, file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, getMimeType(file));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
