/*
 * Lets the user pick one or more of their classes and copy a given homework into them. onCreate
 * reads the source class bean and homework id from the intent, then finds views, builds the
 * adapter over a shared list, wires listeners and starts fetching the class list, in that order,
 * since each step uses fields set by the one before. Row clicks toggle the row's checkbox and keep
 * selectedClazzIds in step with it. The confirm button joins those ids and posts the copy request,
 * closing the screen on success.
 */
package org.alrenor.ui.school.homework2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class CopyHomeworkActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout backView;
    private TextView titleView, confirmView;

    private ListView classListView;
    private TextView emptyView;
    private ClassSpaceAdapter classSpaceAdapter;
    /**
     * Shared with the adapter by reference; the fetch callback refills it in place and then
     * notifies, so the adapter sees new data without being rebuilt.
     */
    private List<ClazzBean> classSpaces = new ArrayList<ClazzBean>();
    /**
     * Ids in the order they were ticked; this list, not the adapter's own tick set, is what
     * submitCopy sends.
     */
    private List<String> selectedClazzIds = new ArrayList<String>();
    private BXProgressDialog progressDialog;
    private ClazzBean clazz;

    private LinearLayout copyLayout;
    private String fromHomeworkId;
    private String toClazzIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.copy_homework);

        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        fromHomeworkId = getIntent().getStringExtra("fromHomeworkId");

        findViews();
        initViews();
        initListeners();
        loadData();
    }

    private void findViews() {
        backView = (LinearLayout) findViewById(R.id.goback);

        titleView = (TextView) findViewById(R.id.title);
        confirmView = (TextView) findViewById(R.id.right_cancel);

        classListView = (ListView) findViewById(R.id.class_list);
        emptyView = (TextView) findViewById(R.id.emptyView);
        copyLayout = (LinearLayout) findViewById(R.id.llo_copy);
    }

    private void initViews() {
        titleView.setText(R.string.copy_homework);
        titleView.setTextSize(18);

        confirmView.setText(R.string.sure);
        confirmView.setVisibility(View.VISIBLE);

        classSpaceAdapter = new ClassSpaceAdapter(this, classSpaces);
        classListView.setAdapter(classSpaceAdapter);

        selectedClazzIds.clear();
    }

    private void initListeners() {
        backView.setOnClickListener(this);
        confirmView.setOnClickListener(this);

        classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view's tag is the adapter's ViewHolder, so this cast depends on
                // ClassSpaceAdapter setting it in getView.
                ClassSpaceAdapter.ViewHolder holder = (ClassSpaceAdapter.ViewHolder) view.getTag();
                ClazzBean item = (ClazzBean) parent.getItemAtPosition(position);
                String clazzId = item.getClazzId();
                // Setting the box fires the adapter's change listener, which updates the adapter's
                // own set; this branch keeps the activity's id list matching the box.
                if (holder.checkBox.isChecked()) {
                    holder.checkBox.setChecked(false);
                    selectedClazzIds.remove(clazzId);
                } else {
                    holder.checkBox.setChecked(true);
                    selectedClazzIds.add(clazzId);
                }
            }
        });
    }

    private void loadData() {
        fetchClassSpaces();
    }

    private void fetchClassSpaces() {
        // Each fetch or copy creates a new dialog in the shared progressDialog field, and the
        // callbacks cancel that dialog.
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        RequestParams params = new RequestParams();
        AsyncHttpHelper.getMySpaces(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                // copyLayout is made visible only here, after a successful load.
                copyLayout.setVisibility(View.VISIBLE);
                // The response is parsed as a JSON array of class beans. A null or empty result
                // shows the empty view instead of the list.
                List<ClazzBean> list = new Gson().fromJson(response, new TypeToken<List<ClazzBean>>() {
                }.getType());
                if (list == null || list.size() == 0) {
                    classSpaces.clear();
                    classSpaceAdapter.notifyDataSetChanged();
                    classListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    classSpaces.clear();
                    classSpaces.addAll(list);
                    classSpaceAdapter.notifyDataSetChanged();
                    classListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params);
    }

    private String buildSelectedClazzIds() {
        StringBuilder sb = new StringBuilder();
        for (String clazzId : selectedClazzIds) {
            sb.append(clazzId).append(",");
        }
        // Joins the ids with commas and drops the trailing one: ["a", "b"] becomes "a,b," and then
        // "a,b". With nothing ticked, the result is an empty string.
        return sb.toString().contains(",") ? sb.substring(0, sb.length() - 1) : sb.toString();
    }

    private void copyHomework() {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_copy_homework));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("fromHomeworkId", fromHomeworkId);
        // toClazzIds is the comma-joined string built by submitCopy, which sets it just before
        // calling here.
        params.put("toClazzIds", toClazzIds);
        // The source class id from the intent bean is passed along with the params. On success,
        // the screen shows a toast and closes.
        AsyncHttpHelper.postHomeworkReplications(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                showToast(R.string.copy_homework_success);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazz.getClazzId());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title bar's right text, labelled as the confirm action, triggers the copy.
            case R.id.right_cancel:
                submitCopy();
                break;
            case R.id.goback:
                finish();
                break;
            default:
                break;
        }
    }

    private void submitCopy() {
        toClazzIds = buildSelectedClazzIds();
        // Nothing ticked gives an empty string, so the user is prompted to choose a class and no
        // request is sent.
        if (TextUtils.isEmpty(toClazzIds)) {
            showToast(R.string.copy_homework_to_class);
        } else {
            copyHomework();
        }
    }
}
