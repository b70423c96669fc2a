/*
 * Shows one student's homework record for a class and lets the student submit it or view excellent
 * work. onCreate reads the class bean and user-work id from the launching intent, binds the views,
 * then fetches the record over HTTP; the success callback parses the JSON into userDetail and
 * showDetail picks which panels to show from the submit-required, submitted and evaluated flags.
 * The submit button opens HomeworkStudentSubmitActivity for a result, and a matching reply
 * triggers a fresh fetch and sets resultChanged, so closing this screen reports result code 668 to
 * its caller. openExcellentWork reads userDetail, so it depends on a fetch having succeeded.
 */
package org.alrenor.ui.school.homework2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.FileBean;
import org.alrenor.model.HomeworkUserDetail;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.qz.GridAdapter;
import org.alrenor.ui.qz.NoScrollListAdapter;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;

/**
 * One onClick serves the back layout, the right-hand cancel view and the submit button, told apart
 * by view id.
 */
public class HomeworkStudentDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Taken from the "bean" extra; supplies the class id for the request and is forwarded
     * unchanged to both child activities.
     */
    private ClazzBean        clazz;
    /**
     * Identifies the record being fetched and is passed as-is to the submit screen.
     */
    private String           userWorkId;

    /**
     * A new dialog is created on every fetchDetail call, and the callbacks cancel whichever one
     * this field holds at that time.
     */
    private BXProgressDialog progressDialog;

    /**
     * Null until the first successful response, and replaced by each later refetch.
     */
    private HomeworkUserDetail userDetail;

    private LinearLayout backLayout;
    private TextView titleView;
    private TextView cancelView;
    private LinearLayout detailLayout;
    private ImageView subjectImage;
    private TextView homeworkTitleView;
    private TextView suggestTimeView;
    private TextView standardView;
    private ImageView avatarImage;
    private TextView fullNameView;
    private TextView timeView;
    private TextView contentView;
    private NoScrollGridView attachGrid;
    private NoScrollListView fileList;
    private LinearLayout summaryLayout;
    private TextView summaryView;

    private LinearLayout submitLayout;
    private LinearLayout evaluateLayout;
    private TextView submitResultView;
    private TextView submitView;
    private RelativeLayout notSubmitLayout;
    private LinearLayout hasSubmitLayout;
    private TextView submitContentView;
    private NoScrollGridView submitAttachGrid;
    private NoScrollListView submitFileList;
    private TextView submitFullNameView;
    private TextView submitTimeView;
    private ImageView excellentImage;
    private TextView scoreView;
    private TextView evaluateSummaryView;
    private LinearLayout starLayout;
    private ImageView star1Image, star2Image, star3Image, star4Image, star5Image;

    /**
     * Set only in onActivityResult and read by finishWithResult to decide whether to report result
     * code 668.
     */
    private boolean resultChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_student_detail);
        // Callers must put a ClazzBean under "bean"; without it clazz stays null and fetchDetail
        // dereferences it when building the request.
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        userWorkId = getIntent().getStringExtra("userWorkId");
        // The order matters: initViews and initListeners use the fields findViews assigns, and
        // loadData runs last because its callback writes into those views.
        findViews();
        initViews();
        initListeners();
        loadData();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.goback);
        titleView = (TextView) findViewById(R.id.title);
        cancelView = (TextView) findViewById(R.id.right_cancel);

        subjectImage = (ImageView) findViewById(R.id.subject_img);
        homeworkTitleView = (TextView) findViewById(R.id.homework_title);
        suggestTimeView = (TextView) findViewById(R.id.suggest_time);
        standardView = (TextView) findViewById(R.id.standard);
        avatarImage = (ImageView) findViewById(R.id.avatar);
        fullNameView = (TextView) findViewById(R.id.fullname);
        timeView = (TextView) findViewById(R.id.time);
        contentView = (TextView) findViewById(R.id.content);
        attachGrid = (NoScrollGridView) findViewById(R.id.attach_grid);
        fileList = (NoScrollListView) findViewById(R.id.file_list);
        summaryView = (TextView) findViewById(R.id.summary);

        submitResultView = (TextView) findViewById(R.id.submit_result);
        submitView = (TextView) findViewById(R.id.submit);

        submitContentView = (TextView) findViewById(R.id.submit_content);
        submitAttachGrid = (NoScrollGridView) findViewById(R.id.submit_attachment_grid);
        submitFileList = (NoScrollListView) findViewById(R.id.submit_file_list);
        submitFullNameView = (TextView) findViewById(R.id.submit_fullname);
        submitTimeView = (TextView) findViewById(R.id.submit_time);

        excellentImage = (ImageView) findViewById(R.id.isexcellent);
        scoreView = (TextView) findViewById(R.id.score);
        evaluateSummaryView = (TextView) findViewById(R.id.evaluate_summary);

        summaryLayout = (LinearLayout) findViewById(R.id.llo_summary);
        detailLayout = (LinearLayout) findViewById(R.id.llo_homework_student_detail);
        submitLayout = (LinearLayout) findViewById(R.id.llo_submit);
        evaluateLayout = (LinearLayout) findViewById(R.id.llo_evaluate_result);
        notSubmitLayout = (RelativeLayout) findViewById(R.id.rlo_not_submit);
        hasSubmitLayout = (LinearLayout) findViewById(R.id.llo_has_submit);
        starLayout = (LinearLayout) findViewById(R.id.llo_detail_star);
        star1Image = (ImageView) findViewById(R.id.stu_stand_1star);
        star2Image = (ImageView) findViewById(R.id.stu_stand_2star);
        star3Image = (ImageView) findViewById(R.id.stu_stand_3star);
        star4Image = (ImageView) findViewById(R.id.stu_stand_4star);
        star5Image = (ImageView) findViewById(R.id.stu_stand_5star);
    }

    private void initViews() {
        titleView.setText(R.string.homework_datainfo);
        titleView.setTextSize(18);

        // The whole detail block stays hidden until showDetail reveals it, so no blank fields
        // appear while loading or after a failed request.
        detailLayout.setVisibility(View.GONE);
    }

    private void initListeners() {
        backLayout.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        submitView.setOnClickListener(this);
    }

    private void loadData() {
        fetchDetail();
    }

    /**
     * Shows a modal progress dialog, then requests the record by class id and userWorkId; success
     * parses and renders it, failure shows the response text as a toast, and both close the
     * dialog.
     */
    private void fetchDetail() {
        // 获取作业数据
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        // Taps outside the dialog cannot dismiss it while the request is running.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        AsyncHttpHelper.getUserwork(new BxTextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();

                Gson gson = new Gson();
                // Gson maps the JSON body onto HomeworkUserDetail; the field keeps the result so
                // openExcellentWork can read its id later.
                userDetail = gson.fromJson(response, new TypeToken<HomeworkUserDetail>() {
                }.getType());
                showDetail(userDetail);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                super.onFailure(statusCode, headers, response, error);
                progressDialog.cancel();
                // The raw failure body is handed to the base class's error toast.
                showErrorToast(response);
            }
        }, null, clazz.getClazzId(), userWorkId);
    }

    /**
     * The parameter shadows the field; when called from fetchDetail both refer to the same parsed
     * object.
     */
    private void showDetail(HomeworkUserDetail userDetail) {
        // The block hidden in initViews is revealed first; below, the title gets five leading
        // spaces and the suggested time gets a minutes suffix.
        detailLayout.setVisibility(View.VISIBLE);
        // 显示科目图片
        ImageLoader.getInstance().displayImage(userDetail.getSubjectUrl(), subjectImage);
        // 作业标题
        homeworkTitleView.setText("     " + userDetail.getTitle());
        // 完成时间
        suggestTimeView.setText(userDetail.getSuggestTime() + "分钟");
        // 标准
        standardView.setText(userDetail.getStandard());

        // 用户头像
        ImageLoader.getInstance().displayImage(userDetail.getUserAvatar(), avatarImage);
        // 用户名
        fullNameView.setText(userDetail.getFullName());
        // 提交时间
        timeView.setText(userDetail.getSubmitTime());
        // 作业内容
        final String contentStr = userDetail.getContent();
        // Empty or null content hides the view instead of leaving an empty line.
        if (TextUtils.isEmpty(contentStr)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(userDetail.getContent());
        }
        // 作业状态
        if (Constants.HomeworkType.typeOne.equals(userDetail.getSubmitRequired())) {
            // Only for the typeOne submit requirement, the cancel view, which onClick treats as
            // the excellent-work entry, is shown once the work is submitted or evaluated; for
            // other requirement types its visibility is left unchanged.
            if ("1".equals(userDetail.getIsSubmit()) || "1".equals(userDetail.getIsEvaluated())) {
                cancelView.setVisibility(View.VISIBLE);
            } else {
                cancelView.setVisibility(View.GONE);
            }
        }
        // 作业教师附件
        final ArrayList<String> teacherImageList = userDetail.getImageAttachment();
        // The teacher's image grid is made visible only when there is at least one image; a tap
        // opens BxGallery with the whole list, the tapped index as start position and an 80dp size
        // converted to pixels.
        if (teacherImageList.size() > 0) {
            attachGrid.setVisibility(View.VISIBLE);
            GridAdapter adapter = new GridAdapter(HomeworkStudentDetailActivity.this, teacherImageList);
            attachGrid.setAdapter(adapter);
            attachGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getApplicationContext(), BxGallery.class);
                    // Passing the full list lets the gallery page through every image, while the
                    // position picks the one opened first.
                    intent.putExtra("org.boxiao.IMAGES", teacherImageList);
                    intent.putExtra("org.boxiao.IMAGE_POSITION", position);
                    intent.putExtra("org.boxiao.IMAGE_SIZE",
                            getResources().getDimensionPixelSize(R.dimen.view_80dp));
                    startActivity(intent);
                }
            });
        }
        // 教师其他附件
        final ArrayList<FileBean> otherFiles = userDetail.getOtherAttachment();
        // Non-image teacher files are listed only when there is at least one.
        if (otherFiles.size() > 0) {
            fileList.setVisibility(View.VISIBLE);
            NoScrollListAdapter adapter = new NoScrollListAdapter(HomeworkStudentDetailActivity.this, otherFiles);
            fileList.setAdapter(adapter);
        }

        // 提交内容
        final String summaryStr = userDetail.getSummary();
        // Hides the summary row when the summary is empty or null.
        if (TextUtils.isEmpty(summaryStr)) {
            summaryLayout.setVisibility(View.GONE);
        } else {
            summaryLayout.setVisibility(View.VISIBLE);
            summaryView.setText(userDetail.getSummary());
        }
        // For typeOne, exactly one of four branches runs, chosen by isSubmit and isEvaluated being
        // "0" or "1"; any other value matches none and leaves the submit and evaluation panels as
        // they were.
        if (Constants.HomeworkType.typeOne.equals(userDetail.getSubmitRequired())) {
            // 未提交,未评价
            if ("0".equals(userDetail.getIsSubmit()) && "0".equals(userDetail.getIsEvaluated())) {
                // Not submitted and not evaluated is the only case in which the submit button is
                // shown.
                submitLayout.setVisibility(View.VISIBLE);
                evaluateLayout.setVisibility(View.GONE);
                notSubmitLayout.setVisibility(View.VISIBLE);
                hasSubmitLayout.setVisibility(View.GONE);
                submitResultView.setText("未提交");
                submitView.setVisibility(View.VISIBLE);
            }
            // 未提交,已评价
            else if ("0".equals(userDetail.getIsSubmit()) && "1".equals(userDetail.getIsEvaluated())) {
                submitLayout.setVisibility(View.VISIBLE);
                evaluateLayout.setVisibility(View.VISIBLE);
                notSubmitLayout.setVisibility(View.VISIBLE);
                hasSubmitLayout.setVisibility(View.GONE);
                submitResultView.setText("未提交");
                submitView.setVisibility(View.GONE);
                // When the standard text equals the five-star label the score is drawn as stars,
                // for example "3" shows three; any other standard shows the score as plain text.
                if ("五星制".equals(userDetail.getStandard())) {
                    starLayout.setVisibility(View.VISIBLE);
                    scoreView.setVisibility(View.GONE);
                    showStars(userDetail.getScore());
                } else {
                    starLayout.setVisibility(View.GONE);
                    scoreView.setVisibility(View.VISIBLE);
                    scoreView.setText(userDetail.getScore());
                }
                evaluateSummaryView.setText(userDetail.getSummary());
                // The excellent badge appears only when isExcellent is "1".
                excellentImage.setVisibility("1".equals(userDetail.getIsExcellent()) ? View.VISIBLE : View.GONE);
            }
            // 已提交,未评价
            else if ("1".equals(userDetail.getIsSubmit()) && "0".equals(userDetail.getIsEvaluated())) {
                submitLayout.setVisibility(View.VISIBLE);
                evaluateLayout.setVisibility(View.GONE);
                notSubmitLayout.setVisibility(View.GONE);
                hasSubmitLayout.setVisibility(View.VISIBLE);
                // 提交附件
                final ArrayList<String> imageList = userDetail.getUserImageAttachment();
                // Shows the student's own submitted images with the same gallery behaviour as the
                // teacher grid.
                if (imageList.size() > 0) {
                    submitAttachGrid.setVisibility(View.VISIBLE);
                    GridAdapter adapter = new GridAdapter(HomeworkStudentDetailActivity.this, imageList);
                    submitAttachGrid.setAdapter(adapter);
                    submitAttachGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(getApplicationContext(), BxGallery.class);
                            intent.putExtra("org.boxiao.IMAGES", imageList);
                            intent.putExtra("org.boxiao.IMAGE_POSITION", position);
                            intent.putExtra("org.boxiao.IMAGE_SIZE",
                                    getResources().getDimensionPixelSize(R.dimen.view_80dp));
                            startActivity(intent);
                        }
                    });
                }
                // 提交其他附件
                final ArrayList<FileBean> files = userDetail.getUserOtherAttachment();
                // The student's non-image files are listed only when there is at least one.
                if (files.size() > 0) {
                    submitFileList.setVisibility(View.VISIBLE);
                    NoScrollListAdapter adapter = new NoScrollListAdapter(HomeworkStudentDetailActivity.this, files);
                    submitFileList.setAdapter(adapter);
                }

                // 提交作业的人
                submitFullNameView.setText(userDetail.getFullName());
                // 提交时间
                submitTimeView.setText(userDetail.getSubmitTime());
            }
            // 已提交,已评价
            else if ("1".equals(userDetail.getIsSubmit()) && "1".equals(userDetail.getIsEvaluated())) {
                // Same submission panel as the submitted-but-unevaluated case, plus the evaluation
                // panel with score, summary and badge.
                submitLayout.setVisibility(View.VISIBLE);
                evaluateLayout.setVisibility(View.VISIBLE);
                notSubmitLayout.setVisibility(View.GONE);
                hasSubmitLayout.setVisibility(View.VISIBLE);
                // 提交附件
                final ArrayList<String> imageList = userDetail.getUserImageAttachment();
                if (imageList.size() > 0) {
                    submitAttachGrid.setVisibility(View.VISIBLE);
                    GridAdapter adapter = new GridAdapter(HomeworkStudentDetailActivity.this, imageList);
                    submitAttachGrid.setAdapter(adapter);
                    submitAttachGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(getApplicationContext(), BxGallery.class);
                            intent.putExtra("org.boxiao.IMAGES", imageList);
                            intent.putExtra("org.boxiao.IMAGE_POSITION", position);
                            intent.putExtra("org.boxiao.IMAGE_SIZE",
                                    getResources().getDimensionPixelSize(R.dimen.view_80dp));
                            startActivity(intent);
                        }
                    });
                }
                // 提交其他附件
                final ArrayList<FileBean> files = userDetail.getUserOtherAttachment();
                if (files.size() > 0) {
                    submitFileList.setVisibility(View.VISIBLE);
                    NoScrollListAdapter adapter = new NoScrollListAdapter(HomeworkStudentDetailActivity.this, files);
                    submitFileList.setAdapter(adapter);
                }

                // 提交作业的人
                submitFullNameView.setText(userDetail.getFullName());
                // 提交时间
                submitTimeView.setText(userDetail.getSubmitTime());

                if ("五星制".equals(userDetail.getStandard())) {
                    starLayout.setVisibility(View.VISIBLE);
                    scoreView.setVisibility(View.GONE);
                    showStars(userDetail.getScore());
                } else {
                    starLayout.setVisibility(View.GONE);
                    scoreView.setVisibility(View.VISIBLE);
                    scoreView.setText(userDetail.getScore());
                }
                evaluateSummaryView.setText(userDetail.getSummary());
                excellentImage.setVisibility("1".equals(userDetail.getIsExcellent()) ? View.VISIBLE : View.GONE);
            }
        } else {// 无需提交的作业
            // Work that needs no submission shows nothing further until evaluated; any isEvaluated
            // value other than "0" shows both panels.
            if ("0".equals(userDetail.getIsEvaluated())) {
                submitLayout.setVisibility(View.GONE);
                evaluateLayout.setVisibility(View.GONE);
            } else {
                submitLayout.setVisibility(View.VISIBLE);
                evaluateLayout.setVisibility(View.VISIBLE);
                // 线下已提交
                if ("1".equals(userDetail.getIsSubmit())) {
                    // isSubmit "1" is labelled as submitted offline, any other value as not
                    // submitted offline; both hide the submit button and show the evaluation in
                    // the same way.
                    notSubmitLayout.setVisibility(View.VISIBLE);
                    hasSubmitLayout.setVisibility(View.GONE);
                    submitResultView.setText("线下已提交");
                    submitView.setVisibility(View.GONE);
                    if ("五星制".equals(userDetail.getStandard())) {
                        starLayout.setVisibility(View.VISIBLE);
                        scoreView.setVisibility(View.GONE);
                        showStars(userDetail.getScore());
                    } else {
                        starLayout.setVisibility(View.GONE);
                        scoreView.setVisibility(View.VISIBLE);
                        scoreView.setText(userDetail.getScore());
                    }
                    evaluateSummaryView.setText(userDetail.getSummary());
                    excellentImage.setVisibility("1".equals(userDetail.getIsExcellent()) ? View.VISIBLE : View.GONE);
                } else {// 线下未提交
                    notSubmitLayout.setVisibility(View.VISIBLE);
                    hasSubmitLayout.setVisibility(View.GONE);
                    submitResultView.setText("线下未提交");
                    submitView.setVisibility(View.GONE);
                    if ("五星制".equals(userDetail.getStandard())) {
                        starLayout.setVisibility(View.VISIBLE);
                        scoreView.setVisibility(View.GONE);
                        showStars(userDetail.getScore());
                    } else {
                        starLayout.setVisibility(View.GONE);
                        scoreView.setVisibility(View.VISIBLE);
                        scoreView.setText(userDetail.getScore());
                    }
                    evaluateSummaryView.setText(userDetail.getSummary());
                    excellentImage.setVisibility("1".equals(userDetail.getIsExcellent()) ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Maps a score string to visible stars by hiding them from the fifth down: "4" hides star 5,
     * "2" hides stars 5, 4 and 3. A value outside "1" to "5", such as "0", "4.5" or null, hides
     * the whole star row.
     */
    private void showStars(String scoreStr) {
        starLayout.setVisibility(View.VISIBLE);
        // "5" keeps the row and all five stars visible.
        if ("5".equals(scoreStr)) {
            starLayout.setVisibility(View.VISIBLE);
        } else if ("4".equals(scoreStr)) {
            star5Image.setVisibility(View.GONE);
        } else if ("3".equals(scoreStr)) {
            star5Image.setVisibility(View.GONE);
            star4Image.setVisibility(View.GONE);
        } else if ("2".equals(scoreStr)) {
            star5Image.setVisibility(View.GONE);
            star4Image.setVisibility(View.GONE);
            star3Image.setVisibility(View.GONE);
        } else if ("1".equals(scoreStr)) {
            star5Image.setVisibility(View.GONE);
            star4Image.setVisibility(View.GONE);
            star3Image.setVisibility(View.GONE);
            star2Image.setVisibility(View.GONE);
        } else {
            starLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The three ids handled here are the views registered in initListeners; any other id is
        // ignored.
        switch (view.getId()) {
            case R.id.right_cancel:// 优秀作业
                openExcellentWork();
                break;
            case R.id.goback:// 返回
                finishWithResult();
                break;
            case R.id.submit:// 提交作业
                openSubmit();
                break;
            default:
                break;
        }
    }

    /**
     * Reports 668 only if a submission came back changed during this visit; otherwise the result
     * is left unset before finishing.
     */
    private void finishWithResult() {
        if (resultChanged) {
            setResult(668);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match: 665 is the request code openSubmit uses, and only result 664 from
        // it counts as a change.
        if (requestCode == 665 && resultCode == 664) {
            resultChanged = true;
            // Setting the result here records it even if the activity finishes by a path other
            // than finishWithResult.
            setResult(668);
            // Refetches so the panels reflect the new submission; this shows a new progress dialog
            // and rebinds every view.
            fetchDetail();
        }
    }

    /**
     * Opens the excellent-work list for this homework, reading the id from userDetail, which is
     * assigned only when a fetch succeeds.
     */
    private void openExcellentWork() {
        Intent intent = new Intent(this, ExcellentWorkStuActivity.class);
        intent.putExtra("bean", clazz);
        intent.putExtra("homeworkId", userDetail.getId());
        startActivity(intent);
    }

    /**
     * Forwards the same class bean and userWorkId; the request code 665 is what onActivityResult
     * checks before refreshing.
     */
    private void openSubmit() {
        Intent intent = new Intent(this, HomeworkStudentSubmitActivity.class);
        intent.putExtra("bean", clazz);
        intent.putExtra("userWorkId", userWorkId);
        startActivityForResult(intent, 665);
    }
}
