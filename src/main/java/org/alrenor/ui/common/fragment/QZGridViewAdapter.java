/*
 * Inflates one qz_grid_item per visible row and binds a QZBean into it; a recycled row keeps its
 * views in a ViewHolder stored as its tag, so id lookups happen once per row.
 */
package org.alrenor.ui.common.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.QZBean;

/**
 * Rows of circles: icon, name and a mark when the circle has unread notices, chats, homework or
 * join requests. The list is held by reference, so the owner changes it and calls
 * notifyDataSetChanged.
 */
public class QZGridViewAdapter extends BaseAdapter {

	private List<QZBean> qzList;
	private Context cxt;

	public QZGridViewAdapter(List<QZBean> qzList, Context cxt) {
		this.qzList = qzList;
		this.cxt = cxt;
	}

	@Override
	public int getCount() {
		return qzList.size();
	}

	@Override
	public Object getItem(int position) {
		return qzList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The parent supplies layout parameters, while attachToRoot false leaves adding the
			// row to the list itself.
			convertView = LayoutInflater.from(cxt).inflate(R.layout.qz_grid_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.qz_icon);
			holder.name = (TextView) convertView.findViewById(R.id.qz_name);
			holder.unread = convertView.findViewById(R.id.qz_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		QZBean qz = qzList.get(position);
		holder.name.setText(qz.getName());
		ImageLoader.getInstance().displayImage(qz.getIconUrlPre(), holder.icon);
		// Set both ways because a recycled row may still show the mark from its previous item.
		holder.unread.setVisibility(qz.hasUnReadInfo() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
		View unread;
	}
}
