/*
 * Shows the user's recent conversations (one-to-one, group and temporary chats) as a list, kept
 * current by listener callbacks from the message tables, the observer managers and the XMPP
 * group-chat layer. Almost every callback ends in refreshRecentList, which loads rows on the task
 * executor, copies them into recentMessages on the UI thread and posts code 0 or 1 to handler,
 * which then switches between the empty view and the list. Message, friend-request and conference
 * callbacks are registered in onResume and dropped in onPause. Message-state, group-status and
 * friend-status callbacks are held from onCreate or onStart until onStop. A long press removes an
 * entry from the in-memory list at once and deletes its stored rows in the background.
 */
package org.alrenor.ui.common.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.IMAddFriendRecordTable;
import org.alrenor.database.IMChatMessageTable;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.database.IMRecentMessageTable;
import org.alrenor.database.IMRecentMsgStateListener;
import org.alrenor.model.server.SchoolControl;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.ChatFunctionsPopDialog;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.account.ChatObserverInterface;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.account.FriendStatusChangeListener;
import org.alrenor.ui.im.chat.ChatActivity;
import org.alrenor.ui.im.chat.RecentMessageAdapter;
import org.alrenor.ui.im.listener.GetMucNameListener;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.model.IMRecentMessage;
import org.alrenor.ui.im.muc.MucActivity;
import org.alrenor.ui.im.roster.AddFriend;
import org.alrenor.ui.im.roster.Friends;
import org.alrenor.utils.LogUtils;
import org.alrenor.xmpp.MucStatusListener;
import org.alrenor.xmpp.XmppMuc;
import org.alrenor.xmpp.iq.BxConferenceInfoPacketListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * One instance serves as the listener for every source, so each callback either reloads the whole
 * list or edits recentMessages in place.
 */
