/*
 * Adapts a list of circle members for display. Each row shows name, duty, an optional online or
 * offline label, an avatar loaded through Universal Image Loader, and a delete checkbox.
 * updateDeleteState supplies the selection list, which the adapter only reads with contains. The
 * user's own id and owner flag are captured once at construction, so later changes to QzManager's
 * current member do not reach an existing adapter. An owner may select anyone but themselves; any
 * other user may select only members who are neither admin nor owner.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.QzMember;

public class QzMemberAdapter extends BaseAdapter {
	/**
	 * Held by reference; caller changes appear after notifyDataSetChanged.
	 */
	private List<QzMember> members;
	private List<QzMember> deleteMembers;
	private Context context;
	private boolean showOnlineState;
	private boolean canDelete;
	private boolean isOwner;
	private String selfUserId;
	private int onlineColor;
	private ImageLoader imageLoader;

	public QzMemberAdapter(List<QzMember> data, Context cxt) {
		members = data;
		context = cxt;
		onlineColor = cxt.getResources().getColor(R.color.green_addfriend);
		imageLoader = ImageLoader.getInstance();
		// Needs logged-in user data in the application, or this chain of calls fails.
		selfUserId = BxApplication.getInstance().userInfo.getData().getBxc_user().getUserId_valid();
		isOwner = QzManager.getInstance().isOwner();
	}

	public List<QzMember> getMembers() {
		return members;
	}

	public void updateDeleteState(boolean canDelete, List<QzMember> deleteMembers) {
		this.deleteMembers = deleteMembers;
		this.canDelete = canDelete;
		// Redraws at once so checkboxes appear or vanish with the mode change.
		notifyDataSetChanged();
	}

	/**
	 * No redraw here; set it before the adapter is attached or before the next refresh.
	 */
	public void setShowOnlineState(boolean getOnLineState) {
		this.showOnlineState = getOnLineState;
	}

	@Override
	public int getCount() {
		return members == null ? 0 : members.size();
	}

	@Override
	public Object getItem(int position) {
		// Members are not exposed through getItem; getMembers gives them by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled through the tag holder, so every field below is reset on each call.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.qz_member_list_item, null);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		QzMember bean = members.get(position);
		holder.name.setText(bean.getName());
		holder.title.setText(bean.getDuty());

		if (showOnlineState) {
			holder.state.setVisibility(View.VISIBLE);
			if (bean.isOnLine()) {
				holder.state.setText(R.string.onLine);
				holder.state.setTextColor(onlineColor);
			}else {
				holder.state.setTextColor(Color.GRAY);
				holder.state.setText(R.string.offLine);
			}
		} else {
			holder.state.setVisibility(View.GONE);
		}
		
		imageLoader.displayImage(bean.getAvatarUrlPre(),
				holder.avatar);

		// GONE removes the checkbox outside delete mode; INVISIBLE keeps row alignment for members
		// that cannot be selected. For example, an owner sees no checkbox on their own row.
		if (canDelete) {
			if(isOwner){
				//圈主只能选中普通成员或管理员将进行删除
				if(bean.getUserId().equals(selfUserId)){
					holder.checkBox.setVisibility(View.INVISIBLE);
				}else{
					holder.checkBox.setVisibility(View.VISIBLE);
					// Set on every bind because a recycled checkbox keeps its previous checked
					// state.
					holder.checkBox.setChecked(deleteMembers.contains(bean));
				}
			}else{
				//管理员只能选择普通成员进行删除
				if(bean.isAdminOrOwner()){
					holder.checkBox.setVisibility(View.INVISIBLE);
				}else{
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked(deleteMembers.contains(bean));
				}
			}
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		CheckBox checkBox;
		ImageView avatar;
		TextView name;
		TextView state;
		TextView title;
	}
}
