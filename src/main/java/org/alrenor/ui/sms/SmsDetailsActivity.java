package org.alrenor.ui.sms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.SmsController;
import org.alrenor.controller.UnreadManager;
import org.alrenor.database.SmsDBController;
import org.alrenor.model.SmsBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.utils.LogUtils;

/**
 * One conversation: older pages come from the database on pull-down, and new messages arrive live
 * through SmsManager.
 */
public class SmsDetailsActivity extends BaseActivity implements
		View.OnClickListener, SmsManager.SmsHandler {
	/**
	 * Also used to find the end: a list size, less the messages received live, not divisible by 5
	 * means the last page was short.
	 */
	private int pageSize = 5;// 每页显示5条内容
	private int page = 1;// 当前页码
	private int received;// live messages added since opening; pages skip them in the database
	/**
	 * what=1 carries a page of older messages; any other value only ends the refresh.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so the pull-down indicator stops even when nothing was
			// loaded.
			listView.onRefreshComplete();
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					ArrayList<SmsBean> tmp = (ArrayList<SmsBean>) msg.obj;
					if (tmp != null) {
						if (smsList == null) {
							smsList = new ArrayList<SmsBean>();
						}
						// Pages hold older messages, so they go in front of the ones already
						// shown.
						smsList.addAll(0, tmp);
					}

					if (adapter == null) {
						try {
							adapter = new SmsDetailAdapter(
									SmsDetailsActivity.this, smsList, session
									.getAvatarUrlPre());
						} catch (Exception e) {
							LogUtils.debug("", Log.getStackTraceString(e));
						}
						contentListView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					if (1 == page) {
						contentListView.setSelection(smsList.size());
					} else {
						// Keeps the former top row in view: with 12 messages on page 3 and none
						// received live, 12 - 2*5 = 2, which is where the old first row now sits.
						contentListView.setSelection(smsList.size() - received
								- (page - 1) * pageSize);
					}

					break;

				default:
					break;
			}
		}

	};

	private BxApplication app;
	private SmsBean session;// 会话信息

	public boolean isUpdate, unReadChanged;
	private ListView contentListView;
	private PullToRefreshListView listView;
	private SmsDetailAdapter adapter;

	public SmsDBController dbController;
	private ArrayList<SmsBean> smsList;
	private SmsController smsController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_detail);

		app = BxApplication.getInstance();
		dbController = new SmsDBController(this);
		smsController = new SmsController();

		// The "sms" extra is required; its sessionId, name, avatar URL and unread count are all
		// used.
		session = (SmsBean) getIntent().getSerializableExtra("sms");
		// Cleared in onDestroy.
		SmsManager.getInstance().setSessionId(session.sessionId);
		TextView title = (TextView) findViewById(R.id.left_title);
		title.setText(session.name);

		initListView();
		loadFirstPage();
		// Paired with removeHandler in onDestroy.
		SmsManager.getInstance().addHandler(this);

		markRead();
	}

	private void markRead() {
		// Runs off the UI thread: subtracts this session's unread count from UNREAD_BXSMS, then
		// marks this session read in the local tables.
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				UnreadManager.getInstance().subtractUnread(
						SmsDetailsActivity.this, "UNREAD_BXSMS", session.unReadCnt);
				dbController
						.markSessionRead(session.sessionId);
			}
		});
	}

	private void loadFirstPage() {
		loadPage(page);
	}

	private void initListView() {
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		contentListView = listView.getRefreshableView();
		listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh() {
				// With 10 loaded from pages, page 3 is requested; with 12, loading stops. An exact
				// multiple with nothing left returns an empty page (what=0).
				if (smsList == null || (smsList.size() - received) % pageSize != 0) {// 已经加载完毕
					handler.sendEmptyMessage(0);
				} else {
					page++;
					loadPage(page);
				}
			}

			@Override
			public void onPullUpToRefresh() {
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.goback) {
			finishWithResult();
		}
	}

	/**
	 * super is not called; finishWithResult sets the result and finishes.
	 */
	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	private void finishWithResult() {
		Intent intent = new Intent();
		// Lets the caller see whether new messages arrived or unread counts changed.
		intent.putExtra("isUpdate", isUpdate);
		intent.putExtra("unReadChanged", unReadChanged);
		setResult(1, intent);
		finish();
	}

	private void loadPage(final int page) {
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				// Database read on the executor thread. The list is only changed in the handler,
				// on the main thread.
				ArrayList<SmsBean> tmp = dbController.getMessages(page,
						pageSize, received, session.sessionId);
				Message msg = handler.obtainMessage();
				if (tmp.size() > 0) {
					msg.what = 1;
					msg.obj = tmp;
				} else {
					msg.what = 0;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onSmsReceived(String receiverAccNo, final SmsBean sms) {
		// Only messages for this session are shown. The list changes are moved to the UI thread
		// because this callback may come from another thread.
		if (sms.sessionId.equals(session.sessionId)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isUpdate = true;
					smsList.add(sms);
					received++;
					adapter.notifyDataSetChanged();
					contentListView.setSelection(smsList.size());// 滑动到底部
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		SmsManager.getInstance().setSessionId(null);
		SmsManager.getInstance().removeHandler(this);
		super.onDestroy();
	}
}
