/*
 * Lets the user pick one subject for a class from a list fetched from the server, then returns
 * that choice to the calling screen. onCreate reads the class and any preselected subject from the
 * intent, binds the views, and builds the adapter over the shared subjects list before starting
 * the request. The response handler refills that same list in place, so the adapter sees the new
 * rows. A row tap records the choice and ticks it. Confirm returns the choice with result code
 * 914.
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
import org.alrenor.model.server.SubjectData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class HomeworkSubjectActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout backButton;
	private TextView titleView;
	private TextView confirmButton;
	
	private ListView subjectList;
	private TextView emptyView;
	/**
	 * The adapter holds this exact list instance, so it must be cleared and refilled, never
	 * reassigned, or the list view would keep showing stale rows.
	 */
	private List<SubjectData> subjects = new ArrayList<SubjectData>();
	
	private ClazzBean clazz;
	private SubjectData selectedSubject;
	
	private HomeworkSubjectAdapter2 adapter;
	private BXProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_subject);
		clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
		// This is null when the caller passes no preselection, so the user must tap a row before
		// confirming.
		selectedSubject = (SubjectData) getIntent().getSerializableExtra("select_subject");
		// The order matters: views must be found before initViews builds the adapter, and the
		// adapter must exist before loadSubjects' callback uses it.
		findViews();
		initViews();
		initListeners();
		loadSubjects();
    }
	
	private void findViews(){
		backButton = (LinearLayout) findViewById(R.id.goback);
		titleView = (TextView) findViewById(R.id.title);
		confirmButton = (TextView) findViewById(R.id.right_cancel);
		subjectList = (ListView) findViewById(R.id.homework_subject_list);
		emptyView = (TextView) findViewById(R.id.emptyView);
	}

	private void initViews() {
		titleView.setText(R.string.homework_select_subject);
		titleView.setTextSize(18);
		confirmButton.setText(R.string.sure);
		confirmButton.setVisibility(View.VISIBLE);
		adapter = new HomeworkSubjectAdapter2(this,subjects);
		subjectList.setAdapter(adapter);
	}

	private void initListeners() {
		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		subjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the subject id goes to the adapter, so getView marks the row whose id
				// matches, not a fixed position.
				HomeworkSubjectAdapter2 adapter = (HomeworkSubjectAdapter2) parent.getAdapter();
				selectedSubject = (SubjectData) adapter.getItem(position);
				adapter.setSelectedSubjectId(selectedSubject.subjectId);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void loadSubjects(){
		progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		RequestParams params = new RequestParams();
		// The request is keyed by the id of the class from the intent, so a missing "bean" extra
		// fails here with a null dereference.
		AsyncHttpHelper.getClassSubjects(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				progressDialog.cancel();
	            // Gson gives null for a body of "null", so the check below treats null and an
	            // empty array alike and shows the empty view.
	            List<SubjectData> list = new Gson().fromJson(response,new TypeToken<List<SubjectData>>() {}.getType());
	            if (list == null || list.size() ==0) {
	                subjects.clear();
	                subjectList.setVisibility(View.GONE);
	                emptyView.setVisibility(View.VISIBLE);
				}else{
					subjects.clear();
					subjects.addAll(list);
					subjectList.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
				// The selection is re-applied after every load so a subject preselected by the
				// caller appears ticked once rows arrive. An empty id is passed when there is no
				// selection.
				adapter.setSelectedSubjectId(selectedSubject==null?"":selectedSubject.subjectId);
				adapter.notifyDataSetChanged();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String response,Throwable throwable) {
				super.onFailure(statusCode, headers, response,throwable);
				// On failure the list stays as it was and the dialog is dismissed so the user can
				// go back or retry.
				progressDialog.cancel();
				showErrorToast(response);
			}
		}, params, clazz.getClazzId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.right_cancel:
			submitSelection();
			break;
		default:
			break;
		} 
		
	}
	
	private void submitSelection(){
		// With nothing chosen, a tip is shown and the screen stays open instead of returning an
		// empty result.
		if (selectedSubject == null) {
			showToast(R.string.tip_select_homework);
		}else{
			Intent intent = new Intent();
	        // The caller reads the subject from the "subject" extra when the result code is 914.
	        intent.putExtra("subject", selectedSubject);
	        setResult(914, intent);
	        finish();
		}
	}
}
