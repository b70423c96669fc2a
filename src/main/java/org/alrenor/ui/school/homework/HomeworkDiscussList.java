/*
 * Shows the discussion board for one homework item: a list header with the homework's details,
 * followed by discussion posts that load from the server a page at a time. Every server action
 * follows the same path. A progress dialog is shown, the request runs through
 * mApp.runOnBackground, the JSON "status" flag is checked, and a numeric message is sent to
 * uiHandler, which updates the views on the main thread. Most successful writes (reply, the two
 * support calls and both deletes) clear discussList and reload the first page. The shared state is
 * discussList, progressDialog, inputText (filled with the homework id and passed to every request)
 * and the tag on inputEdit, which names the post a reply goes to.
 */
package org.alrenor.ui.school.homework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.model.QzMember;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DeleteDialog;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.HomeworkDiscussAdapter;
import org.alrenor.ui.school.homework.model.HomeworkDiscussListModel;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.TimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pull-to-refresh and load-more callbacks of XListView, and View.OnClickListener
 * for the title bar and send buttons. The per-post actions arrive through four overridden
 * callbacks, onLoadFailed, onDataLoaded, onReplyResult and onDiscussPosted.
 */
public class HomeworkDiscussList extends BbsBase implements View.OnClickListener,
        XListView.IXListViewListener {

    /**
     * Fifteen subject background drawables, paired by index with the strings in
     * R.array.course_bg_keys when courseBgMap is built.
     */
    int[] courseBgResIds = new int[]{R.drawable.course_bg_1,
            R.drawable.course_bg_2, R.drawable.course_bg_3,
            R.drawable.course_bg_4, R.drawable.course_bg_5,
            R.drawable.course_bg_6, R.drawable.course_bg_7,
            R.drawable.course_bg_8, R.drawable.course_bg_9,
            R.drawable.course_bg_10, R.drawable.course_bg_11,
            R.drawable.course_bg_12, R.drawable.course_bg_13,
            R.drawable.course_bg_14, R.drawable.course_bg_15};
    /**
     * Course names read from resources; index i is a key for courseBgResIds[i].
     */
    String[] courseBgKeys;
    /**
     * Maps a course name to its background drawable; a course name with no entry falls back to
     * course_bg_1 in the header.
     */
    Map<String, Integer> courseBgMap;
    /**
     * Confirmation dialogs for deleting a whole post and a single reply; each callback builds a
     * fresh one and keeps it so the button handler can cancel it.
     */
    private DeleteDialog deleteTalkDialog;
    private DeleteDialog deleteReplyDialog;
    /**
     * Header view holding the post count; it starts at the homework's countNum and is overwritten
     * with discussList.size() after each page arrives.
     */
    TextView revertCountView;
    /**
     * "No posts" text, made visible by uiHandler only when a load leaves discussList empty.
     */
    TextView emptyView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_discuss);
        courseBgKeys = getResources().getStringArray(
                R.array.course_bg_keys);
        // The map must exist before initViews, because the header uses it to pick the
        // subject background.
        courseBgMap = buildCourseBgMap(courseBgKeys,
                courseBgResIds);
        initViews();
        // Starts from an empty list so the first page from loadData("") is the only content.
        discussList.clear();
        // An empty cursor makes loadData request the newest page rather than an older one.
        loadData("");
    }

    /**
     * 初始化界面
     */
    private void initViews() {

        // The starting Intent must carry a HomeworkListModel under "model"; every header field and
        // every request id below is read from it.
        Intent i = getIntent();
        homework = (HomeworkListModel) i.getSerializableExtra("model");
        // The homework id becomes inputText, the board id passed to every load, reply, support and
        // delete request.
        this.inputText = homework.getHomeworkId();
        // Filled with the signed-in user's id taken from mApp.userInfo.
        this.replyToName = mApp.userInfo.getData().getBxc_user().getUserId_valid();
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.homework_discuss);
        ImageView right_1 = (ImageView) findViewById(R.id.right_1);
        right_1.setImageResource(R.drawable.icon_create_new);
        listView = (XListView) findViewById(R.id.listview);
        listView.setXListViewListener(this);
        inputEdit = (EditText) findViewById(R.id.edt_content);
        emptyView = findViewById(R.id.llo_send);
        emptyView2 = (TextView) findViewById(R.id.emptyView);

        // While the input box has focus, a touch on the list closes the keyboard and drops the
        // pending reply. That means clearing the target tag, the text and the hint, and hiding the
        // send bar.
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    listView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    inputEdit.getWindowToken(), 0);
                            inputEdit.setTag(null);
                            inputEdit.setText("");
                            inputEdit.setHint("");
                            emptyView.setVisibility(View.GONE);
                            // Returning false leaves the touch unconsumed, so the list still
                            // scrolls and handles clicks normally.
                            return false;
                        }
                    });
                } else {
                    listView.setOnFocusChangeListener(null);
                }
            }
        });
        // listview头部
        View header = LayoutInflater.from(this).inflate(
                R.layout.homework_list_teacher_item2, null);
        // The header shows the homework itself above the posts, so list position 0 is this view
        // and not a discussion item.
        TextView tv_author = (TextView) header.findViewById(R.id.tv_author);
        TextView tv_subject = (TextView) header.findViewById(R.id.tv_subject);
        TextView tv_time = (TextView) header.findViewById(R.id.tv_time);
        revertCountView = (TextView) header
                .findViewById(R.id.tv_revert_count);
        TextView tv_content = (TextView) header
                .findViewById(R.id.tv_content);
        TextView tv_start_time = (TextView) header
                .findViewById(R.id.tv_start_time);
        TextView tv_end_time = (TextView) header
                .findViewById(R.id.tv_end_time);
        NoScrollGridView grid = (NoScrollGridView) header.findViewById(R.id.grid);

        tv_author.setText(homework.getTeacherName());
        tv_time.setText(homework.getCostTime());
        revertCountView.setText(String.valueOf(homework.getCountNum()));
        tv_content.setText(homework.getContent());// 作业内容
        // The start time is formatted to the minute, while the deadline below goes through
        // formatDate.
        tv_start_time.setText(TimeUtils.formatDateMinute(homework.getCrtTime()));// 开始时间
        tv_end_time.setText(TimeUtils.formatDate(homework.getLastestFinish()));
        tv_subject.setText(homework.getCircleCourse().getShortName());// 科目

        // The subject badge colour is looked up by the full course name, while its text shows the
        // short name.
        String courseName = homework.getCircleCourse().getCourseName();
        if (courseBgMap.containsKey(courseName)) {// 科目背景颜色
            tv_subject.setBackgroundResource(courseBgMap
                    .get(courseName));
        } else {
            tv_subject.setBackgroundResource(R.drawable.course_bg_1);
        }

        // The attachment grid appears only when fileUrl is non-empty. Otherwise it keeps whatever
        // visibility the layout gives it.
        if (!TextUtils.isEmpty(homework.getFileUrl())) {
            grid.setVisibility(View.VISIBLE);
            final ArrayList<String> list = new ArrayList<String>();
            // Attachment URLs are joined by ";". For example "a.jpg;b.jpg" gives two entries, and
            // by String.split rules a trailing ";" adds no empty entry.
            String[] urls = homework.getFileUrl().split(";");
            for (int index = 0; index < urls.length; index++) {
                list.add(urls[index]);
            }
            // The grid adapter and the gallery list are both built from the same urls array, so
            // the tapped position pos is also the index of that image in the list sent to
            // BxGallery.
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int pos, long id) {
                    Intent i = new Intent(HomeworkDiscussList.this,
                            BxGallery.class);
                    i.putExtra("org.boxiao.IMAGES", list);
                    i.putExtra("org.boxiao.IMAGE_POSITION", pos);
                    // Along with the image list and start position, the gallery is given the pixel
                    // size of the 80dp dimension.
                    i.putExtra(
                            "org.boxiao.IMAGE_SIZE",
                            getResources().getDimensionPixelSize(
                                    R.dimen.view_80dp));
                    startActivity(i);
                }
            });
            grid.setAdapter(new GridAdapter(HomeworkDiscussList.this, urls));
        }

        listView.addHeaderView(header);
        // Loading older pages is off until a first page comes back full; pull-to-refresh is
        // available from the start.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        // The adapter is given discussList itself, so every later clear or add on that list
        // followed by notifyDataSetChanged updates the rows.
        discussAdapter = new HomeworkDiscussAdapter(this, discussList);
        listView.setAdapter(discussAdapter);
    }

    // sample json
    String sampleJson = "{\"status\":true,\"data\":["
            + "{\"id\":\"talk-zFm0GULKS3-iprEWr4ClsQ\","
            + "\"referenceObjectId\":\"1008615\","
            + "\"topReference\":\"null\","
            + "\"postUserId\":\"bj0000000000001\","
            + "\"postUserName\":\"张小明\","
            + "\"postTime\":\"1414328404933\","
            + "\"supportCount\":\"1\","
            + "\"supportUsers\":[{\"userId\":\"bj0000000000001\",\"fullName\":\"张小明\"}],"
            + "\"content\":{"
            + "\"photos\":["
            + "\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-SoR3oRyhRMCpRoGV-5HUSw?fname=3a60038316a90cbeb9d4bad6ed28bcb3.jpg\","
            + "\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-DdGL14y1S5eezq2uIsPc2Q?fname=f0354a71065d0b8eae0853adee03c9c5.jpg\","
            + "\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-x6JrvaCFTNizVYDKg0tP7Q?fname=5c3aaa74c5f1e8971d9e8770d0b971f5.jpg\"],"
            + "\"text\":\"好看\","
            + "\"video\":\"\"},"
            + "\"replyCount\":\"0\","
            + "\"reply\":[]"
            + "},"
            + "{\"id\":\"talk-Nfamcj2OS8WlpjrnI_17vg\","
            + "\"referenceObjectId\":\"1008615\","
            + "\"topReference\":\"null\","
            + "\"postUserId\":\"bj0000000000001\","
            + "\"postUserName\":\"张小明\","
            + "\"postTime\":\"1414327057665\","
            + "\"supportCount\":\"3\","
            + "\"supportUsers\":[{\"userId\":\"bj0000000000001\",\"fullName\":\"张小明\"},{\"userId\":\"bj0000000000001\",\"fullName\":\"张小明\"},{\"userId\":\"bj0000000000001\",\"fullName\":\"张小明\"}],"
            + "\"content\":{"
            + "\"photos\":["
            + "\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-rEKcw4k_QMOypt-q0xxLUw?fname=c915151c2c7e4687521f53424aaa1fe6.jpg\","
            + "\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-178MEfkpQxW8vx014IfDrw?fname=0b2083b41fb41e7f8652b3640be2d839.jpg\","
            + "\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-fvdx9P7MS1GqB8C04YKRfA?fname=f2a79e31bc9f25edd2f5a96b6f5cf0af.jpg\"],"
            + "\"text\":\"哟哟哟哟了\","
            + "\"video\":\"\"},"
            + "\"replyCount\":\"3\","
            + "\"reply\":["
            + "{\"i\":\"bj0000000000001\",\"f\":\"张小明\",\"t\":\"1414327100159\",\"c\":\"递给\"},"
            + "{\"i\":\"bj0000000000001\",\"f\":\"张小明\",\"t\":\"1414327106353\",\"c\":\"咯吃\"},"
            + "{\"i\":\"bj0000000000001\",\"f\":\"张小明\",\"t\":\"1414328343970\",\"c\":\"佛山市\"}"
            + "]"
            + "},"
            + "{\"id\":\"talk-oQN5LVusSCivpcRhC-TYKA\","
            + "\"referenceObjectId\":\"1008615\","
            + "\"topReference\":\"null\","
            + "\"postUserId\":\"bj0000000000001\","
            + "\"postUserName\":\"张小明\","
            + "\"postTime\":\"1414326990618\","
            + "\"supportCount\":\"2\","
            + "\"supportUsers\":[{\"userId\":\"bj0000000000001\",\"fullName\":\"张小明\"},{\"userId\":\"bj0000000000001\",\"fullName\":\"张小明\"}],"
            + "\"content\":{"
            + "\"photos\":["
            + "\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-mVc8HETDSTGpMjVUPIjj2g?fname=u79w5k0w2is9iv56xd8fylwa.jpeg\","
            + "\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-T_tIH05AQviBNkkQX_nJIA?fname=w98nd5up02gmh096dhjfiytd.jpeg\","
            + "\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-kgq14xvSTNGn8b0AUg1iGg?fname=1413019252541.jpg\","
            + "\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-a4Mh8rjZS0m-MfHfqo4fPQ?fname=6df1w8m3lz2nz3byphbw7xkml.jpeg\","
            + "\"http:\\/\\/download.example\\/download\\/homework\\/2014\\/10\\/26\\/20\\/download1-0mvb8ghKTiSWTlBL-RnvpQ?fname=l1b0gcc7pyg2vslpr1r5n7rb.jpeg\"],"
            + "\"text\":\"够你\","
            + "\"video\":\"\"},"
            + "\"replyCount\":\"2\","
            + "\"reply\":["
            + "{\"i\":\"bj0000000000001\",\"f\":\"张小明\",\"t\":\"1414327006362\",\"c\":\"这是什么\"},"
            + "{\"i\":\"bj0000000000001\",\"f\":\"张小明\",\"t\":\"1414327018365\",\"c\":\"哈哈\"}"
            + "]" + "}" + "]" + "}";

    /**
     * 界面按钮点击事件
     */
    @Override
    public void onClick(View v) {
        // Dispatches by view id. Any id not listed is ignored.
        switch (v.getId()) {
            case R.id.right_1:
                // Opens the create screen for this homework's board. Request code 10 is what
                // onActivityResult checks for.
                Intent i = new Intent(this, HomeworkDiscussCreate.class);
                i.putExtra("referenceId", this.inputText);
                startActivityForResult(i, 10);
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.send:
                // The send button posts the typed text as a reply through sendReply.
                sendReply();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen clears the same reply state the list touch listener clears: the
        // keyboard, the tag naming the target post, the text, the hint and the send bar. Any
        // half-typed reply is therefore discarded.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        inputEdit.setTag(null);
        inputEdit.setText("");
        inputEdit.setHint("");
        emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the create screen started with request code 10 ends with result code
        // 20. Any other result leaves the list as it is.
        if (requestCode == 10 && resultCode == 20) {
            // The cleared list is shown first so old rows do not stay visible while the new first
            // page loads.
            discussList.clear();
            discussAdapter.notifyDataSetChanged();
            loadData("");
        }
    }

    /**
     * 加载数据
     *
     * @param lastTime : 列表最后一条的发表时间戳，为空时加载第一页
     */
    private void loadData(final String lastTime) {

        // The dialog is created once and reused. If a reply, support or delete message left it
        // showing, this reload keeps it up and resets the title, and message 0 or -1 closes it
        // when the load ends.
        if (progressDialog == null) {
            progressDialog = new BXProgressDialog(this,
                    getString(R.string.tip_getting_data));
        } else {
            progressDialog.setTitle(R.string.tip_getting_data);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // The network call and JSON parsing run off the main thread. Results go back only through
        // uiHandler messages.
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                String result;
                // An empty cursor requests the latest posts. Otherwise lastTime, the post time of
                // the oldest post already loaded, asks for the posts before it.
                if (TextUtils.isEmpty(lastTime)) {
                    result = mApp
                            .getControllerNet().getBoardLastTalk(
                                    getApplicationContext(), inputText);
                } else {
                    result = mApp
                            .getControllerNet().getBoardTalks(
                                    getApplicationContext(), inputText, lastTime);
                }
                // Success needs a "status" key that is true. A missing or false status takes the
                // error branch, and a reply that is not valid JSON takes the catch branch; both
                // send -1.
                try {
                    JSONObject result_jso = new JSONObject(result);
                    if (result_jso.has("status")
                            && result_jso.getBoolean("status")) {
                        // The "data" array is turned back into text and parsed by JsonTools into a
                        // list of post models.
                        JSONArray jsa = result_jso.getJSONArray("data");
                        List<HomeworkDiscussListModel> data = JsonTools
                                .jsonToHomeworkDiscussListModel(jsa.toString());
                        Message msg = new Message();
                        msg.obj = data;
                        msg.what = 0;
                        // arg1 tells the handler whether another page may exist. If pageSize were
                        // 10, a page of 10 posts sets arg1 to 0 and enables load-more, while 7
                        // posts set it to 1 and disable it.
                        if (data.size() >= pageSize) {
                            msg.arg1 = 0;
                        } else {
                            msg.arg1 = 1;
                        }
                        uiHandler.sendMessage(msg);
                    } else {
                        // -1 only stops the list indicators and closes the progress dialog; the
                        // list stays as it was.
                        uiHandler.sendEmptyMessage(-1);
                        ErrorMessageManager.handleErrorWithDialog(
                                HomeworkDiscussList.this, result_jso);
                    }
                } catch (JSONException e) {
                    uiHandler.sendEmptyMessage(-1);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发表回帖
     */
    private void sendReply() {
        // A reply needs non-empty text. An empty box only shows a warning dialog and sends no
        // request.
        final String text = inputEdit.getText().toString();
        if (TextUtils.isEmpty(text)) {
            createDialog(this,
                    getString(R.string.not_null_reply))
                    .show();
        } else {
            // The tag on inputEdit holds the id of the post being answered. It must have been set
            // before a non-empty reply is sent, and it is cleared again after a successful reply,
            // on pause and on list touch.
            final String id = inputEdit.getTag().toString();
            // A new dialog is created here rather than reused. It stays open on success, because
            // message 4 skips the cancel, and the reload that follows closes it.
            progressDialog = new BXProgressDialog(this,
                    getString(R.string.tip_getting_data));
            progressDialog.show();
            mApp.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    // The reply is posted to this homework's board, addressed to the post id from
                    // the tag.
                    String result = mApp
                            .getControllerNet()
                            .replyTalk(getApplicationContext(),
                                    inputText, id, text);
                    try {
                        JSONObject result_jso = new JSONObject(result);
                        if (result_jso.has("status")
                                && result_jso.getBoolean("status")) {
                            // Message 4 clears the input state and reloads the list from the first
                            // page.
                            uiHandler.sendEmptyMessage(4);
                        } else {
                            uiHandler.sendEmptyMessage(-1);
                            ErrorMessageManager.handleErrorWithDialog(
                                    HomeworkDiscussList.this, result_jso);
                        }
                    } catch (JSONException e) {
                        uiHandler.sendEmptyMessage(-1);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onLoadFailed(final String id) {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.show();
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // Sends a support request for post id on this board. Success sends message 3,
                // which reloads the list so the new support count is shown.
                String result = mApp
                        .getControllerNet()
                        .supportTalk(getApplicationContext(),
                                inputText, id);
                try {
                    JSONObject result_jso = new JSONObject(result);
                    if (result_jso.has("status")
                            && result_jso.getBoolean("status")) {
                        uiHandler.sendEmptyMessage(3);
                    } else {
                        uiHandler.sendEmptyMessage(-1);
                        ErrorMessageManager.handleErrorWithDialog(
                                HomeworkDiscussList.this, result_jso);
                    }
                } catch (JSONException e) {
                    uiHandler.sendEmptyMessage(-1);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDataLoaded(final String id) {
        progressDialog = new BXProgressDialog(this,
                getString(R.string.tip_getting_data));
        progressDialog.show();
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // Sends a cancel-support request for post id on this board. It shares the success
                // message 3 and the same reload path with the support call above.
                String result = mApp
                        .getControllerNet()
                        .cancelSupport(getApplicationContext(),
                                inputText, id);
                try {
                    JSONObject result_jso = new JSONObject(result);
                    if (result_jso.has("status")
                            && result_jso.getBoolean("status")) {
                        uiHandler.sendEmptyMessage(3);
                    } else {
                        uiHandler.sendEmptyMessage(-1);
                        ErrorMessageManager.handleErrorWithDialog(
                                HomeworkDiscussList.this, result_jso);
                    }
                } catch (JSONException e) {
                    uiHandler.sendEmptyMessage(-1);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onReplyResult(final String id) {
        // Nothing is deleted until the confirm button (btn1) is pressed. Other button ids fall
        // through to the default branch.
        deleteTalkDialog = new DeleteDialog(this,
                getString(R.string.homework_delete_message), getString(R.string.sure),
                getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn1:
                        // The dialog stays up through the delete and, because message 5 skips the
                        // cancel, through the reload that follows.
                        progressDialog = new BXProgressDialog(
                                HomeworkDiscussList.this,
                                getString(R.string.tip_getting_data));
                        progressDialog.show();
                        mApp.runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                String result = mApp
                                        .getControllerNet()
                                        .deleteTalk(getApplicationContext(),
                                                inputText, id);
                                try {
                                    JSONObject result_jso = new JSONObject(
                                            result);
                                    if (result_jso.has("status")
                                            && result_jso
                                            .getBoolean("status")) {
                                        // Message 5 is handled like 3: it clears the input and
                                        // list and reloads the first page.
                                        uiHandler
                                                .sendEmptyMessage(5);
                                    } else {
                                        uiHandler.sendEmptyMessage(-1);
                                        ErrorMessageManager
                                                .handleErrorWithDialog(
                                                        HomeworkDiscussList.this,
                                                        result_jso);
                                    }
                                } catch (JSONException e) {
                                    uiHandler.sendEmptyMessage(-1);
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The confirmation is dismissed as soon as the request is queued, without
                        // waiting for the result.
                        deleteTalkDialog.cancel();
                        break;

                    default:
                        break;
                }
            }
        });
        deleteTalkDialog.show();

    }

    @Override
    public void onDiscussPosted(String id, final String postTimeStamp) {
        // A single reply is identified by its post id together with its post timestamp. Both are
        // captured for the confirm handler.
        deleteReplyDialog = new DeleteDialog(this,
                getString(R.string.homework_delete_reply), getString(R.string.sure),
                getString(R.string.cancel), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn1:
                        progressDialog = new BXProgressDialog(
                                HomeworkDiscussList.this,
                                getString(R.string.tip_getting_data));
                        progressDialog.show();
                        mApp.runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                // The timestamp is sent as text next to the post id, so the server
                                // can pick out which reply under that post to remove.
                                String result = mApp
                                        .getControllerNet()
                                        .deleteTalkReply(getApplicationContext(),
                                                inputText, id,
                                                postTimeStamp + "");
                                try {
                                    JSONObject result_jso = new JSONObject(
                                            result);
                                    if (result_jso.has("status")
                                            && result_jso
                                            .getBoolean("status")) {
                                        // Success reuses message 3, so the list reloads and shows
                                        // the reply gone.
                                        uiHandler
                                                .sendEmptyMessage(3);
                                    } else {
                                        uiHandler.sendEmptyMessage(-1);
                                        ErrorMessageManager
                                                .handleErrorWithDialog(
                                                        HomeworkDiscussList.this,
                                                        result_jso);
                                    }
                                } catch (JSONException e) {
                                    uiHandler.sendEmptyMessage(-1);
                                    e.printStackTrace();
                                }
                            }
                        });
                        // As with post deletion, the dialog closes before the request finishes.
                        deleteReplyDialog.cancel();
                        break;
                    default:
                        break;
                }
            }
        });
        deleteReplyDialog.show();
    }

    /**
     * 停止LISTVIEW刷新或加载
     */
    private void stopListLoading() {
        // Stops both the pull-down refresh and the load-more indicators, whichever one started the
        // request.
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    /**
     * UI线程主要是控制UI更新
     */
    public Handler uiHandler = new Handler() {

        // Created as a field without an explicit Looper, so it is bound to the thread that builds
        // the activity, normally the main thread. Background runnables touch views only through
        // this handler.
        @Override
        public void handleMessage(Message msg) {
            // Each message, success or -1, ends any pull animation in progress.
            stopListLoading();
            if (progressDialog != null && progressDialog.isShowing()) {
                // Messages 3, 4, 5 and 6 keep the progress dialog open. Messages 3, 4 and 5 all
                // start loadData, which reuses the dialog while it is showing, so the spinner
                // lasts until the reload's own message 0 or -1 closes it.
                if (msg.what != 3
                        && msg.what != 6
                        && msg.what != 5
                        && msg.what != 4) {
                    progressDialog.cancel();
                }
            }

            switch (msg.what) {
                case 0: // 列表数据加载完成
                    @SuppressWarnings("unchecked")
                    List<HomeworkDiscussListModel> data = (ArrayList<HomeworkDiscussListModel>) msg.obj;
                    // arg1 == 0 means the page was full, so older posts may remain and pulling up
                    // can load them.
                    if (msg.arg1 == 0) {
                        listView.setPullLoadEnable(true);
                    } else {
                        listView.setPullLoadEnable(false);
                    }
                    // New posts are appended, so after paging the list holds every page loaded so
                    // far, oldest last, which onLoadMore relies on for its cursor.
                    if (msg.obj != null) {// DiscussListModel 有个成员QzMember需要设置一下
                        for (HomeworkDiscussListModel model : data) {
                            // Each post is linked to the member record found for this homework's
                            // board and the poster's user id before it is added.
                            QzMember qzMember = QzController.getQzMember(inputText, model.getPostUserId());
                            model.setQzMember(qzMember);
                            discussList.add(model);
                        }
                        discussAdapter.notifyDataSetChanged();
                    }
                    // The header count is set to the number of posts now held. For example, a
                    // first page of 10 followed by a second of 4 shows 14.
                    if (discussList != null) { // 设置回帖数目
                        revertCountView.setText(String
                                .valueOf(discussList.size()));
                    }
                    if (discussList.size() == 0) {
                        // 若列表为空，则显示空的TextView
                        emptyView2.setVisibility(View.VISIBLE);
                    } else {
                        emptyView2.setVisibility(View.GONE);
                    }
                    break;
                case 3: // 点赞或删除后重新加载
                case 5:
                    // Only the text and send bar are reset here. The reply tag and hint stay,
                    // while message 4 below also clears those.
                    inputEdit.setText("");
                    emptyView.setVisibility(View.GONE);
                    // The list is emptied and the adapter notified before reloading, so the rows
                    // are cleared at once and the fresh first page is not added on top of old
                    // rows.
                    discussList.clear(); // 清空list并重新加载
                    discussAdapter.notifyDataSetChanged();
                    loadData("");
                    break;
                case 4: // 回帖成功后清空输入框并重新加载
                    // After a successful reply the target tag, text and hint are all cleared, so
                    // the next reply needs a new target.
                    inputEdit.setTag(null);
                    inputEdit.setText("");
                    inputEdit.setHint("");
                    emptyView.setVisibility(View.GONE);
                    discussList.clear(); // 清空list并重新加载
                    discussAdapter.notifyDataSetChanged();
                    loadData("");
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void onRefresh() {
        // onRefresh starts over from the first page.
        discussList.clear();
        discussAdapter.notifyDataSetChanged();
        loadData("");
    }

    @Override
    public void onLoadMore() {
        // The post time of the last loaded item is the cursor for the next, older page. With an
        // empty list (emptied for a reload) there is nothing to page back from, so the indicator
        // is stopped.
        if (discussList.isEmpty()) {
            stopListLoading();
            return;
        }
        // For example, if the last post has postTime 1000, loadData("1000") asks the server for
        // posts older than that time.
        long lastTime = discussList.get(discussList.size() - 1)
                .getPostTime();
        loadData(String.valueOf(lastTime));
    }

    /**
     * 构建 courseBgMap
     */
    private Map<String, Integer> buildCourseBgMap(String[] keys, int[] values) {
        // Each key is mapped to the drawable at the same index, so keys must not outnumber values.
        // A repeated key keeps the drawable of its last occurrence.
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }
}
