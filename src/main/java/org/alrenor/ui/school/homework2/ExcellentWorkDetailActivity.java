/*
 * Shows one excellent homework entry with its praises and comments, and lets the user praise,
 * reply, report or delete. onCreate reads the class bean and entry id from the intent, builds the
 * list with a header view, then starts two independent requests: one fills headData and the
 * header, the other fills the praise list and the comment rows. Reply, praise and comment deletion
 * each re-run loadComments on success, so the lists are refetched from the server rather than
 * edited locally. The reply target travels in the EditText's tag: a row tap sets it, and a
 * top-level reply or a successful send clears it.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.FileBean;
import org.alrenor.model.server.CommentData;
import org.alrenor.model.server.HeadData;
import org.alrenor.model.server.PraiseData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.CommentDialog;
import org.alrenor.ui.common.DeleteDialog;
import org.alrenor.ui.common.PopMenuDialog;
import org.alrenor.ui.common.TipOffActivity;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.qz.NoScrollListAdapter;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.json.JSONException;
import org.json.JSONObject;

public class ExcellentWorkDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.right_cancel)
    TextView right_cancel;
    @InjectView(R.id.content)
    EditText content;
    @InjectView(R.id.reply)
    TextView reply;
    @InjectView(R.id.listview)
    ListView listview;
    /**
     * Rows read by both click handlers; loadComments replaces this reference with each freshly
     * parsed list.
     */
    List<CommentData> comments = new ArrayList<CommentData>();
    /**
     * Filled by loadComments; isPraisedByMe scans it to choose between praising and withdrawing.
     */
    List<PraiseData> praises = new ArrayList<PraiseData>();
    ExcellentWorktailDeCommentAdapter commentAdapter;
    HeadView headView;
    String homeworkExcellentId;
    /**
     * onItemLongClick reads referrerId from it; while null the user is treated as not the
     * referrer.
     */
    HeadData headData;
    /**
     * Must be present in the intent as "bean", since onCreate reads its role at once. It supplies
     * the user id, class id and role for every request and permission check.
     */
    ClazzBean clazzBean;
    /**
     * Kept as a field so the menu's own click listener can dismiss it.
     */
    PopMenuDialog popMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.excellentwork_detail);
        ButterKnife.inject(this);
        // Both extras come from the launching intent; homeworkExcellentId keys the load and delete
        // requests.
        clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
        homeworkExcellentId = getIntent().getStringExtra("homeworkExcellentId");
        //班级角色为6时显示删除按钮
        if ("6".equals(clazzBean.getRoleInClazz())) {
            right_cancel.setText("删除");
            right_cancel.setVisibility(View.VISIBLE);
        }
        // initViews must run first. It creates headView and the adapter that both request
        // callbacks write into.
        initViews();//初始化
        loadHeadData();
        loadComments();

    }

    private void initViews() {
        title.setText("优秀作业详情");
        commentAdapter = new ExcellentWorktailDeCommentAdapter(this, comments);
        // The header is inflated without a parent and added before setAdapter, which older
        // ListView versions require. It takes list position 0, which the row handlers skip.
        View view = LayoutInflater.from(this).inflate(R.layout.excellentwork_detail_head, null);
        headView = new HeadView(view);
        listview.addHeaderView(view);
        listview.setAdapter(commentAdapter);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);
        headView.discuss.setOnClickListener(this);
        reply.setOnClickListener(this);
    }

    void showHeadData(HeadData headData) {
        headView.title.setText(headData.title);
        headView.teacher.setText(headData.referrerName);
        headView.author.setText(headData.fullName);
        headView.reason.setText(headData.remark);
        headView.content.setText(headData.content);
        headView.time.setText(headData.createTime);
        ImageLoader.getInstance().displayImage(headData.avatar, headView.icon);
        // A non-empty subject URL gets a size suffix appended. A missing one becomes an empty URI,
        // so no subject image is shown.
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(headData.subjectUrl) ? "" : (headData.subjectUrl + ".subject_52.png"), headView.subject);
        // Files are split by category. For example, image, doc, image gives two URLs for the grid
        // and one entry for the list. llo_hide is only made visible here, when at least one file
        // exists.
        if (headData.fileList != null && headData.fileList.size() > 0) {
            final ArrayList<String> urls_img = new ArrayList<String>();
            final List<FileBean> other_list = new ArrayList<FileBean>();
            for (FileBean b : headData.fileList) {
                if ("image".equals(b.getCategory()))
                    urls_img.add(b.getUrl());
                else
                    other_list.add(b);
            }
            headView.grid1.setAdapter(new GridAdapter(this, urls_img));
            headView.grid1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Grid positions match urls_img because the GridAdapter is built from that
                    // same list, so pos opens the tapped image.
                    Intent i = new Intent(getContext(), BxGallery.class);
                    i.putExtra("org.boxiao.IMAGES", urls_img);
                    i.putExtra("org.boxiao.IMAGE_POSITION", pos);
                    i.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
                    startActivity(i);
                }
            });
            headView.no_scroll_listview.setAdapter(new NoScrollListAdapter(this, other_list));
            headView.llo_hide.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_cancel://删除
                new DeleteDialog(this, "删除优秀作业?", "确定", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteHomework();
                    }
                }).show();
                break;
            case R.id.goback://左返回
                finish();
                break;
            case R.id.reply://发送回复
                // The raw text is passed on; sendReply rejects it if it is empty.
                String str = content.getText().toString();
                sendReply(str);
                break;
            case R.id.discuss: {
                // isSupport is captured when the menu opens. The praise item then sends "0" if the
                // user has already praised and "1" otherwise.
                final boolean isSupport = isPraisedByMe();//判断当前用户是否已点赞
                popMenu = new PopMenuDialog(getContext(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popMenu.dismiss();
                        switch (v.getId()) {
                            case R.id.llo_praise:
                                if (isSupport)
                                    praiseHomework("0");
                                else
                                    praiseHomework("1");
                                break;
                            case R.id.llo_reply:
                                // Clearing the tag makes the next send a reply to the entry itself
                                // rather than to a comment author.
                                content.setText("");
                                content.setTag(null);
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                break;
                        }
                    }
                }, isSupport);
                popMenu.showAsDropDown(v);
                break;
            }
        }
    }

    /**
     * Linear scan by user id. It returns false on an empty list, for example before loadComments
     * has finished.
     */
    boolean isPraisedByMe() {
        boolean isSupport = false;
        //判断当前用户是否在点赞人中
        for (PraiseData p : praises) {
            if (clazzBean.getUserId().equals(p.userId)) {
                isSupport = true;
                break;
            }
        }
        return isSupport;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header added in initViews, so comment rows are offset by one. For
        // example, position 3 maps to comments.get(2). This only holds while the comments field is
        // the same list the current adapter shows.
        if (position != 0) {//位置0是头部视图
            CommentData commentData = comments.get(position - 1);
            //角色为6或推荐人本人时显示举报和删除菜单，否则只有评论者本人可删除
            if (!"6".equals(clazzBean.getRoleInClazz()) && (headData == null || !clazzBean.getUserId().equals(headData.referrerId))) {
                if (clazzBean.getUserId().equals(commentData.userId))
                    showCommentMenu(commentData.id, false, true);
                else
                    showCommentMenu(commentData.id, true, false);
            } else {
                showCommentMenu(commentData.id, true, true);
            }
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position != 0) {
            CommentData commentData = comments.get(position - 1);
            // Taps on your own comment do nothing. Tapping someone else's stores that comment in
            // the tag, so sendReply adds targetFullName and targetUserId.
            if (!clazzBean.getUserId().equals(commentData.userId)) {
                content.setHint("回复 " + commentData.fullName);
                content.setTag(commentData);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private CommentDialog commentDialog;

    /**
     * A new dialog is built on each call. The field lets its inner listeners dismiss it, and each
     * listener captures commentId.
     */
    public void showCommentMenu(final String commentId, boolean isTipoffVisible, boolean isDeleteVisible) {
        commentDialog = new CommentDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTipOff(commentId);
                commentDialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteComment(commentId);
                commentDialog.dismiss();
            }
        }, isTipoffVisible, isDeleteVisible);
        commentDialog.show();
    }

    /**
     * 开启举报页面并传递相关数据
     */
    private void openTipOff(String targetId) {
        Intent intent = new Intent(this, TipOffActivity.class);
        intent.putExtra("bean", clazzBean);
        // The category string and comment id tell TipOffActivity what is being reported.
        intent.putExtra("tipoffCategory", "homework_excellent_tipoff");
        intent.putExtra("commentId", targetId);//记录当前要举报的评论ID
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 获取优秀作业详细信息
     */
    private void loadHeadData() {
        // The progress dialog is cancelled in both the success and failure callbacks.
        final BXProgressDialog bar = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        bar.show();
        AsyncHttpHelper.getHomeworkExcellent(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                bar.cancel();
                // headData is set only here, on success. sendReply and praiseHomework read
                // headData.id, so they do nothing until this request has succeeded.
                headData = new Gson().fromJson(response, HeadData.class);
                showHeadData(headData);
                //推荐人本人且角色为1时显示删除按钮
                if (clazzBean.getUserId().equals(headData.referrerId) && "1".equals(clazzBean.getRoleInClazz())) {
                    right_cancel.setText("删除");
                    right_cancel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                bar.cancel();
                showErrorToast(response);
            }
        }, null, clazzBean.getClazzId(), homeworkExcellentId);
    }

    /**
     * 获取优秀作业评论列表
     */
    private void loadComments() {
        // Both lists are emptied and the adapter refreshed before the request, so rows from a
        // previous load disappear while it runs.
        praises.clear();
        comments.clear();
        commentAdapter.notifyDataSetChanged();
        final BXProgressDialog bar = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        bar.show();
        AsyncHttpHelper.getHomeworkExcellentComment(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                bar.cancel();
                try {
                    JSONObject jso = new JSONObject(response);
                    // This local shadows the praises field; the loop copies each item into the
                    // field.
                    List<PraiseData> praises = new Gson().fromJson(jso.getString("praiseData"),
                            new TypeToken<List<PraiseData>>() {
                            }.getType());
                    if (praises != null && praises.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (PraiseData p : praises) {
                            // Names are joined with commas, for example A and B become "A,B"; the
                            // separator is skipped before the first name.
                            sb.append(sb.length() > 0 ? "," : "");
                            sb.append(p.fullName);
                            ExcellentWorkDetailActivity.this.praises.add(p);
                        }
                        headView.praise.setText(sb.toString());
                        headView.llo_praise.setVisibility(View.VISIBLE);
                    } else
                        headView.llo_praise.setVisibility(View.GONE);
                    // The field now points to the parsed list. Click positions index into it from
                    // here on.
                    comments = new Gson().fromJson(jso.getString("commentData"),
                            new TypeToken<List<CommentData>>() {
                            }.getType());
                    // A non-empty result gets a new adapter over the new list; otherwise the
                    // existing adapter is attached again.
                    if (comments != null && comments.size() > 0) {
                        commentAdapter = new ExcellentWorktailDeCommentAdapter(getContext(), comments);
                        listview.setAdapter(commentAdapter);
                    } else {
                        listview.setAdapter(commentAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                bar.cancel();
                showErrorToast(response);
            }
        }, null, clazzBean.getClazzId(), homeworkExcellentId);
    }

    /**
     * 发表评论
     */
    private void sendReply(String contentStr) {
        if (headData == null)
            return;
        if (TextUtils.isEmpty(contentStr))
            createDialog(this, "回复内容不能为空！").show();
        else {
            final BXProgressDialog bar = new BXProgressDialog(this, getString(R.string.tip_getting_data));
            bar.show();
            RequestParams params = new RequestParams();
            params.put("content", contentStr);
            // The entry id sent is headData.id from the server, not the intent extra.
            params.put("targetId", headData.id);
            // The reply-to fields are added only when a row tap left a CommentData in the tag.
            if (content.getTag() instanceof CommentData) {
                CommentData commentData = (CommentData) content.getTag();
                params.put("targetFullName", commentData.fullName);
                params.put("targetUserId", commentData.userId);
            }
            AsyncHttpHelper.postHomeworkExcellentComments(new BxTextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    super.onSuccess(statusCode, headers, response);
                    bar.cancel();
                    // Input, tag and hint are reset only on success. On failure the typed text and
                    // target stay, so the user can resend.
                    content.setText("");
                    content.setTag(null);
                    content.setHint("请输入回复内容");
                    loadComments();// 更新回帖列表
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    super.onFailure(statusCode, headers, response, throwable);
                    bar.cancel();
                    showErrorToast(response);
                }
            }, params, clazzBean.getClazzId());
        }
    }

    /**
     * 删除优秀作业
     */
    private void deleteHomework() {
        final BXProgressDialog bar = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        bar.show();
        RequestParams params = new RequestParams();
        // The delete is sent as a POST with a "_method" override field.
        params.put("_method", "DELETE");
        AsyncHttpHelper.postHomeworkExcellent(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                bar.cancel();
                // Result code 21 goes to the launching screen before this one closes.
                setResult(21);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                bar.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId(), homeworkExcellentId);
    }

    /**
     * 删除评论
     */
    private void deleteComment(final String commentId) {
        final BXProgressDialog bar = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        bar.show();
        RequestParams params = new RequestParams();
        params.put("_method", "DELETE");
        // The comment id goes as a request argument while the entry id travels in the params.
        params.put("homeworkExcellentId", homeworkExcellentId);
        AsyncHttpHelper.postHomeworkExcellentComment(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                bar.cancel();
                showToast(R.string.deleteSucc);
                loadComments();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                bar.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId(), commentId);
    }

    /**
     * 点赞
     */
    private void praiseHomework(String isPraise) {
        if (headData == null)
            return;
        final BXProgressDialog bar = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        bar.show();
        RequestParams params = new RequestParams();
        // "isPraise" is "1" to praise and "0" to withdraw, as chosen in the popup menu's handler.
        params.put("homeworkExcellentId", headData.id);
        params.put("isPraise", isPraise);
        AsyncHttpHelper.postHomeworkExcellentPraises(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                bar.cancel();
                // The praise list is refetched so that isPraisedByMe reflects the new state the next
                // time the menu opens.
                loadComments();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                bar.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }
}
