/*
 * Draws one row per circle member, with avatar, name, duty and a checkbox, for either list on the
 * invite screen. It stores the caller's members, existedMembers and choosedMembers lists by
 * reference, so changes the activity makes to them show on the next getView.
 */
package org.alrenor.ui.qz;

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

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.QzMember;

public class InviteQzMemberToQzMucAdapter extends BaseAdapter {	
	private Context context;
	private List<QzMember> members;
	private List<QzMember> existedMembers;
	private List<QzMember> choosedMembers;
	private ImageLoader imageLoader;
	private String currentUserId;
	
	/**
	 * The activity reads rows through this list, because getItem returns null and getItemId
	 * returns 0 for every position.
	 */
	public List<QzMember> getMembers() {
		return members;
	}

	public InviteQzMemberToQzMucAdapter(List<QzMember> data,Context context, List<QzMember> existedMembers, List<QzMember> choosedMembers) {
		this.members = data;
		this.context = context;
		this.existedMembers = existedMembers;
		this.choosedMembers = choosedMembers;
		imageLoader = ImageLoader.getInstance();
		// The current user's id is read once here; getView uses it to hide that user's checkbox.
		currentUserId = BxApplication.getInstance().userInfo.getData().getBxc_user().getUserId_valid();
	}

	public int getCount() {
		return this.members == null ? 0 : this.members.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	class ViewHolder {
		CheckBox checkBox;
		ImageView avatar;
		TextView name;
		TextView title;
	}

	/**
	 * Reuses convertView and its ViewHolder tag when one is given, and inflates a new row only
	 * when none is supplied.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.qz_member_list_item , null);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		QzMember bean = members.get(position);
		holder.name.setText(bean.getName());
		holder.title.setText(bean.getDuty());
		imageLoader.displayImage(bean.getAvatarUrlPre(), holder.avatar);
		
		// 已在讨论组中的成员和当前用户不可选
		if(!existedMembers.contains(bean) && !bean.getUserId().equals(currentUserId)) {
			holder.checkBox.setVisibility(View.VISIBLE);
			// The checked state is set again on every bind because a recycled row still carries
			// the previous member's state; hidden checkboxes use INVISIBLE so they keep their
			// space in the row.
			holder.checkBox.setChecked(choosedMembers.contains(bean));
		} else
			holder.checkBox.setVisibility(View.INVISIBLE);
		
		return convertView;
	}
}
