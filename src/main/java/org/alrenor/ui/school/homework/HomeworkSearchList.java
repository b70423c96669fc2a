/*
 * Shows a paged list of homework that matches search filters from the launching intent, either as
 * the teacher view (role 2) or the student view. initView reads the filters, picks the adapter
 * variant and loader, and starts the first load with an empty start id. Each loader makes the
 * network call on a background thread, parses the reply and posts a Message to messageHandler. The
 * handler appends the rows, closes the progress dialog, shows or hides the empty hint and sets the
 * pull mode. Pulling down clears the list and reloads from the start, pulling up passes the last
 * row's homework id to fetch the next page, and tapping an item opens a detail screen with that
 * model.
 */
package org.alrenor.ui.school.homework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.ui.school.homework.adapter.HomeworkListAdapter;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 作业搜索结果列表
 */
public class HomeworkSearchList extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public PullToRefreshListView refreshListView;
    public ListView listView;

    TextView emptyView;

    public JSONArray jsonData = new JSONArray();
    /**
     * role = 2:表示老师作业列表页面，其他表示学生作业列表页面
     */
    private int role = 0;

    BaseAdapter adapter;
    /**
     * Shared by the adapter and both loaders. Each reply is appended to it in place by the
     * handler, and the adapter sees the new rows after notifyDataSetChanged.
     */
    List<HomeworkListModel> homeworkList = new ArrayList<HomeworkListModel>();
    private BXProgressDialog progressDialog = null;
    private String beginDate;
    private String endDate;
    private String subject;
    String userId;
    private String homeworkState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.homework_list_student);
        initView();
    }

    /**
     * Page size both loaders compare each reply against: a reply with at least this many rows sets
     * arg1 to 0, which tells the handler that more pages may exist.
     */
    int pageSize = 20;

    /**
     * 网络传过来的数据，在listView中显示
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, success or failure, so the pull indicator stops however the
            // load ended.
            refreshListView.onRefreshComplete();
            // Only what 0 carries rows in obj; what -1 signals a failed load and has no payload.
            if (msg.what == 0) {
                homeworkList.addAll((List<HomeworkListModel>) msg.obj);
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();

            // 如果作业列表为空，显示提示
            if (homeworkList == null || homeworkList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            switch (msg.what) {
                // After a failure only pull-down stays enabled, so the user can retry from the
                // first page but cannot page further.
                case -1:
                    refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                    break;
                case 0:
                    // arg1 0 means the reply filled a page, so pull-up stays on for the next one.
                    // For example, 20 rows give BOTH, while 7 rows give pull-down only, which ends
                    // paging.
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

    private void initView() {
        emptyView = (TextView) findViewById(R.id.emptyView);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.search));

        /**
         * 设置右上角的按钮图标
         */
        ImageView rightView = (ImageView) findViewById(R.id.right_1);
        rightView.setImageResource(R.drawable.title_menu);

        rightView.setVisibility(View.INVISIBLE);

        refreshListView = (PullToRefreshListView) findViewById(R.id.homework_list);
        // Starts as pull-up only; the handler widens or narrows the mode after each reply.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        refreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
                    @Override
                    public void onPullDownToRefresh() {
                        // Clearing and notifying before the reload keeps stale rows off screen,
                        // and the empty start id asks for the first page.
                        homeworkList.clear();
                        adapter.notifyDataSetChanged();

                        if (role == 2) {
                            loadTeacherHomework(beginDate, endDate, subject, "");
                        } else {
                            loadStudentHomework(beginDate, endDate, subject, "");
                        }
                    }

                    @Override
                    public void onPullUpToRefresh() {
                        if (role == 2) {
                            // The last loaded row's homework id is the cursor the server pages
                            // from, so the next page follows the rows already shown.
                            loadTeacherHomework(beginDate, endDate, subject, homeworkList.get(homeworkList.size() - 1).getHomeworkId());
                        } else {
                            loadStudentHomework(beginDate, endDate, subject, homeworkList.get(homeworkList.size() - 1).getHomeworkId());
                        }
                    }
                });

        listView = refreshListView.getRefreshableView();
        listView.setOnItemClickListener(this);

        // 前三个参数是查询选项：起始时间，结束时间，科目
        Intent intent = getIntent();
        beginDate = intent.getStringExtra("beginDate");
        endDate = intent.getStringExtra("endDate");
        subject = intent.getStringExtra("subject");
        homeworkState = intent.getStringExtra("homeworkState");
        // Defaults to 0, so any caller that does not pass 2 gets the student view and the student
        // loader.
        role = intent.getIntExtra("role", 0);
        if (role == 2) {
            adapter = new HomeworkListAdapter(this, homeworkList, 2);
            listView.setAdapter(adapter);
            loadTeacherHomework(beginDate, endDate, subject, "");
        } else {
            adapter = new HomeworkListAdapter(this, homeworkList, 1);
            listView.setAdapter(adapter);
            loadStudentHomework(beginDate, endDate, subject, "");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        LogUtils.verbose(HomeworkListTeacher.class.getSimpleName(), "onItemClick");
        if (role == 2) {
            Intent intent = new Intent(HomeworkSearchList.this, HomeworkDetail.class);
            // List positions are one ahead of homeworkList indexes here: pos 1 maps to index 0.
            intent.putExtra("model", homeworkList.get(pos - 1));
            startActivity(intent);
        } else {
            // 学生端点击作业列表的条目事件
            Intent intent = new Intent(HomeworkSearchList.this, HomeworkDetailStudent.class);
            intent.putExtra("model", homeworkList.get(pos - 1));
            startActivity(intent);
        }

    }

    /**
     * 加载老师端的作业列表
     */
    private void loadTeacherHomework(final String beginDate, final String endDate, final String subjectId, final String startId) {
        // Read on the UI thread before the task starts, so the background call uses a fixed circle
        // id.
        final String circleId = QzManager.getInstance().getCurrentQz().getCircleId();
        // A new dialog is made for each load; the handler cancels whichever one is current in the
        // field.
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.show();
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                String result;
                result = mApp.getControllerNet().getReleasedHomework(HomeworkSearchList.this, circleId, startId, beginDate, endDate, subjectId, true);
                try {
                    JSONObject resultJson = new JSONObject(result);
                    // Success needs a status key that is true. Any other reply posts -1 and passes
                    // the JSON to ErrorMessageManager.
                    if (resultJson.has("status") && resultJson.getBoolean("status")) {
                        // The teacher loader treats a null data field as a failure; the student
                        // loader has no such check.
                        if (!resultJson.isNull("data")) {
                            List<HomeworkListModel> dataList = JsonTools.jsonToHomeworkListModel(resultJson.getString("data"));
                            // The rows are added by the handler on the UI thread, where the adapter reads them.
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = dataList;
                            // Same page-full test the handler uses to choose between BOTH and
                            // pull-down-only modes.
                            if (dataList.size() >= pageSize) {
                                msg.arg1 = 0;
                            } else {
                                msg.arg1 = 1;
                            }
                            messageHandler.sendMessage(msg);

                        } else {
                            messageHandler.sendEmptyMessage(-1);
                            ErrorMessageManager.handleError(resultJson);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(-1);
                        ErrorMessageManager.handleError(resultJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(-1);
                }
            }
        });
    }

    private void loadStudentHomework(final String beginDate, final String endDate, final String subject, final String startId) {
        final String circleId = QzManager.getInstance().getCurrentQz().getCircleId();

        // Role 3 users load homework for their child's user id; everyone else uses their own valid
        // user id. The result is stored in the userId field that the background task reads.
        int type = mApp.userInfo.getData().getBxc_user().getRole();
        if (type == 3) {
            userId = mApp.userInfo.getData().getBxc_user().getChildUserId();
        } else {
            userId = mApp.userInfo.getData().getBxc_user().getUserId_valid();
        }

        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.show();
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // Compared with the teacher call, this adds the resolved user id and the
                // homeworkState filter from the intent, and passes the cursor in the same way.
                String result = mApp.getControllerNet().getReleasedHomeworkToStudent(HomeworkSearchList.this, circleId, userId, startId, beginDate, endDate, HomeworkSearchList.this.subject,
                        homeworkState);
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.has("status") && resultJson.getBoolean("status")) {
                        List<HomeworkListModel> dataList = JsonTools.jsonToHomeworkListModel(resultJson.getString("data"));
                        // The rows are added by the handler on the UI thread, where the adapter reads them.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = dataList;
                        if (dataList.size() >= pageSize) {
                            msg.arg1 = 0;
                        } else {
                            msg.arg1 = 1;
                        }
                        messageHandler.sendMessage(msg);

                    } else {
                        // Here the error dialog is requested before -1 is posted, the reverse of
                        // the teacher loader's order.
                        ErrorMessageManager.handleErrorWithDialog(HomeworkSearchList.this, resultJson);
                        messageHandler.sendEmptyMessage(-1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(-1);
                }
            }
        });
    }
}
