/*
 * Shows a class's homework list, paged and narrowed by three drop-down filters: subject, submit
 * status and reply status. onCreate builds the filter lists and hands them, with the inflated
 * pull-to-refresh list, to the DropDownMenu. It then requests the subject options and the first
 * page. A filter choice, a pull-down or a matching result from a child screen resets pageNumber,
 * clears the homeworkBeans list the adapter reads and calls loadHomeworkList. That method posts
 * the page and the three filter values, then appends the returned rows. subjectOptions and
 * subjects stay offset by one, so menu position n maps to subjects entry n-1.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.yyydjk.library.DropDownMenu;

import java.lang.reflect.Type;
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

public class HomeworkStudentActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = HomeworkStudentActivity.class.getSimpleName();
    private Context context;
    private LinearLayout backLayout;
    private TextView titleView;
    private ImageView rightButton;

    private ClazzBean clazz;
    private List<HomeworkBean> homeworkBeans = new ArrayList<>();
    private PullToRefreshListView pullToRefreshListView;
    private ListView listView;
    private HomeworkStudentAdapter homeworkAdapter;
    /**
     * Zero-based page index sent with each list request. Every fresh query resets it to 0, and a
     * pull-up adds one.
     */
    private int pageNumber;

    // DropDownMenu相关
    private DropDownMenu dropDownMenu;
    private String[] tabTitles = new String[] { "学科", "提交状态", "批复状态" };
    /**
     * Holds only the catch-all entry until loadSubjects succeeds. It is then replaced by that
     * entry followed by each subject name, so index 0 is "全部" in both cases.
     */
    private String[] subjectOptions = new String[] { "全部" };
    /**
     * The menu position minus one is what gets sent, so "未提交" at position 1 sends "0" and "已提交" at
     * position 2 sends "1".
     */
    private String[] submitOptions = new String[] { "全部", "未提交", "已提交" };
    private String[] evaluateOptions = new String[] { "全部", "未批复", "已批复" };

    private List<View> popupViews = new ArrayList<>();
    private GirdDropDownAdapter subjectAdapter;
    private GirdDropDownAdapter submitStatusAdapter;
    private GirdDropDownAdapter evaluateStatusAdapter;

    private ListView subjectListView, submitListView, evaluateListView;

    /**
     * Subject records from the server, in the same order as subjectOptions[1..]. The subject
     * listener reads subjectId from here.
     */
    private List<SubjectData> subjects = new ArrayList<>();
    private BXProgressDialog subjectLoadingDialog, listLoadingDialog;

    private TextView emptyTextView;

    /**
     * Filter values put into the list request. Each stays null until the user picks an option, and
     * picking position 0 stores an empty string.
     */
    private String subjectId, submitStatus, evaluatedStatus;

    private RelativeLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_student);
        // Every request passes clazz.getClazzId() with no null check, so the "bean" extra has to
        // be present. The same object is passed on to the detail and submit screens.
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        // Views and context are set first because the next steps use them. Listeners need the
        // filter lists built in initDropDownMenu, and loading starts last.
        findViews();
        initDropDownMenu();
        initTitleBar();
        setListeners();
        loadData();
    }

    private void findViews() {
        // context is set here because initDropDownMenu uses it to get the LayoutInflater, and
        // findViews runs before it.
        context = this;
        backLayout = (LinearLayout) findViewById(R.id.goback);
        titleView = (TextView) findViewById(R.id.title);
        rightButton = (ImageView) findViewById(R.id.right_1);
        // The right title button shows the statistics icon, and onClick sends its clicks to
        // openScorePage.
        rightButton.setImageResource(R.drawable.homework_statistics);
        dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
        rootLayout = (RelativeLayout) findViewById(R.id.rlo_homework_student);
    }

    private void initDropDownMenu() {
        subjectListView = new ListView(this);
        subjectAdapter = new GirdDropDownAdapter(this, Arrays.asList(subjectOptions));
        subjectListView.setDividerHeight(0);
        subjectListView.setAdapter(subjectAdapter);

        submitListView = new ListView(this);
        submitStatusAdapter = new GirdDropDownAdapter(this, Arrays.asList(submitOptions));
        submitListView.setDividerHeight(0);
        submitListView.setAdapter(submitStatusAdapter);

        evaluateListView = new ListView(this);
        evaluateStatusAdapter = new GirdDropDownAdapter(this, Arrays.asList(evaluateOptions));
        evaluateListView.setDividerHeight(0);
        evaluateListView.setAdapter(evaluateStatusAdapter);


        // The three lists are added in the same order as tabTitles, so each tab opens its own list
        // of options.
        popupViews.add(subjectListView);
        popupViews.add(submitListView);
        popupViews.add(evaluateListView);

        LayoutInflater lif = LayoutInflater.from(context);
        // This inflated layout becomes the DropDownMenu's content. The refresh list and the empty
        // view are therefore looked up inside it, not in the activity.
        View rloStudentView = lif.inflate(R.layout.homework_student_listview, null);

        pullToRefreshListView = (PullToRefreshListView) rloStudentView.findViewById(R.id.homework_student_list);
        listView = pullToRefreshListView.getRefreshableView();
        // The adapter keeps this same homeworkBeans list, so every clear or addAll below must be
        // followed by notifyDataSetChanged.
        homeworkAdapter = new HomeworkStudentAdapter(this,  homeworkBeans, clazz);
        listView.setAdapter(homeworkAdapter);

        emptyTextView = (TextView) rloStudentView.findViewById(R.id.emptyView);
        //init dropdownview
        dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), popupViews, rloStudentView);
    }

    private void initTitleBar() {
        titleView.setText(R.string.homework);
        titleView.setTextSize(18);

    }

    private void setListeners() {
        backLayout.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh() {
                // 下拉刷新,第一次加载，重新获取
                pageNumber = 0;
                homeworkBeans.clear();
                homeworkAdapter.notifyDataSetChanged();
                loadHomeworkList();
            }

            @Override
            public void onPullUpToRefresh() {
                // Asks for the next page with the current filters. loadHomeworkList appends the
                // rows rather than replacing them.
                pageNumber++;
                loadHomeworkList();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Opens the detail screen with the class and the item's userWorkId. Request code
                // 667 is the one onActivityResult checks to reload the list.
                HomeworkBean bean = (HomeworkBean) adapterView.getItemAtPosition(i);
                Intent intent = new Intent(context, HomeworkStudentDetailActivity.class);
                intent.putExtra("bean", clazz);
                intent.putExtra("userWorkId", bean.getUserWorkId());
                startActivityForResult(intent, 667);
            }
        });
        // DropDownView相关

        subjectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                subjectAdapter.setCheckItem(position);
                // Position 0 puts the tab title back. Any other position shows the chosen subject
                // name on the tab.
                dropDownMenu.setTabText(position == 0 ? tabTitles[0] : subjectOptions[position]);
                dropDownMenu.closeMenu();
                // Position 0 clears the subject filter. For example, position 2 reads
                // subjects.get(1), which is the second subject name shown in the menu.
                subjectId = position == 0 ? "" : subjects.get(position - 1).subjectId;
                // A new filter starts a fresh query, so paging restarts and the old rows are
                // dropped before the request.
                pageNumber = 0;
                homeworkBeans.clear();
                homeworkAdapter.notifyDataSetChanged();
                // 重新刷新数据
                loadHomeworkList();
            }
        });

        submitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                submitStatusAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[1] : submitOptions[position]);
                dropDownMenu.closeMenu();
                // Position 0 clears the filter. Other positions become the index minus one, as a
                // string.
                submitStatus = position == 0 ? "" : (position - 1) + "";
                pageNumber = 0;
                homeworkBeans.clear();
                homeworkAdapter.notifyDataSetChanged();
                // 重新刷新数据
                loadHomeworkList();
            }
        });

        evaluateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                evaluateStatusAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[2] : evaluateOptions[position]);
                dropDownMenu.closeMenu();
                // Uses the same mapping as the submit filter: "未批复" sends "0" and "已批复" sends "1".
                evaluatedStatus = position == 0 ? "" : (position - 1) + "";
                pageNumber = 0;
                homeworkBeans.clear();
                homeworkAdapter.notifyDataSetChanged();
                // 重新刷新数据
                loadHomeworkList();
            }
        });

    }

    private void loadData() {
        // Both requests are sent together. Until subjects arrive, the subject menu offers only the
        // catch-all option.
        loadSubjects();
        loadHomeworkList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 663 is the request code the adapter's submit button uses, and 667 is the one the item
        // click uses. When the matching result code comes back, the list reloads from page 0 with
        // the current filters.
        if(requestCode == 663 && resultCode == 664) {
            pageNumber = 0;
            homeworkBeans.clear();
            homeworkAdapter.notifyDataSetChanged();
            loadHomeworkList();
        }else if(requestCode == 667 && resultCode == 668) {
            pageNumber = 0;
            homeworkBeans.clear();
            homeworkAdapter.notifyDataSetChanged();
            loadHomeworkList();
        }
    }

    /**
     * 在弹出的dropView展示前加载学科
     */
    private void loadSubjects() {
        // A new dialog is created on each call and cancelled in both the success and failure
        // callbacks.
        subjectLoadingDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        subjectLoadingDialog.setCanceledOnTouchOutside(false);
        subjectLoadingDialog.show();
        RequestParams params = new RequestParams();
        AsyncHttpHelper.getHomeworkSubjects(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                super.onSuccess(i, headers, s);
                subjectLoadingDialog.cancel();
                Gson gson = new Gson();
                Type type = new TypeToken<List<SubjectData>>() {}.getType();
                List<SubjectData> list = gson.fromJson(s, type);
                if(list != null && list.size() > 0) {
                    // One slot more than the subject count, so that position 0 stays the
                    // catch-all. With two subjects the array has length 3, and the names sit at 1
                    // and 2.
                    subjectOptions = new String[list.size()+1];
                    subjectOptions[0] = "全部";
                    for(int count = 0; count < list.size(); count++) {
                        subjectOptions[count+1] = list.get(count).subjectName;
                    }
                    // The old adapter is replaced, so any earlier checked mark is lost. The item
                    // listener is on subjectListView itself and keeps working.
                    subjectAdapter = new GirdDropDownAdapter(getContext(), Arrays.asList(subjectOptions));

                    subjectListView.setDividerHeight(0);
                    subjectListView.setAdapter(subjectAdapter);
                    // Filled at the same time as the names, so that position - 1 lookups in the
                    // subject listener line up with the menu.
                    subjects.addAll(list);
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                subjectLoadingDialog.cancel();
                // On failure the subject menu keeps only the catch-all option, so subjectId can
                // only be cleared.
                showErrorToast(s);
            }
        }, params, clazz.getClazzId());
    }

    private void loadHomeworkList() {
        listLoadingDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        listLoadingDialog.setCanceledOnTouchOutside(false);
        listLoadingDialog.show();
        RequestParams params = new RequestParams();
        // Filters are sent exactly as stored: null before any choice, "" for "all", otherwise the
        // mapped value.
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("subjectId", subjectId);
        params.put("publisherId", "");
        params.put("evaluatedStatus", evaluatedStatus);
        params.put("isSubmit", submitStatus);
        AsyncHttpHelper.getHomeworks(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                super.onSuccess(i, headers, s);
                listLoadingDialog.cancel();
                // Success first shows the list again and stops the refresh animation, so an
                // earlier empty or failed state does not linger.
                pullToRefreshListView.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.GONE);
                pullToRefreshListView.onRefreshComplete();
                // Any parse or binding error is only logged. The list keeps whatever rows it
                // already had.
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<Homework>() {}.getType();
                    Homework homework = gson.fromJson(s, type);
                    // A null body, or an empty data list on the first page, is handled alike: the
                    // title loses its count and the empty view replaces the list.
                    if(homework == null) {
                        //空数据展示
                        titleView.setText(R.string.homework);
                        pullToRefreshListView.setVisibility(View.GONE);
                        emptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        List<HomeworkBean> homeworkBeanList = homework.getData();
                        if(pageNumber > 0 && (homeworkBeanList == null || homeworkBeanList.size() == 0)) {
                            // A later page with no items ends paging and keeps the rows already shown.
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                        } else if(homeworkBeanList == null || homeworkBeanList.size() == 0) {
                            //空数据展示
                            titleView.setText(R.string.homework);
                            pullToRefreshListView.setVisibility(View.GONE);
                            emptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            // The title shows the server's total count, for example "(23)", not
                            // the number of rows loaded so far.
                            titleView.setText(getString(R.string.homework)+"("+homework.getCount()+")");
                            // A full page of ten or more rows turns on pull-up for the next page.
                            // For example, a page of 7 rows is taken as the last one, and only
                            // pull-down stays active.
                            if(homeworkBeanList.size() >= 10) {
                                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                            }else {
                                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                            }
                            // Pages build up here, which is why callers that start a new query
                            // clear the list first.
                            homeworkBeans.addAll(homeworkBeanList);
                            homeworkAdapter.notifyDataSetChanged();
                        }
                    }

                } catch (Exception e) {
                    LogUtils.debug(TAG, Log.getStackTraceString(e));
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                // Failure hides the list behind the empty view, whatever page was being loaded,
                // and shows the server's message.
                listLoadingDialog.cancel();
                pullToRefreshListView.onRefreshComplete();
                pullToRefreshListView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
                showErrorToast(s);
            }
        }, params, clazz.getClazzId());
    }

    @Override
    public void onBackPressed() {
        // 菜单展开时先关闭菜单
        if (dropDownMenu.isShowing()) {
            dropDownMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.right_1:// 查看统计
                openScorePage();
                break;
            case R.id.goback:
                finish();
                break;
            default:
                break;
        }
    }

    private void openScorePage() {
        // The page address is built from the user's space host plus the class id. It opens in
        // MobileBoxiao with an empty title.
        String host = BxApplication.getInstance().userInfo.getData().getBxc_user().getBxcSpaceHost();
        String url = host + "bxc-space-homework/phonepage/homework/" + clazz.getClazzId() + "/userScorePage";
        Intent intent = new Intent(this, MobileBoxiao.class);
        intent.putExtra("title", "");
        intent.putExtra("tradeInterface", url);
        startActivity(intent);
    }

}
