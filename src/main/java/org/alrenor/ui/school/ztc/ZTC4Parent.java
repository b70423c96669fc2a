/*
 * A two-tab list of records with paging, editing and deleting. isParentMode false selects the
 * inbox loader and true selects the sent loader. Each load shows the locally stored records first,
 * then fetches page 1 if the network is available. Background tasks report through the handler:
 * message 0 ends the refresh spinner, and message 1 delivers rows, clearing the list first when
 * arg1 is 1. A long press on an unanswered row sets selectedIndex. The edit screen, the delete
 * task and the edit result all read that shared index.
 */
package org.alrenor.ui.school.ztc;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.alrenor.ui.common.DoubleButtonDialog;
import org.alrenor.ui.common.PopupDialogNew;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.HexUtils;
import org.alrenor.utils.Utils;

public class ZTC4Parent extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Page length for the paging arithmetic. A list whose size is a multiple of 20 may have more
	 * pages.
	 */
	private final int PAGE_SIZE = 20;
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private BxApplication app;
	/**
	 * A copy-on-write list, because background tasks read it (the delete task takes
	 * records.get(selectedIndex)) while the UI thread clears and refills it. The adapter holds
	 * this same instance.
	 */
	private List<ZTCRecord> records = new CopyOnWriteArrayList<ZTCRecord>();
	private ZTC4ParentAdapter adapter;
	/**
	 * The 1-based number of the last page requested. Callers reset it to 0 and pre-increment, so
	 * the first request is page 1.
	 */
	private int pageIndex;
	private ZTCController ztcController;
	private PopupDialogNew tabPopup;
	TextView titleView;
	public boolean isParentMode;
	private String[] tabTitles;
	private ZTCDBController dbController;

	/**
	 * These values match the literals 1 and 2 passed to startActivityForResult, which
	 * onActivityResult compares against.
	 */
	public final int REQUEST_NEW = 1;
	public final int REQUEST_EDIT = 2;
	/**
	 * Index into records, not a list position. It stays -1 until a long press sets it.
	 */
	public int selectedIndex = -1;
	DoubleButtonDialog deleteDialog;
	View.OnClickListener deleteConfirmListener;
	private TextView emptyView;

	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				refreshListView.onRefreshComplete();
				break;
			case 1:
				// obj is null when a load found nothing. A clear with no rows leaves the list
				// empty, and the empty view then shows.
				List<ZTCRecord> tmp = (List<ZTCRecord>) msg.obj;
				if (msg.arg1 == 1) {
					records.clear();
				}
				if (tmp != null) {
					records.addAll(tmp);
				}
				// The adapter is created on the first delivery and bound to the shared list. Later
				// deliveries only notify it.
				if (adapter == null) {
					adapter = new ZTC4ParentAdapter(records, ZTC4Parent.this);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				refreshListView.onRefreshComplete();
				// a full page may be followed by more, so allow pulling up
				if (records.size() >= PAGE_SIZE) {
					refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
				break;
			}
			// Runs after every message, including 0, so the empty view also tracks the list after
			// a stopped refresh.
			if (records == null || records.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = BxApplication.getInstance();
		dbController = new ZTCDBController(this);
		ztcController = new ZTCController();
		setContentView(R.layout.ztc4parent);
		tabTitles = getResources().getStringArray(R.array.ztc_tab);
		initViews();
		reload();
	}

	private void reload() {
		// The local load and the network load are both queued on the executor. Page 1 is requested
		// only when the network is available, so offline only the stored records appear.
		pageIndex = 0;
		loadLocalRecords();
		if (Utils.isNetworkAvailable()) {
			loadPage(++pageIndex);
		}
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		emptyView = (TextView) findViewById(R.id.emptyView);
		titleView.setText(tabTitles[0]);
		refreshListView = (PullToRefreshListView) findViewById(R.id.ztc_list);
		listView = refreshListView.getRefreshableView();
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh() {
				pageIndex = 0;
				loadPage(++pageIndex, true);
			}

			@Override
			public void onPullUpToRefresh() {
				// an incomplete last page means there is nothing more to load
				if (records.size() > 0) {
					// For example, 40 rows gives 40 % 20 == 0, so pageIndex becomes 2 and page 3
					// is requested. 35 rows only stops the spinner.
					if (records.size() % PAGE_SIZE != 0) {
						handler.sendEmptyMessage(0);
					} else {
						pageIndex = records.size() / PAGE_SIZE;
						loadPage(++pageIndex, true);
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		});

	}

	private void loadPage(int pageNum) {
		loadPage(pageNum, false);
	}

	/**
	 * The progress dialog is created on the caller's thread and handed to the controller. Only a
	 * false result stops the spinner here.
	 */
	private void loadPage(final int pageNum, final boolean isManual) {
		final BXProgressDialog dialog = app.createProgressDialog(
				ZTC4Parent.this, null);
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				boolean result;
				if (!isParentMode) {
					result = ztcController.loadParentInbox(dialog, app,
							ZTC4Parent.this, dbController, pageNum, isManual);
				} else {
					result = ztcController.loadParentSent(dialog, app,
							ZTC4Parent.this, dbController, pageNum, isManual);
				}
				if (!result) {
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	private void loadLocalRecords() {
		app.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {
				List<ZTCRecord> tmp = dbController.getRecords(isParentMode,
						false);
				Message msg = handler.obtainMessage();
				msg.what = 1;
				// arg1 stays 0 when the store is empty, so an empty cache never wipes rows that
				// are already shown.
				if (tmp.size() > 0) {
					msg.arg1 = 1;
					msg.obj = tmp;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.newZtc:
			Intent intent = new Intent(this, PublishZTCMsg.class);
			// 1 is REQUEST_NEW, so a result from the compose screen reloads the first tab.
			startActivityForResult(intent, 1);
			break;
		case R.id.changeTab:
			// The tab popup is built once, from the same title array used for titleView.
			if (tabPopup == null) {
				String[] array = getResources().getStringArray(R.array.ztc_tab);
				tabPopup = new PopupDialogNew(this, array, tabClickListener,
						getResources().getDimensionPixelSize(R.dimen.view_160dp));
			}
			tabPopup.showAsDropDown(titleView, 0, 0);
			break;
		}
	}

	AdapterView.OnItemClickListener tabClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			tabPopup.dismiss();
			// the chosen tab is already shown
			if ((isParentMode && pos == 1) || (!isParentMode && pos == 0)) {
				return;
			}
			// Position 0 is the inbox tab and position 1 is the sent tab. The list is emptied and
			// pull-up disabled before reloading, so no stale paging state carries over.
			isParentMode = pos == 1;
			titleView.setText(tabTitles[pos]);
			records.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			reload();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
		// Position 0 is the pull-to-refresh header, so rows are shifted by one. For example,
		// position 3 opens records[2].
		if (pos != 0 && pos <= records.size()) {
			Intent intent = new Intent(this, ZTCDetail.class);
			intent.putExtra("ztcRecord", records.get(pos - 1));
			startActivity(intent);
		}
	}

	/**
	 * Relies on selectedIndex having been set by the long press that opened the menu.
	 */
	public void editSelectedRecord() {
		Intent intent = new Intent(this, PublishZTCMsg.class);
		intent.putExtra("record", records.get(selectedIndex));
		startActivityForResult(intent, 2);
	}

	public void showDeleteDialog() {

		// The listener and the dialog are each created once and reused. The delete task reads
		// selectedIndex when it runs, so it uses the index current at confirmation.
		if (deleteConfirmListener == null) {
			deleteConfirmListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteDialog.cancel();
					final BXProgressDialog dialog = app.createProgressDialog(
							ZTC4Parent.this, getString(R.string.deleting));
					app.runOnTaskExecutor(new Runnable() {
						@Override
						public void run() {
							String recordId = records.get(selectedIndex).id;
							String scUserId = new String(
									AESUtils.decrypt(
											HexUtils.hexToBytes(getUserInfo().getData()
													.getBxc_user().getScUserId()),
											getUserInfo().getData()
													.getStPrivatekey()));
							ztcController.deleteRecord(app,
									ZTC4Parent.this,
									dialog, recordId, scUserId, dbController);

						}
					});
				}
			};
		}
		if (deleteDialog == null) {
			deleteDialog = app.createDoubleButtonDialog(
					ZTC4Parent.this, getString(R.string.deleteWarn),
					R.drawable.question, null, deleteConfirmListener);
		}
		deleteDialog.show();
	}

	public void removeSelectedRecord() {
		// Removes the row at selectedIndex and refreshes the empty view immediately instead of
		// waiting for a handler message.
		records.remove(selectedIndex);
		adapter.notifyDataSetChanged();
		if (records.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data means the child screen returned no result intent. A new record switches to
		// the inbox tab and fetches page 1 without checking the network.
		if (REQUEST_NEW == requestCode && data != null) {
			resetTab();
			pageIndex = 0;
			loadPage(++pageIndex);
		}
		if (REQUEST_EDIT == requestCode && data != null
				&& -1 != selectedIndex) {
			// An edit copies publisher, subject and question into the existing row rather than
			// reloading, so paging and scroll position are kept.
			ZTCRecord record = (ZTCRecord) data.getSerializableExtra("record");
			records.get(selectedIndex).publisher = record.publisher;
			records.get(selectedIndex).subject = record.subject;
			records.get(selectedIndex).question = record.question;
			adapter.notifyDataSetChanged();
		}
	}

	private void resetTab() {
		// Only the sent tab needs switching. In the inbox the rows are replaced by the page-1 load
		// with its clear flag.
		if (isParentMode) {
			isParentMode = false;
			titleView.setText(tabTitles[0]);
			records.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void onRecordsLoaded(List<ZTCRecord> tmp, boolean isClear) {
		// The list is cleared by the handler, on the UI thread, just before the new rows go in.
		Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.arg1 = isClear ? 1 : 0;
		// obj stays null for an empty result. With isClear true and 0 rows, the handler clears the
		// list and shows the empty view.
		if (tmp.size() > 0) {
			msg.obj = tmp;
		}
		handler.sendMessage(msg);
	}

	public void stopRefreshing() {
		handler.sendEmptyMessage(0);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
			long arg3) {
		ZTCRecord record;
		// Returning true only when the menu opens consumes the press. Answered rows and the header
		// fall through to false.
		if (pos != 0 && pos <= records.size()) {
			selectedIndex = pos - 1;
			record = records.get(selectedIndex);
			// only unanswered records can be edited or deleted
			if (!record.state) {
				showItemMenu();
				return true;
			}
		}

		return false;
	}

	private void showItemMenu() {
		final ZTCRecord record = records.get(selectedIndex);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(record.subject)
				.setItems(getResources().getStringArray(R.array.editArray),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();

								// The item order follows R.array.editArray: index 0 edits and
								// index 1 asks to delete.
								if (which == 0) {
									editSelectedRecord();
								} else if (1 == which) {
									showDeleteDialog();
								}
							}
						}).create();
		dialog.show();
	}
}
