/*
 * Lists a class's notices page by page from the server, with pull-down to restart and pull-up for
 * the next page. pageNumber is shared state. Each reset path clears notices, sets it to 0 and
 * calls loadNotices, and the response callback clears on page 0 and appends otherwise. The notices
 * list is handed to the adapter, which reads it directly. Results from the publish and detail
 * screens trigger a reload, and onResume reloads as well.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.NoticeBean2;
import org.alrenor.model.QZBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.json.JSONException;
import org.json.JSONObject;

public class QZNotice extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    protected ListView listView;
    PullToRefreshListView refreshListView;

    protected QZNoticeAdapter2 noticeAdapter;


    private TextView emptyView;
    private ClazzBean clazzBean;
    private TextView titleView;
    private ImageButton addButton;
    private int publishRequestCode = 2;
    /**
     * Shared with noticeAdapter; being copy-on-write, it can be iterated while callbacks clear or
     * extend it.
     */
    protected List<NoticeBean2> notices = new CopyOnWriteArrayList<NoticeBean2>();
    QZBean qzBean;

    int selectedPosition = -1;
    final int PAGE_SIZE = 20;
    private final int DETAIL_REQUEST = 1;
    /**
     * Zero-based page sent to the server. A pull-up advances it before loading, and a failed load
     * rolls it back.
     */
    private int pageNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qz_notice);
        // The class must arrive in the "bean" extra; initViews and every load read it.
        clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        notices.clear();
        noticeAdapter.notifyDataSetChanged();
        pageNumber = 0;
        loadNotices();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                goBack();
                break;
            case R.id.ok: {
                Intent intent = new Intent(this, QzNoticePublish.class);
                intent.putExtra("bean", clazzBean);
                startActivityForResult(intent, publishRequestCode);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 from publishing or 300 from the detail screen both reload from page 0.
        if (1 == resultCode && publishRequestCode == requestCode) {
            notices.clear();
            pageNumber = 0;
            loadNotices();
        } else if (300 == resultCode && DETAIL_REQUEST == requestCode) {
            notices.clear();
            pageNumber = 0;
            loadNotices();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Consumes the long click without acting on it.
        return true;
    }


    protected void initViews() {
        qzBean = QzManager.getInstance().getCurrentQz();

        emptyView = (TextView) findViewById(R.id.emptyView);
        titleView = (TextView) findViewById(R.id.notice_title);
        addButton = (ImageButton) findViewById(R.id.ok);

        // Roles "3" and "4" cannot publish, so the add button is hidden while keeping its space.
        if ("3".equals(clazzBean.getRoleInClazz()) || "4".equals(clazzBean.getRoleInClazz())) {
            addButton.setVisibility(View.INVISIBLE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }

        refreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        listView = refreshListView.getRefreshableView();
        listView.setOnItemClickListener(this);

        // Starts with pull-down only; each response decides whether pull-up is offered.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        // Pull-down restarts at page 0; pull-up moves to the next page.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh() {
                notices.clear();
                noticeAdapter.notifyDataSetChanged();
                pageNumber = 0;
                loadNotices();
            }

            @Override
            public void onPullUpToRefresh() {
                pageNumber++;
                loadNotices();
            }
        });

        noticeAdapter = new QZNoticeAdapter2(notices, this, clazzBean);
        listView.setAdapter(noticeAdapter);
    }

    protected void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        // The list position is one ahead of the notices index, so position 1 opens notices.get(0).
        NoticeBean2 notice = notices.get(pos - 1);

        Intent intent = new Intent(this, QzNoticeDetail.class);
        intent.putExtra("bean", clazzBean);
        intent.putExtra("noticeId", notice.getId());
        startActivityForResult(intent, DETAIL_REQUEST);
    }

    /**
     * The callback reads pageNumber when the response arrives, not as it was when the request was
     * sent.
     */
    private void loadNotices() {
        RequestParams params = new RequestParams();
        params.put("pageNumber", pageNumber + "");
        AsyncHttpHelper.getNotices(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                refreshListView.onRefreshComplete();
                try {
                    // The list is cleared again before adding page 0; later pages are appended
                    // to what is shown, so a pull-up extends the list.
                    if (pageNumber == 0) notices.clear();
                    JSONObject jso = new JSONObject(response);
                    String content = jso.optString("content");
                    // getInt throws JSONException when totalElements is missing. The exception is
                    // only printed, leaving notices as they were after the step above.
                    int totalSize = jso.getInt("totalElements");
                    titleView.setText(getString(R.string.studyNotice) + "(" + totalSize + ")");

                    List<NoticeBean2> list = new Gson().fromJson(content, new TypeToken<List<NoticeBean2>>() {}.getType());
                    // Fewer than 10 results is treated as the last page and removes pull-up. For
                    // example, 12 results enable pull-up and 7 disable it.
                    if (list == null || list.size() < 10) {
                        refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                    } else {
                        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    if (list != null && list.size() > 0) {
                        notices.addAll(list);
                    }
                    // The empty view replaces the list only when nothing is shown at all, not when
                    // a later page comes back empty.
                    if (notices.size() == 0) {
                        refreshListView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        refreshListView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    noticeAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                // Undoes the pull-up increment so the next pull-up asks for the same page again: a
                // failed page 3 leaves pageNumber at 2.
                if (pageNumber > 0) {
                    pageNumber -= 1;
                }
                refreshListView.onRefreshComplete();
                titleView.setText(getString(R.string.studyNotice));
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }
}
