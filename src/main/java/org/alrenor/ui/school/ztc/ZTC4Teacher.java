/*
 * Shows a paged list of records in one of two tabs, fills it from a local database and the
 * network, and opens a detail screen for a tapped row. A load first queues a database read on the
 * task executor, then, if the network is up, fetches a page through the controller method for the
 * current tab. The background tasks here never change the list themselves: they post messages to
 * the handler, which updates records, the adapter and the empty view on its own thread. pageIndex
 * is shared by the refresh paths and the fetch tasks and holds the last page requested.
 */
package org.alrenor.ui.school.ztc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.ZTCController;
import org.alrenor.database.ZTCDBController;
import org.alrenor.model.ZTCRecord;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.PopupDialogNew;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.utils.Utils;

public class ZTC4Teacher extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	TextView titleView;
	private PopupDialogNew tabPopup;
	private String[] tabTitles;
	private BxApplication app;
	private boolean showingSecondTab;
	/**
	 * Used twice: 20 or more records turns on pull-up loading, and a record count that is a whole
	 * multiple of 20 is taken to mean the last page came back full, so another page may exist.
	 */
	private final int pageSize = 20;
	private final int firstPage = 1;
	/**
	 * Last page number requested; it is 0 before any fetch, so the callers' pre-increment makes
	 * the first request page 1, equal to firstPage.
	 */
	private int pageIndex;
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private TextView emptyView;
	private ZTC4TeacherAdapter adapter;
	/**
	 * The adapter gets this same list instance, so changes made in the handler appear after
	 * notifyDataSetChanged; the copy-on-write list stays safe to read while it is replaced or
	 * extended.
	 */
	private List<ZTCRecord> records = new CopyOnWriteArrayList<ZTCRecord>();
	private ZTCDBController dbController;
	private ZTCController controller;
	/**
	 * Index into records of the row opened in the detail screen, or -1 before any row is opened;
	 * onActivityResult writes the returned record back at this index.
	 */
	public int selectedIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = BxApplication.getInstance();
		dbController = new ZTCDBController(this);
		controller = new ZTCController();
		// 设置布局
		setContentView(R.layout.ztc4teacher);
		// 初始化标签列表
		this.tabTitles = getResources().getStringArray(R.array.ztc_tab);
		// 初始化视图
		initViews();
		// 读取数据
		refreshRecords();
	}

	/**
	 * Resets paging and reloads: the database read is queued first, then page 1 is fetched only
	 * when the network is available, so offline the list shows only stored records; this fetch is
	 * not marked manual.
	 */
	private void refreshRecords() {
		// 设置页码
		pageIndex = 0;
		// 从数据库读取消息
		loadLocalRecords();
		// 从网络读取消息
		if (Utils.isNetworkAvailable()) {
			loadPage(++pageIndex);
		}
	}

	private void initViews() {
		// 设置默认视图
		emptyView = (TextView) findViewById(R.id.emptyView);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(tabTitles[0]);
		refreshListView = (PullToRefreshListView) findViewById(R.id.ztc_list);
		listView = refreshListView.getRefreshableView();
		listView.setOnItemClickListener(this);
		// Starts with pull-down only; the handler switches to both directions once a full page or
		// more has loaded.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		refreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
					// 下拉刷新
					@Override
					public void onPullDownToRefresh() {
						// Pull-down restarts at page 1 and is passed as manual, unlike the
						// automatic first load.
						pageIndex = 0;
						fetchPage(++pageIndex, true);
					}

					// 上拉加载
					@Override
					public void onPullUpToRefresh() {
						// With a count that is not a multiple of pageSize nothing is fetched, and
						// message 0 (TYPE_PULL_END) only stops the animation; e.g. 35 records stop
						// here, while 40 fetch page pageIndex + 1.
						if (records.size() > 0) {
							// 有余数，没有更多数据
							if (records.size() % pageSize != 0) {
								// 刷新视图
								handler.sendEmptyMessage(0);
							}
							// 整除，加载下一页
							else {
								fetchPage(++pageIndex, true);
							}
						} else {// 列表没有记录时
							// 刷新视图
							handler.sendEmptyMessage(0);
						}
					}
				});

	}

	/**
	 * The clear and the add are both queued to the handler. An empty batch leaves obj null, so the
	 * view still refreshes with nothing added.
	 */
	public void addRecords(List<ZTCRecord> tmp, boolean isClear) {
		// add to view
		Message msg = handler.obtainMessage();
		msg.what = TYPE_DATA_LOAD;
		// 是否清理记录
		msg.arg1 = isClear ? 1 : 0;
		if (tmp.size() > 0)
			msg.obj = tmp;
		handler.sendMessage(msg);
	}

	public void stopRefreshing() {
		// Lets code outside the activity end the pull animation on the handler's thread.
		handler.sendEmptyMessage(TYPE_PULL_END);
	}

	private void loadLocalRecords() {
		// The database read runs off the main thread and leaves arg1 at 0, so stored records are
		// appended to the list rather than replacing it.
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				List<ZTCRecord> tmp = dbController.getRecords(showingSecondTab,
						true);
				Message msg = handler.obtainMessage();
				msg.what = TYPE_DATA_LOAD;
				if (tmp.size() > 0)
					msg.obj = tmp;
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回主页面
		case R.id.back:
			finish();
			break;
		case R.id.changeTab:
			// The tab popup is built on first use and reused after that.
			if (tabPopup == null) {
				String[] items = getResources().getStringArray(R.array.ztc_tab);
				tabPopup = new PopupDialogNew(this, items, tabClickListener,
						getResources().getDimensionPixelSize(
								R.dimen.view_160dp));
			}
			tabPopup.showAsDropDown(v);
			break;
		default:
			break;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		// 去掉第一个
		if (position == 0) {
		} else if (position <= records.size()) {
			// Position 0 was skipped above and the rest shift down by one, so position 1 opens
			// records index 0; positions past records.size() are ignored.
			selectedIndex = position - 1;
			// 进入查看详细页面
			Intent intent = new Intent(this, ZTCDetail.class);
			intent.putExtra("ztcRecord", records.get(selectedIndex));
			// Request code 1 is the value onActivityResult checks for.
			startActivityForResult(intent, 1);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ZTCDetail returns data only after a reply has been sent; the returned record then
		// replaces the opened row in place.
		if (-1 != selectedIndex && 1 == requestCode && null != data) {
			ZTCRecord record = (ZTCRecord)data.getSerializableExtra("ztcRecord");
			records.set(selectedIndex, record);
			adapter.notifyDataSetChanged();
		}
	}
	private AdapterView.OnItemClickListener tabClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// Position 0 is the first tab and 1 the second; choosing the tab already shown only
			// closes the popup.
			tabPopup.dismiss();
			// 选择相同不变
			if ((showingSecondTab && position == 1 || !showingSecondTab && position == 0))
				return;
			showingSecondTab = (position == 1);
			titleView.setText(tabTitles[position]);
			// The old tab's rows are cleared and drawn as empty before the reload. The mode goes
			// back to pull-down only because an earlier full page may have switched it to both.
			records.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

			refreshRecords();
		}
	};

	private void loadPage(int pageNum) {
		fetchPage(pageNum,false);
	}

	/**
	 * A failed load steps a load-more's page back and ends the pull animation here. On success nothing is posted; the
	 * controller is given this activity instead.
	 */
	private void fetchPage(int pageNum,final boolean isManual) {
		// The progress dialog is created on the calling thread and handed to the controller, which
		// runs inside the background task.
		final BXProgressDialog dialog = app.createProgressDialog(this,getString(R.string.tip_getting_data));
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				//加载数据返回结果
				boolean result = false;;
				if(!showingSecondTab){
						result = controller.loadTeacherInbox(dialog, app, ZTC4Teacher.this,
								dbController, pageNum, isManual);
				}else{
					result = controller.loadTeacherSent(dialog, app, ZTC4Teacher.this,
							dbController, pageNum, isManual);
				}
				//加载失败
				if(!result){//结束加载动画
					// Steps back only for a later page, and only if no newer request has moved
					// pageIndex: e.g. a failed pull-up to page 3 sets pageIndex to 2, so the next
					// pull-up asks for page 3 again.
					if (pageNum > firstPage && pageIndex == pageNum) {
						pageIndex = pageNum - 1;
					}
					handler.sendEmptyMessage(TYPE_PULL_END);
				}
			}
		});
	}

	/**
	 * The pull-up listener also sends the value 0 directly to stop the animation.
	 */
	private final static int TYPE_PULL_END = 0;
	private final static int TYPE_DATA_LOAD = 1;

	/**
	 * Created while the activity is constructed, so messages are handled on the main thread's
	 * looper.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TYPE_PULL_END:
				refreshListView.onRefreshComplete();
				break;
			case TYPE_DATA_LOAD:
				@SuppressWarnings("unchecked")
				List<ZTCRecord> tmp = (List<ZTCRecord>) msg.obj;
				// An arg1 of 1 replaces the list and 0 appends to it; a null obj adds nothing but
				// still refreshes the views.
				if (msg.arg1 == 1)
					records.clear();
				if (tmp != null)
					records.addAll(tmp);
				// ui操作
				if (adapter == null) {
					// Built on the first data message with the same records list, so later
					// messages only need notifyDataSetChanged.
					adapter = new ZTC4TeacherAdapter(records,
							ZTC4Teacher.this);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				// 下拉刷新结束
				refreshListView.onRefreshComplete();
				// 如果数据多于一页 则上拉加载
				if (records.size() >= pageSize) {
					// 设置滚动方向
					refreshListView
							.setMode(PullToRefreshBase.Mode.BOTH);
				}
				break;
			}
			// The empty view is updated after every message, including pull-end ones.
			if (null == records || records.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}

	};

}
