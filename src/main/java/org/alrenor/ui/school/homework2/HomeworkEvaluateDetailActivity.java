/*
 * Shows one user's submitted homework for a class, lets the grader score it under the standard the
 * server reports, submits the grade, then steps to the next ungraded work. onCreate reads the
 * class bean, the user-work and homework ids and an optional list of ungraded ids from the Intent,
 * binds the views, and starts loadEvaluateDetail. That request parses the response with Gson into
 * evaluateDetail and calls showDetail, which fills the header and attachments and then builds the
 * grading widgets through showStandard. The star, ABCD and number widgets all write the pending
 * grade into the shared score field, which submitEvaluation sends with the remark and the
 * excellent flag. On success moveToNext either reloads with the next id from notEvaluatedIds or
 * finishes with result 552, while Back finishes with result 553, the remaining id list and whether
 * any grade was sent.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.FileBean;
import org.alrenor.model.HomeworkUserDetail;
import org.alrenor.model.HomeworkRemarkBean;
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
 * 作业评价查看详情
 */
public class HomeworkEvaluateDetailActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Set to this in findViews and used as the inflater source when each standard layout is built.
     */
    private Context context;
    /**
     * 上部
     */
    LinearLayout backLayout;
    TextView titleView;
    TextView rightCancelView;

    /**
     * 作业详情
     */
    ImageView avatarView;
    TextView fullNameView;
    TextView timeView;
    TextView contentView;
    /**
     * Image attachments of the loaded work; hidden when the work has none.
     */
    NoScrollGridView attachmentGridView;
    /**
     * Non-image attachments, shown through NoScrollListAdapter; hidden when empty.
     */
    NoScrollListView otherAttachmentListView;

    /**
     * 作业老师评价
     */
    EditText evaluateContentEdit;
    /**
     * Its checked state is sent as isExcellent "1" or "0". Taps land on excellentLayout, whose
     * handler flips it.
     */
    CheckBox excellentCheckBox;

    /**
     * 点击评语跳转到remark_ui界面
     */
    TextView remarkView;
    /**
     * Replaced by a new dialog on every load and every submit, so each callback cancels whichever
     * dialog was created most recently.
     */
    private BXProgressDialog progressDialog;
    /**
     * Supplies getClazzId for both the detail request and the submit request.
     */
    private ClazzBean clazz;
    /**
     * 布局
     */
    LinearLayout detailLayout;
    LinearLayout standardLayout;
    /**
     * Holds one Button per ABCD value, rebuilt on every load, and reports taps through
     * OnChangeABCDStatusListener.
     */
    HomeworkStandardABCDLayout abcdLayout;
    LinearLayout excellentLayout;

    /**
     * 标准参数
     */
    private EditText standardValueEdit;// 分值制
    /**
     * star1 to star5 are reassigned each time showStarStandard inflates a fresh star layout.
     */
    private ImageView star1;// 五星级
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;

    /**
     * Hidden only when the work has no text, no images and no files.
     */
    private ImageView dividerView;

    /**
     * At most one of these flags is true, because setStars clears all five before a handler sets
     * the tapped one; the true flag marks the star whose second tap clears the rating.
     */
    private boolean star1Selected = false;
    private boolean star2Selected = false;
    private boolean star3Selected = false;
    private boolean star4Selected = false;
    private boolean star5Selected = false;

    /**
     * 标准类型
     */
    private String standardType;

    /**
     * Filled by splitting detail.getStandardValues on commas in the two non-number branches of
     * showStandard; the ABCD buttons are built from it.
     */
    private List<String> standardValues = new ArrayList<String>();

    /**
     * 提交分值制和五星级：改变后的分值 提交abcd制：按钮上的文本
     */
    private String score;

    /**
     * 参数
     */
    private String userWorkId;
    /**
     * Sent only with the submit request and kept fixed, while userWorkId changes as moveToNext
     * steps through the list.
     */
    private String homeworkId;
    /**
     * 下一个要评价的任务的ID
     */
    private ArrayList<String> notEvaluatedIds;

    /**
     * 是否有过评价的标记
     */
    private boolean hasEvaluated = false;

    /*
     * activity-------------------------------------------------------------------------activity
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_evaluate_detail);

        // The "bean" extra must be a ClazzBean, because its id is read for every request.
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        userWorkId = getIntent().getStringExtra("userWorkId");
        homeworkId = getIntent().getStringExtra("homeworkId");
        // Null when the caller passes no such extra; moveToNext then does nothing after a submit.
        notEvaluatedIds = getIntent().getStringArrayListExtra(
                "not_evaluated_ids");

        // View fields are bound first. initViews, bindClickListeners and the detail load all
        // dereference them.
        findViews();
        initViews();

        bindClickListeners();
        // Starts the first detail request for the userWorkId taken from the Intent.
        loadData();
    }

    /*
     * iniView------------------------------------------------------------------------------------iniView
	 */
    private void findViews() {
        // 初始化数据
        context = this;

        // 上部
        backLayout = (LinearLayout) findViewById(R.id.goback);
        titleView = (TextView) findViewById(R.id.title);
        rightCancelView = (TextView) findViewById(R.id.right_cancel);

        // 作业详情
        avatarView = (ImageView) findViewById(R.id.avatar);
        fullNameView = (TextView) findViewById(R.id.fullname);
        timeView = (TextView) findViewById(R.id.time);
        contentView = (TextView) findViewById(R.id.content);
        dividerView = (ImageView) findViewById(R.id.evaluate_detail_divider);
        attachmentGridView = (NoScrollGridView) findViewById(R.id.attchmentGv);
        otherAttachmentListView = (NoScrollListView) findViewById(R.id.listview_noscroll);

        // 作业老师评价
        evaluateContentEdit = (EditText) findViewById(R.id.evaluate_content);
        excellentCheckBox = (CheckBox) findViewById(R.id.check_excellent);

        // 点击评语跳转到remark_ui界面
        remarkView = (TextView) findViewById(R.id.homework_remark);

        // 布局
        detailLayout = (LinearLayout) findViewById(R.id.llo_homework_evaluate_detail);
        standardLayout = (LinearLayout) findViewById(R.id.llo_standard);
        // The cast needs the layout to declare HomeworkStandardABCDLayout under this id; any other
        // view type throws ClassCastException here.
        abcdLayout = (HomeworkStandardABCDLayout) findViewById(R.id.llo_standard_abcd);
        excellentLayout = (LinearLayout) findViewById(R.id.llo_excellent);

    }

    /*
     * initViews-----------------------------------------------------------------------------initViews
	 */
    private void initViews() {
        // The right-hand header view serves as the submit button; onClick sends its id to
        // onSubmitClick.
        titleView.setText(R.string.homework_approve2);
        titleView.setTextSize(18);
        rightCancelView.setText(R.string.sure);
        rightCancelView.setVisibility(View.VISIBLE);

    }

    /*
     * loadData-------------------------------------------------------------------loadData
	 */
    private void loadData() {
        loadEvaluateDetail();
    }

    /*
     * onClick------------------------------------------------------------------------------------onClick
	 */
    @Override
    public void onClick(View v) {
        // Only the four views registered in bindClickListeners reach this switch; the stars and
        // ABCD buttons have their own listeners.
        switch (v.getId()) {

            case R.id.right_cancel:// 提交
                onSubmitClick();
                break;
            case R.id.goback:// 返回
                finishWithResult();
                break;
            case R.id.llo_excellent:
                toggleExcellent();
                break;
            case R.id.homework_remark:
                openRemarkEditor();
                break;
        }

    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // findNextId removes graded ids from this same list, so the caller gets only the ids still
        // left, or null if none were passed in.
        intent.putStringArrayListExtra("not_evaluate_datas", notEvaluatedIds);
        intent.putExtra("isHasEvaluated", hasEvaluated);
        // Result 553 marks a Back exit, unlike the 552 that moveToNext sets once no ids remain.
        setResult(553, intent);
        finish();
    }

    /*
     * 切换优秀选框
     */
    private void toggleExcellent() {
        // Flipped here by hand, because the click is registered on the enclosing excellentLayout
        // row and not on the box.
        if (excellentCheckBox.isChecked()) {
            excellentCheckBox.setChecked(false);
        } else {
            excellentCheckBox.setChecked(true);
        }
    }

    /*
     * 提交请求
     */
    private void onSubmitClick() {
        submitEvaluation();
    }

    private void submitEvaluation() {

        // 提交提示
        if ("分值制".equals(standardType)) {
            // For the number standard the score is read from the edit text at submit time; under
            // the other standards star or button taps have already set score.
            score = standardValueEdit.getText() == null ? "" : standardValueEdit
                    .getText().toString();
        }

        // An empty score blocks the request. This covers a blank number field, no star selected,
        // or no ABCD button selected.
        if (TextUtils.isEmpty(score)) {
            showToast(R.string.tip_value_not_empty);
        } else {
            progressDialog = new BXProgressDialog(this,
                    getString(R.string.homework_marking));
            // Not cancelable, so the dialog stays up until one of the callbacks below cancels it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            RequestParams params = new RequestParams();
            // The request goes out through postUserworkEvaluate with the PUT method name carried
            // as a form field.
            params.put("_method", "PUT");
            params.put("userWorkId", userWorkId);
            params.put("remark", evaluateContentEdit.getText());
            params.put("score", score);
            params.put("standard", standardType);
            // Copied from the detail stored by the last successful load, so a load must finish
            // before a submit.
            params.put("isSubmit", evaluateDetail.getIsSubmit());
            // Encoded as "1" or "0", the same "1" that showDetail checks when it sets the box.
            params.put("isExcellent", excellentCheckBox.isChecked() ? "1" : "0");
            AsyncHttpHelper.postUserworkEvaluate(
                    new BxTextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                              Header[] headers, String responseString) {
                            super.onSuccess(statusCode, headers, responseString);
                            progressDialog.cancel();

                            // Set only on success and reported by both finish paths under
                            // "isHasEvaluated".
                            hasEvaluated = true;

                            // Without an id list the screen stays on the work just graded.
                            moveToNext();
                        }

                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers, String responseString,
                                              Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            progressDialog.cancel();
                            // The screen stays on the same work with its inputs kept, so the
                            // grader can submit again.
                            showToast(R.string.homework_evaluate_failure);
                        }
                    }, params, clazz.getClazzId(), homeworkId);
        }

    }

    /**
     * 跳转到下一个
     */
    private void moveToNext() {
        // With a null or empty list, a successful submit leaves the activity open on the work just
        // graded.
        if ((notEvaluatedIds != null) && (notEvaluatedIds.size() != 0)) {
            String nextId = findNextId();

            // An empty id means the graded work was the last one left in the list.
            if (TextUtils.isEmpty(nextId)) {
                showToast(R.string.no_evaluate_homework);
                Intent intent = new Intent();
                intent.putExtra("isHasEvaluated", hasEvaluated);
                // Result 552 tells the caller the whole list has been graded.
                setResult(552, intent);
                finish();
            } else {
                // Must be replaced before the reload, because the load request and the next
                // findNextId both read userWorkId.
                userWorkId = nextId;
                loadEvaluateDetail();
            }

        }

    }

    /**
     * 获取下一个id
     */
    private String findNextId() {
        String nextId = null;
        int index = -1;

        // Linear search for the current work's position in the remaining list.
        for (int i = 0; i < notEvaluatedIds.size(); i++) {
            String id = notEvaluatedIds.get(i);

            if (userWorkId.equals(id)) {
                index = i;
                break;
            }

        }

        // If the current work is not in the list, nothing is removed and grading moves to the
        // first remaining id.
        if (index < 0) {
            nextId = notEvaluatedIds.get(0);
        } else {
            // This mutates the same list that finishWithResult hands back as "not_evaluate_datas", so
            // the caller sees only the works still left.
            notEvaluatedIds.remove(index);

            // After the removal an empty list yields null, which moveToNext treats as done.
            if ((notEvaluatedIds == null) || (notEvaluatedIds.size() == 0)) {
                nextId = null;
            } else {
                // Example: list [a,b,c] with current b at index 1 becomes [a,c]; size 2 is at
                // least 2, so get(1) returns c. With current c at index 2 the list becomes [a,b];
                // size 2 is below 3, so it wraps to a.
                if (notEvaluatedIds.size() >= index + 1) {
                    nextId = notEvaluatedIds.get(index);
                } else {
                    nextId = notEvaluatedIds.get(0);
                }
            }
        }

        return nextId;

    }

    private void openRemarkEditor() {
        // 跳转
        Intent intent = new Intent(this, HomeworkRemarkActivity.class);
        // Hands the class bean on to HomeworkRemarkActivity.
        intent.putExtra("bean", clazz);
        // Request code 603 is matched in onActivityResult below.
        startActivityForResult(intent, 603);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 602 for request 603 is applied. The chosen remark's content replaces the
        // whole evaluation text.
        if ((requestCode == 603) && (resultCode == 602)) {
            HomeworkRemarkBean remark = (HomeworkRemarkBean) data
                    .getSerializableExtra("remark");
            evaluateContentEdit.setText(remark.getContent());
        }
    }

    /**
     * 请求作业评价详情
     */
    private void loadEvaluateDetail() {
        // A new dialog is created per load, including each reload after moveToNext.
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Sent empty; the class id and user-work id go to getUserworkEvaluate as separate
        // arguments.
        RequestParams params = new RequestParams();

        AsyncHttpHelper.getUserworkEvaluate(new BxTextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();

                // The response body is parsed as one HomeworkUserDetail. That object is kept
                // in evaluateDetail for the next submit.
                evaluateDetail = new Gson().fromJson(
                        responseString,
                        new TypeToken<HomeworkUserDetail>() {
                        }.getType());
                // Redraws the whole screen from the new detail, which also resets the grading
                // widgets.
                showDetail(evaluateDetail);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.cancel();
                // The failure body itself is passed to showErrorToast.
                showErrorToast(responseString);
            }
        }, params, clazz.getClazzId(), userWorkId);
    }

    /**
     * Holds the latest parsed detail and is replaced on every load; submitEvaluation reads
     * isSubmit from it.
     */
    private HomeworkUserDetail evaluateDetail;

    /**
     * 根据已请求的数据,显示作业评价详情
     */
    private void showDetail(HomeworkUserDetail detail) {
        // The detail area is made visible only once data has arrived.
        detailLayout.setVisibility(View.VISIBLE);

        // 作业详情
        ImageLoader.getInstance().displayImage(detail.getUserAvatar(),
                avatarView);
        fullNameView.setText(detail.getFullName());
        timeView.setText(detail.getSubmitTime());
        String contentStr = detail.getContent();
        // The text view is hidden for a null or empty body, so no blank row shows.
        if (TextUtils.isEmpty(contentStr)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(detail.getContent());
        }

        // “优秀”选框
        if ("0".equals(detail.getIsSubmit())) {
            excellentLayout.setVisibility(View.GONE);
        } else {
            excellentLayout.setVisibility(View.VISIBLE);
        }
        // Checked only for "1", so a reload for the next work clears a tick carried over from the
        // last one.
        excellentCheckBox.setChecked("1".equals(detail.getIsExcellent()));

        // 老师评价
        if (!TextUtils.isEmpty(detail.getRemark())) {
            evaluateContentEdit.setText(detail.getRemark());
        }

        // 图片附件
        final ArrayList<String> imageList = detail.getImageAttachment();
        // Calls size() directly, so the detail must carry a non-null image list.
        if (imageList.size() > 0) {
            attachmentGridView.setVisibility(View.VISIBLE);
            GridAdapter adapter = new GridAdapter(HomeworkEvaluateDetailActivity.this,
                    imageList);
            attachmentGridView.setAdapter(adapter);
            // A tap opens BxGallery with the full image list and the tapped position.
            attachmentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int pos, long id) {
                    Intent i = new Intent(getApplicationContext(),
                            BxGallery.class);
                    i.putExtra("org.boxiao.IMAGES", imageList);
                    i.putExtra("org.boxiao.IMAGE_POSITION", pos);
                    // The thumbnail size in pixels from R.dimen.view_80dp goes to the gallery.
                    int size = getResources().getDimensionPixelSize(
                            R.dimen.view_80dp);
                    i.putExtra("org.boxiao.IMAGE_SIZE", size);
                    startActivity(i);

                }
            });
        } else {
            attachmentGridView.setVisibility(View.GONE);
        }

        // 其他附件
        final ArrayList<FileBean> files = detail.getOtherAttachment();
        // Like the image list, the file list must be non-null for size().
        if (files.size() > 0) {
            otherAttachmentListView.setVisibility(View.VISIBLE);
            NoScrollListAdapter adapter = new NoScrollListAdapter(HomeworkEvaluateDetailActivity.this,
                    files);
            otherAttachmentListView.setAdapter(adapter);
        } else {
            otherAttachmentListView.setVisibility(View.GONE);
        }

        // The divider is hidden only when text, images and files are all empty; any one of them
        // keeps it.
        if (TextUtils.isEmpty(contentStr)
                && ((imageList == null) || (imageList.size() == 0))
                && ((files == null) || (files.size() == 0))) {
            dividerView.setVisibility(View.GONE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
        }

        // 老师标准
        showStandard(detail);
    }

    /**
     * 显示老师评价标准
     */
    private void showStandard(HomeworkUserDetail detail) {
        // Stored so submitEvaluation knows whether to read the number field and what to send as
        // "standard".
        standardType = detail.getStandard();

        // Exact string match. Any value other than "分值制" or "五星制", null included, falls through to
        // the ABCD branch.
        if ("分值制".equals(standardType)) {
            showValueStandard(detail);
        } else if ("五星制".equals(standardType)) {
            String values = detail.getStandardValues();
            standardValues.clear();
            // A value such as "A,B,C,D" splits into four entries. split drops trailing empty
            // strings.
            standardValues.addAll(Arrays.asList(values.split(",")));
            showStarStandard(detail);
        } else {
            String values = detail.getStandardValues();
            standardValues.clear();
            standardValues.addAll(Arrays.asList(values.split(",")));
            showAbcdStandard(detail);
        }
    }

    /**
     * Tag of the highlighted ABCD button, which is its index as a string; empty when none is
     * selected.
     */
    private String selectedAbcdTag = "";

    /**
     * 显示ABCD制评价标准
     */
    private void showAbcdStandard(HomeworkUserDetail detail) {
        // Only one grading area is visible: the ABCD row shows and the shared standard container
        // is hidden.
        standardLayout.setVisibility(View.GONE);
        abcdLayout.setVisibility(View.VISIBLE);

        // Removes the buttons built for the previous work before new ones are added.
        abcdLayout.removeAllViews();
        // Cleared first, so score stays empty unless the saved score matches one of the button
        // texts.
        score = "";
        selectedAbcdTag = "";
        if (standardValues != null) {
            for (int i = 0; i < standardValues.size(); i++) {
                Button button = (Button) LayoutInflater.from(context).inflate(
                        R.layout.homeworkstandard_abcd_item, null, false);
                button.setText(standardValues.get(i));
                // The index string, for example "2" for the third value, is the key the tap
                // listener compares.
                button.setTag(String.valueOf(i));

                String abcdScore = detail.getScore();
                // A saved score equal to this button's text paints it red and preselects it for a
                // resubmit.
                if (standardValues.get(i).equals(abcdScore)) {
                    button.setBackgroundResource(R.drawable.standard_bg_red);
                    button.setTextColor(getResources().getColor(R.color.white));

                    score = button.getText().toString();
                    selectedAbcdTag = button.getTag().toString();
                } else {
                    button.setBackgroundResource(R.drawable.standard_bg_gray);
                    button.setTextColor(getResources().getColor(
                            R.color.tab_bg_color));
                }

                // LinearLayout.LayoutParams takes pixels, so each button is 100 by 60 pixels with
                // a 20-pixel right margin.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100,
                        60);
                params.setMargins(0, 0, 20, 0);

                abcdLayout.addView(button, params);
            }
        }

        String remark = detail.getRemark();
        if (!TextUtils.isEmpty(remark)) {
            evaluateContentEdit.setText(remark);
        } else {
            evaluateContentEdit.setText("");
        }

        // 再次点击已选中的按钮则取消选择
        abcdLayout
                .setOnChangeABCDStatusListener(new HomeworkStandardABCDLayout.OnChangeABCDStatusListener() {
                    @Override
                    public void onChangeStatus(View selectedView) {
                        // Reports the tapped button; a null view changes nothing.
                        if (selectedView != null) {
                            // Tapping the selected button again greys every button and empties
                            // score, so submit is refused until a new choice.
                            if (selectedAbcdTag.equals(selectedView.getTag()
                                    .toString())) {
                                for (int i = 0; i < abcdLayout.getChildCount(); i++) {
                                    Button subView = (Button) abcdLayout
                                            .getChildAt(i);
                                    subView.setBackgroundResource(R.drawable.standard_bg_gray);
                                    subView.setTextColor(getResources()
                                            .getColor(R.color.tab_bg_color));
                                }

                                selectedAbcdTag = "";
                                score = "";
                            } else {
                                // Otherwise the tapped button becomes the selection: every button
                                // is repainted, with red only on the tag match, and score takes
                                // the tapped text.
                                selectedAbcdTag = selectedView.getTag()
                                        .toString();
                                for (int i = 0; i < abcdLayout.getChildCount(); i++) {
                                    Button subView = (Button) abcdLayout
                                            .getChildAt(i);
                                    if (subView.getTag().equals(
                                            ((Button) selectedView).getTag())) {
                                        subView.setBackgroundResource(R.drawable.standard_bg_red);
                                        subView.setTextColor(getResources()
                                                .getColor(R.color.white));
                                        score = ((Button) selectedView)
                                                .getText().toString();
                                    } else {
                                        subView.setBackgroundResource(R.drawable.standard_bg_gray);
                                        subView.setTextColor(getResources()
                                                .getColor(R.color.tab_bg_color));
                                    }
                                }
                            }
                        }
                    }

                });
    }

    /**
     * 显示分值制评价标准
     */
    private void showValueStandard(HomeworkUserDetail detail) {
        // The shared container shows one number field and the ABCD row is hidden.
        standardLayout.setVisibility(View.VISIBLE);
        // Drops the view left by the previous work's standard before the new one is inflated.
        standardLayout.removeAllViews();
        abcdLayout.setVisibility(View.GONE);

        View view = LayoutInflater.from(context).inflate(
                R.layout.homeworkstandard_value, null, false);
        standardLayout.addView(view);

        // Reassigned on every load, so submitEvaluation reads the field that is currently on
        // screen.
        standardValueEdit = (EditText) view.findViewById(R.id.stand_value);
        String valueScore = detail.getScore();
        // Prefilled with the saved score; otherwise the freshly inflated field keeps its layout
        // default.
        if (!TextUtils.isEmpty(valueScore)) {
            standardValueEdit.setText(valueScore);
        }

        String remark = detail.getRemark();
        if (!TextUtils.isEmpty(remark)) {
            evaluateContentEdit.setText(remark);
        } else {
            evaluateContentEdit.setText("");
        }

    }

    /**
     * Clears all five selection flags. It runs on load and inside setStars.
     */
    private void resetStarStates() {
        star1Selected = false;
        star2Selected = false;
        star3Selected = false;
        star4Selected = false;
        star5Selected = false;
    }

    /**
     * Paints the five stars from left to right with the given drawables. Because it clears every
     * flag, callers must set the chosen flag after calling it.
     */
    private void setStars(int res1, int res2, int res3, int res4, int res5) {
        resetStarStates();

        star1.setBackgroundResource(res1);
        star2.setBackgroundResource(res2);
        star3.setBackgroundResource(res3);
        star4.setBackgroundResource(res4);
        star5.setBackgroundResource(res5);
    }

    /**
     * Registers only the four views that onClick dispatches by id.
     */
    private void bindClickListeners() {
        backLayout.setOnClickListener(this);
        rightCancelView.setOnClickListener(this);
        remarkView.setOnClickListener(this);
        excellentLayout.setOnClickListener(this);
    }

    /**
     * Builds the five-star picker in the shared container, preselects the saved rating, and wires
     * one toggle listener per star.
     */
    private void showStarStandard(HomeworkUserDetail detail) {
        standardLayout.setVisibility(View.VISIBLE);
        standardLayout.removeAllViews();
        abcdLayout.setVisibility(View.GONE);

        View view = LayoutInflater.from(context).inflate(
                R.layout.homeworkstandard_star, null, false);
        standardLayout.addView(view);

        // Looked up in the new layout, so later taps act on the stars now on screen.
        star1 = (ImageView) view.findViewById(R.id.stand_1star);
        star2 = (ImageView) view.findViewById(R.id.stand_2star);
        star3 = (ImageView) view.findViewById(R.id.stand_3star);
        star4 = (ImageView) view.findViewById(R.id.stand_4star);
        star5 = (ImageView) view.findViewById(R.id.stand_5star);

        // Only "1" to "5" preselect stars and set score. Any other stored value leaves the stars
        // as inflated and score empty.
        resetStarStates();
        score = "";
        String starScore = detail.getScore();
        if (!TextUtils.isEmpty(starScore)) {
            // Example: a saved "3" paints stars one to three red and two gray, sets star3Selected,
            // and sets score to "3".
            if ("1".equals(starScore)) {
                setStars(R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_gray,
                        R.drawable.standard_fivestar_gray,
                        R.drawable.standard_fivestar_gray,
                        R.drawable.standard_fivestar_gray);
                star1Selected = true;
                score = "1";
            } else if ("2".equals(starScore)) {
                setStars(R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_gray,
                        R.drawable.standard_fivestar_gray,
                        R.drawable.standard_fivestar_gray);
                star2Selected = true;
                score = "2";
            } else if ("3".equals(starScore)) {
                setStars(R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_gray,
                        R.drawable.standard_fivestar_gray);
                star3Selected = true;
                score = "3";
            } else if ("4".equals(starScore)) {
                setStars(R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_gray);
                star4Selected = true;
                score = "4";
            } else if ("5".equals(starScore)) {
                setStars(R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_red,
                        R.drawable.standard_fivestar_red);
                star5Selected = true;
                score = "5";
            }
        }

        String remark = detail.getRemark();
        if (!TextUtils.isEmpty(remark)) {
            evaluateContentEdit.setText(remark);
        } else {
            evaluateContentEdit.setText("");
        }

        // Tapping star N paints stars one to N red and sets score to N. Tapping the already
        // selected star greys all five and empties score, so that tap clears the rating.
        star1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!star1Selected) {
                    setStars(R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray);
                    star1Selected = true;
                    score = "1";
                } else {
                    setStars(R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray);
                    star1Selected = false;

                    score = "";
                }

            }
        });

        // Tap on the second star: a two-star rating, or a full clear if two was already selected.
        star2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!star2Selected) {
                    setStars(R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray);
                    star2Selected = true;
                    score = "2";
                } else {
                    setStars(R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray);
                    star2Selected = false;

                    score = "";
                }
            }
        });

        // Tap on the third star: paints the first three red and sets score "3", or clears the
        // rating if three was already selected.
        star3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!star3Selected) {
                    setStars(R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray);
                    star3Selected = true;
                    score = "3";
                } else {
                    setStars(R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray);
                    star3Selected = false;

                    score = "";
                }
            }
        });

        // Tap on the fourth star: a four-star rating, or a full clear if four was already
        // selected.
        star4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!star4Selected) {
                    setStars(R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_gray);
                    star4Selected = true;
                    score = "4";
                } else {
                    setStars(R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray);
                    star4Selected = false;

                    score = "";
                }
            }
        });

        // Tap on the fifth star: all five red and score "5", or all gray with empty score if five
        // was already selected.
        star5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!star5Selected) {
                    setStars(R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_red,
                            R.drawable.standard_fivestar_red);
                    star5Selected = true;
                    score = "5";
                } else {
                    setStars(R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray,
                            R.drawable.standard_fivestar_gray);
                    star5Selected = false;
                    score = "";
                }
            }
        });
    }

}
