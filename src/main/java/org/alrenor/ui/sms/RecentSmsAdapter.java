/*
 * Binds recent conversations to rows of recentsms_listitem. Each row shows a name, content, a
 * relative send time, an avatar loaded by the image loader, and an unread badge. setDeleteMode
 * switches every row between a plain view and one with a checkbox, which is ticked when the row's
 * bean is in the caller's selection set. Child views are looked up once per row and kept in a
 * ViewHolder set as the tag.
 */
package org.alrenor.ui.sms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Set;

import org.alrenor.R;
import org.alrenor.model.SmsBean;
import org.alrenor.utils.TimeUtils;

public class RecentSmsAdapter extends BaseAdapter {

	private Context context;
	private List<SmsBean> smsList;
	private boolean deleteMode;
	private Set<SmsBean> deleteData;
	private ImageLoader imageLoader;

	public RecentSmsAdapter(Context cxt, List<SmsBean> data) {
		context = cxt;
		smsList = data;
		// Each new adapter empties the shared loader's memory cache, so no avatar shown afterwards
		// comes from bitmaps cached in memory before.
		imageLoader = ImageLoader.getInstance();
		imageLoader.clearMemoryCache();
	}

	/**
	 * The set is held by reference and read with contains, so ticks follow SmsBean equality. It
	 * must be non-null whenever isDelete is true. notifyDataSetChanged redraws all visible rows
	 * with or without checkboxes.
	 */
	public void setDeleteMode(boolean isDelete, Set<SmsBean> deleteData) {
		this.deleteMode = isDelete;
		this.deleteData = deleteData;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return smsList == null ? 0 : smsList.size();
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
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.recentsms_listitem, null);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.unReadCount = (TextView) convertView
					.findViewById(R.id.unReadCnt);
			holder.content = (TextView) convertView
					.findViewById(R.id.content);
			holder.sendDate = (TextView) convertView
					.findViewById(R.id.sendDate);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.avatar);
			convertView.setTag(holder);
		}
		SmsBean sms = smsList.get(position);
		holder.name.setText(sms.name);
		holder.content.setText(sms.content);
		holder.sendDate.setText(TimeUtils.formatRelativeTime(sms.sendDate));

		imageLoader.displayImage(sms.getAvatarUrlPre(), holder.avatar);

		// A count of 0 or less hides the badge with GONE, so it takes no space. Both branches set
		// visibility, so a recycled row never shows an earlier row's count.
		if (sms.unReadCnt > 0) {
			holder.unReadCount.setVisibility(View.VISIBLE);
			holder.unReadCount.setText(String.valueOf(sms.unReadCnt));
		} else {
			holder.unReadCount.setVisibility(View.GONE);
		}

		// Checkbox state is set on every bind because rows are recycled; a row reused from a
		// ticked bean would otherwise stay ticked.
		if (deleteMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
			if (deleteData.contains(sms)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		CheckBox checkBox;
		ImageView avatar;
		TextView name, unReadCount, content, sendDate;
	}
}
