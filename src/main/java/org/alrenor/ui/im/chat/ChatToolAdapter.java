/*
 * Grid adapter for one page of chat tool entries from ChatToolManager, where each page holds
 * FaceManager.minCacheSize items.
 */
package org.alrenor.ui.im.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.common.gif.FaceManager;

public class ChatToolAdapter extends BaseAdapter {

	private Context context;
	private List<ChatToolItem> items;
	private int currentPage;

	public ChatToolAdapter(Context cxt, int currentPage) {
		this.context = cxt;
		this.currentPage = currentPage;
		items = ChatToolManager.getInstance(cxt).getItems();
	}

	@Override
	public int getCount() {
		// Counts the items left from this page's start, capped at one page; for example, 10 items
		// with a page size of 8 give 8 on page 0 and 2 on page 1.
		return Math.min(items.size() - FaceManager.minCacheSize * currentPage,
				FaceManager.minCacheSize);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.chat_tool_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.img);
			holder.label = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Position is relative to the page, so the list index is the page start plus position; for
		// example, page 1, position 1 with a page size of 8 is item 9.
		ChatToolItem item = items.get(currentPage * FaceManager.minCacheSize
				+ position);
		holder.icon.setBackgroundDrawable(item.getIcon());
		holder.label.setText(item.getName());
		return convertView;
	}
	
	class ViewHolder {
		ImageView icon;
		TextView label;
	}
}
