/*
 * Reuses its superclass's popup for two kinds of list: the string form passes straight through,
 * while the map form builds the popup with no strings and then sets its own adapter on the list.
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
 * Drop-down list under a title or button, of plain strings or of items with an icon; item clicks
 * go to the given listener.
 */
public class PopupDialogNew extends NewMiddleArrowPopDialog {

	public PopupDialogNew(Context context, String[] data,
			AdapterView.OnItemClickListener onItemClickListener, int popviewWidth) {
		super(context, data, onItemClickListener, popviewWidth);
	}

	/**
	 * Items are maps holding "icon" (a drawable id as text) and "text".
	 */
	public PopupDialogNew(Context context, List<Map<String, String>> data,
			AdapterView.OnItemClickListener onItemClickListener, int popviewWidth) {
		// An empty array is passed, so the items come only from the SimpleAdapter set below.
		super(context, new String[0], onItemClickListener, popviewWidth);
		ListView listView = (ListView) getContentView().findViewById(R.id.listview);
		// Each map becomes one platform activity_list_item row, with the icon value bound to
		// android.R.id.icon and the text value to android.R.id.text1.
		listView.setAdapter(new SimpleAdapter(context, data, android.R.layout.activity_list_item,
				new String[] { "icon", "text" }, new int[] { android.R.id.icon, android.R.id.text1 }));
	}
}
