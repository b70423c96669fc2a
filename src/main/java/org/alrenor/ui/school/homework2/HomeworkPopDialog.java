/*
 * Popup window listing four fixed action labels. The caller passes a click listener that gets
 * positions 0 to 3 in the order of items, and the width; the height wraps the content.
 */
package org.alrenor.ui.school.homework2;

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

public class HomeworkPopDialog extends PopupWindow {

	private ListView listView;
	private SimpleAdapter adapter;
	private String[] items;
	private View contentView;

	public HomeworkPopDialog(Context context, AdapterView.OnItemClickListener onItemClickListener, int width) {
		super(context);
		contentView = LayoutInflater.from(context).inflate(R.layout.popup_dialog_new, null);
		listView = (ListView) contentView.findViewById(R.id.listview);
		adapter = new SimpleAdapter(context, buildItems(context), R.layout.homework_pop_listitem,
				new String[] { "item_txt" }, new int[] { R.id.txt });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);

		// A background drawable is set together with outside-touchable, so that a tap outside the
		// popup closes it.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setWidth(width);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(contentView);
	}

	/**
	 * Makes one map per label under the key "item_txt", which the SimpleAdapter binds to R.id.txt
	 * in each row. It also resets the items field each time it is called.
	 */
	public List<Map<String, Object>> buildItems(Context context) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		items = new String[] { "批复", "查看得分", "复制", "删除" };
		for (int i = 0; i < items.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("item_txt", items[i]);
			list.add(map);
		}
		return list;
	}
}
