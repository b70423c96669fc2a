/*
 * Loads the read and unread member lists in one request and shows one of them through a single
 * shared adapter. The radio group only flips showRead and refills users from the cached lists, so
 * switching tabs makes no new request. users is the very list the adapter holds, which is why
 * refreshList clears and refills it instead of replacing it.
 */
package org.alrenor.ui.school.hw4feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClassUser;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.HomeworkStatus;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.school.homework2.HomeworkStatusListAdapter;

/**
 * 学情反馈 已读/未读列表
 * Shows a teacher who has read one learning feedback and who has not, as two tabs. Needs the
 * "bean" and "feedbackId" extras; "from" is "read".
 */
public class HWFeedbackReplyList extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	private ClazzBean clazzBean;
	private String feedbackId;

	private TextView noDataView;
	private ListView listView;

	private HomeworkStatusListAdapter adapter;
	/** The adapter's list; refilled from readUsers or unReadUsers when the tab changes. */
	private List<ClassUser> users = new ArrayList<ClassUser>();
	private List<ClassUser> readUsers = new ArrayList<ClassUser>();
	private List<ClassUser> unReadUsers = new ArrayList<ClassUser>();
	/**
	 * Starts on the read list until the radio group reports a change.
	 */
	private boolean showRead = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hw_feedback_reply_list);
		clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
		feedbackId = getIntent().getStringExtra("feedbackId");

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.readList);
		noDataView = (TextView) findViewById(R.id.no_data);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new HomeworkStatusListAdapter(this, users);
		listView.setAdapter(adapter);

		findViewById(R.id.goback).setOnClickListener(this);
		((RadioGroup) findViewById(R.id.rg_change)).setOnCheckedChangeListener(this);

		loadRecords();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked button other than rb_right counts as the read tab.
		showRead = checkedId != R.id.rb_right;
		refreshList();
	}

	private void loadRecords() {
		final BXProgressDialog bar = createProgressBar(this, getString(R.string.tip_getting_data));
		// The dialog cannot be dismissed by a touch outside, so it stays until the request
		// succeeds or fails.
		bar.setCanceledOnTouchOutside(false);
		bar.show();
		RequestParams params = new RequestParams();
		params.put("feedbackId", feedbackId);
		AsyncHttpHelper.getFeedbackRecords(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				bar.cancel();
				HomeworkStatus status = new Gson().fromJson(response,
						new TypeToken<HomeworkStatus>() {
						}.getType());
				// Both caches are cleared before filling, so a reload never duplicates entries. A
				// null status or a missing list leaves that side empty.
				readUsers.clear();
				unReadUsers.clear();
				if (status != null && status.getReadData() != null) {
					readUsers.addAll(status.getReadData());
				}
				if (status != null && status.getUnReadData() != null) {
					unReadUsers.addAll(status.getUnReadData());
				}
				// Redraws whichever tab is showing from the new data.
				refreshList();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response,
					Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
				bar.cancel();
				showErrorToast(response);
			}
		}, params, clazzBean.getClazzId());
	}

	private void refreshList() {
		users.clear();
		users.addAll(showRead ? readUsers : unReadUsers);
		adapter.notifyDataSetChanged();
		// An empty list shows the no-data text in place of the list, for either tab.
		noDataView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
		listView.setVisibility(users.isEmpty() ? View.GONE : View.VISIBLE);
	}
}
