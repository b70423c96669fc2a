/*
 * Lists the join requests for one circle, passed as "qzBean", and lets the user approve or reject
 * each, paging with pull-to-refresh. loadRequests fetches the page after lastRequestId on a
 * background thread and posts message 0 with the parsed page; the handler appends it to requests,
 * which JoinQzVerifyAdapter reads directly, and decides whether pull-up paging is offered.
 * verifyRequest, called from the adapter, sends the decision and on success posts message 1, which
 * resets the cursor and list and reloads from the first page. hasChanged records approvals so
 * finishWithResult can report RESULT_OK to the caller.
 */
package org.alrenor.ui.qz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.controller.UnreadManager;
import org.alrenor.model.JoinQzRequest;
import org.alrenor.model.QZBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONObject;

public class JoinQzVerify extends BaseActivity implements View.OnClickListener {

    /**
     * Set only after an approval ("1") succeeds; finishWithResult reads it to decide the activity
     * result.
     */
    protected boolean hasChanged;
    private QZBean qzBean;
    private TextView emptyView;
    private PullToRefreshListView refreshView;
    private ListView listView;
    private JoinQzVerifyAdapter adapter;
    /**
     * Paging cursor: an empty string asks for the first page, otherwise it holds the id of the
     * last loaded request so the next page follows it.
     */
    private String lastRequestId = "";
    /**
     * The adapter holds this same list object, so it is changed in place with clear and addAll;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<JoinQzRequest> requests = new ArrayList<JoinQzRequest>();
    private BXProgressDialog progressDialog = null;
    /**
     * A page with at least this many items is taken to mean more may follow, which turns on
     * pull-up paging.
     */
    private int pageSize = 20;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_qz_verify);
        initViews();
    }

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null)
                progressDialog.cancel();
            // Called for every message, including -1, so a pull gesture never leaves the refresh
            // spinner running.
            refreshView.onRefreshComplete();
            if (msg.what == 0 && msg.obj != null)
                requests.addAll((List<JoinQzRequest>) msg.obj);
            // Checked after the append, so the empty view reflects the list including the page
            // just received.
            if (requests == null || requests.size() == 0)
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);

            switch (msg.what) {
                case 0://下载成功
                    // arg1 0 marks a full page: 20 items gives BOTH and allows pull-up, while 7
                    // items falls back to pull-down only.
                    if (msg.arg1 == 0) {
                        refreshView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        refreshView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                    }
                    adapter.notifyDataSetChanged();
                    // Recomputed after each load because the pending status of the visible
                    // requests may have changed.
                    updateUnreadFlag();
                    break;
                // Sent after a successful approve or reject; the list is rebuilt from the first
                // page so the new status shows.
                case 1:
                    lastRequestId = "";
                    requests.clear();
                    adapter.notifyDataSetChanged();
                    loadRequests();
                    break;
            }
        }
    };

    private void initViews() {
        Intent intent = getIntent();
        // Without a qzBean the activity finishes, and all view setup sits in the else so nothing
        // reads a null qzBean.
        if (intent.getSerializableExtra("qzBean") == null)
            finish();
        else {
            this.qzBean = (QZBean) intent.getSerializableExtra("qzBean");
            emptyView = (TextView) findViewById(R.id.emptyView);
            ((TextView) findViewById(R.id.title)).setText(R.string.qz_new_member);
            refreshView = ((PullToRefreshListView) findViewById(R.id.pullToRefreshListView));
            // Starts with pull-down only; pull-up is enabled in the handler once a full page
            // arrives.
            refreshView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
            refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

                @Override
                public void onPullDownToRefresh() {
                    lastRequestId = "";
                    requests.clear();
                    adapter.notifyDataSetChanged();
                    loadRequests();
                }

                @Override
                public void onPullUpToRefresh() {
                    // With nothing loaded there is no last id to page from, so -1 is sent only to
                    // stop the refresh animation.
                    if (requests == null || requests.size() == 0)
                        handler.sendEmptyMessage(-1);
                    else {
                        // The id of the last request in the list becomes the cursor for the next
                        // page.
                        lastRequestId = String.valueOf(requests.get(requests.size() - 1).getId());
                        loadRequests();
                    }
                }
            });
            listView = refreshView.getRefreshableView();
            adapter = new JoinQzVerifyAdapter(requests, this);
            listView.setAdapter(adapter);
            requests.clear();
            loadRequests();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback://返回
                finishWithResult();
                break;
            default:
                break;
        }
    }

    private void loadRequests() {

        // Each load creates a new dialog and overwrites the field, and the handler cancels
        // whichever one the field holds.
        progressDialog = new BXProgressDialog(this, "");
        progressDialog.show();
        mApp.runOnBackground(new Runnable() {

            @Override
            public void run() {
                String result = mApp.getControllerNet().queryJoinRequests(JoinQzVerify.this, qzBean
                        .getCircleId(), "", lastRequestId);
                try {
                    JSONObject jso = new JSONObject(result);
                    boolean status = jso.getBoolean("status");
                    if (status) {
                        Message msg;
                        // isNull is true for both a missing and a JSON-null "data"; in that case
                        // -1 is sent and the list stays as it was.
                        if (!jso.isNull("data")) {
                            String s = jso.getString("data");
                            List<JoinQzRequest> data2 = JsonTools
                                    .jsonToJoinQzRequest(s);
                            // Handed to the handler, which appends them to the list the adapter
                            // holds before the notifyDataSetChanged call shows them.
                            msg = new Message();
                            msg.what = 0;
                            msg.obj = data2;
                            // Sets the flag the handler uses to choose the pull-to-refresh mode
                            // for this page size.
                            if (data2.size() >= pageSize)
                                msg.arg1 = 0;
                            else
                                msg.arg1 = 1;
                            handler.sendMessage(msg);
                        } else {
                            handler.sendEmptyMessage(-1);
                        }
                    } else {
                        handler.sendEmptyMessage(-1);
                        ErrorMessageManager.handleErrorWithDialog(JoinQzVerify.this, jso);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }

    /**
     * The adapter passes "1" to approve and "2" to reject, with the request id as a string.
     */
    public void verifyRequest(final String state, final String requestId) {

        progressDialog = new BXProgressDialog(this, "");
        progressDialog.show();

        mApp.runOnBackground(new Runnable() {

            @Override
            public void run() {
                String result = mApp.getControllerNet().processJoinRequest(JoinQzVerify.this,
                        state, requestId);
                try {
                    JSONObject jso = new JSONObject(result);
                    if (jso.getBoolean("status")) {
                        // The reload is queued before the member sync, which then runs on this
                        // background thread; only an approval triggers it.
                        handler.sendEmptyMessage(1);
                        if ("1".equals(state)) {
                            qzBean = QzController.syncQzMembers(qzBean);
                            hasChanged = true;
                        }
                    } else {
                        handler.sendEmptyMessage(-1);
                        ErrorMessageManager.handleErrorWithDialog(JoinQzVerify.this, jso);
                    }
                } catch (Exception e) {
                    LogUtils4Exception.logException(getClass().getName(), e);
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }

    private void updateUnreadFlag() {
        // The circle is flagged unread ("1") if any loaded request still has status 0, and cleared
        // with an empty string otherwise.
        boolean isUnread = false;
        for (JoinQzRequest model : requests) {
            if (model.getStatus() == 0) {
                isUnread = true;
                break;
            }
        }
        if (isUnread) {
            UnreadManager.getInstance().setBbsUnread(this,
                    qzBean.getCircleId(), "1");
        } else {
            UnreadManager.getInstance().setBbsUnread(this,
                    qzBean.getCircleId(), "");
        }
    }

    /**
     * RESULT_OK is set only when an approval happened; otherwise no result is set and the caller
     * gets the default cancelled result.
     */
    private void finishWithResult() {
        if (hasChanged) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Back goes through finishWithResult, so the result is set the same way as with the goback button.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }
}
