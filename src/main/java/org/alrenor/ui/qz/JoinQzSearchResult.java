/*
 * Searches for circles by a name passed in the launching intent and lists the matches, opening a
 * details screen when one is tapped. initViews reads the name and calls search, which shows a
 * progress dialog, queries the network controller on a background thread, parses the JSON reply
 * into results and posts message 0 to the handler; failures post -1. The handler runs on the
 * thread that created the activity, cancels the dialog on every message and, only for 0, builds a
 * new adapter over results. onItemClick indexes the same results list, so it has to match what the
 * adapter shows.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.model.QZBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.fragment.QZGridViewAdapter;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONObject;

public class JoinQzSearchResult extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView = null;
    private QZGridViewAdapter adapter;
    /**
     * Replaced as a whole on success rather than appended to, so each search shows only its own
     * matches.
     */
    private List<QZBean> results = new ArrayList<QZBean>();
    private BXProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_qz_search_result);
        initViews();
    }


    /**
     * Message 0 means the search succeeded and -1 means it failed; the dialog is cancelled before
     * the switch so an error never leaves it on screen.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null)
                progressDialog.cancel();

            switch (msg.what) {
                case 0: {
                    adapter = new QZGridViewAdapter(results, JoinQzSearchResult.this);
                    listView.setAdapter(adapter);
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void initViews() {
        // The "name" extra is the search text later passed to queryCircleByName.
        String name = getIntent().getStringExtra("name");
        if (name == null)
            finish();
        ((TextView) findViewById(R.id.title)).setText(R.string.search_result);
        this.listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        search(name);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes results directly, which lines up with the rows because the adapter
        // was built from this same list in handler case 0.
        QZBean bean = results.get(position);
        Intent intent = new Intent(this, JoinQzDetails.class);
        intent.putExtra("bean", bean);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    private void search(final String name) {
        // Kept in a field so the handler can cancel it once the background work reports back.
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.show();
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                String result = mApp.getControllerNet().queryCircleByName(getApplicationContext(), name);
                try {

                    JSONObject jso = new JSONObject(result);
                    // The reply must be a JSON object with a boolean "status" and, on success, a
                    // "data" string that JsonTools turns into QZBean items; a missing key throws
                    // and ends up in the catch below.
                    if (jso.getBoolean("status")) {
                        results = JsonTools.jsonToQZList(jso.getString("data"));
                        handler.sendEmptyMessage(0);
                    } else {
                        // The handler is told first so the dialog closes, then the error object
                        // goes to ErrorMessageManager.
                        handler.sendEmptyMessage(-1);
                        ErrorMessageManager.handleError(jso);
                    }
                } catch (Exception e) {
                    // Any exception, including a reply that cannot be parsed as JSON, is logged
                    // and reported as -1 so the dialog still closes.
                    LogUtils4Exception.logException(getClass().getName(), e);
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }

}
