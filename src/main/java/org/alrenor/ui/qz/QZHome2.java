/*
 * Shows one class space's home screen, using the ClazzBean passed as "bean". onCreate reads the
 * bean, wires the clicks and the "new" markers in initViews, and then sets the markers from the
 * bean's bubble status. Each section screen gets the same bean. The settings screen is opened for
 * a result so that a quit or a destroy can be passed back up to this screen's own caller.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.model.ClassSpaceStatus;
import org.alrenor.model.ClazzBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.qz.setting.SpaceSettingActivity;
import org.alrenor.ui.school.homework2.ExcellentWorkActivity;
import org.alrenor.ui.school.homework2.HomeworkStudentActivity;
import org.alrenor.ui.school.homework2.HomeworkTeacherActivity;
import org.alrenor.ui.school.hw4feedback.HWFeedbackList;

/**
 * Home screen of one class space, passed as extra "bean" (a ClazzBean). It opens the sections of
 * the space: notices, study space (courses), trends, homework, excellent work and learning
 * feedback, each marked when the space's bubbles report something new there, and the space
 * settings. Quitting or destroying the space in the settings closes this screen with result 986.
 */
public class QZHome2 extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code of the space settings, which answer 986 after a quit or a destroy.
	 */
	private static final int SETTING_REQUEST = 985;
	/**
	 * Both the settings screen's answer and this screen's own result to its caller when the space
	 * is gone.
	 */
	private static final int RESULT_SPACE_GONE = 986;

	/**
	 * Shared by every screen opened from here, which each receive it as extra "bean".
	 */
	private ClazzBean clazzBean;

	private View noticeNew;
	private View studySpaceNew;
	private View trendsNew;
	private View homeworkNew;
	private View excellentWorkNew;
	private View feedbackNew;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qz_home2);
		// The bean must be present: both initViews and showBubbles read it straight away.
		clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
		initViews();
		// Runs after initViews because it sets the marker views found there.
		showBubbles();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(clazzBean.getClazzName());
		title.setTextSize(18);

		findViewById(R.id.goback).setOnClickListener(this);
		findViewById(R.id.right_1).setOnClickListener(this);
		findViewById(R.id.rlo_notice).setOnClickListener(this);
		findViewById(R.id.rlo_study_space).setOnClickListener(this);
		findViewById(R.id.rlo_trends).setOnClickListener(this);
		findViewById(R.id.rlo_homework).setOnClickListener(this);
		findViewById(R.id.rlo_excellent_work).setOnClickListener(this);
		findViewById(R.id.rlo_feedback).setOnClickListener(this);

		noticeNew = findViewById(R.id.img_notice_new);
		studySpaceNew = findViewById(R.id.img_study_space_new);
		trendsNew = findViewById(R.id.img_trends_new);
		homeworkNew = findViewById(R.id.img_homework_new);
		excellentWorkNew = findViewById(R.id.img_excellent_work_new);
		feedbackNew = findViewById(R.id.img_feedback_new);
	}

	/**
	 * Marks each section the space reports as new ("1" in its bubble).
	 */
	private void showBubbles() {
		ClassSpaceStatus bubbles = clazzBean.getBubbleList();
		if (bubbles == null) {
			// Without bubble data the markers keep the visibility set in the layout.
			return;
		}
		// The notice bubble drives the notice marker, course the study space, timeLine the trends,
		// homeworkEx the excellent work, and feedback the feedback.
		noticeNew.setVisibility(bubbles.isNotice() ? View.VISIBLE : View.GONE);
		studySpaceNew.setVisibility(bubbles.isCourse() ? View.VISIBLE : View.GONE);
		trendsNew.setVisibility(bubbles.isTimeLine() ? View.VISIBLE : View.GONE);
		homeworkNew.setVisibility(bubbles.isHomework() ? View.VISIBLE : View.GONE);
		excellentWorkNew.setVisibility(bubbles.isHomeworkEx() ? View.VISIBLE : View.GONE);
		feedbackNew.setVisibility(bubbles.isFeedback() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.right_1:
			Intent setting = new Intent(this, SpaceSettingActivity.class);
			setting.putExtra("bean", clazzBean);
			// Opened for a result so that onActivityResult can pass a quit or a destroy on.
			startActivityForResult(setting, SETTING_REQUEST);
			break;
		case R.id.rlo_notice:
			// a section once opened is no longer marked as new
			noticeNew.setVisibility(View.GONE);
			openSection(QZNotice.class);
			break;
		case R.id.rlo_study_space:
			studySpaceNew.setVisibility(View.GONE);
			openSection(QZStudySpaceActivity.class);
			break;
		case R.id.rlo_trends:
			trendsNew.setVisibility(View.GONE);
			openSection(QzTrendsActivity.class);
			break;
		case R.id.rlo_homework:
			homeworkNew.setVisibility(View.GONE);
			// Space admins and teachers manage the homework, parents and students do it.
			if ("6".equals(clazzBean.getRoleInClazz())
					|| "1".equals(clazzBean.getRoleInClazz())) {
				openSection(HomeworkTeacherActivity.class);
			} else {
				openSection(HomeworkStudentActivity.class);
			}
			break;
		case R.id.rlo_excellent_work:
			excellentWorkNew.setVisibility(View.GONE);
			openSection(ExcellentWorkActivity.class);
			break;
		case R.id.rlo_feedback:
			feedbackNew.setVisibility(View.GONE);
			openSection(HWFeedbackList.class);
			break;
		default:
			break;
		}
	}

	/**
	 * Every section gets the space as extra "bean" and is started without waiting for a result.
	 */
	private void openSection(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		intent.putExtra("bean", clazzBean);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The user left the space or destroyed it: the caller drops it from the list.
		if (requestCode == SETTING_REQUEST && resultCode == RESULT_SPACE_GONE) {
			// Passes 986 on so that the caller can remove the space.
			setResult(RESULT_SPACE_GONE);
			finish();
		}
	}
}
