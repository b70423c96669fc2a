/*
 * Screen for composing a circle notice: a title, a body and up to three attachments from the
 * camera, a file browser, the gallery or voice recording. Picker screens report back through
 * onActivityResult. Gallery and file choices are read from the shared FileSelector singleton;
 * before each launch its limit is set to the slots left, and it is cleared after each read and on
 * destroy. Each accepted file enters selectedFiles and gets a view in the attachment strip, tagged
 * with the file so that clicking it removes both. Posting shows a loading dialog and runs the
 * publish work on the application's task executor.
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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alrenor.AppConfig;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.callback.Callback;
import org.alrenor.logic.QzHelper;
import org.alrenor.model.QZBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.LoadingDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.FileSelector;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.ImageCaptureHelper;

public class PublishQzNotice extends BaseActivity implements View.OnClickListener {
  private BxApplication app;

  private final int REQUEST_PREVIEW = 4;
  public final int REQUEST_CAMERA = 1;
  public final int REQUEST_FILE = 6;
  /**
   * The gallery and file pickers must return this code for their selection to be read; RESULT_OK
   * from them is ignored.
   */
  final int RESULT_REFRESH = 2;
  public final int REQUEST_GALLERY = 3;

  /**
   * Its size is checked against three before any picker opens.
   */
  Set<BXFile> selectedFiles = new HashSet<BXFile>();
  EditText titleEdit;
  EditText contentEdit;
  LinearLayout attachmentLayout;

  FileSelector fileManager;

  boolean cancelled;
  boolean recording;

  View voicePanel;
  View voiceRecordingView;
  View voiceIdleView;
  ImageView voiceIcon;
  TextView statusText;
  private View touchArea;

  File voiceFile;
  QzHelper helper;
  VoiceRecordTask recordTask;
  public LoadingDialog progressDialog;

  ImageLoader imageLoader;
  DisplayImageOptions displayOptions;

  QZBean qzBean;
  String logTag = "PublishQzNotice";

  private ImageView cameraButton;
  private ImageView fileButton;
  private ImageView galleryButton;

  private Uri cameraImageUri;

  public Callback callback = new UploadCallback(this);;

  private void initViews() {
    titleEdit = (EditText) findViewById(R.id.etQzTitle);
    contentEdit = (EditText) findViewById(R.id.etQzContent);
    attachmentLayout = (LinearLayout) findViewById(R.id.qzAttachments);

    cameraButton = (ImageView) findViewById(R.id.ivCameraMode);
    cameraButton.setOnClickListener(this);

    fileButton = (ImageView) findViewById(R.id.ivFileMode);
    fileButton.setOnClickListener(this);

    galleryButton = (ImageView) findViewById(R.id.ivGalleryMode);
    galleryButton.setOnClickListener(this);

    statusText = (TextView) findViewById(R.id.voice_record_tip);

    touchArea = findViewById(R.id.talk_anywhere);

    voicePanel = findViewById(R.id.voice_record_panel);
    voiceIdleView = findViewById(R.id.voice_idle);
    voiceRecordingView = findViewById(R.id.voice_recording);
    voiceIcon = (ImageView) findViewById(R.id.voice_icon);

    touchArea.setOnTouchListener(new QzTouchListener(this));
  }

  private void removeAttachmentView(View view) {
    attachmentLayout.removeView(view);
  }

  /**
   * The file is counted right away; its view is built later by AddAttachmentTask on the UI thread.
   */
  private void addAttachment(BXFile f) {
    selectedFiles.add(f);
    runOnUiThread(new AddAttachmentTask(this, f));
  }

  /**
   * Only ever sets cancelled to true; a false argument leaves an earlier cancel in place. The
   * panel is hidden either way.
   */
  private void stopRecording(boolean cancelled) {
    if (cancelled) {
      this.cancelled = cancelled;
    }

    recording = false;
    voicePanel.setVisibility(View.GONE);// 录音面板隐藏
  }

  final boolean canAddAttachment() {
    // Fewer than three attachments leaves room for one more.
    return (3 > selectedFiles.size());
  }

  private void loadSelectedFiles() {
    // Syncs the singleton's selection before reading it. It is cleared afterwards so the same
    // files are not added again on the next return.
    fileManager.syncSelection();
    List<BXFile> files = FileSelector.getInstance().getSelectedFiles();

    // 未添加任何文件,即点击返回时,原有功能不变
    if (!files.isEmpty()) {
      for (BXFile f : files) {
        addAttachment(f);
      }
      fileManager.clearSelection();
    }
  }

  final void startRecording() {
    // Refuses a new recording while the previous task is still running.
    if(recordTask!=null&&recordTask.getStatus().equals(AsyncTask.Status.RUNNING))
      showToast(R.string.working_in_progress);
    else {
      try{
        final File path = new File(AppConfig.VOICE_PATH);
        path.mkdirs();
  
        // Named by the current time in milliseconds, with an .amr extension.
        voiceFile = new File(path.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".amr");
        recordTask = null;
        recordTask = new VoiceRecordTask(this);
        recordTask.execute();
      }catch(Exception e) {//未能创建录音文件夹，改用cacheDir目录
        LogUtils.debug(logTag,Log.getStackTraceString(e));
        try{
          final File path = new File(getCacheDir().getAbsolutePath());
          path.mkdirs();
    
          voiceFile = new File(path.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".amr");
          recordTask = null;
          recordTask = new VoiceRecordTask(this);
          recordTask.execute();
        }catch(Exception ex) {
          LogUtils.debug(logTag,Log.getStackTraceString(ex));
          showToast(R.string.mediarecord_error);
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (REQUEST_CAMERA == requestCode && RESULT_OK == resultCode) {
      Intent intent = new Intent(this, PictureSendPreview.class);
      // The camera wrote to the URI chosen before launch; the preview screen returns the path to
      // attach.
      intent.setData(cameraImageUri);
      startActivityForResult(intent, REQUEST_PREVIEW);
    } else if (REQUEST_GALLERY == requestCode && RESULT_REFRESH == resultCode) {
      loadSelectedFiles();
    } else if (REQUEST_FILE == requestCode && RESULT_REFRESH == resultCode) {
      loadSelectedFiles();
    } else if (REQUEST_PREVIEW == requestCode && RESULT_OK == resultCode) {
      String file = data.getStringExtra("filePath");
      // An empty or missing path adds nothing.
      if (TextUtils.isEmpty(file)) {
      } else {
        BXFile bxFile = new BXFile.Builder(file).build();
        if (bxFile != null) {
          addAttachment(bxFile);
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.tvPost:
      progressDialog = showLoadingDialog((Context) this, getString(R.string.notice_qz_upload_note));
      app.runOnTaskExecutor(new PublishAction(this));
      break;
    case R.id.tvQzCancel:
      finish();
      break;
    case R.id.ivFileMode:
      if (!canAddAttachment()) {
        showToast(R.string.file_max_limit_msg);
      } else {
        int currentCount = selectedFiles.size();
        // The picker may select only the slots left; with one attachment, for example, the limit
        // is 3 - 1 = 2.
        fileManager.setLimit(3 - currentCount, 0L);
        Intent intent = new Intent(this, LocaleFileMain.class);
        startActivityForResult(intent, REQUEST_FILE);
      }
      break;
    case R.id.ivGalleryMode:
      if (!canAddAttachment()) {
        showToast(R.string.file_max_limit_msg);
      } else {
        int currentCount = selectedFiles.size();
        fileManager.setLimit(3 - currentCount, 0L);
        Intent intent = new Intent(this, LocaleFileGallery.class);
        startActivityForResult(intent, REQUEST_GALLERY);
      }
      break;
    case R.id.ivCameraMode:
      if (!canAddAttachment()) {
        showToast(R.string.file_max_limit_msg);
      } else {
        // Kept in a field because the photo is located through this URI, not through the result
        // intent.
        cameraImageUri = ImageCaptureHelper.createImageUri();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(intent, REQUEST_CAMERA);
      }
      break;
    default:
      // Any other clicked view is an attachment view tagged with its BXFile; removing the last one
      // hides the strip.
      BXFile file = (BXFile) v.getTag();
      if (file != null) {
        selectedFiles.remove(file);
        removeAttachmentView(attachmentLayout.findViewWithTag(file));

        if (selectedFiles.isEmpty()) {
          attachmentLayout.setVisibility(View.GONE);
        }
      }
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.qz_note);

    app = BxApplication.getInstance();
    fileManager = FileSelector.getInstance();
    // A fresh screen allows the full three picks.
    fileManager.setLimit(3, 0L);
    helper = new QzHelper();
    qzBean = QzManager.getInstance().getCurrentQzBean();

    imageLoader = ImageLoader.getInstance();
    // Thumbnails show a placeholder while loading, for an empty URI and on failure, and are cached
    // neither in memory nor on disk.
    displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_image_empty)
        .showImageForEmptyUri(R.drawable.default_image_empty).showImageOnFail(R.drawable.default_image_empty)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false)
        .cacheOnDisk(false).build();
    initViews();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The selector is a singleton, so leftover picks are cleared here rather than carried to later
    // screens.
    fileManager.clearSelection();
    fileManager.release();
  }
}
