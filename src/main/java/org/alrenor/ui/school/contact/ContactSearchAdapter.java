/*
 * Backs the contact search list with the caller's list, held by reference, so the activity's
 * changes appear after notifyDataSetChanged. Each row shows the contact's preview avatar through
 * ImageLoader and the contact's name. Rows are recycled through a ViewHolder kept in the view's
 * tag. getItem always returns null and getItemId always returns 0.
 */
package org.alrenor.ui.school.contact;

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
import org.alrenor.model.BaseContact;

/**
 * 通信录搜索结果列表项Adapter
 * 
 */
public class ContactSearchAdapter extends BaseAdapter {

	private List<BaseContact> data;

	private Context context;

	private ImageLoader imageLoader;

	public ContactSearchAdapter(Context context, List<BaseContact> data) {
		this.data = data;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		// A null list is shown as zero rows.
		return data == null ? 0 : data.size();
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
		// A row is inflated only when no recycled view is given; its holder goes into the view's
		// tag so later calls skip the findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.contact_search_listitem, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BaseContact bean = data.get(position);
		// Avatar and name are set on every call so a recycled row never shows the previous
		// contact.
		imageLoader.displayImage(bean.getAvatarUrlPre(),
				holder.avatar);
		holder.name.setText(bean.getName());
		return convertView;
	}

	class ViewHolder {
		TextView name;
		ImageView avatar;
	}
}
