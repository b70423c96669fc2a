/*
 * Grid adapter over a caller-owned list of users that shows each user's avatar and name. A
 * delete-mode flag, toggled by the host, shows a delete icon on every cell. The list is held by
 * reference, so the host changes it in place and calls notifyDataSetChanged instead of passing a
 * new list.
 */
package org.alrenor.ui.qz;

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
import org.alrenor.model.BaseUser;

public class ChoosedBaseContactAdapter extends BaseAdapter {
	private List<? extends BaseUser> data;
	private Context context;
	/**
	 * Only affects drawing. Removing a user on tap is left to the host's click listener.
	 */
	private boolean canDelete;
	private ImageLoader imageLoader;

	public ChoosedBaseContactAdapter(List<? extends BaseUser> data,
			Context cxt) {
		this.data = data;
		this.context = cxt;
		imageLoader = ImageLoader.getInstance();
	}

	public List<? extends BaseUser> getData() {
		return data;
	}

	public boolean isDeleteMode() {
		return canDelete;
	}

	public void setDeleteMode(boolean canDelete) {
		this.canDelete = canDelete;
	}

	@Override
	public int getCount() {
		// A null list counts as zero cells.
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.qz_create_choosed_item, null);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.avatar);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name);
			holder.deleteIc = (ImageView) convertView
					.findViewById(R.id.delete_ic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The cell reads position straight from the shared list, so the host must notify after
		// each change to keep getCount and the list in step.
		BaseUser bean = data.get(position);
		holder.nameTv.setText(bean.getName());
		imageLoader.displayImage(bean.getAvatarUrlPre(), holder.avatar);
		// Set on every bind so that recycled cells follow the current mode in both directions.
		holder.deleteIc.setVisibility(canDelete ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		ImageView avatar;
		ImageView deleteIc;
		TextView nameTv;
	}
}
