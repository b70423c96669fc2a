/*
 * Feeds a grid of group chat member cells: one cell per IMFriendBean, then one extra cell for
 * non-owners and two for owners. getCount refreshes memberCount from the list, and getView uses
 * that stored count to tell member cells from the trailing action cells, so getView depends on
 * getCount having run since the list last changed. isOwner and canDelete are fixed at
 * construction. They choose between add and remove buttons, delete badges on members, or only an
 * add button.
 */
package org.alrenor.ui.im.muc;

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
import org.alrenor.ui.im.model.IMFriendBean;

public class MucMemberAdapter extends BaseAdapter {
	
	/**
	 * Cached list size, written only by getCount; getView reads it to find where the member cells
	 * end.
	 */
	private int memberCount = 0;
	private List<IMFriendBean> members;
	private Context context;
	private ImageLoader imageLoader;
	private boolean isOwner;
	private boolean canDelete;
	
	public MucMemberAdapter(List<IMFriendBean> data , Context cxt , boolean isOwner , boolean canDelete) {
		members = data;
		context = cxt;
		this.isOwner = isOwner;
		this.canDelete = canDelete;
		imageLoader = ImageLoader.getInstance();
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
	public int getCount() {
		int cnt = 0;
		// A null or empty list yields zero cells, so no add or remove button is shown either.
		if(members != null && !members.isEmpty()) {
			memberCount = members.size();
			cnt = memberCount;
			// extra cells for the add button, and for owners the remove button
			if(isOwner) {
				// Example: 5 members and an owner give 7 cells, with positions 0–4 for members and
				// 5 and 6 for the extra cells.
				cnt += 2;
			}else {
				cnt += 1;
			}
		}
		return cnt;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		if(view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.muc_member_item, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView)view.findViewById(R.id.avatar);
			holder.deleteIcon = (ImageView)view.findViewById(R.id.delete_ic);
			holder.name = (TextView)view.findViewById(R.id.name);
			view.setTag(holder);
		}else {
			holder = (ViewHolder)view.getTag();
		}
		
		// The first cell always shows the first member with no delete badge, whatever the owner
		// and delete flags say.
		if(position == 0) {
			IMFriendBean bean = members.get(position);
			imageLoader.displayImage(bean.getAvatarUrlPre() , holder.avatar);
			holder.name.setText(bean.getName());
			holder.avatar.setVisibility(View.VISIBLE);
			holder.deleteIcon.setVisibility(View.GONE);
			holder.name.setVisibility(View.VISIBLE);
		}else {
			if(isOwner) {
				if(canDelete) {
					// In delete mode every member after the first gets a delete badge, and the
					// trailing cells stay in the grid but are drawn blank, so the cell count does
					// not change.
					if(position < memberCount) {
						IMFriendBean bean = members.get(position);
						imageLoader.displayImage(bean.getAvatarUrlPre() , holder.avatar);
						holder.name.setText(bean.getName());
						holder.avatar.setVisibility(View.VISIBLE);
						holder.deleteIcon.setVisibility(View.VISIBLE);
						holder.name.setVisibility(View.VISIBLE);
					}else if(position >= memberCount) {
						holder.avatar.setVisibility(View.INVISIBLE);
						holder.deleteIcon.setVisibility(View.INVISIBLE);
						holder.name.setVisibility(View.INVISIBLE);
					}
				}else {
					if(position < memberCount) {
						IMFriendBean bean = members.get(position);
						imageLoader.displayImage(bean.getAvatarUrlPre() , holder.avatar);
						holder.name.setText(bean.getName());
						holder.avatar.setVisibility(View.VISIBLE);
						holder.deleteIcon.setVisibility(View.INVISIBLE);
						holder.name.setVisibility(View.VISIBLE);
					}else if(position == memberCount) {
						holder.avatar.setVisibility(View.VISIBLE);
						holder.avatar.setImageResource(R.drawable.muc_member_add_bg);
						holder.deleteIcon.setVisibility(View.INVISIBLE);
						holder.name.setVisibility(View.INVISIBLE);
					}else if(position == memberCount + 1) {
						holder.avatar.setVisibility(View.VISIBLE);
						holder.avatar.setImageResource(R.drawable.muc_member_remove_bg);
						holder.deleteIcon.setVisibility(View.INVISIBLE);
						holder.name.setVisibility(View.INVISIBLE);
					}
				}
			}else {
				// Non-owners get only the trailing add cell, at position memberCount.
				if(position < memberCount) {
					IMFriendBean bean = members.get(position);
					imageLoader.displayImage(bean.getAvatarUrlPre() , holder.avatar);
					holder.name.setText(bean.getName());
					holder.name.setVisibility(View.VISIBLE);
					holder.deleteIcon.setVisibility(View.INVISIBLE);
				}else if(position == memberCount) {
					holder.avatar.setImageResource(R.drawable.muc_member_add_bg);
					holder.deleteIcon.setVisibility(View.INVISIBLE);
					holder.name.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		return view;
	}
	
	private static class ViewHolder {
		ImageView avatar;
		ImageView deleteIcon;
		TextView name;
	}

}
