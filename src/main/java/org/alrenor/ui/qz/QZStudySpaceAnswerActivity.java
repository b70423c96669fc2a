/*
 * Screen for one study-space lesson. It reads the course id, class and lesson from the "courseId",
 * "bean" and "lesson" intent extras. It then sets the title and a right-hand label, finds the list
 * view, and connects only the back button, which closes the screen.
 */
package org.alrenor.ui.qz;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.QZStudySpaceBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pull2listview.XListView;

public class QZStudySpaceAnswerActivity extends BaseActivity implements View.OnClickListener {
    private String courseId;
    public ClazzBean clazz;
    public BXProgressDialog progressDialog = null;

    private int pageIndex = 0;
    private XListView listView;
    public QZStudySpaceBean.LessonBean lesson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qz_study_space_answer);
        courseId = getIntent().getStringExtra("courseId");
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        lesson = (QZStudySpaceBean.LessonBean) getIntent().getSerializableExtra("lesson");
        initViews();
    }

    private void initViews() {

        ((TextView) findViewById(R.id.title)).setText(R.string.qzstudySpace);

        // The right_cancel view is shown with a fixed label and is given no click listener here.
        TextView right_cancel = (TextView) findViewById(R.id.right_cancel);
        right_cancel.setVisibility(View.VISIBLE);
        right_cancel.setText("课节");
        findViewById(R.id.goback).setOnClickListener(this);
        this.listView = (XListView) findViewById(R.id.listview);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled, and it closes the activity.
        switch (v.getId()) {
            case R.id.goback:
                finish();
                break;
        }
    }
}
