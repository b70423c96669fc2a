/*
 * Shows a paged list of class spaces the user may apply to join, filtered by the text in keyWord.
 * pageIndex is the shared paging cursor: loadData, pull-down and search set it to 0, pull-up
 * increments it, and a failed request steps it back when it is above 0. requestSpaceList sends it
 * as pageNumber, and showSpaces then replaces or extends spaceBeans, the list the adapter reads.
 * Pull-up is switched on only after a full page arrives. Tapping a row opens SpaceDetailActivity
 * with that space's clazzId.
 */
package org.alrenor.ui.qz.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import org.alrenor.model.Space;
import org.alrenor.model.SpaceBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.ClearEditText;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;

public class ApplyClassSpaceActivity extends BaseActivity implements
        View.OnClickListener {

    @InjectView(R.id.goback)
    LinearLayout goback;
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.img_search)
    ImageView search;
    @InjectView(R.id.keyWord)
    ClearEditText keyWord;
    @InjectView(R.id.space_pulllistview)
    PullToRefreshListView spacePullListView;
    @InjectView(R.id.emptyView)
    TextView emptyView;

    private ListView listView;
    /**
     * Zero-based page of the latest request; showSpaces reads it to choose between replacing and
     * appending rows.
     */
    private int pageIndex;
    /**
     * Backing list shared by reference with the adapter, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private List<SpaceBean> spaceBeans = new ArrayList<SpaceBean>();
    private Context context;
    private ApplyClassSpaceAdapter adapter;
    private BXProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_space);
        // Views must be bound before initViews and initListeners touch them, and loadData needs
        // keyWord and the adapter in place.
        injectViews();
        initViews();
        initListeners();
        loadData();
    }

    private void injectViews() {
        ButterKnife.inject(this);
    }

    private void initViews() {
        context = this;
        title.setText(R.string.apply_space);
        title.setTextSize(18);

        // Starts with pull-down only; showSpaces enables pull-up once a page of ten or more items
        // arrives.
        spacePullListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        listView = spacePullListView.getRefreshableView();

        adapter = new ApplyClassSpaceAdapter(this, spaceBeans);
        listView.setAdapter(adapter);
    }

    private void initListeners() {
        goback.setOnClickListener(this);
        search.setOnClickListener(this);

        spacePullListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

                    @Override
                    public void onPullDownToRefresh() {
                        // Clears the rows before the request, so the list stays empty while page 0
                        // reloads.
                        pageIndex = 0;
                        spaceBeans.clear();
                        adapter.notifyDataSetChanged();
                        requestSpaceList();
                    }

                    @Override
                    public void onPullUpToRefresh() {
                        // Advances before the request; onFailure undoes this step so the same page
                        // can be retried.
                        pageIndex++;
                        requestSpaceList();
                    }
                });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                SpaceBean sb = (SpaceBean) parent.getItemAtPosition(position);
                Intent intent = new Intent(context, SpaceDetailActivity.class);
                intent.putExtra("clazzId", sb.getClazzId());
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        // 获取可申请加入的班级空间
        pageIndex = 0;
        spaceBeans.clear();
        requestSpaceList();
    }

    private void requestSpaceList() {
        // Each call creates and shows a new dialog held in this field, and the response callbacks
        // cancel whichever dialog the field holds at that time.
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        // The current search text goes out with every page, so paging stays within the same
        // filter.
        params.put("clazzName", keyWord.getText());
        params.put("pageNumber", "" + pageIndex);
        AsyncHttpHelper.getAllowJoinSpaces(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();
                spacePullListView.onRefreshComplete();
                // Gson returns null for a null body, which showSpaces treats as a reply with no
                // data.
                Space space = new Gson().fromJson(responseString, new TypeToken<Space>() {
                }.getType());
                showSpaces(space);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Only a page above 0 is rolled back, so a failed first page stays at 0 instead of
                // going negative. Example: pull-up moves the page from 2 to 3, the request fails,
                // and pageIndex returns to 2.
                if (pageIndex > 0) {
                    pageIndex--;
                }
                progressDialog.cancel();
                spacePullListView.onRefreshComplete();
                showErrorToast(responseString);
            }

        }, params);
    }

    /**
     * The list is visible only when the reply has at least one space. On the first page a null
     * reply, null data or an empty list hides it and shows emptyView; on a later page they leave
     * the list as it is.
     */
    private void showSpaces(Space space) {
        if (space == null) {
            if (pageIndex == 0) {
                spacePullListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            List<SpaceBean> list = space.getData();
            if (list != null && list.size() != 0) {
                spacePullListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                // Ten or more items count as a full page, so pull-up is enabled to ask for the
                // next one. Example: a first page of 10 sets BOTH; a later page of 4 is appended
                // for 14 rows and switches pull-up off.
                if (list.size() >= 10) {
                    spacePullListView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    spacePullListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                }
                // The first page replaces the whole backing list; a later page is appended to it.
                if (pageIndex == 0) {
                    spaceBeans.clear();
                }
                spaceBeans.addAll(list);
                adapter.notifyDataSetChanged();
            } else if (pageIndex == 0) {
                spacePullListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_search:
                search();
                break;
            case R.id.goback:
                finish();
                break;
        }
    }

    private void search() {
        // Unlike pull-down, this keeps the old rows on screen until the reply arrives; showSpaces
        // clears them only when page 0 brings at least one item.
        pageIndex = 0;
        requestSpaceList();
    }
}
