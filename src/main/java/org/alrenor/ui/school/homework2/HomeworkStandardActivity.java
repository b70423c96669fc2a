/*
 * Shows the marking standards available to a class and lets the user pick one, then returns the
 * chosen standard to the calling screen. onCreate reads the class and a preselected standard name
 * from the intent, binds the views and starts the request; the response fills the shared standards
 * list that the adapter shows. A tap records the row and moves the checkmark by name. Confirming
 * returns that row, or the row matching the preselected name, under result code 912.
 */
package org.alrenor.ui.school.homework2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.HomeworkStandard;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class HomeworkStandardActivity extends BaseActivity implements
		View.OnClickListener {
	private BXProgressDialog progressDialog;
	private LinearLayout backLayout;
	private TextView titleView;
	private TextView rightCancelView;
	private ListView standardListView;
	private HomeworkStandardAdapter adapter;
	/**
	 * The adapter holds this same list object, so the list is refilled in place with clear and
	 * addAll and is never replaced.
	 */
	private List<HomeworkStandard> standards = new ArrayList<HomeworkStandard>();
	private TextView emptyView;
	private ClazzBean clazzBean;
	/**
	 * Set only by a row tap, or by the name lookup in submitResult.
	 */
	private HomeworkStandard selectedStandard;
	/**
	 * Starts as the name passed in the intent and is replaced by each tap. It is what the adapter
	 * uses to place the checkmark.
	 */
	private String standardName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_standard);
		clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
		standardName = getIntent().getStringExtra("standard");
		findViews();
		initViews();
		initListeners();
		// The request needs clazzBean, so the "bean" extra must be present or loadStandards fails
		// on the null class.
		loadStandards();
	}

	private void findViews() {

		backLayout = (LinearLayout) findViewById(R.id.goback);
		titleView = (TextView) findViewById(R.id.title);
		rightCancelView = (TextView) findViewById(R.id.right_cancel);
		standardListView = (ListView) findViewById(R.id.homework_standard_list);
		emptyView = (TextView) findViewById(R.id.emptyView);
	}

	private void initViews() {

		titleView.setText(R.string.homework_mark_point);
		titleView.setTextSize(18);

		rightCancelView.setText(R.string.sure);
		rightCancelView.setVisibility(View.VISIBLE);

		adapter = new HomeworkStandardAdapter(this, standards);
		standardListView.setAdapter(adapter);
	}

	private void initListeners() {
		backLayout.setOnClickListener(this);
		rightCancelView.setOnClickListener(this);

		standardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter is read back from the parent view and then updated directly. A name
				// is passed rather than a position, so the mark survives the list being refilled.
				HomeworkStandardAdapter adapter = (HomeworkStandardAdapter) parent
						.getAdapter();
				selectedStandard = (HomeworkStandard) adapter.getItem(position);
				standardName = selectedStandard.getName();
				adapter.setSelectedStandard(standardName);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void loadStandards() {
		// The dialog cannot be dismissed by touching outside it and is closed only by the success
		// or failure callback.
		progressDialog = new BXProgressDialog(this,
				getString(R.string.tip_getting_data));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		RequestParams params = new RequestParams();
		AsyncHttpHelper.getHomeworkStandards(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, String s) {
				super.onSuccess(i, headers, s);
				progressDialog.cancel();
				Gson gson = new Gson();
				List<HomeworkStandard> list = gson
						.fromJson(
								s,
								new TypeToken<List<HomeworkStandard>>() {
								}.getType());
				// A null result or an empty array both lead to the empty view, and any earlier
				// rows are cleared.
				if (list != null && list.size() != 0) {
					standards.clear();
					standards.addAll(list);
					// The current name is applied again after refilling, so a preselected standard
					// is marked as soon as the data arrives.
					adapter.setSelectedStandard(standardName);
					standardListView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					standards.clear();
					standardListView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				// Called in both branches so the list view rereads the shared list after it has
				// been changed.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
				super.onFailure(i, headers, s, throwable);
				progressDialog.cancel();
				// On failure the list keeps whatever it showed before and only the response text
				// is shown as a toast.
				HomeworkStandardActivity.this.showErrorToast(s);
			}
		}, params, clazzBean.getClazzId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cancel:
			submitResult();
			break;
		case R.id.goback:
			finish();
			break;
		default:
			break;
		}

	}

	private void submitResult() {

		// Without a tapped row, the row matching the preselected name is returned; if none matches
		// the extra can be null. The caller must check for result code 912.
		if (selectedStandard == null && standardName != null) {
			for (HomeworkStandard standard : standards) {
				if (standardName.equals(standard.getName())) {
					selectedStandard = standard;
					break;
				}
			}
		}
		Intent intent = new Intent();
		intent.putExtra("homework_standard", selectedStandard);
		setResult(912, intent);
		finish();
	}

}
