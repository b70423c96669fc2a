/*
 * Lets a user write and publish a notice for the class passed in the "bean" extra, with up to 9
 * attachments taken from the camera, a file picker, the gallery or a held-down voice recording.
 * Each attachment becomes a BXFile in selectedFiles and a row in fileLayout. On publish, the files
 * are copied into pendingFiles and uploaded one at a time. Each upload's callback starts the next,
 * and the collected ids are then posted with the title, content and reply flags. Recording runs as
 * an AsyncTask whose background loop spins while the shared recording flag is set. Touch handling,
 * progress updates and finishRecording end it by clearing that flag.
 */
package org.alrenor.ui.qz;

import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import org.alrenor.controller.QzNoticeController;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.UploadFileBean;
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
 * <p> 圈子公告发布 </p>
 */
public class QzNoticePublish extends BaseActivity implements View.OnClickListener {

   /**
    * Class taken from the launching intent; its id is the target of the final post.
    */
   private ClazzBean clazz;
   private BxApplication app;
   /**
    * Shared singleton whose selection limits are changed here, so onDestroy puts them back for
    * other screens.
    */
   private BXFileManager fileManager;
   private QzNoticeController controller;
   private ImageLoader imageLoader;
   private DisplayImageOptions displayOptions;

   private Context context;
   private EditText subjectEdit;
   private EditText contentEdit;
   private LinearLayout fileLayout;
   private CheckBox parentCheckBox;
   private CheckBox studentCheckBox;

   private ImageView takePictureBtn;
   private ImageView localeFileBtn;
   private ImageView galleryBtn;

   private View audioRecorderView, realContentView, normalRecordView, cancelRecordView;
   private ImageView voiceView;
   private TextView pressToSpeakView;
   /**
    * Written on the UI thread and polled by RecordTask.doInBackground; clearing it is what ends a
    * recording.
    */
   private boolean recording;
   /**
    * Set by a user cancel or a failure; when true, the recorded file is deleted instead of
    * attached.
    */
   private boolean recordCancelled;
   /**
    * Output file of the current recording; set to null once it has been deleted or handed off for
    * attaching.
    */
   private File recordFile;
   RecordTask recordTask;

   public BXProgressDialog progressDialog;
   private Uri cameraUri;

   private String logTag = "PublishQzNotice";

   private final int previewRequestCode = 4;
   public final int cameraRequestCode = 1;
   public final int localeFileRequestCode = 6;
   /**
    * Result code the file pickers return when the user confirms a selection; it is used instead of
    * RESULT_OK for those two requests.
    */
   final int pickerDoneResult = 2;
   public final int galleryRequestCode = 3;

   /**
    * Attachments the user has chosen; a HashSet, so its size is the count that canAddFile checks
    * against 9.
    */
   private Set<BXFile> selectedFiles = new HashSet<BXFile>();
   /**
    * Work queue for one publish: filled from selectedFiles, then drained from the front by
    * uploadNextFile.
    */
   private List<BXFile> pendingFiles = new ArrayList<BXFile>();
   /**
    * Comma-joined server ids of the uploaded attachments, sent as the "attachment" parameter.
    */
   private StringBuilder attachmentIds = new StringBuilder();

