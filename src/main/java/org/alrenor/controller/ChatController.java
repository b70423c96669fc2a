/*
 * Drives one chat screen: builds the emoji and tool grids, sends text, file and voice messages
 * over the chat, records voice notes, and sends revoke notices. Each send writes an IMMessage to
 * the shared message table and posts it or a refresh to the activity's handler, so the table and
 * the screen stay in step. Text sends run on the application's task executor; sendFile runs on the
 * caller's thread and blocks through its retries. Voice recording is shared between
 * startRecording, stopRecording and the inner RecordTask through the recordFile, recording,
 * recordCanceled and nearTimeout fields.
 */
package org.alrenor.controller;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.database.IMChatMessageTable;
import org.alrenor.net.BXMultiPartEntity;
import org.alrenor.ui.common.gif.FaceManager;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.BXMediaRecorder;
import org.alrenor.ui.im.MessageSendListener;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.chat.ChatActivity;
import org.alrenor.ui.im.chat.ChatToolAdapter;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.roster.FaceAdapter;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.message.FileMessage;
import org.alrenor.xmpp.message.TipMessage;
import org.alrenor.xmpp.receipt.Request;
import org.jivesoftware.smack.packet.Message;

public class ChatController {

    private String tag = "ChatController";

    /**
     * Supplies the friend, the chat, the handler, the edit box and the recording views that every
     * method here reads or updates.
     */
    private ChatActivity activity;
    /**
     * Taken from the application's singleton manager, so this controller writes to the same table
     * as the rest of the app.
     */
    private IMChatMessageTable messageTable;

    /**
     * Set by startRecording before a RecordTask starts, then deleted and nulled by the task or
     * handed off and nulled in onPostExecute, so each recording gets a new file.
     */
    private File recordFile;
    /**
     * These flags are public and shared with RecordTask: recording keeps the background loop
     * polling, recordCanceled decides whether the file is deleted or sent, and nearTimeout marks
     * the last seconds before the 60 second limit.
     */
    public boolean recording;
    public boolean recordCanceled;
    public boolean nearTimeout;
    public RecordTask recordTask;

    public ChatController(ChatActivity cxt) {
        this.activity = cxt;
        messageTable = BxApplication.getInstance().getSingletonManager().chatMessageTable;
    }

    /**
     * Holds the capture target so the activity can read it through getCameraOutputUri when the
     * camera returns, since the capture intent only writes to this Uri.
     */
    private Uri cameraOutputUri;

    public Uri getCameraOutputUri() {
        return cameraOutputUri;
    }

