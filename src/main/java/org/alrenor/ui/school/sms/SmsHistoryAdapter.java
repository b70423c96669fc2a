/*
 * Binds SmsItem rows for the history list, colouring a status stripe and icon by receive status
 * and letting a tap toggle the message text between one line and full length. Rows are recycled
 * through a ViewHolder kept as the view's tag, so every bind must set each field it shows. The
 * list is read through the caller's reference, and changes appear only after the owner calls
 * notifyDataSetChanged.
 */
package org.alrenor.ui.school.sms;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.SmsItem;

public class SmsHistoryAdapter extends BaseAdapter {

	private Context context;
	private List<SmsItem> smsItems;

	public SmsHistoryAdapter(Context context, List<SmsItem> smsItems) {
		this.smsItems = smsItems;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		return smsItems == null ? 0 : smsItems.size();
	}

	@Override
	public Object getItem(int position) {
		return getSmsItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across inserts or clears.
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views looked up once; recycled rows reuse the holder
		// stored in their tag.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.sms_history_item, null);
			holder.lineView = (ImageView) view.findViewById(R.id.img_line);
			holder.statusIcon = (ImageView) view.findViewById(R.id.img_status);
			holder.nameView = (TextView) view.findViewById(R.id.tv_name);
			holder.timeView = (TextView) view.findViewById(R.id.tv_time);
			holder.contentView = (TextView) view.findViewById(R.id.tv_content);
			holder.itemLayout = view.findViewById(R.id.llo_item);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		SmsItem model = getSmsItem(pos);
		// "R" gives the success styling and "N" the failure styling; any other value, including
		// null, falls through to the sending styling.
		if ("R".equals(model.getReceiveStatus())) {
			holder.lineView.setBackgroundColor(Color.parseColor("#59c067"));
			holder.statusIcon.setBackgroundResource(R.drawable.sms_success);
		} else if ("N".equals(model.getReceiveStatus())) {
			holder.lineView.setBackgroundColor(Color.parseColor("#ff4d4d"));
			holder.statusIcon.setBackgroundResource(R.drawable.sms_failure);
		} else {
			holder.lineView.setBackgroundColor(Color.parseColor("#55a8ea"));
			holder.statusIcon.setBackgroundResource(R.drawable.sms_sending);
		}
		holder.nameView.setText(model.getReceiverName());
		holder.timeView.setText(model.getSendDataStr());
		holder.contentView.setText(model.getContent());
		// A final copy lets the click listener reach this row's views.
		final ViewHolder clickHolder = holder;
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle state lives in the content view's tag: null counts as false, so the
				// first tap sets single-line and stores true, and the next tap restores multi-line
				// and stores false. The tag stays on a recycled view, so a reused row keeps its
				// last toggle state.
				boolean isSingle = clickHolder.contentView.getTag() == null ? false
						: (Boolean) clickHolder.contentView.getTag();

				clickHolder.contentView.setSingleLine(!isSingle);
				clickHolder.contentView.setTag(!isSingle ? true : false);
			}
		});
		return view;
	}

	public SmsItem getSmsItem(int pos) {
		// Returns null for a null list; otherwise an out-of-range position throws from List.get.
		return smsItems == null ? null : smsItems.get(pos);
	}

	private static class ViewHolder {
		public ImageView lineView;
		public ImageView statusIcon;
		public TextView nameView;
		public TextView timeView;
		public TextView contentView;
		public View itemLayout;
	}

}
