/*
 * Shows one feedback entry to a teacher, along with its replies, and lets the user reply, delete
 * the entry or open its read list. onCreate reads the class bean and feedback ID from the intent,
 * then runs findViews, initViews, initListeners and loadData in that order, so the header is
 * attached before the adapter is set and listeners get views that already exist. loadData starts
 * two independent requests: one fills the header views and the other fills the shared replies list
 * that the adapter reads. A successful reply reloads both, a successful delete closes the screen,
 * and each failure cancels its progress dialog and shows the server response as an error toast.
 */
package org.alrenor.ui.school.hw4feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.server.HWFeedbackData;
import org.alrenor.model.FileBean;
import org.alrenor.model.RepliesData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DoubleButtonDialog;
import org.alrenor.ui.common.RoundImageView;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.qz.NoScrollListAdapter;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;

/**
 * 学情反馈 老师端 详情页
 *
 */
public class HWFeedbackDetailTea extends BaseActivity implements View.OnClickListener {

    private LinearLayout goBackButton;
    private ImageView rightButton;
    private TextView titleView;
    /**
     * Passed in under "bean" and must be non-null. Its ID goes into every request, and its role
     * decides which controls appear.
     */
    private ClazzBean clazzBean;

    private RoundImageView avatarImage;
    private TextView authorView;
    private TextView timeView;
    private TextView contentView;
    private TextView readCountView;
    private TextView unReadCountView;
    private NoScrollGridView imageGrid;
    private NoScrollListView otherAttachmentList;

    /**
     * Passed in under "feedbackId" and sent with each request about this entry.
     */
    private String feedbackId;

    /**
     * Null until loadFeedbackDetail succeeds; fillFeedbackDetail is only called after it is
     * assigned.
     */
    private HWFeedbackData feedbackDetail;

    /**
     * The same list instance is handed to the adapter, so loadReplies refills it in place instead
     * of replacing it.
     */
    private List<RepliesData> replies = new ArrayList<RepliesData>();

    private ListView replyListView;
    // 回复编辑框
    private EditText replyContentEdit;
    private Button replyButton;
    /**
     * Holds the reply box and send button; it is shown or hidden from the feedback's isReplied
     * value.
     */
    private View replyEditLayout;

    private HWFeedbackDetailTeaAdapter adapter;

    /**
     * Kept in a field so the dialog's own button listeners can cancel it.
     */
    private DoubleButtonDialog deleteDialog;

    private LinearLayout readLayout;