   //文件上传进度
   public BXMultiPartEntity.ProgressListener uploadProgressListener = new BXMultiPartEntity.ProgressListener() {
      @Override
      public void onProgress(long num) {
         int total = 1 * 1000;

         // Scales the byte count against a fixed total of 1000, so for example 250 gives 25
         // percent.
         int percent = Math.round(num * 100f / total);
         progressDialog.setProgress(percent);

      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.qz_create_notice);
      // Cast without a null check; sendNotice later dereferences it.
      clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
      app = BxApplication.getInstance();
      fileManager = BXFileManager.getInstance();
      // At most 9 files; the limit must match the check in canAddFile.
      fileManager.setLimits(9, 0L);//最大选择数和大小
      controller = new QzNoticeController();
      imageLoader = ImageLoader.getInstance();
      displayOptions = new DisplayImageOptions.Builder()
              .showImageOnLoading(R.drawable.bxfile_file_default_pic)
              .showImageForEmptyUri(R.drawable.bxfile_file_default_pic)
              .showImageOnFail(R.drawable.bxfile_file_default_pic).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
              .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false).cacheOnDisk(false).build();
      initViews();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Drops any picker results not yet consumed and restores the manager's default limits.
      fileManager.clearTransferred();
      fileManager.resetLimits();
   }

   private void initViews() {
      context = this;
      subjectEdit = (EditText) findViewById(R.id.subject);
      contentEdit = (EditText) findViewById(R.id.content);
      fileLayout = (LinearLayout) findViewById(R.id.layout_file);
      parentCheckBox = (CheckBox) findViewById(R.id.cb_parent);
      studentCheckBox = (CheckBox) findViewById(R.id.cb_student);

      takePictureBtn = (ImageView) findViewById(R.id.takePictureBtn);
      takePictureBtn.setOnClickListener(this);
      localeFileBtn = (ImageView) findViewById(R.id.localeFileBtn);
      localeFileBtn.setOnClickListener(this);
      galleryBtn = (ImageView) findViewById(R.id.galleryBtn);
      galleryBtn.setOnClickListener(this);

      pressToSpeakView = (TextView) findViewById(R.id.pressToSpeak);
      audioRecorderView = findViewById(R.id.audioRecorderView);
      realContentView = findViewById(R.id.realContent);
      normalRecordView = findViewById(R.id.normalRecord);
      cancelRecordView = findViewById(R.id.cancelRecord);
      voiceView = (ImageView) findViewById(R.id.voice);

      // Returns true in every case so the container keeps receiving the whole gesture. Nothing
      // happens unless the press-to-speak bar is visible, and a full attachment list blocks
      // recording at every touch event.
      audioRecorderView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if (pressToSpeakView.getVisibility() == View.VISIBLE) {
               if (!canAddFile()) {
                  showToast(R.string.maxFileCntWarn);
                  return true;
               }
               float x = event.getX();
               float y = event.getY();
               if (event.getAction() == MotionEvent.ACTION_DOWN) {
                  int[] position1 = new int[2];
                  pressToSpeakView.getLocationInWindow(position1);
                  // Starts only if the press lands inside the bar, with a 25 px allowance above
                  // its top. The bar's window position is compared with the event's view-relative
                  // coordinates.
                  if (
                          (x > position1[0] && x < position1[0] + pressToSpeakView.getWidth()) &&
                                  (y > position1[1] - 25 && y < position1[1] + pressToSpeakView.getHeight())) {
                     startRecording();
                  }
               } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                  // Dragging over the recording overlay swaps in the cancel hint; dragging back
                  // out restores the normal hint.
                  if (x > realContentView.getLeft() && x < realContentView.getRight() && y > realContentView.getTop() && y < realContentView.getBottom()) {
                     cancelRecordView.setVisibility(View.VISIBLE);
                     normalRecordView.setVisibility(View.INVISIBLE);
                  } else {
                     cancelRecordView.setVisibility(View.INVISIBLE);
                     normalRecordView.setVisibility(View.VISIBLE);
                  }
               } else if (event.getAction() == MotionEvent.ACTION_UP) {
                  LogUtils.verbose("Record", "action up");
                  // Releasing over the overlay cancels. The task is flagged so the "too short"
                  // toast is not shown for a deliberate cancel.
                  if (x > realContentView.getLeft() && x < realContentView.getRight() && y > realContentView.getTop() && y < realContentView.getBottom()) {
                     cancelRecordView.setVisibility(View.VISIBLE);
                     normalRecordView.setVisibility(View.INVISIBLE);
                     if (recordTask != null) {
                        recordTask.cancelled = true;
                     }
                     finishRecording(true);//取消录音
                  } else {
                     cancelRecordView.setVisibility(View.INVISIBLE);
                     normalRecordView.setVisibility(View.VISIBLE);
                     finishRecording(false);//录音结束
                  }
               }

            }
            return true;
         }
      });
   }

   /**
    * 检查是否还能添加文件，个数最多为9
    *
    * @return true可以添加，false不能添加
    */
   private boolean canAddFile() {
      // Example: with 8 files selected this returns true; with 9 it returns false.
      return 9 > selectedFiles.size();
   }

   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.back://返回
            finish();
            break;
         case R.id.ok://确定
            publishNotice();
            break;
         case R.id.takePictureBtn:
            if (!canAddFile()) {
               showToast(R.string.maxFileCntWarn);
            } else {
               cameraUri = CameraUtils.createCameraImageUri();
               Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
               intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
               startActivityForResult(intent, cameraRequestCode);
            }
            break;
         case R.id.localeFileBtn:
            if (!canAddFile()) {
               showToast(R.string.maxFileCntWarn);
            } else {
               // Limits the picker to the remaining slots, for example 4 selected leaves 5 to
               // pick. The result comes back through onActivityResult as pickerDoneResult.
               int cnt = selectedFiles.size();
               fileManager.setLimits(9 - cnt, 0);
               Intent filePicker = new Intent(this, LocaleFileMain.class);
               startActivityForResult(filePicker, localeFileRequestCode);
            }
            break;
         case R.id.galleryBtn:
            if (!canAddFile()) {
               showToast(R.string.maxFileCntWarn);
            } else {
               int cnt = selectedFiles.size();
               fileManager.setLimits(9 - cnt, 0);
               Intent galleryPicker = new Intent(this, LocaleFileGallery.class);
               startActivityForResult(galleryPicker, galleryRequestCode);
            }
            break;
         // Any other click comes from a row's delete button, whose tag is the row's BXFile. The
         // row itself carries the same tag, so findViewWithTag on fileLayout returns the row
         // before its child button.
         default://删除
            BXFile bxFile = (BXFile) v.getTag();
            if (null != bxFile) {
               selectedFiles.remove(bxFile);
               removeFileView(fileLayout.findViewWithTag(bxFile));
               // Hides the attachment area once the last row is gone.
               if (selectedFiles.isEmpty()) {
                  fileLayout.setVisibility(View.GONE);
               }
            }
            break;
      }
   }

   private void publishNotice() {
      if (validateInput()) {
         progressDialog = createProgressBar(this, getString(R.string.publishingNotice));
         progressDialog.setCanceledOnTouchOutside(false);

         //如果有附件，先上传附件
         pendingFiles.clear();
         if (selectedFiles.size() > 0) {
            Iterator<BXFile> iterator = selectedFiles.iterator();
            while (iterator.hasNext()) {
               pendingFiles.add(iterator.next());
            }
            // A fresh builder per publish keeps ids from an earlier, failed attempt out of this
            // post.
            attachmentIds = new StringBuilder();
            uploadNextFile();
         } else {
            sendNotice();
         }
         progressDialog.show();
      }
   }

   private void removeFileView(View v) {
      fileLayout.removeView(v);
   }


   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A camera shot first goes through PictureSendPreview. That screen returns the final path
      // under "filePath", handled in the preview branch below.
      if (cameraRequestCode == requestCode && RESULT_OK == resultCode) {
         Intent sendPreview = new Intent(this, PictureSendPreview.class);
         sendPreview.setData(cameraUri);
         startActivityForResult(sendPreview, previewRequestCode);
      } else if (galleryRequestCode == requestCode && pickerDoneResult == resultCode) {
         addSelectedFiles();
      } else if (localeFileRequestCode == requestCode && pickerDoneResult == resultCode) {
         addSelectedFiles();
      } else if (previewRequestCode == requestCode && RESULT_OK == resultCode) {
         String filePath = data.getStringExtra("filePath");
         if (!TextUtils.isEmpty(filePath)) {
            BXFile.Builder builder = new BXFile.Builder(filePath);
            BXFile bxFile = builder.build();
            if (null != bxFile) {
               addFileView(bxFile);
            }
         }
      }
   }

   private void addSelectedFiles() {
      // Moves the manager's current selection into its transferred list, which is then read, shown
      // and cleared so the same files are not added twice.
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
      // The file is counted at once, but its row is built on the UI thread. This method is also
      // called from the file manager's executor after a recording.
      selectedFiles.add(bxFile);
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Image files show a thumbnail loaded from their URI; other types get the manager's
            // icon for their MIME type.
            View v = LayoutInflater.from(QzNoticePublish.this).inflate(R.layout.qz_notice_create_choosed_file_item, null);
            ImageView type = (ImageView) v.findViewById(R.id.fileType);
            if (bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
               imageLoader.displayImage(bxFile.getUri(), type, displayOptions);
            } else {
               type.setImageResource(fileManager.getIcon(bxFile.getMimeType()));
            }
            TextView name = (TextView) v.findViewById(R.id.fileName);
            name.setText(bxFile.getFileName());
            View delete = v.findViewById(R.id.delete);
            delete.setTag(bxFile);
            v.setTag(bxFile);
            // Both the row and its delete button are tagged with the file, which onClick's default
            // branch relies on.
            delete.setOnClickListener(QzNoticePublish.this);
            fileLayout.addView(v);
            fileLayout.setVisibility(View.VISIBLE);
         }
      });
   }

   private void startRecording() {
      // Allows a new recording only when no task exists or the previous one has left RUNNING;
      // otherwise the user is told to slow down.
      if (recordTask == null ||
              !recordTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
         try {
            File fpath = new File(Constants.audioRecordDir);
            fpath.mkdirs();
            // The file is named by the current time in milliseconds with an .amr extension, inside
            // the app's audio record directory.
            recordFile = new File(fpath.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".amr");
            recordTask = null;
            recordTask = new RecordTask();
            recordTask.execute();
         } catch (Exception e) {
            LogUtils.debug(logTag, Log.getStackTraceString(e));
            // If the record directory cannot be used, the same steps are retried in the app's
            // cache directory before reporting an error.
            try {
               File fpath = new File(this.getCacheDir().getAbsolutePath());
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
      } else {
         showToast(R.string.pressToQuick);
      }
   }

   private void finishRecording(boolean cancel) {
      // Only a cancel sets the flag; a normal release leaves it false so the file can be attached.
      // Clearing recording lets the background loop exit.
      if (cancel) {
         recordCancelled = cancel;
      }
      recording = false;
      realContentView.setVisibility(View.GONE);
   }

   /**
    * Runs one recording. onPreExecute sets up the recorder and flags on the UI thread, and
    * doInBackground only waits. Amplitude samples come back as progress updates, and onPostExecute
    * stops the recorder and decides whether the file becomes an attachment.
    */
   private class RecordTask extends AsyncTask<Void, Integer, Void> {
      BXMediaRecorder recorder;
      /**
       * Latest elapsed recording time in milliseconds reported by the recorder callback.
       */
      long duration;
      boolean limitWarningShown;
      /**
       * Set by the touch handler when the user releases over the cancel area, to suppress the "too
       * short" toast.
       */
      public boolean cancelled;

      @Override
      protected void onPreExecute() {
         cancelRecordView.setVisibility(View.INVISIBLE);
         normalRecordView.setVisibility(View.VISIBLE);
         realContentView.setVisibility(View.VISIBLE);
         pressToSpeakView.setText(R.string.releaseToSend);
         try {
            // Plays a notification sound before opening the output file and starting the recorder.
            MediaPlayManager.getInstance().playPushNotification();
            recorder = new BXMediaRecorder(new FileOutputStream(recordFile.getAbsolutePath()).getFD());
            LogUtils.verbose(logTag, recordFile.toString());
            recorder.setChangeListener(new BXMediaRecorder.VMChangeListener() {
               @Override
               public void onAmplitudeChanged(int value, long duration) {
                  RecordTask.this.duration = duration;
                  publishProgress(value);
               }
            });
            recording = true;
            // The flags are reset before start, so a failure below can mark this attempt
            // cancelled. The background loop then exits at once and deletes the file.
            recordCancelled = false;
            limitWarningShown = false;
            cancelled = false;
            recorder.prepare();
            recorder.start();
            recorder.startSampling();
         } catch (Exception e) {
            recording = false;
            recordCancelled = true;
            showToast(R.string.audioRecordErr);
            LogUtils.debug(logTag, Log.getStackTraceString(e));
         }
         super.onPreExecute();
      }

      @Override
      protected Void doInBackground(Void... arg0) {
         try {
            // Polls every 10 ms until the UI thread clears recording, through release, cancel or
            // the 60 s limit.
            while (recording) {
               Thread.sleep(10);  // 休眠一段时间
            }
         } catch (Exception e) {
            recording = false;
            recordCancelled = true;
            LogUtils.debug(logTag, Log.getStackTraceString(e));
         } finally {
            // A cancelled recording's file is deleted here on the background thread, before
            // onPostExecute runs.
            if (recordCancelled && recordFile != null) {
               recordFile.delete();
               recordFile = null;
               LogUtils.verbose(logTag, "取消录音");
            }
            LogUtils.verbose(logTag, "录音结束");
         }
         return null;
      }

      @Override
      protected void onProgressUpdate(Integer... progress) {
         // Updates the level meter only while an uncancelled recording is in progress.
         if (recording && !recordCancelled) {
            voiceView.setImageLevel(progress[0]);
            // At 60000 ms recording is cleared, so the task ends and the file is kept as a normal
            // finish. A warning toast is shown once when the recording passes 55000 ms.
            if (duration >= 60000) {
               recording = false;
               LogUtils.verbose(logTag, "录音达到最大时间，结束录音，发送");
            } else if (duration >= 55000 && !limitWarningShown) {
               limitWarningShown = true;
               LogUtils.verbose(logTag, "show 录音 提示");
               showToast(R.string.audioRecordMaxLimitWarning);
            }
         }
      }

      @Override
      protected void onPostExecute(Void result) {
         super.onPostExecute(result);

         if (recorder != null) {
            recorder.stopRecording();
         }
         recorder = null;
         realContentView.setVisibility(View.GONE);
         pressToSpeakView.setText(R.string.pressToSpeak);
         // A recording of 1000 ms or less is discarded. Its toast is skipped if the user had
         // already cancelled.
         if (duration <= 1000L) {
            if (!cancelled) {
               showToast(R.string.audioRecordTooShort);
            }
            recordCancelled = true;
            if (recordFile != null) {
               recordFile.delete();
               recordFile = null;
               LogUtils.verbose(logTag, "时间太短，删除录音");
            }
         }
         if (!recordCancelled) {
            // The file reference is copied and the field nulled before the work is queued, so a
            // new recording cannot overwrite what gets attached.
            final File sentFile = recordFile;
            recordFile = null;
            BXFileManager.getInstance().execute(new Runnable() {
               @Override
               public void run() {
                  // recordFile was taken and nulled before queuing. An empty file is rejected, not
                  // attached.
                  BXFile.Builder builder = new BXFile.Builder(sentFile.getAbsolutePath());
                  LogUtils.verbose(logTag, sentFile.toString());
                  BXFile bxFile = builder.build();
                  if (null != bxFile && bxFile.getFileSize() > 0L) {
                     LogUtils.verbose(logTag, "发送录音");
                     addFileView(bxFile);
                  } else {
                     BxApplication.getInstance().showToast(R.string.audioRecordFileEmpty);
                     LogUtils.verbose(logTag, "录音文件出错，取消发送");
                  }
               }
            });
         }
      }
   }

   private boolean validateInput() {
      // Checks the title before the content, and only the first empty field gets a toast.
      boolean valid = false;
      String title = subjectEdit.getText().toString();
      String content = contentEdit.getText().toString();
      if (TextUtils.isEmpty(title)) {
         Toast.makeText(getApplicationContext(), getString(R.string.title_not_empty), Toast.LENGTH_LONG).show();
      } else if (TextUtils.isEmpty(content)) {
         Toast.makeText(getApplicationContext(), getString(R.string.content_not_empty), Toast.LENGTH_LONG).show();
      } else {
         valid = true;
      }
      return valid;
   }

   private void sendNotice() {
      // Any dialog from publishNotice or the upload chain is closed and replaced with a fresh one
      // for the post itself.
      if (progressDialog != null) {
         progressDialog.cancel();
      }
      progressDialog = createProgressBar(this, getString(R.string.publishingNotice));
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
      clazz.getClazzId();
      String title = subjectEdit.getText().toString();
      String content = contentEdit.getText().toString();
      //家长是否需要回复
      String needReplyPar;
      // Reply requirements are sent as the strings "1" and "0".
      if (parentCheckBox.isChecked()) {
         needReplyPar = "1";
      } else {
         needReplyPar = "0";
      }
      //学生是否需要回复
      String needReplyStu;
      if (studentCheckBox.isChecked()) {
         needReplyStu = "1";
      } else {
         needReplyStu = "0";
      }
      RequestParams params = new RequestParams();
      params.put("title", title);
      params.put("content", content);
      // Empty when there were no attachments or no upload returned an id; otherwise for example
      // "12,15".
      params.put("attachment", attachmentIds.toString());//已经上传的
      params.put("needReplyPar", needReplyPar);
      params.put("needReplyStu", needReplyStu);
      AsyncHttpHelper.postNotices(new BxTextHttpResponseHandler() {
         @Override
         public void onSuccess(int statusCode, Header[] headers, String response) {
            super.onSuccess(statusCode, headers, response);

            progressDialog.cancel();
            Toast.makeText(getApplicationContext(), "发布成功！", Toast.LENGTH_LONG).show();
            // Result code 1 tells the caller a notice was published before this screen closes.
            setResult(1);
            finish();
         }

         @Override
         public void onFailure(int statusCode, Header[] headers,
                       String response, Throwable throwable) {
            super.onFailure(statusCode, headers, response, throwable);
            // On failure the screen stays open with its inputs and selected files, so publish can
            // be pressed again.
            progressDialog.cancel();
            showErrorToast(response);
         }
      }, params, clazz.getClazzId());
   }

   private void uploadNextFile() {
      // The counter is computed before the file is removed from the queue. With 3 selected and 3
      // pending it reads "1/3", and the next call, with 2 pending, reads "2/3".
      progressDialog.setMessage((selectedFiles.size() - pendingFiles.size() + 1) + "/" + selectedFiles.size() + " " + getString(R.string.publishingNotice));
      BXFile bf = pendingFiles.remove(0);
      RequestParams params = new RequestParams();
      try {
         File file = new File(bf.getFilePath());
         params.put("file", file);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         LogUtils.debug(logTag, Log.getStackTraceString(e));
      }
      AsyncHttpHelper.uploadFile(new BxTextHttpResponseHandler() {
         @Override
         public void onSuccess(int statusCode, Header[] headers, String response) {
            super.onSuccess(statusCode, headers, response);
            Gson gson = new Gson();
            java.lang.reflect.Type listType = new TypeToken<List<UploadFileBean>>() {
            }.getType();
            List<UploadFileBean> list = gson.fromJson(response, listType);
            // Only the id of the first entry in the server's response list is kept for each
            // uploaded file.
            if (null != list && list.size() > 0) {
               if (attachmentIds.length() > 0) {
                  attachmentIds.append(",").append(list.get(0).getId());
               } else {
                  attachmentIds.append(list.get(0).getId());
               }
            }
            // Uploads run one after another. Each success starts the next, and the last one
            // triggers the notice post.
            if (pendingFiles.size() > 0) {
               uploadNextFile();
            } else {
               sendNotice();
            }
         }

         @Override
         public void onFailure(int statusCode, Header[] headers,
                       String response, Throwable throwable) {
            super.onFailure(statusCode, headers, response, throwable);
            // A failed upload stops the chain; no notice is posted and the ids collected so far
            // are dropped on the next publish.
            progressDialog.cancel();
            showErrorToast(response);
         }
      }, params);
   }
}
