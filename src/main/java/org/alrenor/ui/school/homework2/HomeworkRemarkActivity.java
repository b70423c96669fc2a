/*
 * Loads the list of remarks for a class and returns the tapped one to the caller with result code
 * 602. The position the caller passed in is sent back unchanged, so the caller can tell which of
 * its items the remark is for. Back closes the screen without setting a result.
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
import org.alrenor.model.HomeworkRemark;
import org.alrenor.model.HomeworkRemarkBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class HomeworkRemarkActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout backLayout;
	private TextView titleView, emptyView;
	private ListView listView;
	private HomeworkRemarkAdapter adapter;
	private ClazzBean clazzBean;
	private int position;
	private BXProgressDialog progressDialog;
	private List<HomeworkRemarkBean> remarks = new ArrayList<HomeworkRemarkBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_remark);
		clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
		// Defaults to -1 when the caller gives no position; the value is only echoed back in the
		// result.
		position = getIntent().getIntExtra("position", -1);
		findViews();
		initViews();
		initListeners();
		loadRemarks();
	}

	private void findViews() {
		backLayout = (LinearLayout) findViewById(R.id.goback);
		titleView = (TextView) findViewById(R.id.title);
		listView = (ListView) findViewById(R.id.homework_remark_list);
		emptyView = (TextView) findViewById(R.id.emptyView);
	}

	private void initViews() {
		// title
		titleView.setText(R.string.homework_remark);
		titleView.setTextSize(18);

		// body
		adapter = new HomeworkRemarkAdapter(this, remarks);
		listView.setAdapter(adapter);
	}

	private void initListeners() {
		// title
		backLayout.setOnClickListener(this);

		// body
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The remark bean goes into the result intent as an extra, so it must be a type an
				// Intent can carry.
				HomeworkRemarkBean item = (HomeworkRemarkBean) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.putExtra("remark", item);
				// This is the activity's saved position, not the tapped row's index, which the
				// listener parameter of the same name hides.
				intent.putExtra("position", HomeworkRemarkActivity.this.position);
				HomeworkRemarkActivity.this.setResult(602, intent);
				HomeworkRemarkActivity.this.finish();
			}
		});

	}

	private void loadRemarks() {
		progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		RequestParams params = new RequestParams();
		// publisherId is always sent empty; the class id goes to getHomeworkRemarks as a separate
		// argument.
		params.put("publisherId", "");
		AsyncHttpHelper.getHomeworkRemarks(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				progressDialog.cancel();
				// The body is read as one HomeworkRemark wrapper, and its getData() holds the
				// rows.
				HomeworkRemark homeworkRemark = new Gson().fromJson(response, new TypeToken<HomeworkRemark>() {
				}.getType());
				// A null wrapper or empty data shows the empty text. remarks is only replaced when
				// the server returns rows, so it is not cleared here.
				if (homeworkRemark == null) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					List<HomeworkRemarkBean> list = homeworkRemark.getData();
					if (list == null || list.size() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
						remarks.clear();
						remarks.addAll(list);
						adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
				progressDialog.cancel();
				// On failure the list and empty views keep their current visibility, and only an
				// error toast is shown.
				showErrorToast(response);
			}
		}, params, clazzBean.getClazzId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			this.finish();
			break;
		default:
			break;
		}
	}
}
