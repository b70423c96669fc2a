/*
 * Shows one question from a class's Q&A space as the list header, with its answers listed below
 * it, and lets the user post an answer or report or delete an answer. onCreate reads the class,
 * question and owner id from the intent. initViews then adds the header and calls loadAnswers,
 * which fetches the answers and installs a new adapter. sendAnswer and deleteAnswer each reset
 * pageNumber to 0 and call loadAnswers on success, so the list is rebuilt after every change. All
 * three requests share the progressDialog field: each creates a new dialog, and its callbacks
 * cancel whichever dialog the field holds when they run.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.QZStudySpaceQuestionsBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.CommentDialog;
import org.alrenor.ui.common.TipOffActivity;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.utils.LogUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问答空间--->回答详情
 */

public class QZStudySpaceAnswerDetailActivity extends BaseActivity implements
        OnClickListener {
    /**
     * Log tag, used only when the answer response cannot be parsed as JSON.
     */
    private static final String TAG = QZStudySpaceAnswerDetailActivity.class
            .getSimpleName();
    private ClazzBean clazzBean;
    private QZStudySpaceQuestionsBean questionsBean;
    private XListView listView;
    private ImageView iconView, menuView;
    private TextView fullNameView, contentView, timeView, countView;
    private EditText contentEdit;
    private TextView emptyView;

    private CommentDialog commentDialog;

    /**
     * User id passed in by the caller. An answer row's menu offers delete when the current user's
     * id equals it.
     */
    private String ownerId;
    private BXProgressDialog progressDialog = null;
    /**
     * Sent as the "pageNumber" parameter. Pull-load is disabled and every reload sets it to 0, so
     * only the first page is requested.
     */
    private int pageNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qz_study_space_answer_detail);
        // The "bean" and "questionsBean" extras must be present. Both are dereferenced in
        // initHeader and loadAnswers, so a missing extra fails there.
        clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
        questionsBean = (QZStudySpaceQuestionsBean) getIntent().getSerializableExtra(
                "questionsBean");
        ownerId = getIntent().getStringExtra("ownerId");
        initViews();
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.title);
        contentEdit = (EditText) findViewById(R.id.edt_content);
        title.setText("回复");
        title.setTextSize(18);
        findViewById(R.id.goback).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
        listView = (XListView) findViewById(R.id.listview);
        // Both pull gestures are off. The list is refreshed only by loadAnswers, which runs on
        // open and after a successful send or delete.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        emptyView = (TextView) findViewById(R.id.emptyView);
        // initHeader runs before loadAnswers so that the header is added before any adapter is
        // set, and countView exists before the load callback writes to it.
        initHeader();
        loadAnswers();
    }

    private void initHeader() {
        View view = getLayoutInflater().inflate(
                R.layout.qz_study_space_questions_item, null);
        iconView = (ImageView) view.findViewById(R.id.img_icon);
        menuView = (ImageView) view.findViewById(R.id.img_menu);
        menuView.setVisibility(View.GONE);
        fullNameView = (TextView) view.findViewById(R.id.tv_fullname);
        contentView = (TextView) view.findViewById(R.id.tv_content);
        timeView = (TextView) view.findViewById(R.id.tv_time);
        countView = (TextView) view.findViewById(R.id.tv_count);
        fullNameView.setText(questionsBean.getFullName());
        contentView.setText(questionsBean.getContent());
        timeView.setText(questionsBean.getCreateTime());
        // The count starts from the question's recordNum. For example, 5 shows as "5" followed by
        // the string resource. It is replaced by totalElements once the answers load.
        countView.setText(questionsBean.getRecordNum() + getString(R.string.qzstudyQuestion));
        listView.addHeaderView(view);
    }

    private void setAnswers(List<QZStudySpaceQuestionsBean> list) {
        // Each load builds a new adapter, so the list is replaced as a whole rather than appended
        // to.
        listView.setAdapter(new AnswerDetailAdapter(this, list));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback:
                // Only this back path sets a result. Leaving the screen any other way returns the
                // default result.
                setResult(131);
                finish();
                break;
            case R.id.send:
                String content = contentEdit.getText().toString();
                // TextUtils.isEmpty checks only for zero length, so text made only of spaces is
                // still sent.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(this, "请输入回复内容!", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    sendAnswer(content);
                }
                break;

            default:
                break;
        }
    }

    private void loadAnswers() {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.show();
        RequestParams params = new RequestParams();
        // The question's id and the page index identify the answers. The class id goes to the
        // helper as a separate argument.
        params.put("faqId", questionsBean.getId());
        params.put("pageNumber", pageNumber + "");
        AsyncHttpHelper.getFaqAnswers(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog is cancelled before parsing, so it closes even when the JSON is
                // malformed.
                progressDialog.cancel();
                try {
                    // The response is an object. getString coerces the "content" value to text,
                    // which Gson then parses as a list of answers. A missing key or a non-numeric
                    // totalElements throws JSONException. That exception is only logged, and the
                    // previous list and count stay on screen.
                    JSONObject jso = new JSONObject(response);
                    String content = jso.getString("content");
                    int totalElements = jso.getInt("totalElements");
                    List<QZStudySpaceQuestionsBean> list = new Gson()
                            .fromJson(
                                    content,
                                    new TypeToken<List<QZStudySpaceQuestionsBean>>() {
                                    }.getType());
                    // totalElements is the server's total number of answers, not the size of this
                    // page.
                    countView.setText(totalElements
                            + getString(R.string.qzstudyQuestion));
                    setAnswers(list);
                } catch (JSONException e) {
                    LogUtils.debug(TAG, Log.getStackTraceString(e));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                          Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                // On failure the current list and count stay unchanged.
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    /**
     * One row per answer, showing its author, text and time. A null list gives zero rows.
     */
    class AnswerDetailAdapter extends BaseAdapter {
        String tag = this.getClass().getName();
        private List<QZStudySpaceQuestionsBean> data;
        private Context context;

        @Override
        public Object getItem(int arg0) {
            return getQuestion(arg0);
        }

        public AnswerDetailAdapter(Context cxt,
                                   List<QZStudySpaceQuestionsBean> data) {
            this.data = data;
            context = cxt;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        public QZStudySpaceQuestionsBean getQuestion(int arg0) {
            // Returns null only when the list is null. Otherwise an index out of range throws from
            // List.get.
            return data == null ? null : data.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup arg2) {
            ViewHolder holder;
            // Recycled rows keep their looked-up child views in the tag, so findViewById runs only
            // when a row is first inflated.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(
                        R.layout.qz_study_space_answer_detail_item, null);
                holder.icon = (ImageView) view.findViewById(R.id.img_icon);
                holder.menuLayout = (LinearLayout) view.findViewById(R.id.llo_img_menu);
                holder.menu = (ImageView) view.findViewById(R.id.img_menu);
                holder.fullName = (TextView) view.findViewById(R.id.tv_fullname);
                holder.content = (TextView) view.findViewById(R.id.tv_content);
                holder.time = (TextView) view.findViewById(R.id.tv_time);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The adapter is built from parsed server data, and a null element here would fail on
            // the next line.
            final QZStudySpaceQuestionsBean bean = getQuestion(pos);

            holder.fullName.setText(bean.getFullName());
            holder.content.setText(bean.getContent());
            holder.time.setText(bean.getCreateTime());
            // A new listener is set on every bind, so a recycled row's menu always acts on the
            // answer now at its position.
            holder.menuLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Delete is offered when the user's role in the class is "6", when the user
                    // wrote this answer, or when the user id equals ownerId. Report is offered in
                    // every case.
                    if ("6".equals(clazzBean.getRoleInClazz())
                            || clazzBean.getUserId().equals(bean.getUserId())
                            || clazzBean.getUserId().equals(ownerId)) {
                        // 显示举报和删除
                        showCommentDialog(questionsBean.getId(), bean.getId(), true, true);
                    } else {
                        // 显示举报
                        showCommentDialog(questionsBean.getId(), bean.getId(), true, false);
                    }

                }
            });
            return view;
        }

        class ViewHolder {
            public ImageView icon;
            public LinearLayout menuLayout;
            public ImageView menu;
            public TextView fullName, content, time;

        }
    }

    /**
     * Posts the answer for this question. On success it clears the input and reloads the first
     * page. On failure the typed text stays so it can be sent again.
     */
    private void sendAnswer(String content) {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("faqId", questionsBean.getId());
        params.put("content", content);
        AsyncHttpHelper.postFaqAnswers(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                contentEdit.setText("");
                pageNumber = 0;
                loadAnswers();// 刷新回答列表
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                          Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());

    }

    /**
     * 举报 删除
     *
     * @param faqId
     * @param commentId
     * @param isTipoffVisible
     * @param isDeleteVisible
     */

    public void showCommentDialog(final String faqId, final String commentId,
                  boolean isTipoffVisible, boolean isDeleteVisible) {
        // The first listener reports the answer and the second deletes it. Both close the dialog
        // after starting their action. The two flags control which options the dialog shows.
        commentDialog = new CommentDialog(this, new OnClickListener() {

            @Override
            public void onClick(View v) {
                tipOff(commentId);
                commentDialog.dismiss();
            }
        }, new OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteAnswer(faqId, commentId);
                commentDialog.dismiss();
            }
        }, isTipoffVisible, isDeleteVisible);
        commentDialog.show();
    }

    /**
     * 举报
     */
    private void tipOff(String targetId) {
        // Only the answer's id goes to the report screen as the target, together with the class
        // bean and fixed category and type strings. The question's id is not sent.
        Intent intent = new Intent(this, TipOffActivity.class);
        intent.putExtra("bean", clazzBean);
        intent.putExtra("tipoffCategory", "coursefag_tipoff");
        intent.putExtra("tipoffType", "answer");
        intent.putExtra("targetId", targetId);
        startActivity(intent);
    }

    /**
     * 删除
     */
    private void deleteAnswer(String faqId, String commentId) {
        // Touches outside do not dismiss this dialog, so it stays up until the delete request
        // answers.
        progressDialog = new BXProgressDialog(this, getString(R.string.deleting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        RequestParams params = new RequestParams();
        // The request goes through a POST helper. The "_method" field carries "DELETE" as a form
        // parameter alongside the question and answer ids.
        params.put("_method", "DELETE");
        params.put("faqId", faqId);
        params.put("commentId", commentId);
        AsyncHttpHelper.postFaqAnswerList(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                // A successful delete reloads the first page, so the removed answer disappears and
                // the count is refreshed from totalElements.
                showToast(R.string.deleteSucc);
                pageNumber = 0;
                loadAnswers();// 刷新回答列表
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                          Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());

    }
}
