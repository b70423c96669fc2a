/*
 * Binds a list of system-message beans to rows of sys_msg_list_item, showing each message's text,
 * its creation time formatted relative to now, and an icon chosen by its flag. Each row's child
 * views are looked up once and kept in a ViewHolder set as the view's tag, so recycled rows skip
 * findViewById.
 */
package org.alrenor.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.SysMsgBean;
import org.alrenor.utils.TimeUtils;

public class SysMsgListAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so edits to the caller's list appear once
	 * notifyDataSetChanged is called; a null list counts as empty.
	 */
	private List<SysMsgBean> messages;
	private Context context;

	@Override
	public Object getItem(int position) {
		// Delegates to getBean, so both return the same bean, or null when no list was given.
		return getBean(position);
	}

	public SysMsgListAdapter(Context cxt, List<SysMsgBean> data) {
		messages = data;
		context = cxt;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		// A null view means there is no row to recycle: inflate one, look up its children once and
		// store them as the tag for later reuse.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.sys_msg_list_item, null);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.flag = (ImageView) view.findViewById(R.id.flag);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		SysMsgBean bean = getBean(pos);
		holder.title.setText(bean.getMsg());
		holder.time.setText(TimeUtils.formatRelativeTime(bean.getCrtTime()));

		// Only a flag of exactly 1 picks icon_notice_school_read; 0 or any other value picks
		// icon_notice_school. Both branches set the icon, so a recycled row never keeps the
		// previous row's icon.
		if (1l == bean.getFlag()) {
			holder.flag.setBackgroundResource(R.drawable.icon_notice_school_read);
		} else {
			holder.flag.setBackgroundResource(R.drawable.icon_notice_school);
		}
		return view;
	}

	public SysMsgBean getBean(int pos) {
		// Returns null only when the list is null; an out-of-range pos still throws from List.get.
		return messages == null ? null : messages.get(pos);
	}

	private static class ViewHolder {
		public TextView title;
		public TextView time;
		public ImageView flag;
	}

}
