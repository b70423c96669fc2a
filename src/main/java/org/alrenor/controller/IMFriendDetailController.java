/*
 * Holds static actions for a friend detail screen that remove a friend or clear the chat history,
 * then close the activity on the UI thread with a result code.
 */
package org.alrenor.controller;

import org.alrenor.Constants;
import android.app.Activity;
import android.widget.Toast;

import org.alrenor.R;
import org.alrenor.database.IMChatMessageTable;
import org.alrenor.database.IMFriendTable;
import org.alrenor.database.IMRecentMessageTable;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.LogUtils;
import org.alrenor.xmpp.XmppBuddies;

public class IMFriendDetailController {
	/**
	 * Removes the friend from the XMPP roster as id@domain, then from the local friend table, on
	 * the calling thread. It then cancels the dialog, shows a toast and finishes with RESULT_OK.
	 */
	public static void deleteFriend(final Activity cxt, String id,
			final BXProgressDialog dialog,
			final IMFriendTable mIMFriendTable,
			final XmppBuddies mXmppBuddies) {

		LogUtils.debug("删除好友", "清空聊天记录");

		// 将他从IM里面删除
		mXmppBuddies.removeBuddy(id + "@" + Constants.IM.xmppDomain);
		// 数据表删除
		mIMFriendTable.removeFriend(id, true);

		cxt.runOnUiThread(new Runnable() {
			public void run() {
				dialog.cancel();
				Toast.makeText(cxt, cxt.getString(R.string.deleteFriendSucc),
						Toast.LENGTH_SHORT).show();
				cxt.setResult(Activity.RESULT_OK);
				cxt.finish();
			}
		});

	}

	/**
	 * Deletes the session's messages and its recent-conversation entry, then finishes with result
	 * code 1 (RESULT_FIRST_USER), which differs from the RESULT_OK that deleteFriend sets.
	 */
	public static void clearChatHistory(final Activity cxt, String id,
			final BXProgressDialog dialog,
			IMChatMessageTable mIMChatMessageTable,
			IMRecentMessageTable mIMRecentMessageTable) {
		LogUtils.debug("好友详情主动清空", "清空聊天记录");
		// 清空聊天记录
		mIMChatMessageTable.deleteSessionMessages(id);
		mIMRecentMessageTable.deleteRecentMessage(id);
		cxt.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.cancel();
				cxt.setResult(1);
				cxt.finish();
			}
		});
	}
}
