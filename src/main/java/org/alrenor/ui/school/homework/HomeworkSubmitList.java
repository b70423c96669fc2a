/*
 * Shows members of a circle for one homework item: with status 1, the list titled as replies;
 * otherwise a second list using a different adapter and title. loadList fetches the rows on a
 * background thread into submitList and posts the status as the message code, so the handler on
 * the UI thread picks the adapter by that value. Tapping a row opens that member's submission when
 * status is 1, and a result of 20 from there reloads the list; otherwise it opens the member's
 * circle profile. Pulling down also reloads, while pulling up does nothing.
 */
package org.alrenor.ui.school.homework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.model.QzMember;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.qz.QzMemberDetail;
import org.alrenor.ui.school.homework.adapter.HomeworkSubmitListAdapter;
import org.alrenor.ui.school.homework.adapter.HomeworkUncommitListAdapter;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.ui.school.homework.model.HomeworkSubmitListModel;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 作业提交列表
 */
public class HomeworkSubmitList extends BaseActivity implements
        android.view.View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private PullToRefreshListView refreshListView;
    private TextView emptyView;
    private BXProgressDialog progressDialog;
    /**
     * Passed in as the model extra; it supplies the homework and circle ids for the request and is
     * forwarded to the detail screen.
     */
    public HomeworkListModel homeworkListModel;

    private HomeworkSubmitListAdapter submitListAdapter;
    private HomeworkUncommitListAdapter uncommitListAdapter;
    /**
     * Replaced on each load from the background thread, then read by the handler and onItemClick.
     */
    private List<HomeworkSubmitListModel> submitList;

    /**
     * Read from the Intent with a default of 1; it is sent to the server as a string and reused as
     * the handler's message code, so rows show only for 1 and 2.
     */
    private int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_submit_list);
        // Must run before loadList. It reads the model and status from the Intent and binds
        // refreshListView, which the request and handler use.
        initViews();
        loadList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回
            case R.id.goback:
                this.finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 15 is the request code onItemClick uses for the detail screen; a result of 20 from that
        // screen reloads the list.
        if (requestCode == 15
                && resultCode == 20) {
            loadList();
        }
    }

    private void initViews() {
        Intent i = getIntent();
        homeworkListModel = (HomeworkListModel) i.getSerializableExtra("model");
        status = i.getIntExtra("status", 1);
        TextView title = (TextView) findViewById(R.id.title);
        emptyView = (TextView) findViewById(R.id.emptyView);

        if (status == 1) {
            title.setText(R.string.homework_reply_list);
        } else {
            title.setText(R.string.homework_detail_btn2);
        }

        refreshListView = (PullToRefreshListView) findViewById(R.id.homework_list);
        refreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
                    @Override
                    public void onPullDownToRefresh() {
                        // 下拉刷新
                        loadList();
                    }

                    @Override
                    public void onPullUpToRefresh() {
                    }
                });
        // The pull-to-refresh wrapper holds the actual ListView; item clicks are taken on it, and
        // onItemClick reads their positions with one subtracted.
        listView = refreshListView.getRefreshableView();
        listView.setOnItemClickListener(this);
    }

    private void loadList() {
        // A new dialog is made for every load, pull-down refreshes included, and the handler or
        // the catch block closes it.
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.show();
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                String result = mApp.getControllerNet().getFinishedList(
                        HomeworkSubmitList.this,
                        homeworkListModel.getHomeworkId(),
                        homeworkListModel.getCircleId(),
                        String.valueOf(status));
                try {
                    JSONObject jso_result = new JSONObject(result);
                    if (jso_result.has("status")
                            && jso_result.getBoolean("status")) {
                        submitList = JsonTools.jsonToHomeworkSubmitListModel(jso_result.getJSONArray("data").toString());
                        // Posting the status lets the handler choose the adapter; a status other
                        // than 1 or 2 only ends the refresh.
                        handler.sendEmptyMessage(status);
                    } else {
                        // -1 has no case in the handler, so it only stops the refresh and closes
                        // the dialog.
                        handler.sendEmptyMessage(-1);
                        ErrorMessageManager.handleErrorWithDialog(
                                HomeworkSubmitList.this, jso_result);
                    }
                } catch (JSONException e) {
                    // On a parse failure no message is posted, so only the dialog is closed here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                        }
                    });
                    LogUtils4Exception.logException(
                            HomeworkSubmit.class.getSimpleName(), e);
                }
            }
        });
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Every message ends the pull-down indicator and closes the dialog if it is still
            // showing.
            refreshListView.onRefreshComplete();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            switch (msg.what) {
                case 1:
                    // An empty or null result shows emptyView and removes the current adapter.
                    if (submitList == null || submitList.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setAdapter(null);
                    } else {
                        submitListAdapter = new HomeworkSubmitListAdapter(
                                HomeworkSubmitList.this, submitList);
                        listView.setAdapter(submitListAdapter);
                    }
                    break;
                // The same empty-list handling as status 1, but with the other adapter.
                case 2:
                    if (submitList == null || submitList.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setAdapter(null);
                    } else {
                        uncommitListAdapter = new HomeworkUncommitListAdapter(
                                HomeworkSubmitList.this, submitList);
                        listView.setAdapter(uncommitListAdapter);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Status 1 opens the student's submission with request code 15, so a result of 20 reloads
        // this list.
        if (status == 1) {
            Intent intent = new Intent(this,
                    HomeworkDetailStudentForTea.class);
            intent.putExtra("model", homeworkListModel);
            // pos counts one leading row of the wrapper, so pos - 1 indexes submitList; for
            // example, the first data row arrives as pos 1 and maps to index 0.
            intent.putExtra("userId", submitList.get(pos-1).getUserId());
            startActivityForResult(intent, 15);
        } else {
            Intent intent = new Intent(HomeworkSubmitList.this, QzMemberDetail.class);
            // For any other status, the member is looked up by circle id and user id and shown
            // without waiting for a result.
            QzMember m = QzController.getQzMember(homeworkListModel.getCircleId(), submitList.get(pos-1).getUserId());
            intent.putExtra("QzMember", m);
            startActivity(intent);
        }
    }

}
