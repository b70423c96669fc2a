/*
 * Lazily created singleton that builds the chat tool list once from two parallel array resources,
 * names and drawables, matched by index.
 */
package org.alrenor.ui.im.chat;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;

public class ChatToolManager {

	private static ChatToolManager instance;
	private List<ChatToolItem> items = new ArrayList<ChatToolItem>();

	public static ChatToolManager getInstance(Context cxt) {
		if(instance == null){
			instance = new ChatToolManager(cxt);
		}
		return instance;
	}

	private ChatToolManager(Context cxt) {
		String[] names = cxt.getResources().getStringArray(
				R.array.chat_functions);
		TypedArray res = cxt.getResources().obtainTypedArray(
				R.array.chat_functions_res);

		// The name array sets the count and drawable i pairs with name i. The TypedArray is
		// recycled once all drawables are read.
		for (int i = 0; i < names.length; i++) {
			ChatToolItem item = new ChatToolItem(names[i], res.getDrawable(i));
			items.add(item);
		}
		res.recycle();
	}

	public List<ChatToolItem> getItems() {
		return items;
	}

}
