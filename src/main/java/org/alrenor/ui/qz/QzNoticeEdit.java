/*
 * Activity that edits an existing notice: it fills the title and content fields from the "notice"
 * extra and lets the user attach up to nine files from the camera, a local file browser, the
 * gallery or a hold-to-talk voice recording. It then posts the edited title and content as a PUT
 * override keyed by class id and notice id. Every attachment reaches chosenFiles and fileContainer
 * through addFileView, whether it arrives from onActivityResult through the shared BXFileManager
 * singleton or from RecordTask's finished recording. The touch listener, stopRecording and
 * RecordTask coordinate a recording through the recording and discardRecording fields.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.controller.MediaPlayManager;
import org.alrenor.controller.QzNoticeController;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.NoticeBean2;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BXMultiPartEntity;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.BXMediaRecorder;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.LogUtils;

/**
 * Each attachment is held twice: once in chosenFiles, which drives the nine-file limit, and once
 * as a row in fileContainer tagged with the same BXFile, so a delete can find and remove both.
 */
public class QzNoticeEdit extends BaseActivity implements View.OnClickListener {
    private EditText subjectEdit;
    private EditText contentEdit;
    private LinearLayout fileContainer;
    private BxApplication app;
    private QzNoticeController controller;
    private BXFileManager fileManager;
    private String logTag = "PublishQzNotice";

    /**
     * Request code for the preview screen that is opened after a successful camera capture.
     */
    private final int requestPreview = 4;

    public final int requestCapture = 1,
            requestLocaleFile = 6,
            requestGallery = 3;

    /**
     * The gallery and file-browser screens report a pick with this result code rather than
     * RESULT_OK, and onActivityResult only accepts their results when it matches.
     */
    final int resultPicked = 2;

