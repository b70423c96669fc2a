/*
 * Loads a class's marking standards and lets the user pick one and enter a score for it before
 * returning it. Tapping a row opens a dialog chosen by the standard's type: free text for type 0,
 * or a pick from the comma-separated values for type 1. The chosen score is written into that
 * standard object in the shared list, and the adapter then marks and shows only that row.
 * Confirming returns the last tapped standard under result code 912.
 */
package org.alrenor.ui.school.homework2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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

public class HomeworkStandardActivity2 extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private BXProgressDialog progressDialog;
	private LinearLayout backLayout;
	private TextView titleView;
	private TextView rightCancelView;
	private ListView standardListView;
	private HomeworkStandardAdapter2 adapter;
	/**
	 * This is the same list object the adapter holds, so the callbacks change it in place and then
	 * notify the adapter.
	 */
	private List<HomeworkStandard> standards = new ArrayList<HomeworkStandard>();
	private TextView emptyView;
	private ClazzBean clazzBean;
	/**
	 * Holds the last tapped standard, the same object as the list entry whose score the dialogs
	 * set.
	 */
	private HomeworkStandard selectedStandard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_standard);
		clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
		findViews();
		initViews();
		loadStandards();
	}

	private void findViews() {

		backLayout = (LinearLayout) findViewById(R.id.goback);
		titleView = (TextView) findViewById(R.id.title);
		rightCancelView = (TextView) findViewById(R.id.right_cancel);
		standardListView = (ListView) findViewById(R.id.homework_standard_list);
		emptyView = (TextView) findViewById(R.id.emptyView);

		// Listeners are attached here, so these views must already be found before this point.
		backLayout.setOnClickListener(this);
		rightCancelView.setOnClickListener(this);
		standardListView.setOnItemClickListener(this);
	}

	private void initViews() {

		titleView.setText(R.string.homework_mark_point);
		titleView.setTextSize(18);
		rightCancelView.setText(R.string.sure);
		rightCancelView.setVisibility(View.VISIBLE);

		// The adapter starts with no selected row, so no score is visible until a dialog confirms
		// one.
		adapter = new HomeworkStandardAdapter2(this, standards);
		standardListView.setAdapter(adapter);
	}

	private void loadStandards() {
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
				// A null or empty response clears any rows shown earlier and switches to the empty
				// view.
				if (list != null && list.size() != 0) {
					standards.clear();
					standards.addAll(list);
					standardListView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					standards.clear();
					standardListView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
				super.onFailure(i, headers, s, throwable);
				progressDialog.cancel();
				// On failure the list is left as it was and only the response text is shown as a
				// toast.
				HomeworkStandardActivity2.this.showErrorToast(s);
			}
		}, params, clazzBean.getClazzId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cancel:
			finishWithResult();
			break;
		case R.id.goback:
			finish();
			break;
		default:
			break;
		}

	}

	private void finishWithResult() {

		Intent intent = new Intent();
		// If no row was tapped, the extra is null.
		intent.putExtra("homework_standard", selectedStandard);
		setResult(912, intent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The selection changes on the tap itself, before any dialog, so cancelling a dialog still
		// leaves this row as the one returned even though the checkmark stays where it was.
		selectedStandard = standards.get(position);
		// type 0: free score input, type 1: pick one of the comma-separated values
		if (selectedStandard.getType() == 0) {
			final EditText et = new EditText(this);
			new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("请输入").setView(et)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The typed text is stored without any check, so an empty entry sets
							// an empty score.
							standards.get(position).setScore(
									et.getText().toString());
							// This call refreshes the list itself, which moves the checkmark and
							// shows the score on this row.
							adapter.setSelectedPosition(position);
						}
					}).setNegativeButton("取消", null).create().show();
		} else if (1 == selectedStandard.getType()) {
			// For example "A,B,C" gives three choices. With "A,B," the trailing empty item is
			// dropped by split, leaving two choices.
			final String[] values = selectedStandard.getValues().split(",");
			new AlertDialog.Builder(this).setItems(values,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							standards.get(position).setScore(values[which]);
							adapter.setSelectedPosition(position);
						}
					}).create().show();
		}
	}
}
