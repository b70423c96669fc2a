/*
 * Posts and cancels the app's status-bar notifications through the system NotificationManager,
 * which it takes from the application context. Every show method builds a title, text and target
 * screen and hands them to notify. notify reads the push preferences, picks one of four channels
 * through createBuilder, and wraps the target in a PendingIntent keyed by the notification id. Ids
 * are split by purpose: fixed ids for friend requests and the connection icon, a block from 100
 * for push flag types, and hashed ids from 1000 for each chat or room, which the clear methods
 * recompute in order to cancel.
 */
package org.alrenor.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.model.UnreadFlag;
import org.alrenor.ui.im.chat.ChatActivity;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.muc.MucActivity;
import org.alrenor.ui.im.roster.AddFriendsRecord;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.XmppManager;

/**
 * Status-bar notifications: new chat and group messages (one per conversation), friend requests,
 * the pushes handled by IncrementDataController, and the optional connection-state icon.
 */
public class BxNotificationManager {

	private static final String tag = "BxNotificationManager";
	/**
	 * Base channel id; createBuilder appends "_mute" and/or "_dialog" to get the other three
	 * channels.
	 */
	private static final String channelId = "boxiao";
	private static final int friendRequestId = 1;
	private static final int connectionId = 2;
	/**
	 * Session ids start at 1000, so the unread block (100 plus the flag type's ordinal) stays
	 * clear of them as long as there are fewer than 900 flag types.
	 */
	private static final int unreadFlagBaseId = 100;

	private NotificationManager notificationManager;
	private Context context;
	/**
	 * Kept up to date even while the icon is switched off, so updateConnectionNotification(true)
	 * can show the current state at once.
	 */
	private int lastConnectionStatus = XmppManager.STATUS_OFFLINE;

