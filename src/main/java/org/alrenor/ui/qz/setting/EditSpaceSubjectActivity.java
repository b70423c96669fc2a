/*
 * Lets the user enter a name, short name and description for a subject and posts them for the
 * class carried in the launching intent. onCreate reads the class from the "bean" extra, binds the
 * views, sets up the header and registers clicks. The confirm button leads to saveSubject, which
 * checks the name, shows a progress dialog and sends the request. The response handler closes the
 * dialog and either finishes with a result or shows the error.
 */
package org.alrenor.ui.qz.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class EditSpaceSubjectActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.goback)
    LinearLayout goback;
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.right_cancel)
    TextView confirm;
    @InjectView(R.id.subject_name)
    EditText editSubjectName;
    @InjectView(R.id.subject_short_name)
    EditText editSubjectShortName;
    @InjectView(R.id.subject_description)
    EditText editSubjectDescription;
    private BXProgressDialog progressDialog;
    private ClazzBean clazzBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before injectViews runs, because the injector looks the views up
        // in it; initViews and initListeners in turn need the injected fields.
        this.setContentView(R.layout.activity_edit_space_subject);
        // saveSubject later reads getClazzId from this object when it posts.
        this.clazzBean = (ClazzBean) this.getIntent().getSerializableExtra("bean");
        this.injectViews();
        this.initViews();
        this.initListeners();
    }

    private void injectViews() {
        ButterKnife.inject(this);
    }

    private void initViews() {
        this.title.setText(R.string.add_subject);
        // setTextSize with a bare float uses scaled pixels, so this is 18sp.
        this.title.setTextSize(18.0F);
        this.confirm.setText(R.string.sure);
        this.confirm.setVisibility(View.VISIBLE);
    }

    private void initListeners() {
        this.goback.setOnClickListener(this);
        this.confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback:
                this.finish();
                break;
            // right_cancel is the header's right-hand view, relabelled as the confirm button in
            // initViews.
            case R.id.right_cancel:
                this.confirmSubject();
        }

    }

    private void confirmSubject() {
        this.saveSubject();
    }

    private void saveSubject() {
        // Only the full name is required; an empty short name or description is still sent.
        if (!this.hasSubjectName()) {
            this.showToast(R.string.tip_add_subject);
        } else {
            this.progressDialog = new BXProgressDialog(this, this.getString(R.string.homework_submiting));
            // Touches outside the dialog do not dismiss it, so it stays until a response handler
            // cancels it.
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
            RequestParams params = new RequestParams();
            params.put("subjectName", this.editSubjectName.getText());
            params.put("subjectShortName", this.editSubjectShortName.getText());
            params.put("description", this.editSubjectDescription.getText());
            AsyncHttpHelper.postClassSubjects(new BxTextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    EditSpaceSubjectActivity.this.progressDialog.cancel();
                    // On success the caller receives result code 668 with no intent data.
                    EditSpaceSubjectActivity.this.setResult(668);
                    EditSpaceSubjectActivity.this.showToast(R.string.summary_success);
                    EditSpaceSubjectActivity.this.finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // On failure the activity stays open with the entered text, so the user can
                    // tap confirm again.
                    EditSpaceSubjectActivity.this.progressDialog.cancel();
                    EditSpaceSubjectActivity.this.showErrorToast(responseString);
                }
            }, params, this.clazzBean.getClazzId());
        }
    }

    private boolean hasSubjectName() {
        return !TextUtils.isEmpty(this.editSubjectName.getText());
    }
}