    private Set<BXFile> chosenFiles = new HashSet<BXFile>();
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private ImageView takePictureButton, localeFileButton, galleryButton;
    private TextView pressToSpeakText;
    private View audioRecorderView, realContentView, normalRecordView, cancelRecordView;
    private ImageView voiceImage;
    /**
     * Polled every 10 ms by RecordTask's background loop; setting it false from any path ends the
     * current recording.
     */
    private boolean recording;
    /**
     * When true at the end of a recording, the file is deleted and never attached; it is reset to
     * false only when a new recording starts.
     */
    private boolean discardRecording;
    /**
     * Set before each RecordTask starts, and set to null once the file is deleted or handed off to
     * be attached.
     */
    private File recordFile;
    public BXProgressDialog progressDialog;
    /**
     * Kept in a field because the camera only writes to this URI and onActivityResult needs it to
     * open the preview.
     */
    private Uri captureUri;
    private NoticeBean2 notice;
    private ClazzBean clazz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qz_create_notice);
        // Both extras are required: initViews reads the notice's title and content, and
        // publishNotice reads the class id and notice id.
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        notice = (NoticeBean2) getIntent().getSerializableExtra("notice");
        app = BxApplication.getInstance();
        fileManager = BXFileManager.getInstance();
        // Caps selections in the shared file manager at nine for this screen; onDestroy restores
        // its defaults with resetLimits.
        fileManager.setLimits(9, 0L);
        controller = new QzNoticeController();
        imageLoader = ImageLoader.getInstance();
        // Thumbnails are neither memory- nor disk-cached, and RGB_565 stores two bytes per pixel
        // instead of four, which keeps image rows light.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.bxfile_file_default_pic) // resource or
                // drawable
                .showImageForEmptyUri(R.drawable.bxfile_file_default_pic) // resource or
                // drawable
                .showImageOnFail(R.drawable.bxfile_file_default_pic).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false).cacheOnDisk(false).build();

        initViews();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The file manager is a singleton, so leftover transferred files and this screen's limits
        // are cleared so they do not carry over into the next screen that uses it.
        fileManager.clearTransferred();
        fileManager.resetLimits();
    }

    private void initViews() {
        subjectEdit = (EditText) findViewById(R.id.subject);
        contentEdit = (EditText) findViewById(R.id.content);
        fileContainer = (LinearLayout) findViewById(R.id.layout_file);
        subjectEdit.setText(notice.getTitle());
        contentEdit.setText(notice.getContent());
        takePictureButton = (ImageView) findViewById(R.id.takePictureBtn);
        takePictureButton.setOnClickListener(this);
        localeFileButton = (ImageView) findViewById(R.id.localeFileBtn);
        localeFileButton.setOnClickListener(this);
        galleryButton = (ImageView) findViewById(R.id.galleryBtn);
        galleryButton.setOnClickListener(this);
        pressToSpeakText = (TextView) findViewById(R.id.pressToSpeak);

        audioRecorderView = findViewById(R.id.audioRecorderView);
        realContentView = findViewById(R.id.realContent);
        normalRecordView = findViewById(R.id.normalRecord);
        cancelRecordView = findViewById(R.id.cancelRecord);
        voiceImage = (ImageView) findViewById(R.id.voice);
        // Acts only while the press-to-speak label is visible and returns true for every event, so
        // after ACTION_DOWN the view keeps receiving the MOVE and UP events that steer the
        // recording.
        audioRecorderView.setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (pressToSpeakText.getVisibility() == View.VISIBLE) {
                            // With nine files already chosen, the touch is consumed and a warning
                            // is shown before any recording can start.
                            if (!canAddFile()) {
                                showToast(R.string.maxFileCntWarn);
                                return true;
                            }

                            float x = event.getX();
                            float y = event.getY();

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                                int[] xy = new int[2];
                                pressToSpeakText.getLocationInWindow(xy);
                                // Hit test against the label's window position, widened 25 pixels
                                // upward; for a 200x60 label at (100, 800), x must lie in (100,
                                // 300) and y in (775, 860).
                                if (x > xy[0]
                                        && x < xy[0] + pressToSpeakText.getWidth() && y > xy[1] - 25
                                        && y < xy[1] + pressToSpeakText.getHeight()) {
                                    startRecording();
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                // While the finger is over realContentView the cancel indicator is
                                // shown; elsewhere the normal recording indicator is shown.
                                if (x > realContentView.getLeft()
                                        && x < realContentView.getRight()
                                        && y > realContentView.getTop()
                                        && y < realContentView.getBottom()) {
                                    cancelRecordView.setVisibility(View.VISIBLE);
                                    normalRecordView.setVisibility(View.INVISIBLE);
                                } else {
                                    cancelRecordView.setVisibility(View.INVISIBLE);
                                    normalRecordView.setVisibility(View.VISIBLE);
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                LogUtils.verbose("Record", "action up");
                                // Releasing over realContentView sets sendRequested, which in
                                // onPostExecute only suppresses the too-short toast, and calls
                                // stopRecording(true), so the file is discarded; releasing
                                // elsewhere stops the recording and keeps the file.
                                if (x > realContentView.getLeft() && x < realContentView.getRight()
                                        && y > realContentView.getTop() && y < realContentView.getBottom()) {
                                    cancelRecordView.setVisibility(View.VISIBLE);
                                    normalRecordView.setVisibility(View.INVISIBLE);
                                    if (recordTask != null) {
                                        recordTask.sendRequested = true;
                                    }
                                    stopRecording(true);
                                } else {
                                    cancelRecordView.setVisibility(View.INVISIBLE);
                                    normalRecordView.setVisibility(View.VISIBLE);
                                    stopRecording(false);
                                }
                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * True while fewer than nine files are chosen: eight chosen returns true, nine returns false.
     */
    private boolean canAddFile() {

        int totalEntries = 9;
        return totalEntries > chosenFiles.size();
    }

    @Override
    public void onClick(View v) {
        // Named buttons are handled by id; any other view reaching here is a row's delete button,
        // which carries its BXFile as a tag.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.ok:
                publishNotice();
                break;
            case R.id.takePictureBtn:
                if (!canAddFile()) {
                    showToast(R.string.maxFileCntWarn);
                    return;
                }

                captureUri = CameraUtils.createCameraImageUri();

                Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent1.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                startActivityForResult(intent1, requestCapture);
                break;
            case R.id.localeFileBtn:
                if (!canAddFile()) {
                    showToast(R.string.maxFileCntWarn);
                    return;
                }

                int cnt = chosenFiles.size();
                // Narrows the picker to the slots left: with 3 files chosen the limit becomes 6,
                // so the total cannot pass nine.
                fileManager.setLimits(9 - cnt, 0);

                Intent intent = new Intent(QzNoticeEdit.this, LocaleFileMain.class);

                QzNoticeEdit.this.startActivityForResult(intent, requestLocaleFile);
                break;
            case R.id.galleryBtn:
                if (!canAddFile()) {
                    showToast(R.string.maxFileCntWarn);
                    return;
                }

                int cnt0 = chosenFiles.size();
                fileManager.setLimits(9 - cnt0, 0);
                Intent intent0 = new Intent(QzNoticeEdit.this, LocaleFileGallery.class);

                QzNoticeEdit.this.startActivityForResult(intent0, requestGallery);
                break;
            default:
                // findViewWithTag matches the row, because addFileView tags both the row and its
                // delete button with the same BXFile; the container is hidden once the last file
                // is removed.
                BXFile bxFile = (BXFile) v.getTag();
                if (bxFile != null) {
                    chosenFiles.remove(bxFile);
                    removeFileView(fileContainer.findViewWithTag(bxFile));
                    if (chosenFiles.isEmpty()) {
                        fileContainer.setVisibility(View.GONE);
                    }
                }

                break;
        }
    }

    private void removeFileView(View v) {
        fileContainer.removeView(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A capture is not attached directly; it goes through PictureSendPreview, whose RESULT_OK
        // comes back under requestPreview carrying a "filePath" extra.
        if (requestCapture == requestCode && RESULT_OK == resultCode) {
            Intent intent = new Intent(QzNoticeEdit.this, PictureSendPreview.class);
            intent.setData(captureUri);
            QzNoticeEdit.this.startActivityForResult(intent, requestPreview);
        } else if (requestGallery == requestCode && resultPicked == resultCode) {
            addSelectedFiles();
        } else if (requestLocaleFile == requestCode && resultPicked == resultCode) {
            addSelectedFiles();
        } else if (requestPreview == requestCode && RESULT_OK == resultCode) {
            // A missing or empty path, or a builder that returns null, adds nothing.
            String filePath = data.getStringExtra("filePath");
            if (!TextUtils.isEmpty(filePath)) {
                BXFile.Builder builder = new BXFile.Builder(filePath);
                BXFile bxFile = builder.build();
                if (bxFile != null) {
                    addFileView(bxFile);
                }
            }
        }
    }

    private void addSelectedFiles() {
        // The pickers leave their choices selected in the singleton; they are moved to the
        // transferred list, each one is added, and the list is cleared so the next picker result
        // does not add them again.
        fileManager.moveSelectedToTransferred();
        List<BXFile> files = BXFileManager.getInstance().getTransferredFiles();
        if (!files.isEmpty()) {
            for (BXFile f : files) {
                addFileView(f);
            }
            fileManager.clearTransferred();
        }
    }

    private void addFileView(final BXFile bxFile) {

        // The set is updated at once on the calling thread, which may be the file manager's worker
        // for recordings, while the row is inflated on the UI thread.
        chosenFiles.add(bxFile);
        QzNoticeEdit.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v =
                        LayoutInflater.from(QzNoticeEdit.this).inflate(R.layout.qz_notice_create_choosed_file_item,
                                null);
                ImageView type = (ImageView) v.findViewById(R.id.fileType);
                // Images show a thumbnail of the file itself; every other type shows the file
                // manager's icon for its MIME type.
                if (bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
                    imageLoader.displayImage(bxFile.getFilePath(), type, imageOptions);
                } else {
                    type.setImageResource(fileManager.getIcon(bxFile.getMimeType()));
                }
                TextView name = (TextView) v.findViewById(R.id.fileName);
                name.setText(bxFile.getFileName());
                View delete = v.findViewById(R.id.delete);
                // The delete button and the row share the BXFile tag, which onClick's default
                // branch relies on to remove the right row.
                delete.setTag(bxFile);
                v.setTag(bxFile);
                delete.setOnClickListener(QzNoticeEdit.this);

                fileContainer.addView(v);
                fileContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The most recent recording task; startRecording checks it to refuse overlap, and the touch
     * listener sets sendRequested on it.
     */
    RecordTask recordTask;

    private void startRecording() {
        File fpath;
        // While a task is still RUNNING, the press is rejected with a toast instead of starting a
        // second recorder.
        if (recordTask != null && recordTask.getStatus().equals(RecordTask.Status.RUNNING)) {
            showToast(R.string.pressToQuick);
        } else {
            try {
                // The file is named <current millis>.amr in Constants.audioRecordDir; if that
                // throws, the same steps are retried in the app cache directory, and only a second
                // failure shows the error toast.
                fpath = new File(Constants.audioRecordDir);
                fpath.mkdirs();
                recordFile = new File(fpath.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".amr");
                recordTask = null;
                recordTask = new RecordTask();
                recordTask.execute();
            } catch (Exception e) {
                LogUtils.debug(logTag, Log.getStackTraceString(e));
                try {

                    fpath = new File(getCacheDir().getAbsolutePath());
                    fpath.mkdirs();
                    recordFile = new File(fpath.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".amr");
                    recordTask = null;
                    recordTask = new RecordTask();
                    recordTask.execute();
                } catch (Exception e1) {
                    LogUtils.debug(logTag, Log.getStackTraceString(e1));
                    showToast(R.string.audioRecordErr);
                }
            }
        }

    }

    /**
     * A false argument leaves any earlier discard decision in place, because discardRecording is
     * only ever set here, never cleared; clearing recording makes the background loop exit so
     * onPostExecute can finish.
     */
    private void stopRecording(boolean deleteFile) {
        if (deleteFile) {
            discardRecording = deleteFile;
        }
        recording = false;
        realContentView.setVisibility(View.GONE);
    }

    /**
     * Sends title and content, an empty attachment value and three needReply flags of "0",
     * together with the class id and notice id passed to postNotice.
     */
    private void publishNotice() {
        progressDialog = createProgressBar(this, getString(R.string.publishingNotice));
        clazz.getClazzId();
        String title = subjectEdit.getText().toString();
        String content = contentEdit.getText().toString();
        String attachment = "";
        String needReplyPar = "0";
        String needReplyStu = "0";
        String needReplyTea = "0";
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("content", content);
        params.put("attachment", attachment);
        params.put("needReplyPar", needReplyPar);
        params.put("needReplyStu", needReplyStu);
        params.put("needReplyTea", needReplyTea);
        // the update is sent as a PUT through method override
        params.put("_method", "PUT");
        // The dialog is cancelled whether the request succeeds or fails; on failure the response
        // text is shown as an error toast.
        AsyncHttpHelper.postNotice(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                super.onSuccess(i, headers, s);
                progressDialog.cancel();
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                progressDialog.cancel();
                showErrorToast(s);
            }
        }, params,clazz.getClazzId(),notice.getId());
    }

    /**
     * Scales the reported count against a fixed maximum of 1000: num 500 gives round(100 * 500 /
     * 1000) = 50, and counts above 1000 give values over 100.
     */
    public BXMultiPartEntity.ProgressListener progressListener = new BXMultiPartEntity.ProgressListener() {
        @Override
        public void onProgress(long num) {
            int max = 1000;
            int progress = Math.round(100.0F * num / max);
            progressDialog.setProgress(progress);
        }
    };

    /**
     * onPreExecute starts the recorder on the UI thread, doInBackground waits until recording is
     * cleared, and onPostExecute stops the recorder, applies the length rules and queues the file
     * for attaching.
     */
    private class RecordTask extends AsyncTask<Void, Integer, Void> {
        BXMediaRecorder recorder;
        public boolean sendRequested;
        boolean warnedNearLimit;
        long duration;

        protected Void doInBackground(Void... arg0) {
            try {
                // The loop ends when recording turns false: on release, through stopRecording, on
                // a start failure in onPreExecute, or at the 60-second limit in onProgressUpdate.
                while (recording) {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                recording = false;
                discardRecording = true;
                LogUtils.debug(logTag, Log.getStackTraceString(e));
            } finally {
                // A discarded file is deleted here and the field set to null, so onPostExecute
                // finds nothing left to delete or send.
                if (discardRecording && recordFile != null) {
                    recordFile.delete();
                    recordFile = null;
                    LogUtils.verbose(logTag, "\u53d6\u6d88\u5f55\u97f3");
                }
                LogUtils.verbose(logTag, "\u5f55\u97f3\u7ed3\u675f");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            cancelRecordView.setVisibility(View.INVISIBLE);
            normalRecordView.setVisibility(View.VISIBLE);
            realContentView.setVisibility(View.VISIBLE);
            pressToSpeakText.setText(R.string.releaseToSend);
            // A notification sound plays first; the recorder then writes through the file
            // descriptor of a new stream opened on recordFile.
            try {
                MediaPlayManager.getInstance().playPushNotification();
                recorder =
                        new BXMediaRecorder(new FileOutputStream(recordFile.getAbsolutePath()).getFD());
                LogUtils.verbose(logTag, recordFile.toString());

                recorder.setChangeListener(new BXMediaRecorder.VMChangeListener() {
                    // Each sample records the elapsed duration and publishes its level, which
                    // reaches onProgressUpdate on the UI thread.
                    @Override
                    public void onAmplitudeChanged(int level, long duration) {
                        RecordTask.this.duration = duration;
                        publishProgress(level);
                    }
                });

                // The flags are set before prepare and start, so if either throws, the catch
                // clears recording and sets discard, the background loop exits at once, and the
                // file is deleted.
                recording = true;
                discardRecording = false;
                warnedNearLimit = false;
                sendRequested = false;
                recorder.prepare();
                recorder.start();
                recorder.startSampling();
            } catch (Exception e) {
                recording = false;
                discardRecording = true;
                showToast(R.string.audioRecordErr);
                LogUtils.debug(logTag, Log.getStackTraceString(e));
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (recorder != null) {
                recorder.stopRecording();
            }
            recorder = null;
            realContentView.setVisibility(View.GONE);
            pressToSpeakText.setText(R.string.pressToSpeak);
            // A recording of 1000 ms or less, such as 800 ms, is discarded and its file deleted;
            // the duration stays 0 if no sample ever arrived.
            if (duration <= 1000) {
                if (!sendRequested) {
                    showToast(R.string.audioRecordTooShort);
                }
                discardRecording = true;
                if (recordFile != null) {
                    recordFile.delete();
                    recordFile = null;
                    LogUtils.verbose(logTag, "\u65f6\u95f4\u592a\u77ed\uff0c\u5220\u9664\u5f55\u97f3");
                }
            }
            if (!discardRecording) {
                // recordFile is taken and cleared before queuing, so a following recording cannot
                // have its file taken by this runnable.
                final File sentFile = recordFile;
                recordFile = null;
                // The file is built and attached on the file manager's executor; a build that
                // fails or yields an empty file shows an error toast instead.
                BXFileManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        BXFile.Builder builder = new BXFile.Builder(sentFile.getAbsolutePath());
                        LogUtils.verbose(logTag, sentFile.toString());

                        BXFile bxFile = builder.build();
                        if (bxFile != null && bxFile.getFileSize() > 0) {
                            LogUtils.verbose(logTag, "\u53d1\u9001\u5f55\u97f3");
                            addFileView(bxFile);
                        } else {
                            BxApplication.getInstance().showToast(R.string.audioRecordFileEmpty);
                            LogUtils.verbose(logTag, "\u5f55\u97f3\u6587\u4ef6\u51fa\u9519\uff0c\u53d6\u6d88\u53d1\u9001");
                        }
                    }
                });
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // set the image level according to the voice sample
            if (!recording || discardRecording) {
                return;
            }
            int level = values[0];
            voiceImage.setImageLevel(level);

            // At 60000 ms recording is cleared and the file is kept, since discardRecording is
            // unchanged; the 55000 ms warning is shown once per recording, guarded by
            // warnedNearLimit, so a first sample at 57000 ms warns and one at 61000 ms stops.
            if (duration >= 60000) {
                recording = false;
                LogUtils.verbose(logTag, "\u5f55\u97f3\u8fbe\u5230\u6700\u5927\u65f6\u95f4\uff0c\u7ed3\u675f\u5f55\u97f3\uff0c\u53d1\u9001");
            } else if (duration >= 55000 && !warnedNearLimit) {
                warnedNearLimit = true;
                LogUtils.verbose(logTag, "show \u5f55\u97f3 \u63d0\u793a");
                showToast(R.string.audioRecordMaxLimitWarning);
            }
        }
    }
}
