/*
 * Shows a class's excellent homework in a paged pull-to-refresh list, filtered by subject and by
 * scope (everyone or the current user) through a two-tab drop-down menu. onCreate injects the
 * views, sets up the title bar and menu, then requests the subject list and the first page of
 * works together. Every filter change, refresh, or return from the publish or detail screens
 * clears works, resets pageNumber to 0 and reloads; load-more only advances the page. Each
 * response appends to works and updates the count in the title.
 */
package org.alrenor.ui.school.homework2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.yyydjk.library.DropDownMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.server.ExcellentData;
import org.alrenor.model.server.SubjectData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pull2listview.XListView;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 优秀作业展示页面
 */
public class ExcellentWorkActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, XListView.IXListViewListener {
    private ViewHolder viewHolder;

    @InjectView(R.id.dropDownMenu)
    DropDownMenu mDropDownMenu;

    @InjectView(R.id.right_1)
    ImageView right_1;
    @InjectView(R.id.right_2)
    ImageView right_2;
    @InjectView(R.id.title)
    TextView title;

    private ListView subjectListView, scopeListView;

    private GirdDropDownAdapter subjectAdapter, userFilterAdapter;

    private List<View> dropDownViews = new ArrayList<View>();
    /**
     * Zero-based page sent to the server; onLoadMore advances it before loading, and every other
     * reload puts it back to 0.
     */
    private int pageNumber = 0;

    ExcellentWorkAdapter adapter;
    /**
     * Backing list of the content adapter; it is cleared and refilled in place and never
     * reassigned.
     */
    private List<ExcellentData> works = new ArrayList<ExcellentData>();
    ClazzBean clazz;

    private String[] tabTitles = {"学科", "全部"};
    /**
     * Holds only the all-subjects entry until loadSubjects replaces it with that entry followed by
     * each subject name, so index i+1 lines up with subjects.get(i).
     */
    private String[] subjectNames = {"全部"};
    private String[] scopeNames = {"全部", "自己"};

    /**
     * An empty string means no subject filter; set from the subject tab.
     */
    private String subjectId = "";//科目
    /**
     * Empty means everyone; otherwise it holds the current user's id from the class bean.
     */
    private String userId = "";

