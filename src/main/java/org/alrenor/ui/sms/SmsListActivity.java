/*
 * Shows the recent SMS sessions stored in a local database and keeps that list current as new
 * messages arrive. Each resume hands a load to a background task, which queries the rows and posts
 * them to a main-thread Handler. The Handler swaps the rows into smsList, binds or refreshes the
 * adapter, and toggles the progress bar, list and empty view. Live messages arrive through the
 * SmsManager registration made in onCreate and removed in onDestroy, and they reorder the list in
 * place. Tapping a row opens its detail screen, and both exits flag the unread state as changed.
 */
package org.alrenor.ui.sms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.UnreadManager;
import org.alrenor.database.SmsDBController;
import org.alrenor.model.SmsBean;
import org.alrenor.support.BaseActivity;

public class SmsListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SmsManager.SmsHandler {
    private ListView listView;
    /**
     * The adapter is built over this same instance, so every update clears, refills or edits it in
     * place rather than assigning a new list.
     */
    private List<SmsBean> smsList = new CopyOnWriteArrayList<SmsBean>();
    private RecentSmsAdapter adapter;
    private BxApplication app;
    private SmsDBController dbController;
    private String sessionId;
    private ProgressBar progressBar;
    private TextView emptyView;
    private View deleteLayout;

    @SuppressWarnings("unchecked")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    smsList.clear();
                    ArrayList<SmsBean> tmp = (ArrayList<SmsBean>) msg.obj;
                    if (tmp != null) {
                        smsList.addAll(tmp);
                    }
                    // falls through to refresh the adapter
                case 2:
                    if (adapter == null) {
                        adapter = new RecentSmsAdapter(SmsListActivity.this,
                                smsList);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            // Runs for every message code: progress is hidden, and exactly one of the list and the
            // empty view is shown, depending on whether smsList has rows.
            progressBar.setVisibility(View.GONE);
            if (smsList == null || smsList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smslist);
        app = BxApplication.getInstance();
        // The activity stays in the manager's handler list until onDestroy removes it, so live
        // messages reach onSmsReceived while the screen exists.
        SmsManager.getInstance().addHandler(this);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSessions();
    }

    private void initData() {
        // The starting session id is the current user's id; onNewIntent compares the "accNo" extra
        // against it.
        sessionId = getUserInfo().getData().getBxc_user().getScUserId();
        dbController = new SmsDBController(this);
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        if (null != intent) {
            // Only an intent for a different account resets the screen; the same account keeps the
            // current list and goes straight to super.
            if (!intent.getStringExtra("accNo").equals(sessionId)) {
                smsList.clear();
                if (adapter != null) {
                    adapter.setDeleteMode(false, null);
                }
                sessionId = intent.getStringExtra("accNo");
                dbController = new SmsDBController(this);
                initViews();
                loadSessions();
            }

        }
        super.onNewIntent(intent);

    }

    private void loadSessions() {
        // The database check and the query run off the UI thread; every view change from here is
        // posted back through runOnUiThread or the handler.
        app.runOnBackground(new Runnable() {
            @Override
            public void run() {
                if (!dbController.isEmpty()) {
                    loadSmsFromDb();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    private void initViews() {
        deleteLayout = findViewById(R.id.delRl);
        emptyView = (TextView) findViewById(R.id.emptyView);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.bar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                goBack();
                break;
            default:
                break;
        }
    }

    private void goBack() {
        UnreadManager.getInstance().setUnreadStateChanged(true);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (smsList != null && position < smsList.size() && position >= 0) {
            SmsBean sms = smsList.get(position);
            Intent intent = new Intent(this, SmsDetailsActivity.class);
            intent.putExtra("sms", sms);
            startActivity(intent);
        }
    }

    private void loadSmsFromDb() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        });

        ArrayList<SmsBean> tmp = dbController.getRecentSessions();
        Message msg = handler.obtainMessage();
        if (tmp.size() > 0) {
            int unReadCnt = 0;
            // Unread counts are summed over all sessions. For example, sessions with 2, 0 and 3
            // unread report 5 under "UNREAD_BXSMS"; a total of 0 leaves the stored count
            // untouched.
            for (SmsBean sms : tmp) {
                unReadCnt += sms.unReadCnt;
            }
            if (unReadCnt > 0) {
                UnreadManager.getInstance().setUnreadCount(this,
                        "UNREAD_BXSMS", unReadCnt);
            }
            msg.what = 1;
            msg.obj = tmp;
        } else {
            // Code 0 matches no case in the handler, so smsList keeps its old rows and only
            // visibility is updated.
            msg.what = 0;
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onSmsReceived(String receiverAccNo, final SmsBean sms) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // indexOf matches by SmsBean.equals, so an incoming message equal to an existing
                // entry replaces that entry instead of adding a row.
                int loc = smsList.indexOf(sms);
                if (-1 == loc) {
                    sms.unReadCnt = 1;
                    smsList.add(0, sms);
                } else {
                    // An existing entry's count carries over plus one, and then it is swapped with
                    // position 0. With [A, B, C] and a match on C the result is [C', B, A], so the
                    // old top entry takes the vacated slot.
                    sms.unReadCnt = smsList.get(loc).unReadCnt + 1;
                    smsList.set(loc, sms);
                    if (loc != 0) {
                        Collections.swap(smsList, 0, loc);
                    }
                }
                handler.sendEmptyMessage(2);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters before teardown, so notifyHandlers no longer calls into a destroyed
        // activity.
        SmsManager.getInstance().removeHandler(this);
        super.onDestroy();
    }

}
