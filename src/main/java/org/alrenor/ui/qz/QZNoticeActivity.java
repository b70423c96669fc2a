/*
 * Shows a circle's notices in a pull-to-refresh list, filling it first from the local database and
 * then from the server. Background loads run on the app's task executor. Results reach the UI
 * thread as messages to uiHandler, or through addNotices, clearNotices and stopRefreshing, which
 * can be called from any thread because each moves onto the UI thread before posting. The notices
 * list is the same instance the adapter reads, so every change to it must be followed by
 * notifyDataSetChanged. Pull-up paging is turned on only once at least pageSize notices are
 * present.
 */
package org.alrenor.ui.qz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.QzNoticeController;
import org.alrenor.database.ClsNoticeDBController;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.utils.Utils;

public class QZNoticeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    String tag = "QZNoticeActivity";
    BxApplication app;

    protected ClsNoticeDBController dbController;
    protected QzNoticeController controller;

    /**
     * CopyOnWriteArrayList lets the executor threads and the UI thread touch the list without a
     * ConcurrentModificationException. The adapter holds this exact instance, so the list must be
     * mutated in place and never reassigned.
     */
    protected List<QzNoticeBean> notices = new CopyOnWriteArrayList<QzNoticeBean>();
    int lastIndex = -1;
    PullToRefreshListView pullListView;
    protected ListView listView;
    QZBean circle;
    private TextView emptyView;
    protected QZNoticeAdapter adapter;
    /**
     * Used twice: as the count that unlocks pull-up loading, and in onPullUpToRefresh to judge
     * whether the last page came back full.
     */
    final int pageSize = 20;
    private final int firstPage = 1;


    public QZNoticeActivity() {
    }

    // what 0: refresh finished without new data; what 1: append the notices in msg.obj
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    pullListView.onRefreshComplete();
                    break;
                case 1:
                    pullListView.onRefreshComplete();
                    if (msg.obj != null) {
                        List<QzNoticeBean> tmp = (List<QzNoticeBean>) msg.obj;
                        if (tmp != null) {
                            notices.addAll(tmp);
                        }
                    }

                    if (adapter == null) {
                        adapter = new QZNoticeAdapter(notices, QZNoticeActivity.this);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    // The mode is only widened here. Nothing in this class narrows it back after
                    // initViews sets pull-down only.
                    if (notices.size() >= pageSize) {
                        pullListView
                                .setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    break;
            }
            // This check runs for both message codes, so the empty label also follows the list
            // after a plain end of refresh.
            if (notices == null || notices.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * With isClear set, the list is emptied and the adapter told before the batch is posted as a
     * what-1 message. That path appends the batch, creates the adapter if needed and updates the
     * empty label. A null tmp only refreshes the display.
     */
    public void addNotices(final List<QzNoticeBean> tmp, final boolean isClear) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isClear) {
                    notices.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                Message msg = uiHandler.obtainMessage();
                msg.what = 1;
                msg.obj = tmp;
                uiHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Sends a what-1 message with no obj, so the handler appends nothing but still ends the
     * refresh animation and shows the empty label.
     */
    public void clearNotices() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notices.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                uiHandler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Uses code 0, which ends the refresh animation and leaves the data untouched.
     */
    public void stopRefreshing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Must run before any load, because it reads the current circle from QzManager and every load
     * uses that circle's id.
     */
    protected void initViews() {
        circle = QzManager.getInstance().getCurrentQz();
        emptyView = (TextView) findViewById(R.id.emptyView);
        pullListView = (PullToRefreshListView) findViewById(R.id.listView);
        listView = pullListView.getRefreshableView();
        listView.setOnItemClickListener(this);
        pullListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        pullListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
                    @Override
                    public void onPullDownToRefresh() {
                        loadNoticesFromServer();
                    }

                    @Override
                    public void onPullUpToRefresh() {
                        // Older notices are requested only when the list holds a non-zero exact
                        // multiple of pageSize. For example, 40 notices gives 40 % 20 = 0 and
                        // loads more, while 35 gives 15 and only stops the spinner.
                        if (notices == null || notices.size() == 0 || notices.size() % pageSize > 0) {
                            stopRefreshing();
                            return;
                        }
                        // The last notice in the list supplies the id passed to loadOlderNotices
                        // as the paging anchor.
                        loadNoticeDetail(notices.get(notices.size() - 1)
                                .getNoticeId());
                    }
                });
    }

    protected void goBack() {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The progress dialog is built on the calling UI thread. The controller request then runs on
     * the task executor with this notice id and the current circle id.
     */
    private void loadNoticeDetail(final String noticeId) {
        final BXProgressDialog dialog = app.createProgressDialog(this, getString(R.string.tip_getting_data));
        app.runOnTaskExecutor(new Runnable() {

            @Override
            public void run() {
                controller.loadOlderNotices(QZNoticeActivity.this, app, dialog, noticeId, circle.getCircleId());
            }
        });
    }

    protected void loadNoticesFromServer() {
        final BXProgressDialog dialog = app.createProgressDialog(this, getString(R.string.tip_getting_data));
        app.runOnTaskExecutor(new Runnable() {

            @Override
            public void run() {
                controller.loadNoticeList(QZNoticeActivity.this, app, dialog, circle.getCircleId(), dbController);
            }
        });
    }

    /**
     * The stored rows are posted as a what-1 message, so they are appended to whatever the list
     * already holds rather than replacing it.
     */
    protected void loadNoticesFromDb(final String orgId) {
        app.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                List<QzNoticeBean> tmp = dbController.queryNotices(orgId);
                Message msg = uiHandler.obtainMessage();
                msg.what = 1;
                msg.obj = tmp;
                uiHandler.sendMessage(msg);
            }
        });
    }

    protected void refreshNotices() {
        reloadNotices();
    }

    protected void reloadNotices() {
        // Clearing first stops the database batch from being appended onto stale rows.
        notices.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Database notices load whether or not the network is up. With a network, a server load is
        // started once the database batch has been queued.
        if (Utils.isNetworkAvailable()) {
            final String orgId = circle.getCircleId();
            app.runOnTaskExecutor(new Runnable() {
                @Override
                public void run() {
                    List<QzNoticeBean> tmp = dbController.queryNotices(orgId);
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = tmp;
                    uiHandler.sendMessage(msg);
                    // runOnUiThread queues the server load on the main thread after the what-1
                    // message already sent. The database rows are therefore appended first, and
                    // the progress dialog is created on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadNoticesFromServer();
                        }
                    });
                }
            });
        } else {
            loadNoticesFromDb(circle.getCircleId());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Positions are taken as one-based, with 0 ignored. For example, tapping position 3 opens
        // notices.get(2).
        if (pos == 0 || pos > notices.size()) {
            return;
        }

        QzNoticeBean bean = notices.get(pos - 1);

        Intent intent = new Intent(this, QzNoticeDetail.class);
        intent.putExtra("QZNotice", bean);
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The returned notice replaces its match found through QzNoticeBean's equals. A bean with
        // no match is ignored.
        if (1 == requestCode && Activity.RESULT_OK == resultCode) {
            if (null == data) {
                return;
            }

            QzNoticeBean bean = (QzNoticeBean) data.getSerializableExtra("QZNotice");
            int index = notices.indexOf(bean);
            if (-1 != index) {
                notices.set(index, bean);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
