/*
 * Lets a student type a homework answer, attach up to nine files, and submit it for the class and
 * work id taken from the launching intent. Files can come from the camera, the local file browser,
 * the gallery or a hold-to-talk voice recording. Attachments are kept in selectedFiles and shown
 * as removable rows in fileLayout. The shared BXFileManager singleton carries picker limits and
 * picked files between screens, so its state is reset when the activity ends. Submitting uploads
 * the attachments one at a time, each started from the previous one's success callback, collects
 * the returned ids, then sends the text and the id list in a final request.
 */
package org.alrenor.ui.school.homework2;

import android.app.Activity;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.controller.MediaPlayManager;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.UploadFileBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.BXMediaRecorder;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.LogUtils;

public class HomeworkStudentSubmitActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout backLayout;
    private TextView titleView;
    private TextView submitView;
    private EditText contentEdit;
    private NoScrollGridView attachGrid;
    /**
     * Current recorder task; replaced on each new recording and checked so a second recording
     * cannot start while one is running.
     */
    private RecordTask mRecordTask;
    private TextView pressToSpeakView;
    private ImageView takePictureButton;
    private ImageView localeFileButton;
    private ImageView galleryButton;
    private View submitLayout;
    private View realContentView;
    private View normalRecordView;
    private View cancelRecordView;
    private ImageView voiceView;
    /**
     * Output location handed to the camera app; kept so the camera result can forward the same
     * image to the preview screen.
     */
    private Uri photoUri;
    /**
     * Target of the current voice clip. It is set on the UI thread before the task starts, deleted
     * and nulled by the task when the clip is discarded, and handed off and nulled when the clip
     * is kept.
     */
    private File recordFile;
    private BXProgressDialog progressDialog;
    private ClazzBean clazz;
    private String workId;

    private LinearLayout fileLayout;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private BXFileManager fileManager;

    /**
     * Cleared by the touch handler, by the 60000 duration limit or by a recorder error; the
     * background loop of RecordTask polls it to decide when recording ends.
     */
    private boolean recording;
    /**
     * When true at the end of a recording, the clip file is deleted instead of attached.
     */
    private boolean recordCancelled;

    /**
     * Each returning screen is routed by these codes in onActivityResult.
     */
    private final int requestCodeCamera = 601;
    private final int requestCodePreview = 602;
    private final int requestCodeLocalFile = 603;
    private final int requestCodeGallery = 604;
    /**
     * Files the user has attached, capped at nine by hasFileCapacity. Because this is a HashSet,
     * iteration order, and so upload order, need not match the order of adding.
     */
    private Set<BXFile> selectedFiles = new HashSet<BXFile>();
    /**
     * Upload queue filled from selectedFiles by submit and drained from the front by
     * uploadNextFile.
     */
    private List<BXFile> pendingFiles = new ArrayList<BXFile>();
    /**
     * Comma-separated server ids of uploaded attachments, started empty on each submit.
     */
    private StringBuilder attachmentIds = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_student_submit);
        // Both the class bean and the work id from the intent are needed later by submitHomework
        // to address the request.
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        workId = getIntent().getStringExtra("userWorkId");
        findViews();// 控件的声明
        initViews();
        initListeners();
        afterInit();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.goback);
        titleView = (TextView) findViewById(R.id.title);
        submitView = (TextView) findViewById(R.id.right_cancel);
        contentEdit = (EditText) findViewById(R.id.homework_content);
        attachGrid = (NoScrollGridView) findViewById(R.id.user_attach_gv);
        takePictureButton = (ImageView) findViewById(R.id.takePictureBtn);
        pressToSpeakView = (TextView) findViewById(R.id.pressToSpeak);
        submitLayout = findViewById(R.id.rlo_homework_student_submit);
        realContentView = findViewById(R.id.realContent);
        normalRecordView = findViewById(R.id.normalRecord);
        cancelRecordView = findViewById(R.id.cancelRecord);
        voiceView = (ImageView) findViewById(R.id.voice);
        fileLayout = (LinearLayout) findViewById(R.id.layout_file);
        localeFileButton = (ImageView) findViewById(R.id.localeFileBtn);
        galleryButton = (ImageView) findViewById(R.id.galleryBtn);
    }

    private void initViews() {
        imageLoader = ImageLoader.getInstance();
        // Thumbnails use stretched exact scaling, honour EXIF rotation, skip the memory and disk
        // caches, and decode as RGB_565, which takes two bytes per pixel instead of four.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.bxfile_file_default_pic)
                .showImageForEmptyUri(R.drawable.bxfile_file_default_pic).showImageOnFail(R.drawable.bxfile_file_default_pic).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false).cacheOnDisk(false).build();

        // The manager is a shared singleton whose limits the picker screens read, so the count is
        // set to the full nine here and narrowed before each picker launch.
        fileManager = BXFileManager.getInstance();
        fileManager.setLimits(9, 0L);

        titleView.setText(R.string.homework_submit);
        titleView.setTextSize(18);
        submitView.setText(R.string.submit);
        submitView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears files and limits left in the singleton so later screens that use it do not
        // inherit this page's picks or cap.
        fileManager.clearTransferred();
        fileManager.resetLimits();
    }

    private void initListeners() {
        backLayout.setOnClickListener(this);
        submitView.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        localeFileButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);

        // One touch listener on the whole page drives hold-to-talk. It acts only while the speak
        // button is visible and there is room for another file, and it always returns true, so it
        // consumes every event.
        submitLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (pressToSpeakView.getVisibility() == View.VISIBLE) {
                    if (!hasFileCapacity()) {
                        showToast(R.string.maxFileCntWarn);
                    } else {
                        float x = event.getX();
                        float y = event.getY();
                        // A press starts recording only inside the button's bounds, as read from
                        // its window location, with 25 pixels of slack above the top edge.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            int[] location = new int[2];
                            pressToSpeakView.getLocationInWindow(location);
                            if (x > location[0] && x < location[0] + pressToSpeakView.getWidth() && y > location[1] - 25
                                    && y < location[1] + pressToSpeakView.getHeight()) {
                                startRecording();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // While the finger moves, the overlay switches to its cancel look over
                            // realContentView and back to the normal look elsewhere, showing what
                            // releasing there will do.
                            if (x > realContentView.getLeft() && x < realContentView.getRight() && y > realContentView.getTop()
                                    && y < realContentView.getBottom()) {
                                cancelRecordView.setVisibility(View.VISIBLE);
                                normalRecordView.setVisibility(View.INVISIBLE);
                            } else {
                                cancelRecordView.setVisibility(View.INVISIBLE);
                                normalRecordView.setVisibility(View.VISIBLE);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            LogUtils.verbose("Record", "action up");
                            // Releasing over realContentView discards the clip:
                            // stopRecording(true) marks it cancelled, and sendRequested keeps the
                            // too-short toast from also showing. Releasing anywhere else stops
                            // with the cancel flag unchanged, so the clip is kept if it is long
                            // enough.
                            if (x > realContentView.getLeft() && x < realContentView.getRight() && y > realContentView.getTop()
                                    && y < realContentView.getBottom()) {
                                cancelRecordView.setVisibility(View.VISIBLE);
                                normalRecordView.setVisibility(View.INVISIBLE);
                                if (mRecordTask != null) {
                                    mRecordTask.sendRequested = true;
                                }
                                stopRecording(true);
                            } else {
                                cancelRecordView.setVisibility(View.INVISIBLE);
                                normalRecordView.setVisibility(View.VISIBLE);
                                stopRecording(false);
                            }
                        }
                    }
                }
                return true;
            }
        });
    }

    private void startRecording() {
        // A second recording is refused while the previous task still runs, because both would
        // share recording, recordCancelled and recordFile.
        if (mRecordTask != null && mRecordTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            showToast(R.string.pressToQuick);
        } else {
            // The clip is named after the current time in milliseconds with an .amr suffix and
            // placed in the configured audio directory.
            try {
                File fpath = new File(Constants.audioRecordDir);
                fpath.mkdirs();
                recordFile = new File(fpath.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".amr");
                mRecordTask = null;
                mRecordTask = new RecordTask();
                mRecordTask.execute();
            } catch (Exception e) {
                LogUtils.debug(ImageLoader.TAG, Log.getStackTraceString(e));
                // If anything in the first attempt throws, the same steps are retried in the app
                // cache directory; a second failure only shows an error toast.
                try {
                    File fpath = new File(getCacheDir().getAbsolutePath());
                    fpath.mkdirs();
                    recordFile = new File(fpath.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".amr");
                    mRecordTask = null;
                    mRecordTask = new RecordTask();
                    mRecordTask.execute();
                } catch (Exception e1) {
                    LogUtils.debug(ImageLoader.TAG, Log.getStackTraceString(e1));
                    showToast(R.string.audioRecordErr);
                }
            }
        }
    }

    /**
     * Only sets flags and hides the overlay. The running task sees recording go false, ends its
     * loop and finishes the clip in onPostExecute. A true argument marks the clip cancelled; false
     * leaves recordCancelled as it was.
     */
    private void stopRecording(boolean hasSend) {
        if (hasSend) {
            recordCancelled = hasSend;
        }
        recording = false;
        realContentView.setVisibility(View.GONE);
    }

    /**
     * Adds the file to the set at once but builds its row on the UI thread, because it is also
     * called from a runnable passed to the file manager's execute. Images show a thumbnail loaded
     * from their URI; other types show the manager's icon for their MIME type.
     */
    private void addFile(final BXFile bxFile){
        selectedFiles.add(bxFile);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = LayoutInflater.from(HomeworkStudentSubmitActivity.this).inflate(R.layout.qz_notice_create_choosed_file_item,
                        null);
                ImageView type = (ImageView) v.findViewById(R.id.fileType);
                if (bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
                    imageLoader.displayImage(bxFile.getUri(), type, displayOptions);
                } else {
                    type.setImageResource(fileManager.getIcon(bxFile.getMimeType()));
                }
                TextView name = (TextView) v.findViewById(R.id.fileName);
                name.setText(bxFile.getFileName());

                View delete = v.findViewById(R.id.delete);
                // The row and its delete button both carry the file as tag: a delete click reads
                // the tag from the button, and the row is then found by the same tag.
                delete.setTag(bxFile);
                v.setTag(bxFile);
                delete.setOnClickListener(HomeworkStudentSubmitActivity.this);

                fileLayout.addView(v);
                fileLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void removeFileView(View v) {
        fileLayout.removeView(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera success sends the captured image on to the preview screen. Only the preview's
        // result, a filePath extra, becomes an attachment, and a null build result is skipped.
        if (requestCodeCamera == requestCode && Activity.RESULT_OK == resultCode) {
            Intent intent = new Intent(this, PictureSendPreview.class);
            intent.setData(photoUri);
            startActivityForResult(intent, requestCodePreview);
        } else if (requestCodePreview == requestCode && Activity.RESULT_OK == resultCode) {
            String filePath = data.getStringExtra("filePath");
            if (!TextUtils.isEmpty(filePath)) {
                BXFile.Builder builder = new BXFile.Builder(filePath);
                BXFile bxFile = builder.build();
                if (bxFile != null) {
                    addFile(bxFile);
                }
            }
        } else if (requestCodeLocalFile == requestCode && 2 == resultCode) {
            // Both file pickers report a pick only with result code 2; any other result leaves the
            // attachments unchanged.
            reloadSelectedFiles();
        } else if (requestCodeGallery == requestCode && 2 == resultCode) {
            reloadSelectedFiles();
        }
    }

    /**
     * Pickers leave their choices in the manager's selected list. Moving them to the transferred
     * list, attaching each one and then clearing that list keeps the same picks from being
     * attached twice on the next return.
     */
    private void reloadSelectedFiles(){
        fileManager.moveSelectedToTransferred();
        List<BXFile> files = BXFileManager.getInstance().getTransferredFiles();
        if (!files.isEmpty()) {
            for (BXFile f : files) {
                addFile(f);
            }
            fileManager.clearTransferred();
        }
    }

    private void afterInit() {
    }

    @Override
    public void onClick(View v) {
        // Fixed ids handle the toolbar and source buttons; any other click comes from a row's
        // delete button and is identified by its BXFile tag.
        switch (v.getId()) {
            case R.id.right_cancel:
                submit();
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.takePictureBtn:
                if (!hasFileCapacity()) {
                    showToast(R.string.maxFileCntWarn);
                } else {
                    // The URI is kept in photoUri because the camera result intent is not read for
                    // the image location.
                    photoUri = CameraUtils.createCameraImageUri();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, requestCodeCamera);
                }
                break;
            case R.id.localeFileBtn:
                if (!hasFileCapacity()) {
                    showToast(R.string.maxFileCntWarn);
                } else {
                    // The picker is limited to the free slots so the total cannot pass nine; for
                    // example, 4 attached gives a limit of 5.
                    int cnt = selectedFiles.size();
                    fileManager.setLimits(9 - cnt, 0L);
                    Intent intent = new Intent(this, LocaleFileMain.class);
                    startActivityForResult(intent, requestCodeLocalFile);
                }
                break;
            case R.id.galleryBtn:
                if (!hasFileCapacity()) {
                    showToast(R.string.maxFileCntWarn);
                } else {
                    int cnt = selectedFiles.size();
                    fileManager.setLimits(9 - cnt, 0L);
                    Intent intent = new Intent(this, LocaleFileGallery.class);
                    startActivityForResult(intent, requestCodeGallery);
                }
                break;
            default:
                BXFile bxFile = (BXFile) v.getTag();
                if (bxFile != null) {
                    selectedFiles.remove(bxFile);
                    // findViewWithTag tests each row before its descendants, so it returns the row
                    // rather than its delete button, and the whole row is removed. The layout is
                    // hidden once no file remains.
                    removeFileView(fileLayout.findViewWithTag(bxFile));
                    if (selectedFiles.isEmpty()) {
                        fileLayout.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * True while fewer than nine files are selected.
     */
    private boolean hasFileCapacity() {
        return 9 > selectedFiles.size();
    }

    private void submit() {
        // Text is required even when files are attached; an empty answer only shows a hint.
        if (TextUtils.isEmpty(contentEdit.getText())) {
            showToast(R.string.tip_homework_content);
            return;
        }
        progressDialog = createProgressBar(HomeworkStudentSubmitActivity.this, getString(R.string.publishingNotice));
        progressDialog.setCanceledOnTouchOutside(false);
        pendingFiles.clear();
        // With attachments, the upload chain ends by calling submitHomework from the last success
        // callback; with none, the homework is sent directly with an empty attachment string.
        if (selectedFiles.size() > 0) {
            Iterator<BXFile> iterator = selectedFiles.iterator();
            while (iterator.hasNext()) {
                pendingFiles.add(iterator.next());
            }
            attachmentIds = new StringBuilder();
            uploadNextFile();
        } else {
            attachmentIds = new StringBuilder();
            submitHomework();
        }
        progressDialog.show();
    }

    private void uploadNextFile() {
        // Progress shows the 1-based index of the file being sent: with three files the first call
        // shows 1/3 because pending is still 3, and the second shows 2/3.
        progressDialog.setMessage((selectedFiles.size() - pendingFiles.size() + 1) + "/" + selectedFiles.size() + " " + getString(R.string.publishingNotice));
        BXFile bf = pendingFiles.remove(0);
        RequestParams params = new RequestParams();
        // If the file cannot be opened, the error is only logged and the request is still sent
        // without a file part.
        try {
            File file = new File(bf.getFilePath());
            params.put("file", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogUtils.debug(ImageLoader.TAG, Log.getStackTraceString(e));
        }
        AsyncHttpHelper.uploadFile(new BxTextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                // The response is parsed as a JSON list, and only the first element's id is used
                // for this file.
                List<UploadFileBean> list = new Gson().fromJson(response, new TypeToken<List<UploadFileBean>>(){}.getType());

                if (attachmentIds.length() > 0) {
                    attachmentIds.append(",").append(list.get(0).getId());
                } else {
                    attachmentIds.append(list.get(0).getId());
                }

                // Each success starts the next upload, so files go strictly one after another. A
                // failure cancels the dialog and stops the chain, leaving the remaining files
                // unsent.
                if (pendingFiles.size() > 0) {
                    uploadNextFile();
                } else {
                    submitHomework();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params);
    }

    /**
     * Replaces the upload dialog with one for the final request, which carries a _method field set
     * to PUT, the text and the comma-joined ids, addressed by the class id and work id. Success
     * returns result code 664 to the caller and closes the page.
     */
    private void submitHomework() {
        progressDialog.dismiss();
        progressDialog = new BXProgressDialog(HomeworkStudentSubmitActivity.this, getString(R.string.homework_submiting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("_method", "PUT");
        params.put("content", contentEdit.getText());
        params.put("attachment", attachmentIds.toString());
        AsyncHttpHelper.postUserwork(new BxTextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                setResult(664);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazz.getClazzId(), workId);
    }

    /**
     * Records one voice clip. onPreExecute starts the recorder on the UI thread and doInBackground
     * waits for recording to go false. onProgressUpdate receives amplitude updates and enforces
     * the time limit, and onPostExecute stops the recorder and keeps or discards the file.
     */
    private class RecordTask extends AsyncTask<Void, Integer, Void> {

        BXMediaRecorder mediaRecorder;
        /**
         * Latest elapsed time reported with each amplitude change; it is compared with 55000,
         * 60000 and 1000 below.
         */
        long duration;
        public boolean sendRequested;  // 在取消区域松手
        /**
         * Ensures the near-limit warning appears only once per recording.
         */
        boolean warnedNearLimit;

        @Override
        protected void onPreExecute() {
            cancelRecordView.setVisibility(View.INVISIBLE);
            normalRecordView.setVisibility(View.VISIBLE);
            realContentView.setVisibility(View.VISIBLE);
            pressToSpeakView.setText(R.string.releaseToSend);
            // Any failure here, such as opening the output file, leaves recording false and the
            // clip cancelled, so the background loop ends at once and the file is deleted.
            try {
                MediaPlayManager.getInstance().playPushNotification();

                mediaRecorder = new BXMediaRecorder(new FileOutputStream(recordFile.getAbsolutePath()).getFD());
                LogUtils.verbose(ImageLoader.TAG, recordFile.toString());
                // The listener stores the duration and forwards the amplitude through
                // publishProgress, which delivers it to onProgressUpdate on the UI thread.
                mediaRecorder.setChangeListener(new BXMediaRecorder.VMChangeListener() {
                    @Override
                    public void onAmplitudeChanged(int value, long duration) {
                        RecordTask.this.duration = duration;
                        publishProgress(value);
                    }
                });
                // Flags are reset before the recorder starts so a previous clip's cancel state
                // does not carry over.
                recording = true;
                recordCancelled = false;
                warnedNearLimit = false;
                sendRequested = false;
                mediaRecorder.prepare();
                mediaRecorder.start();
                mediaRecorder.startSampling();
            } catch (Exception e) {
                recording = false;
                recordCancelled = true;
                showToast(R.string.audioRecordErr);
                LogUtils.debug(ImageLoader.TAG, Log.getStackTraceString(e));
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Polls every 10 ms; recording is cleared on the UI thread by the touch handler or
                // by the time limit.
                while (recording) {
                    Thread.sleep(10L);
                }
            } catch (Exception e) {
                recording = false;
                recordCancelled = true;
                LogUtils.debug(ImageLoader.TAG, Log.getStackTraceString(e));
            } finally {
                // A cancelled clip's file is deleted here, off the UI thread, before onPostExecute
                // runs.
                if (recordCancelled && recordFile != null) {
                    recordFile.delete();
                    recordFile = null;
                    LogUtils.verbose(ImageLoader.TAG, "取消录音");
                }
                LogUtils.verbose(ImageLoader.TAG, "录音结束");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Updates the level meter from the amplitude. At 60000 the recording stops as if
            // released normally, keeping the clip; from 55000 a single warning is shown.
            if (recording && !recordCancelled) {
                voiceView.setImageLevel(progress[0]);
                if (duration >= 60000L) {
                    recording = false;
                    LogUtils.verbose(ImageLoader.TAG, "录音达到最大时间，结束录音，发送");
                } else if (duration >= 55000 && !warnedNearLimit) {
                    warnedNearLimit = true;
                    LogUtils.verbose(ImageLoader.TAG, "show 录音 提示");
                    showToast(R.string.audioRecordMaxLimitWarning);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mediaRecorder != null) {
                mediaRecorder.stopRecording();
            }
            mediaRecorder = null;
            realContentView.setVisibility(View.GONE);
            pressToSpeakView.setText(R.string.pressToSpeak);
            // Clips of 1000 or less are always discarded. The too-short toast is skipped when the
            // user released over the cancel area, since that release already asked to discard.
            if (duration <= 1000) {
                if (!sendRequested) {
                    showToast(R.string.audioRecordTooShort);
                }
                recordCancelled = true;
                if (recordFile != null) {
                    recordFile.delete();
                    recordFile = null;
                    LogUtils.verbose(ImageLoader.TAG, "时间太短，删除录音");
                }
            }
            // A kept clip is handed off and recordFile is cleared before the file is built on the
            // manager's executor. An empty or unbuildable file shows a toast instead of being
            // attached.
            if (!recordCancelled) {
                final File clip = recordFile;
                recordFile = null;
                BXFileManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        BXFile.Builder builder = new BXFile.Builder(clip.getAbsolutePath());
                        LogUtils.verbose(ImageLoader.TAG, clip.toString());
                        BXFile bxFile = builder.build();
                        if (bxFile != null && bxFile.getFileSize() > 0) {
                            LogUtils.verbose(ImageLoader.TAG, "发送录音");
                            addFile(bxFile);
                        } else {
                            BxApplication.getInstance().showToast(R.string.audioRecordFileEmpty);
                            LogUtils.verbose(ImageLoader.TAG, "录音文件出错，取消发送");
                        }
                    }
                });
            }
        }

    }
}
