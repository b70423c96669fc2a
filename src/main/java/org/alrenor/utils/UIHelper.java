/*
 * Static view helpers that need no instance. They measure text widths, show a one-time revoke
 * notice whose flag is stored in global preferences, and launch the image gallery from a chat's
 * message list.
 */
package org.alrenor.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.im.model.IMMessage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;

/**
 * Small screen helpers shared by the chat screens and the course screen.
 */
public class UIHelper {

	private static final String REVOKE_TIP_SHOWN = "revokeMsgTipShown";

	/**
	 * Width in pixels of the widest of the texts drawn at the given size in sp.
	 */
	public static float measureLongestTextWidth(Context context, String[] texts, int textSizeSp) {
		Paint paint = new Paint();
		// The size is converted from sp to pixels with the display's scaled density, so the
		// measured width follows the user's font scale.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
				context.getResources().getDisplayMetrics()));
		float max = 0;
		for (String text : texts) {
			if (text != null) {
				max = Math.max(max, paint.measureText(text));
			}
		}
		return max;
	}

	/**
	 * Tells the user that the message was revoked, the first time only. Callable from any thread.
	 */
	public static void showRevokeMsgTipOnce() {
		BxApplication app = BxApplication.getInstance();
		if (!BxPreferences.getGlobalBoolean(app, REVOKE_TIP_SHOWN, false)) {
			// The flag is written before the toast is shown, so later calls stay silent even if
			// the toast never appears.
			BxPreferences.putGlobalBoolean(app, REVOKE_TIP_SHOWN, true);
			app.showToast(R.string.youRevokedOneMsg);
		}
	}

	/**
	 * Opens BxGallery on the image messages of a chat, at the tapped one. A received image that is
	 * already on the device is shown from its file, others from their URL.
	 */
	public static void openImageGallery(Activity activity, List<IMMessage> messages, IMMessage current) {
		ArrayList<String> paths = new ArrayList<String>();
		int position = 0;
		for (IMMessage msg : messages) {
			if (msg.bxFile == null || !BXFile.MimeType.IMAGE.equals(msg.bxFile.getMimeType())) {
				continue;
			}
			// The index is taken before this message's entry is added, so it points at the entry
			// about to be appended. Identity is checked first, then equals.
			if (msg == current || msg.equals(current)) {
				position = paths.size();
			}
			String path = msg.bxFile.getFilePath();
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				paths.add("file://" + path);
			} else if (!TextUtils.isEmpty(msg.bxFile.getUrl())) {
				paths.add(msg.bxFile.getUrl());
			} else if (msg == current) {
				paths.add("file://" + path);
			}
		}
		Intent intent = new Intent(activity, BxGallery.class);
		// BxGallery receives the list and the start index under these two extra names.
		intent.putStringArrayListExtra("org.boxiao.IMAGES", paths);
		intent.putExtra("org.boxiao.IMAGE_POSITION", position);
		activity.startActivity(intent);
	}
}
