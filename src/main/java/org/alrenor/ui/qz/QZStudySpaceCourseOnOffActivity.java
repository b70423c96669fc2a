/*
 * Shows the lessons of one course as a list of checkboxes and lets the user switch each lesson's
 * status on the server. onCreate reads the course id and class bean from the launching intent,
 * builds the list, then fetches the lessons as JSON. The activity and its adapter share one
 * lessons list, so filling or clearing it and calling notifyDataSetChanged redraws the rows.
 * Toggling a checkbox posts the new status, then clears and reloads the whole list whether the
 * request succeeded or failed, so every row ends up showing the server's state.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import org.alrenor.model.QZStudySpaceBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class QZStudySpaceCourseOnOffActivity extends BaseActivity {


    private ListView listView;
    /**
     * Replaced by a fresh dialog on every request; each callback cancels whichever dialog the
     * field holds at that moment.
     */
    public BXProgressDialog progressDialog = null;

    private String courseId;
    /**
     * Must be present in the intent, because both requests pass its clazz id.
     */
    public ClazzBean clazz;

    /**
     * The same list instance the adapter reads, so changes here appear in the list after
     * notifyDataSetChanged.
     */
    List<QZStudySpaceBean.LessonBean> lessons = new ArrayList<>();
    OnOffAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qz_study_space_coures_on_off);
        courseId = getIntent().getStringExtra("courseId");
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        // Views and the adapter must exist before loading, since the response callback calls
        // adapter.notifyDataSetChanged.
        initViews();
        loadLessons();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.title)).setText("开关课节");
        findViewById(R.id.right_1).setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.listview);
        adapter = new OnOffAdapter(this, lessons);
        listView.setAdapter(adapter);
    }

    private void loadLessons() {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("courseId", courseId);
        AsyncHttpHelper.getCourseLessons(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();

                // The response is parsed as a JSON array of lessons and appended, not swapped in,
                // so any reload has to clear the list first or rows would repeat.
                List<QZStudySpaceBean.LessonBean> list = new Gson().fromJson(responseString, new TypeToken<List<QZStudySpaceBean.LessonBean>>() {
                }.getType());
                lessons.addAll(list);
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.cancel();
                showErrorToast(responseString);
            }
        }, params, clazz.getClazzId());
    }

    /**
     * Sends the status as a form POST carrying _method=PUT, addressed by the class id and the
     * lesson id; the course id is not included.
     */
    private void updateLessonStatus(String id, final String status) {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("_method", "PUT");
        params.put("status", status);
        AsyncHttpHelper.postCourseLessonStatus(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();
                // Clearing before the reload keeps the appended results from duplicating the
                // existing rows.
                lessons.clear();
                adapter.notifyDataSetChanged();
                loadLessons();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.cancel();
                showErrorToast(responseString);
                // Reloading on failure too returns a checkbox the user flipped to the state the
                // server still holds.
                lessons.clear();
                adapter.notifyDataSetChanged();
                loadLessons();
            }
        }, params, clazz.getClazzId(), id);
    }

    /**
     * Holds a reference to the activity's list rather than its own copy.
     */
    class OnOffAdapter extends BaseAdapter {
        String className = this.getClass().getName();
        private List<QZStudySpaceBean.LessonBean> lessons;

        private Context context;

        public OnOffAdapter(Context context, List<QZStudySpaceBean.LessonBean> list) {
            lessons = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list shows as an empty list instead of failing.
            return lessons == null ? 0 : lessons.size();
        }

        @Override
        public Object getItem(int position) {
            return getLesson(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View v, ViewGroup parent) {
            ViewHolder vh = null;
            // A new row view is inflated only when none is recycled; its child views are cached in
            // a ViewHolder kept in the tag.
            if (v == null) {
                vh = new ViewHolder();
                v = LayoutInflater.from(context).inflate(R.layout.qz_study_space_coures_on_off_item, null);
                vh.name = (TextView) v.findViewById(R.id.name);
                vh.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }
            final QZStudySpaceBean.LessonBean lessonBean = getLesson(pos);
            vh.name.setText(lessonBean.getLessonName());
            // a recycled view still holds the previous row's listener
            vh.checkBox.setOnCheckedChangeListener(null);
            // Status "1" shows unchecked, and every other value, including null, shows checked.
            if ("1".equals(lessonBean.getStatus()))
                vh.checkBox.setChecked(false);
            else
                vh.checkBox.setChecked(true);
            // The listener is attached only after setChecked, so setting the box from data sends
            // no request.
            vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // For example, checking a lesson whose status is "1" sends "0", and
                        // unchecking a lesson that shows checked sends "1".
                        updateLessonStatus(lessonBean.getId(), "0");
                    } else {
                        updateLessonStatus(lessonBean.getId(), "1");
                    }
                }
            });
            return v;
        }

        public QZStudySpaceBean.LessonBean getLesson(int pos) {
            // With a non-null list, a position outside its range throws IndexOutOfBoundsException.
            return null == lessons ? null : lessons.get(pos);
        }

        /**
         * Caches a row's name text and checkbox so recycled views skip repeated findViewById
         * lookups.
         */
        class ViewHolder {
            public TextView name;
            public CheckBox checkBox;
        }
    }
}
