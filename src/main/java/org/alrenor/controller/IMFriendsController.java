/*
 * Builds the fixed header rows of the contact list and carries out group-chat creation and
 * invitation over XMPP multi-user chat. The network-bound methods block their calling thread and
 * post every UI step to runOnUiThread: closing the progress dialog, toasts, and starting or
 * finishing activities. Room records live in the shared IMMucRoomTable. A new room is inserted
 * once the server room exists, and an invitation appends the new members and updates the stored
 * row.
 */
package org.alrenor.controller;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.database.IMFriendTable;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.im.muc.MucActivity;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.XmppManager;
import org.alrenor.xmpp.XmppMuc;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class IMFriendsController {

	private final String tag = "IMFriendsController";
	private IMMucRoomTable mucRoomTable;
	private XmppMuc xmppMuc;


	public IMFriendsController() {

		mucRoomTable = BxApplication.getInstance().getSingletonManager().mucRoomTable;
		xmppMuc = XmppMuc.getInstance();
	}

	/**
	 * Returns only two synthetic rows, the friend-request entry followed by the group-chat entry.
	 * No real contacts are added, and the Activity argument is not read.
	 */
	public List<IMFriendBean> buildContactEntries(final Activity cxt) {
		List<IMFriendBean> data = new ArrayList<IMFriendBean>();
		/**好友申请列*/
		IMFriendBean newFriend = new IMFriendBean();
		newFriend.setName("新的朋友");
		newFriend.setType(IMFriendBean.Type.NEWFRIEND);
		data.add(newFriend);

		IMFriendBean mucFriend = new IMFriendBean();
		mucFriend.setName("群聊");
		mucFriend.setType(IMFriendBean.Type.MUC);
		data.add(mucFriend);

		return data;
	}

	public List<IMFriendBean> buildMucChooserEntries() {
		List<IMFriendBean> data = new ArrayList<IMFriendBean>();
		IMFriendBean mucFriend = new IMFriendBean();
		mucFriend.setName("选择一个群");
		mucFriend.setType(IMFriendBean.Type.MUC);
		data.add(mucFriend);
		return data;
	}

	/**
	 * Reads the friends on the calling thread, then posts the dialog's cancel to the UI thread;
	 * the list returns without waiting for that cancel to run.
	 */
	public List<IMFriendBean> loadFriendList(Activity cxt, final BXProgressDialog dialog, IMFriendTable mIMFriendTable){
		List<IMFriendBean> data=mIMFriendTable.getFriends();
		
		cxt.runOnUiThread(new Runnable() {
			public void run() {
				dialog.cancel();
			}
		});
		
		return data;
	}

	/**
	 * Expects a non-empty chooseList, because the joined name string is cut by one character
	 * before use.
	 */
	public void createMucRoom(final BXProgressDialog dialog, final Activity cxt, final List<IMFriendBean> chooseList, final String roomName){

		final String roomId = UUID.randomUUID().toString();             
		final StringBuilder memberNames = new StringBuilder();

		final Set<String> memberJids = new HashSet<String>();
		// Joins the display names with 、 and collects member ids into a set, where duplicates
		// collapse. For names A and B, memberNames becomes "A、B、" and the substring yields "A、B".
		for(IMFriendBean f : chooseList){
			memberNames.append(f.getName()).append("、");
			memberJids.add(f.getUserId());
		}

		boolean result = xmppMuc.createRoom(roomId, roomName, chooseList, memberNames.substring(0, memberNames.length() - 1));
		if( result  ){
			LogUtils.verbose(tag, "创建成功");

			// The room keeps its own copy, so the owner added to memberJids below stays out of it.
			final IMMUCBean muc = new IMMUCBean(roomName, roomId, new HashSet<String>(memberJids));
			muc.setPublicRoom(true);
			XmppManager mXmppManager=XmppManager.getInstance(cxt);
			// The owner id is the node part of the connected account's JID, taken by parseName.
			muc.setOwnerId(StringUtils.parseName(mXmppManager.getConnection().getUser()));
			mucRoomTable.insertRoom(muc);

			// From here memberJids holds the chosen friends plus the owner, and this is the set
			// passed as inviteFriends.
			memberJids.add(muc.getOwnerId());
			cxt.runOnUiThread(new Runnable(){

				public void run() {
					dialog.cancel();
					// Success clears the "IMTmpName" preference, while the failure branch stores
					// roomName under the same key.
					BxPreferences.putGlobalString(cxt, "IMTmpName", "");

					//转到新的group设置页面
					Intent intent = new Intent(cxt,MucActivity.class);
					intent.putExtra("mucBeanId", muc.getId());
					intent.putExtra("newCreated", true);
					intent.putExtra("inviteFriends", JsonTools.setToJson(memberJids));
					intent.putExtra("inviteMembersName",memberNames.substring(0, memberNames.length() - 1));
					cxt.startActivity(intent);
					cxt.finish();
				}

			});

		}else{
			LogUtils.verbose(tag, "创建失败");
			cxt.runOnUiThread(new Runnable() {
				public void run() {
					dialog.cancel();
					BxPreferences.putGlobalString(cxt, "IMTmpName", roomName);
					Toast.makeText(cxt, R.string.createMUCFail, Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	public void inviteMembersToMuc(final Activity cxt,final IMMUCBean mucBean, final List<IMFriendBean> inviteList, final BXProgressDialog dialog){

		try {

			// A null room is handled like an exception: the dialog closes and the invite error
			// toast is shown.
			MultiUserChat muc = xmppMuc.getOrJoinMuc(mucBean.getId());
			if( muc != null ){

				final StringBuilder inviteNames = new StringBuilder();

				final Set<String> memberJids = new HashSet<String>();
				for(IMFriendBean f : inviteList){
					inviteNames.append(f.getName()).append("、");
					memberJids.add(f.getUserId());
				}
				xmppMuc.inviteMembers(muc, memberJids);
				// Pauses the calling thread for 5000 ms after the invitations and before the tip
				// message is sent.
				Thread.sleep(5000);
				//老成员告诉现有成员新加入成员
				final String inviteName=inviteNames.substring(0, inviteNames.length() - 1);
				// The tip goes to the old members, the new invitees and the owner, merged in a set
				// so each id appears once.
				Set<String> allMemberJids=new HashSet<String>();							
				allMemberJids.addAll(mucBean.getMemberJids());
				allMemberJids.addAll(memberJids);

				String myName = BxApplication.getInstance().userInfo.getData().getBxc_user().getName();
				allMemberJids.add(mucBean.getOwnerId());
				
				String mucTxt=String.format(cxt.getString(R.string.memberInviteOtherJoinMuc), myName,inviteName);
				
				Tip tp = new Tip(mucTxt, allMemberJids, Tip.TipType.inviteToMuc, mucBean.getName());
				tp.setOwnerId(mucBean.getOwnerId());
				Message m = IMMsgUtils.createGroupMessage(mucBean.getId(), IMMsgUtils.buildMessageJson(IMMsgUtils.MucHelperMsgType.tip, tp).toString());
				muc.sendMessage(m);
				// This packet id and the joined invite names are returned to the calling activity
				// through setResult.
				final String packetId = m.getPacketID();

				// The stored room is updated only after the tip is sent. If sending throws, the
				// catch runs and the table keeps the old member list.
				mucBean.appendMembers(memberJids);
				mucRoomTable.updateRoom(mucBean);
				cxt.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						dialog.cancel();
						Intent data=new Intent();
						data.putExtra("inviteNames", inviteName);
						data.putExtra("packetId", packetId);
						cxt.setResult(Activity.RESULT_FIRST_USER, data);
						cxt.finish();
					}
				});
			} else {
				cxt.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						dialog.cancel();
						BxApplication.getInstance().showToast(R.string.inviteFriendsErr);
					}
				});
			}
		} catch (Exception e) {            
			cxt.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					dialog.cancel();
					BxApplication.getInstance().showToast(R.string.inviteFriendsErr);
				}
			});
			LogUtils4Exception.logException(tag, e);
		}
	}
}
