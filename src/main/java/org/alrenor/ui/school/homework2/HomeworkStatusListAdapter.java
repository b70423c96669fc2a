/*
 * Lists class users with their avatar and full name for a homework status screen. getView gets or
 * builds a row and its holder, then bindView fills it from the item at that position. Two holder
 * kinds and two view types exist for title rows and user rows. Every row takes the user-row path,
 * so every item is cast to ClassUser.
 */
package org.alrenor.ui.school.homework2;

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
import org.alrenor.model.ClassUser;

public class HomeworkStatusListAdapter extends BaseAdapter {

	private List<ClassUser> statuses;
	private Context context;
	private int selectedPosition = -1;

	public HomeworkStatusListAdapter(Context cxt, List<ClassUser> datas) {
		this.statuses = datas;
		context = cxt;
	}

	@Override
	public int getCount() {

		return statuses == null ? 0 : statuses.size();
	}

	@Override
	public Object getItem(int position) {

		return statuses == null ? null : statuses.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Only one of the two holders is set for a given row. bindView reads the one that matches
		// viewType.
		ViewHolder holder = null;
		TitleViewHolder tHolder = null;
		getItemViewType(position);
		// every row is rendered as a user row
		int viewType = 1;
		if (view == null) {
			switch (viewType) {
			case 0:
				tHolder = new TitleViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.homework_user_status_item, null);
				tHolder.titleView = (TextView) view
						.findViewById(R.id.notice_status_list_title);
				view.setTag(tHolder);
				break;
			case 1:
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.homework_user_status_item, null);
				holder.avatarView = (ImageView) view
						.findViewById(R.id.user_avatar);
				holder.nameView = (TextView) view
						.findViewById(R.id.user_name);
				holder.timeView = (TextView) view.findViewById(R.id.time);

				view.setTag(holder);
				break;
			}
		} else {
			switch (viewType) {
			case 0:
				tHolder = (TitleViewHolder) view.getTag();
				break;
			case 1:
				holder = (ViewHolder) view.getTag();
				break;
			}
		}
		// The shared holder is filled again on each call, so a recycled row never keeps the
		// previous user's name.
		bindView(tHolder, holder, viewType, position);

		return view;
	}

	private void bindView(TitleViewHolder tHolder, ViewHolder holder,
			int viewType, int position) {
		// On a null list getItem returns null, but getCount is then zero, so the list view does
		// not ask for this row.
		Object obj = getItem(position);
		switch (viewType) {
		case 0:
			tHolder.titleView.setText(obj.toString());
			break;
		case 1:
			ClassUser item = (ClassUser) obj;
			// The avatar is loaded into the row's image view by the shared ImageLoader, which must
			// already be set up before the list is shown.
			ImageLoader.getInstance().displayImage(item.getAvatar(), holder.avatarView);
			holder.nameView.setText(item.getFullName());
			break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		Object obj = getItem(position);
		// String items count as titles (type 0) and all other items as users (type 1). For
		// example, a list of one label string and two ClassUser objects gives types 0, 1, 1.
		return obj instanceof String ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	private class ViewHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView timeView;
	}

	private class TitleViewHolder {
		public TextView titleView;
	}

}