    /**
     * Only the feedback-detail request uses this field; the other requests keep their dialog in a
     * local variable.
     */
    private BXProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hw_feedback_detail_tea);

        clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
        feedbackId = getIntent().getStringExtra("feedbackId");

        // Order matters: initViews uses views found here, and loadData's callbacks write into the
        // header views and the adapter.
        findViews();
        initViews();
        initListeners();
        loadData();
    }

    /*
     * 控件初始化
     */
    private void findViews() {

        goBackButton = (LinearLayout) this.findViewById(R.id.goback);
        rightButton = (ImageView) this.findViewById(R.id.right_1);
        titleView = (TextView) this.findViewById(R.id.title);
        replyListView = (ListView) this.findViewById(R.id.listview);
        replyContentEdit = (EditText) this.findViewById(R.id.replyContentEt);
        replyButton = (Button) this.findViewById(R.id.btn_reply);
        replyEditLayout = this.findViewById(R.id.llo_edit_reply);

        // Inflated separately and added as a list header, so the author, content, attachments and
        // read counts scroll together with the replies.
        View feedbackHeader = LayoutInflater.from(this).inflate(R.layout.hw_feedback_detail_tea_head, null);
        avatarImage = (RoundImageView) feedbackHeader.findViewById(R.id.icon);
        authorView = (TextView) feedbackHeader.findViewById(R.id.tv_author);
        timeView = (TextView) feedbackHeader.findViewById(R.id.tv_time);
        contentView = (TextView) feedbackHeader.findViewById(R.id.tv_content);
        imageGrid = (NoScrollGridView) feedbackHeader.findViewById(R.id.grid);
        otherAttachmentList = (NoScrollListView) feedbackHeader.findViewById(R.id.listview_noscroll);
        readCountView = (TextView) feedbackHeader.findViewById(R.id.tv_read);
        unReadCountView = (TextView) feedbackHeader.findViewById(R.id.tv_unread);
        readLayout = (LinearLayout) feedbackHeader.findViewById(R.id.llo_feedback_read);

        // Must come before setAdapter in initViews; the header then scrolls with the replies
        // as list position 0.
        replyListView.addHeaderView(feedbackHeader);
    }

    /*
     * 初始化界面
     */
    private void initViews() {

        titleView.setText(R.string.hw_feedback_detail);
        titleView.setTextSize(18);

        rightButton.setImageResource(R.drawable.icon_homework_delete_nor);
        // The delete icon shows only for role values "6" or "1"; fillFeedbackDetail repeats the
        // same test for the read-count row.
        if ("6".equals(clazzBean.getRoleInClazz()) || "1".equals(clazzBean.getRoleInClazz())) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }

        // The adapter reads the replies field directly, so it stays empty until loadReplies fills
        // that list.
        adapter = new HWFeedbackDetailTeaAdapter(this.getContext(), replies);
        replyListView.setAdapter(adapter);
    }

    /*
     * 添加监听
     */
    private void initListeners() {
        goBackButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        readLayout.setOnClickListener(this);
        replyButton.setOnClickListener(this);
    }

    /*
     * 加载数据
     */
    private void loadData() {
        // The two requests run at the same time, and each shows its own progress dialog; their
        // responses may arrive in either order.
        loadFeedbackDetail();
        loadReplies();
    }

    /**
     * 加载反馈信息
     */
    private void loadFeedbackDetail() {
        progressDialog = new BXProgressDialog(HWFeedbackDetailTea.this, getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // No body parameters are sent; the class ID and feedback ID go to the helper as separate
        // arguments.
        RequestParams params = new RequestParams();
        AsyncHttpHelper.getFeedback(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                // The whole response is parsed as one HWFeedbackData before any header view is
                // updated.
                feedbackDetail = new Gson().fromJson(response, new TypeToken<HWFeedbackData>() {
                }.getType());
                fillFeedbackDetail();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId(), feedbackId);
    }

    private void fillFeedbackDetail() {
        ImageLoader.getInstance().displayImage(feedbackDetail.avatar, avatarImage);
        authorView.setText(feedbackDetail.fullName);
        timeView.setText(feedbackDetail.createTime);
        contentView.setText(feedbackDetail.content);
        // The grid shows only when the list is non-null and non-empty; otherwise it keeps its
        // layout visibility.
        final ArrayList<String> imageList = feedbackDetail.getImageAttachment();
        if (imageList != null && imageList.size() > 0) {
            imageGrid.setVisibility(View.VISIBLE);
            imageGrid.setAdapter(new GridAdapter(HWFeedbackDetailTea.this, imageList));
            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    Intent i = new Intent(HWFeedbackDetailTea.this.getContext(), BxGallery.class);
                    // The clicked position indexes the same imageList the grid adapter was built
                    // from, so the gallery opens on the tapped image.
                    i.putExtra("org.boxiao.IMAGES", imageList);
                    i.putExtra("org.boxiao.IMAGE_POSITION", pos);
                    // Passes the pixel size of the 80dp dimension to the gallery.
                    i.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
                    startActivity(i);
                }
            });
        }

        List<FileBean> otherList = feedbackDetail.getOtherAttachment();
        if (otherList != null && otherList.size() > 0) {
            otherAttachmentList.setVisibility(View.VISIBLE);
            otherAttachmentList.setAdapter(new NoScrollListAdapter(HWFeedbackDetailTea.this, otherList));
        }
        // Read counts are formatted as count over total; for example, readCount 12 and totalCount
        // 30 show "12/30", and unReadCount 18 shows "18/30".
        if ("6".equals(clazzBean.getRoleInClazz()) || "1".equals(clazzBean.getRoleInClazz())) {
            readLayout.setVisibility(View.VISIBLE);
            readCountView.setText(feedbackDetail.readCount + "/" + feedbackDetail.totalCount);
            unReadCountView.setText(feedbackDetail.unReadCount + "/" + feedbackDetail.totalCount);
        } else {
            readLayout.setVisibility(View.GONE);
        }
        // The reply box shows only when isReplied is exactly "0"; null or any other value hides
        // it.
        if (feedbackDetail.isReplied != null && "0".equals(feedbackDetail.isReplied)) {
            replyEditLayout.setVisibility(View.VISIBLE);
        } else {
            replyEditLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 加载回复信息
     */
    private void loadReplies() {
        // A local dialog, so this request's callbacks cancel their own dialog and not the one held
        // by the detail request.
        final BXProgressDialog bar = new BXProgressDialog(HWFeedbackDetailTea.this, getString(R.string.tip_getting_data));
        bar.setCanceledOnTouchOutside(false);
        bar.show();

        RequestParams params = new RequestParams();
        // Unlike the detail request, this one sends the feedback ID as a request parameter and
        // passes only the class ID to the helper.
        params.put("feedbackId", feedbackId);
        AsyncHttpHelper.getFeedbackReplies(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                bar.cancel();
                List<RepliesData> list = new Gson().fromJson(response, new TypeToken<List<RepliesData>>() {
                }.getType());
                // Clearing and refilling the shared list, followed by notifyDataSetChanged,
                // replaces the shown replies instead of appending a second copy after a reload.
                replies.clear();
                replies.addAll(list);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                bar.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view ID; the four cases match the four views given this listener in
        // initListeners.
        switch (v.getId()) {
            case R.id.right_1:
                // 提醒确认后删除该反馈。
                showDeleteDialog();
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.btn_reply:
                sendReply();
                break;
            case R.id.llo_feedback_read:
                openReplyList();
                break;
            default:
                break;
        }
    }

    private void sendReply() {
        final BXProgressDialog bar = new BXProgressDialog(HWFeedbackDetailTea.this, getString(R.string.replying));
        bar.setCanceledOnTouchOutside(false);
        bar.show();
        RequestParams params = new RequestParams();
        params.put("feedbackId", feedbackId);
        // The edit box's current text is sent as the reply content.
        params.put("content", replyContentEdit.getText());
        AsyncHttpHelper.postFeedbackReplies(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                bar.cancel();
                showToast(R.string.replySucc);
                // Reloads the header as well as the replies, so the reply box's visibility is
                // recomputed from the fresh isReplied value.
                loadData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                bar.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    /**
     * 查看已读列表
     */
    private void openReplyList() {
        Intent intent = new Intent(HWFeedbackDetailTea.this, HWFeedbackReplyList.class);
        intent.putExtra("from", "read");
        intent.putExtra("bean", clazzBean);
        intent.putExtra("feedbackId", feedbackId);
        startActivity(intent);
    }

    /** 弹出删除确认对话框 */
    private void showDeleteDialog() {
        // The first listener only closes the dialog; the second starts the delete request and then
        // closes the dialog without waiting for the result.
        deleteDialog = createDoubleBtnDialog(
                HWFeedbackDetailTea.this,
                "确定要删除这条学情反馈？",
                R.drawable.fail,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.cancel();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteFeedback();
                        deleteDialog.cancel();
                    }
                });

        deleteDialog.show();
    }

    private void deleteFeedback() {
        final BXProgressDialog bar = new BXProgressDialog(HWFeedbackDetailTea.this, getString(R.string.deleting));
        bar.setCanceledOnTouchOutside(false);
        bar.show();
        RequestParams params = new RequestParams();
        // Sent as a POST carrying a "_method" value of "DELETE", with the class and feedback IDs
        // as helper arguments.
        params.put("_method", "DELETE");
        AsyncHttpHelper.postFeedback(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                bar.cancel();
                showToast(R.string.deleteSucc);
                // Closes the detail screen once the entry has been removed.
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                bar.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId(), feedbackId);
    }
}
