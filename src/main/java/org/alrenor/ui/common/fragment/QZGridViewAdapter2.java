/*
 * Uses the same row pattern and qz_grid_item layout as the circle adapter: the icon view shows the
 * class cover and the unread mark shows new pushed content. The activity serves only as the
 * inflater's context.
 */
package org.alrenor.ui.common.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.ui.BoXiao;

/**
 * Rows of the home tab's class spaces: cover, name and a mark when the space has new pushed
 * content. The list is held by reference, so the owner changes it and calls
 * notifyDataSetChanged.
 */
public class QZGridViewAdapter2 extends BaseAdapter {

	private List<ClazzBean> clazzList;
	private BoXiao activity;

	public QZGridViewAdapter2(List<ClazzBean> clazzList, BoXiao activity) {
		this.clazzList = clazzList;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return clazzList.size();
	}

	@Override
	public Object getItem(int position) {
		return clazzList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.qz_grid_item, parent,
					false);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.qz_icon);
			holder.name = (TextView) convertView.findViewById(R.id.qz_name);
			holder.newPush = convertView.findViewById(R.id.qz_unread);
			convertView.setTag(holder);
		} else {
			// A recycled row brings its holder in the tag, avoiding repeated findViewById.
			holder = (ViewHolder) convertView.getTag();
		}
		ClazzBean clazz = clazzList.get(position);
		holder.name.setText(clazz.getClazzName());
		ImageLoader.getInstance().displayImage(clazz.getCoverUrl(), holder.cover);
		// A class without a bubble list counts as having no new push.
		boolean isNewPush = clazz.getBubbleList() != null && clazz.getBubbleList().isNewPush();
		// Set both ways so a recycled row never keeps the mark of its previous class.
		holder.newPush.setVisibility(isNewPush ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		ImageView cover;
		TextView name;
		View newPush;
	}
}
