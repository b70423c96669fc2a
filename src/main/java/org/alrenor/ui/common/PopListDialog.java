/*
 * Reuses the parent's arrow pop-up with an empty string list, then swaps its list's adapter for
 * one that binds each map's icon and name into the platform's icon-and-text row layout.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import org.alrenor.R;

/**
 * Drop-down list of items with an icon, each a map holding "icon" (a drawable id as text) and
 * "name"; item clicks go to the given listener.
 */
public class PopListDialog extends NewMiddleArrowPopDialog {

	public PopListDialog(Context context, List<Map<String, String>> items,
			AdapterView.OnItemClickListener onItemClickListener, int width) {
		super(context, new String[0], onItemClickListener, width);
		ListView listView = (ListView) getContentView().findViewById(R.id.listview);
		// SimpleAdapter binds text to an ImageView by parsing it as a resource id, which is why
		// "icon" holds a drawable id as text.
		listView.setAdapter(new SimpleAdapter(context, items, android.R.layout.activity_list_item,
				new String[] { "icon", "name" }, new int[] { android.R.id.icon, android.R.id.text1 }));
	}
}
