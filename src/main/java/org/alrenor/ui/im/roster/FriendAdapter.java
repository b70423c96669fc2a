package org.alrenor.ui.im.roster;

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
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.IMAddFriendRecordTable;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;

/**
 * Rows for friends, the new-friend entry and other entries. invite, checkable and addFromQz decide
 * whether a row shows a checkbox or an arrow.
 */
public class FriendAdapter extends BaseAdapter {
	private Context context;
	private List<IMFriendBean> friends;
	private boolean checkable;
	private Map<Integer, Boolean> checkedMap;
	private IMMUCBean mucBean;
	private boolean invite;
	private boolean addFromQz;
	private ImageLoader imageLoader;
	private IMAddFriendRecordTable recordTable;

	/**
	 * checkMap is keyed by list position. mucBean must be non-null whenever invite is true.
	 */
	public FriendAdapter(List<IMFriendBean> data, Context mContext,
			boolean checkable, Map<Integer, Boolean> checkMap, IMMUCBean mucBean, boolean invite, boolean addFromQz) {
		this.friends = data;
		this.context = mContext;
		this.checkable = checkable;
		this.checkedMap = checkMap;
		this.invite = invite;
		this.mucBean = mucBean;
		this.addFromQz = addFromQz;
		imageLoader = ImageLoader.getInstance();
		recordTable = BxApplication.getInstance().getSingletonManager()
				.addFriendRecordTable;
	}

	@Override
	public int getCount() {
		// data must not be null. There is no guard here.
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.friend_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.nick = (TextView) view.findViewById(R.id.friend_nick);
			viewHolder.unreadCount = (TextView) view
					.findViewById(R.id.unReadCnt);
			viewHolder.checkBox = (CheckBox) view
					.findViewById(R.id.friend_checkBox);
			viewHolder.avatar = (ImageView) view.findViewById(R.id.friend_avatar);
			viewHolder.arrow=view.findViewById(R.id.arrow);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		IMFriendBean bean = friends.get(position);
		// 是否显示checkBox
		if (invite) {
			// && binds tighter than ||, so the box is hidden when the user is already a member or
			// is the owner. INVISIBLE keeps the space so names stay aligned.
			if (mucBean.getMemberJids() != null
					&& mucBean.getMemberJids().contains(bean.getUserId())
					|| bean.getUserId().equals(mucBean.getOwnerId())) {
				viewHolder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				// setChecked is called only for positions that have an entry in the map.
				if (checkedMap != null && checkedMap.get(position) != null) {
					viewHolder.checkBox
							.setChecked(checkedMap.get(position));
				}
			}
			viewHolder.arrow.setVisibility(View.GONE);
		} else if (checkable || addFromQz) {
			// In checkable or addFromQz mode, only FRIEND rows can be selected.
			if (IMFriendBean.Type.FRIEND.equals(bean.getType())) {
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				if (checkedMap != null && checkedMap.get(position) != null) {
					viewHolder.checkBox
							.setChecked(checkedMap.get(position));
				}
			} else {
				viewHolder.checkBox.setVisibility(View.GONE);
			}
			viewHolder.arrow.setVisibility(View.GONE);
		} else {
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.arrow.setVisibility(View.VISIBLE);
		}
		//　未读条数
		viewHolder.unreadCount.setVisibility(View.GONE);
		// 头像
		if (bean.getType().equals(IMFriendBean.Type.FRIEND)) {
			viewHolder.avatar.setVisibility(View.VISIBLE);
			imageLoader.displayImage(bean.getAvatarUrlPre(), viewHolder.avatar);
		} else {
			viewHolder.avatar.setVisibility(View.VISIBLE);
			if (bean.getType().equals(IMFriendBean.Type.NEWFRIEND)) {
				viewHolder.avatar.setImageResource(R.drawable.bx_add_friend);
			} else {
				// Every type other than FRIEND and NEWFRIEND gets the group icon.
				viewHolder.avatar.setImageResource(R.drawable.bx_muc_icon);
			}
			// The unread badge was hidden above for every row. It is shown again only for the
			// NEWFRIEND row in roster mode, and only when the count is above zero.
			if (!checkable) {// roster
				if (IMFriendBean.Type.NEWFRIEND.equals(bean.getType())
						&& recordTable.getUnreadCount() > 0) {
					viewHolder.unreadCount.setVisibility(View.VISIBLE);
					viewHolder.unreadCount.setText(String.valueOf(recordTable
							.getUnreadCount()));
				}
			}
		}
		// 昵称
		viewHolder.nick.setText(bean.getName());
		return view;
	}

	static class ViewHolder {
		TextView nick;
		CheckBox checkBox;
		ImageView avatar;
		TextView unreadCount;
		View arrow;
	}
}
