/*
 * Shows a paged, pull-to-refresh list of the works marked excellent for one homework of a class,
 * both taken from the starting intent. loadWorks requests the page held in pageNumber and appends
 * the parsed entries to works, which backs the adapter. onRefresh empties works and reloads page
 * 0, and onLoadMore asks for the next page. Tapping an entry opens its detail screen with the
 * entry's id and the class.
 */
package org.alrenor.ui.school.homework2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.server.ExcellentData2;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pull2listview.XListView;

public class ExcellentWorkStuActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
    @InjectView(R.id.goback)
    LinearLayout goback;
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.emptyView)
    TextView emptyView;
    @InjectView(R.id.listview)
    XListView listview;
    ClazzBean clazz;
    String homeworkId;
    ExcellentWorkStuAdapter adapter;
    /**
     * The page number sent to the server. It is 0 at the start and after a refresh, and each
     * load-more adds one.
     */
    private int pageNumber = 0;

    /**
     * Shared with the adapter, so it is changed in place and the adapter is notified, never
     * replaced.
     */
    List<ExcellentData2> works = new ArrayList<ExcellentData2>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.excellentwork_stu);
        ButterKnife.inject(this);
        initViews();
        // initViews must run first, because it reads clazz and homeworkId, which loadWorks sends.
        loadWorks();
    }

    void initViews() {
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        homeworkId = getIntent().getStringExtra("homeworkId");
        adapter = new ExcellentWorkStuAdapter(this, works);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        listview.setXListViewListener(this);
        goback.setOnClickListener(this);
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

    private void loadWorks() {
        final BXProgressDialog bar = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        bar.show();
        RequestParams params = new RequestParams();
        // Sent as a string, for example "2" for the third page.
        params.put("pageNumber", "" + pageNumber);
        AsyncHttpHelper.getHomeworkExcellentUsers(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                super.onSuccess(i, headers, s);
                // Ends any refresh or load-more animation before the list changes.
                finishRefresh();
                bar.cancel();
                List<ExcellentData2> list = new Gson().fromJson(s,
                        new TypeToken<List<ExcellentData2>>() {
                        }.getType());
                // The count in the title is the number of entries on this page, not the total
                // loaded so far.
                title.setText("优秀作业("+list.size()+")");
                // Entries are appended, not replaced, so each later page extends the list.
                for (ExcellentData2 b : list) {
                    works.add(b);
                }
                // Load more is offered only once more than ten works are loaded in total. With
                // exactly ten it stays off.
                if (works.size() > 10) {
                    listview.setPullLoadEnable(true);
                } else {
                    listview.setPullLoadEnable(false);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                bar.cancel();
                finishRefresh();
                showErrorToast(s);
            }
        }, params, clazz.getClazzId(), homeworkId);
    }

    @Override
    public void onRefresh() {
        // Clearing the list and notifying the adapter first empties the screen while page 0 loads.
        works.clear();
        adapter.notifyDataSetChanged();
        pageNumber = 0;
        loadWorks();
    }

    @Override
    public void onLoadMore() {
        pageNumber++;
        loadWorks();
    }

    private void finishRefresh() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime("刚刚");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ExcellentWorkDetailActivity.class);
        // The list's header occupies position 0.
        intent.putExtra("homeworkExcellentId", works.get(position - 1).homeworkExcellentId);
        intent.putExtra("bean", clazz);
        startActivityForResult(intent, 20);
    }

}
