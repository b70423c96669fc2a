/*
 * Lists stored incoming friend requests and keeps the list current. loadRecords reads the requests
 * and marks them all read on the background executor, then posts message 1 or 0 to the handler. On
 * the UI thread the handler then builds a new adapter or shows the empty view. From onCreate to
 * onDestroy the activity observes the request table and ChatObserverManager, and new requests or
 * friend changes reload the whole list. A long press offers deletion, which removes the entry from
 * the table and the list and posts message 2.
 */
package org.alrenor.ui.im.roster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.IMAddFriendRecordTable;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.account.FriendStatusChangeListener;
import org.alrenor.ui.im.model.IMFriendBean;

public class AddFriendsRecord extends BaseActivity implements AdapterView.OnItemLongClickListener , IMAddFriendRecordTable.ObserverListener , FriendStatusChangeListener{
	
	private AddFriendsRecordAdapter adapter;
	private List<IMFriendBean> friends;
	private ListView listView;
	private TextView emptyView;
	private IMAddFriendRecordTable table;
	private ChatObserverManager observerManager;
	private BxNotificationManager notificationManager;
	private BxApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = BxApplication.getInstance();
		notificationManager = app.getSingletonManager().bxNotificationManager;
		setContentView(R.layout.addfriends_record);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemLongClickListener(this);
		emptyView = (TextView)findViewById(R.id.emptyView);
		table = app.getSingletonManager().addFriendRecordTable;
		table.addObserver(this);
		observerManager = ChatObserverManager.getInstance();
		observerManager.addFriendStatusListener(this);
		loadRecords();
	}
	
	public void loadRecords() {
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				friends = table.loadRequests();
				table.markAllRead();
				// Read into a local once because onDestroy sets handler to null; a load that
				// finishes after the activity is gone stops here.
				Handler h = handler;
				if(h == null) {
					return;
				}
				if(friends != null && !friends.isEmpty()) {
					h.sendEmptyMessage(1);
				}else {
					h.sendEmptyMessage(0);
				}
			}
		});
	}
	
	/**
	 * Message 0 shows the empty view, 1 binds a fresh adapter to friends, and 2 refreshes after a
	 * deletion or switches to the empty view when the last entry is gone.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				break;
			case 1:
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter = new AddFriendsRecordAdapter(friends, AddFriendsRecord.this);
				listView.setAdapter(adapter);
				break;
			case 2:
				if(!friends.isEmpty()) {
					adapter.notifyDataSetChanged();
				}else {
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};
	
	public void onClick(View v) {
		if(v.getId() == R.id.back) {
			goBack();
		} 
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	private void goBack() {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Observers are removed first so no callback starts another load while the fields are
		// being cleared.
		table.removeObserver(this);
		observerManager.removeFriendStatusListener(this);
		super.onDestroy();
		if(friends != null) {
			friends.clear();
		}
		friends = null;
		adapter = null;
		listView = null;
		// Dropping queued messages keeps a pending 0, 1 or 2 from touching views after destroy.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position,
			long arg3) {
		if(friends.size() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(friends.get(position).getName());
			builder.setItems(R.array.add_friend_record, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					switch (which) {
					case 0:
						// Item 0 deletes by user id from the table, then removes the same index
						// from the in-memory list before the refresh message.
						table.deleteRequest(friends.get(position).getUserId());
						friends.remove(position);
						handler.sendEmptyMessage(2);
						break;
					}
				}
			});
			builder.create().show();
		}
		// Returning true consumes the long press.
		return true;
	}

	@Override
	public void onRequestAdded() {
		loadRecords();
	}

	@Override
	public void onRequestsRead() {
		// Runs when requests are marked read, and cancels the pending friend-request notification.
		notificationManager.cancelFriendRequest();
	}

	@Override
	public void onFriendStatusChanged(IMFriendBean friend) {
		loadRecords();
	}

	@Override
	public void onFriendRemoved(String friendJid) {
		loadRecords();
	}
	
}
