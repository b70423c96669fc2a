/*
 * Shows a teacher's paged homework list for one class, which can be filtered by subject,
 * evaluation status and publisher through a three-tab drop-down menu. onCreate reads the class
 * bean, builds the menu and the list, and then loads the subject names and the first page. A
 * filter pick, a pull-down, a handled screen result or the refresh broadcast each reset pageIndex
 * to 0, clear homeworkList and call loadHomeworkList. A pull-up only raises pageIndex, so the next
 * page is appended. homeworkList is shared by reference with HomeworkTeacherAdapter, so the
 * adapter sees every clear and append once it is notified.
 */
package org.alrenor.ui.school.homework2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.yyydjk.library.DropDownMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.Homework;
import org.alrenor.model.HomeworkBean;
import org.alrenor.model.server.SubjectData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.mobile.MobileBoxiao;
import org.alrenor.utils.LogUtils;

public class HomeworkTeacherActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = HomeworkTeacherActivity.class.getSimpleName();
    private LinearLayout backLayout;
    private Activity activity;
    private TextView titleView;
    private ImageView publishButton;
    private ImageView statisticsButton;
    private ClazzBean clazz;
    private PullToRefreshListView homeworkListView;
    private ListView listView;
    private TextView emptyView;
    private HomeworkTeacherAdapter adapter;
    private BXProgressDialog subjectLoadingDialog;

    /**
     * Zero-based page number sent as pageNumber. A pull-up increments it, and every full reload
     * sets it back to 0.
     */
    private int pageIndex = 0;
    private List<HomeworkBean> homeworkList = new ArrayList<HomeworkBean>();
    /**
     * These filter values go with every list request. They stay null until their tab is first
     * used. After that, picking a tab's first entry sets the value to an empty string.
     */
    private String subjectId;
    private String publisherId;
    private String evaluatedStatus;
    private BXProgressDialog listLoadingDialog;
    private HomeworkTeacherReceiver refreshReceiver;
    private DropDownMenu dropDownMenu;
    /**
     * Tab titles follow the order of dropDownViews: subject, status, publisher. A tab shows its
     * title again when its first entry is picked.
     */
    private String[] tabTitles = { "学科", "批复状态", "发布人" };
    /**
     * Holds only the first entry until loadSubjects replaces it with that entry plus one name per
     * loaded subject.
     */
    private String[] subjectNames = { "全部" };
    private String[] statusNames = { "全部", "未批复", "已批复" };
    private String[] publisherNames = { "全部", "自己" };
    private ListView subjectListView;
    private ListView statusListView;
    private ListView publisherListView;
    private GirdDropDownAdapter subjectAdapter;
    private GirdDropDownAdapter statusAdapter;
    private GirdDropDownAdapter publisherAdapter;
    private List<View> dropDownViews = new ArrayList<View>();
    /**
     * Subjects in server order. subjects.get(i) matches subjectNames[i + 1], and the subject
     * listener relies on that.
     */
    private List<SubjectData> subjects = new ArrayList<SubjectData>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_teacher);
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        // Order matters: views are found before the drop-down setup uses dropDownMenu, and
        // setListeners needs the list views created in initDropDownMenu.
        findViews();
        initDropDownMenu();
        initTitleBar();
        setListeners();
        registerRefreshReceiver();
        initData();

    }

    private void findViews() {
        activity = this;
        backLayout = (LinearLayout) findViewById(R.id.goback);
        titleView = (TextView) findViewById(R.id.title);
        publishButton = (ImageView) findViewById(R.id.right_1);
        statisticsButton = (ImageView) findViewById(R.id.right_2);
        dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
    }

    /**
     * Builds one ListView per tab, in the same order as tabTitles, and hands them to the drop-down
     * menu along with the inflated list content. The pull-to-refresh list starts in pull-down-only
     * mode, and pull-up is turned on only after a page of at least ten items arrives.
     */
    private void initDropDownMenu() {
        subjectListView = new ListView(this);
        subjectAdapter = new GirdDropDownAdapter(this, Arrays.asList(subjectNames));
        subjectListView.setDividerHeight(0);
        subjectListView.setAdapter(subjectAdapter);

        statusListView = new ListView(this);
        statusAdapter = new GirdDropDownAdapter(this, Arrays.asList(statusNames));
        statusListView.setDividerHeight(0);
        statusListView.setAdapter(statusAdapter);

        publisherListView = new ListView(this);
        publisherAdapter = new GirdDropDownAdapter(this, Arrays.asList(publisherNames));
        publisherListView.setDividerHeight(0);
        publisherListView.setAdapter(publisherAdapter);

        //init dropdownview
        dropDownViews.add(subjectListView);
        dropDownViews.add(statusListView);
        dropDownViews.add(publisherListView);

        //init contentview
        View rloTeacherView = LayoutInflater.from(activity).inflate(R.layout.homework_teacher_listview, null);
        homeworkListView = (PullToRefreshListView) rloTeacherView.findViewById(R.id.homework_teacher_list);
        listView = homeworkListView.getRefreshableView();
        // The adapter gets homeworkList itself, not a copy, so later clear and addAll calls here
        // change what it shows.
        adapter = new HomeworkTeacherAdapter(this, homeworkList, clazz);
        listView.setAdapter(adapter);
        homeworkListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

        emptyView = (TextView) rloTeacherView.findViewById(R.id.emptyView);
        dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), dropDownViews, rloTeacherView);
    }

    private void initTitleBar() {
        titleView.setText(R.string.homework);
        titleView.setTextSize(18f);
        statisticsButton.setImageResource(R.drawable.homework_statistics);
        publishButton.setImageResource(R.drawable.homework_publish);
    }

    private void setListeners() {
        backLayout.setOnClickListener(this);
        publishButton.setOnClickListener(this);
        statisticsButton.setOnClickListener(this);
        subjectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                subjectAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[0] : subjectNames[position]);
                dropDownMenu.closeMenu();
                // Position 0 clears the filter. Position p maps to subjects.get(p - 1); for
                // example, picking the third row (position 2) sends the id of the second loaded
                // subject.
                subjectId = position == 0 ? "" : subjects.get(position-1).subjectId;
                pageIndex = 0;
                homeworkList.clear();
                loadHomeworkList();
            }
        });
        statusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                statusAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[1] : statusNames[position]);
                dropDownMenu.closeMenu();
                // Position 1 sends "0" and position 2 sends "1", so the value sent is the list
                // position minus one. Position 0 sends an empty string.
                evaluatedStatus = position == 0 ? "" : String.valueOf(position-1);
                pageIndex = 0;
                homeworkList.clear();
                loadHomeworkList();
            }
        });
        publisherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                publisherAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[2] : publisherNames[position]);
                dropDownMenu.closeMenu();
                // Picking the second entry filters on the class bean's user id, and the first
                // entry clears the filter.
                publisherId = position == 0 ? "" : clazz.getUserId();
                pageIndex = 0;
                homeworkList.clear();
                loadHomeworkList();
            }
        });
        homeworkListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override public void onPullDownToRefresh() {
                homeworkList.clear();
                pageIndex = 0;
                loadHomeworkList();
            }

            // Keeps the loaded items and asks for the next page, which loadHomeworkList appends.
            @Override public void onPullUpToRefresh() {
                pageIndex++;
                loadHomeworkList();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeworkBean item = (HomeworkBean) parent.getItemAtPosition(position);
                Intent intent = new Intent(activity, HomeworkDetailActivity.class);
                intent.putExtra("bean", clazz);
                intent.putExtra("homeworkId", item.getId());
                // Request code 513 pairs with result code 514 in onActivityResult, which then
                // reloads from the first page.
                activity.startActivityForResult(intent, 513);
            }
        });
    }

    /**
     * Any broadcast with this action reloads the list from page 0. The receiver is unregistered in
     * onDestroy, so each registration here is paired with that call.
     */
    private void registerRefreshReceiver() {
        refreshReceiver = new HomeworkTeacherReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh_homework_teacher_list");
        registerReceiver(refreshReceiver, intentFilter);
    }

    private void initData() {
        // Both requests run at the same time, each with its own progress dialog. Until the
        // subjects arrive, the subject tab lists only its first entry.
        loadSubjects();
        loadHomeworkList();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_1:
                goPublish();
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.right_2:
                openStatistics();
                break;
            default:
                break;
        }
    }

    private void goPublish() {
        Intent intent = new Intent(this, HomeworkPublishActivity.class);
        intent.putExtra("bean", clazz);
        startActivityForResult(intent, 511);
    }

    /**
     * Each handled pair reloads from the first page: 511/512 after publishing, 513/514 from the
     * detail screen, and 574/578 from online evaluation. Online evaluation is started by the
     * adapter, and it reloads only when the returned isHasEvaluated extra is true. Any other code
     * pair leaves the list as it is.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 511 && resultCode == 512) {
            pageIndex = 0;
            homeworkList.clear();
            loadHomeworkList();
        } else if (requestCode == 513 && resultCode == 514) {
            pageIndex = 0;
            homeworkList.clear();
            loadHomeworkList();
        } else if (requestCode == 574 && resultCode == 578) {
            boolean isHasEvaluated = data.getBooleanExtra("isHasEvaluated", false);
            if (isHasEvaluated) {
                pageIndex = 0;
                homeworkList.clear();
                loadHomeworkList();
            }
        }
    }

    private void openStatistics() {
        // The statistics page URL is the user's space host followed by a fixed path that contains
        // the class id. It is passed to MobileBoxiao under the tradeInterface extra.
        String url = BxApplication.getInstance().userInfo.getData().getBxc_user().getBxcSpaceHost() + "bxc-space-homework/phonepage/homework/" + clazz.getClazzId() + "/statPage";
        Intent i = new Intent(this, MobileBoxiao.class);
        i.putExtra("title", "");
        i.putExtra("tradeInterface", url);
        startActivity(i);
    }

    /**
     * Fetches the class's subjects. When the list is non-empty, it rebuilds subjectNames as the
     * fixed first entry plus one name per subject and gives the subject ListView a new adapter. A
     * null or empty response keeps the one-entry menu.
     */
    private void loadSubjects() {
        subjectLoadingDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        subjectLoadingDialog.setCanceledOnTouchOutside(false);
        subjectLoadingDialog.show();

        RequestParams params = new RequestParams();
        AsyncHttpHelper.getHomeworkSubjects(new BxTextHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                subjectLoadingDialog.cancel();
                Gson gson = new Gson();
                List<SubjectData> list = gson.fromJson(response, new TypeToken<List<SubjectData>>() {
                }.getType());
                if (list != null && list.size() > 0) {
                    subjectNames = new String[list.size() + 1];
                    subjectNames[0] = "全部";
                    for (int i = 0; i < list.size(); i++) {
                        subjectNames[i + 1] = list.get(i).subjectName;
                    }
                    // The old adapter was built over the previous array, so a new one is needed to
                    // show the new names.
                    subjectAdapter = new GirdDropDownAdapter(getContext(), Arrays.asList(subjectNames));
                    subjectListView.setDividerHeight(0);
                    subjectListView.setAdapter(subjectAdapter);
                    // Kept in the same order as the names, so index i here lines up with
                    // subjectNames[i + 1].
                    subjects.addAll(list);
                }

            }

            @Override public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                subjectLoadingDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazz.getClazzId());
    }

    /**
     * Requests the page in pageIndex with the current filters and, on success, appends its items
     * to homeworkList. The count in the response decides both the title text and whether the list
     * or the empty view is shown.
     */
    private void loadHomeworkList() {
        // Callers may just have emptied homeworkList; the list view must know before its next layout.
        adapter.notifyDataSetChanged();
        listLoadingDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        listLoadingDialog.setCanceledOnTouchOutside(false);
        listLoadingDialog.show();

        RequestParams params = new RequestParams();
        params.put("pageNumber", String.valueOf(pageIndex));
        params.put("subjectId", subjectId);
        params.put("publisherId", publisherId);
        params.put("evaluatedStatus", evaluatedStatus);

        AsyncHttpHelper.getHomeworks(new BxTextHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog and the refresh indicator are closed before parsing, so a parse error
                // caught below does not leave them showing.
                listLoadingDialog.cancel();
                homeworkListView.onRefreshComplete();
                try {
                    Gson gson = new Gson();
                    Homework homework = gson.fromJson(response, new TypeToken<Homework>() {
                    }.getType());
                    if (homework != null) {
                        int count = homework.getCount();
                        if (count == 0) {
                            titleView.setText(R.string.homework);
                        } else {
                            // For a count of 23 the title reads the homework string followed by "
                            // (23)". A count of 0 shows the bare string.
                            titleView.setText(getString(R.string.homework) + " (" + count + ")");
                        }
                        if (count == 0) {
                            homeworkListView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            homeworkListView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            List<HomeworkBean> homeworkBeanList = homework.getData();
                            // Pull-up paging is offered only when this page had at least ten
                            // items. Ten items enable both directions, while seven leave pull-down
                            // only, so a short page ends paging.
                            if (homeworkBeanList != null && homeworkBeanList.size() >= 10) {
                                homeworkListView.setMode(PullToRefreshBase.Mode.BOTH);
                            } else {
                                homeworkListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                            }
                            homeworkList.addAll(homeworkBeanList);
                            adapter.notifyDataSetChanged();
                        }
                    } else {//first page is null
                        // A null body on a later page keeps the items already shown.
                        if (pageIndex == 0) {
                            homeworkListView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    // Parse errors are only logged, and the list keeps whatever it already held.
                    LogUtils.debug(TAG, Log.getStackTraceString(e));
                }
            }

            @Override public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                listLoadingDialog.cancel();
                homeworkListView.onRefreshComplete();
                // Any failure, even while paging, hides the list and shows the empty view.
                homeworkListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                showErrorToast(response);
            }
        }, params, clazz.getClazzId());
    }

    /**
     * Being an inner class lets the receiver reset this activity's paging state and list directly.
     */
    private class HomeworkTeacherReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("refresh_homework_teacher_list".equals(action)) {
                homeworkList.clear();
                pageIndex = 0;
                loadHomeworkList();
            }
        }
    }
}
