/*
 * Shows the subjects of one class, fetched by the class id in the bean extra, and lets the user
 * add or delete them. The right_1 button has two roles, tracked by editMode. Outside edit mode it
 * opens EditSpaceSubjectActivity to add a subject. After right_2 turns edit mode on, it sends a
 * delete for the ids in selectedSubjectIds. A successful delete and a 668 result from the editor
 * both lead back to fetchSubjects, which refills the subjects list that the adapter shares.
 */
package org.alrenor.ui.qz.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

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

public class SpaceSubjectActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.goback)
    LinearLayout goback;

    @InjectView(R.id.title)
    TextView title;

    @InjectView(R.id.right_1)
    ImageView confirm;

    @InjectView(R.id.right_2)
    ImageView delete;

    @InjectView(R.id.space_subject_list)
    ListView spaceSubjectListView;

    @InjectView(R.id.emptyView)
    TextView emptyView;

    SpaceSubjectAdapter subjectAdapter;
    /**
     * Shared by reference with subjectAdapter; showSubjects changes it in place so the adapter
     * sees the new rows.
     */
    List<SubjectData> subjects = new ArrayList<>();
    private BXProgressDialog progressDialog;
    private ClazzBean clazzBean;
    /**
     * True from a right_2 tap until a right_1 tap finds no selection or a delete succeeds. It
     * decides what right_1 does.
     */
    private boolean editMode;
    /**
     * Ids of the subjects marked for removal. deleteSelected joins and sends them, and treats an
     * empty list as a request to leave edit mode.
     */
    public List<String> selectedSubjectIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_space_subject);
        // Every request here, and the editor opened by openEditor, uses this bean, and its clazz
        // id selects which subjects load.
        clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
        injectViews();
        initViews();
        initListeners();
        loadData();
    }

    private void injectViews() {
        ButterKnife.inject(this);
    }

    private void initViews() {
        title.setText(R.string.space_subject);
        title.setTextSize(18);

        delete.setImageResource(R.drawable.space_subject_delete);
        delete.setVisibility(View.VISIBLE);
        confirm.setImageResource(R.drawable.space_subject_add);
        confirm.setVisibility(View.VISIBLE);
        // After these calls the delete button is hidden; showSubjects shows it only once there are
        // subjects to delete.
        delete.setVisibility(View.GONE);
        subjectAdapter = new SpaceSubjectAdapter(this, subjects);
        spaceSubjectListView.setAdapter(subjectAdapter);
    }

    private void initListeners() {
        goback.setOnClickListener(this);
        confirm.setOnClickListener(this);
        delete.setOnClickListener(this);
    }

    private void loadData() {
        fetchSubjects();
    }

    private void fetchSubjects() {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        AsyncHttpHelper.getClassSubjects(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();
                List<SubjectData> subjects = new Gson().fromJson(responseString, new TypeToken<List<SubjectData>>() {}.getType());
                showSubjects(subjects);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.cancel();
                showErrorToast(responseString);
            }
        }, null, clazzBean.getClazzId());
    }

    private void showSubjects(List<SubjectData> subjects) {
        // With no subjects there is nothing to delete, so the delete button is hidden with the
        // list. The old entries in this.subjects are kept.
        if (subjects == null || subjects.size() == 0) {
            delete.setVisibility(View.GONE);
            spaceSubjectListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.VISIBLE);
            spaceSubjectListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            this.subjects.clear();
            this.subjects.addAll(subjects);
            subjectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_1:
                onConfirmClicked();
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.right_2:
                enterEditMode();
                break;
            default:
                break;
        }
    }

    private void onConfirmClicked(){
        if (editMode) {
            deleteSelected();
        } else {
            openEditor();
        }
    }

    private void openEditor() {
        Intent intent = new Intent(this, EditSpaceSubjectActivity.class);
        intent.putExtra("bean", clazzBean);
        // onActivityResult checks request code 669 to know the editor returned.
        startActivityForResult(intent, 669);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 668 from the editor refreshes the list; any other result, such as
        // backing out, leaves it as it is.
        if (requestCode == 669 && resultCode == 668) {
            // refresh the subjects.
            fetchSubjects();
        }
    }

    /**
     * Joins the ids with commas and drops the trailing one. For example, ["3", "7"] builds "3,7,"
     * and returns "3,7", and an empty list gives an empty string.
     */
    private String joinSelectedIds() {
        StringBuilder sb = new StringBuilder();
        for (String id : selectedSubjectIds) {
            sb.append(id).append(",");
        }
        String s = sb.toString();
        if (s.contains(",")) {
            s = s.substring(0, s.length() - 1);
        }

        return s;
    }

    private void deleteSelected() {
        // Tapping finish with nothing selected only leaves edit mode and hides the row checkboxes;
        // no request is sent.
        if (selectedSubjectIds == null || selectedSubjectIds.size() == 0) {
            editMode = false;
            delete.setVisibility(View.VISIBLE);
            confirm.setVisibility(View.VISIBLE);
            confirm.setImageResource(R.drawable.space_subject_add);
            subjectAdapter.setCheckSpaceSubjectVisible(false);
            subjectAdapter.notifyDataSetChanged();
        } else {
            progressDialog = new BXProgressDialog(this, getString(R.string.deleting));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            RequestParams params = new RequestParams();
            // The request goes out as a POST with _method set to DELETE, and all ids travel as one
            // comma-separated subjectIds value.
            params.put("_method", "DELETE");
            params.put("subjectIds", joinSelectedIds());
            AsyncHttpHelper.postClassSubjectList(new BxTextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    progressDialog.cancel();
                    editMode = false;
                    delete.setVisibility(View.VISIBLE);
                    confirm.setVisibility(View.VISIBLE);
                    confirm.setImageResource(R.drawable.space_subject_add);
                    subjectAdapter.setCheckSpaceSubjectVisible(false);
                    subjectAdapter.notifyDataSetChanged();
                    showToast(R.string.deleteFriendSucc);
                    fetchSubjects();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // On failure, edit mode and the selection stay as they were, so the user can
                    // try again.
                    super.onFailure(statusCode, headers, responseString, throwable);
                    progressDialog.cancel();
                    showErrorToast(responseString);
                }
            }, params, clazzBean.getClazzId());
        }
    }

    private void enterEditMode() {
        // The right_1 icon switches to the finish icon, showing that its next tap deletes instead
        // of adding.
        editMode = true;
        delete.setVisibility(View.GONE);
        confirm.setImageResource(R.drawable.delete_finished);
        subjectAdapter.setCheckSpaceSubjectVisible(true);
        subjectAdapter.notifyDataSetChanged();
    }
}
