/*
 * Screen for composing and publishing a homework item: content text, subject, minutes needed,
 * deadline, evaluation point, an optional answer, and attachments (pictures, other files and
 * recordings). Pickers are opened with startActivityForResult, and their results come back through
 * onActivityResult into view text, view tags and fields. On submit, checkAndSubmit validates the
 * form and uploads attachment files on a background executor, collecting their URLs. The handler
 * then calls uploadHomework, which posts the form and closes the screen on success. Subject and
 * evaluation choices are saved in global preferences per user and circle and restored when the
 * screen opens.
 */
package org.alrenor.ui.school.homework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.HomeworkController;
import org.alrenor.database.BxPreferences;
import org.alrenor.model.QzCourseBean;
import org.alrenor.ui.account.SelectItem;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.wheelview.DatePickWheelDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.NoScrollListAdapter;
import org.alrenor.ui.school.homework.model.EvaluationIdModel;
import org.alrenor.ui.school.homework.model.HomeworkPublishAnswerModel;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.TimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkPublish extends RecordActivty implements OnClickListener {
	private String logTag = HomeworkPublish.class.getSimpleName();
	/**
	 * Request code for the photo preview screen that opens after the camera returns.
	 */
	private final int pictureRequestCode = 4;
	private final int cameraRequestCode = 1;
	/**
	 * Handler message meaning all attachment uploads finished; the handler reacts by calling
	 * uploadHomework.
	 */
	final int successCode = 2;
	/**
	 * Result code given to the caller after a successful publish, and also the code expected back
	 * from the answer screen (request 25).
	 */
	private final int okResultCode = 20;
	private EditText contentEdit;// 内容
	private TextView titleView;
	private TextView subjectView;// 科目
	private TextView endTimeView;// 截止时间

	private EditText minuteEdit;// 耗时
	private TextView evaluationView;// 评分点
	private TextView answerView;// 答题

	private Uri photoUri;

	private BxApplication bxApp;

	/**
	 * Null until the first successful course load; chooseSubject then reuses it instead of
	 * reloading.
	 */
	List<QzCourseBean> courses;
	/**
	 * Comes from the answer screen; its files are uploaded into fileUrls, its content becomes
	 * answerContent and its show time is sent with the form.
	 */
	HomeworkPublishAnswerModel answerModel;

	String circleId;
	String subjectId;
	String content;
	String minute;

	/**
	 * Deadline in milliseconds, parsed from the end time text at submit.
	 */
	long endTime;

	String evaluationId;
	String answerContent;
	List<EvaluationIdModel> evaluations;
	/**
	 * Built in the same order as evaluations, so one picker position indexes both.
	 */
	String[] evaluationNames;
	/**
	 * Kept in a field so the positive button listener can read the selected calendar back from it.
	 */
	private DatePickWheelDialog datePickDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_publish2);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		bxApp = BxApplication.getInstance();
		recordController = new RecordController(this);
		initViews();
	}

	private void initViews() {
		// The same singleton limit is narrowed before each picker launch and reset in finish.
		BXFileManager.getInstance().setLimits(9, 0L);// 限制文件的个数以及多文件大小的总和

		titleView = (TextView) findViewById(R.id.title);
		subjectView = (TextView) findViewById(R.id.tv_subject);
		endTimeView = (TextView) findViewById(R.id.tv_end_time);
		evaluationView = (TextView) findViewById(R.id.tv_evaluation);
		answerView = (TextView)findViewById(R.id.tv_answer);
		
		titleView.setText(R.string.homework_publish);
		TextView right_cancel = (TextView) findViewById(R.id.right_cancel);
		right_cancel.setOnClickListener(this);
		right_cancel.setVisibility(View.VISIBLE);
		right_cancel.setText(getString(R.string.sure));

		contentEdit = (EditText) findViewById(R.id.edt_content);// 内容
		minuteEdit = (EditText) findViewById(R.id.edt_minute);

		// 图片
		gridView = (NoScrollGridView) findViewById(R.id.grid);
		gridView.setOnItemClickListener(pictureClickListener);
		// 文件
		listView = (NoScrollListView) findViewById(R.id.listview_noscroll);
		listView.setOnItemClickListener(otherFileClickListener);

		// 时间:就设置成：当前时间 +1天的8:00
		Calendar cal = Calendar.getInstance();
		// Seconds are left as they are, but the minute format hides them. For example, opening at
		// 14:25 shows 08:00 of the next day. Only the text is set; endTime is parsed from it at
		// submit.
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MINUTE, 0);
		cal.add(Calendar.DATE, 1);
		endTimeView.setText(TimeUtils.formatDateMinute(cal.getTime().getTime()));

		// 读取保存的界面信息
		String subject = loadPref(subjectKey);
		String subject_tag = loadPref(subjectTagKey);
		String evaluation = loadPref(evaluationKey);
		String evaluation_tag = loadPref(evaluationTagKey);
		// A saved choice is restored only when both the name and the id tag exist, because
		// checkAndSubmit reads the tag.
		if (!TextUtils.isEmpty(subject) && !TextUtils.isEmpty(subject_tag)) {
			subjectView.setText(subject);
			subjectView.setTag(subject_tag);
		}
		if (!TextUtils.isEmpty(evaluation) && !TextUtils.isEmpty(evaluation_tag)) {
			evaluationView.setText(evaluation);
			evaluationView.setTag(evaluation_tag);
		}

		initRecordViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.right_cancel:
				checkAndSubmit();
				break;
			case R.id.goback:
				finish();
				break;
			case R.id.att_camera:
				// attachPaths holds pictures plus other files, so the cap of 9 covers every
				// attachment kind together.
				if (attachPaths.size() >= 9) {
					Toast.makeText(HomeworkPublish.this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
					return;
				}
				photoUri = CameraUtils.createCameraImageUri();
				Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent1.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(intent1, cameraRequestCode);
				break;
			case R.id.att_record:
				if (attachPaths.size() >= 9) {
					Toast.makeText(HomeworkPublish.this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.att_file:// 选择文件
				if (attachPaths.size() >= 9) {
					Toast.makeText(HomeworkPublish.this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
					return;
				}
				// Lets the picker allow only the remaining slots; for example, with 6 attached it
				// allows 3.
				BXFileManager.getInstance().setLimits(9-attachPaths.size(), 0L);// 总数上限为9个
				Intent intent2 = new Intent(this, LocaleFileMain.class);
				// Request code 10 is shared with the subject picker; resultCode 2 marks a file
				// selection and 15 marks a subject choice.
				startActivityForResult(intent2, 10);

				break;
			case R.id.att_img: // 图片
				if (attachPaths.size() >= 9) {
					Toast.makeText(HomeworkPublish.this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
					return;
				}
				BXFileManager.getInstance().setLimits(9-attachPaths.size(), 0L);// 总数上限为9个
				Intent intent = new Intent(this, LocaleFileGallery.class);
				startActivityForResult(intent, 10);
				break;
			case R.id.llo_subject:
				chooseSubject();
				break;
			case R.id.llo_answer:
				Intent i = new Intent(this, HomeworkPublishAnswer.class);
				// Passes the earlier answer back so the answer screen can show it again.
				if(answerModel != null){
					i.putExtra("answer", answerModel);
				}
				startActivityForResult(i, 25);
				break;
			case R.id.llo_mark:
				loadEvaluationsAndPick();
				break;
			case R.id.llo_end_time:
				datePickDialog = new DatePickWheelDialog.Builder(this).setPositiveButton("确定", new OnClickListener() {
					public void onClick(View v) {
						Calendar c = datePickDialog.getSelectedCalendar();
						endTimeView.setText(TimeUtils.formatDateMinute(c.getTime().getTime()));
						datePickDialog.dismiss();
					}
				}).setTitle("请选择日期").setNegativeButton("取消", null).create();
				datePickDialog.show();
				break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.verbose(HomeworkPublish.class.getSimpleName(), "requestCode==" + requestCode + " resultCode==" + resultCode);
		// Resets the answer hint on every returned result, whatever the request.
		answerView.setHint(getString(R.string.pleaseAdd));
		// 文件选择返回时,requestCode==10,resultCode==2
		if (10 == requestCode && 2 == resultCode) {
			// Each selected file goes into pictures or otherFiles by isImageFile. The loop stops
			// at the first null entry, so later files in the selection are skipped.
			List<BXFile> files = BXFileManager.getInstance().getSelectedFiles();
			// 分类处理,编辑后放入对应的list
			for (BXFile bxFile : files) {
				if (bxFile == null) break;
				// 是图片
				if (isImageFile(bxFile.getFilePath())) {
					pictures.add(bxFile.getFilePath());
				} else { // 不是图片
					otherFiles.add(bxFile.getFilePath());
				}
			}
			// Clears the shared selection so the next picker launch starts empty.
			BXFileManager.getInstance().clearSelected();// 将文件缓存的状态清除
			refreshAttachments();
			return;
		}

		// 拍照后跳到预览界面
		if (cameraRequestCode == requestCode && Activity.RESULT_OK == resultCode) {
			// photoUri was set just before the camera launch; the preview screen sends back the
			// final path as "filePath".
			Intent intent = new Intent(this, PictureSendPreview.class);
			intent.setData(photoUri);
			startActivityForResult(intent, pictureRequestCode);
		} else if (requestCode == pictureRequestCode && Activity.RESULT_OK == resultCode) { // 点击了预览界面中的发送按钮
			String filePath = data.getStringExtra("filePath");
			if (!TextUtils.isEmpty(filePath)) { // 照片存在
				pictures.add(filePath);
			}
			refreshAttachments();

		} else if (10 == requestCode && 15 == resultCode) {
			// pos indexes courses in the order showSubjectPicker listed them; 0 is used when the
			// extra is missing. The name and id are saved so the choice is restored next time.
			int pos = data.getIntExtra("pos", 0);
			String value = courses.get(pos).getCourseName();
			String tag = String.valueOf(courses.get(pos).getCourseId());
			subjectView.setText(value);
			subjectView.setTag(tag);
			savePref(subjectKey, value);
			savePref(subjectTagKey, tag);
		} else if (11 == requestCode && 15 == resultCode) {
			int pos = data.getIntExtra("pos", 0);
			String value = evaluationNames[pos];
			// The evaluation id is stored as the tag; checkAndSubmit sends it as evaluationId.
			String tag = String.valueOf(evaluations.get(pos).getEvaluationId());
			evaluationView.setText(value);
			evaluationView.setTag(tag);
			savePref(evaluationKey, value);
			savePref(evaluationTagKey, tag);
		} else if (25 == requestCode && okResultCode == resultCode){
			answerModel = (HomeworkPublishAnswerModel) data.getSerializableExtra("answer");
			answerView.setText(getString(R.string.homework_add));
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Resets the shared limits after this screen, so later users of the file manager are not
		// left with this screen's cap.
		BXFileManager.getInstance().resetLimits();
	}

	@Override
	public void refreshAttachments() {
		// attachPaths is rebuilt with pictures first and then other files; the teacher upload loop
		// follows this order. New adapters are made on each refresh.
		attachPaths.clear();
		for (String pic : pictures) {
			attachPaths.add(pic);
		}

		for (String other : otherFiles) {
			attachPaths.add(other);
		}

		gridAdapter = new GridAdapter(this, pictures);
		gridView.setAdapter(gridAdapter);

		listAdapter = new NoScrollListAdapter(this, otherFiles);
		listView.setAdapter(listAdapter);
	}

	// 接收到录音文件
	@Override
	public void onAudioRecorded(BXFile data) {
		otherFiles.add(data.getFilePath());
		refreshAttachments();// 刷新附件的显示
	}

	/**
	 * Created with no Looper, so it runs on the main thread that constructs the activity. Every
	 * message closes progressDialog first. Then 0 opens the subject picker, 2 posts the form and 3
	 * opens the evaluation picker. Any other code, such as -1 or -2, only closes the dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			switch (msg.what) {
				case 0:
					showSubjectPicker();
					break;
				case 2:
					uploadHomework();
					break;
				case 3:
					if (evaluations != null && evaluations.size() > 0) {
						showEvaluationPicker();
					}
					break;
			}
		};

	};

	private void showSubjectPicker() {
		//判断列表是否为空 
		if(courses != null && courses.size() != 0){
			String[] cours = new String[courses.size()];
			for (int i = 0; i < courses.size(); i++) {
				cours[i] = courses.get(i).getCourseName();
			}
			Intent i = new Intent(HomeworkPublish.this, SelectItem.class);
			i.putExtra("datas", cours);
			startActivityForResult(i, 10);
		}else{
			showToast("没有学科！");
		}
	}

	private void showEvaluationPicker() {
		evaluationNames = new String[evaluations.size()];
		for (int i = 0; i < evaluations.size(); i++) {
			evaluationNames[i] = evaluations.get(i).getName();
		}
		Intent i = new Intent(HomeworkPublish.this, SelectItem.class);
		i.putExtra("datas", evaluationNames);
		startActivityForResult(i, 11);
	}

	private void uploadHomework() {
		// Opens a new dialog for the post; the upload dialog was already cancelled by the handler.
		progressDialog = new BXProgressDialog(this, getString(R.string.homework_publishing), 100);
		progressDialog.show();
		bxApp.runOnTaskExecutor(new Runnable() {
			public void run() {

				// Empty content is replaced by a fixed string, so attachment-only homework still
				// has text. The URL lists are ";"-joined, and the show time is an empty string
				// when there is no answer.
				String result = bxApp.getControllerNet().releaseHomework(HomeworkPublish.this,
						circleId,
						subjectId,
						TextUtils.isEmpty(content) ? getString(R.string.homework_add_att) : content,
						picUrls.toString(),
						minute,
						String.valueOf(endTime),
						evaluationId,
						answerContent,
						fileUrls.toString(),//附件地址
						answerModel == null ? "" : String.valueOf(answerModel.getAnswerShowTime()));
				
				// The dialog closes before the reply is parsed, whatever the outcome.
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.cancel();
					}
				});

				// A reply that cannot be parsed is only logged, and the screen stays open.
				try {
					JSONObject jso_result = new JSONObject(result);
					if (jso_result.has("status") && jso_result.getBoolean("status")) {
						runOnUiThread(new Runnable() {
							public void run() {
								showToast(getString(R.string.homework_publish_ok));
								// Reports success to the opener before closing.
								setResult(okResultCode);
								finish();
							}
						});
					} else {
						ErrorMessageManager.handleErrorWithDialog(HomeworkPublish.this,jso_result);
					}
				} catch (Exception e) {
					LogUtils4Exception.logException(HomeworkPublish.class.getSimpleName(), e);
				}

			}
		});
	}

	/**
	 * picUrls collects the uploaded attachment URLs and fileUrls the answer file URLs; both are
	 * replaced at the start of every submit.
	 */
	StringBuilder picUrls = new StringBuilder();
	StringBuilder fileUrls = new StringBuilder();

	/**
	 * Each check in turn (subject, content or attachments, minutes, deadline, evaluation) shows a
	 * dialog and stops if it fails. Only a fully valid form reaches the upload.
	 */
	private void checkAndSubmit() {
		//每次提交清空地址
		picUrls = new StringBuilder();
		fileUrls = new StringBuilder();
		//circleId
		circleId =  QzManager.getInstance().getCurrentQz().getCircleId();
		//学科
		if (subjectView.getTag() == null) { //为空，则不允许发布
			createDialog(this, getString(R.string.homework_search_subject_not_null)).show();
		} else {
			subjectId = subjectView.getTag().toString();
			//内容
			content = contentEdit.getText().toString();
			if(TextUtils.isEmpty(content) && attachPaths.size()==0){//内容附件为空,也不允许提交
				createDialog(this, getString(R.string.homework_pubish_content_null)).show();
				return;
			}
			// 耗时
			minute = minuteEdit.getText().toString();
			if (TextUtils.isEmpty(minute)) {
				createDialog(this, String.format(getString(R.string.xx_not_null), getString(R.string.homework_minute))).show();
				return;
			}
			// 截止时间
			endTime = TimeUtils.parseTime(endTimeView.getText().toString(), "yyyy-MM-dd HH:mm");
			if (TextUtils.isEmpty(endTimeView.getText().toString())) {
				createDialog(this, String.format(getString(R.string.xx_not_null), getString(R.string.homework_end_time))).show();
				return;
			}
			// 评分点
			if (evaluationView.getTag() == null) {
				createDialog(this, String.format(getString(R.string.xx_not_null), getString(R.string.homework_mark_point))).show();
				return;
			}

			evaluationId = evaluationView.getTag().toString();
			
			// answerContent is set only here, so it keeps its earlier value (null at first) when
			// the answer has no content.
			if(answerModel != null && answerModel.getContent() != null){ //答案不为空
				answerContent = answerModel.getContent();
			}
			//判断附件是否为空(老师发布的附件，以及学生发布的答案附件)
			if(attachPaths.size() == 0 && (answerModel == null || answerModel.getFiles() == null || answerModel.getFiles().length == 0) ){
				uploadHomework();
				return;
			}
			
			progressDialog = new BXProgressDialog(this, getString(R.string.homework_publishing));
			progressDialog.show();
			// Answer files are uploaded first into fileUrls, then attachPaths into picUrls. Each
			// URL comes from data[0].url. If any upload fails, message -2 closes the dialog, the
			// error is shown and publishing stops. A JSONException sends -1.
			mApp.runOnTaskExecutor(new Runnable() {
				public void run() {
					try {
						//学生答案附件
						if(answerModel != null && answerModel.getFiles() != null){//答案的附件不为空，则进行循环上传
							String[] file_answer = answerModel.getFiles();
							int size = file_answer.length;
							for (int i = 0; i < size; i++) {
								String filePath = file_answer[i];
								String result = mApp.getControllerNet().uploadToFileServer(getApplicationContext(), filePath, "homework");
								JSONObject jso = new JSONObject(result);
								if (jso.getBoolean("status")) {
									fileUrls.append(jso.getJSONArray("data").getJSONObject(0).getString("url"));
									// The separator goes only between items, so three uploads give
									// "u1;u2;u3".
									if (!TextUtils.isEmpty(fileUrls) && i != size - 1) {
										fileUrls.append(";");
									}
								} else {
									handler.sendEmptyMessage(-2);
									ErrorMessageManager.handleErrorWithDialog(HomeworkPublish.this,jso);
									return;
								}
							}
						}
						//老师的附件
						int size = attachPaths.size();
						picUrls = new StringBuilder();
						for (int i = 0; i < size; i++) {
							String filePath = attachPaths.get(i);
							String result = mApp.getControllerNet().uploadToFileServer(getApplicationContext(), filePath, "homework");
							JSONObject jso = new JSONObject(result);
							if (jso.getBoolean("status")) {
								picUrls.append(jso.getJSONArray("data").getJSONObject(0).getString("url"));
								if (!TextUtils.isEmpty(picUrls) && i != size - 1) {
									picUrls.append(";");
								}
							} else {
								handler.sendEmptyMessage(-2);
								ErrorMessageManager.handleErrorWithDialog(HomeworkPublish.this,jso);
								return;
							}
						}
						// Both loops finished, so the handler posts the form with the collected
						// URLs.
						handler.sendEmptyMessage(successCode);
					} catch (JSONException e) {
						handler.sendEmptyMessage(-1);
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void loadEvaluationsAndPick() {
		// size() >= 0 holds for any list, so a loaded list, even an empty one, is reused without
		// reloading.
		if (evaluations != null && evaluations.size() >= 0) {
			showEvaluationPicker();
		} else {
			progressDialog = new BXProgressDialog(this, getString(R.string.homework_publishing));
			progressDialog.show();
			bxApp.runOnTaskExecutor(new Runnable() {
				public void run() {
					// The result stays cached in evaluations. A null result sends -1, which only
					// closes the dialog, so the next tap loads again.
					evaluations = HomeworkController.loadEvaluationIds(HomeworkPublish.this, mApp);
					if (evaluations != null) {
						handler.sendEmptyMessage(3);
					} else {
						handler.sendEmptyMessage(-1);
					}
				}
			});
		}
	}

	/**
	 * Keys join the user id, the circle id and a suffix, so saved choices are kept apart per user
	 * and circle. They are computed when the activity is constructed.
	 */
	String subjectKey = BxApplication.getInstance().getDecryptedUserId()
			+ QzManager.getInstance().getCurrentQz().getCircleId() + "subject";
	String evaluationKey = BxApplication.getInstance().getDecryptedUserId()
			+ QzManager.getInstance().getCurrentQz().getCircleId() + "evaluation";
	String subjectTagKey = BxApplication.getInstance().getDecryptedUserId()
			+ QzManager.getInstance().getCurrentQz().getCircleId() + "subject_tag";
	String evaluationTagKey = BxApplication.getInstance().getDecryptedUserId()
			+ QzManager.getInstance().getCurrentQz().getCircleId() + "evaluation_tag";

	// 保存界面信息
	private void savePref(String key, String value) {
		BxPreferences.putGlobalString(this, key, value);

	}

	// 读取操作
	private String loadPref(String key) {
		return BxPreferences.getGlobalString(this, key);
	}

	public void chooseSubject() {
		// A non-null course list is always reused; since courses stays null after a failed load,
		// the next tap retries.
		if (courses != null && courses.size() >= 0) {
			showSubjectPicker();
		} else {
			progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
			progressDialog.show();

			mApp.runOnTaskExecutor(new Runnable() {
				public void run() {
					String result = mApp.getControllerNet().getCircleCourses(mApp.getBaseContext(),
							QzManager.getInstance().getCurrentQz().getCircleId());

					try {
						JSONObject result_jso = new JSONObject(result);
						if (result_jso.has("status") && result_jso.getBoolean("status")) {
							courses = JsonTools.jsonToQzCourseBean(result_jso.getString("data"));
							// Message 0 is sent on success, on failure and on exception. With no
							// usable courses, showSubjectPicker shows its toast.
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(0);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(0);
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The handler also cancels this dialog when it gets message 0.
								progressDialog.cancel();
							}
						});
					}
				}
			});
		}
	}

}
