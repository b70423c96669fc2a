/*
 * Builds three tappable text rows in code inside a white vertical layout; rows keeps them in the
 * same order as ids and labels, so one index names the same row everywhere.
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.ui.file.ImageUtils.ImgZpType;

/**
 * Lets the user pick how a picture is compressed before sending: normal (row rtl_1), high
 * (rtl_2) or not at all (rtl_3, showing the original size). The caller's listener handles the
 * taps and marks the choice with selectImgType.
 */
public class SelectImgTypeDialog extends BaseDialog {

	private final TextView[] rows = new TextView[3];

	public SelectImgTypeDialog(Activity cxt, String sizeText, ImgZpType type,
			View.OnClickListener listener) {
		super(cxt);
		LinearLayout content = new LinearLayout(cxt);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		int[] ids = { R.id.rtl_1, R.id.rtl_2, R.id.rtl_3 };
		String[] labels = { cxt.getString(R.string.img_zip_normal), cxt.getString(R.string.img_zip_high),
				cxt.getString(R.string.img_zip_none) + " (" + sizeText + ")" };
		// 16 dp of padding in pixels; at density 3 this is 48 px.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				cxt.getResources().getDisplayMetrics());
		for (int i = 0; i < rows.length; i++) {
			TextView row = new TextView(cxt);
			row.setId(ids[i]);
			row.setText(labels[i]);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			row.setOnClickListener(listener);
			content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			rows[i] = row;
		}
		setContentView(content);
		// Any type other than normal or high, null included, starts with the no-compression row
		// marked.
		selectImgType(type == ImgZpType.normal ? 0 : type == ImgZpType.high ? 1 : 2);
	}

	/**
	 * Marks row index (0 normal, 1 high, 2 none) as the chosen one.
	 */
	public void selectImgType(int index) {
		for (int i = 0; i < rows.length; i++) {
			// setSelected lets state-based backgrounds follow the choice; an index outside 0 to 2
			// unmarks every row.
			rows[i].setSelected(i == index);
			// Only the chosen row is blue and all others go back to black, so calling this again
			// moves the mark.
			rows[i].setTextColor(i == index ? Color.rgb(0x1e, 0x90, 0xff) : Color.BLACK);
		}
	}
}
