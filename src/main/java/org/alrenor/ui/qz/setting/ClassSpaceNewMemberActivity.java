/*
 * Lists pending applications to join one class, the ClazzBean from the "bean" extra, under date
 * headers. loadApplicants fetches the applicants for that class id. showMembers passes them
 * through groupByDate to build one flat list of date strings and applicant beans, and that list
 * replaces items, which the adapter reads. resultChanged decides whether the back button returns
 * result 375 to the caller.
 */
package org.alrenor.ui.qz.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.SpaceNewMember;
import org.alrenor.model.SpaceNewMemberBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class ClassSpaceNewMemberActivity extends BaseActivity implements
        View.OnClickListener {
    @InjectView(R.id.goback)
    LinearLayout goback;
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.space_newmember_list)
    ListView spaceNewMemberList;
    @InjectView(R.id.emptyView)
    TextView emptyView;

    /**
     * Must be present in the intent: initViews hands it to the adapter and loadApplicants reads
     * its class id.
     */
    private ClazzBean clazz;
    private ClassSpaceNewMemberAdapter adapter;
    /**
     * Mixed list of String date headers and SpaceNewMemberBean rows, shared by reference with the
     * adapter and emptied and refilled on each successful load.
     */
    private List<Object> items = new ArrayList<Object>();
    private BXProgressDialog progressDialog;
    /**
     * Read only in onClick: when true, the back button returns result 375.
     */
    public boolean resultChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classspace_newmember);
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        injectViews();
        initViews();
        initListeners();
        loadData();
    }

    private void injectViews() {
        ButterKnife.inject(this);
    }

    private void initViews() {
        title.setText(R.string.apply_list);
        title.setTextSize(18);

        adapter = new ClassSpaceNewMemberAdapter(this, items, clazz);
        spaceNewMemberList.setAdapter(adapter);
    }

    private void initListeners() {
        goback.setOnClickListener(this);
    }

    private void loadData() {
        // 获取申请加入班级的申请人列表
        loadApplicants();
    }

    /**
     * Can be called again; each successful call replaces the whole list instead of appending to
     * it.
     */
    public void loadApplicants() {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("pageNumber", "");
        AsyncHttpHelper.getClassApplicant(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();
                SpaceNewMember spaceNewMember = new Gson().fromJson(responseString, new TypeToken<SpaceNewMember>() {
                }.getType());
                showMembers(spaceNewMember);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // A failure leaves items and the visible list unchanged and only shows the error.
                progressDialog.cancel();
                showErrorToast(responseString);
            }

        }, params, clazz.getClazzId());
    }

    private void showMembers(SpaceNewMember spaceNewMember) {
        if (spaceNewMember == null) {
            emptyView.setVisibility(View.VISIBLE);
            spaceNewMemberList.setVisibility(View.GONE);
        } else {
            List<SpaceNewMemberBean> snmList = spaceNewMember.getData();
            // groupByDate returns an empty list for null data, so a reply without data falls into
            // the empty branch below.
            List<Object> list = groupByDate(snmList);
            if (list != null && list.size() != 0) {
                emptyView.setVisibility(View.GONE);
                spaceNewMemberList.setVisibility(View.VISIBLE);
                items.clear();
                items.addAll(list);
                adapter.notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                spaceNewMemberList.setVisibility(View.GONE);
            }
        }
    }

    // Groups applicants by the date part of their create time, each group preceded by its date header.
    private List<Object> groupByDate(List<SpaceNewMemberBean> list) {
        List<Object> result = new ArrayList<Object>();
        if (list == null) {
            return result;
        }
        // LinkedHashSet keeps each distinct date once, in the order it first appears in the reply,
        // and that order fixes the order of the groups.
        Set<String> timeSet = new LinkedHashSet<String>();
        for (SpaceNewMemberBean item : list) {
            // The date is the text before the first space of the create time.
            timeSet.add(item.getCreateTime().split(" ")[0]);
        }

        Iterator<String> iterator = timeSet.iterator();
        // Worked example: create times "D1 10:00", "D2 09:00" and "D1 11:00" give dates [D1, D2]
        // and the result [D1, first, third, D2, second]. Each date pass scans the whole list, so
        // the cost is dates times items.
        while (iterator.hasNext()) {
            String time = iterator.next();
            boolean isAddHeader = false;
            for (SpaceNewMemberBean item : list) {
                // Matching uses contains, not equality, so an item goes under any date string
                // found anywhere in its create time; the header is added only before the first
                // match.
                if (item.getCreateTime().contains(time)) {
                    if (!isAddHeader) {
                        result.add(time);
                        isAddHeader = true;
                    }
                    result.add(item);
                }
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback:
                // The result is set before finish, so the caller receives 375 when this activity
                // closes.
                if (resultChanged) {
                    setResult(375);
                }
                finish();
                break;
        }
    }
}
