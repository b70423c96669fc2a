/*
 * Shows the sent-SMS history as a paged pull-to-refresh list and opens the send screen for new
 * messages. Every load goes through loadPage, which fetches the page held in page. Its network
 * callback parses the reply and posts a message whose what code (0 items, 1 nothing, -1 failure)
 * messageHandler turns into list, footer and empty-view updates. smsItems is shared by reference
 * with the adapter, so it is cleared and appended in place and followed by notifyDataSetChanged. A
 * pull-to-refresh, or result code 20 from the send screen, resets to page 1 before reloading.
 */
package org.alrenor.ui.school.sms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.SmsItem;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.utils.JsonTools;

public class SmsHistory extends BaseActivity implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener,
		XListView.IXListViewListener {

	private XListView listView;
	private TextView emptyView;
	private ImageView publishButton;
	private SmsHistoryAdapter adapter;
	private BXProgressDialog progressDialog;

	/**
	 * Page number sent with each fetch, starting at 1; load-more increments it, refresh resets it
	 * and a failure steps it back.
	 */
	private int page = 1;
	/**
	 * The adapter reads this same list instance, so always change it in place; assigning a new
	 * list would leave the adapter showing the old one.
	 */
	private List<SmsItem> smsItems = new ArrayList<SmsItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_history);

		initViews();
	}

	private void initViews() {
		emptyView = (TextView) findViewById(R.id.emptyView);
		publishButton = (ImageView) findViewById(R.id.right_1);
		publishButton.setImageResource(R.drawable.sms_publish);

		listView = (XListView) findViewById(R.id.listview);
		listView.setXListViewListener(this);
		// Load-more starts off and is switched on only by messageHandler when a full page arrives.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setOnItemClickListener(this);
		adapter = new SmsHistoryAdapter(this, smsItems);
		listView.setAdapter(adapter);
		loadPage();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_1:
			Intent intent = new Intent(this, SmsSend.class);
			// Request code 10 is matched in onActivityResult so the list reloads after a send.
			startActivityForResult(intent, 10);
			break;

		case R.id.goback:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SmsSend calls setResult(20) only after a successful send, so other returns leave the
		// list as it is.
		if (requestCode == 10 && resultCode == 20) {
			page = 1;
			smsItems.clear();
			adapter.notifyDataSetChanged();
			loadPage();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onRefresh() {
		page = 1;
		smsItems.clear();
		adapter.notifyDataSetChanged();
		loadPage();
	}

	@Override
	public void onLoadMore() {
		page++;
		loadPage();
	}

	/**
	 * Each call shows a new progress dialog; messageHandler cancels it and stops both pull
	 * indicators whatever the outcome.
	 */
	private void loadPage() {
		progressDialog = new BXProgressDialog(this, getString(R.string.tip_load_data));
		progressDialog.show();
		AsyncHttpHelper.fetchSmsPage(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				List<SmsItem> data = JsonTools.jsonToSmsItemList(response);
				// Results are passed through messageHandler so list and view changes run on the
				// thread that created the Handler rather than in the HTTP callback.
				Message msg = new Message();
				if (data != null && data.size() > 0) {
					msg.what = 0;
					msg.obj = data;
				} else {
					msg.what = 1;
				}
				messageHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
				// Code -1 makes the handler undo a load-more page step; the error text is shown
				// separately on the UI thread.
				messageHandler.sendEmptyMessage(-1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showErrorToast(response);
					}
				});
			}
		}, null, page);
	}

	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listView.stopRefresh();
			listView.stopLoadMore();
			if (null != progressDialog && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			switch (msg.what) {
			case 0:
				emptyView.setVisibility(View.GONE);
				@SuppressWarnings("unchecked")
				List<SmsItem> data = (List<SmsItem>) msg.obj;
				// a full page of 100 means more items may follow
				if (data.size() == 100) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}
				smsItems.addAll(data);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				// The empty view appears only when nothing has loaded yet, so an empty later page
				// keeps earlier items on screen.
				if (smsItems.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				}
				listView.setPullLoadEnable(false);
				adapter.notifyDataSetChanged();
				break;
			case -1:
				// A failed load-more goes back to the last page that loaded.
				if (page > 1) {
					page--;
				}
				emptyView.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

}
