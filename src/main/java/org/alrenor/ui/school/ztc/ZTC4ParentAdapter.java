/*
 * Binds each record of the activity's own list to a recycled row that shows time, answer state,
 * subject, publisher and an avatar. The activity mutates the shared list instance and calls
 * notifyDataSetChanged. The avatar source depends on the activity's isParentMode at bind time, so
 * a tab switch changes it on the next redraw.
 */
package org.alrenor.ui.school.ztc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.ZTCRecord;
import org.alrenor.utils.TimeUtils;

public class ZTC4ParentAdapter extends BaseAdapter {

	private List<ZTCRecord> records;
	private ZTC4Parent parent;
	private String replyText;
	private String toReplyText;

	private ImageLoader imageLoader;
	private String avatarUrl;

	/**
	 * The two state texts and the logged-in user's avatar URL are resolved once here. A later
	 * change to the user's data is not picked up.
	 */
	public ZTC4ParentAdapter(List<ZTCRecord> data, ZTC4Parent cxt) {
		records = data;
		parent = cxt;
		replyText = cxt.getString(R.string.hasReply);
		toReplyText = cxt.getString(R.string.toReply);
		imageLoader = ImageLoader.getInstance();
		avatarUrl = BxApplication.getInstance().userInfo.getData()
				.getBxc_user().getAvatarUrlPre();
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup p) {
		ViewHolder holder;
		// A fresh view is inflated only when no recycled one is offered. The holder caches its
		// child lookups in the view's tag.
		if (view == null) {
			view = LayoutInflater.from(parent).inflate(
					R.layout.ztc4teacher_item, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) view
					.findViewById(R.id.ztcitem_title);
			holder.publisherView = (TextView) view
					.findViewById(R.id.ztcitem_publisher);
			holder.stateView = (TextView) view
					.findViewById(R.id.ztcitem_state);
			holder.timeView = (TextView) view
					.findViewById(R.id.ztcitem_time);
			holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		ZTCRecord record = records.get(pos);
		holder.timeView.setText(TimeUtils.formatRelativeTime(record.publishDate));
		// An answered record shows replyText, enabled, in gray2. An unanswered record shows
		// toReplyText, disabled, in red2.
		holder.stateView.setText(record.state ? replyText : toReplyText);
		holder.stateView.setEnabled(record.state);
		holder.stateView.setTextColor(record.state ? parent.getResources().getColor(R.color.gray2):parent.getResources().getColor(R.color.red2));
		holder.titleView.setText(record.subject);
		holder.publisherView.setText(record.publisherName);

		// own avatar in the first tab, the publisher's in the other
		if (!parent.isParentMode) {
			imageLoader.displayImage(avatarUrl, holder.avatarView);
		} else {
			imageLoader.displayImage(record.getPublisherAvatarUrlPre(),
					holder.avatarView);
		}

		return view;
	}

	public class ViewHolder {
		public TextView titleView;
		public TextView publisherView;
		public TextView stateView;
		public TextView timeView;
		public ImageView avatarView;
	}

}
