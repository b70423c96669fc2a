/*
 * Shows one homework item of a class. onCreate reads the class bean and homework id from the
 * launching intent, binds the views, and fetches the homework through AsyncHttpHelper.getHomework
 * behind a progress dialog. Gson parses the JSON reply into homeworkDetail; showDetail copies it
 * into the views, and later menu actions read it. Header taps go through onClick: users who are
 * neither in role "6" nor the publisher get a score button that opens a web page, and the others
 * get a drop-down menu to evaluate, score, copy or delete. A successful delete finishes the
 * activity with result code 514.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.FileBean;
import org.alrenor.model.HomeworkDetail;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DoubleButtonDialog;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.mobile.MobileBoxiao;
import org.alrenor.ui.qz.GridAdapter;
import org.alrenor.ui.qz.NoScrollListAdapter;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;

public class HomeworkDetailActivity extends BaseActivity implements
        OnClickListener {

    private static final String tag = HomeworkDetailActivity.class
            .getSimpleName();

    private LinearLayout backLayout; // 返回
    private TextView titleView; // 标题
    private ImageView moreIcon; // 更多
    private TextView scoreButton; // 显示评分
    private Context context;

    private LinearLayout summaryLayout, detailLayout; // 总结布局，详情布局

    /**
     * Shared by loadHomework and deleteHomework. Each of them builds a new dialog and replaces
     * this field, and the network callbacks cancel whichever dialog the field holds when they run.
     */
    private BXProgressDialog progressDialog;
    /**
     * Class the homework belongs to, taken from the "bean" extra. Its clazz id goes into both
     * server calls and both score URLs, and the whole bean is passed on as "bean" to the evaluate,
     * copy and user-status screens.
     */
    private ClazzBean clazz;
    /**
     * Built lazily on the first tap of the more icon and then reused. Every menu action dismisses
     * it after acting.
     */
    private HomeworkPopDialog popDialog;
    private String homeworkId;
    /**
     * Stays null until the first successful load; openEvaluate reads its submit mode and id.
     */
    private HomeworkDetail homeworkDetail;

    private ImageView subjectIcon; // 科目图标
    private TextView homeworkTitleView; // 作业标题

    private TextView suggestTimeView, standardView; // 时间，标准
    private ImageView avatarView; // 头像
    private TextView fullNameView; // 用户名
    private TextView createTimeView; // 发布时间
    private TextView contentView; // 作业内容
    private NoScrollGridView imageGrid;
    private NoScrollListView fileList;
    private TextView summaryView; // 总结
    private TextView evaluatedNumView, submitNumView, readNumView;// 已评，已做，已读

    /**
     * Kept in a field so the anonymous button listeners created with it can cancel the same
     * dialog.
     */
    private DoubleButtonDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_detail3);
        // The "bean" extra must be present. loadHomework calls clazz.getClazzId() right away and
        // would throw if it were missing.
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        homeworkId = getIntent().getStringExtra("homeworkId");

        findViews();
        initViews();
        initListeners();
        loadHomework();

    }

    /**
     * Also stores the activity as context, which openEvaluate later uses to start activities.
     */
    private void findViews() {
        context = this;
        backLayout = (LinearLayout) findViewById(R.id.goback);
        titleView = (TextView) findViewById(R.id.title);
        moreIcon = (ImageView) findViewById(R.id.right_1);
        scoreButton = (TextView) findViewById(R.id.right_cancel);
        subjectIcon = (ImageView) findViewById(R.id.homework_subject_name);
        homeworkTitleView = (TextView) findViewById(R.id.homework_title);

        suggestTimeView = (TextView) findViewById(R.id.homework_suggest_time);
        standardView = (TextView) findViewById(R.id.homework_detail_standand);
        avatarView = (ImageView) findViewById(R.id.avatar);
        fullNameView = (TextView) findViewById(R.id.homework_fullname);
        createTimeView = (TextView) findViewById(R.id.homework_createtime);
        contentView = (TextView) findViewById(R.id.homework_content);
        imageGrid = (NoScrollGridView) findViewById(R.id.homework_image_grid);
        fileList = (NoScrollListView) findViewById(R.id.homework_file_list);
        summaryView = (TextView) findViewById(R.id.homework_summary);
        evaluatedNumView = (TextView) findViewById(R.id.homework_evaluated_num);
        submitNumView = (TextView) findViewById(R.id.homework_submit_num);
        readNumView = (TextView) findViewById(R.id.homework_read_num);

        summaryLayout = (LinearLayout) findViewById(R.id.llo_summary);
        detailLayout = (LinearLayout) findViewById(R.id.llo_homework_detail);
    }

    private void initViews() {
        titleView.setText(R.string.homework_datainfo);
        titleView.setTextSize(18);
    }

    private void initListeners() {
        backLayout.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        evaluatedNumView.setOnClickListener(this);
        submitNumView.setOnClickListener(this);
        readNumView.setOnClickListener(this);
        scoreButton.setOnClickListener(this);
    }

    /**
     * The request params stay empty because the class id and homework id go to getHomework as
     * separate arguments. Touching outside the progress dialog does not close it, and both
     * callbacks cancel it before doing anything else.
     */
    private void loadHomework() {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        RequestParams params = new RequestParams();
        AsyncHttpHelper.getHomework(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                // A TypeToken over a non-generic class yields the same type as
                // HomeworkDetail.class.
                homeworkDetail = new Gson().fromJson(response,
                        new TypeToken<HomeworkDetail>() {
                        }.getType());
                showDetail(homeworkDetail);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazz.getClazzId(), homeworkId);
    }

    private void showDetail(final HomeworkDetail homeworkDetail) {
        // Both conditions must hold to show the score button. For example, a user in role "2"
        // viewing someone else's homework gets the score button, while role "6" or a matching user
        // id gets the menu.
        if (!"6".equals(clazz.getRoleInClazz())
                && !clazz.getUserId().equals(homeworkDetail.getUserId())) {
            // 其他用户显示已评分按钮
            moreIcon.setVisibility(View.GONE);
            scoreButton.setVisibility(View.VISIBLE);
            scoreButton.setText(R.string.display_score);
        } else {
            // 角色为6或发布者显示更多菜单
            moreIcon.setVisibility(View.VISIBLE);
            scoreButton.setVisibility(View.GONE);
            moreIcon.setImageResource(R.drawable.homework_more);
            moreIcon.setVisibility(View.VISIBLE);
        }

        // The detail block is made visible only here, so after a failed load it keeps whatever
        // visibility the layout declares.
        detailLayout.setVisibility(View.VISIBLE);
        // 设置属性值
        ImageLoader.getInstance().displayImage(homeworkDetail.getSubjectUrl(), subjectIcon);
        homeworkTitleView.setText("     " + homeworkDetail.getTitle());
        // The value is joined with the minutes suffix as is, so a suggested time of 30 shows as
        // "30分钟".
        suggestTimeView.setText((homeworkDetail.getSuggestTime() + "分钟"));
        standardView.setText(homeworkDetail.getStandard());
        fullNameView.setText(homeworkDetail.getFullName());
        createTimeView.setText(homeworkDetail.getCreateTime());

        String contentStr = homeworkDetail.getContent();
        // TextUtils.isEmpty treats null and "" alike, so either one hides the content view.
        if (TextUtils.isEmpty(contentStr)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(contentStr);
        }

        String summaryStr = homeworkDetail.getSummary();
        if (TextUtils.isEmpty(summaryStr)) {
            summaryLayout.setVisibility(View.GONE);
        } else {
            summaryLayout.setVisibility(View.VISIBLE);
            summaryView.setText(summaryStr);
        }

        // Each counter is shown as a count over the number published. For example, 3 evaluated out
        // of 40 published reads "3/40".
        evaluatedNumView.setText(homeworkDetail.getEvaluatedNum() + "/"
                + homeworkDetail.getPublishedNum());
        submitNumView.setText(homeworkDetail.getSubmitNum() + "/"
                + homeworkDetail.getPublishedNum());
        readNumView.setText(homeworkDetail.getReadNum() + "/"
                + homeworkDetail.getPublishedNum());

        // 图片附件，点击查看大图
        final ArrayList<String> imageList = homeworkDetail
                .getImageAttachment();
        // The grid, and the file list below, are only switched to VISIBLE when there are items. An
        // empty list leaves them as the layout declares and sets no adapter.
        if (imageList.size() > 0) {
            imageGrid.setVisibility(View.VISIBLE);
            GridAdapter adapter = new GridAdapter(this, imageList);
            imageGrid.setAdapter(adapter);
            imageGrid.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int pos, long id) {
                    // The gallery receives the full image list, the tapped position and the pixel
                    // size of the view_80dp dimension, so it can open at the image that was
                    // tapped.
                    Intent i = new Intent(getApplicationContext(),
                            BxGallery.class);
                    i.putExtra("org.boxiao.IMAGES", imageList);
                    i.putExtra("org.boxiao.IMAGE_POSITION", pos);
                    i.putExtra("org.boxiao.IMAGE_SIZE",
                            getResources().getDimensionPixelSize(
                                    R.dimen.view_80dp));
                    startActivity(i);
                }
            });
        }
        // 附件
        ArrayList<FileBean> files = homeworkDetail.getOtherAttachment();
        if (files.size() > 0) {
            fileList.setVisibility(View.VISIBLE);
            NoScrollListAdapter adapter = new NoScrollListAdapter(this, files);
            fileList.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        // right_cancel is the score button and right_1 is the more icon. The three counters map to
        // types as they stand: evaluated opens pending, submitted opens submitted, and read opens
        // reviewed.
        switch (v.getId()) {
            case R.id.right_cancel:
                openScoreWeb();
                break;
            case R.id.right_1:
                showPopMenu(v);
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.homework_evaluated_num:
                openUserStatus(Constants.HomeworkStatusType.pending);
                break;
            case R.id.homework_submit_num:
                openUserStatus(Constants.HomeworkStatusType.submitted);
                break;
            case R.id.homework_read_num:
                openUserStatus(Constants.HomeworkStatusType.reviewed);
                break;
            default:
                break;
        }
    }

    /**
     * Passes the class bean, the homework id and the chosen status type, so the next screen can
     * list users in that state.
     */
    private void openUserStatus(String type) {
        Intent intent = new Intent(this, HomeworkUserStatusActivity.class);
        intent.putExtra("bean", clazz);
        intent.putExtra("homeworkId", homeworkId);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * The item listener is created together with the dialog, so menu positions 0 to 3 always mean
     * evaluate, score page, copy and delete. The dialog drops down from the tapped icon.
     */
    private void showPopMenu(View v) {
        if (popDialog == null) {
            popDialog = new HomeworkPopDialog(this,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            switch (position) {
                                case 0:
                                    openEvaluate();
                                    break;
                                case 1:
                                    openScoreWebPopup();
                                    break;
                                case 2:
                                    openCopyHomework();
                                    break;
                                case 3:
                                    showDeleteConfirm();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }, 240);
        }

        popDialog.showAsDropDown(v, 0, 4);
    }

    /**
     * Builds the score page URL from the user's space host. For example, with clazz id 12 and
     * homework id 345, the host is followed by
     * "bxc-space-homework/phonepage/homework/12/scorePage/345". It differs from openScoreWeb only
     * in dismissing the menu afterwards.
     */
    private void openScoreWebPopup() {
        String url = BxApplication.getInstance().userInfo.getData().getBxc_user().getBxcSpaceHost()
                + "bxc-space-homework/phonepage/homework/" + clazz.getClazzId()
                + "/scorePage" + "/" + homeworkId;
        Intent intent = new Intent(this, MobileBoxiao.class);
        intent.putExtra("title", "");
        intent.putExtra("tradeInterface", url);
        startActivity(intent);
        popDialog.dismiss();
    }

    /**
     * Reached from the score button, which has no menu to dismiss, so it only opens the web page.
     */
    private void openScoreWeb() {
        String url = BxApplication.getInstance().userInfo.getData().getBxc_user().getBxcSpaceHost()
                + "bxc-space-homework/phonepage/homework/" + clazz.getClazzId()
                + "/scorePage" + "/" + homeworkId;
        Intent intent = new Intent(this, MobileBoxiao.class);
        intent.putExtra("title", "");
        intent.putExtra("tradeInterface", url);
        startActivity(intent);
    }

    /**
     * Only a submit mode equal to HomeworkType.typeOne opens online evaluation; any other value,
     * null included, opens offline evaluation. Both pass the id from the loaded detail rather than
     * the homeworkId extra.
     */
    private void openEvaluate() {
        if (Constants.HomeworkType.typeOne.equals(homeworkDetail.getSubmitRequired())) {
            // 在线评分
            Intent intent = new Intent(context,
                    HomeworkEvaluateOnLineActivity.class);
            intent.putExtra("bean", clazz);
            intent.putExtra("homeworkId", homeworkDetail.getId());
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context,
                    HomeworkEvaluateOffLineActivity.class);
            intent.putExtra("bean", clazz);
            intent.putExtra("homeworkId", homeworkDetail.getId());
            context.startActivity(intent);
        }
        popDialog.dismiss();
    }

    /**
     * The source homework id is passed under "fromHomeworkId", not "homeworkId".
     */
    private void openCopyHomework() {
        Intent intent = new Intent(this, CopyHomeworkActivity.class);
        intent.putExtra("bean", clazz);
        intent.putExtra("fromHomeworkId", homeworkId);
        startActivity(intent);

        popDialog.dismiss();
    }

    /**
     * A new confirm dialog is built on every call. The first button only cancels it, the second
     * cancels it and starts the delete. The menu is dismissed as soon as the dialog is shown.
     */
    private void showDeleteConfirm() {

        deleteDialog = createDoubleBtnDialog(this,
                getString(R.string.confirm_delete), R.drawable.fail,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deleteDialog.cancel();
                    }
                }, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deleteDialog.cancel();
                        deleteHomework();
                    }
                });
        deleteDialog.show();

        popDialog.dismiss();
    }

    /**
     * Sends a POST whose "_method" field names DELETE, with the class and homework ids as separate
     * arguments. On success it shows a toast, sets result 514 for the caller and finishes. On
     * failure it only shows the error, and the screen stays open.
     */
    private void deleteHomework() {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.deleting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("_method", "DELETE");
        AsyncHttpHelper.postHomework(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                showToast(R.string.deleteFriendSucc);
                setResult(514);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazz.getClazzId(), homeworkId);
    }

}
