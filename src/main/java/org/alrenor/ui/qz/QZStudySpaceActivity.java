/*
 * Lists a class's study-space courses in an XListView with pull-to-refresh and load-more,
 * requesting pages from the server by page number. The class comes from the "bean" intent extra,
 * and its id goes with each request. Each page is appended to the spaces list that the adapter
 * reads. Tapping a row opens the course detail with the class, course id and owner id.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.QZStudySpaceBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pull2listview.XListView;
import org.json.JSONException;
import org.json.JSONObject;

public class QZStudySpaceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {

    public ClazzBean clazz;
    public XListView listView;
    private TextView emptyView;
    private QzStudySpaceAdapter adapter;
    public BXProgressDialog progressDialog = null;
    /**
     * Zero-based page number sent as pageNumber. onLoadMore advances it, and onFailure rolls it
     * back.
     */
    private int page = 0;
    private List<QZStudySpaceBean> spaces = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qz_study_space);
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        initViews();
        loadSpaces();
    }

    private void initViews() {

        TextView title = (TextView) findViewById(R.id.title);

        findViewById(R.id.right_1).setVisibility(View.GONE);
        findViewById(R.id.goback).setOnClickListener(this);
        title.setText(R.string.qzstudySpace);
        title.setTextSize(18);

        this.listView = (XListView) findViewById(R.id.listview);
        this.listView.setXListViewListener(this);
        adapter = new QzStudySpaceAdapter(this, spaces);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
        emptyView = (TextView) findViewById(R.id.emptyView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are taken as one-based: position 1 opens spaces.get(0).
        QZStudySpaceBean bean = spaces.get(position - 1);
        Intent intent = new Intent(this, QZStudySpaceCourseDetailActivity.class);
        intent.putExtra("bean", clazz);
        intent.putExtra("courseId", bean.getId());
        intent.putExtra("ownerId", bean.getOwnerId());
        startActivity(intent);
    }


    @Override
    public void onRefresh() {
        // Clearing and resetting to page 0 makes the first page replace the list instead of
        // appending to it.
        spaces.clear();
        adapter.notifyDataSetChanged();
        page = 0;
        loadSpaces();
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request. onFailure steps it back, so page 2 failing
        // returns it to 1 and the next load-more asks for 2 again.
        page += 1;
        loadSpaces();
    }

    /**
     * Stops both the pull-down and load-more indicators, whichever was active, and sets the
     * refresh time label.
     */
    private void stopListRefresh() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }

    private void loadSpaces() {
        // A new dialog is created for every load; the field keeps only the latest one.
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("pageNumber", page + "");

        AsyncHttpHelper.getCourses(new BxTextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                stopListRefresh();
                progressDialog.cancel();
                try {
                    JSONObject jo = new JSONObject(responseString);
                    String content = jo.getString("content");
                    // The content field holds a JSON array string, which Gson turns into beans
                    // that are appended to the list.
                    List<QZStudySpaceBean> list = new Gson().fromJson(content, new TypeToken<List<QZStudySpaceBean>>() {
                    }.getType());
                    for (QZStudySpaceBean bean : list) {
                        spaces.add(bean);
                    }
                    // Counts the whole list rather than the latest page. For example, 10 rows from
                    // page 0 enables load-more, and adding 3 more from page 1 gives 13, which
                    // keeps it enabled.
                    if (spaces.size() >= 10) {
                        listView.setPullLoadEnable(true);
                    } else {
                        listView.setPullLoadEnable(false);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Page 0 is never decremented, so the number stays non-negative.
                if (page > 0) {
                    page -= 1;
                }
                progressDialog.cancel();
                stopListRefresh();
                showErrorToast(responseString);
            }
        }, params, clazz.getClazzId());
    }
}