public class TabChat extends MainFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		IMAddFriendRecordTable.ObserverListener,
		IMRecentMessageTable.RecentMsgListener, IMRecentMsgStateListener, ChatObserverInterface,
		FriendStatusChangeListener, GetMucNameListener, MucStatusListener {

	private BoXiao activity;
	private RecentMessageAdapter adapter;
	private BxIMManager imManager;
	private ChatObserverManager observerManager;
	private BxNotificationManager notificationManager;
	private IMAddFriendRecordTable addFriendRecordTable;
	private IMMucMessageTable mucMessageTable;
	private IMMucRoomTable mucRoomTable;
	private IMChatMessageTable chatMessageTable;
	private IMRecentMessageTable recentMessageTable;
	private ChatFunctionsPopDialog popDialog;
	private ListView chatListView;
	private TextView emptyView;
	private ImageView menuView;
	private XmppMuc xmppMuc;
	private TextView unreadView;

	/**
	 * The adapter is built over this same list instance, so it is only cleared and refilled, never
	 * reassigned; the copy-on-write list lets callback threads iterate it while the UI thread
	 * replaces its contents.
	 */
	private List<IMRecentMessage> recentMessages = new CopyOnWriteArrayList<IMRecentMessage>();

	private BxConferenceInfoPacketListener conferenceListener;
	/**
	 * Both request codes are constant variables (final with a constant initializer), which is what
	 * lets them serve as case labels in onActivityResult.
	 */
	private final int requestCodeAddFriend = 1;
	private final int requestCodeChooseFriends = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BoXiao) getActivity();
		conferenceListener = BxConferenceInfoPacketListener.getInstance();

		BxApplication app = BxApplication.getInstance();
		addFriendRecordTable = app.getSingletonManager().addFriendRecordTable;
		recentMessageTable = app.getSingletonManager().recentMessageTable;
		notificationManager = app.getSingletonManager().bxNotificationManager;
		observerManager = ChatObserverManager.getInstance();
		chatMessageTable = app.getSingletonManager().chatMessageTable;
		// Registered here as well as in onStart; onStart removes before adding, so the second add
		// does not stack a duplicate.
		observerManager.addFriendStatusListener(this);
		imManager = BxIMManager.getInstance();
		mucMessageTable = app.getSingletonManager().mucMessageTable;

		chatMessageTable.setRecentMsgStateListener(this);
		mucMessageTable.setRecentMsgStateListener(this);
		mucRoomTable = app.getSingletonManager().mucRoomTable;
		xmppMuc = XmppMuc.getInstance();
		xmppMuc.addStatusListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View chatView = inflater.inflate(R.layout.chat_home, container, false);
		bindViews(chatView);
		return chatView;
	}

	@Override
	public void onResume() {
		// Registered before the reload below, so a message that arrives during loading still
		// triggers another refresh instead of being lost while paused.
		conferenceListener.addListener(this);
		observerManager.addObserver(this);
		addFriendRecordTable.addObserver(this);
		recentMessageTable.setListener(this);
		super.onResume();
		refreshRecentList();
	}

	@Override
	public void onPause() {
		// The null checks cover the case where onCreate did not complete and left these references
		// unset.
		if (observerManager != null) {
			observerManager.removeObserver(this);
		}
		if (addFriendRecordTable != null) {
			addFriendRecordTable.removeObserver(this);
		}
		if (recentMessageTable != null) {
			recentMessageTable.setListener((IMRecentMessageTable.RecentMsgListener) null);
		}
		if (conferenceListener != null) {
			conferenceListener.removeListener(this);
		}
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		chatMessageTable.setRecentMsgStateListener(this);
		mucMessageTable.setRecentMsgStateListener(this);
		// Removing first keeps exactly one registration whether onStart follows onCreate, which
		// already added this listener, or follows an earlier onStop.
		xmppMuc.removeStatusListener(this);
		xmppMuc.addStatusListener(this);
		observerManager.removeFriendStatusListener(this);
		observerManager.addFriendStatusListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// These are released on stop, not on pause, so message-state and group-status changes
		// still refresh the list while the fragment is visible but paused.
		if (mucMessageTable != null) {
			mucMessageTable.setRecentMsgStateListener((IMRecentMsgStateListener) null);
		}
		if (chatMessageTable != null) {
			chatMessageTable.setRecentMsgStateListener((IMRecentMsgStateListener) null);
		}
		if (xmppMuc != null) {
			xmppMuc.removeStatusListener(this);
		}
		if (observerManager != null) {
			observerManager.removeFriendStatusListener(this);
		}
	}

	/**
	 * Can be called from any thread. The badge and unread marker are updated right away, and the
	 * list is reloaded off the UI thread. For example, 3 stored conversations produce handler code
	 * 1 and show the list, while 0 produce code 0 and show the empty view.
	 */
	private void refreshRecentList() {
		activity.refreshChatBadge();
		updateUnreadVisibility();
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				final List<IMRecentMessage> tmp = recentMessageTable
						.loadRecentMessages(imManager, chatMessageTable,
								mucMessageTable);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clearing and refilling happen together on the UI thread, so the adapter
						// never sees the cleared list when it redraws after the handler message.
						recentMessages.clear();
						recentMessages.addAll(tmp);
						if (!recentMessages.isEmpty()) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				});
			}
		});
		// Message callbacks arrive on the XMPP thread, so the view is changed on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The menu with add-friend and choose-friends stays visible only while the school
				// allows chat; bindViews hides it until this first runs.
				if (BxApplication.getInstance().userInfo.getData().schoolControl.bx_chat) {
					menuView.setVisibility(View.VISIBLE);
				} else {
					menuView.setVisibility(View.GONE);
				}
			}
		});
	}

	private void bindViews(View v) {
		chatListView = (ListView) v.findViewById(R.id.chatHistoryList);
		emptyView = (TextView) v.findViewById(R.id.emptyView);
		chatListView.setOnItemLongClickListener(this);
		chatListView.setOnItemClickListener(this);
		ImageView menu = (ImageView) v.findViewById(R.id.menu);
		menu.setOnClickListener(this);
		// Hidden until refreshRecentList checks schoolControl.bx_chat, so the menu never flashes
		// for users who may not chat.
		menu.setVisibility(View.GONE);
		ImageView friends = (ImageView) v.findViewById(R.id.friends);
		friends.setOnClickListener(this);
		unreadView = (TextView) v.findViewById(R.id.tv_unread);
		menuView = menu;
	}

	/**
	 * Called from table callbacks that may arrive off the UI thread, so the visibility change is
	 * posted to it; the marker shows only when the count of pending friend requests is above zero.
	 */
	private void updateUnreadVisibility() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				unreadView
						.setVisibility(addFriendRecordTable.getUnreadCount() > 0 ? View.VISIBLE
								: View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.friends:
			startActivity(new Intent(activity, Friends.class));
			break;
		case R.id.menu:
			// Built lazily on the first tap and reused after that, with a width taken from the
			// view_180dp dimension.
			if (popDialog == null) {
				popDialog = new ChatFunctionsPopDialog(activity,
						popMenuItemListener,
						activity.getResources().getDimensionPixelSize(
								R.dimen.view_180dp));
			}
			popDialog.showAsDropDown(v, 0,
					getResources().getDimensionPixelSize(R.dimen.view_4dp));
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case requestCodeAddFriend:

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the adapter's own backing list, so it matches recentMessages.
		// Friend and temporary chats open only if the school allows chat or the user is a teacher
		// or admin, while group chats always open.
		IMRecentMessage msg = recentMessages.get(position);
		if (msg.isFriendChat()) {
			SchoolControl schoolControl = BxApplication.getInstance().userInfo
					.getData().schoolControl;
			boolean isTeacherOrAdmin = BxApplication.getInstance().userInfo
					.getData().getBxc_user().isTeacherOrAdmin();
			if (schoolControl.bx_chat || isTeacherOrAdmin) {
				Intent intent = new Intent(activity, ChatActivity.class);
				intent.putExtra("friend", msg.msgSender);
				intent.putExtra("unReadCnt", msg.unReadCnt);
				startActivity(intent);
			}
		} else if (msg.isMUCChat()) {
			Intent intent = new Intent(activity, MucActivity.class);
			intent.putExtra("mucBeanId", msg.sessionId);
			intent.putExtra("unReadCnt", msg.unReadCnt);
			startActivity(intent);
		} else if (msg.isTmpChat()) {
			SchoolControl schoolControl = BxApplication.getInstance().userInfo
					.getData().schoolControl;
			boolean isTeacherOrAdmin = BxApplication.getInstance().userInfo
					.getData().getBxc_user().isTeacherOrAdmin();
			if (schoolControl.bx_chat || isTeacherOrAdmin) {
				Intent intent = new Intent(activity, ChatActivity.class);
				intent.putExtra("friend", msg.msgSender);
				intent.putExtra("unReadCnt", msg.unReadCnt);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onMessageSent(IMMessage msg) {
		refreshRecentList();
	}

	// 0: list empty, 1: list loaded, 2: an entry was removed
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 0 runs only after a load that returned nothing, and code 1 only after a
			// non-empty load. On either non-empty path the adapter is created once, the first time
			// there is data to show.
			switch (msg.what) {
			case 0:
				emptyView.setVisibility(View.VISIBLE);
				chatListView.setVisibility(View.GONE);
				break;
			case 1:
				emptyView.setVisibility(View.GONE);
				if (adapter == null) {
					adapter = new RecentMessageAdapter(activity, recentMessages);
					chatListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				chatListView.setVisibility(View.VISIBLE);
				break;
			case 2:
				// Code 2 follows a removal, so the list is checked again: removing the last entry
				// flips the screen to the empty view, and the adapter is still notified so it
				// drops the stale row.
				if (!recentMessages.isEmpty()) {
					emptyView.setVisibility(View.GONE);
					if (adapter == null) {
						adapter = new RecentMessageAdapter(activity,
								recentMessages);
						chatListView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					chatListView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
					chatListView.setVisibility(View.GONE);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			default:
				break;
			}
		}
	};

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The entry is captured as final for the dialog callback. Its title comes from the sender
		// for friend and temporary chats and from the room for group chats.
		final IMMessage msg = recentMessages.get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (msg.isFriendChat()) {
			builder.setTitle(msg.msgSender.getName());
		} else if (msg.isMUCChat()) {
			builder.setTitle(msg.mucBean.getName());
		} else if (msg.isTmpChat()) {
			builder.setTitle(msg.msgSender.getName());
		}

		builder.setItems(R.array.recent_chat_item_options,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						switch (which) {
						// Option 0 deletes the conversation. The stored recent row and its
						// notifications are cleared in the background, and a group room is also
						// deleted unless it is a voice room.
						case 0:
							BxApplication.getInstance().runOnTaskExecutor(
									new Runnable() {
										@Override
										public void run() {
											LogUtils.debug("聊天列表长按清空", "清空聊天记录");
											recentMessageTable
													.deleteRecentMessage(msg.sessionId);
											notificationManager
													.clearMessageNotifications(msg);
											if (msg.isMUCChat()
													&& !msg.mucBean.isVoice()) {
												mucRoomTable.deleteRoom(
														msg.mucBean, true);
											}
											// The badge counts the stored rows, so it is counted again once they are gone.
											activity.refreshChatBadge();
										}
									});

							// The in-memory entry is removed right away so the list updates before
							// the background deletion finishes; the badge is refreshed here and
							// again after the rows are gone.
							recentMessages.remove(msg);
							activity.refreshChatBadge();
							handler.sendEmptyMessage(2);
							break;
						}
					}
				});
		builder.create().show();
		return true;
	}

	@Override
	public void onUnreadCountChanged() {
		activity.refreshChatBadge();
		updateUnreadVisibility();
	}

	@Override
	public void onRequestAdded() {
		onUnreadCountChanged();
	}

	@Override
	public void onRequestsRead() {
		onUnreadCountChanged();
	}

	@Override
	public void onRecentMessageRemoved(final String sessionId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A probe that holds only the sessionId is used for contains, indexOf and remove,
				// so whether an entry matches depends on how IMRecentMessage defines equality.
				IMRecentMessage m = new IMRecentMessage();
				m.sessionId = sessionId;
				if (recentMessages.contains(m)) {
					IMMessage msg = recentMessages.get(recentMessages
							.indexOf(m));
					notificationManager.clearMessageNotifications(msg);
					recentMessages.remove(m);
					activity.refreshChatBadge();
					handler.sendEmptyMessage(2);
				}
			}
		});
	}

	@Override
	public void onMessageReceived(IMMessage msg) {
		refreshRecentList();
	}

	/**
	 * Menu position 0 opens the add-friend screen; position 1 opens the friends screen in choose
	 * mode and expects a result under requestCodeChooseFriends.
	 */
	AdapterView.OnItemClickListener popMenuItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos,
				long id) {
			popDialog.dismiss();
			switch (pos) {
			case 0:
				startActivity(new Intent(activity, AddFriend.class));
				break;
			case 1:
				Intent intent = new Intent(activity, Friends.class);
				intent.putExtra("chooseFriends", true);
				startActivityForResult(intent, requestCodeChooseFriends);
				break;
			}
		}
	};

	@Override
	public void onFriendStatusChanged(IMFriendBean friend) {
		// Updates the sender in place without reloading. Group entries are skipped because their
		// sessionId is a room id, not a user id.
		for (IMRecentMessage m : recentMessages) {
			if (!m.isMUCChat() && friend.getUserId().equals(m.sessionId)) {
				m.msgSender = friend;
			}
		}
	}

	@Override
	public void onFriendRemoved(String friendJid) {
		// The entry stays in the list, but its sender is retyped as temporary, and only when a
		// sender object is present.
		for (IMRecentMessage m : recentMessages) {
			if (!m.isMUCChat() && friendJid.equals(m.sessionId)
					&& m.msgSender != null) {
				m.msgSender.setType(IMFriendBean.Type.TMP);
			}
		}
	}

	@Override
	public void onMucStatusChanged(MultiUserChat muc) {
		refreshRecentList();
	}

	@Override
	public void onMucNameGot(String roomId, String roomName) {
		// Reloads only when the named room is already listed, and stops at the first match. For
		// example, a name for a room with no conversation row causes no reload at all.
		if (recentMessages != null) {
			boolean refresh = false;
			for (IMRecentMessage msg : recentMessages) {
				if (msg.sessionId.equals(roomId)) {
					refresh = true;
					break;
				}
			}
			if (refresh) {
				refreshRecentList();
			}
		}
	}

	@Override
	public void onMessageStateChanged(IMMessage msg) {
		refreshRecentList();
	}
}