    /**
     * Null until loadSubjects succeeds; until then the subject tab has only position 0, which does
     * not read it.
     */
    private List<SubjectData> subjects;

    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.excellentwork);

        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");

        // Views must be injected before initTitleBar and initDropDownMenu touch title, the right
        // icons and mDropDownMenu.
        ButterKnife.inject(this);
        initTitleBar();
        initDropDownMenu();
        loadSubjects();
        loadExcellentWorks();
    }

    private void initTitleBar() {
        title.setText("优秀作业(0)");
        right_1.setImageResource(R.drawable.homework_publish);
        right_2.setVisibility(View.INVISIBLE);
        // Only roles "6" and "1" may publish excellent work
        if ("6".equals(clazz.getRoleInClazz()) || "1".equals(clazz.getRoleInClazz()))
            right_1.setVisibility(View.VISIBLE);
        else
            right_1.setVisibility(View.INVISIBLE);
    }

    private void initDropDownMenu() {
        subjectListView = new ListView(this);
        subjectAdapter = new GirdDropDownAdapter(this, Arrays.asList(subjectNames));
        subjectListView.setDividerHeight(0);
        subjectListView.setAdapter(subjectAdapter);

        scopeListView = new ListView(this);
        userFilterAdapter = new GirdDropDownAdapter(this, Arrays.asList(scopeNames));
        scopeListView.setDividerHeight(0);
        scopeListView.setAdapter(userFilterAdapter);

        dropDownViews.add(subjectListView);
        dropDownViews.add(scopeListView);

        subjectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // subjectAdapter is read from the field at click time, so after loadSubjects swaps
                // in a new adapter, the tick goes to the new one.
                subjectAdapter.setCheckItem(position);
                mDropDownMenu.setTabText(position == 0 ? tabTitles[0] : subjectNames[position]);
                mDropDownMenu.closeMenu();
                // Example: with subjects Math and English, the names are [all, Math, English].
                // Tapping position 2 takes subjects.get(1), English's id, and position 0 clears
                // the filter.
                subjectId = position == 0 ? "" : subjects.get(position - 1).subjectId;
                works.clear();
                adapter.notifyDataSetChanged();
                pageNumber = 0;
                loadExcellentWorks();
            }
        });

        scopeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                userFilterAdapter.setCheckItem(position);
                mDropDownMenu.setTabText(position == 0 ? tabTitles[1] : scopeNames[position]);
                mDropDownMenu.closeMenu();
                // Position 0 means everyone; position 1 restricts to the user id from the class
                // bean, which loadExcellentWorks sends as studentId or publisherId.
                userId = position == 0 ? "" : clazz.getUserId();
                works.clear();
                adapter.notifyDataSetChanged();
                pageNumber = 0;
                loadExcellentWorks();
            }
        });

        View view = LayoutInflater.from(this).inflate(R.layout.excellentwork_list, null);
        viewHolder = new ViewHolder(view);
        adapter = new ExcellentWorkAdapter(this, works);
        viewHolder.listview.setAdapter(adapter);
        viewHolder.listview.setXListViewListener(this);
        // Load-more stays off until a response brings the list to at least ten works.
        viewHolder.listview.setPullLoadEnable(false);
        viewHolder.listview.setOnItemClickListener(this);

        // The menu takes the tab titles, the two filter lists in tab order, and the inflated list
        // as its content view.
        mDropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), dropDownViews, view);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_1:
                Intent intent = new Intent(this, ExcellentWorkPublishActivity.class);
                intent.putExtra("bean", clazz);
                // Request code 103 is matched in onActivityResult, where result 107 reloads the
                // list.
                startActivityForResult(intent, 103);
                break;
            case R.id.goback:
                finish();
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 107 from the publish screen and result 21 from the detail screen (opened with
        // request code 20) both reload from the first page; any other result leaves the list as
        // is.
        if (requestCode == 103 && resultCode == 107) {
            works.clear();
            adapter.notifyDataSetChanged();
            pageNumber = 0;
            loadExcellentWorks();
        } else if (requestCode == 20 && resultCode == 21) {
            works.clear();
            adapter.notifyDataSetChanged();
            pageNumber = 0;
            loadExcellentWorks();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open filter menu and only leaves the screen when the menu is
        // closed.
        if (mDropDownMenu.isShowing()) {
            mDropDownMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }


    private void loadExcellentWorks() {
        // Each call shows its own dialog, held in a local variable, so the callback cancels the
        // right one even while loadSubjects is running at the same time.
        final BXProgressDialog bar = new BXProgressDialog(ExcellentWorkActivity.this,
                getString(R.string.tip_getting_data));
        bar.show();

        RequestParams params = new RequestParams();
        params.put("pageNumber", "" + pageNumber);
        params.put("subjectId", subjectId);
        // Role "4" filters by studentId and every other role by publisherId; an empty userId is
        // sent as is for the everyone scope.
        if ("4".equals(clazz.getRoleInClazz()))
            params.put("studentId", userId);
        else
            params.put("publisherId", userId);

        AsyncHttpHelper.getHomeworkExcellents(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          String response) {
                super.onSuccess(statusCode, headers, response);
                bar.cancel();
                stopListRefresh();
                try {
                    // The body is an object with a total count, used for the title, and a data
                    // array of works, which is appended to works.
                    JSONObject jso = new JSONObject(response);
                    int count = jso.getInt("count");
                    title.setText("优秀作业(" + count + ")");
                    String content = jso.getString("data");
                    final List<ExcellentData> list = new Gson().fromJson(content, new TypeToken<List<ExcellentData>>() {
                    }.getType());
                    for (final ExcellentData work : list) {
                        works.add(work);
                    }
                    // Compares the total held so far, not this page's size: a first page of 10
                    // enables load-more, and a first page of 9 disables it.
                    if (works.size() >= 10) {
                        viewHolder.listview.setPullLoadEnable(true);
                    } else {
                        viewHolder.listview.setPullLoadEnable(false);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                bar.cancel();
                stopListRefresh();
                showErrorToast(response);
            }
        }, params, clazz.getClazzId());
    }

    private void loadSubjects() {
        final BXProgressDialog bar = new BXProgressDialog(ExcellentWorkActivity.this,
                getString(R.string.tip_getting_data));
        bar.show();
        AsyncHttpHelper.getHomeworkSubjects(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                bar.cancel();
                // Expects a JSON array of subjects; the subject list view then gets a fresh
                // adapter over the new names.
                subjects = new Gson().fromJson(response, new TypeToken<List<SubjectData>>() {
                }.getType());
                subjectNames = new String[subjects.size() + 1];
                subjectNames[0] = "全部";
                for (int i = 0; i < subjects.size(); i++) {
                    subjectNames[i + 1] = subjects.get(i).subjectName;
                }
                subjectAdapter = new GirdDropDownAdapter(getContext(), Arrays.asList(subjectNames));
                subjectListView.setDividerHeight(0);
                subjectListView.setAdapter(subjectAdapter);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                bar.cancel();
                showErrorToast(response);
            }
        }, null, clazz.getClazzId());
    }

    @Override
    public void onRefresh() {
        works.clear();
        adapter.notifyDataSetChanged();
        pageNumber = 0;
        loadExcellentWorks();
    }

    @Override
    public void onLoadMore() {
        // Advances the page and appends the results; works is not cleared.
        ++pageNumber;
        loadExcellentWorks();
    }

    /**
     * Stops both the refresh and load-more indicators, since either one may have started the
     * request, then sets the refresh-time label.
     */
    private void stopListRefresh() {
        viewHolder.listview.stopRefresh();
        viewHolder.listview.stopLoadMore();
        viewHolder.listview
                .setRefreshTime("刚刚");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = new Intent(this, ExcellentWorkDetailActivity.class);
        // Row positions are one past their index in works, hence position - 1. Request code 20
        // lets onActivityResult reload when the detail screen returns 21.
        intent.putExtra("homeworkExcellentId", works.get(position - 1).id);
        intent.putExtra("bean", clazz);
        startActivityForResult(intent, 20);
    }
}
