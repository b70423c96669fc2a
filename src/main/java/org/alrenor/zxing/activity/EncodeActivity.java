/*
 * Encodes the intent's text into a square barcode whose side is 7/8 of the screen's shorter side
 * and shows it as the whole screen through an ImageView. A missing or unknown format name, or text
 * the writer rejects, is logged and closes the activity.
 */
package org.alrenor.zxing.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import org.alrenor.utils.LogUtils4Exception;

/**
 * Shows the code of the text "ENCODE_DATA" in the barcode format named by "ENCODE_FORMAT"
 * (action org.boxiao.zxing.ENCODE); finishes when they can't be encoded.
 */
public class EncodeActivity extends Activity {
	private static final String TAG = "EncodeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Example: a 1080x1920 screen gives 1080*7/8 = 945 pixels per side.
		int size = Math.min(dm.widthPixels, dm.heightPixels) * 7 / 8;
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		try {
			BitMatrix result = new MultiFormatWriter().encode(getIntent().getStringExtra("ENCODE_DATA"),
					BarcodeFormat.valueOf(getIntent().getStringExtra("ENCODE_FORMAT")), size, size, hints);
			int width = result.getWidth();
			int height = result.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Set modules become opaque black and the rest opaque white, row by row, in
					// the order createBitmap expects.
					pixels[y * width + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
				}
			}
			ImageView image = new ImageView(this);
			image.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
			setContentView(image);
		} catch (Exception e) {
			LogUtils4Exception.logException(TAG, e);
			finish();
		}
	}
}
