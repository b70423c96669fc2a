/*
 * Shows a class's feed as a pull-to-refresh list and handles everything a user can do to it:
 * opening a feed's detail screen, publishing, liking, pinning, deleting feeds, and commenting,
 * replying, reporting or deleting comments. loadTrends fetches pages into the shared trendsList,
 * and the adapter displays it. Every action posts through AsyncHttpHelper with the class id from
 * clazzBean. Afterwards it either re-fetches one feed through reloadFeed or clears the list and
 * reloads from page 0. The comment input, its send bar and the EditText tag together hold the
 * current reply target between the moment a reply starts and sendReply.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.QzTrendsBean;
import org.alrenor.model.server.CommentData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.CommentDialog;
import org.alrenor.ui.common.DeleteDialog;
import org.alrenor.ui.common.TipOffActivity;
import org.alrenor.ui.common.TrendsPopDialog;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.ui.school.homework2.ExcellentWorkDetailActivity;
import org.alrenor.ui.school.homework2.HomeworkDetailActivity;
import org.alrenor.ui.school.homework2.HomeworkStudentDetailActivity;
import org.alrenor.ui.school.hw4feedback.HWFeedbackDetailTea;
import org.json.JSONException;
import org.json.JSONObject;

public class QzTrendsActivity extends BaseActivity implements View.OnClickListener,
        XListView.IXListViewListener {
    /**
     * Set to this in initViews so that the anonymous listeners can build intents without an
     * outer-class reference.
     */
    private Context context;
    private TextView titleView;

    /**
     * Supplies the user id, the role in the class, and the class id that every request and every
     * detail intent needs. It is read from the "bean" extra in onCreate.
     */
    public ClazzBean clazzBean;
    private ImageView rightButton;
    public RelativeLayout titleBar;

    public XListView listView;
    public QzTrendsAdapter adapter;
    /**
     * Zero-based page index sent as "pageNumber". Refresh, publish, delete and pin reset it to 0,
     * onLoadMore increments it, and a failed load steps it back by one.
     */
    private int pageNumber = 0;
    /**
     * Handed to the adapter at construction. The activity changes this same list in place (clear,
     * addAll) and then calls notifyDataSetChanged instead of giving the adapter a new list.
     */
    public List<QzTrendsBean> trendsList = new ArrayList<QzTrendsBean>();
    private TextView emptyView;

    // QZ Input Content

    public EditText inputEdit;
    /**
     * Send bar under the input. Code in this class only ever hides it: on a list touch, in
     * onPause, and after a reply is sent.
     */
    public View sendLayout;
    public LinearLayout rootLayout;
    public String userId;

    private TrendsPopDialog popDialog;
    private DeleteDialog deleteDialog;
    private CommentDialog commentDialog;

    /**
     * A single slot shared by all requests. Each request stores a new dialog here, and each
     * callback cancels whatever dialog the field holds at the moment the callback runs.
     */
    public BXProgressDialog progressDialog = null;

    public String pendingText = "";

    public int pageSize = 20;
    /**
     * Kept equal to the input text by the TextWatcher below, so any programmatic setText also
     * overwrites it.
     */
    private String draftContent; // 当前会话草稿信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_discuss);

        // The "bean" extra is required. initViews calls clazzBean.getUserId() at once
        // and throws if it is absent.
        clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");

        initViews();

        // Loading starts only after initViews has built the adapter and list view,
        // because the response handler uses both.
        loadTrends();
    }

    /**
     * Reads userId from clazzBean first, so clazzBean must already be set. It builds the adapter
     * before loadTrends runs, because the load callback notifies it.
     */
    private void initViews() {
        context = this;
        userId = clazzBean.getUserId();
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.qzBBS);
        titleView.setTextSize(18);
        rightButton = (ImageView) findViewById(R.id.right_1);
        rightButton.setImageResource(R.drawable.tab_chat_menu_btn_bg);

        listView = (XListView) findViewById(R.id.listview);
        listView.setXListViewListener(this);
        inputEdit = (EditText) findViewById(R.id.edt_content);
        sendLayout = findViewById(R.id.llo_send);
        emptyView = (TextView) findViewById(R.id.emptyView);
        rootLayout = (LinearLayout) findViewById(R.id.llo_trends_root);

        // When the input gains focus, a touch listener is put on the list. Any touch on the list
        // then closes the keyboard and abandons the pending reply target.
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    listView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                            // Clearing the tag drops the reply target that sendReply reads, so a
                            // later send no longer points at the comment or feed chosen before.
                            inputEdit.setTag(null);
                            // Restores the typed draft. If nothing was ever typed, draftContent is
                            // null, and TextView treats null as empty text. The watcher then sets
                            // draftContent to "".
                            inputEdit.setText(draftContent);
                            inputEdit.setHint("");
                            sendLayout.setVisibility(View.GONE);
                            // Returning false leaves the touch unconsumed, so the list still
                            // scrolls and delivers item clicks after the keyboard closes.
                            return false;
                        }
                    });
                } else {
                    listView.setOnFocusChangeListener(null);
                }
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Guards against a null Editable, so draftContent is never set to null from here.
                draftContent = s == null ? "" : s.toString();
            }
        });

        // Pull-to-load-more stays off until loadTrends sees a page with at least 10 items.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);

        adapter = new QzTrendsAdapter(this, trendsList);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                openFeedDetail(position);
            }
        });
        titleBar = (RelativeLayout) findViewById(R.id.trends_title);
    }

    /**
     * Picks the detail screen by feed type and passes the feed id under the extra name each screen
     * expects. Any feed type not listed here makes the tap do nothing. For example, tapping
     * position 1 opens trendsList.get(0).
     */
    private void openFeedDetail(int position) {
        // the list's first row is the header
        QzTrendsBean qztBean = trendsList.get(position - 1);
        if ("HOMEWORKFEEDS".equals(qztBean.getFeedType())) {
            // Roles "6" and "1" open the homework detail keyed by homeworkId. Every other role
            // gets the student view keyed by userWorkId.
            if ("6".equals(clazzBean.getRoleInClazz())
                    || "1".equals(clazzBean.getRoleInClazz())) {
                Intent intent = new Intent(context, HomeworkDetailActivity.class);
                intent.putExtra("bean", clazzBean);
                intent.putExtra("homeworkId", qztBean.getId());
                startActivity(intent);
            } else {
                Intent intent = new Intent(context, HomeworkStudentDetailActivity.class);
                intent.putExtra("bean", clazzBean);
                intent.putExtra("userWorkId", qztBean.getId());
                startActivity(intent);
            }
        } else if ("HOMEWORKEXFEEDS".equals(qztBean.getFeedType())) {
            Intent intent = new Intent(context, ExcellentWorkDetailActivity.class);
            intent.putExtra("bean", clazzBean);
            intent.putExtra("homeworkExcellentId", qztBean.getId());
            startActivity(intent);
        } else if ("NOTICEFEEDS".equals(qztBean.getFeedType())) {
            Intent intent = new Intent(context, QzNoticeDetail.class);
            intent.putExtra("bean", clazzBean);
            intent.putExtra("noticeId", qztBean.getId());
            startActivity(intent);
        } else if ("COURSEFEEDS".equals(qztBean.getFeedType())) {
            Intent intent = new Intent(context, QZStudySpaceCourseDetailActivity.class);
            intent.putExtra("bean", clazzBean);
            intent.putExtra("courseId", qztBean.getId());
            intent.putExtra("ownerId", "");
            startActivity(intent);
        } else if ("FEEDBACK".equals(qztBean.getFeedType())) {
            Intent intent = new Intent(context, HWFeedbackDetailTea.class);
            intent.putExtra("bean", clazzBean);
            intent.putExtra("feedbackId", qztBean.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: right_1 opens the publish menu, goback closes the screen, and
        // send posts the reply. Other ids are ignored.
        switch (v.getId()) {
        case R.id.right_1:
            showPopMenu(v);
            break;
        case R.id.goback:
            finish();
            break;
        case R.id.send:
            sendReply();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the adapter makes the null checks in the loadTrends and reloadFeed callbacks
        // skip the update when a response arrives after destruction.
        if (adapter != null) {
            adapter = null;
        }
    }

    /**
     * Creates the popup once and reuses it on later taps. The tapped menu position becomes
     * publish_type, and request code 10 ties the publish screen's result back to onActivityResult.
     */
    private void showPopMenu(View v) {
        if (popDialog == null) {
            popDialog = new TrendsPopDialog(this, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    Intent intent = new Intent(context,
                            QzTrendsPublishActivity.class);

                    intent.putExtra("bean", clazzBean);
                    intent.putExtra("publish_type", position);
                    startActivityForResult(intent, 10);
                    popDialog.dismiss();
                }
            }, 240);
        }
        // Anchors the popup under the tapped view, shifted 4 pixels down.
        popDialog.showAsDropDown(v, 0, 4);
    }

    /**
     * 当Activity暂停的时候，
     */
    @Override
    protected void onPause() {

        // Pausing discards any reply in progress: the tag target, the text and the send bar.
        // Because the watcher also runs on setText(""), draftContent becomes "" too, so a list
        // touch after resuming restores nothing.
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        inputEdit.setTag(null);
        inputEdit.setText("");
        inputEdit.setHint("");
        sendLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 20 from the publish screen (request 10) triggers a reload. The
        // list is cleared and fetched again from page 0, so the new feed shows in server order.
        if (requestCode == 10 && resultCode == 20) {
            trendsList.clear();
            adapter.notifyDataSetChanged();
            pageNumber = 0;
            loadTrends();
        }
    }

    /**
     * Empty text shows a dialog and sends nothing. Otherwise the request parameters are built from
     * the tag. For example, a tag holding the single entry "f1" mapped to a comment by user U
     * posts content, feedId f1, targetUserId U and U's full name.
     */
    private void sendReply() {
        String contents = inputEdit.getText().toString();
        if (TextUtils.isEmpty(contents)) {
            createDialog(this, getString(R.string.not_null_reply)).show();
        } else {
            progressDialog = new BXProgressDialog(this,
                    getString(R.string.tip_getting_data));
            progressDialog.show();
            RequestParams params = new RequestParams();
            Object model = inputEdit.getTag();
            // The tag holds one of two shapes. A Map of feedId to CommentData means a
            // reply to a comment; a QzTrendsBean means a comment on the feed itself.
            if (model instanceof Map) {
                Map map = (Map) model;
                Set set = map.entrySet();
                Iterator iterator = set.iterator();
                String feedId = "";
                CommentData tcBean = null;
                // Every entry is visited and each one overwrites feedId and tcBean, so with more
                // than one entry the last one iterated wins.
                while (iterator.hasNext()) {
                    Object t = iterator.next();
                    if (t instanceof Map.Entry) {
                        Map.Entry<String, CommentData> m = (Map.Entry<String, CommentData>) t;
                        feedId = m.getKey().toString();
                        tcBean = m.getValue();
                    }
                }
                params.put("content", contents);
                params.put("feedId", feedId);
                // If no entry was found, the target fields are sent as empty strings.
                params.put("targetUserId", tcBean == null ? "" : tcBean.userId);
                params.put("targetFullName", tcBean == null ? ""
                        : tcBean.fullName);
            } else if (model instanceof QzTrendsBean) {
                params.put("content", contents);
                params.put("feedId", ((QzTrendsBean) model).getId());
                params.put("targetUserId", "");
                params.put("targetFullName", "");
            }
            // The response handler keeps the same model object and uses it again to find which
            // feed to refresh.
            AsyncHttpHelper.postFeedComments(new BxTextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode,
                        Header[] headers,
                        String response) {
                    super.onSuccess(statusCode, headers, response);
                    progressDialog.cancel();
                    // Clearing the input also resets draftContent to "" through the watcher, so a
                    // sent reply is not restored as a draft later.
                    inputEdit.setText("");
                    inputEdit.setHint("");
                    sendLayout.setVisibility(View.GONE);
                    String feedId = "";
                    // Derives feedId again exactly as above: the key of the last map entry, or the
                    // bean's id. Only that one feed is re-fetched, not the whole list.
                    if (model instanceof Map) {
                        Map map = (Map) model;
                        Set set = map.entrySet();
                        Iterator iterator = set.iterator();
                        while (iterator.hasNext()) {
                            Object t = iterator.next();
                            if (t instanceof Map.Entry) {
                                Map.Entry<String, CommentData> m = (Map.Entry<String, CommentData>) t;
                                feedId = m.getKey().toString();
                            }
                        }
                    } else if (model instanceof QzTrendsBean) {
                        feedId = ((QzTrendsBean) model).getId();
                    }
                    reloadFeed(feedId);
                }

                @Override
                public void onFailure(int statusCode,
                        Header[] headers,
                        String response,
                        Throwable throwable) {
                    super.onFailure(statusCode, headers, response, throwable);
                    progressDialog.cancel();
                    showErrorToast(response);
                }
            }, params, clazzBean.getClazzId());
        }
    }

    /**
     * The isPraise value is passed through unchanged. The request goes through postFeedPraises
     * with a _method field of PUT, and on success only this feed is re-fetched so that the like
     * count updates in place.
     */
    public void praiseFeed(final String feedId, final String isPraise) {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("_method", "PUT");
        params.put("feedId", feedId);
        params.put("isPraise", isPraise);
        AsyncHttpHelper.postFeedPraises(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,
                    Header[] headers,
                    String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                reloadFeed(feedId);
            }

            @Override
            public void onFailure(int statusCode,
                    Header[] headers,
                    String response,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    /**
     * Only a click on btn1 cancels the dialog and deletes. Clicks on any other view reach this
     * listener and do nothing here.
     */
    public void showDeleteDialog(final String feedId, final String attachment) {
        deleteDialog = new DeleteDialog(this,
                getString(R.string.delete_trends),
                getString(R.string.sure),
                getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                        case R.id.btn1:
                            deleteDialog.cancel();
                            deleteFeed(feedId, attachment);
                            break;
                        }

                    }
                });
        deleteDialog.show();
    }

    /**
     * No feed id goes in the parameters. The feed id and class id are passed to postFeed as
     * separate arguments, with _method DELETE. On success the whole list is reloaded from page 0,
     * because removing one feed shifts the later ones across pages.
     */
    public void deleteFeed(final String feedId, final String attachment) {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("_method", "DELETE");
        AsyncHttpHelper.postFeed(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,
                    Header[] headers,
                    String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                pageNumber = 0;
                trendsList.clear();
                adapter.notifyDataSetChanged();
                loadTrends();
            }

            @Override
            public void onFailure(int statusCode,
                    Header[] headers,
                    String response,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId(), feedId);
    }

    /**
     * Pinning changes the feed's place in the order, so success clears the list and reloads from
     * page 0 rather than refreshing the single feed.
     */
    public void setFeedTop(final String feedType,
            final String feedId,
            final String isTop) {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("_method", "PUT");
        params.put("feedType", feedType);
        params.put("feedId", feedId);
        params.put("isTop", isTop);
        AsyncHttpHelper.postFeedTops(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,
                    Header[] headers,
                    String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                pageNumber = 0;
                trendsList.clear();
                adapter.notifyDataSetChanged();
                loadTrends();
            }

            @Override
            public void onFailure(int statusCode,
                    Header[] headers,
                    String response,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    public void showCommentDialog(final String commentId,
            final String targetId,
            boolean isTipoffVisible,
            boolean isDeleteVisible) {
        // The first listener reports and the second deletes. Each one dismisses the dialog after
        // starting its action, and the two flags decide which of the actions the dialog shows.
        commentDialog = new CommentDialog(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reportComment(commentId, targetId);
                commentDialog.dismiss();
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteComment(commentId, targetId);
                commentDialog.dismiss();
            }
        }, isTipoffVisible, isDeleteVisible);
        commentDialog.show();
    }

    /**
     * Only targetId and the fixed category "feed_tipoff" reach the report screen. The commentId
     * argument is not put into the intent.
     */
    private void reportComment(String commentId, String targetId) {
        Intent intent = new Intent(this, TipOffActivity.class);
        intent.putExtra("bean", clazzBean);
        intent.putExtra("tipoffCategory", "feed_tipoff");
        intent.putExtra("targetId", targetId);
        startActivity(intent);
    }

    /**
     * commentId is joined to "", so a null id is sent as the text "null". After deletion, targetId
     * is passed to reloadFeed as the id of the feed to re-fetch.
     */
    public void deleteComment(final String commentId, final String targetId) {
        progressDialog = new BXProgressDialog(this, getString(R.string.deleting));
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("_method", "DELETE");
        params.put("targetId", targetId);
        params.put("commentId", "" + commentId);
        AsyncHttpHelper.postFeedCommentList(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,
                    Header[] headers,
                    String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                reloadFeed(targetId);
            }

            @Override
            public void onFailure(int statusCode,
                    Header[] headers,
                    String response,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    /**
     * Ends both the pull-to-refresh and the load-more indicators, since either gesture may have
     * started the request.
     */
    private void stopListLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        // Clearing the list and resetting to page 0 before the request means a refresh replaces
        // the contents instead of appending a duplicate first page.
        trendsList.clear();
        adapter.notifyDataSetChanged();
        pageNumber = 0;
        loadTrends();
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request. If the load fails, the failure handler steps it
        // back. For example, a failed page 2 returns the index to 1, and the next pull asks for
        // page 2 again.
        pageNumber++;
        loadTrends();
    }

    /**
     * Fetches a single feed by id and hands it to adapter.updateBean, leaving the list order and
     * page state alone. The whole response body is parsed as one QzTrendsBean. Parsing into a
     * JSONObject first means a body that is not a JSON object throws, is logged, and leaves the
     * list unchanged.
     */
    private void reloadFeed(final String feedId) {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.show();
        RequestParams params = new RequestParams();
        AsyncHttpHelper.getNewsfeed(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,
                    Header[] headers,
                    String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                try {
                    JSONObject jso = new JSONObject(response);
                    QzTrendsBean trendBean = new Gson().fromJson(jso.toString(),
                            new TypeToken<QzTrendsBean>() {
                            }.getType());

                    if (adapter != null) {
                        adapter.updateBean(trendBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode,
                    Header[] headers,
                    String response,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId(), feedId);
    }

    String mockJson = "{\"status\":true,\"data\":[{\"id\":\"talk-zFm0GULKS3-iprEWr4ClsQ\",\"referenceObjectId\":\"1008615\",\"topReference\":\"null\",\"postUserId\":\"user0000000001\",\"postUserName\":\"张三\",\"postTime\":\"1414328404933\",\"supportCount\":\"1\",\"supportUsers\":[{\"userId\":\"user0000000001\",\"fullName\":\"张三\"}],\"content\":{\"photos\":[\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-SoR3oRyhRMCpRoGV-5HUSw?fname=3a60038316a90cbeb9d4bad6ed28bcb3.jpg\",\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-DdGL14y1S5eezq2uIsPc2Q?fname=f0354a71065d0b8eae0853adee03c9c5.jpg\",\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-x6JrvaCFTNizVYDKg0tP7Q?fname=5c3aaa74c5f1e8971d9e8770d0b971f5.jpg\"],\"text\":\"好看\",\"video\":\"\"},\"replyCount\":\"0\",\"reply\":[]},{\"id\":\"talk-Nfamcj2OS8WlpjrnI_17vg\",\"referenceObjectId\":\"1008615\",\"topReference\":\"null\",\"postUserId\":\"user0000000001\",\"postUserName\":\"张三\",\"postTime\":\"1414327057665\",\"supportCount\":\"3\",\"supportUsers\":[{\"userId\":\"user0000000001\",\"fullName\":\"张三\"},{\"userId\":\"user0000000001\",\"fullName\":\"张三\"},{\"userId\":\"user0000000001\",\"fullName\":\"张三\"}],\"content\":{\"photos\":[\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-rEKcw4k_QMOypt-q0xxLUw?fname=c915151c2c7e4687521f53424aaa1fe6.jpg\",\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-178MEfkpQxW8vx014IfDrw?fname=0b2083b41fb41e7f8652b3640be2d839.jpg\",\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-fvdx9P7MS1GqB8C04YKRfA?fname=f2a79e31bc9f25edd2f5a96b6f5cf0af.jpg\"],\"text\":\"哟哟哟哟了\",\"video\":\"\"},\"replyCount\":\"3\",\"reply\":[{\"i\":\"user0000000001\",\"f\":\"张三\",\"t\":\"1414327100159\",\"c\":\"递给\"},{\"i\":\"user0000000001\",\"f\":\"张三\",\"t\":\"1414327106353\",\"c\":\"咯吃\"},{\"i\":\"user0000000001\",\"f\":\"张三\",\"t\":\"1414328343970\",\"c\":\"佛山市\"}]},{\"id\":\"talk-oQN5LVusSCivpcRhC-TYKA\",\"referenceObjectId\":\"1008615\",\"topReference\":\"null\",\"postUserId\":\"user0000000001\",\"postUserName\":\"张三\",\"postTime\":\"1414326990618\",\"supportCount\":\"2\",\"supportUsers\":[{\"userId\":\"user0000000001\",\"fullName\":\"张三\"},{\"userId\":\"user0000000001\",\"fullName\":\"张三\"}],\"content\":{\"photos\":[\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-mVc8HETDSTGpMjVUPIjj2g?fname=u79w5k0w2is9iv56xd8fylwa.jpeg\",\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-T_tIH05AQviBNkkQX_nJIA?fname=w98nd5up02gmh096dhjfiytd.jpeg\",\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-kgq14xvSTNGn8b0AUg1iGg?fname=1413019252541.jpg\",\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-a4Mh8rjZS0m-MfHfqo4fPQ?fname=6df1w8m3lz2nz3byphbw7xkml.jpeg\",\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-0mvb8ghKTiSWTlBL-RnvpQ?fname=l1b0gcc7pyg2vslpr1r5n7rb.jpeg\"],\"text\":\"够你\",\"video\":\"\"},\"replyCount\":\"2\",\"reply\":[{\"i\":\"user0000000001\",\"f\":\"张三\",\"t\":\"1414327006362\",\"c\":\"这是什么\"},{\"i\":\"user0000000001\",\"f\":\"张三\",\"t\":\"1414327018365\",\"c\":\"哈哈\"}]}]}";

    /**
     * Requests page pageNumber and appends the feeds under the response's "content" key to
     * trendsList. Whether more pages are offered depends on the page size: 15 items are appended
     * and load-more is enabled, 7 items are appended and it is disabled, and a null list adds
     * nothing and disables it.
     */
    private void loadTrends() {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("pageNumber", "" + pageNumber);
        AsyncHttpHelper.getFeeds(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,
                    Header[] headers,
                    String response) {
                super.onSuccess(statusCode, headers, response);
                // The indicators are stopped before parsing, so they also end when the parse below
                // fails.
                stopListLoading();
                progressDialog.cancel();
                JSONObject jso;
                try {
                    jso = new JSONObject(response);
                    // A missing "content" key throws JSONException, which is caught below. Nothing
                    // is appended and pageNumber is not rolled back.
                    String data = jso.getString("content");
                    List<QzTrendsBean> list = new Gson().fromJson(data,
                            new TypeToken<List<QzTrendsBean>>() {
                            }.getType());
                    if (list == null) {
                        listView.setPullLoadEnable(false);
                    } else if (list == null || list.size() < 10) {
                        trendsList.addAll(list);
                        listView.setPullLoadEnable(false);
                    } else if (list != null && list.size() >= 10) {
                        trendsList.addAll(list);
                        listView.setPullLoadEnable(true);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode,
                    Header[] headers,
                    String response,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                // Rolls back the increment from onLoadMore, but never below 0, so a failed first
                // page or refresh stays at page 0.
                if (pageNumber > 0) {
                    pageNumber -= 1;
                }
                progressDialog.cancel();
                stopListLoading();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }
}
