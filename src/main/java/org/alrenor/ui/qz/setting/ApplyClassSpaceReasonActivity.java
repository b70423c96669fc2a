/*
 * Collects a free-text reason and posts it as an application to join the class whose id arrives in
 * the "clazzId" intent extra. The confirm button leads to submitApply, which sends the reason
 * together with that id. On success it shows a toast, sets result code 379 and closes. A failure
 * only shows the error and leaves the screen open for another try.
 */
package org.alrenor.ui.qz.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class ApplyClassSpaceReasonActivity extends BaseActivity implements
        View.OnClickListener {
    @InjectView(R.id.goback)
    LinearLayout goback;
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.right_cancel)
    TextView confirm;
    @InjectView(R.id.apply_reason)
    EditText applyReason;

    /**
     * Read once in onCreate from the launching intent and sent with every submission.
     */
    private String clazzId;
    private BXProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classspace_apply_reason);
        clazzId = getIntent().getStringExtra("clazzId");
        injectViews();
        initViews();
        initListeners();
    }

    private void injectViews() {
        ButterKnife.inject(this);
    }

    private void initViews() {
        title.setText(R.string.apply_reason);
        title.setTextSize(18);
        confirm.setText(R.string.sure);
        // The right-hand header view is relabelled and shown so it serves as this screen's confirm
        // button.
        confirm.setVisibility(View.VISIBLE);
    }

    private void initListeners() {
        goback.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback:
                finish();
                break;
            case R.id.right_cancel:
                confirmApply();
                break;
        }
    }


    private void confirmApply() {
        // 申请加入班级空间
        submitApply();
    }

    private void submitApply() {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.homework_submiting));
        // The dialog can't be dismissed by touching outside it, so the user waits until a response
        // callback cancels it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        // The reason is posted as entered, including when it is empty.
        params.put("description", applyReason.getText());
        AsyncHttpHelper.postClassApplicant(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();
                showToast(R.string.tip_apply_success);
                // Set only on success and before finish, so the launching activity receives 379 in
                // onActivityResult once the application has been sent.
                setResult(379);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.cancel();
                showErrorToast(responseString);
            }

        }, params, clazzId);
    }

}
