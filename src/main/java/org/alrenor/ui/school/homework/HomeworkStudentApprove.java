/*
 * Shows a teacher the students' replies to one homework together with their corrections, loaded
 * for the homework model passed in the intent. initView resolves the user id, wires pull-down
 * refresh and binds the adapter to detailList, and onCreate then starts the first load.
 * loadStudentList fetches on a background thread, closes the dialog through runOnUiThread and
 * posts the parsed list to messageHandler, which appends it and sets the empty hint and pull mode.
 * When the homework state is 3, a button opens HomeworkSubmit with request code 25. A result of 20
 * from that screen is passed back to this screen's caller before it finishes.
 */
package org.alrenor.ui.school.homework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.school.homework.adapter.HomeworkStudentApproveAdapter;
import org.alrenor.ui.school.homework.model.HomeworkDetailStudentForTeaModel;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.json.JSONObject;

/**
 * 老师端学生作业成绩详情
 */
public class HomeworkStudentApprove extends BaseActivity implements View.OnClickListener {


    public PullToRefreshListView refreshListView;
    public ListView listView;
    BXProgressDialog progressDialog;
    private TextView titleView;
    private HomeworkListModel homework;
    private String userId;
    private HomeworkStudentApproveAdapter adapter;
    private TextView emptyView;//空数据提示框
    private Button backButton;
    private List<HomeworkDetailStudentForTeaModel> detailList = new ArrayList<HomeworkDetailStudentForTeaModel>();


    public int pageNumber = 1;

    /**
     * 网络传过来的数据，在listView中显示
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stops the pull indicator for every message, whether the load succeeded or failed.
            refreshListView.onRefreshComplete();
            if (msg.what == 0) {
                // Rows are appended, not replaced, so a reload depends on the pull-down listener
                // having cleared the list first.
                detailList.addAll((List<HomeworkDetailStudentForTeaModel>) msg.obj);
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();
            // 如果作业列表为空，显示提示
            if (detailList == null || detailList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            switch (msg.what) {
                case -1:
                    refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                    break;
                case 0:
                    // A reply of 20 or more rows keeps pull-up enabled alongside pull-down; a
                    // shorter reply leaves pull-down only.
                    if (msg.arg1 == 0) {
                        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_student_approve);
        initView();
        // Has to follow initView, which sets homework, userId and the adapter that the load and
        // the handler use.
        loadStudentList();
    }

    String sampleData = "{\"data\":[{\"doneHomeworkId\":\"bbb57eed-57ec-49c8-8656-23d8e96dde1f\",\"homeworkId\":\"66484ed5-c69e-4f19-a917-84407f4a1b6b\",\"receiverId\":\"bj0000000000001\",\"receiverName\":\"张小明\",\"crtTime\":1414738670832,\"receiverId1\":null,\"receiverName1\":null,\"content\":\"答作业\",\"fileUrl\":\"\",\"correctHomework\":{\"doneHomeworkId\":\"bbb57eed-57ec-49c8-8656-23d8e96dde1f\",\"evaluationId\":0,\"evaluationValue\":null,\"crtTime\":1414739001433,\"content\":\"欺负作业\",\"fileUrl\":\"\"}}],\"code\":null,\"status\":true,\"message\":null}";

    private void initView() {

        // The model extra is dereferenced later for its state and homework id, so callers must
        // supply it.
        homework = (HomeworkListModel) this.getIntent().getSerializableExtra("model");

        int type = mApp.userInfo.getData().getBxc_user().getRole();
        if (type == 3) {
            userId = mApp.userInfo.getData().getBxc_user().getChildUserId();
        } else {
            userId = mApp.userInfo.getData().getBxc_user().getUserId_valid();
        }
        titleView = (TextView) findViewById(R.id.title);
        backButton = (Button) findViewById(R.id.btn_isback);
        titleView.setText(getString(R.string.homework_approve_info));
        emptyView = (TextView) findViewById(R.id.emptyView);

        refreshListView = (PullToRefreshListView) findViewById(R.id.homework_list);
        refreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

                    @Override
                    public void onPullDownToRefresh() {
                        // Each refresh reloads the full list from scratch; no paging cursor is
                        // kept.
                        detailList.clear();
                        adapter.notifyDataSetChanged();
                        loadStudentList();
                    }

                    @Override
                    public void onPullUpToRefresh() {

                    }
                });

        listView = refreshListView.getRefreshableView();
        adapter = new HomeworkStudentApproveAdapter(this, detailList);
        listView.setAdapter(adapter);
        // The resubmit button is offered only for homework in state 3 and is hidden otherwise.
        if (homework.getState() == 3) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.goback:
                finish();
                break;

            case R.id.btn_isback:
                // 跳转到发布作业界面
                Intent recallIntent = new Intent(HomeworkStudentApprove.this, HomeworkSubmit.class);
                recallIntent.putExtra("homeworkId", homework.getHomeworkId());
                // Request code 25 is the one onActivityResult matches to detect the resubmit
                // result.
                startActivityForResult(recallIntent, 25);
                break;
        }


    }

    /**
     * 发布作业界面返回结果 20 时，带着同样的结果关闭当前页面
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match; any other result code leaves this page open.
        if (requestCode == 25 && resultCode == 20) {
            setResult(20);
            finish();
        }
    }

    /**
     * 获取教师作业详情- 学生列表
     */
    private void loadStudentList() {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.show();
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                String result;
                result = mApp.getControllerNet().getReplyAndCorrect(HomeworkStudentApprove.this, homework.getHomeworkId(), userId);
                // The dialog is closed on the UI thread as soon as the call returns, before
                // parsing. The handler's isShowing check then skips a second cancel.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();
                    }
                });
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.has("status") && resultJson.getBoolean("status")) {
                        // The data array is serialised back to a string because the JsonTools
                        // converter takes JSON text.
                        List<HomeworkDetailStudentForTeaModel> list = JsonTools.jsonToHomeworkDetailStudentForTeaModel(resultJson.getJSONArray("data").toString());
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = list;
                        // A null list counts as a short page, which gives arg1 1.
                        if (list != null && list.size() >= 20) {
                            msg.arg1 = 0;
                        } else {
                            msg.arg1 = 1;
                        }
                        messageHandler.sendMessage(msg);

                    } else {
                        messageHandler.sendEmptyMessage(-1);
                        ErrorMessageManager.handleErrorWithDialog(HomeworkStudentApprove.this, resultJson);
                    }
                } catch (Exception e) {
                    // Any exception posts -1, so the refresh indicator stops and pull-down remains
                    // available for a retry.
                    messageHandler.sendEmptyMessage(-1);
                    e.printStackTrace();
                }

            }
        });


    }
}
