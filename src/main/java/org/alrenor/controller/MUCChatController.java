/*
 * Drives a group chat screen: it builds the emoji and tool grids, sends text, file, invite and
 * revoke messages to the group, and records voice clips. Each outgoing message is built as an
 * IMMessage and stored in messageTable. If the activity's multiUserChat exists and the member has
 * voice, the message is sent with a bounded retry loop. The activity is then notified through its
 * uiHandler: code 2 for a newly added message, 3 for a refresh and 4 for a new file message. The
 * recording, cancelRecord and recordFile fields are shared between startRecord, stopRecording and
 * RecordTask, so a recording must start through startRecord before stopRecording ends it.
 */
package org.alrenor.controller;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.net.BXMultiPartEntity;
import org.alrenor.ui.common.gif.FaceManager;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.BXMediaRecorder;
import org.alrenor.ui.im.MessageSendListener;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.chat.ChatToolAdapter;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.muc.MucActivity;
import org.alrenor.ui.im.roster.FaceAdapter;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.XmppManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * Holds the owning activity and reads its fields directly (mucId, multiUserChat, imManager,
 * messageEdit, uiHandler and the record views), so those must be set before any method here runs.
 */
public class MUCChatController {
    private MucActivity activity;
    /**
     * Set to true when updateProgress first shows the countdown, and reset to false in
     * onPreExecute for each new recording.
     */
    public boolean countdownShown;
    /**
     * 录音
     */
    public boolean recording;
    /**
     * When true at the end of a recording, waitForRecording deletes the file and finishRecording
     * skips sending it. It is set by stopRecording(true), by any recorder failure and by a
     * recording that is too short, and is cleared only in onPreExecute.
     */
    public boolean cancelRecord;
    /**
     * The most recent recording task; startRecord checks its status to refuse a second recording
     * while this one is running.
     */
    public RecordTask recordTask;
    /**
     * Application-wide message table shared with the rest of the app; every insert, state update
     * and progress notification here goes through it.
     */
    private IMMucMessageTable messageTable;
    private String logTag = "MUCChatController";
    /**
     * Set just before the camera is launched, so the activity can read where the captured image
     * was written once the result for request code 1 arrives.
     */
    private Uri cameraUri;
    /**
     * Target file of the current recording; it is set to null once it is deleted or handed off for
     * sending, so a later cancel cannot delete a file already being sent.
     */
    private File recordFile;
    /**
     * Completion callbacks for file messages, attached through setOnSendComplete and also called
     * directly by sendFile and resendFile. Both set the file state, persist the read state through
     * deleteMessage (which also refreshes the list), and then call removeMessage. A failure
     * additionally resets progress to 0, so a retry starts from an empty bar.
     */
    public MessageSendListener sendListener = new MessageSendListener() {

        @Override
        public void onMessageSent(IMMessage msg) {
            msg.bxFile.setFileState(BXFile.FileState.SENDED);
            deleteMessage(msg);
            messageTable.removeMessage(msg);
        }

        @Override
        public void onMessageFailed(IMMessage msg) {
            msg.bxFile.setFileState(BXFile.FileState.UNSEND);
            msg.bxFile.setProgress(0);
            deleteMessage(msg);
            messageTable.removeMessage(msg);
        }
    };

    /**
     * Takes the message table from the application's singleton manager, so the application must be
     * initialised before this controller is created.
     */
    public MUCChatController(MucActivity cxt) {
        activity = cxt;
        messageTable = BxApplication.getInstance().getSingletonManager().mucMessageTable;
    }

    public Uri getCameraUri() {
        return cameraUri;
    }

