/*
 * Hands the pick to the system ACTION_GET_CONTENT chooser and returns its Uris as MediaItems,
 * unlike the library's activity, which shows its own grid of the device's photos and videos.
 */
package vn.tungdx.mediapicker.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;

/**
 * Stands in for the picker activity of the tungdx media picker, which is not served: hands on to
 * the system ACTION_GET_CONTENT chooser for the photos or videos the options ask for, and returns
 * the picked ones as MediaItems with RESULT_OK.
 */
public class MediaPickerActivity extends Activity {

	public static final String EXTRA_MEDIA_OPTIONS = "extra_media_options";
	public static final String EXTRA_MEDIA_SELECTED = "extra_media_selected";
	private static final int REQUEST_PICK = 1;

	public static void open(Activity activity, int requestCode, MediaOptions options) {
		Intent intent = new Intent(activity, MediaPickerActivity.class);
		intent.putExtra(EXTRA_MEDIA_OPTIONS, options);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The picked items from the result intent, or null.
	 */
	public static ArrayList<MediaItem> getMediaItemSelected(Intent intent) {
		if (intent == null) {
			return null;
		}
		return intent.getParcelableArrayListExtra(EXTRA_MEDIA_SELECTED);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		MediaOptions options = (MediaOptions) getIntent().getSerializableExtra(EXTRA_MEDIA_OPTIONS);
		boolean video = options != null && options.isVideo();
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		pick.setType(video ? "video/*" : "image/*");
		pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options != null && options.isMultiple());
		startActivityForResult(Intent.createChooser(pick, null), REQUEST_PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK) {
			return;
		}
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		if (resultCode == RESULT_OK && data != null) {
			ClipData clip = data.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++) {
					items.add(new MediaItem(clip.getItemAt(i).getUri()));
				}
			} else if (data.getData() != null) {
				items.add(new MediaItem(data.getData()));
			}
		}
		if (items.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			result.putParcelableArrayListExtra(EXTRA_MEDIA_SELECTED, items);
			setResult(RESULT_OK, result);
		}
		finish();
	}
}
