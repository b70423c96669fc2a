/*
 * Shows a list of system messages: on creation it fetches them from the network on a background
 * executor and saves them to the local message table. A message with what 1 then tells the
 * UI-thread handler to reread that table, which returns with what 0 and the rows. The handler
 * swaps the rows into the shared list, stops the pull indicators, hides the progress dialog and
 * toggles the empty view. On resume the table is also reread, and tapping a row marks it read
 * before opening its detail screen.
 */
package org.alrenor.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.SysMsgListTable;
import org.alrenor.model.SysMsgBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.ui.common.pull2listview.XListView.IXListViewListener;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgList extends BaseActivity implements OnClickListener,OnItemClickListener,IXListViewListener{
	private XListView listView;
	private TextView emptyView;
	
	private SysMsgListAdapter adapter;
	/**
	 * Threshold for the fetched count; 20 or more fetched rows counts as a full page.
	 */
	private int pageSize = 20;

	private BXProgressDialog progressDialog = null;
	
	/**
	 * The adapter holds this same list object, so its contents are replaced in place by the
	 * handler rather than reassigned.
	 */
	private List<SysMsgBean> messages = new ArrayList<SysMsgBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_msg_list);
		initViews();
		// Together with onResume this starts both a network fetch and a local read, so cached rows
		// may show before the network result arrives.
		onRefresh();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		loadLocalMessages();
	}
	
	private void initViews() {
		((TextView)findViewById(R.id.title)).setText(R.string.sysMsg);
		listView = (XListView) findViewById(R.id.listview);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		
		emptyView = (TextView) findViewById(R.id.emptyView);
		
		adapter = new SysMsgListAdapter(this, messages);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// List positions run one ahead of the indices in messages, so pos 1 selects
		// messages.get(0).
		SysMsgBean bean = messages.get(pos-1);
		LogUtils.debug("", "pos==" + pos + " bean.getFlag()=====" +bean.getFlag());
		// A flag of 1 marks a read message; only unread beans are written back, so reopening a
		// read one does no save.
		if(1 != bean.getFlag()){
			bean.setFlag(1);
			SysMsgListTable smlt = BxApplication.getInstance().getSingletonManager().sysMsgListTable;
			smlt.saveMsg(bean);
		}
		Intent i = new Intent(this, SysMsgDetail.class);
		i.putExtra("bean", bean);
		startActivity(i);
	}
	
	/**
	 * Stops the list's refresh and load-more indicators.
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		fetchMessages();
	}
	
	@Override
	public void onLoadMore() {
	}
	
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) { 
        	// A local load hands its rows over here, so the adapter's list only changes on the UI
        	// thread.
        	if (msg.obj != null) {
        		List<SysMsgBean> local = (List<SysMsgBean>) msg.obj;
        		messages.clear();
        		for (SysMsgBean model : local) {
        			messages.add(model);
        		}
        	}
        	stopLoading();
        	if(progressDialog != null && progressDialog.isShowing()){
        		progressDialog.cancel();
        	}
        	if(messages == null || 0 == messages.size()){
        		emptyView.setVisibility(View.VISIBLE);
        	}
        	else {
        		emptyView.setVisibility(View.GONE);
        	}
            // what is 0 from a local read, 1 after a successful network save, and -1 on failure,
            // which falls to default.
            switch (msg.what){ 
	            case 0:
	            	if(msg.arg1 == 0){
						listView.setPullLoadEnable(true);
					}
					else {
						listView.setPullLoadEnable(false);
					}
					adapter.notifyDataSetChanged();
                	break; 
	            case 1:
	            	// Rereads the table on the executor; that read comes back here as a what 0
	            	// message carrying the rows.
	            	loadLocalMessages();
                	break;
                default:
                	break;
            } 
        };
    };
	
	private void loadLocalMessages() {
		mApp.runOnTaskExecutor(new Runnable() {
			
			@Override
			public void run() {
				SysMsgListTable smlt = BxApplication.getInstance().getSingletonManager().sysMsgListTable;
				List<SysMsgBean> local = smlt.getMsgList();
				Message msg = new Message();
				msg.what = 0;
				// arg1 1 makes case 0 turn pull-to-load-more off after every local read.
				msg.arg1 = 1;
				msg.obj = local;
				handler.sendMessage(msg);
			}
		});
	}

	private void fetchMessages() {
		mApp.runOnTaskExecutor(new Runnable() {
			
			@Override
			public void run() {
				SysMsgListTable smlt = BxApplication.getInstance().getSingletonManager().sysMsgListTable;
				String result = mApp.getControllerNet().getSystemMsg(mApp.userInfo.getData().getBxc_user().getSchoolId());
				try {
					JSONObject jso = new JSONObject(result);
					if(jso.getBoolean("status") && jso.has("data")) {
						Message msg = new Message();
						// An empty data array sends what 0 with arg1 1 and no obj, so the current
						// rows stay and load-more is turned off.
						if(jso.getJSONArray("data").length() == 0){
							msg.arg1 = 1;
							handler.sendMessage(msg);
							return;
						}
						List<SysMsgBean> data2 = JsonTools.jsonToJoinSysMsgBean(jso.getString("data"));
						// Saving before sending what 1 means the local reread it triggers already
						// sees the new rows.
						smlt.saveMsgList(data2);
						msg.what = 1;
						// For example, 25 fetched rows give arg1 0 and 12 rows give arg1 1.
						if (data2.size() >= pageSize) {
							msg.arg1 = 0;
						} else {
							msg.arg1 = 1;
						}
						handler.sendMessage(msg);
					} else {
						// The -1 message only stops the indicators, cancels the dialog and updates
						// the empty view.
						handler.sendEmptyMessage(-1);						
						ErrorMessageManager.handleErrorWithDialog(SysMsgList.this,jso);							
					}
				} catch (JSONException e) {
					// A result that is not a JSON object with a boolean status lands here and ends
					// loading the same way.
					handler.sendEmptyMessage(-1);
					e.printStackTrace();
				}			
			}
		});
		
	}

}
