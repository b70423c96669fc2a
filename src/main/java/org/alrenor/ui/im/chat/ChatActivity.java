/*
 * Runs a one-to-one instant-messaging screen. It shows the stored conversation with one friend in
 * a pull-to-refresh list and offers text, emoji, tool and hold-to-record voice input. Message
 * pages are read from IMChatMessageTable on a background thread. Every list change is posted to
 * the shared handler, whose what codes decide whether rows are prepended, appended, replaced or
 * only redrawn on the UI thread. Sending, recording and grid building go through ChatController,
 * while sent, received, uploaded and downloaded messages and friend and connection changes arrive
 * through listeners that onCreate registers and onDestroy removes.
 */
package org.alrenor.ui.im.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.OnLowMemoryListener;
import org.alrenor.R;
import org.alrenor.controller.ChatController;
import org.alrenor.database.IMChatMessageTable;
import org.alrenor.database.IMFileDownloadListener;
import org.alrenor.database.IMFileUploadObserver;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.ClearEditText;
import org.alrenor.ui.common.gif.FaceManager;
import org.alrenor.ui.common.pager.CirclePageIndicator;
import org.alrenor.ui.common.pager.JazzyViewPager;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.account.ChatObserverInterface;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.account.FriendStatusChangeListener;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.roster.AddFriendVerify;
import org.alrenor.ui.im.roster.FacePageAdeapter;
import org.alrenor.ui.im.roster.FriendDetail;
import org.alrenor.utils.AnimUtils;
import org.alrenor.utils.BxStringUtil;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.XmppConnectionChangeListener;
import org.alrenor.xmpp.XmppManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPConnection;