    /**
     * Returning true only for ACTION_MOVE consumes drag events, so dragging over the grid does not
     * move the selection, while down and up events pass through and still produce item clicks.
     */
    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // disable drag select, use click only
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        };
    }

    /*创建Face详细页面 */
    public GridView createFaceGrid(int page) {
        // Seven columns with a transparent selector and background; the FaceAdapter for the given
        // page supplies the cells.
        GridView gv = new GridView(activity);
        gv.setNumColumns(7);
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv.setBackgroundColor(Color.TRANSPARENT);
        gv.setCacheColorHint(0);
        gv.setHorizontalSpacing(1);
        gv.setVerticalSpacing(1);
        gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gv.setGravity(Gravity.CENTER);
        gv.setAdapter(new FaceAdapter(activity, page));
        gv.setOnTouchListener(createTouchListener());

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int faceIndex, long l) {
                // The cell at index maxCacheSize acts as a backspace. If the character before the
                // cursor is "]" and a "[" exists at or before it, the whole face code is removed;
                // for example, "hi[smile]" with the cursor at 9 gives lastIndexOf("[", 8) = 2 and
                // delete(2, 9), leaving "hi". Otherwise one character is removed, and nothing
                // happens at position 0.
                if (faceIndex == FaceManager.maxCacheSize) {
                    int selection = activity.msgEditText.getSelectionStart();
                    String text = activity.msgEditText.getText().toString();
                    if (selection > 0) {
                        String text2 = text.substring(selection - 1, selection);
                        int start = text.lastIndexOf("[", selection - 1);
                        if ("]".equals(text2) && start >= 0) {
                            activity.msgEditText.getText().delete(start, selection);
                        } else {
                            activity.msgEditText.getText().delete(selection - 1, selection);
                        }
                    }
                } else {
                    // The face index runs across all pages and uses activity.facePageIndex, not
                    // the page argument. With maxCacheSize 20, cell 3 on page 2 gives 43.
                    int absoluteIndex = activity.facePageIndex * FaceManager.maxCacheSize + faceIndex;
                    // A result of -1 means no static image exists for this index, and the click
                    // inserts nothing.
                    int resId = FaceManager.getInstance().getStaticFaceResId(absoluteIndex);
                    if (-1 != resId) {
                        int selection = activity.msgEditText.getSelectionStart();
                        ImageSpan imageSpan = new ImageSpan(activity, resId);
                        String faceText = activity.faceNames.get(absoluteIndex);
                        SpannableString spannableString = new SpannableString(faceText);
                        // The image covers only the text from the first "[" to the first "]"
                        // inclusive, so any characters outside the brackets in the face name stay
                        // as plain text beside the image.
                        spannableString.setSpan(imageSpan,
                                faceText.indexOf("["),
                                faceText.indexOf("]") + 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        activity.msgEditText.getText().insert(selection, spannableString);
                    }
                }
            }
        });
        return gv;
    }

    /*创建加号里面 功能页面*/
    public GridView createToolGrid(int page) {
        // Three columns with wrapped height; clicks are mapped by position below.
        GridView gv = new GridView(activity);
        gv.setNumColumns(3);
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv.setBackgroundColor(Color.TRANSPARENT);
        gv.setCacheColorHint(0);
        gv.setHorizontalSpacing(1);
        gv.setVerticalSpacing(1);
        gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gv.setGravity(Gravity.CENTER);
        gv.setAdapter(new ChatToolAdapter(activity, page));
        gv.setOnTouchListener(createTouchListener());

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0, 1 and 2 start the gallery, the camera and the file browser with
                // request codes 3, 1 and 6; any other position does nothing.
                switch (position) {
                    case 0:
                        Intent intent0 = new Intent(activity, LocaleFileGallery.class);
                        activity.startActivityForResult(intent0, 3);
                        break;
                    case 1:
                        // A fresh Uri is made for each capture and overwrites the previous one.
                        cameraOutputUri = CameraUtils.createCameraImageUri();
                        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent1.putExtra(MediaStore.EXTRA_OUTPUT,
                                cameraOutputUri);
                        activity.startActivityForResult(intent1, 1);
                        break;
                    case 2:
                        Intent intent = new Intent(activity, LocaleFileMain.class);
                        activity.startActivityForResult(intent, 6);
                        break;
                }
            }
        });
        return gv;
    }

    /**
     * Moves the selected files into the transferred list, queues one sendFile per non-null file on
     * the file manager's executor, then clears the list. Each Runnable keeps its own BXFile
     * reference, so clearing the list after the loop does not take files from the queued work.
     */
    public void resendFiles() {
        BXFileManager.getInstance().moveSelectedToTransferred();
        List<BXFile> bxFiles = BXFileManager.getInstance().getTransferredFiles();
        for (final BXFile bxFile : bxFiles) {
            if (bxFile != null) {
                BXFileManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        sendFile(bxFile, true);
                    }
                });
            }
        }
        BXFileManager.getInstance().clearTransferred();
    }

    /**
     * Builds the outgoing message, tries to send it, and only then inserts it into the table, so
     * the stored row carries the final SENDED or UNSEND state. Everything runs on the task
     * executor, including the retry sleeps.
     */
    public void sendText(final String txt) {
        BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                final IMMessage msg = new IMMessage();
                // When the friend is neither a friend nor a temporary friend, chatType keeps the
                // IMMessage default.
                if (activity.friend.isFriend()) {
                    msg.chatType = IMMessage.ChatType.CHAT;
                } else if (activity.friend.isTmpFriend()) {
                    msg.chatType = IMMessage.ChatType.TMPCHAT;
                }
                msg.txt = txt;
                msg.sendState = IMMessage.SendState.SENDING;
                msg.sessionId = activity.friend.getUserId();
                msg.read = true;
                msg.incoming = false;
                msg.insertStamp = System.currentTimeMillis();

                // send message
                if (activity.chat != null) {
                    Message m = new Message();
                    // The random packet id is saved as openFireMsgId so the message can be
                    // referred to later, for example by revokeMessage.
                    m.setPacketID(UUID.randomUUID().toString());
                    m.setBody(txt);
                    m.addExtension(new Request());
                    msg.openFireMsgId = m.getPacketID();
                    int tryTimes = 0;
                    // Makes up to retryCount attempts. The delay follows every failure, including
                    // the last, so with retryCount 3 and a total failure there are three attempts
                    // and three sleeps before UNSEND. If retryCount is zero or less no attempt
                    // runs and the state stays SENDING.
                    while (tryTimes < Constants.CONFIGURATION.retryCount) {
                        try {
                            activity.chat.sendMessage(m);
                            msg.sendState = IMMessage.SendState.SENDED;
                            break;
                        } catch (Exception e) {
                            tryTimes++;
                            LogUtils.debug(tag, "trying to send msg ,times =" + tryTimes);
                            try {
                                Thread.sleep(Constants.CONFIGURATION.retryDelayMillis);
                            } catch (Exception ee) {
                            }
                            if (Constants.CONFIGURATION.retryCount == tryTimes) {
                                msg.sendState = IMMessage.SendState.UNSEND;
                                LogUtils4Exception.logException(tag, e);
                                ErrorMessageManager.showConnectionError(activity);
                            }
                        }

                    }
                } else {
                    msg.sendState = IMMessage.SendState.UNSEND;
                    ErrorMessageManager.showConnectionError(activity);
                }
                // The id is filled only when the insert does not return -1.
                long id = messageTable.insertMessage(msg);
                if (-1 != id) {
                    msg.id = id;
                }
                // Hands the new message to the activity's handler with what 2; other state changes
                // here use a plain what 3.
                android.os.Message singleIMMessage = activity.handler.obtainMessage();
                singleIMMessage.what = 2;
                singleIMMessage.obj = msg;
                activity.handler.sendMessage(singleIMMessage);
            }
        });
    }

    /**
     * 发送imessage消息
     *
     * @param msg
     */
    public void sendIMMessage(final IMMessage msg) {
        // Sends an existing message again. It is marked SENDING and stored through updateMessage
        // before the first attempt, and each later state change is stored and refreshed the same
        // way. A new packet id replaces the old openFireMsgId on every call.
        BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                msg.sendState = IMMessage.SendState.SENDING;
                updateMessage(msg);
                // send message
                if (activity.chat != null) {
                    Message m = new Message();
                    m.setPacketID(UUID.randomUUID().toString());
                    m.setBody(msg.txt);
                    m.addExtension(new Request());
                    msg.openFireMsgId = m.getPacketID();
                    int tryTimes = 0;
                    while (tryTimes < Constants.CONFIGURATION.retryCount) {
                        try {
                            activity.chat.sendMessage(m);
                            msg.sendState = IMMessage.SendState.SENDED;
                            updateMessage(msg);
                            // Returning here skips the failure branch; after the last failed
                            // attempt the loop ends on its own.
                            return;
                        } catch (Exception e) {
                            tryTimes++;
                            LogUtils.debug(tag, "trying to send msg ,times =" + tryTimes);
                            try {
                                Thread.sleep(Constants.CONFIGURATION.retryDelayMillis);
                            } catch (Exception ee) {
                            }
                            if (Constants.CONFIGURATION.retryCount == tryTimes) {
                                msg.sendState = IMMessage.SendState.UNSEND;
                                updateMessage(msg);
                                LogUtils4Exception.logException(tag, e);
                                ErrorMessageManager.showConnectionError(activity);
                            }
                        }

                    }
                } else {
                    msg.sendState = IMMessage.SendState.UNSEND;
                    updateMessage(msg);
                    ErrorMessageManager.showConnectionError(activity);
                }
            }
        });
    }

    /**
     * Writes the send state to the table, then asks the handler for a refresh with what 3.
     */
    public void updateMessage(IMMessage msg) {
        messageTable.updateMessageSentState(msg);
        activity.handler.sendEmptyMessage(3);
    }

    /**
     * Like updateMessage, but writes the read state; the file paths use this after changing file
     * state and progress.
     */
    public void replaceMessage(IMMessage msg) {
        messageTable.updateMessageReadState(msg);
        activity.handler.sendEmptyMessage(3);
    }

    /**
     * Creates and stores a file message, shows it with handler what 4, uploads the file through
     * msg.sendFile(), and then sends a chat packet that describes the file. It runs on the
     * caller's thread, blocking through the upload and the retry sleeps. Outcomes go to
     * sendListener, which also updates the stored row.
     */
    public void sendFile(final BXFile bxFile, boolean isLookAsCustomFile) {
        bxFile.setLookAsCustomFile(isLookAsCustomFile);
        bxFile.setFileState(BXFile.FileState.SENDING);
        final IMMessage msg = new IMMessage();
        if (activity.friend.isFriend()) {
            msg.chatType = IMMessage.ChatType.CHAT;
        } else if (activity.friend.isTmpFriend()) {
            msg.chatType = IMMessage.ChatType.TMPCHAT;
        }
        msg.bxFile = bxFile;
        msg.sessionId = activity.friend.getUserId();
        msg.read = true;
        msg.incoming = false;
        msg.insertStamp = System.currentTimeMillis();
        // A progress listener is attached only for custom files with a positive size, so the
        // percentage never divides by zero. Voice recordings pass false and get none.
        if (isLookAsCustomFile) {
            final long total = msg.bxFile.getFileSize();
            if (0 < total) {
                msg.progressListener = new BXMultiPartEntity.ProgressListener() {
                    @Override
                    public void onProgress(long num) {
                        // For example, 512 of 2048 bytes gives 25. Values that round to 0, such as
                        // 4 of 2048, are skipped, so the stored progress only moves once it
                        // reaches 1 percent.
                        int percent = Math.round(100.0f * num / total);
                        if (percent > 0) {
                            msg.bxFile.setProgress(percent);
                            messageTable.onUploadComplete(msg);
                        }
                    }
                };
            }
        }

        // fill ids
        long id = messageTable.insertMessage(msg);
        // The id is filled only when the insert does not return -1.
        if (-1 != id) {
            msg.id = id;
        }
        android.os.Message singleIMMessage = activity.handler.obtainMessage();
        singleIMMessage.what = 4;
        singleIMMessage.obj = msg;
        activity.handler.sendMessage(singleIMMessage);
        // The listener and the addOrReplaceMessage registration are set before the upload starts,
        // and every path below ends in sendListener, which calls removeMessage.
        msg.setOnSendComplete(sendListener);
        messageTable.addOrReplaceMessage(msg);
        // When sendFile() returns false, no chat packet is sent and the message is marked failed.
        boolean isSend = msg.sendFile();
        if (isSend) {
            // send message
            if (activity.chat != null) {
                // The body is the fixed text "file"; the file details travel in the FileMessage
                // extension, with a receipt Request next to it.
                FileMessage fm = new FileMessage(bxFile);
                Message m = new Message();
                m.setBody("file");
                m.addExtension(fm);
                m.addExtension(new Request());
                m.setPacketID(UUID.randomUUID().toString());
                msg.openFireMsgId = m.getPacketID();
                int tryTimes = 0;
                while (tryTimes < Constants.CONFIGURATION.retryCount) {
                    try {
                        activity.chat.sendMessage(m);
                        sendListener.onMessageSent(msg);
                        return;
                    } catch (Exception e) {
                        tryTimes++;
                        LogUtils.debug(tag, "trying to send msg ,times =" + tryTimes);
                        try {
                            Thread.sleep(Constants.CONFIGURATION.retryDelayMillis);
                        } catch (Exception ee) {
                        }
                        // After the last failed attempt the file is marked UNSEND and the failure
                        // listener runs once.
                        if (Constants.CONFIGURATION.retryCount == tryTimes) {
                            msg.bxFile.setFileState(BXFile.FileState.UNSEND);
                            sendListener.onMessageFailed(msg);
                            LogUtils4Exception.logException(tag, e);
                            ErrorMessageManager.showConnectionError(activity);
                        }
                    }

                }
            } else {
                msg.bxFile.setFileState(BXFile.FileState.UNSEND);
                sendListener.onMessageFailed(msg);
                ErrorMessageManager.showConnectionError(activity);
            }
        } else {
            msg.bxFile.setFileState(BXFile.FileState.UNSEND);
            sendListener.onMessageFailed(msg);
        }
    }

    /**
     * Sends an existing file message again with the same upload and packet steps as sendFile, but
     * without inserting a new row, posting what 4 or attaching a new progress listener. Progress
     * is reset to 0 and the screen refreshed before the upload starts.
     */
    public void resendFile(IMMessage msg, boolean isLookAsCustomFile) {
        msg.bxFile.setLookAsCustomFile(isLookAsCustomFile);
        BXFile bxFile = msg.bxFile;
        bxFile.setFileState(BXFile.FileState.SENDING);
        messageTable.updateMessageReadState(msg);
        msg.bxFile.setProgress(0);
        activity.handler.sendEmptyMessage(3);
        msg.setOnSendComplete(sendListener);
        messageTable.addOrReplaceMessage(msg);
        boolean isSend = msg.sendFile();
        if (isSend) {
            // send message
            if (activity.chat != null) {
                FileMessage fm = new FileMessage(bxFile);
                Message m = new Message();
                m.setBody("file");
                m.addExtension(fm);
                m.addExtension(new Request());
                m.setPacketID(UUID.randomUUID().toString());
                msg.openFireMsgId = m.getPacketID();
                int tryTimes = 0;
                while (tryTimes < Constants.CONFIGURATION.retryCount) {
                    try {
                        activity.chat.sendMessage(m);
                        sendListener.onMessageSent(msg);
                        return;
                    } catch (Exception e) {
                        tryTimes++;
                        LogUtils.debug(tag, "trying to send msg ,times =" + tryTimes);
                        try {
                            Thread.sleep(Constants.CONFIGURATION.retryDelayMillis);
                        } catch (Exception ee) {
                        }
                        if (Constants.CONFIGURATION.retryCount == tryTimes) {
                            LogUtils4Exception.logException(tag, e);
                            msg.bxFile.setFileState(BXFile.FileState.UNSEND);
                            sendListener.onMessageFailed(msg);
                            ErrorMessageManager.showConnectionError(activity);
                        }
                    }

                }
            } else {
                msg.bxFile.setFileState(BXFile.FileState.UNSEND);
                sendListener.onMessageFailed(msg);
                ErrorMessageManager.showConnectionError(activity);
            }
        } else {
            msg.bxFile.setFileState(BXFile.FileState.UNSEND);
            sendListener.onMessageFailed(msg);
        }
    }

    // 录制语音
    public void startRecording() {
        // A running RecordTask blocks a new recording with a toast; a finished or pending one is
        // replaced.
        if (recordTask != null && recordTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            activity.showToast(R.string.pressToQuick);
        } else {
            try {
                File fpath = new File(Constants.audioRecordDir);
                fpath.mkdirs();
                // Files are named by the current time in milliseconds with an .amr suffix.
                recordFile = new File(fpath.getAbsolutePath() + File.separator
                        + System.currentTimeMillis() + ".amr");

                recordTask = null;
                recordTask = new RecordTask();
                recordTask.execute();
            } catch (Exception e) {
                LogUtils4Exception.logException(tag, e);
                // If creating the file or starting the task throws, the same steps are tried again
                // in the app cache directory; a second failure only shows an error toast.
                try {

                    File fpath = new File(activity.getCacheDir().getAbsolutePath());
                    fpath.mkdirs();
                    recordFile = new File(fpath.getAbsolutePath() + File.separator
                            + System.currentTimeMillis() + ".amr");
                    recordTask = null;
                    recordTask = new RecordTask();
                    recordTask.execute();
                } catch (Throwable ee) {
                    activity.showToast(R.string.audioRecordErr);
                    LogUtils4Exception.logException(tag, ee);
                }
            }
        }
    }

    /**
     * 停止录音
     *
     * @param cancel
     */
    public void stopRecording(boolean cancel) {
        // Only sets recordCanceled when cancel is true; it is reset to false in
        // RecordTask.onPreExecute. Setting recording to false ends the task's polling loop within
        // about one second, and onPostExecute then stops the recorder.
        if (cancel) {
            recordCanceled = cancel;
        }
        recording = false;
        activity.realContentView.setVisibility(View.GONE);
    }

    /**
     * onPreExecute starts the recorder on the UI thread, doInBackground only waits while recording
     * is true, and onPostExecute stops the recorder and either discards or sends the file. The
     * controller's shared flags are how stopRecording and the amplitude callbacks end the wait.
     */
    public class RecordTask extends AsyncTask<Void, Integer, Void> {

        /**
         * recorder is made in onPreExecute and released in onPostExecute; duration is the latest
         * elapsed time in milliseconds from the amplitude callback.
         */
        BXMediaRecorder recorder;
        public boolean prepared;
        long duration;

        @Override
        protected Void doInBackground(Void... arg0) {
            // waiting
            try {
                // Polls once per second, so ending a recording can take up to one second to reach
                // onPostExecute.
                while (recording) {
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                recording = false;
                recordCanceled = true;
                LogUtils4Exception.logException(tag, e);
            } finally {
                // A canceled recording's file is deleted here, off the UI thread, before
                // onPostExecute runs.
                if (recordCanceled && recordFile != null) {
                    recordFile.delete();
                    recordFile = null;
                    LogUtils.verbose(tag, "取消录音");
                }
                LogUtils.verbose(tag, "录音结束");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // update the volume
            if (recording && !recordCanceled) {
                // The amplitude value from the recorder is used directly as the image level.
                activity.voiceImage.setImageLevel(progress[0]);
                // At 60000 ms the recording ends and is sent. Between 55000 and 60000 ms a
                // countdown shows, for example 57300 ms gives (2700 / 1000) + 1 = 3 seconds and
                // 59999 ms gives 1.
                if (duration >= 60000) {
                    recording = false;
                    LogUtils.verbose(tag, "录音达到最大时间，结束录音，发送");
                } else if (duration > 55000) {
                    // notify remaining recording time
                    int secondsUntilFinished = (int) ((60000 - duration) / 1000) + 1;
                    nearTimeout = true;
                    activity.showRecordCountdown(secondsUntilFinished);
                }

            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The recorder is stopped here on the UI thread, after the wait loop has ended.
            if (recorder != null) {
                recorder.stopRecording();
            }
            recorder = null;
            nearTimeout = false;
            activity.hideRecordCountdown();
            activity.realContentView.setVisibility(View.GONE);
            activity.pressToSpeakView.setText(R.string.pressToSpeak);

            // Recordings of 1000 ms or less are dropped and their file is deleted. This also
            // covers a recorder that failed to start, where duration stays 0. The toast shows only
            // while prepared is false.
            if (duration <= 1000) {
                if (!prepared) {
                    activity.showToast(R.string.audioRecordTooShort);
                }
                recordCanceled = true;
                if (recordFile != null) {
                    recordFile.delete();
                    recordFile = null;
                    LogUtils.verbose(tag, "时间太短，删除录音");
                }
            }

            // The file is taken into a local variable and the field cleared before the send is
            // queued.
            if (!recordCanceled) {
                final File sentFile = recordFile;
                recordFile = null;
                BXFileManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // recordFile was taken and cleared before queuing, so the next recording
                        // gets a new file. Empty or unreadable files are not sent.
                        BXFile.Builder builder = new BXFile.Builder(sentFile.getAbsolutePath());
                        LogUtils.verbose(tag, sentFile.toString());
                        BXFile bxFile = builder.build();
                        if (bxFile != null && bxFile.getFileSize() > 0) {
                            // Whole seconds are sent, so 12500 ms becomes 12.
                            bxFile.setDuration(duration / 1000);
                            sendFile(bxFile, false);
                            LogUtils.verbose(tag, "发送录音");
                            LogUtils.verbose(tag, bxFile.toString());
                        } else {
                            BxApplication.getInstance().showToast(R.string.audioRecordFileEmpty);
                            LogUtils.verbose(tag, "录音文件出错，取消发送");
                        }
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the recording overlay, then opens the output file and starts the recorder. The
            // flags are set before start so that doInBackground sees recording as true.
            activity.cancelRecordView.setVisibility(View.INVISIBLE);
            activity.normalRecordView.setVisibility(View.VISIBLE);
            activity.realContentView.setVisibility(View.VISIBLE);
            activity.pressToSpeakView.setText(R.string.releaseToSend);
            try {
                MediaPlayManager.getInstance().playPushNotification();
                // The recorder writes to the descriptor of a FileOutputStream opened on
                // recordFile.
                recorder = new BXMediaRecorder(new FileOutputStream(
                        recordFile.getAbsolutePath()).getFD());
                LogUtils.verbose(tag, recordFile.toString());
                // Each amplitude callback stores the elapsed time for onProgressUpdate and
                // onPostExecute, then publishes the amplitude.
                recorder.setChangeListener(new BXMediaRecorder.VMChangeListener() {
                    @Override
                    public void onAmplitudeChanged(int value, long duration) {
                        RecordTask.this.duration = duration;
                        publishProgress(value);
                    }
                });
                recording = true;
                recordCanceled = false;
                nearTimeout = false;
                prepared = false;
                recorder.prepare();
                recorder.start();
                recorder.startSampling();
            } catch (Exception e) {
                // On any setup failure the task is marked as not recording and canceled, so
                // doInBackground returns at once and its finally block deletes the file.
                recording = false;
                recordCanceled = true;
                activity.showToast(R.string.audioRecordErr);
                LogUtils4Exception.logException(tag, e);
            }
            super.onPreExecute();
        }
    }

    /**
     * Shared by sendFile, resendFile and the file messages. Both outcomes set the file state,
     * write it through replaceMessage, then call removeMessage, which pairs with the
     * addOrReplaceMessage call made before each upload.
     */
    public MessageSendListener sendListener = new MessageSendListener() {
        @Override
        public void onMessageSent(IMMessage msg) {
            msg.bxFile.setFileState(BXFile.FileState.SENDED);
            replaceMessage(msg);
            messageTable.removeMessage(msg);
        }

        @Override
        public void onMessageFailed(IMMessage msg) {
            msg.bxFile.setFileState(BXFile.FileState.UNSEND);
            // A failed file also has its progress reset to 0, so a later resend starts from an
            // empty bar.
            msg.bxFile.setProgress(0);
            replaceMessage(msg);
            messageTable.removeMessage(msg);
        }
    };

    /*清空聊天记录*/
    public void clearChatHistory() {
        // Runs on the task executor and passes the friend's user id to markSessionRead.
        BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                messageTable.markSessionRead(activity.friend.getUserId());
            }
        });
    }

    /*撤销消息*/
    public boolean revokeMessage(IMMessage msg) {
        // Sends a tip message with the revokeMsg type that carries the revoked message's
        // openFireMsgId and the current user's name in its text. It runs on the caller's thread
        // with a single attempt.
        boolean result = false;
        if (activity.chat != null) {
            BxApplication bxApp = BxApplication.getInstance();
            String myName = bxApp.userInfo.getData().getBxc_user().getName();
            Tip tp = new Tip(String.format(
                    activity.getString(R.string.someOneRevokeOneMsg), myName));
            tp.setTipType(Tip.TipType.revokeMsg);
            tp.setRevokedMsgId(msg.openFireMsgId);
            TipMessage tm = new TipMessage(tp);
            Message m = IMMsgUtils.createTipMessage(activity.friend.getUserId(), tm);
            try {
                // The result is true only when a chat exists and this send does not throw; the
                // local message is not changed here.
                activity.chat.sendMessage(m);
                result = true;
            } catch (Throwable e) {
                LogUtils4Exception.logException(tag, e);
            }
        }
        return result;
    }
}
