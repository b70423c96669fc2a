/*
 * Lists circles the user can join, one page at a time, and leads to keyword search, circle
 * creation and circle details. onCreate sets up the XListView and calls onRefresh, which clears
 * qzList and loads the first page. onLoadMore loads the next page, using the last loaded circle's
 * id as the cursor. loadQzs fetches and parses on the task executor and posts the list to the
 * handler. The handler appends it to qzList, refreshes the adapter and decides whether
 * pull-to-load-more stays on.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.model.QZBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.fragment.QZGridViewAdapter;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.utils.JsonTools;
import org.json.JSONArray;
import org.json.JSONObject;

public class JoinQzSearch extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private XListView listView;
	
	private QZGridViewAdapter adapter;
	private TextView emptyView;
	private final int firstPage = 1;
	private EditText keyWordEdit;
	private List<QZBean> qzList = new ArrayList<QZBean>();	 //圈子列表

	/** 进度条 */
	private BXProgressDialog progressDialog = null;
	/**
	 * A page holding at least this many circles counts as full, so more may follow.
	 */
	private int pageSize = 20; // 每页显示的圈子数
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every message first stops the refresh and load-more indicators and closes any
			// showing dialog; -1 does nothing more.
			stopLoading();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			switch (msg.what) {
			case 0:
				// arg1 is 0 for a full page. The data.size() check below uses the same threshold,
				// e.g. 20 circles enable load-more and 7 disable it.
				if (msg.arg1 == 0) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}
				if (msg.obj != null) {
					List<QZBean> data = (ArrayList<QZBean>) msg.obj;
					if (data.size() >= pageSize) {
						listView.setPullLoadEnable(true);
					} else {
						listView.setPullLoadEnable(false);
					}
					// Results are appended, so a reload must clear qzList first, as onRefresh does.
					for (QZBean model : data) {
						qzList.add(model);
					}
					adapter.notifyDataSetChanged();
				}
				
				// After a successful load the empty view shows only when qzList is still empty; a
				// -1 message leaves it as it was.
				if (qzList == null || qzList.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				}else{
					emptyView.setVisibility(View.GONE);
				}
				break;
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden when the screen opens, even though it has a keyword field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.join_qz_search);
		initViews();
		onRefresh();
	}
	private void initViews() {
		mApp.userInfo.getData().getBxc_user().getRole();

		TextView title;
		ImageView img_search;
		
		title = (TextView) findViewById(R.id.title);
		img_search = (ImageView) findViewById(R.id.img_search);
		img_search.setOnClickListener(this);
		keyWordEdit = (EditText) findViewById(R.id.keyWord);
		
		
		title.setText(R.string.join_qz);
		emptyView = (TextView) findViewById(R.id.emptyView);
		listView = (XListView) findViewById(R.id.listview);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		// Load-more starts off; only the handler turns it on, after a full page.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);

		adapter = new QZGridViewAdapter(qzList, this);
		listView.setAdapter(adapter);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_search:
			search();
			break;
		case R.id.right_cancel:
			// Request code 1 links this to onActivityResult, which closes this screen when
			// creation returns RESULT_OK.
			startActivityForResult(new Intent(JoinQzSearch.this, CreateQZActivity.class),1);
			break;
		case R.id.goback:
			finish();
			break;
		}
	}


	/**
	 * An empty keyword shows a dialog; otherwise the keyword goes to JoinQzSearchResult as the
	 * "name" extra.
	 */
	private void search() {
		String name = keyWordEdit.getText().toString();
		if (TextUtils.isEmpty(name)) { // 关键字不能为空
			createDialog(JoinQzSearch.this,
					getString(R.string.keyword_not_null)).show();
		} else {
			Intent i = new Intent(this, JoinQzSearchResult.class);
			i.putExtra("name", name);
			startActivity(i);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (1 == requestCode && RESULT_OK == resultCode) {
			finish();
		}
	}
	
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		qzList.clear();
		adapter.notifyDataSetChanged();
		// An empty cursor string asks for the first page.
		loadQzs("");
	}

	@Override
	public void onLoadMore() {
		// The id of the last circle in qzList is the cursor for the next page.
		String id = qzList.get(qzList.size() - 1).getCircleId();
		loadQzs(id);
	}
	
	/**
	 * 加载圈子
	 * @param circleId
	 */
	private void loadQzs(final String circleId){
		mApp.runOnTaskExecutor(new Runnable(){
			public void run() {
				String result = mApp.getControllerNet().getNextCircles(circleId);
				try {
					JSONObject result_jso = new JSONObject(result);
					// Only a present and true status counts as success; anything else, or a thrown
					// exception, sends -1.
					if (result_jso.has("status") && result_jso.getBoolean("status")) {
						JSONArray jsa = result_jso.getJSONArray("data");
						List<QZBean> data = JsonTools.jsonToQZList(jsa.toString());
						Message msg = new Message();
						msg.obj = data;
						msg.what = 0;
						if (data.size() >= pageSize) {
							msg.arg1 = 0;
						} else {
							msg.arg1 = 1;
						}
						handler.sendMessage(msg);
						}else {
						handler.sendEmptyMessage(-1);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(-1);
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position is shifted down by one before indexing qzList, so position 1 opens
		// the first circle.
		QZBean bean = qzList.get(position - 1);
		Intent intent = new Intent(this, JoinQzDetails.class);
		intent.putExtra("bean", bean);
		startActivity(intent);
	}
}
