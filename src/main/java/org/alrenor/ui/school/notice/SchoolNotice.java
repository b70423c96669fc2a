/*
 * Shows the school notice list. Cached notices are loaded from the local database first, then
 * fetched from the network when it is available. Worker threads post messages to a main-thread
 * Handler, and only that Handler adds to or clears the shared notices list and creates or
 * refreshes the adapter. Tapping a notice confirms it with the server if it is unread and online,
 * then opens the detail screen. The "next" button marks all notices read after a confirmation
 * dialog.
 */
package org.alrenor.ui.school.notice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.NoticeController;
import org.alrenor.controller.UnreadManager;
import org.alrenor.database.NoticeDBController;
import org.alrenor.model.NoticeBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.Utils;
import org.json.JSONObject;

/**
 * 学校通知
 */
public class SchoolNotice extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private PullToRefreshListView refreshList;
	private ListView listView;

	/**
	 * CopyOnWriteArrayList lets hasUnread and the mark-read loops iterate while the Handler clears
	 * or appends without a ConcurrentModificationException.
	 */
	public List<NoticeBean> notices = new CopyOnWriteArrayList<NoticeBean>();
	private NoticeDBController dbController;

	private NoticeController controller;

	private BxApplication app;

	private NoticeAdapter adapter;

	private TextView emptyView;

	/**
	 * Page size is used both to decide whether pull-up may load more and when to enable pull-up at
	 * all.
	 */
	private final int pageSize = 20;

	private int moduleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		app = BxApplication.getInstance();
		dbController = new NoticeDBController(SchoolNotice.this);
		controller = new NoticeController();
		// The extra key is spelled "moudleId"; callers must use that exact key, or the id defaults
		// to 1.
		moduleId = getIntent().getIntExtra("moudleId", 1);
		initViews();
		loadData();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goBack();
			break;
		case R.id.next:
			// With nothing unread there is nothing to clear, so no dialog appears.
			if (notices.isEmpty() || !hasUnread()) {
				break;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warn);
			builder.setMessage(R.string.clean_flag_school);
			builder.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							app.runOnTaskExecutor(new Runnable() {
								@Override
								public void run() {
									try {
										// The network call runs on the task executor, off the UI
										// thread.
										String result = app
												.getControllerNet()
												.markAllNoticesRead(SchoolNotice.this,
														app.userInfo.getData()
																.getBxc_user().getUrl_adapter());
										JSONObject obj = new JSONObject(result);
										if (obj.getBoolean("status")) {
											app.showToast(R.string.markReadSucc);
											dbController.markAllRead();
											// The flags are flipped on the UI thread right before
											// notifyDataSetChanged, so the adapter never redraws
											// half-updated rows.
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													for (NoticeBean notice : notices) {
														notice.viewFlag = true;
													}
													adapter.notifyDataSetChanged();
												}
											});
											// After a successful mark-all, the unread counter for
											// this module is set to 0 rather than decremented.
											UnreadManager.getInstance()
													.setUnreadCount(SchoolNotice.this,
															"UNREAD_FLAG_SCHOOL_NOTICE",
															0);
										} else {
											app.showToast(R.string.markReadFail);
											ErrorMessageManager
													.handleErrorWithDialog(
															SchoolNotice.this, obj);
										}
									} catch (Throwable e) {
										// Any failure, including JSON parsing of the response,
										// ends up here with the same failure toast.
										app.showToast(R.string.markReadFail);
										LogUtils.debug(getClass().getName(),
												Log.getStackTraceString(e));
									}
								}
							});
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
			break;
		}
	}

	/**
	 * Returns at the first notice whose viewFlag is false. For an empty list it returns false.
	 */
	private boolean hasUnread() {
		boolean result = false;
		for (NoticeBean notice : notices) {
			if (!notice.viewFlag) {
				result = true;
				break;
			}
		}
		return result;
	}

	private void goBack() {
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void initViews() {
		emptyView = (TextView) findViewById(R.id.emptyView);
		refreshList = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		listView = refreshList.getRefreshableView();
		listView.setOnItemClickListener(this);
		refreshList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh() {
				refreshNotices();
			}

			@Override
			public void onPullUpToRefresh() {
				if ((notices != null) && (notices.size() != 0)) {
					// For example, 40 notices gives 40 % 20 = 0, so the next page is requested; 45
					// gives 5, so refreshing just stops.
					int count = notices.size();
					// only a full last page can have more notices behind it
					if (count % pageSize > 0) {
						stopRefreshing();
					} else {
						// The sn of the last item in the list is the paging cursor sent to the
						// server.
						loadMoreNotices(notices.get(notices.size() - 1).sn);
					}
				} else {
					stopRefreshing();
				}
			}
		});
	}

	/**
	 * The cached rows show first. The network refresh is skipped entirely when offline.
	 */
	private void loadData() {
		loadLocalNotices();
		if (Utils.isNetworkAvailable()) {
			refreshNotices();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Position 0 is skipped and the rest are shifted by one, so row pos shows notices.get(pos
		// - 1). Positions past the end of the list are ignored.
		if (pos == 0 || pos > notices.size()) {
			return;
		}
		NoticeBean notice = notices.get(pos - 1);
		// The server is confirmed only for unread notices while online, but the detail screen
		// opens in every case.
		if (!notice.viewFlag && Utils.isNetworkAvailable()) {
			app.runOnTaskExecutor(new Runnable() {

				@Override
				public void run() {
					boolean result = controller.confirmNotice(app, SchoolNotice.this,
							notice.sn, app.getDecryptedUserId());
					if (result) {
						// The unread counter, the database flag and the in-memory flag are updated
						// only after the server confirms.
						UnreadManager.getInstance().subtractUnread(
								SchoolNotice.this,
								"UNREAD_FLAG_SCHOOL_NOTICE", 1);
						dbController.markRead(notice.sn);
						notice.viewFlag = true;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
						// The module's status is reset for the module id this screen was opened
						// with.
						BxApplication
								.getInstance()
								.getSingletonManager().htmlPushTable
								.resetModuleStatus(moduleId);
					}
				}
			});
		}
		Intent intent = new Intent(this, SchoolNoticeDetail.class);
		intent.putExtra("notice", notice);
		startActivity(intent);
	}

	/**
	 * The database read runs on a worker thread. The message's arg1 stays 0, so the Handler
	 * appends these rows without clearing the list.
	 */
	private void loadLocalNotices() {

		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				List<NoticeBean> tmp = dbController.getAll();
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = tmp;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * isClear empties the list in the handler, on the UI thread, just before the new items are
	 * added. An empty tmp sends a message with no obj, which still refreshes the list and the
	 * empty view.
	 */
	public void appendNotices(List<NoticeBean> tmp, boolean isClear) {
		Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.arg1 = isClear ? 1 : 0;
		if (tmp.size() > 0) {
			msg.obj = tmp;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Only a false result sends message 0 here. On a true result nothing in this method stops the
	 * refresh indicator.
	 */
	private void refreshNotices() {
		final BXProgressDialog dialog = new BXProgressDialog(SchoolNotice.this,
				getString(R.string.tip_getting_data));

		app.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {
				// The dialog and the database controller are handed to the controller.
				boolean result = controller.loadNotices(dialog, app, SchoolNotice.this,
						app.getDecryptedUserId(), dbController);
				if (!result) {
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	/**
	 * Unlike refreshNotices, this path gets its progress dialog from the application and passes
	 * the oldest id instead of the database controller.
	 */
	private void loadMoreNotices(String oldestId) {

		final BXProgressDialog dialog = app.createProgressDialog(
				SchoolNotice.this, getString(R.string.tip_getting_data));
		final String lastNoticeId = oldestId;
		app.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {

				boolean result = controller.loadMoreNotices(dialog, app, SchoolNotice.this,
						app.getDecryptedUserId(), lastNoticeId);
				if (!result) {
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	/**
	 * Routing through the Handler lets any thread end the refresh animation safely on the UI
	 * thread.
	 */
	public void stopRefreshing() {
		handler.sendEmptyMessage(0);
	}

	// 0: stop refreshing; 1: append the notices in msg.obj and refresh the list
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				refreshList.onRefreshComplete();
				break;
			case 1:
				@SuppressWarnings("unchecked")
				List<NoticeBean> tmp = (List<NoticeBean>) msg.obj;
				// The list is cleared here on the UI thread rather than by the caller, so no
				// redraw sees an empty list before the new items arrive.
				if (msg.arg1 == 1) {
					notices.clear();
				}
				if (tmp != null) {
					// Adds to the list; it is cleared only when appendNotices asked for it.
					notices.addAll(tmp);
				}
				// The adapter is created on the first message and reused afterwards. It wraps the
				// same notices list, so later messages only need notifyDataSetChanged.
				if (adapter == null) {
					adapter = new NoticeAdapter(notices, SchoolNotice.this);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				refreshList.onRefreshComplete();
				// Pull-up loading is enabled once at least 20 notices are present, and this code
				// never switches it back.
				if (notices.size() >= pageSize) {
					refreshList.setMode(PullToRefreshBase.Mode.BOTH);
				}
				break;
			default:
				break;
			}
			// The empty view is updated after every message, including a plain stop-refresh.
			if (notices == null || notices.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
	};
}