/**
 * 显示聊天内容的界面
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener, OnLowMemoryListener, IMFileDownloadListener, IMFileUploadObserver, ChatObserverInterface, FriendStatusChangeListener, XmppConnectionChangeListener {
    /**
     * Set from the intent in initViews, replaced by refreshFriendState while the friend is
     * temporary, and changed in place by the friend status callbacks.
     */
    public IMFriendBean friend;
    ListView messageListView;
    /**
     * The same list instance that ChatDetailAdapter displays, so each add, set or clear here must
     * be followed by notifyDataSetChanged, or by creating the adapter.
     */
    public List<IMMessage> messages = new ArrayList<IMMessage>();
    private View audioRecorderView;
    private TextView sendBtn;
    private ImageView faceBtn;
    private ImageView toolBtn;
    private ImageView voiceBtn;
    public ClearEditText msgEditText;
    private LinearLayout faceLayout;
    private LinearLayout moreLayout;
    private JazzyViewPager facePager;
    private JazzyViewPager morePager;
    public List<String> faceNames;
    public int facePageIndex = 0;
    public int morePageIndex = 0;
    private boolean faceShown = false;
    private boolean moreShown = false;
    private InputMethodManager inputMethodManager;
    private boolean voiceMode = false;
    public View realContentView;
    public View cancelRecordView;
    public View normalRecordView;
    public ImageView voiceImage;
    public TextView countDownView;
    public TextView pressToSpeakView;
    /**
     * Set by handler case 10 once the page with the divider tip is shown. It enables the banner
     * dismissal in onScroll and is cleared when that dismissal runs.
     */
    private boolean initialLoadDone;
    private TextView newMsgTip;
    private int newMsgCount;
    private ChatDetailAdapter chatAdapter;
    public Chat chat;
    ChatController controller;
    /**
     * Handler what codes: 10 prepends a first page with the unread divider, 1 prepends a page, 2
     * appends a sent row and clears the input, 3 only redraws, 4 appends and jumps to the end, 5
     * jumps to the end, 6 appends and shows the new-message count, 7 replaces a row by
     * openFireMsgId, 8 refreshes friend state. Several names below share a value, and each switch
     * case uses only one of them, so a renumbered name must keep matching its twin.
     */
    public final int msgWhatLoadMore = 10;
    public final int msgWhatAppendOne = 1;
    public final int msgWhatAppendTwo = 2;
    public final int msgWhatAppendFour = 4;
    public final int msgWhatScroll = 3;
    private final int msgWhatFive = 5;
    public final int msgWhatSix = 6;
    public final int msgWhatSeven = 7;
    private PullToRefreshListView pullToRefreshListView;
    private IMChatMessageTable chatMessageTable;
    private ChatObserverManager observerManager;
    private BxNotificationManager notificationManager;
    private View addFriendView;
    private View detailView;
    private XmppManager xmppManager;
    private XMPPConnection xmppConnection;
    private ChatManager chatManager;
    /**
     * Count from the "unReadCnt" intent extra. It decides the size of the first page and where the
     * divider tip goes.
     */
    private int unreadCount;
    private View unreadJumpLayout;
    /**
     * Index in messages where the unread divider tip was inserted. It stays -1 unless
     * loadMessagePage ran with the tip flag, and both onScroll and the banner click read it.
     */
    private int enterUnreadPos=-1;
    private final int pageSizeFour=4;
    public final int msgWhatOne = 1;
    public final int msgWhatSixCode = 6;
    final int msgWhatTwo = 2;
    public final int msgWhatThree = 3;
    private final int msgWhatFiveCode = 5;
    private final int msgWhatSixAlt = 6;
    private final int msgWhatEight = 8;
    /**
     * Pixel size of view_50dp, subtracted from pressToSpeakView's window position in the recorder
     * touch test.
     */
    private int headerOffset;
    /**
     * Makes the banner slide out only once; initialLoadDone is cleared at the same moment.
     */
    private boolean unreadTipDismissed;

    public ChatActivity() {

    }

    /**
     * Replaces both record hints with the remaining seconds. The change is posted with
     * runOnUiThread, so a recorder thread can call this.
     */
    public void showRecordCountdown(final int secondsUntilFinished) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                normalRecordView.setVisibility(View.GONE);
                cancelRecordView.setVisibility(View.GONE);
                countDownView.setVisibility(View.VISIBLE);
                countDownView.setText(String.valueOf(secondsUntilFinished));
            }
        });
    }

    /**
     * Hides and empties the countdown only. normalRecordView is shown again by the recorder touch
     * handler on the next move or release.
     */
    public void hideRecordCountdown() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                countDownView.setVisibility(View.GONE);
                countDownView.setText("");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BxApplication bxApp = BxApplication.getInstance();
        // Registers with the application, the chat table for downloads and uploads, the observer
        // manager and the XMPP manager. onDestroy removes each of these registrations.
        bxApp.addListener(this);
        xmppManager = XmppManager.getInstance(this);
        chatMessageTable = bxApp.getSingletonManager().chatMessageTable;
        chatMessageTable.addDownloadListener(this);
        chatMessageTable.addUploadObserver(this);
        observerManager = ChatObserverManager.getInstance();
        notificationManager = bxApp.getSingletonManager().bxNotificationManager;

        // Order matters. The controller must exist before the face grids and touch handlers use
        // it. initViews assigns friend, the views and unreadJumpLayout, which initUnreadJump
        // needs. initUnreadJump sets unreadCount before initFaces starts the first message load.
        setContentView(R.layout.chat_detail);
        controller = new ChatController(this);
        initViews();
        initUnreadJump();
        initFaces();
        initFacePager();
        initMorePager();
        observerManager.addObserver(this);
        observerManager.addFriendStatusListener(this);
        xmppManager.addConnectionChangeListener(this);
    }

    /**
     * Picks the first page. When more messages are unread than Constants.IM.batchSize, it loads a
     * page sized by IMMsgUtils.roundUpToPageSize(unreadCount) from id 0 and asks for the divider
     * tip. Otherwise it loads a normal page from id 0 with no tip.
     */
    private void loadFirstPage() {
        LogUtils.debug("", "enterUnreadCnt=" + unreadCount);
        if (unreadCount>Constants.IM.batchSize){
            int pageSize= IMMsgUtils.roundUpToPageSize(unreadCount);
            loadMessagePage(0, pageSize,true);
        }else{
            LogUtils.debug("", "enterUnreadMsgPos=" + enterUnreadPos);
            loadMessages(0);
        }
    }

    private void initUnreadJump() {
        // Read before the first load, because both the page choice in loadFirstPage and
        // the tip insertion depend on it. A missing extra gives 0, which means no banner and no
        // tip.
        unreadCount =getIntent().getIntExtra("unReadCnt",0);
        // Uses the same threshold as loadFirstPage, so the banner and the divider tip come from
        // the same condition.
        if (unreadCount>Constants.IM.batchSize){
            unreadJumpLayout.setVisibility(View.VISIBLE);
            TextView chat_detail_unread_jump_text= (TextView) findViewById(R.id.chat_detail_unread_jump_text);
            chat_detail_unread_jump_text.setText(getString(R.string.chat_detail_unread_msg,unreadCount));
            Animation anim= AnimUtils.slideRightIn();
            unreadJumpLayout.startAnimation(anim);
        }
    }

    /**
     * Called by handler case 6 after the row is appended. It bumps newMsgCount and shows it when
     * the last visible position is at most messages.size() + 2. onScroll resets the count once the
     * end of the list is visible.
     */
    protected void showNewMessageTip() {
        int lastVisiableIndex = messageListView.getLastVisiblePosition();

        if (lastVisiableIndex <= messages.size() + 2) {
            newMsgCount++;
            newMsgTip.setVisibility(View.VISIBLE);
            newMsgTip.setText(String.valueOf(newMsgCount));
            newMsgTip.postInvalidate();
        }
    }

    /**
     * Reloads the friend bean on a background thread, but only while it is temporary. It then
     * switches buttons on the UI thread: a non-friend sees the add-friend view and a friend sees
     * the detail view, never both.
     */
    private void refreshFriendState() {
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                if (friend.isTmpFriend()) {
                    friend = BxIMManager.getInstance().getFriendBean(friend.getUserId());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addFriendView.setVisibility(friend.isFriend() ? View.GONE : View.VISIBLE);
                        detailView.setVisibility(!friend.isFriend() ? View.GONE : View.VISIBLE);
                    }
                });
            }
        });
    }


    private void initViews() {
        // Friend is dereferenced throughout the activity, so the "friend" extra is required.
        friend = (IMFriendBean) getIntent().getSerializableExtra("friend");
        xmppConnection = xmppManager.getConnection();
        if (xmppConnection != null) {
            chatManager = xmppConnection.getChatManager();
            if (chatManager != null) {
                chat = chatManager.createChat(friend.getUserId()+"@" + Constants.IM.xmppDomain, null);
            }
        }
        unreadJumpLayout = findViewById(R.id.unread_jump_rl);
        unreadJumpLayout.setOnClickListener(this);

        addFriendView = findViewById(R.id.addFriend);
        detailView = findViewById(R.id.detail);
        addFriendView.setOnClickListener(this);
        headerOffset = getResources().getDimensionPixelSize(R.dimen.view_50dp);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(friend.getName());
        refreshFriendState();
        newMsgTip = (TextView) findViewById(R.id.newMsgTip);
        newMsgTip.setOnClickListener(this);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        sendBtn = (TextView) findViewById(R.id.send);

        audioRecorderView = findViewById(R.id.audioRecorderView);
        realContentView = findViewById(R.id.realContent);
        normalRecordView = findViewById(R.id.normalRecord);
        cancelRecordView = findViewById(R.id.cancelRecord);
        voiceImage = (ImageView) findViewById(R.id.voice);
        countDownView = (TextView) findViewById(R.id.countDownTime);

        // Hold-to-talk gesture: a press on the button starts recording, and a drag into
        // realContentView switches to the cancel hint. A release inside realContentView stops with
        // true; a release elsewhere stops with false.
        audioRecorderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches act only in voice mode, when pressToSpeakView is visible. The listener
                // returns true in every case, so audioRecorderView consumes all touches.
                if (pressToSpeakView.getVisibility() == View.VISIBLE) {
                    float x = event.getX();
                    float y = event.getY();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int[] xy = new int[2];
                        pressToSpeakView.getLocationInWindow(xy);
                        // The touch point is relative to audioRecorderView, while the button's
                        // location is window-based and is shifted up by headerOffset, with 25
                        // extra pixels allowed above it. Example: button at window y 800, height
                        // 100 and headerOffset 150 gives 625 < y < 750 as the range that starts
                        // recording.
                        if (x > xy[0] && x < xy[0] + pressToSpeakView.getWidth() && y > xy[1]-25-headerOffset
                                && y < xy[1] + pressToSpeakView.getHeight()-headerOffset) {
                            controller.startRecording();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Inside realContentView's bounds the cancel hint shows. Outside them the
                        // normal hint comes back, unless controller.nearTimeout is set, in which
                        // case the countdown stays in view instead.
                        if (x > realContentView.getLeft() && x < realContentView.getRight() && y > realContentView.getTop() && y < realContentView.getBottom()) {
                            cancelRecordView.setVisibility(View.VISIBLE);
                            normalRecordView.setVisibility(View.INVISIBLE);
                            countDownView.setVisibility(View.GONE);
                        } else {
                            if (!controller.nearTimeout) {
                                cancelRecordView.setVisibility(View.INVISIBLE);
                                normalRecordView.setVisibility(View.VISIBLE);
                            } else {
                                cancelRecordView.setVisibility(View.GONE);
                                normalRecordView.setVisibility(View.GONE);
                                countDownView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Releasing inside realContentView, where the cancel view is shown, sets
                        // recordTask.prepared, so no too-short hint shows, and calls
                        // stopRecording(true). Releasing anywhere else calls stopRecording(false).
                        if (x > realContentView.getLeft() && x < realContentView.getRight() && y > realContentView.getTop() && y < realContentView.getBottom()) {
                            cancelRecordView.setVisibility(View.VISIBLE);
                            normalRecordView.setVisibility(View.INVISIBLE);
                            if (controller.recordTask != null) {
                                controller.recordTask.prepared = true;
                            }
                            controller.stopRecording(true);
                        } else {
                            cancelRecordView.setVisibility(View.INVISIBLE);
                            normalRecordView.setVisibility(View.VISIBLE);
                            controller.stopRecording(false);
                        }

                    }
                }
                return true;
            }
        });


        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);

        messageListView = pullToRefreshListView.getRefreshableView();
        messageListView.setSelector(R.color.transparent);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

        // Pauses image loading during flings only (pauseOnScroll false, pauseOnFling true) and
        // forwards scroll events to this activity, so onScroll below still runs.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true, this);
        messageListView.setOnScrollListener(listener);

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh() {
                // Pulling down loads older rows, using the current first message's id as the
                // anchor. An empty list reloads from id 0.
                if (messages == null || messages.isEmpty()) {
                    loadMessages(0);
                } else {
                    IMMessage msg = messages.get(0);
                    // 第一条消息可能是提示消息
                    if (msg.isTip() && msg.tip.isEnterUnreadDivider()) {
                        msg = messages.get(1);
                    }
                    loadMessages(msg.id);
                }
            }

            @Override
            public void onPullUpToRefresh() {

            }
        });

        // A tiny touch on the list closes the keyboard and both panels and stops forced
        // auto-scroll. enableTinyTouch turns this on whenever a panel or the keyboard opens.
        pullToRefreshListView.setmOnTinyTouchListener(new PullToRefreshBase.OnTinyTouchListener() {
            @Override
            public void onTinyTouch() {
                hideInputPanels();
                messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            }
        });

        pressToSpeakView = (TextView) findViewById(R.id.pressToSpeak);

        sendBtn.setOnClickListener(this);
        voiceBtn = (ImageView) findViewById(R.id.voiceBtn);
        faceBtn = (ImageView) findViewById(R.id.faceBtn);
        toolBtn = (ImageView) findViewById(R.id.toolBtn);
        msgEditText = (ClearEditText) findViewById(R.id.msgEt);
        msgEditText.setmClearDrawable(null);
        // The edit text's touches go to onTouch, which opens the keyboard and closes the panels on
        // release.
        msgEditText.setOnTouchListener(this);

        faceLayout = (LinearLayout) findViewById(R.id.face_ll);
        facePager = (JazzyViewPager) findViewById(R.id.face_pager);

        moreLayout = (LinearLayout) findViewById(R.id.more_ll);
        morePager = (JazzyViewPager) findViewById(R.id.more_pager);

        faceBtn.setOnClickListener(this);
        toolBtn.setOnClickListener(this);
        voiceBtn.setOnClickListener(this);

        msgEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Shows the send button only while there is text, and the tool button otherwise.
            // toggleVoiceMode repeats this check when it leaves voice mode.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    toolBtn.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.VISIBLE);
                } else {
                    toolBtn.setVisibility(View.VISIBLE);
                    sendBtn.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Copies the GIF face names in key-set order, then starts the first message load. By this
     * point initViews and initUnreadJump have run, so friend and unreadCount are set.
     */
    private void initFaces() {
        Set<String> keySet = FaceManager.getInstance().getGifFaceMap().keySet();
        faceNames = new ArrayList<String>();
        faceNames.addAll(keySet);
        loadFirstPage();
    }

    /**
     * Builds five face grid pages from the controller. The indicator keeps facePageIndex in step
     * with the selected page.
     */
    private void initFacePager() {
        List<View> lv = new ArrayList<View>();

        for (int i = 0; i < 5; i++) {
            lv.add(controller.createFaceGrid(i));
        }

        FacePageAdeapter adapter = new FacePageAdeapter(lv, facePager);
        facePager.setAdapter(adapter);
        facePager.setCurrentItem(facePageIndex);
        facePager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.face_indicator);
        indicator.setViewPager(facePager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                facePageIndex = arg0;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Same structure as initFacePager, with one tool page.
     */
    private void initMorePager() {
        List<View> lv = new ArrayList<View>();
        int pageCount = 1;
        for (int i = 0; i < pageCount; i++) {
            lv.add(controller.createToolGrid(i));
        }

        FacePageAdeapter adapter = new FacePageAdeapter(lv, morePager);
        morePager.setAdapter(adapter);
        morePager.setCurrentItem(morePageIndex);
        morePager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.more_indicator);
        indicator.setViewPager(morePager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                morePageIndex = arg0;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (1 == requestCode && RESULT_OK == resultCode) {
            Intent intent = new Intent(this, PictureSendPreview.class);
            intent.setData(controller.getCameraOutputUri());
            startActivityForResult(intent, 4);
        } else if (3 == requestCode && 2 == resultCode) {
            // 重新发送的消息
            controller.resendFiles();
        } else if (6 == requestCode && 2 == resultCode) {
            controller.resendFiles();
        } else if (2 == requestCode && 1 == resultCode) {
            replaceMessage((IMMessage) data.getSerializableExtra("IMMessage"));
        } else if (4 == requestCode && RESULT_OK == resultCode) {
            // Building and sending the file run on BXFileManager's executor, off the UI thread. A
            // missing intent, an empty filePath or a null build result sends nothing.
            BXFileManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (data != null) {
                        String filePath = data.getStringExtra("filePath");
                        if (!TextUtils.isEmpty(filePath)) {
                            BXFile.Builder builder = new BXFile.Builder(filePath);
                            BXFile bxFile = builder.build();
                            if (bxFile != null) {
                                controller.sendFile(bxFile, true);
                            }
                        }
                    }
                }
            });
        } else if (5 == requestCode && RESULT_OK == resultCode) {
            finish();
        } else if (5 == requestCode && 1 == resultCode) {
            // Clears only the in-memory list and redraws.
            if (messages != null) {
                messages.clear();
                handler.sendEmptyMessage(msgWhatThree);
            }
        } else if (6 == requestCode && RESULT_OK == resultCode) {
            refreshFriendState();
        }
    }

    /**
     * Finds the row by IMMessage.equals, replaces it and redraws. A null message, or one not in
     * the list, changes nothing.
     */
    public void replaceMessage(IMMessage msg) {
        if (msg == null) {
            return;
        }
        int index = messages.indexOf(msg);
        if (-1 != index) {
            messages.set(index, msg);
            handler.sendEmptyMessage(msgWhatThree);
        }
    }




    /**
     * Leaves voice mode and closes the tool panel, then flips the face panel. Opening it hides the
     * keyboard, marks the button, scrolls to the end and enables tiny-touch dismissal; closing it
     * only restores the button.
     */
    private void toggleFacePanel() {
        pressToSpeakView.setVisibility(View.GONE);
        realContentView.setVisibility(View.GONE);
        msgEditText.setVisibility(View.VISIBLE);
        voiceMode = false;
        moreShown = false;
        moreLayout.setVisibility(View.GONE);

        if (!faceShown) {
            inputMethodManager.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
            faceLayout.setVisibility(View.VISIBLE);
            faceBtn.setBackgroundResource(R.drawable.chatdetail_face_red);
            faceShown = true;
            scrollToBottom();
            enableTinyTouch();
        } else {
            faceBtn.setBackgroundResource(R.drawable.chat_face_bg);
            faceLayout.setVisibility(View.GONE);
            faceShown = false;
        }
    }

    /**
     * Closes the face panel and keyboard and leaves voice mode in every call, then flips the tool
     * panel. Opening it scrolls to the end and enables tiny-touch dismissal.
     */
    private void toggleMorePanel() {
        pressToSpeakView.setVisibility(View.GONE);
        realContentView.setVisibility(View.GONE);
        msgEditText.setVisibility(View.VISIBLE);
        voiceMode = false;

        faceShown = false;
        inputMethodManager.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
        faceLayout.setVisibility(View.GONE);
        faceBtn.setVisibility(View.VISIBLE);
        faceBtn.setBackgroundResource(R.drawable.chat_face_bg);
        voiceBtn.setBackgroundResource(R.drawable.chat_voice_bg);

        if (moreShown) {
            moreLayout.setVisibility(View.GONE);
            moreShown = false;
        } else {
            moreLayout.setVisibility(View.VISIBLE);
            moreShown = true;
            scrollToBottom();
            enableTinyTouch();
        }

    }

    /**
     * Switches between typing and press-to-speak. Leaving voice mode restores the send or tool
     * button from the current text, matching the TextWatcher. Entering it hides the keyboard and
     * both panels, so only pressToSpeakView remains.
     */
    private void toggleVoiceMode() {
        faceBtn.setBackgroundResource(R.drawable.chat_face_bg);
        sendBtn.setVisibility(View.GONE);
        toolBtn.setVisibility(View.VISIBLE);
        if (true == voiceMode) {
            pressToSpeakView.setVisibility(View.GONE);
            realContentView.setVisibility(View.GONE);
            msgEditText.setVisibility(View.VISIBLE);
            voiceBtn.setBackgroundResource(R.drawable.chat_voice_bg);
            faceBtn.setVisibility(View.VISIBLE);
            voiceMode = false;
            if (msgEditText.getText().length() > 0) {
                sendBtn.setVisibility(View.VISIBLE);
                toolBtn.setVisibility(View.GONE);
            } else {
                sendBtn.setVisibility(View.GONE);
                toolBtn.setVisibility(View.VISIBLE);
            }


        } else {
            cancelRecordView.setVisibility(View.GONE);
            realContentView.setVisibility(View.GONE);

            faceBtn.setVisibility(View.GONE);
            pressToSpeakView.setVisibility(View.VISIBLE);
            msgEditText.setVisibility(View.INVISIBLE);
            voiceBtn.setBackgroundResource(R.drawable.chat_keyboard_bg);
            inputMethodManager.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
            faceLayout.setVisibility(View.GONE);
            faceShown = false;
            moreShown = false;
            moreLayout.setVisibility(View.GONE);
            voiceMode = true;
        }

    }

    /**
     * scrollTo bottom
     */
    private void scrollToBottom() {
        // msgWhatFive has the same value, 5, as msgWhatFiveCode, the handler case that selects the
        // last row.
        handler.sendEmptyMessage(msgWhatFive);
    }

    @Override
    public void onClick(View v) {
        // Every click first stops forced auto-scroll; the send case turns it back on only while
        // the face panel is open.
        messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.addFriend:
                Intent intent = new Intent(this, AddFriendVerify.class);
                intent.putExtra("ids", friend.getUserId());
                startActivity(intent);
                break;

            case R.id.newMsgTip:
                messageListView.setSelection(messages.size());
                break;

            case R.id.detail:
                Intent intent1 = new Intent(this, FriendDetail.class);
                intent1.putExtra("friend", friend);
                intent1.putExtra("fromChat", friend.isFriend());
                startActivityForResult(intent1, 5);
                break;
            case R.id.unread_jump_rl:
                unreadJumpLayout.setVisibility(View.GONE);
                // Posts one smooth scroll for each position from messages.size() down to
                // enterUnreadPos. The last call posted targets enterUnreadPos, the divider tip.
                for (int i=messages.size();i>=enterUnreadPos;i--){
                    final int pos=i;
                    messageListView.post(new Runnable() {
                        @Override
                        public void run() {
                            messageListView.smoothScrollToPosition(pos);
                        }
                    });
                }
                break;
            case R.id.send:

                if (faceShown) {
                    messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
                // Emoji are removed before sending. Text that is empty afterwards is not sent and
                // stays in the box. The box is cleared by handler case 2, not here.
                String txt = BxStringUtil.removeEmoji(msgEditText.getText().toString());

                if (txt.length() > 0) {
                    controller.sendText(txt);
                }

                break;

            case R.id.voiceBtn:
                toggleVoiceMode();
                break;

            case R.id.faceBtn:
                toggleFacePanel();
                break;

            case R.id.toolBtn:
                toggleMorePanel();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.msgEt:
                    inputMethodManager.showSoftInput(msgEditText, 0);

                    faceLayout.setVisibility(View.GONE);
                    faceBtn.setBackgroundResource(R.drawable.chat_face_bg);
                    faceBtn.setVisibility(View.VISIBLE);
                    faceShown = false;

                    moreShown = false;
                    moreLayout.setVisibility(View.GONE);

                    handler.sendEmptyMessageDelayed(5, 500);
                    enableTinyTouch();
                    messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    break;

                default:
                    messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                    break;
            }
        } else {
            messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        }
        return false;
    }

    private void enableTinyTouch() {
        pullToRefreshListView.setTinyTouchEnabled(true);
    }

    /**
     * Closes the keyboard and whichever panels are open without touching voice mode.
     */
    private void hideInputPanels() {
        inputMethodManager.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
        if (faceShown) {
            faceLayout.setVisibility(View.GONE);
            faceBtn.setBackgroundResource(R.drawable.chat_face_bg);

            faceShown = false;
        }

        if (moreShown) {
            moreShown = false;
            moreLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Standard page: Constants.IM.heartbeatSeconds rows starting at startMsgId, without the
     * divider tip.
     */
    private void loadMessages(long startMsgId) {
        loadMessagePage(startMsgId, Constants.IM.heartbeatSeconds,false);
    }

    /**
     * Runs the query on a background thread and hands the rows to the UI thread through handler.
     * It sends what 10 with the divider tip, what 1 without it, or what 0 (which only ends the
     * refresh spinner) when no rows come back.
     */
    private void loadMessagePage(final long startMsgId, final int pageSize,final boolean makeEnterTipUnreadMessage) {
        BxApplication.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                List<IMMessage> tmp = chatMessageTable.loadMessagePage(startMsgId, pageSize, friend.getUserId());
                // Rows also held in the table's in-memory list replace their freshly read copies
                // (matched by equals). The activity then shows the same objects the table keeps,
                // and later callbacks that pass those objects find them with indexOf.
                if (!chatMessageTable.isMessageListEmpty()) {
                    List<IMMessage> cachedMessages = chatMessageTable.getMessages();
                    for (IMMessage cMsg : cachedMessages) {
                        int index = tmp.indexOf(cMsg);
                        if (-1 != index) {
                            tmp.set(index, cMsg);
                        }
                    }
                }

                if (tmp != null && tmp.size() > 0) {
                    Message msg = handler.obtainMessage();
                    if (makeEnterTipUnreadMessage){
                        // 在第一条未读消息前插入提示
                        enterUnreadPos =Math.max(0, tmp.size()-unreadCount);
                        LogUtils.debug("", "data size()=" + tmp.size());
                        LogUtils.debug("", "enterUnreadMsgPos=" + enterUnreadPos);
                        // Example: 50 rows loaded with 45 unread gives enterUnreadPos 5, so the
                        // tip sits before the last 45 rows of the page. With 30 rows and 45
                        // unread, Math.max clamps the position to 0.
                        tmp.add(enterUnreadPos, IMMsgUtils.createEmptyTipMessage());
                        msg.what = msgWhatLoadMore;
                    }else{
                        msg.what = msgWhatAppendOne;
                    }
                    msg.obj = tmp;
                    handler.sendMessage(msg);

                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void onMessageSent(IMMessage msg) {
        // Messages of other sessions are ignored. If the list is within 3 rows of its end, what 4
        // appends and jumps there; otherwise what 6 appends and raises the new-message count.
        // Example: 20 messages with last visible position 18 gives 2 < 3, so what 4 is used.
        if (msg.sessionId.equals(friend.getUserId())) {
            Message singleIMMessage = handler.obtainMessage();
            int lastVisiableIndex = messageListView.getLastVisiblePosition();
            if ((messages.size() - lastVisiableIndex) < 3) {
                singleIMMessage.what = msgWhatAppendFour;
            } else {
                singleIMMessage.what = msgWhatSix;
            }

            singleIMMessage.obj = msg;
            handler.sendMessage(singleIMMessage);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the current session id while the screen is hidden, pairing with onResume, and
        // marks the adapter inactive.
        getUserInfo().setCurrentSessionId(null);
        setAdapterActive(false);


    }


    private void setAdapterActive(boolean active) {
        if (chatAdapter != null) {
            chatAdapter.setContextActive(active);
        }
    }

    @Override
    protected void onResume() {
        // Marks this friend as the current session, removes their notifications, calls
        // controller.clearChatHistory and reactivates the adapter. BXFileManager limits are reset
        // each time the screen comes back.
        super.onResume();
        BXFileManager.getInstance().resetLimits();
        getUserInfo().setCurrentSessionId(friend.getUserId());
        notificationManager.clearFriendNotifications(friend);
        controller.clearChatHistory();
        setAdapterActive(true);

    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate and clears the controller's recording state.
        // Only when an audio task exists is it stopped and the adapter reference dropped.
        super.onDestroy();
        setAdapterActive(false);
        FaceManager.getInstance().clearCache();
        chatMessageTable.removeUploadObserver(this);
        chatMessageTable.removeDownloadListener(this);
        observerManager.removeObserver(this);
        observerManager.removeFriendStatusListener(this);
        xmppManager.removeConnectionChangeListener(this);
        controller.recording = false;
        controller.recordTask = null;
        if (chatAdapter != null && chatAdapter.audioTask != null) {
            chatAdapter.audioTask.markStopped();
            chatAdapter.audioTask = null;
            chatAdapter = null;
        }
        BxApplication.getInstance().removeListener(this);
    }

    @Override
    public void onConnectionChanged(XMPPConnection connection) {
        // Keeps chat bound to the newest connection. A null connection, or a null chat manager,
        // leaves the previous chat object in place.
        xmppConnection = connection;
        if (xmppConnection != null) {
            chatManager = xmppConnection.getChatManager();
            if (chatManager != null) {
                chat = chatManager.createChat(friend.getUserId()+"@" + Constants.IM.xmppDomain, null);
            }
        }
    }

    @Override
    public void onFileUploaded(IMMessage msg) {
        // An upload changes only the state of an existing row, so a redraw is enough.
        handler.sendEmptyMessage(msgWhatThree);
    }

    @Override
    public void onFriendStatusChanged(IMFriendBean friend) {
        // Any status change for this friend marks them as a full friend locally before the buttons
        // are refreshed.
        if (this.friend.getUserId().equals(friend.getUserId())) {
            this.friend.setType(IMFriendBean.Type.FRIEND);
            refreshFriendState();
        }
    }

    @Override
    public void onFriendRemoved(String friendJid) {
        // Removal sets the friend's type to temporary, and refreshFriendState then sets the
        // buttons from the resulting bean.
        if (friend.getUserId().equals(friendJid)) {
            friend.setType(IMFriendBean.Type.TMP);
            refreshFriendState();
        }
    }

    @Override
    public void onFileDownloaded(final IMMessage msg) {
        // Downloads for other sessions are ignored. The row swap runs on the UI thread, the same
        // thread as the handler's edits to messages.
        if (msg.sessionId.equals(friend.getUserId())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int index = ChatActivity.this.messages.indexOf(msg);
                    if (-1 != index) {
                        ChatActivity.this.messages.set(index, msg);
                        handler.sendEmptyMessage(msgWhatThree);
                    }
                }
            });
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,  int visibleItemCount, int totalItemCount) {
        int lastVisiablePosition = messageListView.getLastVisiblePosition();
        if (lastVisiablePosition >= messages.size()) {
            newMsgTip.setVisibility(View.GONE);
            newMsgCount = 0;
        }
        if (initialLoadDone&&!unreadTipDismissed&&unreadJumpLayout.getVisibility()==View.VISIBLE){
            if (firstVisibleItem==enterUnreadPos){
                Animation outAnim = AnimUtils.slideRightOut();
                outAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        unreadJumpLayout.setVisibility(View.GONE);
                    }
                });
                unreadJumpLayout.startAnimation(outAnim);
                unreadTipDismissed=true;
                initialLoadDone=false;
            }
        }

    }

    @Override
    public void onMessageReceived(IMMessage msg) {
        // Sends what 7, which only replaces the row with a matching openFireMsgId. With no
        // matching row the list stays the same, but the adapter is still refreshed.
        if (msg.sessionId.equals(friend.getUserId())) {
            Message singleIMMessage = handler.obtainMessage();

            singleIMMessage.what = msgWhatSeven;

            singleIMMessage.obj = msg;
            handler.sendMessage(singleIMMessage);
        }

    }

    /**
     * Made with the no-argument Handler constructor while the activity is constructed on the main
     * thread, so it uses the main looper and every case runs on the UI thread. A throwable in any
     * case is logged and swallowed.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Prepends an older page. The first page creates the adapter over the shared
                    // list and selects past the last row. Later pages select position
                    // Constants.IM.heartbeatSeconds, where the previous first row lands after a
                    // full page is prepended.
                    case msgWhatAppendOne:
                        pullToRefreshListView.onRefreshComplete();
                        List<IMMessage> messages = (List<IMMessage>) msg.obj;

                        ChatActivity.this.messages.addAll(0, messages);
                        if (chatAdapter == null) {
                            chatAdapter = new ChatDetailAdapter(ChatActivity.this, ChatActivity.this.messages);
                            messageListView.setAdapter(chatAdapter);
                            messageListView.setSelection(ChatActivity.this.messages.size());
                        } else {
                            chatAdapter.notifyDataSetChanged();
                            messageListView.setSelection(Constants.IM.heartbeatSeconds);
                        }

                        break;
                    // Appends a sent message, clears the input box and jumps to the end.
                    case msgWhatTwo:
                        msgEditText.setText("");
                        IMMessage singleIMMessage = (IMMessage) msg.obj;
                        ChatActivity.this.messages.add(singleIMMessage);

                        if (chatAdapter == null) {
                            chatAdapter = new ChatDetailAdapter(ChatActivity.this, ChatActivity.this.messages);
                            messageListView.setAdapter(chatAdapter);
                        } else {
                            chatAdapter.notifyDataSetChanged();
                        }

                        messageListView.setSelection(ChatActivity.this.messages.size());

                        break;

                    case msgWhatThree:// update UI
                        if (chatAdapter != null) {
                            chatAdapter.notifyDataSetChanged();
                        }

                        break;

                    // Appends and jumps to the end; onMessageSent picks this when the user is near
                    // the bottom.
                    case msgWhatAppendFour:
                        IMMessage singleIMMessage2 = (IMMessage) msg.obj;
                        ChatActivity.this.messages.add(singleIMMessage2);
                        if (chatAdapter == null) {
                            chatAdapter = new ChatDetailAdapter(ChatActivity.this, ChatActivity.this.messages);
                            messageListView.setAdapter(chatAdapter);
                        } else {
                            chatAdapter.notifyDataSetChanged();
                        }
                        messageListView.setSelection(ChatActivity.this.messages.size());
                        break;

                    case msgWhatFiveCode:
                        if (ChatActivity.this.messages != null) {
                            messageListView.setSelection(ChatActivity.this.messages.size());
                        }
                        break;

                    // Appends without moving the list and counts the row on newMsgTip.
                    case msgWhatSixAlt:
                        IMMessage singleIMMessage3 = (IMMessage) msg.obj;
                        ChatActivity.this.messages.add(singleIMMessage3);
                        showNewMessageTip();
                        if (chatAdapter == null) {
                            chatAdapter = new ChatDetailAdapter(ChatActivity.this, ChatActivity.this.messages);
                            messageListView.setAdapter(chatAdapter);
                        } else {

                            chatAdapter.notifyDataSetChanged();
                        }

                        break;
                    case msgWhatSeven:
                        IMMessage singleIMMessage4 = (IMMessage) msg.obj;
                        int index = -1;
                        int size = ChatActivity.this.messages.size();
                        // Searches from the newest end and stops at the first openFireMsgId match.
                        for (int i = size-1; i >=0; i--) {
                            IMMessage tmp = ChatActivity.this.messages.get(i);
                            if (tmp.openFireMsgId.equals(singleIMMessage4.openFireMsgId)) {
                                index = i;
                                break;
                            }
                        }

                        if (-1 != index) {
                            ChatActivity.this.messages.set(index, singleIMMessage4);
                        }
                        if (chatAdapter == null) {
                            chatAdapter = new ChatDetailAdapter(ChatActivity.this, ChatActivity.this.messages);
                            messageListView.setAdapter(chatAdapter);
                        } else {

                            chatAdapter.notifyDataSetChanged();
                        }
                        break;
                    case msgWhatEight:
                        refreshFriendState();
                        break;
                    // Empty query result: only ends the pull-to-refresh spinner.
                    case 0:
                        pullToRefreshListView.onRefreshComplete();
                        break;

                    // Same as case 1, for the first page with the divider tip. It also sets
                    // initialLoadDone, so onScroll can dismiss the banner.
                    case msgWhatLoadMore:
                        pullToRefreshListView.onRefreshComplete();
                        List<IMMessage> messages0 = (List<IMMessage>) msg.obj;

                        ChatActivity.this.messages.addAll(0, messages0);
                        if (chatAdapter == null) {
                            chatAdapter = new ChatDetailAdapter(ChatActivity.this, ChatActivity.this.messages);
                            messageListView.setAdapter(chatAdapter);
                            messageListView.setSelection(ChatActivity.this.messages.size());
                        } else {
                            chatAdapter.notifyDataSetChanged();
                            messageListView.setSelection(Constants.IM.heartbeatSeconds);
                        }
                        initialLoadDone=true;
                    default:
                        break;
                }
            } catch (Throwable e) {
                LogUtils4Exception.logException(this.getClass().getName(), e);
            }
        }

    };


}
