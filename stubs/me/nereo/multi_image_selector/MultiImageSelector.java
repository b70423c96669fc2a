package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stands in for me.nereo.multi_image_selector.MultiImageSelector (multi-image-selector), which is
 * not served: sets up and starts MultiImageSelectorActivity, whose result holds the picked image
 * paths under "select_result".
 */
public class MultiImageSelector {

	private boolean showCamera = true;
	private int maxCount = 9;
	private int mode = MultiImageSelectorActivity.MODE_MULTI;

	private MultiImageSelector() {
	}

	public static MultiImageSelector create(Context context) {
		return new MultiImageSelector();
	}

	public MultiImageSelector showCamera(boolean show) {
		showCamera = show;
		return this;
	}

	public MultiImageSelector count(int count) {
		maxCount = count;
		return this;
	}

	public MultiImageSelector multi() {
		mode = MultiImageSelectorActivity.MODE_MULTI;
		return this;
	}

	public void start(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, showCamera);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, maxCount);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, mode);
		activity.startActivityForResult(intent, requestCode);
	}
}
