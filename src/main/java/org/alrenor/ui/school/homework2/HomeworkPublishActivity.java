/*
 * Collects a homework title, subject, text, up to nine attachments (camera photos, local files,
 * gallery picks and hold-to-record voice clips) and optional advanced settings, then publishes
 * them for the class passed in the launching intent. Publishing checks the input, uploads each
 * attachment one at a time through AsyncHttpHelper.uploadFile, joins the returned ids into a
 * comma-separated string and finally posts the whole form with postHomeworks. selectedFiles is the
 * shared attachment list: the pick flows add to it, each attachment row and its delete icon are
 * tagged with their BXFile, and publish copies it into the pendingFiles queue. Voice recording is
 * driven by touch events on publishLayout and by a RecordTask whose background loop watches the
 * recording and recordCanceled flags. The subject, standard and recipient screens report back
 * through onActivityResult using paired request and result codes.
 */
package org.alrenor.ui.school.homework2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import org.alrenor.model.HomeworkStandard;
import org.alrenor.model.server.SubjectData;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener so a single onClick serves the header buttons, the picker buttons,
 * the settings rows and every attachment delete icon, which arrives in the default branch.
 */
public class HomeworkPublishActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = HomeworkPublishActivity.class.getSimpleName();
	private Context context;
	/**
	 * Read from the launching intent under "bean"; it is forwarded to each child screen and to the
	 * evaluation screen, and its clazz id is the target of the final post.
	 */
	private ClazzBean clazzBean;
	// request code
	private final int requestCapture = 901;
	/**
	 * requestPreview is started from the capture result, so a camera photo is only added after the
	 * preview screen confirms it.
	 */
	private final int requestPreview = 902;
	private final int requestLocalFile = 903;
	private final int requestGallery = 904;
	// end

	// view id
	private LinearLayout backLayout;
	private TextView titleText;
	private TextView rightButton;
	private EditText nameEdit;
	private TextView subjectText;
	private RelativeLayout subjectLayout;
	private EditText contentEdit;
	private NoScrollGridView fileGrid;
	private LinearLayout fileLayout;
	private RelativeLayout advancedLayout;
	private RelativeLayout standardLayout;
	private RelativeLayout studentLayout;
	private ImageView submitDivider;
	private RelativeLayout directEvaluateLayout;
	private ImageView advancedArrow;
	private CheckBox submitCheck;
	private CheckBox directEvaluateCheck;
	private EditText finishTimeEdit;
	private TextView standardText;
	private TextView studentNumText;
	private LinearLayout advancedContainer;
	private ImageView takePictureImage;
	private ImageView localeFileImage;
	private ImageView galleryImage;
	private LinearLayout fileContainer;
	// end

	// selected file
	private Set<BXFile> selectedFiles = new HashSet<BXFile>();
	// end
	// file preview
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	/**
	 * Shared singleton whose limits and transferred list outlive this screen, which is why
	 * onDestroy clears and resets them.
	 */
	private BXFileManager fileManager;
	// end

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_publish);

		clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
		// findViews must run first because initViews and bindListeners dereference the fields it
		// fills.
		findViews();
		initViews();
		bindListeners();
	}

	private void findViews() {
		// Kept for starting the evaluation screen from inside the anonymous response handler.
		context = this;
		backLayout = (LinearLayout) findViewById(R.id.goback);
		titleText = (TextView) findViewById(R.id.title);
		rightButton = (TextView) findViewById(R.id.right_cancel);
		nameEdit = (EditText) findViewById(R.id.homework_name);
		subjectText = (TextView) findViewById(R.id.select_subject);
		subjectLayout = (RelativeLayout) findViewById(R.id.rlo_select_subject);
		contentEdit = (EditText) findViewById(R.id.homework_content);
		fileGrid = (NoScrollGridView) findViewById(R.id.grid);
		fileLayout = (LinearLayout) findViewById(R.id.layout_file);
		advancedLayout = (RelativeLayout) findViewById(R.id.rlo_advanced_setting);
		standardLayout = (RelativeLayout) findViewById(R.id.rlo_homework_standard);
		studentLayout = (RelativeLayout) findViewById(R.id.rlo_select_student);
		advancedArrow = (ImageView) findViewById(R.id.homework_advanced_setting_arrow);
		submitCheck = (CheckBox) findViewById(R.id.cb_submit);
		directEvaluateCheck = (CheckBox) findViewById(R.id.cb_direct_evaluate);
		finishTimeEdit = (EditText) findViewById(R.id.homework_finish_time);
		standardText = (TextView) findViewById(R.id.homework_standard);
		studentNumText = (TextView) findViewById(R.id.homework_student_num);
		advancedContainer = (LinearLayout) findViewById(R.id.llo_homework_advanced_setting);
		takePictureImage = (ImageView) findViewById(R.id.takePictureBtn);
		localeFileImage = (ImageView) findViewById(R.id.localeFileBtn);
		galleryImage = (ImageView) findViewById(R.id.galleryBtn);
		// fileLayout and fileContainer both look up R.id.layout_file, so they refer to the same
		// view.
		fileContainer = (LinearLayout) findViewById(R.id.layout_file);
		// The recording-related views found from here on are declared as fields next to
		// RecordTask.
		pressToSpeakText = (TextView) findViewById(R.id.pressToSpeak);
		publishLayout = (RelativeLayout) findViewById(R.id.rlo_homework_publish);
		realContentView = findViewById(R.id.realContent);
		normalRecordView = findViewById(R.id.normalRecord);
		cancelRecordView = findViewById(R.id.cancelRecord);
		voiceImage = (ImageView) findViewById(R.id.voice);
		scrollView = (ScrollView) findViewById(R.id.homework_publish_scroll);
		submitDivider = (ImageView) findViewById(R.id.divider_submit);
		directEvaluateLayout = (RelativeLayout) findViewById(R.id.rlo_direct_evaluate);
	}

	/**
	 * Checks the name first and then the subject, and shows a toast only for the first one
	 * missing; content, attachments and advanced settings are not required.
	 */
	private boolean validateInput() {
		boolean valid = false;
		if (TextUtils.isEmpty(nameEdit.getText())) {
			showToast(R.string.tip_homework_name);
		} else if (selectedSubject == null) {
			showToast(R.string.tip_select_homework);
		} else {
			valid = true;
		}
		return valid;
	}

	private void initViews() {

		imageLoader = ImageLoader.getInstance();
		// Image attachments get stretched thumbnails in RGB_565 with no memory or disk caching,
		// and the default picture is shown while loading, for an empty uri and on failure.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.bxfile_file_default_pic)
				.showImageForEmptyUri(R.drawable.bxfile_file_default_pic).showImageOnFail(R.drawable.bxfile_file_default_pic)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false)
				.cacheOnDisk(false).build();

		fileManager = BXFileManager.getInstance();
		// The count of 9 matches the cap in canAddFile; the picker branches of onClick later lower
		// it to the number of free slots.
		fileManager.setLimits(9, 0L);

		titleText.setText(R.string.homework_publish2);
		titleText.setTextSize(18);
		rightButton.setText(R.string.publish);
		rightButton.setVisibility(View.VISIBLE);
	}

	private void bindListeners() {
		backLayout.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		subjectLayout.setOnClickListener(this);
		advancedLayout.setOnClickListener(this);
		standardLayout.setOnClickListener(this);
		studentLayout.setOnClickListener(this);
		takePictureImage.setOnClickListener(this);
		localeFileImage.setOnClickListener(this);
		galleryImage.setOnClickListener(this);
		fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
			}

		});
		// The direct-evaluate row only appears while submission is not required, matching
		// submitHomework, which consults directEvaluateCheck only when submitCheck is unchecked.
		submitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					submitDivider.setVisibility(View.VISIBLE);
					directEvaluateLayout.setVisibility(View.VISIBLE);
				} else {
					submitDivider.setVisibility(View.GONE);
					directEvaluateLayout.setVisibility(View.GONE);
				}
			}

		});
		// Drives voice recording from raw touch events on the whole publish layout. It only acts
		// while the press-to-speak label is visible, and it returns true so every event is
		// consumed.
		publishLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (pressToSpeakText.getVisibility() == View.VISIBLE) {
					if (!canAddFile()) {
						showToast(R.string.maxFileCntWarn);
					} else {
						float touchX = event.getX();
						float touchY = event.getY();
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							int[] loc = new int[2];
							pressToSpeakText.getLocationInWindow(loc);
							// A press starts recording only inside the label's bounds, which are
							// widened by 25 px above its top.
							if (touchX > loc[0] && touchX < loc[0] + pressToSpeakText.getWidth()
									&& touchY > loc[1] - 25 && touchY < loc[1] + pressToSpeakText.getHeight()) {
								startRecording();
							}
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							// While the finger moves, being over the recording overlay shows the
							// cancel indicator and being outside it shows the normal one.
							if (touchX > realContentView.getLeft() && touchX < realContentView.getRight()
									&& touchY > realContentView.getTop() && touchY < realContentView.getBottom()) {
								cancelRecordView.setVisibility(View.VISIBLE);
								normalRecordView.setVisibility(View.INVISIBLE);
							} else {
								cancelRecordView.setVisibility(View.INVISIBLE);
								normalRecordView.setVisibility(View.VISIBLE);
							}
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							LogUtils.verbose("Record", "action up");

							// Releasing over the overlay cancels: finishRecording(true) marks the
							// clip as canceled, and sendRequested makes onPostExecute skip the
							// too-short toast for it.
							if (touchX > realContentView.getLeft() && touchX < realContentView.getRight()
									&& touchY > realContentView.getTop() && touchY < realContentView.getBottom()) {
								cancelRecordView.setVisibility(View.VISIBLE);
								normalRecordView.setVisibility(View.INVISIBLE);

								if (recordTask != null) {
									recordTask.sendRequested = true;
								}

								finishRecording(true);
							} else {
								// Releasing elsewhere stops recording but keeps the clip, which
								// onPostExecute then adds unless it lasted 1 s or less.
								cancelRecordView.setVisibility(View.INVISIBLE);
								normalRecordView.setVisibility(View.VISIBLE);
								finishRecording(false);
							}
						}
					}
				}
				return true;
			}

		});
	}

	private void startRecording() {
		// While a previous task is still running, a new press only shows a toast.
		if (recordTask != null && recordTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			showToast(R.string.pressToQuick);
		} else {
			try {
				File fpath = new File(Constants.audioRecordDir);
				fpath.mkdirs();
				// Named "<millis>.amr" under Constants.audioRecordDir. If anything here throws, the
				// same steps are retried in the cache directory.
				recordFile = new File(fpath.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".amr");
				recordTask = null;
				recordTask = new RecordTask();
				recordTask.execute();
			} catch (Exception e) {
				// Falls back to the app cache directory with the same naming, and shows an error
				// toast only if that attempt fails too.
				LogUtils.debug(TAG, Log.getStackTraceString(e));

				try {
					File fpath = new File(getCacheDir().getAbsolutePath());
					fpath.mkdirs();
					recordFile = new File(fpath.getAbsolutePath() + File.separator + System.currentTimeMillis()
							+ ".amr");
					recordTask = null;
					recordTask = new RecordTask();
					recordTask.execute();
				} catch (Exception e1) {
					LogUtils.debug(TAG, Log.getStackTraceString(e1));
					showToast(R.string.audioRecordErr);
				}
			}
		}
	}

	/**
	 * Clearing recording ends the polling loop in RecordTask.doInBackground. recordCanceled is
	 * only ever set to true here; onPreExecute resets it for the next clip. The overlay is hidden
	 * at once, before the task finishes.
	 */
	private void finishRecording(boolean isCanceled) {
		if (isCanceled) {
			recordCanceled = isCanceled;
		}
		recording = false;

		realContentView.setVisibility(View.GONE);
	}

	/**
	 * recording and recordCanceled are written on the UI thread and read by the polling loop of
	 * the running RecordTask.
	 */
	private RecordTask recordTask;
	private TextView pressToSpeakText;
	private View realContentView;
	private View cancelRecordView;
	private View normalRecordView;
	private ImageView voiceImage;
	private boolean recording;
	private boolean recordCanceled;
	private File recordFile;
	private RelativeLayout publishLayout;
	private ScrollView scrollView;

	/**
	 * onPreExecute opens recordFile and starts BXMediaRecorder on the UI thread. doInBackground
	 * only waits until recording is cleared. onPostExecute stops the recorder and decides whether
	 * to keep the clip. The recorder's amplitude callback feeds publishProgress, which updates the
	 * volume image and enforces the time limit.
	 */
	private class RecordTask extends AsyncTask<Void, Integer, Void> {
		BXMediaRecorder recorder;
		/**
		 * Milliseconds recorded so far, as last reported by the recorder's amplitude callback.
		 */
		long duration;
		boolean limitWarned;
		public boolean sendRequested;

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Polls every 10 ms. The loop ends when a touch release, the 60 s limit or a
				// failed start in onPreExecute clears the flag.
				while (recording) {
					Thread.sleep(10);
				}
			} catch (Exception e) {
				recording = false;
				recordCanceled = true;
				LogUtils.debug(TAG, Log.getStackTraceString(e));
				return null;
			} finally {
				// Also runs on the early return from the catch block, so a canceled or failed clip
				// always has its file deleted and the reference cleared.
				if (recordCanceled) {
					if (recordFile != null) {
						recordFile.delete();
						recordFile = null;
						LogUtils.verbose(TAG, "取消录音");
					}
				}
				LogUtils.verbose(TAG, "录音结束");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the volume from the recorder, applied directly as the drawable level.
			if (recording && !recordCanceled) {
				voiceImage.setImageLevel(values[0]);
				// At 55000 to 59999 ms the warning toast is shown once, guarded by limitWarned. At
				// 60000 ms recording is cleared without canceling, so the loop ends and
				// onPostExecute keeps the clip.
				if (duration >= 60000L) {
					recording = false;
					LogUtils.verbose(TAG, "录音达到最大时间，结束录音，发送");
				} else if (duration >= 55000L) {
					if (!limitWarned) {
						limitWarned = true;
						LogUtils.verbose(TAG, "show 录音 提示");
						showToast(R.string.audioRecordMaxLimitWarning);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			cancelRecordView.setVisibility(View.INVISIBLE);
			normalRecordView.setVisibility(View.VISIBLE);
			realContentView.setVisibility(View.VISIBLE);

			pressToSpeakText.setText(R.string.releaseToSend);

			try {
				MediaPlayManager.getInstance().playPushNotification();

				// The recorder writes through this stream's file descriptor into the path chosen
				// in startRecording.
				FileOutputStream fos = new FileOutputStream(recordFile.getAbsolutePath());
				recorder = new BXMediaRecorder(fos.getFD());
				LogUtils.verbose(TAG, recordFile.toString());

				recorder.setChangeListener(new BXMediaRecorder.VMChangeListener() {
					@Override
					public void onAmplitudeChanged(int volume, long duration) {
						RecordTask.this.duration = duration;
						publishProgress(volume);
					}

				});

				// The flags are reset here so a previous cancel or warning does not carry over.
				// recording must be true before doInBackground starts, or its loop exits at once.
				recording = true;
				recordCanceled = false;
				limitWarned = false;
				sendRequested = false;
				recorder.prepare();
				recorder.start();
				recorder.startSampling();
			} catch (Exception e) {
				// On any start failure the clip is marked canceled, so doInBackground returns
				// immediately and its finally block deletes the file.
				recording = false;
				recordCanceled = true;

				showToast(R.string.audioRecordErr);
				LogUtils.debug(TAG, Log.getStackTraceString(e));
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

			// For example, an 800 ms clip is marked canceled and deleted, and the too-short toast
			// appears only if the user did not release over the overlay. recordFile may already be
			// null if doInBackground deleted it.
			if (duration <= 1000) {
				if (!sendRequested) {
					showToast(R.string.audioRecordTooShort);
				}
				recordCanceled = true;
				if (recordFile != null) {
					recordFile.delete();
					recordFile = null;
					LogUtils.verbose(TAG, "时间太短，删除录音");
				}
			}

			// The kept file is handed to the Runnable and the field is cleared. The BXFile is
			// built on the file manager's executor, and addFile moves its view work onto the UI
			// thread with runOnUiThread.
			if (!recordCanceled) {
				final File sentFile = recordFile;
				recordFile = null;
				BXFileManager.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						BXFile.Builder builder = new BXFile.Builder(sentFile.getAbsolutePath());
						LogUtils.verbose(TAG, sentFile.toString());
						BXFile file = builder.build();

						// A null build or a zero-length file is reported through the
						// application-wide toast instead of being attached.
						if (file != null && file.getFileSize() > 0) {
							LogUtils.verbose(TAG, "发送录音");
							addFile(file);
						} else { // 文件不存在或为空
							BxApplication.getInstance().showToast(R.string.audioRecordFileEmpty);
							LogUtils.verbose(TAG, "录音文件出错，取消发送");
						}
					}
				});
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared manager so the next screen does not inherit this screen's transferred
		// files or lowered limits.
		fileManager.clearTransferred();
		fileManager.resetLimits();
	}

	private boolean advancedExpanded;
	/**
	 * Held between starting the capture intent and its result, then passed to the preview screen
	 * as the photo location.
	 */
	private Uri cameraOutputUri;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cancel:
			publish();
			break;
		case R.id.goback:
			finish();
			break;
		case R.id.rlo_homework_standard:
			openStandardSelect();
			break;
		case R.id.rlo_select_student:
			openStudentSelect();
			break;
		case R.id.takePictureBtn:
			if (!canAddFile()) {
				showToast(R.string.maxFileCntWarn);
			} else {
				cameraOutputUri = CameraUtils.createCameraImageUri();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
				startActivityForResult(intent, requestCapture);
			}
			break;
		case R.id.localeFileBtn:
			if (!canAddFile()) {
				showToast(R.string.maxFileCntWarn);
			} else {
				// The picker is limited to the free slots so the total stays at nine; for example,
				// with 6 attachments it may return at most 3.
				int filesLeft = 9 - selectedFiles.size();
				fileManager.setLimits(filesLeft, 0L);
				Intent intent = new Intent(this, LocaleFileMain.class);
				startActivityForResult(intent, requestLocalFile);
			}
			break;
		case R.id.galleryBtn:
			if (!canAddFile()) {
				showToast(R.string.maxFileCntWarn);
			} else {
				int filesLeft = 9 - selectedFiles.size();
				fileManager.setLimits(filesLeft, 0L);
				Intent intent = new Intent(this, LocaleFileGallery.class);
				startActivityForResult(intent, requestGallery);
			}
			break;
		case R.id.rlo_select_subject:
			openSubjectSelect();
			break;
		case R.id.rlo_advanced_setting:
			toggleAdvancedSetting();
			break;
		// Any other clicked view tagged with a BXFile is a delete icon. The row carries the same
		// tag, and findViewWithTag returns the row because it checks each child before searching
		// inside it.
		default:
			BXFile f = (BXFile) v.getTag();
			if (f != null) {
				selectedFiles.remove(f);
				removeFileView(fileContainer.findViewWithTag(f));
				// The attachment area is hidden again once the last file is removed.
				if (selectedFiles.isEmpty()) {
					fileContainer.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCapture == requestCode && Activity.RESULT_OK == resultCode) {
			Intent intent = new Intent(this, PictureSendPreview.class);
			intent.setData(cameraOutputUri);
			startActivityForResult(intent, requestPreview);
		} else if (requestPreview == requestCode && Activity.RESULT_OK == resultCode) {
			String photoPath = data.getStringExtra("filePath");
			if (!TextUtils.isEmpty(photoPath)) {
				BXFile.Builder builder = new BXFile.Builder(photoPath);
				BXFile bxFile = builder.build();
				if (bxFile != null) {
					addFile(bxFile);
				}
			}
		} else if (requestLocalFile == requestCode && 2 == resultCode) {
			importPickedFiles();
		} else if (requestGallery == requestCode && 2 == resultCode) {
			importPickedFiles();
		} else if (requestStandard == requestCode && requestStandardResult == resultCode) {
			// The stored standard's name takes precedence over the label text in submitHomework.
			homeworkStandard = (HomeworkStandard) data.getSerializableExtra("homework_standard");
			if (homeworkStandard != null) {
				standardText.setText(homeworkStandard.getName());
			}
		} else if (requestSubject == requestCode && requestSubjectResult == resultCode) {
			selectedSubject = (SubjectData) data.getSerializableExtra("subject");
			subjectText.setText(selectedSubject.subjectName);
		} else if (requestUser == requestCode && requestUserResult == resultCode) {
			// Kept so the user picker can be reopened with the current choice; an empty string
			// makes submitHomework send isToAll as "1".
			toUserIds = data.getStringExtra("toUserIds");
			int userCount = data.getIntExtra("userCount", 0);
			studentNumText.setText(userCount + "人");
		}
	}

	/**
	 * Lets toggleAdvancedSetting post its scroll until after the newly shown container has been
	 * laid out.
	 */
	private Handler handler = new Handler();

	/**
	 * The file joins selectedFiles on the caller's thread, while its row is inflated on the UI
	 * thread. Image files show a loaded thumbnail; other types show the file manager's icon for
	 * their mime type.
	 */
	private void addFile(final BXFile bxFile) {
		selectedFiles.add(bxFile);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = LayoutInflater.from(HomeworkPublishActivity.this).inflate(
						R.layout.qz_notice_create_choosed_file_item, null);
				ImageView fileTypeImage = (ImageView) view.findViewById(R.id.fileType);
				if (bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
					imageLoader.displayImage(bxFile.getUri(), fileTypeImage, imageOptions);
				} else {
					fileTypeImage.setImageResource(fileManager.getIcon(bxFile.getMimeType()));
				}
				TextView fileNameText = (TextView) view.findViewById(R.id.fileName);
				fileNameText.setText(bxFile.getFileName());

				View delete = view.findViewById(R.id.delete);
				// The delete icon and the row share the same BXFile tag so the default branch of
				// onClick can find and remove the row.
				delete.setTag(bxFile);
				view.setTag(bxFile);
				delete.setOnClickListener(HomeworkPublishActivity.this);
				fileContainer.addView(view);
				fileContainer.setVisibility(View.VISIBLE);
			}
		});
	}

	private boolean canAddFile() {
		// The single cap of nine used by every add path; with 9 attachments this returns false and
		// the add buttons only show a warning toast.
		return 9 > selectedFiles.size();
	}

	private void removeFileView(View view) {
		fileContainer.removeView(view);
	}

	private void importPickedFiles() {
		// add bxfileList to selectedBXFileList
		fileManager.moveSelectedToTransferred();
		List<BXFile> bxfileList = BXFileManager.getInstance().getTransferredFiles();
		if (!bxfileList.isEmpty()) {
			for (BXFile file : bxfileList) {
				addFile(file);
			}
			fileManager.clearTransferred();
		}
	}

	private BXProgressDialog progressDialog;

	/**
	 * Both branches start asynchronous requests and return at once, so the dialog is shown after
	 * they are started.
	 */
	private void publish() {
		if (validateInput()) {
			progressDialog = createProgressBar(this, getString(R.string.publishingNotice));
			progressDialog.setCanceledOnTouchOutside(false);

			// pendingFiles is refilled from the set, so files upload in the set's iteration order.
			pendingFiles.clear();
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
	}

	private String toUserIds = "";

	private List<BXFile> pendingFiles = new ArrayList<BXFile>();
	private StringBuilder attachmentIds = new StringBuilder();

	private void uploadNextFile() {
		// Shows the position of the file being sent; with 3 files it reads "1/3" when 3 are
		// pending and "2/3" after the first upload.
		progressDialog.setMessage((selectedFiles.size() - pendingFiles.size() + 1) + "/" + selectedFiles.size() + " "
				+ getString(R.string.publishingNotice));

		// Callers only reach here with files queued: publish only when the set is non-empty, and
		// onSuccess only while pendingFiles has entries.
		BXFile file = pendingFiles.remove(0);

		RequestParams params = new RequestParams();
		try {
			File f = new File(file.getFilePath());
			// If the file cannot be opened, the exception is logged and the upload request is
			// still sent.
			params.put("file", f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			LogUtils.debug(TAG, Log.getStackTraceString(e));
		}

		AsyncHttpHelper.uploadFile(new BxTextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				Gson gson = new Gson();
				// The response is a JSON array of UploadFileBean; only the first entry's id is
				// used. The ids accumulate as "12", then "12,15".
				List<UploadFileBean> beans = gson.fromJson(responseString, new TypeToken<List<UploadFileBean>>() {
				}.getType());
				if (attachmentIds.length() > 0) {
					attachmentIds.append(",").append(beans.get(0).getId());
				} else {
					attachmentIds.append(beans.get(0).getId());
				}
				// The next upload starts only after the previous one succeeds, so uploads run
				// strictly one after another before the final post.
				if (pendingFiles.size() > 0) {
					uploadNextFile();
				} else {
					submitHomework();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Any failed upload closes the dialog and ends the chain; the next publish clears
				// and refills pendingFiles.
				progressDialog.cancel();
				showErrorToast(responseString);
			}
		}, params);
	}

	private void submitHomework() {
		if (progressDialog != null) {
			// The upload progress dialog is replaced by one with the posting message.
			progressDialog.cancel();
		}
		progressDialog = new BXProgressDialog(this, getString(R.string.publishingZTC));
		progressDialog.show();
		RequestParams params = new RequestParams();
		params.put("title", nameEdit.getText());
		params.put("subjectId", selectedSubject.subjectId);
		params.put("content", contentEdit.getText());
		params.put("attachment", attachmentIds.toString());
		params.put("submitRequired", (submitCheck.isChecked() ? Constants.HomeworkType.typeOne
				: Constants.HomeworkType.typeZero));
		// An empty finish time is sent as "0". The standard falls back to the label text when none
		// was picked, and isToAll is "1" exactly when no recipients were chosen.
		params.put("suggestTime", TextUtils.isEmpty(finishTimeEdit.getText()) ? "0" : (Object) finishTimeEdit.getText());
		params.put("standard", (homeworkStandard == null ? standardText.getText() : homeworkStandard.getName()));
		params.put("toUserIds", toUserIds.toString());
		params.put("type", "0");
		params.put("isToAll", TextUtils.isEmpty(toUserIds) ? "1" : "0");
		AsyncHttpHelper.postHomeworks(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				progressDialog.cancel();
				// The success toast is shown before the response is parsed; if parsing fails, the
				// screen stays open with the dialog closed.
				showToast(R.string.publishSucc);
				try {
					JSONObject json = new JSONObject(responseString);
					String homeworkId = json.getString("homeworkId");

					// Result 512 is returned to the caller. The evaluation screen opens only when
					// submission is not required and direct evaluation is checked, and it receives
					// the new homeworkId.
					if (submitCheck.isChecked()) {
						setResult(512);
						finish();
					} else {
						if (directEvaluateCheck.isChecked()) {
							Intent intent = new Intent(context, HomeworkEvaluateOffLineActivity.class);
							intent.putExtra("bean", clazzBean);
							intent.putExtra("homeworkId", homeworkId);
							intent.putExtra("afterPublishSuccess", true);
							startActivity(intent);
							finish();
						} else {
							setResult(512);
							finish();
						}
					}
				} catch (JSONException e) {
					LogUtils.debug(TAG, Log.getStackTraceString(e));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				progressDialog.cancel();
				showErrorToast(responseString);
			}
		}, params, clazzBean.getClazzId());
	}

	/**
	 * Each child screen answers with its own result code, and onActivityResult checks it together
	 * with the request code.
	 */
	private static final int requestUser = 915;
	private static final int requestUserResult = 916;

	private void openStudentSelect() {
		Intent intent = new Intent(this, HomeworkUserActivity.class);
		intent.putExtra("bean", clazzBean);
		intent.putExtra("toUserIds", toUserIds);
		intent.putExtra("roleInClazz", "4");
		startActivityForResult(intent, requestUser);
	}

	private SubjectData selectedSubject;
	private static final int requestSubject = 913;
	private static final int requestSubjectResult = 914;

	private void openSubjectSelect() {
		Intent intent = new Intent(this, HomeworkSubjectActivity.class);
		intent.putExtra("bean", clazzBean);
		// The current subject, which is null before the first pick, is passed along with the
		// class.
		intent.putExtra("select_subject", selectedSubject);
		startActivityForResult(intent, requestSubject);
	}

	private void toggleAdvancedSetting() {
		// When expanding, the scroll to the bottom is posted so it runs after the container
		// becomes visible. The direct-evaluate row is hidden whatever submitCheck says, and
		// collapsing does not show it again.
		if (!advancedExpanded) {
			advancedArrow.setImageResource(R.drawable.homework_up_arrow);
			advancedContainer.setVisibility(View.VISIBLE);
			handler.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
			submitDivider.setVisibility(View.GONE);
			directEvaluateLayout.setVisibility(View.GONE);
			advancedExpanded = true;
		} else {
			advancedArrow.setImageResource(R.drawable.homework_down_arrow);
			advancedContainer.setVisibility(View.GONE);
			advancedExpanded = false;
		}
	}

	private HomeworkStandard homeworkStandard;
	private static final int requestStandard = 911;
	private static final int requestStandardResult = 912;

	private void openStandardSelect() {
		Intent intent = new Intent(this, HomeworkStandardActivity.class);
		intent.putExtra("bean", clazzBean);
		// Passes the label text as it currently reads, which is either the chosen standard's name
		// or the layout's initial text.
		intent.putExtra("standard", standardText.getText());
		startActivityForResult(intent, requestStandard);
	}
}
