/*
 * List adapter for the recent conversations screen, rendering one IMRecentMessage per row with
 * recycled views held in a ViewHolder. Each row picks its title and avatar by chat type. It then
 * fills the shared parts: message text through FaceManager, relative time, an unread badge and a
 * send-state icon from the related message.
 */
package org.alrenor.ui.im.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.common.gif.FaceManager;
import org.alrenor.ui.im.model.IMRecentMessage;
import org.alrenor.utils.TimeUtils;
import org.jivesoftware.smack.util.StringUtils;

public class RecentMessageAdapter extends BaseAdapter {

	private List<IMRecentMessage> messages;
	private Context context;
	private FaceManager faceManager;
	private ImageLoader imageLoader;
	
	class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView contentView;
		TextView unreadView;
		TextView dateView;
		ImageView stateView;
		ImageView voiceView;
	}
	
	public RecentMessageAdapter(Context cxt, List<IMRecentMessage> data) {
		this.context = cxt;
		messages = data;
		faceManager = FaceManager.getInstance();
		imageLoader = ImageLoader.getInstance();
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty.
		return messages == null ? 0 : messages.size();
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
		// A recycled row already carries its ViewHolder in its tag, so the view lookups are not
		// repeated.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.recent_im_listitem, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.unreadView = (TextView) convertView.findViewById(R.id.unReadCnt);
			holder.contentView = (TextView) convertView.findViewById(R.id.content);
			holder.dateView = (TextView) convertView.findViewById(R.id.sendDate);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			holder.stateView = (ImageView) convertView.findViewById(R.id.sendState);
			holder.voiceView = (ImageView) convertView.findViewById(R.id.voiceRight);
			convertView.setTag(holder);
		}

		IMRecentMessage bean = messages.get(position);

		// Friend chats need a sender to show a name and avatar. Group chats are checked before
		// temporary chats, and a row matching none of the cases only hides the voice icon.
		if (bean.msgSender != null && bean.isFriendChat()) {
			holder.nameView.setText(bean.msgSender.getName());
			imageLoader.displayImage(bean.msgSender.getAvatarUrlPre(), holder.avatarView);
			holder.voiceView.setVisibility(View.GONE);
		} else if (bean.isMUCChat()) {
			// When the group has no name, the title falls back to the room id's node part, the
			// text before '@' as returned by Smack's parseName. Without group data, the session id
			// is parsed the same way.
			if (bean.mucBean != null) {
				if(!TextUtils.isEmpty(bean.mucBean.getName())){
					holder.nameView.setText(bean.mucBean.getName());
				}else {
					holder.nameView.setText(StringUtils.parseName(bean.mucBean.getId()));
				}
				// The voice icon is shown when the group's isVoice() is false and hidden when it
				// is true.
				holder.voiceView.setVisibility(bean.mucBean.isVoice() ? View.GONE : View.VISIBLE);
				holder.avatarView.setImageResource(R.drawable.list_grouphead_normal);
			} else {
				holder.nameView.setText(StringUtils.parseName(bean.sessionId));
				holder.voiceView.setVisibility(View.GONE);
				holder.avatarView.setImageResource(R.drawable.list_grouphead_normal);
			}
		} else if (bean.msgSender != null && bean.isTmpChat()) {
			holder.nameView.setText(bean.msgSender.getName());
			imageLoader.displayImage(bean.msgSender.getAvatarUrlPre(), holder.avatarView);
			holder.voiceView.setVisibility(View.GONE);
		} else {
			holder.voiceView.setVisibility(View.GONE);
		}

		holder.contentView.setText(faceManager.buildStaticMessage(bean.txt));
		holder.dateView.setText(TimeUtils.formatRelativeTime(bean.insertStamp));
		// Counts above 99 collapse to "99+", so 150 shows "99+" and 7 shows "7"; zero or less
		// hides the badge.
		if (bean.unReadCnt > 0) {
			holder.unreadView.setVisibility(View.VISIBLE);
			holder.unreadView.setText(bean.unReadCnt > 99 ? "99+" : String.valueOf(bean.unReadCnt));
		} else {
			holder.unreadView.setVisibility(View.GONE);
		}
		// Failed and in-progress sends show their icon. Sent messages, other states and rows
		// without a related message hide it, which also clears any icon left on a recycled row.
		if (bean.relatedMsg != null) {
			if (bean.relatedMsg.isSent()) {
				holder.stateView.setVisibility(View.GONE);
			} else if (bean.relatedMsg.isSendFail()) {
				holder.stateView.setImageResource(R.drawable.msg_state_failed);
				holder.stateView.setVisibility(View.VISIBLE);
			} else if (bean.relatedMsg.isSending()) {
				holder.stateView.setImageResource(R.drawable.msg_state_sending);
				holder.stateView.setVisibility(View.VISIBLE);
			} else {
				holder.stateView.setVisibility(View.GONE);
			}
		} else {
			holder.stateView.setVisibility(View.GONE);
		}
		return convertView;
	}
}
