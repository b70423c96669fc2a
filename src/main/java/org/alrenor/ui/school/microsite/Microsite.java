/*
 * Shows the user's subscribed microsites from a local cache table and refreshes that cache from
 * the server. Opening the screen redisplays the cache and fetches only when the cache is empty,
 * and a microsite push only redisplays it. All outcomes reach the views through the handler:
 * message 0 rebuilds the list from the cache table, 1 empties both the cache and the list, and -1
 * shows the empty view when nothing is listed. The adapter wraps the items list itself, so every
 * change is made in place and followed by notifyDataSetChanged. The push listener is added in
 * onCreate and removed in onDestroy.
 */
package org.alrenor.ui.school.microsite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.notification.CommonPushListener;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.ui.school.microsite.adapter.MicrositeAdapter;
import org.alrenor.ui.school.microsite.model.MicrositeModel;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.json.JSONException;
import org.json.JSONObject;

public class Microsite extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, CommonPushListener, XListView.IXListViewListener {

    private XListView    listView;
    private TextView emptyView;
    private TextView titleView;
    private ImageView rightIcon1, rightIcon2;
    private MicrositeAdapter adapter;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place rather than
     * reassigned.
     */
    private List<MicrositeModel> items = new ArrayList<MicrositeModel>();
    /**
     * Latest snapshot read from the cache table; it is replaced on every message 0.
     */
    private List<MicrositeModel> cachedItems = new ArrayList<MicrositeModel>();
    /**
     * A cache holding at least this many entries turns on pull-to-load-more, and fewer turns it
     * off.
     */
    private final int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.microsite);
        initViews();
        // Microsite pushes reach onMicrositeChanged only while this screen is registered.
        BxApplication.getInstance().getSingletonManager().incrementDataController.addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        BxApplication.getInstance().getSingletonManager().incrementDataController.removeListener(this);
        super.onDestroy();
    }

    private void initViews() {
        listView = (XListView) findViewById(R.id.listview);
        emptyView = (TextView) findViewById(R.id.emptyView);
        //title
        titleView = (TextView) findViewById(R.id.title);
        rightIcon1 = (ImageView) findViewById(R.id.right_1);
        rightIcon2 = (ImageView) findViewById(R.id.right_2);
        rightIcon1.setImageResource(R.drawable.icon_add);
        rightIcon2.setVisibility(View.GONE);
        titleView.setText(R.string.microsite_user_list);

        listView = (XListView) findViewById(R.id.listview);
        listView.setXListViewListener(this);
        // Load-more starts off, and message 0 enables it once the cache reaches pageSize.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setOnItemClickListener(this);
        adapter = new MicrositeAdapter(this, this.items);
        listView.setAdapter(adapter);

        // The message is queued and handled after initViews returns, so the cached list is shown
        // even when a fetch starts just below.
        handler.sendEmptyMessage(0);
        // The cache is read here only to decide whether a network fetch is needed.
        List<MicrositeModel> result = BxApplication.getInstance().getSingletonManager().micrositePushTable.getAll();
        if (result == null || result.size() == 0) {
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_1:
                Intent intent = new Intent(this, MicrositeSearch.class);
                // The detail screen uses the same request code 20, so a result of 15 from either
                // screen triggers a reload.
                startActivityForResult(intent, 20);
                break;
            case R.id.goback:
                finish();
                break;
            default:
                break;
        }


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the list has a header row, so positions are shifted by one
        MicrositeModel model = this.items.get(position - 1);
        // A positive status is reset to 0 in the cache table before the detail screen opens.
        if (model.getStatus() > 0) {
            BxApplication.getInstance().getSingletonManager().micrositePushTable.updateStatus(model.getSiteId(), 0);
        }
        Intent goListIntent = new Intent(this, MicrositeView.class);
        goListIntent.putExtra("model", model);
        goListIntent.putExtra("goList", true);
        startActivityForResult(goListIntent, 20);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 20 && resultCode == 15) {
            loadData();
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so messages sent from the executor are handled on the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every outcome first stops the pull-to-refresh and load-more animations.
            stopLoading();
            switch (msg.what) {
                case -1://error
                    // A failure keeps any list already shown and reveals the empty view only when
                    // there is nothing to show.
                    if (items == null || items.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 0://show cache
                    // The adapter's list is rebuilt from the table. With 20 cached rows load-more
                    // is enabled below, and with 19 it is disabled.
                    items.clear();
                    cachedItems = BxApplication.getInstance().getSingletonManager().micrositePushTable.getAll();
                    if (cachedItems.size() > 0) {
                        for (MicrositeModel m : cachedItems) {
                            items.add(m);
                        }

                        emptyView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty read still clears the table, so the cache and the list are both
                        // empty.
                        BxApplication.getInstance().getSingletonManager().micrositePushTable.clearAll();
                        items.clear();
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    if (cachedItems.size() < pageSize) {
                        // 数据小于pageSize，说明全部加载完了
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                    break;
                case 1://clear
                    // The server reported success with null data or an empty array, so the cache
                    // and the list are emptied.
                    BxApplication.getInstance().getSingletonManager().micrositePushTable.clearAll();
                    items.clear();
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.VISIBLE);
                    break;
            }
        }

    };


    /**
     * The other push kinds need no action on this screen.
     */
    @Override
    public void onSystemMessage() {

    }

    @Override
    public void onHtmlPush() {

    }

    @Override
    public void onContactsChanged() {

    }

    @Override
    public void onMicrositeChanged() {
        // A microsite push only redisplays the cache; it does not fetch.
        handler.sendEmptyMessage(0);
    }


    @Override
    public void onRefresh() {

        // A pull-down always fetches from the server, unlike the cache-empty check in initViews.
        loadData();
    }

    @Override
    public void onLoadMore() {

    }

    private void stopLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();

    }

    /**
     * Fetches on the task executor. A true status with a non-empty array saves that array to the
     * cache, then sends 0. Null data or an empty array sends 1. A missing or false status, or
     * unparsable JSON, sends -1.
     */
    private void loadData() {
        BxApplication.getInstance().runOnTaskExecutor(
                new Runnable() {

                    @Override
                    public void run() {

                        // The network call runs on the executor thread, and its results reach the
                        // views only through handler messages.
                        String result = BxApplication.getInstance().getControllerNet().getSubscribedMicrosites();
                        try {
                            JSONObject result_jso = new JSONObject(result);
                            if (result_jso.has("status")
                                    && result_jso.getBoolean("status")) {
                                if (result_jso.isNull("data")) {
                                    handler.sendEmptyMessage(1);
                                } else {
                                    List<MicrositeModel> data2 = JsonTools
                                            .jsonToMicrositeModel(result_jso
                                                    .getJSONArray("data")
                                                    .toString());
                                    // A null result from JsonTools is treated as a failure and
                                    // sends -1, while an empty list clears the cache with 1.
                                    if (data2 != null && data2.size() > 0) {
                                        // The fetched list replaces the table contents before
                                        // message 0 reads them back for display.
                                        BxApplication.getInstance()
                                                .getSingletonManager().micrositePushTable.replaceAll(data2);
                                        Message msg = new Message();
                                        msg.what = 0;
                                        handler.sendMessage(msg);

                                    } else {
                                        handler.sendEmptyMessage(data2 == null ? -1 : 1);
                                    }

                                }

                            } else {
                                handler.sendEmptyMessage(-1);
                                // The error dialog call is made from the executor thread, after -1
                                // has already been queued.
                                ErrorMessageManager
                                        .handleErrorWithDialog(
                                                Microsite.this,
                                                result_jso);
                            }
                        } catch (JSONException e) {
                            // Unparsable text, a status that is not a boolean, or data that is not
                            // an array all end here as -1.
                            handler.sendEmptyMessage(-1);
                            e.printStackTrace();
                        }

                    }

                });

    }

}
