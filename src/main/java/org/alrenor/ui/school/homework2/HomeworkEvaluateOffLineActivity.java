/*
 * Shows the students' homework rows for one class and homework so a teacher can score them, with a
 * radio group switching between the unscored ("0") and scored ("1") lists. Startup, each tab
 * change and each pull-down refresh call fetchEvaluateList, which shows a progress dialog,
 * requests the rows, refills offLineBeans in place and builds a new adapter with the grading
 * standard, mode and values from the response. Submitting turns every row that has a score into a
 * UserEvaluate, sends them as JSON, then broadcasts a refresh and reloads the current tab. The
 * isEvaluate field is the shared state that decides which list is requested. Remark edits return
 * through onActivityResult and are written onto the row at the returned index.
 */
package org.alrenor.ui.school.homework2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.HomeworkEvaluateOffLine;
import org.alrenor.model.HomeworkEvaluateOffLineBean;
import org.alrenor.model.HomeworkRemarkBean;
import org.alrenor.model.UserEvaluate;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.utils.JsonTools;

/** 教师评分列表 */
public class HomeworkEvaluateOffLineActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Holds this activity so the anonymous response handler can pass it to the adapter
     * constructor; it is assigned in findViews.
     */
    private HomeworkEvaluateOffLineActivity activity;

    private LinearLayout goBackLayout;
    private TextView titleView;
    private TextView summaryView;
    private RadioGroup changeGroup;
    private RadioButton leftRadio;
    private RadioButton rightRadio;
    private TextView noDataView;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    private Button submitButton;

    private HomeworkEvaluateOffLineAdapter adapter;
    /**
     * The one list shared by the adapter and collectEvaluates; loads clear and refill this
     * instance rather than replacing it.
     */
    private List<HomeworkEvaluateOffLineBean> offLineBeans = new ArrayList<HomeworkEvaluateOffLineBean>();

    /**
     * Replaced by each new request; a handler cancels whichever dialog the field points to when it
     * runs.
     */
    private BXProgressDialog progressDialog;
    private ClazzBean clazzBean;
    private String homeworkId;
    private String isEvaluate;// 是否打分 1已评分 0未评分
    private boolean afterPublishSuccess;//是否为发布后状态进入

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_evaluate_offline);
        // The class bean supplies the class id for both requests and is forwarded to the summary
        // screen and to the adapter.
        clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
        homeworkId = getIntent().getStringExtra("homeworkId");
        afterPublishSuccess = getIntent().getBooleanExtra("afterPublishSuccess",false);
        // Views must be looked up before initViews configures them, and listeners are
        // attached before the first fetch starts.
        findViews();
        initViews();
        initListeners();
        loadData();
    }

    private void findViews() {
        activity = this;
        goBackLayout = (LinearLayout) findViewById(R.id.goback);
        titleView = (TextView) findViewById(R.id.title);
        summaryView = (TextView) findViewById(R.id.right_cancel);
        leftRadio = (RadioButton) findViewById(R.id.rb_left);
        rightRadio = (RadioButton) findViewById(R.id.rb_right);
        noDataView = (TextView) findViewById(R.id.no_data);
        refreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        submitButton = (Button) findViewById(R.id.evaluate_offline_submit);
        changeGroup = (RadioGroup) findViewById(R.id.rg_change);
    }

    private void initViews() {
        titleView.setText(R.string.homework_approve2);
        titleView.setTextSize(18);
        summaryView.setText(R.string.summary_mulptile);
        summaryView.setBackgroundResource(R.drawable.summary_bg);
        summaryView.setVisibility(View.VISIBLE);

        // Only pull-down refresh is enabled, and the pull-up callback below is left empty.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        listView = refreshListView.getRefreshableView();

        // Starts in the same state as choosing the left tab: left text white, right black, and
        // isEvaluate "0", so the first loadData asks for unscored rows.
        setTabTexts(R.string.homework_submitState_1, R.color.white,
                R.string.homework_submitState_2, R.color.black);
        isEvaluate = "0";
    }

    private void initListeners() {
        goBackLayout.setOnClickListener(this);
        summaryView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        changeGroup.setOnCheckedChangeListener(this);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh() {
                // Reloads whichever list isEvaluate currently selects.
                fetchEvaluateList(isEvaluate);
            }

            @Override
            public void onPullUpToRefresh() {
            }
        });
    }

    private void loadData() {
        fetchEvaluateList(isEvaluate);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_cancel:
                openSummary();
                break;
            case R.id.goback:
                exitPage();
                break;
            case R.id.evaluate_offline_submit:
                onSubmit();
                break;
        }
    }

    /**
     * Reached from the back layout click; the refresh broadcast is only sent when the screen was
     * opened after publishing.
     */
    private void exitPage(){
        if(afterPublishSuccess){//如果是发布后跳转过来的，需要回主页面刷新列表，发送广播
            sendRefreshBroadcast();
        }
        finish();
    }

    /**
     * Sends a broadcast that carries only the action string and no extras; it is also sent after
     * each successful submit.
     */
    private void sendRefreshBroadcast(){
        Intent intent = new Intent();
        intent.setAction("refresh_homework_teacher_list");
        sendBroadcast(intent);
    }

    //打开作业统计
    private void openSummary() {
        Intent intent = new Intent(this, HomeworkSummaryActivity.class);
        intent.putExtra("bean", clazzBean);
        intent.putExtra("homeworkId", homeworkId);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_left:
                selectUnsubmitted();//选中未提交
                break;
            case R.id.rb_right:
                selectSubmitted();//选中已提交
                break;
        }
    }

    //选中未提交
    private void selectUnsubmitted() {
        setTabTexts(R.string.homework_submitState_1, R.color.white,
                R.string.homework_submitState_2, R.color.black);
        isEvaluate = "0";
        fetchEvaluateList(isEvaluate);
    }

    //选中已提交
    private void selectSubmitted() {
        setTabTexts(R.string.homework_submitState_1, R.color.black,
                R.string.homework_submitState_2, R.color.white);
        isEvaluate = "1";
        fetchEvaluateList(isEvaluate);
    }

    //提交打分数据
    private void onSubmit() {
        submitEvaluates();
    }

    //设置选项卡文字及颜色
    private void setTabTexts(int leftText, int leftColor, int rightText, int rightColor) {
        leftRadio.setText(leftText);
        leftRadio.setTextColor(getResources().getColor(leftColor));
        rightRadio.setText(rightText);
        rightRadio.setTextColor(getResources().getColor(rightColor));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request and result code pair is handled; the result carries the edited remark
        // and the row index.
        if (requestCode == 601 && resultCode == 602) {
            HomeworkRemarkBean remark = (HomeworkRemarkBean) data
                    .getSerializableExtra("remark");
            int position = data.getIntExtra("position", -1);

            // The index points into offLineBeans as it is now, since each load clears and refills
            // this list.
            HomeworkEvaluateOffLineBean offLineBean = offLineBeans.get(position);
            offLineBean.setRemark(remark.getContent());
            // The adapter reads the shared list, so notifying it redraws the row with the new
            // remark.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The request parameter comes from the isEvaluate field while flag goes to the new adapter;
     * every caller passes isEvaluate, so both hold the same value.
     */
    private void fetchEvaluateList(final String flag) {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("isEvaluate", isEvaluate);
        // The request also carries the class id and homework id; the handler methods below run
        // when it finishes.
        AsyncHttpHelper.getOfflineEvaluate(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                super.onSuccess(i, headers, s);
                // Both success and failure cancel the dialog and end the refresh animation so
                // neither stays on screen.
                progressDialog.cancel();
                refreshListView.onRefreshComplete();
                Gson gson = new Gson();
                HomeworkEvaluateOffLine homeworkEvaluateOffLine =
                        gson.fromJson(s, new TypeToken<HomeworkEvaluateOffLine>() {
                        }.getType());
                // Gson returns null for an empty body, which is shown the same way as an empty
                // data list: rows cleared, empty view shown, list hidden.
                if(homeworkEvaluateOffLine == null){
                    offLineBeans.clear();
                    noDataView.setVisibility(View.VISIBLE);
                    refreshListView.setVisibility(View.GONE);
                    // The submit button is disabled only on the unscored tab; on the scored tab it
                    // keeps whatever state it had before.
                    if ("0".equals(isEvaluate)) {//选中未提交
                        submitButton.setEnabled(false);
                        submitButton.setText(R.string.evaluate_submit);
                        submitButton.setTextColor(getResources().getColor(R.color.gray4));
                    }
                }else {
                    List<HomeworkEvaluateOffLineBean> list = homeworkEvaluateOffLine.getData();
                    if (list == null || list.size() == 0) {
                        offLineBeans.clear();
                        noDataView.setVisibility(View.VISIBLE);
                        refreshListView.setVisibility(View.GONE);
                        if ("0".equals(isEvaluate)) {//选中未提交
                            submitButton.setEnabled(false);
                            submitButton.setText(R.string.evaluate_submit);
                            submitButton.setTextColor(getResources().getColor(R.color.gray4));
                        }
                    } else {
                        // Clearing before adding keeps rows from the previous tab out of the list.
                        offLineBeans.clear();
                        offLineBeans.addAll(list);
                        noDataView.setVisibility(View.GONE);
                        refreshListView.setVisibility(View.VISIBLE);
                        // A new adapter is built for every non-empty load and receives flag
                        // together with the grading configuration from this response.
                        adapter = new HomeworkEvaluateOffLineAdapter(activity, offLineBeans,
                                clazzBean, flag);
                        adapter.setStandardSystem(homeworkEvaluateOffLine.getStandard());
                        adapter.setEvaluateMode(homeworkEvaluateOffLine.getStandardType());
                        String standardValuesStr = homeworkEvaluateOffLine.getStandardValues();
                        List<String> standardValues = null;
                        // A string such as "A,B,C" becomes the list [A, B, C]; a null or empty
                        // string leaves standardValues null. Arrays.asList returns a fixed-size
                        // list backed by the array.
                        if (!TextUtils.isEmpty(standardValuesStr)) {
                            String[] standardValuesArr = standardValuesStr.split(",");
                            standardValues = Arrays.asList(standardValuesArr);
                        }
                        adapter.setStandardValues(standardValues);
                        listView.setAdapter(adapter);

                        // With rows present, submit is enabled with black text whichever tab is
                        // selected.
                        submitButton.setEnabled(true);
                        submitButton.setText(R.string.evaluate_submit);
                        submitButton.setTextColor(getResources().getColor(R.color.black));
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                progressDialog.cancel();
                refreshListView.onRefreshComplete();
                // The failure toast is built from the response body.
                showErrorToast(s);
            }
        }, params, clazzBean.getClazzId(), homeworkId);
    }

    /**
     * If no row has a score, a toast is shown and no request is sent.
     */
    private void submitEvaluates() {
        List<UserEvaluate> userEvaluates = collectEvaluates();
        if (userEvaluates.size() == 0) {
            showToast(R.string.tip_value_not_empty);
        } else {
            progressDialog = new BXProgressDialog(this, getString(R.string.homework_submiting));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            RequestParams params = new RequestParams();
            // A _method field set to PUT is sent alongside the JSON-encoded list of evaluations.
            params.put("_method", "PUT");
            params.put("userEvaluates", JsonTools.listToJson(userEvaluates));
            AsyncHttpHelper.postOfflineEvaluate(new BxTextHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, String s) {
                    super.onSuccess(i, headers, s);
                    progressDialog.cancel();
                    // After a successful submit the refresh broadcast goes out, a toast is shown,
                    // and the current tab is reloaded so the rows show what the server now holds.
                    sendRefreshBroadcast();
                    showToast(R.string.summary_success);
                    fetchEvaluateList(isEvaluate);
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    super.onFailure(i, headers, s, throwable);
                    progressDialog.cancel();
                    showErrorToast(s);
                }
            }, params, clazzBean.getClazzId(), homeworkId);
        }
    }

    /**
     * Builds one UserEvaluate per row whose score is neither null nor empty, in list order. For
     * rows scored "90", "" and "85", two evaluations are returned. Any row here came from a
     * non-empty load, which always sets the adapter, so adapter.getStandardSystem() can be read.
     */
    private List<UserEvaluate> collectEvaluates() {
        List<UserEvaluate> userEvaluates = new ArrayList<UserEvaluate>();
        for (int i = 0; i < offLineBeans.size(); i++) {
            HomeworkEvaluateOffLineBean homeworkUser = offLineBeans.get(i);
            String score = homeworkUser.getScore();
            if (!TextUtils.isEmpty(score)) {
                UserEvaluate userEvaluate = new UserEvaluate();
                userEvaluate.setUserWorkId(homeworkUser.getUserWorkId());
                userEvaluate.setStandard(adapter.getStandardSystem());
                userEvaluate.setScore(homeworkUser.getScore());
                userEvaluate.setRemark(homeworkUser.getRemark());
                // An empty or null submit state is sent as "1"; any other value is passed through
                // unchanged.
                userEvaluate.setIsSubmit(TextUtils.isEmpty(homeworkUser.getIsSubmit()) ? "1" : homeworkUser.getIsSubmit());
                userEvaluates.add(userEvaluate);
            }
        }
        return userEvaluates;
    }

}
