/*
 * Runs the chat screen for one multi-user room, whose id arrives in the intent extra "mucBeanId".
 * onCreate registers nine listeners with shared managers, and onDestroy removes each of them
 * again. History pages are read from mucMessageTable on background threads and handed to
 * uiHandler, which prepends or appends them to the messages list behind MucDetailAdapter. Send,
 * receive and file events reach that list the same way, through uiHandler or runOnUiThread. The
 * input bar switches among keyboard, emoji pager, tool pager and press-to-speak mode, while
 * MUCChatController does the actual sending, recording and grid building.
 */
package org.alrenor.ui.im.muc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import org.alrenor.controller.IncrementDataController;
import org.alrenor.controller.MUCChatController;
import org.alrenor.database.IMFileDownloadListener;
import org.alrenor.database.IMFileUploadObserver;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMucBean;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.notification.QzPushListener;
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
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.im.listener.GetMucNameListener;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.roster.FacePageAdeapter;
import org.alrenor.ui.qz.QZMUCDetail;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.utils.AnimUtils;
import org.alrenor.utils.BxStringUtil;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.xmpp.MucStatusListener;
import org.alrenor.xmpp.XmppConnectionChangeListener;
import org.alrenor.xmpp.XmppManager;
import org.alrenor.xmpp.XmppMuc;
import org.alrenor.xmpp.iq.BxConferenceInfoPacketListener;
import org.alrenor.xmpp.muc.MucMemberRemovedListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Several callbacks compare the event's session, room or circle id against mucId so that events
 * for other rooms are ignored. Others, such as onFileUploaded and onMucStatusChanged, act on every
 * event they receive.
 */