	public BxNotificationManager() {
		context = BxApplication.getInstance().getApplicationContext();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public NotificationManager getNotificationManager() {
		return notificationManager;
	}

	/**
	 * A builder on the app's channel, made first on Android O and later.
	 */
	public NotificationCompat.Builder createBuilder(Context cxt, NotificationManager nm) {
		return createBuilder(cxt, nm, false, false);
	}

	/**
	 * A builder on the channel of the switches "mute" (no sound or vibration) and "dialog" (shown
	 * over the current screen: high priority), made first on Android O and later.
	 */
	private NotificationCompat.Builder createBuilder(Context cxt, NotificationManager nm, boolean mute, boolean dialog) {
		// With mute and dialog both on this gives "boxiao_mute_dialog"; with both off it gives
		// plain "boxiao".
		String id = channelId + (mute ? "_mute" : "") + (dialog ? "_dialog" : "");
		// On Android O and later, sound and importance belong to the channel and cannot be changed
		// after it is created. Each switch combination therefore gets its own channel, and
		// changing a preference moves later notifications to another channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null
				&& nm.getNotificationChannel(id) == null) {
			NotificationChannel channel = new NotificationChannel(id, cxt.getString(R.string.app_name),
					dialog ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
			if (mute) {
				channel.setSound(null, null);
				channel.enableVibration(false);
			}
			nm.createNotificationChannel(channel);
		}
		// Priority only matters below Android O; on later versions the channel importance set
		// above decides.
		return new NotificationCompat.Builder(cxt, id)
				.setPriority(dialog ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
	}

	/**
	 * A new one-to-one message: one notification per friend, opening that chat.
	 */
	public void addMessage(IMMessage msg) {
		if (msg == null || TextUtils.isEmpty(msg.sessionId)) {
			return;
		}
		// Falls back to the raw session id when the sender is unknown, so the title is never null.
		String title = msg.msgSender != null ? msg.msgSender.getShowName() : msg.sessionId;
		Intent intent = new Intent(context, ChatActivity.class);
		if (msg.msgSender != null) {
			intent.putExtra("friend", msg.msgSender);
		}
		intent.putExtra("unReadCnt", msg.unReadCnt);
		// Every message of a chat uses the same id, so a new message replaces that chat's earlier
		// notification instead of stacking.
		notify(sessionNotificationId(msg.sessionId), title, msg.getShowText(), intent, true);
	}

	/**
	 * A new group message: shown unless the room's notifications are off.
	 */
	public void addMessageFromSync(IMMessage msg) {
		if (msg == null || TextUtils.isEmpty(msg.sessionId)) {
			return;
		}
		// Only an explicit "off" on a known room suppresses the message; a message without mucBean
		// is always shown.
		if (msg.mucBean != null && !msg.mucBean.isMsgNotifiy()) {
			return;
		}
		String title = msg.mucBean != null && !TextUtils.isEmpty(msg.mucBean.getShowName())
				? msg.mucBean.getShowName() : msg.sessionId;
		StringBuilder text = new StringBuilder();
		// Tip messages get no "sender: " prefix.
		if (msg.msgSender != null && !msg.isTip()) {
			text.append(msg.msgSender.getShowName()).append(": ");
		}
		text.append(msg.getShowText());
		Intent intent = new Intent(context, MucActivity.class);
		intent.putExtra("mucBeanId", msg.sessionId);
		notify(sessionNotificationId(msg.sessionId), title, text.toString(), intent, true);
	}

	/**
	 * Someone asked to become a friend; silent leaves out sound and vibration.
	 */
	public void showFriendRequestNotification(IMFriendBean friend, boolean silent) {
		Intent intent = new Intent(context, AddFriendsRecord.class);
		// friend must not be null, because its name is read directly.
		String text = friend.getShowName();
		if (!TextUtils.isEmpty(friend.getRequestMsg())) {
			text = text + ": " + friend.getRequestMsg();
		}
		// Every request shares one id, so a newer request replaces the one still shown.
		notify(friendRequestId, context.getString(R.string.addFriendRequest), text, intent, !silent);
	}

	public void cancelFriendRequest() {
		notificationManager.cancel(friendRequestId);
	}

	public void clearFriendNotifications(IMFriendBean friend) {
		if (friend != null) {
			// Cancels a chat notification only when this userId is the same string that addMessage
			// used as sessionId.
			notificationManager.cancel(sessionNotificationId(friend.getUserId()));
		}
	}

	public void clearMessageNotifications(IMMessage msg) {
		if (msg != null) {
			notificationManager.cancel(sessionNotificationId(msg.sessionId));
		}
	}

	public void clearMucNotifications(IMMUCBean muc) {
		if (muc != null) {
			notificationManager.cancel(sessionNotificationId(muc.getId()));
		}
	}

	/**
	 * A push message body: IncrementDataController stores what it carries and says what to show.
	 */
	public void showUnreadFlags(String msgBody) {
		try {
			List<UnreadFlag> flags = BxApplication.getInstance().getSingletonManager()
					.incrementDataController.executeDeltas(context, msgBody);
			// A null result means the push carried nothing to show.
			if (flags == null) {
				return;
			}
			for (UnreadFlag flag : flags) {
				if (flag.isShow() && !TextUtils.isEmpty(flag.getMsg())) {
					Intent intent = flag.getIntent();
					if (intent != null) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					// One notification per flag type: ordinal 3 gives id 103, and a null type
					// gives 100. A later flag of the same type replaces the earlier one.
					int id = unreadFlagBaseId + (flag.getType() == null ? 0 : flag.getType().ordinal());
					notify(id, context.getString(R.string.app_name), flag.getMsg(), intent, true);
				}
			}
		} catch (Throwable e) {
			LogUtils4Exception.logException(tag, e);
		}
	}

	/**
	 * Shows the connection state (1 offline, 2 connecting, 3 online) as an ongoing icon, when the
	 * user has switched the icon on.
	 */
	public void showConnectionStatus(int status) {
		// Stored before the preference check, for the reason given at the field.
		lastConnectionStatus = status;
		if (!BxPreferences.getGlobalBoolean(context, "showApplicationIcon", false)) {
			return;
		}
		String text;
		if (status == XmppManager.STATUS_ONLINE) {
			text = context.getString(R.string.onLine);
		} else if (status == XmppManager.STATUS_CONNECTING) {
			text = context.getString(R.string.connecting);
		} else {
			text = context.getString(R.string.offLine);
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The muted channel stops every status change from ringing, and ongoing keeps the user
		// from swiping the icon away.
		Notification notification = createBuilder(context, notificationManager, true, false)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true)
				.setContentIntent(pendingIntent(connectionId, intent))
				.build();
		// Uses the same id each time, so the single icon is updated in place.
		notificationManager.notify(connectionId, notification);
	}

	/**
	 * The icon switch changed.
	 */
	public void updateConnectionNotification(boolean show) {
		if (show) {
			showConnectionStatus(lastConnectionStatus);
		} else {
			notificationManager.cancel(connectionId);
		}
	}

	public void onClose() {
		LogUtils.debug(tag, "onClose");
		notificationManager.cancelAll();
	}

	private int sessionNotificationId(String sessionId) {
		// Masking to 28 bits makes the hash non-negative and keeps the sum below overflow. For
		// example, a hash of -1 gives 1000 + 268435455. A null id maps to 1000. Sessions whose
		// hashes share those bits share one notification.
		return 1000 + (sessionId == null ? 0 : (sessionId.hashCode() & 0xfffffff));
	}

	private void notify(int id, String title, String text, Intent intent, boolean alert) {
		// Read once and used both to choose the channel and to skip sound and vibration below.
		boolean mute = BxPreferences.getGlobalBoolean(context, "pushMsgMute", false);
		NotificationCompat.Builder builder = createBuilder(context, notificationManager, mute,
				BxPreferences.getGlobalBoolean(context, "pushMsgDialog", false))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(text)
				.setAutoCancel(true);
		if (intent != null) {
			builder.setContentIntent(pendingIntent(id, intent));
		}
		// Sound and vibration both default to on. When alert is false or mute is set, no defaults
		// are applied at all.
		if (alert && !mute) {
			int defaults = 0;
			if (BxPreferences.getGlobalBoolean(context, "pushMsgSound", true)) {
				defaults |= Notification.DEFAULT_SOUND;
			}
			if (BxPreferences.getGlobalBoolean(context, "pushMsgVibro", true)) {
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			builder.setDefaults(defaults);
		}
		notificationManager.notify(id, builder.build());
	}

	private PendingIntent pendingIntent(int id, Intent intent) {
		// The flag is needed because the activity is started from the application context, not
		// from an activity; note that it changes the caller's Intent object.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using the notification id as request code gives each notification its own PendingIntent.
		// FLAG_UPDATE_CURRENT then refreshes the extras when the same chat is notified again, such
		// as a newer unReadCnt.
		return PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
