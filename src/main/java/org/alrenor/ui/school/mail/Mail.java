/*
 * Shows the user's mail boxes and lets them open a box or start a new mail. onCreate builds the
 * views and starts the first load. loadMailBoxes fetches and parses the boxes on a background
 * executor and posts the outcome to handler. On the main thread, handler stops the pull-refresh
 * indicator and, on success, replaces mailBoxes and binds a new adapter. Tapping a row opens Inbox
 * for that box and waits for its result, and a matching result triggers another load.
 */
package org.alrenor.ui.school.mail;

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

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.ui.school.mail.adapter.MailAdapter;
import org.alrenor.ui.school.mail.model.MailBoxModel;
import org.alrenor.utils.JsonTools;
import org.json.JSONException;
import org.json.JSONObject;

public class Mail extends MailBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		XListView.IXListViewListener {
	private XListView listView;
	private MailAdapter adapter;
	private TextView emptyView;
	private ImageView createIcon, rightIcon;
	private ArrayList<MailBoxModel> mailBoxes = new ArrayList<MailBoxModel>();
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mail);

		this.initViews();

		// onRefresh is the refresh callback, reused here for the first load.
		onRefresh();
	}

	/**
	 * Only pull-to-refresh is switched on, and this activity is registered as the list's listener,
	 * so refresh gestures reach onRefresh.
	 */
	private void initViews() {
		emptyView = (TextView) findViewById(R.id.emptyView);
		createIcon = (ImageView) findViewById(R.id.right_1);
		rightIcon = (ImageView) findViewById(R.id.right_2);
		createIcon.setVisibility(View.VISIBLE);
		createIcon.setImageResource(R.drawable.mail_create);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.mail);

		createIcon.setImageResource(R.drawable.icon_create_new);
		rightIcon.setVisibility(View.INVISIBLE);
		listView = (XListView) findViewById(R.id.listview);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Runs on the task executor; the handler does all view work. Only a non-empty list is posted as data.
	 */
	private void loadMailBoxes() {
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				String result = BxApplication.getInstance().getControllerNet().getMailBoxes();
				try {
					JSONObject jso = new JSONObject(result);
					Message msg = new Message();
					// The boxes are posted as message 0 only when status is true and the parsed
					// list has entries. A false status or a null or empty list falls through to
					// message 1.
					if (jso.getBoolean("status")) {
						List<MailBoxModel> data = JsonTools.jsonToMailBoxModel(jso.getString("data"));
						if (data != null && data.size() > 0) {
							msg.what = 0;
							msg.obj = data;
							handler.sendMessage(msg);
							return;
						}
					}
					handler.sendEmptyMessage(1);
				} catch (JSONException e) {
					e.printStackTrace();
					BxApplication.getInstance().showToast(R.string.getDataErr);
					handler.sendEmptyMessage(1);
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		loadMailBoxes();
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Called for every handler message, whatever the outcome, so either list indicator is cleared.
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is shifted down by one, so a tap at position 1 reads mailBoxes index 0.
		MailBoxModel model = mailBoxes.get(position - 1);
		Intent i = new Intent(this, Inbox.class);
		i.putExtra("boxId", model.getId());
		i.putExtra("boxName", model.getName());

		// The requestCode from MailBaseActivity (1) tags this launch so onActivityResult can
		// recognise the Inbox reply.
		startActivityForResult(i, requestCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_1:
			startActivity(new Intent(Mail.this, SendMail.class));
			break;
		case R.id.goback:
			finish();
			break;
		}
	}

	/**
	 * An empty or failed reply only stops the refresh, so the boxes already shown stay as they are.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			stopLoading();
			switch (msg.what) {
			case 0:
				mailBoxes.clear();
				// The list posted by loadMailBoxes replaces the field, and a new MailAdapter is
				// then bound to it.
				mailBoxes = (ArrayList<MailBoxModel>) msg.obj;
				if (mailBoxes == null || mailBoxes.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					return;
				}
				emptyView.setVisibility(View.GONE);
				adapter = new MailAdapter(Mail.this, mailBoxes);
				listView.setAdapter(adapter);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when the reply carries requestCode 1 and resultCode 15; any other result
		// leaves the shown list unchanged.
		if (requestCode == this.requestCode) {
			if (resultCode == this.resultCode) {
				loadMailBoxes();
			}
		}
	}

}