    /**
     * Returning true for ACTION_MOVE consumes move events, so the grid never scrolls by itself;
     * down and up events return false and still reach the grid, so item clicks keep working.
     */
    private OnTouchListener createTouchBlocker() {
        return new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        };
    }

    /**
     * 表情面板
     */
    public GridView createFaceGrid(int page) {
        // Builds one page of the emoji panel: a 7-column transparent grid backed by FaceAdapter
        // for the given page, where every cell except the delete key inserts an emoji at the
        // cursor.
        GridView gv = new GridView(activity);
        gv.setNumColumns(7);
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv.setBackgroundColor(Color.TRANSPARENT);
        gv.setCacheColorHint(Color.TRANSPARENT);
        gv.setHorizontalSpacing(1);
        gv.setVerticalSpacing(1);
        gv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        gv.setGravity(Gravity.CENTER);
        gv.setAdapter(new FaceAdapter(activity, page));

        gv.setOnTouchListener(createTouchBlocker());

        gv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 点击的是表情的最后一个（删除键）
                if (position == FaceManager.maxCacheSize) {
                    // text2 runs from one character before the cursor to the end of the text, so
                    // it equals "]" only when the cursor is at the end and the text ends in ']'.
                    // For "hi[smile]" with the cursor at 9, substring(8) is "]" and
                    // lastIndexOf("[") is 2, so delete(2, 9) leaves "hi". Otherwise one character
                    // is removed, and nothing is removed when the cursor is at position 0.
                    int selection = activity.messageEdit.getSelectionStart();
                    String text = activity.messageEdit.getText().toString();
                    if (selection > 0) {
                        String text2 = text.substring(selection - 1);
                        if ("]".equals(text2)) {
                            int start = text.lastIndexOf("[");
                            activity.messageEdit.getText().delete(start >= 0 ? start : selection - 1, selection);
                        } else {
                            activity.messageEdit.getText().delete(selection - 1, selection);
                        }
                    }
                } else {
                    // The global emoji index uses the activity's current facePageIndex, not the
                    // page argument. If maxCacheSize were 20, then page 1, position 3 would map to
                    // 23, and that index reads both the resource id and the token text from
                    // faceNames.
                    int count = activity.facePageIndex * FaceManager.maxCacheSize + position;
                    int resId = FaceManager.getInstance().getStaticFaceResId(count);
                    // A resource id of -1 means there is no static image for that index, and the
                    // click inserts nothing.
                    if (-1 != resId) {
                        int selection = activity.messageEdit.getSelectionStart();
                        ImageSpan imageSpan = new ImageSpan(activity, resId);
                        String emojiStr = activity.faceNames.get(count);
                        SpannableString spannableString = new SpannableString(emojiStr);
                        // The image span covers the token from '[' through ']' inclusive. The
                        // editor text keeps the bracket token while showing the picture, which is
                        // why the delete key can remove it back to '['. For "[smile]" the span
                        // runs from 0 to 7.
                        spannableString.setSpan(imageSpan, emojiStr.indexOf("["),
                                emojiStr.indexOf("]") + 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        activity.messageEdit.getText().insert(selection, spannableString);
                    }
                }
            }
        });
        return gv;
    }

    /**
     * 聊天工具
     */
    public GridView createToolGrid(int page) {
        // Builds the 3-column chat tool grid. Position 0 opens the local gallery with request code
        // 3, position 1 opens the camera with code 1, and position 2 opens the file browser with
        // code 6; positions outside these cases do nothing.
        GridView gv = new GridView(activity);
        gv.setNumColumns(3);
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv.setBackgroundColor(Color.TRANSPARENT);
        gv.setCacheColorHint(Color.TRANSPARENT);
        gv.setHorizontalSpacing(1);
        gv.setVerticalSpacing(1);
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        gv.setLayoutParams(lp);
        gv.setGravity(Gravity.CENTER);
        gv.setAdapter(new ChatToolAdapter(activity, page));

        gv.setOnTouchListener(createTouchBlocker());
        gv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                switch (pos) {
                    case 0: {
                        Intent intent0 = new Intent(activity, LocaleFileGallery.class);
                        activity.startActivityForResult(intent0, 3);
                    }
                    break;

                    case 1: {
                        // The new image Uri is stored in cameraUri before launching, because the
                        // capture app only writes to the EXTRA_OUTPUT location and the activity
                        // needs that location when the result returns.
                        cameraUri = CameraUtils.createCameraImageUri();
                        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent1.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        activity.startActivityForResult(intent1, 1);
                    }
                    break;

                    case 2: {
                        Intent intent = new Intent(activity, LocaleFileMain.class);
                        activity.startActivityForResult(intent, 6);
                    }
                    break;
                }
            }
        });
        return gv;
    }

    /**
     * 逐个发送文件管理器中待传输的文件
     */
    public void resendUnsentFiles() {
        // Moves the selected files into the transferred list, then queues one sendFile call per
        // non-null entry on the file manager's executor before clearing the list. Each queued
        // runnable holds its own BXFile reference, so clearing the list does not drop the queued
        // sends.
        BXFileManager.getInstance().moveSelectedToTransferred();

        List<BXFile> files = BXFileManager.getInstance().getTransferredFiles();
        for (final BXFile bxFile : files) {
            if (bxFile != null) {
                BXFileManager.getInstance().execute(new Runnable() {
                    public void run() {
                        // Passing true treats the file as a custom file, which lets sendFile
                        // attach an upload progress listener when the size is known.
                        sendFile(bxFile, true);
                    }
                });
            }
        }
        BXFileManager.getInstance().clearTransferred();
    }

    /**
     * 添加邀请提示
     *
     * @param inviteMembersName 被邀请的成员名字
     */
    public void notifyMembersInvited(final String inviteMembersName,
                                     final Set<String> memberJids,
                                     final String roomName) {
        // Runs on the task executor. It always builds a local tip for the user, and tries to
        // broadcast an inviteToMuc tip that names this user, the invitees, their JIDs and the
        // room. The local message is stored as SENDED only if that broadcast succeeds; it stays
        // UNSEND when the chat is missing or any step throws.
        BxApplication.getInstance().runOnTaskExecutor(new Runnable() {

            @Override
            public void run() {
                String txt = String.format(activity.getString(R.string.youInviteOthers),
                        inviteMembersName);
                Tip myTp = new Tip(txt);
                final IMMessage msg = new IMMessage();
                msg.chatType = IMMessage.ChatType.MUC;
                msg.tip = myTp;
                msg.sendState = IMMessage.SendState.UNSEND;
                msg.sessionId = activity.mucId;
                msg.read = true;
                msg.incoming = false;
                msg.insertStamp = System.currentTimeMillis();
                try {
                    if (activity.multiUserChat != null) {
                        String myName = BxApplication.getInstance().userInfo.getData().getBxc_user()
                                .getName();
                        String mucTxt = String.format(activity.getString(R.string.memberInviteOtherJoinMuc),
                                myName, inviteMembersName);
                        Tip tp = new Tip(mucTxt, memberJids, Tip.TipType.inviteToMuc, roomName);
                        XmppManager mXmppManager = XmppManager.getInstance(activity);
                        // The owner id is the local part of the connected user's JID, taken with
                        // parseName from the XMPP connection.
                        tp.setOwnerId(StringUtils.parseName(mXmppManager.getConnection().getUser()));

                        // The group message body is the JSON form of the tip, tagged with the tip
                        // helper type, so receivers can tell it apart from plain text.
                        Message m = IMMsgUtils.createGroupMessage(activity.mucId,
                                IMMsgUtils.buildMessageJson(IMMsgUtils.MucHelperMsgType.tip, tp).toString());
                        activity.multiUserChat.sendMessage(m);
                        // The packet ID is kept on the local message so it can be matched later,
                        // for example as the revoked id in sendRevokeTip.
                        msg.openFireMsgId = m.getPacketID();
                        msg.sendState = IMMessage.SendState.SENDED;
                    }
                } catch (Exception e) {
                    msg.sendState = IMMessage.SendState.UNSEND;
                    LogUtils4Exception.logException(logTag, e);
                }

                // An insert result of -1 is treated as a failure, and the message keeps its
                // default id, although it is still shown.
                long id = messageTable.insertMessage(msg);
                if (-1 != id) {
                    msg.id = id;
                }
                // Code 2 is the one used by every method here that adds a single new message to
                // the list.
                android.os.Message singleIMMessage = activity.uiHandler.obtainMessage();
                singleIMMessage.what = 2;
                singleIMMessage.obj = msg;
                activity.uiHandler.sendMessage(singleIMMessage);
            }
        });
    }

    /**
     * 添加邀请提示
     *
     * @param inviteMembersName 被邀请的成员名字
     */
    public void addInviteTip(final String inviteMembersName, final String packetId) {
        // Records only the local "you invited" tip, with a packet ID supplied by the caller,
        // already marked SENDED; nothing is sent to the group from here.
        BxApplication.getInstance().runOnTaskExecutor(new Runnable() {

            @Override
            public void run() {
                String txt = String.format(activity.getString(R.string.youInviteOthers),
                        inviteMembersName);
                Tip myTp = new Tip(txt);
                final IMMessage msg = new IMMessage();
                msg.openFireMsgId = packetId;
                msg.chatType = IMMessage.ChatType.MUC;
                msg.tip = myTp;
                msg.sessionId = activity.mucId;
                msg.read = true;
                msg.incoming = false;
                msg.insertStamp = System.currentTimeMillis();
                msg.sendState = IMMessage.SendState.SENDED;

                long id = messageTable.insertMessage(msg);
                if (-1 != id) {
                    msg.id = id;
                }
                android.os.Message singleIMMessage = activity.uiHandler.obtainMessage();
                singleIMMessage.what = 2;
                singleIMMessage.obj = msg;
                activity.uiHandler.sendMessage(singleIMMessage);
            }
        });
    }

    /**
     * Sends text asynchronously on the task executor. The message starts as SENDING and is sent
     * only when the group chat exists and the member has voice. Up to retryCount attempts are
     * made, with retryDelayMillis between them. The row is stored once, with its final state,
     * after the outcome is known, and is then posted with code 2. If retryCount is 0 the loop
     * never runs, and the message is stored still SENDING.
     */
    public void sendTextMessage(final String txt) {
        final BxApplication bxApp = BxApplication.getInstance();
        bxApp.runOnTaskExecutor(new Runnable() {
            public void run() {
                final IMMessage msg = new IMMessage();
                msg.chatType = IMMessage.ChatType.MUC;
                msg.txt = txt;
                msg.sendState = IMMessage.SendState.SENDING;
                msg.sessionId = activity.mucId;
                msg.read = true;
                msg.incoming = false;
                msg.insertStamp = System.currentTimeMillis();

                // The member bean is fetched before branching because both branches need it: one
                // gates sending on voice, and the other chooses which error to show.
                IMMUCBean mucBean = activity.imManager.getMucBean(activity.mucId);
                // 判断 muc 成员 是否有发言权限
                if (activity.multiUserChat != null) {
                    if (mucBean != null && mucBean.isVoice()) {
                        final Message m = IMMsgUtils.createGroupMessage(activity.mucId, txt);
                        msg.openFireMsgId = m.getPacketID();
                        int tryTimes = 0;
                        // With retryCount 3, three failures cause three sleeps, including one
                        // after the last failure, and only the third failure marks UNSEND and
                        // shows the connection error; a success on any attempt breaks out as
                        // SENDED.
                        while (tryTimes < Constants.CONFIGURATION.retryCount) {
                            try {
                                activity.multiUserChat.sendMessage(m);
                                msg.sendState = IMMessage.SendState.SENDED;
                                break;
                            } catch (Exception e) {
                                tryTimes++;
                                LogUtils.debug(logTag, "trying to send msg ,times =" + tryTimes);
                                try {
                                    // An interrupted sleep is ignored, and the loop simply counts
                                    // toward the next attempt.
                                    Thread.sleep(Constants.CONFIGURATION.retryDelayMillis);
                                } catch (Exception e1) {
                                }
                                if (Constants.CONFIGURATION.retryCount == tryTimes) {
                                    msg.sendState = IMMessage.SendState.UNSEND;
                                    LogUtils4Exception.logException(logTag, e);
                                    ErrorMessageManager.showConnectionError(activity);
                                }
                            }
                        }

                    } else {// 无发言权限
                        LogUtils.debug(logTag, "muc no voice right");
                        msg.sendState = IMMessage.SendState.UNSEND;
                        bxApp.showToast(R.string.mucVoiceUngranted);
                    }
                } else {
                    LogUtils.debug(logTag, "muc is null");
                    msg.sendState = IMMessage.SendState.UNSEND;
                    // Without a chat object, a known member lacking voice gets the voice toast;
                    // any other case, including an unknown bean, is reported as a connection
                    // error.
                    if (mucBean != null && !mucBean.isVoice()) {
                        bxApp.showToast(R.string.mucVoiceUngranted);
                    } else {
                        ErrorMessageManager.showConnectionError(activity);
                    }
                }

                // The insert happens after the send attempt, so the stored row already carries the
                // final send state and packet ID.
                long id = messageTable.insertMessage(msg);
                if (-1 != id) {
                    msg.id = id;
                }
                android.os.Message singleIMMessage = activity.uiHandler.obtainMessage();
                singleIMMessage.what = 2;
                singleIMMessage.obj = msg;
                activity.uiHandler.sendMessage(singleIMMessage);
            }
        });
    }

    /**
     * Retries an already stored text message. A fresh group packet is built from msg.txt and its
     * ID replaces openFireMsgId. Each outcome is persisted through updateMessage instead of an
     * insert, so the existing row is updated and the list refreshed with code 3. A success returns
     * at once from run.
     */
    public void sendMessageWithRetry(final IMMessage msg) {
        BxApplication bxApp = BxApplication.getInstance();
        bxApp.runOnTaskExecutor(new Runnable() {
            public void run() {
                IMMUCBean mucBean = activity.imManager.getMucBean(activity.mucId);
                if (activity.multiUserChat != null) {
                    if (mucBean != null && mucBean.isVoice()) {
                        final Message m = IMMsgUtils.createGroupMessage(activity.mucId, msg.txt);
                        msg.openFireMsgId = m.getPacketID();
                        int tryTimes = 0;
                        while (tryTimes < Constants.CONFIGURATION.retryCount) {
                            try {
                                activity.multiUserChat.sendMessage(m);
                                msg.sendState = IMMessage.SendState.SENDED;
                                updateMessage(msg);
                                return;
                            } catch (Exception e) {
                                tryTimes++;
                                LogUtils.debug(logTag, "trying to send msg ,times =" + tryTimes);
                                try {
                                    Thread.sleep(Constants.CONFIGURATION.retryDelayMillis);
                                } catch (Exception e1) {
                                }
                                if (Constants.CONFIGURATION.retryCount == tryTimes) {
                                    msg.sendState = IMMessage.SendState.UNSEND;
                                    updateMessage(msg);
                                    LogUtils4Exception.logException(logTag, e);
                                    ErrorMessageManager.showConnectionError(activity);
                                }
                            }
                        }
                    } else {
                        LogUtils.debug(logTag, "muc no voice right");
                        msg.sendState = IMMessage.SendState.UNSEND;
                        updateMessage(msg);
                        BxApplication.getInstance().showToast(R.string.mucVoiceUngranted);
                    }
                } else {
                    LogUtils.debug(logTag, "muc is null");
                    msg.sendState = IMMessage.SendState.UNSEND;
                    updateMessage(msg);
                    if (mucBean != null && !mucBean.isVoice()) {
                        BxApplication.getInstance().showToast(R.string.mucVoiceUngranted);
                    } else {
                        ErrorMessageManager.showConnectionError(activity);
                    }
                }
            }
        });
    }

    /**
     * Persists only the send state and asks the activity to refresh with code 3; callers must set
     * sendState before calling.
     */
    public void updateMessage(IMMessage msg) {
        messageTable.updateMessageSentState(msg);
        activity.uiHandler.sendEmptyMessage(3);
    }

    /**
     * Persists the message's read state through updateMessageReadState and refreshes with code 3;
     * removing the message is left to messageTable.removeMessage in sendListener.
     */
    public void deleteMessage(IMMessage msg) {
        messageTable.updateMessageReadState(msg);
        activity.uiHandler.sendEmptyMessage(3);
    }

    /**
     * Blocks the calling thread through the upload and the retry sleeps; callers in this class run
     * it through BXFileManager.execute. It stores and shows the message as SENDING with code 4,
     * attaches sendListener and an optional progress listener, then uploads with msg.sendFile().
     * On success it announces the file to the group as JSON. Every outcome ends in onMessageSent
     * or onMessageFailed.
     */
    public void sendFile(final BXFile bxFile, boolean isLookAsCustomFile) {
        bxFile.setLookAsCustomFile(isLookAsCustomFile);
        bxFile.setFileState(BXFile.FileState.SENDING);

        final IMMessage msg = new IMMessage();
        msg.chatType = IMMessage.ChatType.MUC;
        msg.bxFile = bxFile;
        msg.sessionId = activity.mucId;
        msg.read = true;
        msg.incoming = false;
        msg.insertStamp = System.currentTimeMillis();
        long id = messageTable.insertMessage(msg);
        if (-1 != id) {
            msg.id = id;
        }
        android.os.Message singleIMMessage = activity.uiHandler.obtainMessage();
        singleIMMessage.what = 4;
        singleIMMessage.obj = msg;
        activity.uiHandler.sendMessage(singleIMMessage);

        msg.setOnSendComplete(sendListener);
        messageTable.notifyMessageStateChanged(msg);

        if (isLookAsCustomFile) {
            // Progress is tracked only when the size is positive, which avoids dividing by zero.
            // With a total of 2000 bytes and 500 sent, round(100f * 500 / 2000) gives 25; a result
            // of 0 is not reported.
            final long total = msg.bxFile.getFileSize();
            if (0 < total) {
                msg.progressListener = new BXMultiPartEntity.ProgressListener() {

                    @Override
                    public void onProgress(long num) {
                        int percent = Math.round(100f * num / total);
                        if (percent > 0) {
                            msg.bxFile.setProgress(percent);
                            messageTable.onUploadComplete(msg);
                        }
                    }
                };
            }
        }
        // Voice permission is checked before uploading, so a member without voice never starts an
        // upload and the message fails immediately with a toast.
        IMMUCBean mucBean = activity.imManager.getMucBean(activity.mucId);
        // 判断 muc 成员 是否有发言权限
        if (mucBean != null && mucBean.isVoice()) {
            // The return value reports whether the upload itself succeeded; only then is the group
            // told about the file.
            boolean isSend = msg.sendFile();
            if (isSend) {
                LogUtils.debug(logTag, "文件发送成功");
                if (activity.multiUserChat != null) {
                    JSONObject obj = IMMsgUtils
                            .buildMessageJson(IMMsgUtils.MucHelperMsgType.file, bxFile);
                    // The group message carries the file description as JSON tagged with the file
                    // helper type, not the file bytes, which were already uploaded.
                    final Message m = IMMsgUtils.createGroupMessage(activity.mucId,
                            obj.toString());
                    msg.openFireMsgId = m.getPacketID();
                    int tryTimes = 0;
                    while (tryTimes < Constants.CONFIGURATION.retryCount) {
                        try {
                            activity.multiUserChat.sendMessage(m);
                            sendListener.onMessageSent(msg);
                            return;
                        } catch (Exception e) {
                            tryTimes++;
                            LogUtils.debug(logTag, "trying to send msg ,times =" + tryTimes);
                            try {
                                Thread.sleep(Constants.CONFIGURATION.retryDelayMillis);
                            } catch (Exception e1) {
                            }
                            // Only the last failed attempt marks the file UNSEND and calls
                            // onMessageFailed, so the listener fires once per send.
                            if (Constants.CONFIGURATION.retryCount == tryTimes) {
                                msg.bxFile.setFileState(BXFile.FileState.UNSEND);
                                sendListener.onMessageFailed(msg);
                                LogUtils4Exception.logException(logTag, e);
                                ErrorMessageManager.showConnectionError(activity);
                            }
                        }
                    }
                } else {
                    // The upload succeeded but there is no chat object, so the announcement cannot
                    // be sent and the message is marked failed.
                    LogUtils.debug(logTag, "muc is null");
                    msg.bxFile.setFileState(BXFile.FileState.UNSEND);
                    sendListener.onMessageFailed(msg);
                    if (mucBean != null && !mucBean.isVoice()) {
                        BxApplication.getInstance().showToast(R.string.mucVoiceUngranted);
                    } else {
                        ErrorMessageManager.showConnectionError(activity);
                    }
                }
            } else {// 文件发送失败
                LogUtils.debug(logTag, "文件发送失败");
                msg.bxFile.setFileState(BXFile.FileState.UNSEND);
                sendListener.onMessageFailed(msg);
            }
        } else {
            LogUtils.debug(logTag, "muc no voice right");
            msg.bxFile.setFileState(BXFile.FileState.UNSEND);
            sendListener.onMessageFailed(msg);
            BxApplication.getInstance().showToast(R.string.mucVoiceUngranted);
        }
    }

    /**
     * Sends an existing file message again, following the same flow as sendFile. It does not
     * insert a row, resets progress to 0 and refreshes with code 3 instead of posting code 4, and
     * it sets no new progress listener, so whatever listener msg already holds is kept. It also
     * blocks the calling thread during the upload and the retries.
     */
    public void resendFile(IMMessage msg, boolean lookAsCustomFile) {
        msg.bxFile.setLookAsCustomFile(lookAsCustomFile);
        BXFile bxFile = msg.bxFile;
        bxFile.setFileState(BXFile.FileState.SENDING);
        msg.bxFile.setProgress(0);

        activity.uiHandler.sendEmptyMessage(3);

        msg.setOnSendComplete(sendListener);
        messageTable.notifyMessageStateChanged(msg);

        IMMUCBean mucBean = activity.imManager.getMucBean(activity.mucId);
        // 判断 muc 成员 是否有发言权限
        if (mucBean != null && mucBean.isVoice()) {
            boolean isSend = msg.sendFile();
            if (isSend) {
                LogUtils.debug(logTag, "文件发送成功");
                if (activity.multiUserChat != null) {
                    JSONObject obj = IMMsgUtils
                            .buildMessageJson(IMMsgUtils.MucHelperMsgType.file, bxFile);
                    final Message m = IMMsgUtils.createGroupMessage(activity.mucId,
                            obj.toString());
                    msg.openFireMsgId = m.getPacketID();
                    int tryTimes = 0;
                    while (tryTimes < Constants.CONFIGURATION.retryCount) {
                        try {
                            activity.multiUserChat.sendMessage(m);
                            sendListener.onMessageSent(msg);
                            return;
                        } catch (Exception e) {
                            tryTimes++;
                            LogUtils.debug(logTag, "trying to send msg ,times =" + tryTimes);
                            try {
                                Thread.sleep(Constants.CONFIGURATION.retryDelayMillis);
                            } catch (Exception e1) {
                            }
                            if (Constants.CONFIGURATION.retryCount == tryTimes) {
                                msg.bxFile.setFileState(BXFile.FileState.UNSEND);
                                sendListener.onMessageFailed(msg);
                                LogUtils4Exception.logException(logTag, e);
                                ErrorMessageManager.showConnectionError(activity);
                            }
                        }
                    }
                } else {
                    LogUtils.debug(logTag, "muc is null");
                    msg.bxFile.setFileState(BXFile.FileState.UNSEND);
                    sendListener.onMessageFailed(msg);
                    if (mucBean != null && !mucBean.isVoice()) {
                        BxApplication.getInstance().showToast(R.string.mucVoiceUngranted);
                    } else {
                        ErrorMessageManager.showConnectionError(activity);
                    }
                }
            } else {// 文件发送失败
                LogUtils.debug(logTag, "文件发送失败");
                msg.bxFile.setFileState(BXFile.FileState.UNSEND);
                sendListener.onMessageFailed(msg);
            }
        } else {
            LogUtils.debug(logTag, "muc no voice right");
            msg.bxFile.setFileState(BXFile.FileState.UNSEND);
            sendListener.onMessageFailed(msg);
            BxApplication.getInstance().showToast(R.string.mucVoiceUngranted);
        }
    }

    /**
     * Refuses to start while the previous task is still running. Otherwise it names a new file
     * after the current time in milliseconds with an .amr suffix in the audio directory and starts
     * a new RecordTask. If anything in that attempt throws, it retries once in the activity's
     * cache directory, and only a second failure shows the record error toast.
     */
    public void startRecord() {
        if (recordTask != null && recordTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            activity.showToast(R.string.pressToQuick);
        } else {
            try {
                File fpath = new File(Constants.audioRecordDir);
                fpath.mkdirs();
                recordFile = new File(fpath.getAbsolutePath() + File.separator
                        + System.currentTimeMillis() + ".amr");
                recordTask = null;
                recordTask = new RecordTask();
                recordTask.execute();
            } catch (Exception e) {
                LogUtils4Exception.logException(logTag, e);
                try {
                    File fpath = new File(activity.getCacheDir().getAbsolutePath());
                    fpath.mkdirs();
                    recordFile = new File(fpath.getAbsolutePath() + File.separator
                            + System.currentTimeMillis() + ".amr");
                    recordTask = null;
                    recordTask = new RecordTask();
                    recordTask.execute();
                } catch (Exception e1) {
                    activity.showToast(R.string.audioRecordErr);
                    LogUtils4Exception.logException(logTag, e1);
                }
            }
        }
    }

    /**
     * A cancel only ever sets cancelRecord to true, and clearing is left to onPreExecute. Setting
     * recording to false ends the background loop within about one second, which leads to
     * finishRecording.
     */
    public void stopRecording(boolean cancel) {
        if (cancel) {
            cancelRecord = cancel;
        }
        recording = false;
        activity.realContentView.setVisibility(View.GONE);
    }

    /**
     * Runs one recording. onPreExecute, on the UI thread, opens recordFile and starts the
     * recorder. The background step polls the recording flag. Recorder amplitude callbacks arrive
     * as progress updates that enforce the 60-second limit, and onPostExecute stops the recorder
     * and either sends or discards the file.
     */
    public class RecordTask extends AsyncTask<Void, Integer, Void> {
        BXMediaRecorder recorder;
        /**
         * When true, finishRecording skips the too-short toast; onPreExecute resets it to false
         * for each recording.
         */
        public boolean finished;
        /**
         * The last elapsed time in milliseconds reported by the recorder callback; it drives the
         * time limit, the too-short check and the duration sent with the file.
         */
        long duration;

        @Override
        protected Void doInBackground(Void... params) {
            return waitForRecording(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishRecording(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        /**
         * Sleeps the current thread while the actual recording is running.
         */
        protected Void waitForRecording(Void... params) {
            // Polls once per second on the background thread until recording is cleared. Any
            // exception, including an interrupt, is treated as a cancel. The finally block deletes
            // the file whenever the recording was cancelled, so a cancelled clip never reaches
            // finishRecording as a file.
            try {
                while (recording) {
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                recording = false;
                cancelRecord = true;
                LogUtils4Exception.logException(logTag, e);
            } finally {
                if (cancelRecord && recordFile != null) {
                    recordFile.delete();
                    recordFile = null;
                    LogUtils.verbose(logTag, "取消录音");
                }
                LogUtils.verbose(logTag, "录音结束");
            }
            return null;
        }

        /**
         * Runs on the UI thread for each amplitude the recorder publishes, and does nothing once
         * recording has stopped or been cancelled.
         */
        protected void updateProgress(Integer... progress) {
            if (!recording || cancelRecord) {
                return;
            }

            // The raw amplitude is used directly as the drawable level of the voice indicator.
            activity.voiceImage.setImageLevel(progress[0]);

            // At 60000 ms or more, clearing recording stops the background loop, which leads to
            // finishRecording. Above 55000 ms the countdown is shown: a duration of 56500 gives
            // 3500 / 1000 = 3, plus 1, so 4 seconds; a duration of 59900 gives 0 + 1 = 1.
            if (duration >= 60 * 1000) {
                recording = false;
            } else if (duration > 55 * 1000) {
                int secondsUntilFinished = (int) ((60 * 1000 - duration) / 1000) + 1;
                countdownShown = true;
                activity.showCountDown(secondsUntilFinished);
            }
        }

        /**
         * Shows the recording overlay, plays a notification sound and opens recordFile for
         * writing, so startRecord must have set recordFile before execute. It then registers the
         * amplitude callback and resets every flag before starting the recorder. On any failure
         * recording becomes false, so the background step returns at once and its finally block
         * deletes the file.
         */
        @Override
        protected void onPreExecute() {
            activity.cancelRecordView.setVisibility(View.INVISIBLE);
            activity.normalRecordView.setVisibility(View.VISIBLE);
            activity.realContentView.setVisibility(View.VISIBLE);
            activity.pressToSpeakView.setText(R.string.releaseToSend);
            try {
                // 播放声音
                MediaPlayManager.getInstance().playPushNotification();
                FileDescriptor fd = new FileOutputStream(recordFile.getAbsolutePath()).getFD();
                recorder = new BXMediaRecorder(fd);

                recorder.setChangeListener(new BXMediaRecorder.VMChangeListener() {

                    @Override
                    public void onAmplitudeChanged(int amplitude, long duration) {
                        // The duration is stored on the task before publishing, so updateProgress
                        // sees the matching time for each amplitude.
                        RecordTask.this.duration = duration;
                        publishProgress(amplitude);
                    }
                });
                recording = true;
                cancelRecord = false;
                countdownShown = false;
                finished = false;
                recorder.prepare();
                recorder.start();
                recorder.startSampling();
            } catch (Exception e) {
                recording = false;
                cancelRecord = true;
                activity.showToast(R.string.audioRecordErr);
                LogUtils4Exception.logException(logTag, e);
            }

            super.onPreExecute();
        }

        /**
         * Stops the recorder and sends the recording unless it was cancelled or too short.
         */
        protected void finishRecording(Void result) {
            // The recorder is stopped and the overlay hidden first, and only then is the outcome
            // decided, so the interface resets even when nothing is sent.
            super.onPostExecute(result);

            if (recorder != null) {
                recorder.stopRecording();
            }

            recorder = null;
            activity.hideCountDown();
            activity.realContentView.setVisibility(View.GONE);
            activity.pressToSpeakView.setText(R.string.pressToSpeak);
            // A recording of 1000 ms or less counts as too short: it is forced into cancel, its
            // file is deleted and nothing is sent.
            if (duration <= 1000) {
                if (!finished) {
                    activity.showToast(R.string.audioRecordTooShort);
                }
                cancelRecord = true;
                if (recordFile != null) {
                    recordFile.delete();
                    recordFile = null;
                    LogUtils.verbose(logTag, "时间太短，删除录音");
                }
            }

            // The file reference is copied and the field cleared before sending, so a new
            // recording cannot delete it. The BXFile is built on the file manager's executor. The
            // duration is converted to whole seconds, so 12345 ms becomes 12, and the file is sent
            // with false, meaning no progress listener. An empty or unbuildable file only shows a
            // toast.
            if (!cancelRecord) {
                final File sentFile = recordFile;
                recordFile = null;
                BXFileManager.getInstance().execute(new Runnable() {

                    @Override
                    public void run() {
                        BXFile.Builder builder = new BXFile.Builder(sentFile.getAbsolutePath());
                        BXFile bxFile = builder.build();
                        if (bxFile != null && 0 < bxFile.getFileSize()) {
                            bxFile.setDuration(duration / 1000);
                            LogUtils.verbose(logTag, "发送录音");
                            LogUtils.verbose(logTag, bxFile.toString());
                            sendFile(bxFile, false);
                        } else {
                            BxApplication.getInstance().showToast(R.string.audioRecordFileEmpty);
                            LogUtils.verbose(logTag, "录音文件出错，取消发送");
                        }
                    }
                });
            }

        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread, such as a connection callback.
     */
    public void onKicked() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.showToast(R.string.youAreKicked);
                activity.updateDetailVisibility();
            }
        });
    }

    /**
     * Only marks the session's messages as read in the table, on the task executor; this method
     * removes no rows.
     */
    public void clearMessages() {
        BxApplication.getInstance().runOnTaskExecutor(new Runnable() {

            @Override
            public void run() {
                messageTable.markSessionRead(activity.mucId);
            }
        });
    }

    /**
     * 在群里发送撤消消息通知
     */
    public boolean sendRevokeTip(IMMessage msg) {
        // Sends a revokeMsg tip on the calling thread that carries the revoked message's packet
        // ID. It returns true only when sendMessage completes without throwing, and false when
        // there is no chat object or the send fails.
        boolean result = false;
        if (activity.multiUserChat != null) {
            BxApplication bxApp = BxApplication.getInstance();
            String myName = bxApp.userInfo.getData().getBxc_user().getName();
            Tip tp = new Tip(String.format(activity.getString(R.string.someOneRevokeOneMsg),
                    myName));
            tp.setTipType(Tip.TipType.revokeMsg);
            tp.setRevokedMsgId(msg.openFireMsgId);

            Message m = IMMsgUtils.createGroupMessage(activity.mucId,
                    IMMsgUtils.buildMessageJson(IMMsgUtils.MucHelperMsgType.tip, tp).toString());
            try {
                activity.multiUserChat.sendMessage(m);
                result = true;
            } catch (Throwable e) {
                LogUtils4Exception.logException(logTag, e);
            }
        }
        return result;
    }
}
