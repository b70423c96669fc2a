/*
 * Binds notices to qz_notice_item rows: the title, the release time formatted relative to now, an
 * attachment marker when the file URL is non-empty, and a read or unread flag icon. It reads
 * straight from the list it was given, so the owner's changes appear after notifyDataSetChanged.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.utils.TimeUtils;

public class QZNoticeAdapter extends BaseAdapter {
	private List<QzNoticeBean> notices;
	private Context context;

	public QZNoticeAdapter(List<QzNoticeBean> data, Context cxt) {
		this.notices = data;
		this.context = cxt;

	}

	@Override
	public int getCount() {
		return notices == null ? 0 : notices.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null rather than the notice, so callers must index their own list by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		// Each view is inflated once and its children are cached in a ViewHolder tag. Recycled
		// views reuse that holder, which is why the attachment marker is set to both visible and
		// gone below.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.qz_notice_item, null);

			holder.titleText = (TextView) view.findViewById(R.id.tv_title);
			holder.timeText = (TextView) view.findViewById(R.id.tv_time);
			holder.attachIcon = view.findViewById(R.id.img_attach);
			holder.flagIcon = (ImageView) view.findViewById(R.id.img_flag);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		QzNoticeBean bean = notices.get(pos);

		holder.titleText.setText(bean.getTitle());
		holder.timeText.setText(TimeUtils.formatRelativeTime(bean
				.getReleaseTime()));

		if (!TextUtils.isEmpty(bean.getFileUrl())) {
			holder.attachIcon.setVisibility(View.VISIBLE);
		} else {
			holder.attachIcon.setVisibility(View.GONE);
		}

		holder.flagIcon
				.setImageResource(bean.isReadFlg() ? R.drawable.icon_notice_school_read
						: R.drawable.icon_notice_school);

		return view;
	}

	class ViewHolder {
		public TextView titleText;
		public TextView timeText;
		public View attachIcon;
		private ImageView flagIcon;
	}
}