public class MucActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        AbsListView.OnScrollListener, OnLowMemoryListener, IMFileDownloadListener, IMFileUploadObserver,
        QzPushListener, ChatObserverInterface, GetMucNameListener, MucStatusListener, XmppConnectionChangeListener,
        MucMemberRemovedListener {

    /**
     * Created in onCreate before initViews and the pager setup, because initFacePager and
     * initMorePager call it to build their grid pages and the recorder touch listener calls its
     * start and stop methods.
     */
    MUCChatController chatController;
    public ClearEditText messageEdit;
    /**
     * Names of the gif faces, filled in initMucData from the key set of FaceManager's gif face
     * map, so their order is that map's key iteration order.
     */
    public List<String> faceNames;

    /**
     * Assigned by the background task in initMucData and replaced again by onConnectionChanged and
     * onMucStatusChanged, so it is still null until that task reaches it.
     */
    public MultiUserChat multiUserChat;
    private PullToRefreshListView refreshListView;
    ListView messageList;

    /**
     * Room id read from the intent; when it is empty, initMucData finishes the activity and no
     * background load starts.
     */
    public String mucId;
    /**
     * Starting page of the face and tool pagers when each is set up; the indicator listeners
     * update it whenever the user swipes to another page.
     */
    public int facePageIndex = 0;
    public int morePageIndex = 0;
    /**
     * Loaded on a background thread in initMucData and reloaded by onMucStatusChanged and
     * onMucNameGot; it stays null until the first load, and onResume and updateDetailVisibility
     * both handle that case.
     */
    private IMMUCBean mucBean;

    /**
     * Panel flags: opening the face panel clears moreShown, opening the tool panel clears
     * faceShown, each of those two toggles clears voiceMode, and entering voice mode clears both
     * panel flags.
     */
    private boolean faceShown = false;
    private boolean moreShown = false;
    private boolean voiceMode = false;

    private LinearLayout faceLayout;
    private JazzyViewPager facePager;
    private LinearLayout moreLayout;
    private JazzyViewPager morePager;
    private InputMethodManager inputMethodManager;
    private ImageView voiceButton;
    private ImageView faceButton;
    private ImageView toolButton;
    private TextView sendButton;

    public View realContentView;
    public View cancelRecordView;
    public View normalRecordView;
    private View audioRecorderView;
    public ImageView voiceImage;
    public TextView pressToSpeakView;
    public TextView countDownView;
    /**
     * Pixel size of the view_50dp dimension, used to shift the press-to-speak hit box upward in
     * the recorder touch listener.
     */
    private int recordOffsetPx;

    /**
     * What codes for uiHandler; each of these values appears only once among the handler's cases,
     * and 0 is handled separately as the empty-page signal.
     */
    public final int msgHistoryLoaded = 10;
    public final int msgRefreshDone = 1;
    public final int msgNewMessage = 2;
    public final int msgNewMessageFar = 4;
    public final int msgAdapterRefresh = 3;
    private final int msgScrollBottom = 5;
    public final int msgNewMessageNear = 6;
    public final int msgMessageUpdated = 7;

    /**
     * Banner offering a jump to the first unread message; showUnreadTip shows it only when the
     * entry unread count exceeds Constants.IM.batchSize.
     */
    private View unreadJumpView;
    /**
     * Unread count passed in as "unReadCnt" (default 0); it chooses the load path in
     * loadUnreadMessages and positions the divider row in fetchMessages.
     */
    private int unreadCount;
    /**
     * Set by the msgHistoryLoaded handler case once the page with the unread divider is in the
     * list; onScroll dismisses the banner only while this is true.
     */
    private boolean tipPending;
    /**
     * Index of the unread divider row inside messages, computed in fetchMessages; it stays -1 when
     * no divider was inserted.
     */
    private int enterUnreadPos=-1;
    private final int msgListChanged = 4;
    public BxIMManager imManager;

    private BxNotificationManager notificationManager;


    private BxConferenceInfoPacketListener conferenceInfoListener;
    private IMMucMessageTable mucMessageTable;
    private IncrementDataController incrementDataController;
    private XmppMuc xmppMuc;
    /**
     * Badge showing how many messages arrived through msgNewMessageNear; newMsgCount holds its
     * number and is reset to 0 in onScroll once the end of the list is visible.
     */
    private TextView newMsgTipView;
    private int newMsgCount;
    /**
     * Makes the unread banner's slide-out in onScroll run only once.
     */
    private boolean tipDismissed;
    private XmppManager xmppManager;
    private ChatObserverManager chatObserverManager;

    public final int msgLoadFirst = 1;
    public final int msgLoadNext = 6;
    final int msgSelectLast = 2;
    public final int msgScrollTop = 3;
    private final int msgTipHide = 5;
    private final int msgTipShow = 6;
    /**
     * Rows shown by the list. The uiHandler cases change it and then call notifyDataSetChanged on
     * the adapter built from it, so changes to it belong on the main thread.
     */
    public List<IMMessage> messages = new ArrayList<IMMessage>();

    /**
     * Created lazily by the first uiHandler case that brings data; until then setAdapterActive and
     * msgAdapterRefresh do nothing.
     */
    private MucDetailAdapter mucAdapter;

    /**
     * The call order matters: initViews must run before showUnreadTip, which shows unreadJumpView,
     * and chatController must exist before initFacePager and initMorePager ask it for grids.
     * initMucData may call finish for a missing room id, but onCreate still goes on to build both
     * pagers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conferenceInfoListener = BxConferenceInfoPacketListener.getInstance();
        conferenceInfoListener.addListener(MucActivity.this);
        BxApplication bxApp = BxApplication.getInstance();
        incrementDataController = bxApp.getSingletonManager().incrementDataController;
        incrementDataController.addListener(this);
        bxApp.addListener(this);

        mucMessageTable = bxApp.getSingletonManager().mucMessageTable;
        mucMessageTable.addDownloadListener(this);
        mucMessageTable.addUploadObserver(this);
        imManager = BxIMManager.getInstance();
        xmppMuc = XmppMuc.getInstance();
        xmppManager = XmppManager.getInstance(this);
        xmppManager.addMucMemberRemovedListener((MucMemberRemovedListener)this);
        xmppManager.addConnectionChangeListener((XmppConnectionChangeListener)this);
        notificationManager = bxApp.getSingletonManager().bxNotificationManager;
        chatObserverManager = ChatObserverManager.getInstance();
        chatObserverManager.addObserver(MucActivity.this);

        xmppMuc.addStatusListener(this);
        setContentView(R.layout.multiuserchat_detail);
        chatController = new MUCChatController(this);

        initViews();
        showUnreadTip();
        initMucData();
        initFacePager();
        initMorePager();
    }

    /**
     * Runs on the task-executor thread started by initMucData. A large unread count loads one page
     * sized by IMMsgUtils.roundUpToPageSize with the divider flag set; otherwise a normal page
     * without a divider is loaded. Both start from id 0, the same start the empty-list pull-down
     * uses.
     */
    private void loadUnreadMessages() {
        LogUtils.verbose("", "enterUnreadCnt=" + unreadCount);
        if (unreadCount > Constants.IM.batchSize) {
            int pageSize = IMMsgUtils.roundUpToPageSize(unreadCount);
            fetchMessages(0, pageSize, true);
        } else {
            LogUtils.verbose("", "enterUnreadMsgPos=" + enterUnreadPos);
            loadMessages(0);
        }
    }

    /**
     * present unread tip message when enter
     */
    private void showUnreadTip() {
        // Uses the same Constants.IM.batchSize threshold as loadUnreadMessages, so the banner
        // appears in the case where a divider page is requested; the count is formatted into the
        // chat_detail_unread_msg string.
        Intent fromIntent = getIntent();
        unreadCount = fromIntent.getIntExtra("unReadCnt", 0);
        if (unreadCount > Constants.IM.batchSize) {
            unreadJumpView.setVisibility(View.VISIBLE);
            TextView chat_detail_unread_jump_text = (TextView) findViewById(R.id.chat_detail_unread_jump_text);
            chat_detail_unread_jump_text.setText(getString(R.string.chat_detail_unread_msg, unreadCount));
            Animation anim = AnimUtils.slideRightIn();
            unreadJumpView.startAnimation(anim);
        }
    }

    /**
     * Called from the msgNewMessageNear handler case after the new row is appended; it raises the
     * badge number and makes the badge visible, and onScroll hides it again.
     */
    protected void showNewMessageTip() {
        // check if the new message is displayed on the screen, increment the
        // number if not
        int lastVisiableIndex = messageList.getLastVisiblePosition();
        if (lastVisiableIndex <= messages.size() + 2) {
            newMsgCount++;
            newMsgTipView.setVisibility(View.VISIBLE);
            newMsgTipView.setText(String.valueOf(newMsgCount));
            newMsgTipView.postInvalidate();
        }
    }

    /**
     * Looks up every view and wires its listeners; it must run before any code that touches these
     * fields, including showUnreadTip and the pager setup.
     */
    private void initViews() {
        unreadJumpView = findViewById(R.id.unread_jump_rl);
        unreadJumpView.setOnClickListener(this);
        recordOffsetPx = getResources().getDimensionPixelSize(R.dimen.view_50dp);
        newMsgTipView = (TextView) findViewById(R.id.newMsgTip);
        newMsgTipView.setOnClickListener(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        sendButton = (TextView) findViewById(R.id.send);
        audioRecorderView = findViewById(R.id.audioRecorderView);
        realContentView = findViewById(R.id.realContent);
        normalRecordView = findViewById(R.id.normalRecord);
        cancelRecordView = findViewById(R.id.cancelRecord);
        voiceImage = (ImageView) findViewById(R.id.voice);
        countDownView = (TextView) findViewById(R.id.countDownTime);
        
        // press to speak: start recording on down, cancel or send on up
        audioRecorderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The listener consumes every event by returning true, but it reacts only in voice
                // mode, when the press-to-speak label is visible.
                if (pressToSpeakView.getVisibility() != View.VISIBLE) {
                    return true;
                }
                float x = event.getX();
                float y = event.getY();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] xy = new int[2];
                    pressToSpeakView.getLocationInWindow(xy);
                    // Recording starts only when the press falls inside the label's window
                    // rectangle moved up by recordOffsetPx, with 25 extra pixels allowed above it;
                    // for a label at window y 900, height 100 and an offset of 150, y must lie
                    // strictly between 725 and 850.
                    if (x > xy[0] && x < xy[0] + pressToSpeakView.getWidth() && y > xy[1] - 25 - recordOffsetPx
                            && y < xy[1] + pressToSpeakView.getHeight() - recordOffsetPx) {
                        chatController.startRecord();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Sliding into realContentView's bounds switches the overlay to the cancel
                    // look; outside those bounds the countdown stays visible once
                    // chatController.countdownShown is set, and otherwise the normal recording
                    // look returns.
                    if (x > realContentView.getLeft() && x < realContentView.getRight()
                            && y > realContentView.getTop() && y < realContentView.getBottom()) {
                        cancelRecordView.setVisibility(View.VISIBLE);
                        normalRecordView.setVisibility(View.INVISIBLE);
                        countDownView.setVisibility(View.GONE);
                    } else {
                        if (!chatController.countdownShown) {
                            cancelRecordView.setVisibility(View.INVISIBLE);
                            normalRecordView.setVisibility(View.VISIBLE);
                        }else {
                            cancelRecordView.setVisibility(View.GONE);
                            normalRecordView.setVisibility(View.GONE);
                            countDownView.setVisibility(View.VISIBLE);
                        }
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Release reuses the same bounds test to pick the outcome: stopRecording
                    // receives true on the cancel path and false on the send path, and recordTask
                    // is marked finished first only on the cancel path and only when it exists.
                    if (x > realContentView.getLeft() && x < realContentView.getRight()
                            && y > realContentView.getTop() && y < realContentView.getBottom()) {
                        // cancel the recording
                        cancelRecordView.setVisibility(View.VISIBLE);
                        normalRecordView.setVisibility(View.INVISIBLE);
                        if (null != chatController.recordTask) {
                            chatController.recordTask.finished = true;
                        }
                        chatController.stopRecording(true);
                    } else {
                        // need send
                        cancelRecordView.setVisibility(View.INVISIBLE);
                        normalRecordView.setVisibility(View.VISIBLE);
                        chatController.stopRecording(false);
                    }
                }
                return true;
            }
        });

        refreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // messageList is the ListView inside the pull-to-refresh wrapper; every scroll, selection
        // and transcript-mode call below goes to it.
        messageList = refreshListView.getRefreshableView();
        messageList.setSelector(R.color.transparent);

        // Pauses image loading while flinging but not during ordinary scrolling, and forwards
        // scroll callbacks to this activity, which is how onScroll gets called.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true,
                this);
        messageList.setOnScrollListener(listener);

        // Only pull-down is enabled, and it loads older history, so onPullUpToRefresh has no body.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh() {
                if (messages != null && !messages.isEmpty()) {
                    IMMessage msg = messages.get(0);

                    // Older messages are paged from the id of the oldest real row; when
                    // fetchMessages clamped the unread divider to index 0, the second row supplies
                    // the id instead.
                    if (msg.isTip() && msg.tip.isEnterUnreadDivider()) {
                        msg = messages.get(1);
                    }

                    loadMessages(msg.id);
                } else {
                    // With nothing loaded yet, the request starts from 0, like the initial load.
                    loadMessages(0);
                }
            }

            @Override
            public void onPullUpToRefresh() {

            }
        });

        // A small tap on the list closes the keyboard and panels and stops auto-scrolling;
        // enableTinyTouch turns this detection on when a panel or the keyboard is opened.
        refreshListView.setmOnTinyTouchListener(new PullToRefreshBase.OnTinyTouchListener() {
            @Override
            public void onTinyTouch() {
                hidePanels();
                messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            }
        });
        pressToSpeakView = (TextView) findViewById(R.id.pressToSpeak);
        sendButton.setOnClickListener(this);
        voiceButton = (ImageView) findViewById(R.id.voiceBtn);
        faceButton = (ImageView) findViewById(R.id.faceBtn);
        toolButton = (ImageView) findViewById(R.id.toolBtn);

        messageEdit = (ClearEditText) findViewById(R.id.msgEt);
        messageEdit.setmClearDrawable(null);
        messageEdit.setOnTouchListener(this);

        faceLayout = (LinearLayout) findViewById(R.id.face_ll);
        facePager = (JazzyViewPager) findViewById(R.id.face_pager);

        moreLayout = (LinearLayout) findViewById(R.id.more_ll);
        morePager = (JazzyViewPager) findViewById(R.id.more_pager);

        faceButton.setOnClickListener(this);
        toolButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        // Watches the input for two things: a single typed '@' opens the member picker, and any
        // text swaps the tool button for the send button.
        messageEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // typing '@' opens the member picker
                if (count == 1) {
                    // count == 1 limits the trigger to a one-character insertion, so pasting text
                    // that contains '@' does not open the picker. The chosen member comes back in
                    // onActivityResult under request code 6 and is appended by
                    // insertFriendMention.
                    if (s.charAt(start) == '@') {
                        Intent intent = new Intent(MucActivity.this, ChooseMucMemberToReply.class);
                        intent.putExtra("mucRoomId", mucId);
                        startActivityForResult(intent, 6);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // toggleVoiceMode reapplies the same text-length rule when leaving voice mode,
                // because sendButton is hidden on entry.
                if (s.length() > 0) {
                    toolButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    toolButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Posts its work to the UI thread, so it can be called from any thread. It replaces both
     * recording looks with the countdown number, and the recorder touch listener keeps that view
     * while chatController.countdownShown is true.
     */
    public void showCountDown(final int secondsUntilFinished){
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
     * Also posted to the UI thread; it clears the countdown text as well as hiding the view.
     */
    public void hideCountDown() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                countDownView.setVisibility(View.GONE);
                countDownView.setText("");
            }
        });
    }

    /**
     * Reads the room id and hands the rest to the task executor: loading mucBean, setting the
     * title on the UI thread, getting or joining the room, then either announcing invited members
     * for a newly created room or loading the unread history.
     */
    private void initMucData() {
        Set<String> keySet = FaceManager.getInstance().getGifFaceMap().keySet();
        faceNames = new ArrayList<String>();
        faceNames.addAll(keySet);
        Intent intent =getIntent();
        mucId = intent.getStringExtra("mucBeanId");
        // Without a room id the activity finishes and no background load is started.
        if (TextUtils.isEmpty(mucId)) {
            finish();
        } else {
            BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
                @Override
                public void run() {
                    // mucBean is written here, off the main thread, and read on the main thread by
                    // the title runnable, onResume and updateDetailVisibility.
                    mucBean = imManager.getMucBean(mucId);
                    MucActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView title = (TextView) findViewById(R.id.title);
                            title.setText(mucBean.getName());
                        }
                    });
                    multiUserChat = xmppMuc.getOrJoinMuc(mucId);

                    // A room flagged "newCreated" skips the history load. The invited set comes
                    // from the JSON in "inviteFriends" and the names from "inviteMembersName", and
                    // chatController announces the invitations instead.
                    if (MucActivity.this.getIntent().getBooleanExtra("newCreated", false)) {
                        Set<String> inviteFriends = JsonTools.jsonToStringSet(getIntent().getStringExtra("inviteFriends"));
                        chatController.notifyMembersInvited(MucActivity.this.getIntent().getStringExtra("inviteMembersName"),
                                inviteFriends, mucBean.getName());
                    } else {
                        loadUnreadMessages();
                    }
                }
            });

        }
    }

    /**
     * @description init all the gif face data and show it in the grid view
     * @return void
     */
    private void initFacePager() {
        // Builds five face grid pages, indexes 0 to 4, through chatController; the indicator's
        // page listener stores the selected page in facePageIndex.
        List<View> lv = new ArrayList<View>();
        for (int i = 0; i < 5; i++) {
            lv.add(chatController.createFaceGrid(i));
        }

        /**
         * face page view adpter
         */
        FacePageAdeapter adapter = new FacePageAdeapter(lv, facePager);
        facePager.setAdapter(adapter);
        facePager.setCurrentItem(facePageIndex);
        facePager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);

        CirclePageIndicator findViewById = (CirclePageIndicator) findViewById(R.id.face_indicator);
        findViewById.setViewPager(facePager);

        findViewById.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
     * @description init the tool grid and show it in the pager
     * @return void
     */
    private void initMorePager() {
        // The tool panel has a single page, index 0, built by chatController.createToolGrid;
        // morePageIndex follows the indicator in the same way as the face pager.
        List<View> lv = new ArrayList<View>();
        for (int i = 0; i < 1; i++) {
            lv.add(chatController.createToolGrid(i));
        }

        FacePageAdeapter adapter = new FacePageAdeapter(lv, morePager);
        morePager.setAdapter(adapter);
        morePager.setCurrentItem(morePageIndex);
        morePager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);

        CirclePageIndicator findViewById = (CirclePageIndicator) findViewById(R.id.more_indicator);
        findViewById.setViewPager(morePager);

        findViewById.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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

    /**
     * Dispatches on request and result codes. RESULT_OK is -1, so the numeric result codes 1, 2
     * and 3 never collide with it. Request 4 comes from the preview started below, 5 from the room
     * detail screen and 6 from the member picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request 1 with RESULT_OK chains into PictureSendPreview with the camera URI
        // from chatController, and that screen's result comes back as request 4.
        if (1 == requestCode && RESULT_OK == resultCode) {
            Intent preview = new Intent(this, PictureSendPreview.class);
            preview.setData(chatController.getCameraUri());
            startActivityForResult(preview, 4);
        } else if (3 == requestCode && 2 == resultCode) {
            // Request 3 and request 6 with result 2 both lead to resending unsent files.
            chatController.resendUnsentFiles();
        } else if (6 == requestCode && 2 == resultCode) {
            chatController.resendUnsentFiles();
        } else if (2 == requestCode && 1 == resultCode) {
            onFileStateChanged((IMMessage) data.getSerializableExtra("IMMessage"));
        } else if (4 == requestCode && RESULT_OK == resultCode) {
            final Intent intent = data;
            // For request 4, building the BXFile and sending it both go through
            // BXFileManager.execute; a missing intent, an empty "filePath" or a null built file
            // sends nothing.
            BXFileManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (intent != null) {
                        String filePath = intent.getStringExtra("filePath");
                        if (!TextUtils.isEmpty(filePath)) {
                            BXFile.Builder builder = new BXFile.Builder(filePath);
                            BXFile bxFile = builder.build();
                            if (bxFile != null) {
                                chatController.sendFile(bxFile, true);
                            }
                        }
                    }
                }
            });
        }
        else if (5 == requestCode && RESULT_OK == resultCode) {
            // Results from the detail screen (request 5): RESULT_OK closes this chat, result 1
            // empties the list, and result 3 adds an invite tip built from "inviteNames" and
            // "packetId".
            finishActivity();
        }
        else if (5 == requestCode && 1 == resultCode) {
            if (messages != null) {
                messages.clear();
                uiHandler.sendEmptyMessage(msgAdapterRefresh);
            }

        } else if (5 == requestCode && 3 == resultCode) {
            String inviteName = data.getStringExtra("inviteNames");
            String packetId = data.getStringExtra("packetId");
            chatController.addInviteTip(inviteName, packetId);
        } else if (6 == requestCode && RESULT_OK == resultCode) {
            // Member picker result: the chosen IMFriendBean is appended as a mention with hasAt
            // set to true.
            if (data != null) {
                IMFriendBean friend = (IMFriendBean) data.getSerializableExtra("IMFriendBean");
                insertFriendMention(friend, true);
            }
        }
    }

    /**
     * Replaces the matching row, found with List.indexOf so IMMessage.equals decides the match,
     * with the updated copy and posts an adapter refresh. A null message, or one not in the list,
     * changes nothing.
     */
    public void onFileStateChanged(IMMessage msg) {
        if (null != msg) {
            LogUtils.verbose("onIMMessageFileStateChanged", msg.toString());
            int index = messages.indexOf(msg);
            if (-1 != index) {
                messages.set(index, msg);
                uiHandler.sendEmptyMessage(msgAdapterRefresh);
            }
        }

    }

    /**
     * Toggles the emoji panel. Either way it leaves voice mode and closes the tool panel. Opening
     * also hides the keyboard, scrolls to the end and enables tiny-touch dismissal, while closing
     * only restores the face button icon.
     */
    private void toggleFacePanel() {
        pressToSpeakView.setVisibility(View.GONE);
        realContentView.setVisibility(View.GONE);
        messageEdit.setVisibility(View.VISIBLE);
        voiceMode = false;

        moreShown = false;
        moreLayout.setVisibility(View.GONE);
        if (!faceShown) {
            inputMethodManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
            faceLayout.setVisibility(View.VISIBLE);
            faceShown = true;
            faceButton.setBackgroundResource(R.drawable.chatdetail_face_red);
            scheduleScroll();
            enableTinyTouch();
        } else {
            faceButton.setBackgroundResource(R.drawable.chat_face_bg);
            faceLayout.setVisibility(View.GONE);
            faceShown = false;
        }
    }

    /**
     * Toggles the tool panel in the same way. It always closes the face panel and hides the
     * keyboard before deciding, and it resets both the face and voice button icons.
     */
    private void toggleMorePanel() {
        pressToSpeakView.setVisibility(View.GONE);
        realContentView.setVisibility(View.GONE);
        messageEdit.setVisibility(View.VISIBLE);
        voiceMode = false;

        faceShown = false;
        inputMethodManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
        faceLayout.setVisibility(View.GONE);
        faceButton.setVisibility(View.VISIBLE);
        faceButton.setBackgroundResource(R.drawable.chat_face_bg);
        voiceButton.setBackgroundResource(R.drawable.chat_voice_bg);

        if (moreShown) {
            moreLayout.setVisibility(View.GONE);
            moreShown = false;
        } else {
            moreLayout.setVisibility(View.VISIBLE);
            moreShown = true;
            scheduleScroll();
            enableTinyTouch();
        }
    }

    /**
     * Toggles press-to-speak mode. It first forces the tool button over the send button; leaving
     * voice mode then re-derives that choice from the text length, while entering it hides the
     * edit box, face button, keyboard and both panels.
     */
    private void toggleVoiceMode() {
        faceButton.setBackgroundResource(R.drawable.chat_face_bg);

        sendButton.setVisibility(View.GONE);
        toolButton.setVisibility(View.VISIBLE);
        if (voiceMode) {
            pressToSpeakView.setVisibility(View.GONE);
            realContentView.setVisibility(View.GONE);
            messageEdit.setVisibility(View.VISIBLE);
            voiceButton.setBackgroundResource(R.drawable.chat_voice_bg);
            faceButton.setVisibility(View.VISIBLE);
            voiceMode = false;
            if (messageEdit.getText().length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                toolButton.setVisibility(View.GONE);
            } else {
                sendButton.setVisibility(View.GONE);
                toolButton.setVisibility(View.VISIBLE);
            }
        } else {
            cancelRecordView.setVisibility(View.GONE);
            realContentView.setVisibility(View.GONE);
            faceButton.setVisibility(View.GONE);
            pressToSpeakView.setVisibility(View.VISIBLE);
            messageEdit.setVisibility(View.INVISIBLE);
            voiceButton.setBackgroundResource(R.drawable.chat_keyboard_bg);
            inputMethodManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
            faceLayout.setVisibility(View.GONE);
            faceShown = false;
            moreShown = false;
            moreLayout.setVisibility(View.GONE);
            voiceMode = true;
        }
    }

    /**
     * Posts msgScrollBottom instead of selecting directly, so the jump runs on a later turn of the
     * main message loop, after the current callback has finished changing view visibility.
     */
    private void scheduleScroll() {
        uiHandler.sendEmptyMessage(msgScrollBottom);
    }

    /**
     * Every click first resets the list to normal transcript mode. Only the send path with the
     * face panel open switches it to always-scroll, so the list follows the message that is about
     * to be added.
     */
    @Override
    public void onClick(View v) {
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        switch (v.getId()) {
            case R.id.back: {
                finish();
                break;
            }
            case R.id.newMsgTip: {
                // Selecting position messages.size() jumps to the end of the list; onScroll then
                // clears the badge once that end is visible.
                messageList.setSelection(messages.size());
                break;
            }
            case R.id.detail: {

                // Public rooms open MUCDetail and other rooms open QZMUCDetail; both are started
                // with request code 5, whose results are handled in onActivityResult.
                if (mucId != null) {
                    Intent intent = new Intent();
                    if(mucBean.isPublicRoom()){
                        intent.setClass(MucActivity.this, MUCDetail.class);
                    }else {
                        intent.setClass(MucActivity.this, QZMUCDetail.class);
                    }

                    intent.putExtra("mucRoomId", mucId);
                    MucActivity.this.startActivityForResult(intent, 5);
                }
                break;
            }
            case R.id.unread_jump_rl: {
                // Hides the banner and posts one smooth scroll per position, from messages.size()
                // down to enterUnreadPos. Posted runnables run in posting order, so the last one
                // targets the unread divider.
                unreadJumpView.setVisibility(View.GONE);
                for (int i = messages.size(); i >= enterUnreadPos; i--) {
                    final int pos = i;
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            messageList.smoothScrollToPosition(pos);
                        }
                    });
                }
                break;
            }
            case R.id.send: {
                if (faceShown) {
                    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }

                // Emoji are stripped before the length check, so input made only of emoji sends
                // nothing. The box is not cleared here; the msgNewMessage handler case clears it.
                String txt = messageEdit.getText().toString();
                txt= BxStringUtil.removeEmoji(txt);

                if (txt.length() > 0) {
                    chatController.sendTextMessage(txt);
                }
                break;
            }
            case R.id.voiceBtn: {
                toggleVoiceMode();
                break;
            }
            case R.id.faceBtn: {
                toggleFacePanel();
                break;
            }
            case R.id.toolBtn: {
                toggleMorePanel();
                break;
            }
        }
    }

    /**
     * Registered only on messageEdit, and returning false lets the edit box still take focus and
     * place the cursor. Releasing a touch on it shows the keyboard, closes both panels, scrolls to
     * the end after 500 ms and turns on always-scroll; any other touch action sets normal
     * transcript mode.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.msgEt: {
                    inputMethodManager.showSoftInput(messageEdit, 0);
                    faceLayout.setVisibility(View.GONE);
                    faceButton.setBackgroundResource(R.drawable.chat_face_bg);
                    faceButton.setVisibility(View.VISIBLE);
                    faceShown = false;

                    moreShown = false;
                    moreLayout.setVisibility(View.GONE);

                    uiHandler.sendEmptyMessageDelayed(msgScrollBottom, 500);
                    enableTinyTouch();
                    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    break;
                }
                default:
                    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            }
        } else {
            messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        }
        return false;
    }

    private void enableTinyTouch() {
        refreshListView.setTinyTouchEnabled(true);
    }

    /**
     * Closes the keyboard and whichever panel is open; voice mode is left as it is.
     */
    private void hidePanels() {
        inputMethodManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
        if (faceShown) {
            faceLayout.setVisibility(View.GONE);
            faceButton.setBackgroundResource(R.drawable.chat_face_bg);
            faceShown = false;
        }
        if (moreShown) {
            moreShown = false;
            moreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads a normal page of older history from startMsgId, using Constants.IM.heartbeatSeconds as
     * the page size and no unread divider.
     */
    private void loadMessages(long startMsgId) {
        fetchMessages(startMsgId, Constants.IM.heartbeatSeconds, false);
    }

    /**
     * Runs on a background thread and posts its result to uiHandler. Incoming rows get their
     * sender bean from imManager, and rows that also sit in mucMessageTable's in-memory cache are
     * swapped, via indexOf, for the cached objects.
     */
    private void fetchMessages(final long startMsgId, final int pageSize, final boolean makeEnterTipUnreadMessage) {
        BxApplication.getInstance().runOnBackground(new Runnable() {

            @Override
            public void run() {
                List<IMMessage> tmp = mucMessageTable.loadMessagePage(startMsgId, pageSize, mucId);
                for (IMMessage msg : tmp) {
                    if (msg.incoming)
                        msg.msgSender = imManager.getFriendBean(msg.msgSenderId);
                }
                if (!mucMessageTable.isCacheEmpty()) {
                    List<IMMessage> cachedMessages = mucMessageTable.getMessages();
                    for (IMMessage cMsg : cachedMessages) {
                        int index = tmp.indexOf(cMsg);
                        if (-1 != index) {
                            tmp.set(index, cMsg);
                        }
                    }
                }
                if (tmp != null && tmp.size() > 0) {
                    Message msg = uiHandler.obtainMessage();
                    // if there are unread messages in this page, generate a
                    // empty message which is shown underline the first unread
                    // message
                    if (makeEnterTipUnreadMessage) {
                        // The divider goes before the last unreadCount rows of the page. With 60
                        // rows and 45 unread, enterUnreadPos is max(0, 15) = 15, leaving 45 rows
                        // after it; with 70 unread it clamps to 0 and the divider becomes the
                        // first row.
                        enterUnreadPos = Math.max(0, tmp.size() - unreadCount);
                        LogUtils.verbose("", "data size()=" + tmp.size());
                        LogUtils.verbose("", "enterUnreadMsgPos=" + enterUnreadPos);

                        tmp.add(enterUnreadPos, IMMsgUtils.createEmptyTipMessage());
                        msg.what = msgHistoryLoaded;
                    }else{
                        msg.what = msgRefreshDone;
                    }
                    msg.obj = tmp;
                    uiHandler.sendMessage(msg);
                } else {
                    // An empty page still posts code 0, so the pull-to-refresh spinner stops.
                    uiHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * The gap between the list end and the last visible position chooses the case. With 50
     * messages and last visible 48, the gap of 2 is under 3, so msgNewMessageFar appends and jumps
     * to the end; at last visible 30 the gap of 20 picks msgNewMessageNear, which appends and
     * raises the badge without scrolling.
     */
    @Override
    public void onMessageSent(IMMessage msg) {
        if (msg.sessionId.equals(mucId)) {
            Message singleIMMessage = uiHandler.obtainMessage();

            int lastVisiableIndex = messageList.getLastVisiblePosition();

            if (messages.size() - lastVisiableIndex < 3) {
                singleIMMessage.what = msgNewMessageFar;
            }else{
                singleIMMessage.what = msgNewMessageNear;
            }
            singleIMMessage.obj = msg;
            uiHandler.sendMessage(singleIMMessage);

        }
    }

    /**
     * Posts msgMessageUpdated, which replaces a row only when one with the same openFireMsgId
     * already exists; otherwise it only refreshes the adapter.
     */
    @Override
    public void onMessageReceived(IMMessage msg) {
        if (msg.sessionId.equals(mucId)) {
            Message singleIMMessage = uiHandler.obtainMessage();
            singleIMMessage.what = msgMessageUpdated;
            singleIMMessage.obj = msg;
            uiHandler.sendMessage(singleIMMessage);
        }
    }

    public boolean isVoiceMode() {
        return voiceMode;
    }

    /**
     * Does nothing before the adapter exists; otherwise it switches the adapter's active flag, on
     * in onResume and off in onPause and onDestroy.
     */
    private void setAdapterActive(boolean active) {
        if (null != mucAdapter) {
            mucAdapter.setCxtActive(active);
        }
    }

    /**
     * Clearing the current session id here and setting it to mucId in onResume ties it to this
     * room only while the screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getUserInfo().setCurrentSessionId(null);
        setAdapterActive(false);
    }

    /**
     * mucBean may not be loaded yet, because initMucData fills it in the background, so in that
     * case notifications are cleared with a bean built from mucId alone. resetLimits runs on every
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BXFileManager.getInstance().resetLimits();
        getUserInfo().setCurrentSessionId(mucId);
        if (mucBean == null) {
            notificationManager.clearMucNotifications(new IMMUCBean(mucId));
        } else {
            notificationManager.clearMucNotifications(mucBean);
        }
        chatController.clearMessages();
        setAdapterActive(true);
        updateDetailVisibility();
    }

    /**
     * The detail entry is hidden while mucBean is null and for public rooms without voice. It is
     * shown for public rooms with voice and for every non-public room.
     */
    public void updateDetailVisibility() {
        View detail = findViewById(R.id.detail);
        if(mucBean!=null){
            if(mucBean.isPublicRoom()){
                if(mucBean.isVoice()){
                    detail.setVisibility(View.VISIBLE);
                }else {
                    detail.setVisibility(View.GONE);
                }
            }else {
                detail.setVisibility(View.VISIBLE);
            }
        }else{
            detail.setVisibility(View.GONE);
        }
    }



    /**
     * Removes each listener registered in onCreate, clears FaceManager's cache and
     * chatController's recording state, and stops the adapter's audio task when one exists;
     * mucAdapter itself is set to null only in that audio-task branch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setAdapterActive(false);
        xmppManager.removeMucMemberRemovedListener((MucMemberRemovedListener)this);
        FaceManager.getInstance().clearCache();
        mucMessageTable.removeUploadObserver(this);
        mucMessageTable.removeDownloadListener(this);
        chatObserverManager.removeObserver(this);
        xmppManager.removeConnectionChangeListener((XmppConnectionChangeListener) this);

        chatController.recording = false;
        chatController.recordTask = null;

        xmppMuc.removeStatusListener(this);
        if (null != mucAdapter && null != mucAdapter.audioTask) {
            mucAdapter.audioTask.markStopped();
            mucAdapter.audioTask = null;
            mucAdapter = null;
        }
        if(null!=conferenceInfoListener)
            conferenceInfoListener.removeListener(MucActivity.this);

        if(null!=incrementDataController)
            incrementDataController.removeListener(this);

        BxApplication.getInstance().removeListener(this);
    }

    @Override
    public void onConnectionChanged(XMPPConnection connection) {
        if (connection != null) {
            try {
                this.multiUserChat = new MultiUserChat(connection, mucId + "@" + Constants.IM.mucDomain);
                this.multiUserChat.join(StringUtils.parseBareAddress(connection.getUser()));
                xmppMuc.cacheMuc(mucId, multiUserChat);
            } catch (Exception e) {
                LogUtils.debug("群聊", Log.getStackTraceString(e));
            }
        } else {
            multiUserChat = xmppMuc.getOrJoinMuc(mucId);
        }
    }

    /**
     * Only refreshes the adapter: unlike onFileDownloaded, no row is replaced and the room id is
     * not checked.
     */
    @Override
    public void onFileUploaded(IMMessage msg) {
        uiHandler.sendEmptyMessage(msgAdapterRefresh);
    }

    /**
     * kickedJid is compared with the name part of the connection's user JID; only a match in this
     * room calls chatController.onKicked. onMemberKicked below has no body.
     */
    @Override
    public void onMemberLeft(String roomJid, String kickedJid) {
        if (roomJid.equals(mucId)
                && kickedJid.equals(StringUtils.parseName(xmppManager.getConnection().getUser()))) {
            chatController.onKicked();
        }
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Finishing is posted to the UI thread with runOnUiThread, and only for this room's id.
     */
    @Override
    public void onRoomDismissed(String roomJid) {
        if (roomJid.equals(mucId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishActivity();
                }
            });
        }
    }

    @Override
    public void onMemberKicked(String roomJid, String leftJid) {

    }

    /**
     * Replaces the matching row on the UI thread, again found via indexOf, and posts a refresh;
     * downloads for other rooms are ignored.
     */
    @Override
    public void onFileDownloaded(final IMMessage msg) {
        if (msg.sessionId.equals(mucId)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    int index = messages.indexOf(msg);
                    if (-1 != index) {
                        messages.set(index, msg);
                        uiHandler.sendEmptyMessage(msgAdapterRefresh);
                    }
                }
            });
        }
    }

    /**
     * Takes the new MultiUserChat, reloads mucBean from imManager and re-evaluates the detail
     * entry, all on the UI thread.
     */
    @Override
    public void onMucStatusChanged(final MultiUserChat muc) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MucActivity.this.multiUserChat = muc;
                MucActivity.this.mucBean = imManager.getMucBean(mucId);
                updateDetailVisibility();
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Called through the PauseOnScrollListener set in initViews. A last visible position of
     * messages.size() or beyond clears the new-message badge.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisiablePosition = messageList.getLastVisiblePosition();
        if (lastVisiablePosition >= messages.size()) {
            newMsgTipView.setVisibility(View.GONE);
            newMsgCount = 0;
        }

        // The unread banner slides out once the divider row becomes the first visible item. This
        // happens only after the divider page was shown (tipPending) and only once (tipDismissed),
        // and the banner is set to GONE when the animation ends.
        if (tipPending && !tipDismissed
                && unreadJumpView.getVisibility() == View.VISIBLE && firstVisibleItem == enterUnreadPos) {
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
                    unreadJumpView.setVisibility(View.GONE);
                }
            });
            unreadJumpView.startAnimation(outAnim);
            tipDismissed = true;
            tipPending = false;
        }
    }

    /**
     * Built with the no-argument Handler constructor during field initialisation, so it uses the
     * Looper of the thread that constructs the activity, which is the main thread. Background
     * loads and message callbacks pass their results here. A Throwable in any case is logged and
     * not rethrown.
     */
    public Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Code 0 comes from fetchMessages when a page is empty and only ends the
                    // refresh animation.
                    case 0: {
                        refreshListView.onRefreshComplete();
                        break;
                    }
                    // Prepends an older page; the local messages shadows the field, hence
                    // MucActivity.this.messages. The first page creates the adapter and jumps to
                    // the end. Later pages select position Constants.IM.heartbeatSeconds, the page
                    // size loadMessages requests, which keeps the view near the rows that were on
                    // top before.
                    case msgRefreshDone: {
                        refreshListView.onRefreshComplete();
                        List<IMMessage> messages = (List<IMMessage>) msg.obj;
                        MucActivity.this.messages.addAll(0, messages);

                        if (mucAdapter == null) {
                            mucAdapter = new MucDetailAdapter(MucActivity.this, MucActivity.this.messages);
                            messageList.setAdapter(mucAdapter);
                            messageList.setSelection(MucActivity.this.messages.size());
                        } else {
                            mucAdapter.notifyDataSetChanged();
                            messageList.setSelection(Constants.IM.heartbeatSeconds);
                        }
                        break;
                    }

                    // Same as msgRefreshDone, plus setting tipPending so onScroll may dismiss the
                    // unread banner once the divider reaches the top.
                    case msgHistoryLoaded: {
                        refreshListView.onRefreshComplete();
                        List<IMMessage> messages = (List<IMMessage>) msg.obj;
                        MucActivity.this.messages.addAll(0, messages);

                        if (mucAdapter == null) {
                            mucAdapter = new MucDetailAdapter(MucActivity.this, MucActivity.this.messages);
                            messageList.setAdapter(mucAdapter);
                            messageList.setSelection(MucActivity.this.messages.size());
                        } else {
                            mucAdapter.notifyDataSetChanged();
                            messageList.setSelection(Constants.IM.heartbeatSeconds);
                        }
                        tipPending = true;
                        break;
                    }
                    // Clears the input, appends the message and always jumps to the end.
                    case msgNewMessage: {
                        messageEdit.setText("");
                        IMMessage singleIMMessage = (IMMessage) msg.obj;
                        messages.add(singleIMMessage);

                        if (mucAdapter == null) {
                            mucAdapter = new MucDetailAdapter(MucActivity.this, MucActivity.this.messages);
                            messageList.setAdapter(mucAdapter);
                        } else {
                            mucAdapter.notifyDataSetChanged();
                        }
                        messageList.setSelection(MucActivity.this.messages.size());
                        break;
                    }
                    // Appends and jumps to the end without touching the input; onMessageSent picks
                    // this case when the last visible row is within 3 of the end.
                    case msgNewMessageFar: {
                        IMMessage singleIMMessage = (IMMessage) msg.obj;
                        messages.add(singleIMMessage);

                        if (mucAdapter == null) {
                            mucAdapter = new MucDetailAdapter(MucActivity.this, MucActivity.this.messages);
                            messageList.setAdapter(mucAdapter);
                        } else {
                            mucAdapter.notifyDataSetChanged();
                        }
                        messageList.setSelection(MucActivity.this.messages.size());
                        break;
                    }
                    // Appends without moving the list and raises the new-message badge.
                    case msgNewMessageNear: {
                        IMMessage singleIMMessage = (IMMessage) msg.obj;
                        messages.add(singleIMMessage);
                        showNewMessageTip();

                        if (mucAdapter == null) {
                            mucAdapter = new MucDetailAdapter(MucActivity.this, MucActivity.this.messages);
                            messageList.setAdapter(mucAdapter);
                        } else {
                            mucAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case msgAdapterRefresh: {
                        if (mucAdapter != null) {
                            mucAdapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    // Scans backwards from the newest row and replaces the first row whose
                    // openFireMsgId matches. With no match the list is unchanged, but the adapter
                    // is still created or refreshed.
                    case msgMessageUpdated: {
                        IMMessage singleIMMessage = (IMMessage) msg.obj;
                        int pos = -1;

                        int size = messages.size();
                        for (int i=size-1;i>=0;i--) {
                            IMMessage tmp = messages.get(i);
                            if (tmp.openFireMsgId.equals(singleIMMessage.openFireMsgId)) {
                                pos = i;
                                break;
                            }
                        }

                        if (-1 != pos) {
                            messages.set(pos, singleIMMessage);
                        }

                        if (mucAdapter == null) {
                            mucAdapter = new MucDetailAdapter(MucActivity.this, MucActivity.this.messages);
                            messageList.setAdapter(mucAdapter);
                        } else {
                            mucAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    // Target of scheduleScroll and of the delayed post from onTouch.
                    case msgScrollBottom: {
                        if (null != MucActivity.this.messages) {
                            messageList.setSelection(MucActivity.this.messages.size());
                        }
                        break;
                    }
                }
            } catch (Throwable t) {
                LogUtils.debug(getClass().getName(), Log.getStackTraceString(t));
            }
        }
    };

    /**
     * Reloads mucBean on the calling thread. Only for public rooms is the new name set on the bean
     * and the title updated, on the UI thread.
     */
    @Override
    public void onMucNameGot(String roomId, final String roomName) {
        if (mucId.equals(roomId)) {
            mucBean = imManager.getMucBean(mucId);
            if (mucBean != null && mucBean.isPublicRoom()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mucBean.setName(roomName);
                        TextView title = (TextView) findViewById(R.id.title);
                        title.setText(mucBean.getName());
                    }
                });
            }
        }
    }

    /**
     * Apart from onQzRemoved, the QzPushListener callbacks have no effect on this screen.
     */
    @Override
    public void onNoticeDetail(String circleId, QzNoticeBean notice) {
    }

    @Override
    public void onQzAdded() {
    }

    /**
     * Closes the chat when the removed circle, still found through QzManager, lists this room
     * among its groups; an unknown circle, or one without groups, leaves the chat open.
     */
    @Override
    public void onQzRemoved(String circleId) {
        QZBean qz = QzManager.getInstance().getQzById(circleId);
        if (qz != null) {
            List<QzMucBean> mucs = qz.getGroups();
            if (mucs != null) {
                for (QzMucBean muc : mucs) {
                    if (mucId.equals(muc.getGroupId())) {
                        finish();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onHomework(String circleId) {
    }

    @Override
    public void onJoinRequest(String circleId) {
    }

    @Override
    public void onSchoolModulesChanged() {
    }

    /**
     * Appends the formatted mention at the end of the input, on the UI thread. isFinishing is
     * checked before and again inside the posted runnable, because the activity can start
     * finishing in between; a null friend is only logged.
     */
    public void insertFriendMention(final IMFriendBean friend, final boolean hasAt) {
        if (isFinishing())
            return;

        if (null != friend) {
            LogUtils.debug("long clicl avatar ", friend.toString());
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isFinishing())
                        return;
                    messageEdit.append(BxStringUtil.formatAtFriend(friend, hasAt));
                }
            });
        } else {
            LogUtils.debug("long clicl avatar ", " friend is null");
        }
    }
}
