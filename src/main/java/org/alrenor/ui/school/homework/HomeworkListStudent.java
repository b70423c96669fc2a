/*
 * Shows a student's released homework for the current circle as a pull-to-refresh list that pages
 * by homework id. Setup resolves the circle and the user id, then issues the first load.
 * loadHomework runs the request on the application's task executor and reports back through a
 * Message: what 0 carries the parsed rows and a page-full flag in arg1, and what -1 signals
 * failure. The handler appends the rows, closes the progress dialog, toggles the empty view and
 * turns pull-up paging on or off. A pull-down, or result 20 from the detail screen, clears the
 * rows and reloads from the start.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.UnreadManager;
import org.alrenor.model.QZBean;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase.Mode;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.ui.school.homework.adapter.HomeworkListAdapter;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeworkListStudent extends HomeworkList implements
		OnClickListener,OnItemClickListener {

	private PullToRefreshListView homeworkList;
	private ListView listView4;
	private TextView titleView;
	private TextView emptyView;
	
	BxApplication app = null;
	private JSONArray jsonArray = null;
	private BXProgressDialog progressDialog = null;
	/**
	 * Rows backing the adapter, shown in this order. The refresh listener and onActivityResult
	 * clear them and the handler fills them, all on the UI thread.
	 */
	List<HomeworkListModel> homeworkModels = new ArrayList<HomeworkListModel>();
	/**
	 * Four entries built by initPopupItems, each mapping "icon" to a drawable id written as a
	 * string and "name" to its label.
	 */
	List<Map<String, String>> popupItems = new ArrayList<Map<String, String>>();
	
	String keyword = "";
	String startDate = "";
	String filter = "all";
	String userId = "";
	String circleId = "";
	
	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_list_student);
		app = BxApplication.getInstance();
		
		initPopupItems();
		initViews();
	}

	private void initViews() {
		// The $HOMEWORK$ push that opens this list names its circle in the "circleId" extra.
		if (getIntent().hasExtra("circleId")) {
			// getQzById can return null for a circle not held locally. A bare QZBean made from the
			// id is then set instead, so a current circle exists and loadHomework does not finish
			// the activity.
			QZBean pushed = QzManager.getInstance().getQzById(getIntent().getStringExtra("circleId"));
			QzManager.getInstance().setCurrentQz(pushed != null ? pushed : new QZBean(getIntent().getStringExtra("circleId")));
		}
		QZBean current = QzManager.getInstance().getCurrentQz();
		// Left empty when no circle is current; the first loadHomework call then shows a toast and
		// finishes.
		circleId = current != null ? current.getCircleId() : "";
		// Role 3 requests homework by the child's user id; every other role uses the account's own
		// valid user id.
		if(mApp.userInfo.getData().getBxc_user().getRole() == 3){
			userId = mApp.userInfo.getData().getBxc_user().getChildUserId();			
		}else{
			userId = mApp.userInfo.getData().getBxc_user().getUserId_valid();
		}
		emptyView = (TextView) findViewById(R.id.emptyView);
		titleView = (TextView) findViewById(R.id.title);
		ImageView right_1 = (ImageView) findViewById(R.id.right_1);
		right_1.setImageResource(R.drawable.title_menu);
		right_1.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.homework));
		homeworkList = (PullToRefreshListView) findViewById(R.id.homework_list);
		listView4 = homeworkList.getRefreshableView();
		listView4.setOnItemClickListener(this);
		
		homeworkList.setOnRefreshListener(new OnRefreshListener2(){

			@Override
			public void onPullDownToRefresh() {
				// Restores pull-up before reloading from the start, because the handler turns it
				// off after a short page or a failure.
				homeworkList.setMode(Mode.BOTH);
				// Clearing first makes the handler's addAll build a fresh list. Notifying at once
				// keeps the adapter from showing rows that no longer exist.
				homeworkModels.clear();
				adapter.notifyDataSetChanged();
				loadHomework("");
			}

			@Override
			public void onPullUpToRefresh() {
				// Passes the last loaded row's homework id, where a fresh load passes an empty
				// string. It reads the last element, so it needs at least one loaded row.
				loadHomework(homeworkModels.get(homeworkModels.size()-1).getHomeworkId());
			}
			
		});
		homeworkList.setMode(Mode.BOTH);
		// Stored in the inherited adapter field, which the refresh listener, the handler and
		// onActivityResult notify after changing homeworkModels.
		adapter = new HomeworkListAdapter(HomeworkListStudent.this, homeworkModels,1);
		listView4.setAdapter(adapter);
		loadHomework("");
		// Once the list is opened, the circle's unread marker is reset to an empty string; the
		// check skips the write when nothing is set.
		if (!TextUtils.isEmpty(UnreadManager.getInstance().getCircleUnread(this, circleId))) {
			UnreadManager.getInstance().setCircleUnread(this, circleId, "");
		}
	}

	/**
	 * Handler
	 */
	public Handler handler = new Handler() {
		// Example: a success message with 20 rows has arg1 0, so both refresh directions stay on.
		// With 7 rows, arg1 is 1 and only pull-down remains. A what -1 message adds nothing and
		// also leaves only pull-down.
		public void handleMessage(Message msg) {
			// Ends the refresh indicator for both outcomes, so a failed pull does not leave it
			// running.
			homeworkList.onRefreshComplete();
			if (msg.what == 0) {
				homeworkModels.addAll((List<HomeworkListModel>) msg.obj);
			}
			if (progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			// Checked after any append: a failure on a list that already has rows keeps them
			// shown, while a failed first load shows the empty view.
			if(homeworkModels == null||homeworkModels.size()==0){
				emptyView.setVisibility(View.VISIBLE);
			}else{
				emptyView.setVisibility(View.GONE);
			}
			switch(msg.what){
			case -1:
				homeworkList.setMode(Mode.PULL_DOWN_TO_REFRESH);
				break;
			case 0:
				if(msg.arg1 == 0){
					homeworkList.setMode(Mode.BOTH);
				}else{
					homeworkList.setMode(Mode.PULL_DOWN_TO_REFRESH);
				}
				// Only the success branch notifies the adapter, since only it changes
				// homeworkModels here.
				adapter.notifyDataSetChanged();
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
			Intent i = new Intent(HomeworkListStudent.this, HomeworkSearch.class);
			// Role 1 marks a search started from the student list; the teacher list sends 2.
			i.putExtra("role", 1);
			startActivity(i);
			break;
		case R.id.goback:
			finish();
			break;
		}
	}

	/**
	 * Requests one page, passing homeworkId as the position: an empty string for the first page,
	 * or the last row's id when paging.
	 */
	private void loadHomework(final String homeworkId){
		// Without a current circle no request is made; the activity shows a toast and closes.
		if(QzManager.getInstance().getCurrentQz() == null){
			showToast(R.string.not_null_circle_id);
			finish();
		}else{
			// A new dialog is made for each call, and the handler cancels whichever one this field
			// holds when the reply arrives.
			progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
			progressDialog.show();
			mApp.runOnTaskExecutor(new Runnable(){
	
				@Override
				public void run() {
					// Blocking network call, which is why it runs on the executor rather than the
					// UI thread.
					String result = mApp.getControllerNet().getReleasedHomeworkToStudent(HomeworkListStudent.this, circleId, userId, homeworkId, "", "", "", "");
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
							// With a page size of 20, a reply of 20 or more rows sets arg1 to 0 to
							// keep paging on. A reply of 19 rows or fewer sets 1, marking the last
							// page.
							if (data.size() >= pageSize) {
								msg.arg1 = 0;
							} else {
								msg.arg1 = 1;
							}
	
							handler.sendMessage(msg);
						}else{
							// A missing or false status reports failure to the handler, then
							// passes the reply to the shared error dialog.
							handler.sendEmptyMessage(-1);
							ErrorMessageManager.handleErrorWithDialog(HomeworkListStudent.this,result_jso);
						}
					}catch(Exception e){
						// Any exception, such as an unparsable reply or a missing data array,
						// reports failure like a false status but without the error dialog.
						e.printStackTrace();
						handler.sendEmptyMessage(-1);
					}
				}
			});
		}
	}
	
	/**
	 * List positions run one ahead of homeworkModels indices, so position 1 opens element 0.
	 * Request code 25 is matched in onActivityResult.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		Intent i = new Intent(HomeworkListStudent.this, HomeworkDetailStudent.class);
		i.putExtra("model", homeworkModels.get(pos-1));
		startActivityForResult(i, 25);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 20 from the detail screen reloads from the first page, the same way a pull-down
		// does.
		if(requestCode ==25 && resultCode == 20){
			homeworkModels.clear();
			adapter.notifyDataSetChanged();
			loadHomework("");
		}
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
		map2.put("name", getString(R.string.popup_list_item_3));
		popupItems.add(map2);
		
		Map<String, String> map3 = new HashMap<String, String>();
		map3.put("icon", String.valueOf(R.drawable.notice));
		map3.put("name", getString(R.string.popup_list_item_4));
		popupItems.add(map3);
	}
	
}
