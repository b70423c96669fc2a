/*
 * Shows a user's profile, read from the "friend" intent extra, with actions to view the avatar,
 * chat, send a friend request, and, from a popup menu, delete the friend or clear the chat
 * history. Delete and clear each ask for confirmation, show a progress dialog, then run
 * IMFriendDetailController on the task executor with that dialog and the needed tables. The
 * activity listens for friend status changes from onCreate until onDestroy. When the shown user
 * becomes a friend, it switches to the chat button. onResume hides chat for users whose school has
 * chat turned off, unless they are a teacher or admin.
 */
package org.alrenor.ui.im.roster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.IMFriendDetailController;
import org.alrenor.database.IMChatMessageTable;
import org.alrenor.database.IMFriendTable;
import org.alrenor.database.IMRecentMessageTable;
import org.alrenor.model.server.SchoolControl;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.PopupDialogNew;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.account.FriendStatusChangeListener;
import org.alrenor.ui.im.chat.ChatActivity;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.xmpp.XmppBuddies;

public class FriendDetail extends BaseActivity implements View.OnClickListener, FriendStatusChangeListener {
	/**
	 * Built on the first tap of the menu button and reused afterwards.
	 */
	private PopupDialogNew popupMenu;
	private IMFriendBean friend;
	/**
	 * Set from the "addFriend" extra, default false. It hides the menu button and shows chat.
	 */
	private boolean isAddFriend;
	/**
	 * Set from the "fromChat" extra, default false. When true, chat is not offered again and
	 * status changes are ignored.
	 */
	private boolean fromChat;
	private Button chatButton;
	private Button addFriendButton;
	private IMChatMessageTable chatMessageTable;
	private IMRecentMessageTable recentMessageTable;
	private IMFriendTable friendTable;
	private ChatObserverManager observerManager;
	private XmppBuddies buddies;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_detail);
		BxApplication bxApp = BxApplication.getInstance();
		chatMessageTable = bxApp.getSingletonManager().chatMessageTable;
		recentMessageTable = bxApp.getSingletonManager().recentMessageTable;
		friendTable = bxApp.getSingletonManager().friendTable;
		observerManager=ChatObserverManager.getInstance();
		// Paired with removeFriendStatusListener in onDestroy.
		observerManager.addFriendStatusListener(this);
		buddies = XmppBuddies.getInstance(FriendDetail.this);
		// Must run before initData, which uses chatButton.
		initViews();
		initData();
	}

	private void initData() {
		friend = (IMFriendBean) getIntent().getSerializableExtra("friend");
		
		isAddFriend = getIntent().getBooleanExtra("addFriend", false);
		fromChat = getIntent().getBooleanExtra("fromChat", false);
		if (isAddFriend) {
			findViewById(R.id.next).setVisibility(View.GONE);
			chatButton.setVisibility(View.VISIBLE);
		} else {
			if (!fromChat) {
				// R.id.fd_chat is the same view that chatButton holds.
				Button fd_chat = (Button) findViewById(R.id.fd_chat);
				fd_chat.setVisibility(View.VISIBLE);
			}
		}
		TextView name = (TextView) findViewById(R.id.fd_name);
		name.setText(friend.getName());
		TextView phone = (TextView) findViewById(R.id.fd_phone);
		phone.setText(friend.getPhoneNo());
		ImageView avatar = (ImageView) findViewById(R.id.fd_avatar);
		// The avatar shown here loads from the pre URL, while tapping it opens the full avatar
		// URL.
		ImageLoader.getInstance().displayImage(friend.getAvatarUrlPre(), avatar);
		avatar.setOnClickListener(this);
		TextView schoolName = (TextView) findViewById(R.id.fd_schoolName);
		schoolName.setText(friend.getSchoolName());

	}

	private void initViews() {
		chatButton = (Button) findViewById(R.id.fd_chat);
		addFriendButton=(Button)findViewById(R.id.fd_addfriend);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.fd_avatar:
			// Opens the gallery only when a full avatar URL exists, passing it as a one-item list.
			if (!TextUtils.isEmpty(friend.getAvatarUrl())) {
				ArrayList<String> array = new ArrayList<String>();
				array.add(friend.getAvatarUrl());
				Intent intent2 = new Intent(FriendDetail.this, BxGallery.class);

				intent2.putStringArrayListExtra("org.boxiao.IMAGES", array);
				FriendDetail.this.startActivity(intent2);
			}
			break;
		case R.id.fd_chat:
			Intent intent = new Intent(FriendDetail.this, ChatActivity.class);
			intent.putExtra("friend", friend);
			startActivity(intent);
			// Closes this screen so going back from the chat skips it.
			finish();
			break;
		case R.id.fd_addfriend:
			Intent intent1 = new Intent(FriendDetail.this,
					AddFriendVerify.class);
			intent1.putExtra("ids", friend.getUserId());
			startActivity(intent1);
			break;
		case R.id.next:
			if (popupMenu == null) {
				List<Map<String, String>> data = new ArrayList<Map<String, String>>();
				Map<String, String> map = new HashMap<String, String>();
				// Each menu entry is a map holding the drawable id as a string and a label. Their
				// order, delete then clear, must match the positions in the switch below.
				map.put("icon", String.valueOf(R.drawable.friend_delete));
				map.put("text", getString(R.string.removeFriend));
				data.add(map);
				Map<String, String> map1 = new HashMap<String, String>();
				map1.put("icon", String.valueOf(R.drawable.friend_clean));
				map1.put("text", getString(R.string.cleanHistorys));
				data.add(map1);
				AdapterView.OnItemClickListener popOnItemClickListener = new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						popupMenu.dismiss();
						switch (pos) {
						case 0:// 删除好友
							AlertDialog.Builder builder = new AlertDialog.Builder(FriendDetail.this);
							builder.setTitle(R.string.warn);
							builder.setMessage(String.format(
									getString(R.string.deleteFriendWarn),
									friend.getName()));
							builder.setPositiveButton(
									getString(R.string.sure),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The confirm dialog is closed, and the progress
											// dialog is shown on the UI thread. Then the delete
											// runs on the executor, and the progress dialog is
											// handed to the controller.
											dialog.cancel();
											final BXProgressDialog bxDialog = createProgressBar(
													FriendDetail.this,
													getString(R.string.deleting));
											bxDialog.show();
											BxApplication.getInstance()
													.runOnTaskExecutor(
															new Runnable() {
																@Override
																public void run() {
																	IMFriendDetailController
																			.deleteFriend(
																					FriendDetail.this,
																					friend.getUserId(),
																					bxDialog,
																					friendTable, buddies);
																}
															});
										}

									});
							builder.setNegativeButton(
									getString(R.string.cancel), null);
							builder.create().show();
							break;
						case 1://清空聊天记录
							AlertDialog.Builder builder1 = new AlertDialog.Builder(FriendDetail.this);
							builder1.setTitle(R.string.warn);
							builder1.setMessage(String.format(
									getString(R.string.cleanChatRecordWarn),
									friend.getName()));
							builder1.setPositiveButton(
									getString(R.string.sure),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Same flow as delete, but clears this user's chat and
											// recent-message records.
											dialog.cancel();
											final BXProgressDialog bxDialog = createProgressBar(
													FriendDetail.this,
													getString(R.string.deleting));
											bxDialog.show();
											BxApplication.getInstance()
													.runOnTaskExecutor(
															new Runnable() {

																@Override
																public void run() {
																	IMFriendDetailController
																			.clearChatHistory(
																					FriendDetail.this,
																					friend.getUserId(),
																					bxDialog,
																					chatMessageTable,
																					recentMessageTable);
																}
															});

										}

									});
							builder1.setNegativeButton(
									getString(R.string.cancel), null);
							builder1.create().show();
							break;
						}
					}
				};
				popupMenu = new PopupDialogNew(this, data, popOnItemClickListener,getResources().getDimensionPixelSize(R.dimen.view_200dp));
			}
			// Drops down below the tapped button, offset by a small dimension.
			popupMenu.showAsDropDown(v, 0, getResources().getDimensionPixelSize(R.dimen.view_4dp));

			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		SchoolControl schoolControl = getBxApplication().userInfo.getData().schoolControl;
		boolean isTeacherOrAdmin = getBxApplication().userInfo.getData()
				.getBxc_user().isTeacherOrAdmin();
		// Checked again on every resume, so a change in user info applies on return. This only
		// hides the button and never shows it again.
		if (!schoolControl.bx_chat && !isTeacherOrAdmin) {
			chatButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		observerManager.removeFriendStatusListener(this);
	}

	@Override
	public void onFriendRemoved(String friendJid) {
	}

	@Override
	public void onFriendStatusChanged(IMFriendBean friend) {
		// Matched with IMFriendBean.equals. The type changes in memory, and the button swap is
		// posted with runOnUiThread, so it runs on the UI thread whichever thread sends the
		// callback.
		if(this.friend.equals(friend)&&!fromChat){
			this.friend.setType(IMFriendBean.Type.FRIEND);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					chatButton.setVisibility(View.VISIBLE);
					addFriendButton.setVisibility(View.GONE);
				}
			});
		}
	}
}
