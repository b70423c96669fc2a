/*
 * A popup list for choosing the kind of post to create: text, image or video. The constructor
 * inflates the layout, builds one map per entry from two parallel arrays and hands them to a
 * SimpleAdapter. The caller supplies the row click listener and the width. The popup takes focus
 * and closes on an outside touch.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.R;

/**
 * 新建一条动态, 需要选择类型
 */
public class TrendsPopDialog extends PopupWindow {

	private View contentView;
	private ListView listView;
	private SimpleAdapter adapter;
	/**
	 * Paired by index with itemIcons. buildItems loops over itemIcons.length, so the two arrays
	 * must stay the same length.
	 */
	private String[] itemLabels = { "文字", "图片", "视频", };
	private int[] itemIcons = { R.drawable.ic_publish_text,
			R.drawable.ic_publish_image, R.drawable.ic_publish_video, };

	public TrendsPopDialog(Context context,
			AdapterView.OnItemClickListener onItemClickListener, int width) {
		super(context);
		contentView = LayoutInflater.from(context).inflate(
				R.layout.popup_dialog_new, null);
		listView = (ListView) contentView.findViewById(R.id.listview);
		// SimpleAdapter places each map's "item_icon" value into R.id.img and its "item_txt" value
		// into R.id.txt, matched by position in the two arrays.
		adapter = new SimpleAdapter(context, buildItems(context),
				R.layout.chat_funs_listitem, new String[] { "item_icon",
						"item_txt" }, new int[] { R.id.img,
						R.id.txt, });
		listView.setAdapter(adapter);
		// Row clicks go only to the caller's listener, and the popup does not dismiss itself, so
		// the listener must close it if needed.
		listView.setOnItemClickListener(onItemClickListener);

		// A background drawable is set so that outside touches can dismiss the popup.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setFocusable(true);
		this.setTouchable(true);
		this.setOutsideTouchable(true);

		this.setWidth(width);
		// The width is fixed by the caller, and the height wraps the three rows.
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setContentView(contentView);
	}

	/**
	 * Returns a new list on each call. Entry i pairs itemIcons[i] with itemLabels[i], so entry 1
	 * is the image icon with its label.
	 */
	public List<Map<String, Object>> buildItems(Context context) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < itemIcons.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("item_icon", itemIcons[i]);
			item.put("item_txt", itemLabels[i]);
			items.add(item);
		}
		return items;
	}
}
