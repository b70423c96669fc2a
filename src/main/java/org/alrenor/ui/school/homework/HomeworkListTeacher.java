/*
 * Shows a teacher the homework released in the current circle. It uses the same circle resolution,
 * executor load, handler message protocol and id-based paging as the student list, but sends no
 * user id. The title bar adds a publish button next to search. Both the publish and detail screens
 * are started with request code 10, so result 20 from either clears the rows and reloads from the
 * start. A popup menu, whose items initPopupItems builds, sets the date range and filter fields
 * before calling reloadData.
 */
package org.alrenor.ui.school.homework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.R;
import org.alrenor.controller.UnreadManager;
import org.alrenor.model.QZBean;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.PopListDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase.Mode;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.ui.school.homework.adapter.HomeworkListAdapter;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkListTeacher extends HomeworkList implements
		OnClickListener,OnItemClickListener {

	/**
	 * Shared by the publish and detail launches, so one check in onActivityResult covers both.
	 */
	private final int requestCode = 10;
	/**
	 * The result that child screens return to ask for a reload; onActivityResult compares against
	 * the same number, written as 20.
	 */
	private final int resultCodeRefresh = 20;

	private TextView titleView;
	private TextView emptyView;
	private BXProgressDialog progressDialog = null;
	PopListDialog popDialog;
	List<Map<String, String>> popupItems = new ArrayList<Map<String, String>>();
	/**
	 * Rows behind listAdapter. The refresh listener and onActivityResult clear them and the
	 * handler fills them, all on the UI thread.
	 */
	List<HomeworkListModel> homeworkModels = new ArrayList<HomeworkListModel>();
	HomeworkListAdapter listAdapter;
	
	/**
	 * Date bounds as yyyy-MM-dd strings from the base helpers, set by the popup listener; its last
	 * entry resets both to empty strings.
	 */
	String startDate = "";
	String endDate = "";
	String filter = "all";
	Map<String, String> extraParams = new HashMap<String, String>();
	String circleId = "";
	
	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_list_teacher);
		initViews();
		initPopupItems();
	}

	private void initViews() {
		// The $HOMEWORK$ push that opens this list names its circle in the "circleId" extra.
		if (getIntent().hasExtra("circleId")) {
			QZBean pushed = QzManager.getInstance().getQzById(getIntent().getStringExtra("circleId"));
			QzManager.getInstance().setCurrentQz(pushed != null ? pushed : new QZBean(getIntent().getStringExtra("circleId")));
		}
		QZBean current = QzManager.getInstance().getCurrentQz();
		// circleId stays empty without a current circle; loadHomework then shows a toast and
		// finishes instead of requesting.
		if (current != null) {
			circleId = current.getCircleId();
		}
		emptyView = (TextView) findViewById(R.id.emptyView);
		titleView = (TextView) findViewById(R.id.title);
		ImageView right_1 = (ImageView) findViewById(R.id.right_1);
		ImageView right_2 = (ImageView) findViewById(R.id.right_2);
		// right_1 leads to search and right_2 to publishing, matching the cases in onClick.
		right_1.setImageResource(R.drawable.icon_menu_p2);
		right_1.setVisibility(View.VISIBLE);
		right_2.setImageResource(R.drawable.icon_create_new);
		right_2.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.homework));
		refreshListView = (PullToRefreshListView) findViewById(R.id.homework_list);

		refreshListView.setMode(Mode.BOTH);
		refreshListView.setOnRefreshListener(new OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh() {
				// Unlike the student list, this does not set Mode.BOTH first. The handler sets the
				// mode again once the reload answers, choosing BOTH only for a full page.
				homeworkModels.clear();
				listAdapter.notifyDataSetChanged();
				loadHomework("");
			}

			@Override
			public void onPullUpToRefresh() {
				// Sends the last loaded row's homework id as the paging position. It reads the
				// last element, so it needs at least one loaded row.
				loadHomework(homeworkModels.get(homeworkModels.size()-1).getHomeworkId());
			}
		});
		listView = refreshListView.getRefreshableView();
		listView.setOnItemClickListener(this);
		// Passes 2 where the student list passes 1. The handler, refresh listener and
		// onActivityResult notify this adapter after changing homeworkModels.
		listAdapter = new HomeworkListAdapter(this, homeworkModels, 2);
		listView.setAdapter(listAdapter);
		
		loadHomework("");
		// Resets the circle's unread marker once the list is opened, skipping the write when it is
		// already empty.
		if (!TextUtils.isEmpty(UnreadManager.getInstance().getCircleUnread(this, circleId))) {
			UnreadManager.getInstance().setCircleUnread(this, circleId, "");
		}
	}

	/**
	 * Handler
	 */
	public Handler handler = new Handler() {
		// Same protocol as the student list: what 0 carries rows, with arg1 0 for a full page of
		// 20 or more. A what -1 message marks failure and leaves only pull-down enabled.
		public void handleMessage(Message msg) {
			refreshListView.onRefreshComplete();
			if (msg.what == 0) {
				homeworkModels.addAll((List<HomeworkListModel>) msg.obj);
			}

			if (progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			// Evaluated after the append, so a failure with rows already loaded keeps them
			// visible.
			if(homeworkModels == null||homeworkModels.size()==0){
				emptyView.setVisibility(View.VISIBLE);
			}else{
				emptyView.setVisibility(View.GONE);
			}
			switch(msg.what){
			case -1:
				refreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
				break;
			case 0:
				if(msg.arg1 == 0){
					refreshListView.setMode(Mode.BOTH);
				}else{
					refreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
				}
				listAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * OnClickListener
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_1:
			Intent i = new Intent(HomeworkListTeacher.this, HomeworkSearch.class);
			// Role 2 marks a search started from the teacher list; the student list sends 1.
			i.putExtra("role", 2);
			startActivity(i);
			break;
		case R.id.goback:
			finish();
			break;
		case R.id.right_2:
			i = new Intent(HomeworkListTeacher.this, HomeworkPublish.class);
			// Started for a result, so returning with result 20 reloads the list from its first
			// page.
			startActivityForResult(i, requestCode);
			break;
		}
	}

	/**
	 * OnItemClickListener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent i = new Intent(HomeworkListTeacher.this, HomeworkDetail.class);
		// Positions run one ahead of homeworkModels indices, so position 1 opens element 0.
		i.putExtra("model", homeworkModels.get(pos-1));
		startActivityForResult(i, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The requestCode parameter shadows the field of the same name, so the field's value 10 is
		// written as a literal here.
		if(requestCode ==10 && resultCode == 20){
			homeworkModels.clear();
			listAdapter.notifyDataSetChanged();
			loadHomework("");
		}
	}

	OnItemClickListener popupClickListener = new OnItemClickListener() {
		// Positions follow initPopupItems order: 0 sets a seven-day range ending today, 1 a
		// thirty-day range ending today, 2 hands off to onClassSelected, and 3 clears both dates.
		// Every date case also resets filter to all.
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			// Closed before the choice is handled, whichever position it is.
			popDialog.dismiss();

			switch (pos) {
			case 0:
				startDate = getWeekAgo();
				endDate = getToday();
				filter = "all";
				reloadData(false);
				break;
			case 1:
				startDate = getMonthAgo();
				endDate = getToday();
				filter = "all";
				reloadData(false);
				break;
			case 2:
				onClassSelected();
				break;
			case 3:
				startDate = "";
				endDate = "";
				filter = "all";
				reloadData(false);
				break;
			}
		}
	};
	
	public void reloadData(boolean r){
		progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
		progressDialog.show();
		application.runOnTaskExecutor(new Runnable() {
			
			@Override
			public void run() {
				
			}
		});
	}

	private void onClassSelected(){
		
	}
	
	private void initPopupItems(){
		// Clearing first keeps a repeated call from adding the four entries twice.
		popupItems.clear();
		Map<String, String> map = new HashMap<String, String>();
		map.put("icon", String.valueOf(R.drawable.notice));
		map.put("name", getString(R.string.popup_list_item_1));
		popupItems.add(map);

		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("icon", String.valueOf(R.drawable.notice));
		map1.put("name", getString(R.string.popup_list_item_2));
		popupItems.add(map1);
		
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("icon", String.valueOf(R.drawable.notice));
		// The third entry uses the class label, matching position 2 in popupClickListener, which
		// calls onClassSelected.
		map2.put("name", getString(R.string.clazz));
		popupItems.add(map2);
		
		Map<String, String> map3 = new HashMap<String, String>();
		map3.put("icon", String.valueOf(R.drawable.notice));
		map3.put("name", getString(R.string.popup_list_item_4));
		popupItems.add(map3);
	}
	
	/**
	 * Requests one page, with homeworkId as the position: empty for the first page, or the last
	 * row's id when paging up.
	 */
	private void loadHomework(final String homeworkId){
		// No request is made without a current circle; a toast is shown and the activity closes.
		if(QzManager.getInstance().getCurrentQz() == null){
			showToast(R.string.not_null_circle_id);
			finish();
		}else{
			progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
			progressDialog.show();
			mApp.runOnTaskExecutor(new Runnable(){
	
				@Override
				public void run() {
					// Blocking network call on the executor thread; unlike the student request, it
					// carries the circle id but no user id.
					String result = mApp.getControllerNet().getReleasedHomework(HomeworkListTeacher.this, circleId, homeworkId,"", "", "", true);
					try{
						JSONObject result_jso = new JSONObject(result);
						if (result_jso.has("status")
								&& result_jso.getBoolean("status")) {
							List<HomeworkListModel> data = JsonTools.jsonToHomeworkListModel(result_jso.getJSONArray(
									"data").toString());
							// The rows are added by the handler on the UI thread, where the adapter reads them.
							Message msg = new Message();
							msg.what = 0;
							msg.obj = data;
							// Example: 20 rows set arg1 to 0 and keep pull-up paging; 12 rows set
							// 1, which the handler treats as the last page.
							if (data.size() >= pageSize) {
								msg.arg1 = 0;
							} else {
								msg.arg1 = 1;
							}
							handler.sendMessage(msg);
						}else{
							// A false or missing status reports failure to the handler, then hands
							// the reply to the shared error dialog.
							handler.sendEmptyMessage(-1);
							ErrorMessageManager.handleErrorWithDialog(HomeworkListTeacher.this,result_jso);
						}
					}catch(JSONException e){
						// Only JSONException is handled here, such as a malformed reply or a
						// missing data array; it reports failure without the error dialog.
						handler.sendEmptyMessage(-1);
						e.printStackTrace();
					}
				}
			});
		}
	}
	
}
