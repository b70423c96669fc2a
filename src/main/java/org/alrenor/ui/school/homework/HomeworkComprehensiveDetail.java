/*
 * Shows the overall assessment of one homework with the list of submitted work, and lets the user
 * write or delete that assessment with attachments. loadDetail fetches the detail on a worker
 * thread, parses it into detailModel and posts message 0, so bindDetail rebuilds the header and
 * list on the UI thread. The right-hand button either deletes an existing assessment
 * (confirmDelete) or runs checkAndSubmit. checkAndSubmit uploads any attachments one by one, posts
 * message 3, and submitHomework then sends the text. A successful delete or submit posts message
 * 2, which clears the local attachments and reloads the detail. Local attachments live in the
 * inherited pictures, otherFiles and attachPaths lists, which refreshAttachments keeps in step,
 * and the shared BXFileManager picker limits set here are reset in finish.
 */
package org.alrenor.ui.school.homework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.HomeworkComprehensiveAdapter;
import org.alrenor.ui.school.homework.adapter.NoScrollListAdapter;
import org.alrenor.ui.school.homework.model.DoneHomeworkListModel;
import org.alrenor.ui.school.homework.model.HomeworkComprehensiveModel;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.MIMEUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the comprehensive assessment of a homework. It reuses the attachment lists, grid and
 * list views, and recording support of RecordActivty, and handles its own clicks and grid taps.
 */
public class HomeworkComprehensiveDetail extends RecordActivty implements View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView titleView;

	private HomeworkListModel homeworkModel;
	/**
	 * Null until the first successful load, which is why bindDetail and onClick check it before
	 * use.
	 */
	private HomeworkComprehensiveModel detailModel;
	private EditText editContent;

	/**
	 * for camera
	 */
	private Uri cameraUri;

	/**
	 * for startActivityForResult
	 */
	private final int previewRequestCode = 4;
	/**
	 * Request code for the camera. previewRequestCode follows it for the crop/preview step, and
	 * both pickers use the literal 10 and report success with result code 2.
	 */
	private final int cameraRequestCode = 1;

	/**
	 * Semicolon-joined server URLs of the uploaded attachments. checkAndSubmit's worker thread
	 * writes it and submitHomework's worker thread reads it.
	 */
	private StringBuilder fileUrls = new StringBuilder();

	ListView listView2;

	View headerView;
	RadioGroup radioGroup;
	TextView radio1Label;
	RadioButton radio1;

	BXProgressDialog progressDialog2;

	AlertDialog confirmDialog;

	/**
	 * Text captured from editContent on the UI thread in checkAndSubmit, so the submit worker
	 * reads this field and not the view.
	 */
	String content;

	/**
	 * Created as a field, so it runs on the main thread that builds the Activity. Every message
	 * first dismisses the current progress dialog. Codes -1 and -2 go to default, so they only do
	 * that dismissal.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog2 != null) {
				progressDialog2.cancel();
			}
			switch (msg.what) {
			case 0:
				bindDetail();
				break;
			case 2:
				// After a successful submit or delete, the local attachPaths and text are cleared
				// so they are not sent again, and then the detail is reloaded.
				attachPaths.clear();
				pictures.clear();
				otherFiles.clear();

				gridView.setAdapter(new GridAdapter(HomeworkComprehensiveDetail.this, pictures));
				listView.setAdapter(new NoScrollListAdapter(HomeworkComprehensiveDetail.this, otherFiles));

				editContent.setText("");

				loadDetail();
				break;
			case 3:
				submitHomework();
				break;
			default:
				break;
			}
		}
	};

	List<DoneHomeworkListModel> doneHomeworkList;

	String sampleResponse = "{\"code\":null,\"data\":{\"doneHomeworkList\":[{\"receiverName\":\"张三\",\"doneHomeworkId\":\"32d63e8f-57ac-4793-8f26-97c94f383ce6\",\"content\":\"我来答复作业\",\"correctHomework\":null,"
			+ "\"receiverId\":\"bj0000000000001\",\"crtTime\":1415085874102,\"receiverName1\":null,\"fileUrl\":\"http:\\/\\/files.example\\/download\\/homework\\/2014\\/11\\/4\\/15\\/file-ocP91SkuTBSbjhHdfuJ3lw?fname=IMG_0016.JPG\","
			+ "\"homeworkId\":\"644ea930-a1cf-4c21-af39-a1a894c3ceba\",\"receiverId1\":null}],\"isAssessment\":false,\"assessmentContent\":\"全部共有1人按时提交作业,0人未交。\"},\"status\":true,\"message\":null}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_comprehensive_detail);
		recordController = new RecordController(this);
		initViews();

		// Must come after initViews, because the request reads homeworkModel's id.
		loadDetail();
	}

	private void initViews() {
		// 附件选择上限
		BXFileManager.getInstance().setLimits(9, 0L);
		// The caller must pass the homework as the "model" extra, since every network call here
		// uses its homework id.
		homeworkModel = (HomeworkListModel) this.getIntent().getSerializableExtra("model");
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.homework_detail_btn4));
		listView2 = (ListView) findViewById(R.id.listview);
		// Inflated once with no parent and reused. bindDetail detaches and re-attaches it on each
		// load.
		headerView = LayoutInflater.from(this).inflate(R.layout.homework_comprehensive_detail_header, null);

		initRecordViews();
	}

	/**
	 * 如果是学生身份，并且老师没有改过作业，则显示输入部分和积分；<br/>
	 * 否则不显示。
	 */
	private void bindDetail() {
		// Removing first keeps repeated reloads from stacking the same header more than once.
		listView2.removeHeaderView(headerView);

		TextView right_cancel = (TextView) findViewById(R.id.right_cancel);
		right_cancel.setVisibility(View.VISIBLE);

		View bottom = findViewById(R.id.bottom);
		editContent = (EditText) headerView.findViewById(R.id.edt_content);
		radioGroup = (RadioGroup) headerView.findViewById(R.id.radioGroup1);
		radio1 = (RadioButton) headerView.findViewById(R.id.radio_1);

		radio1Label = (TextView) headerView.findViewById(R.id.tv_radio_1);
		radio1Label.setOnClickListener(this);

		gridView = (NoScrollGridView) headerView.findViewById(R.id.grid);
		listView = (NoScrollListView) headerView.findViewById(R.id.listview_noscroll);

		// When an assessment exists, the screen is read-only and the right button deletes.
		// Otherwise the fields are editable, and the button reads "sure" only if the current user
		// is this homework's teacher. For anyone else it keeps its layout text.
		if (detailModel != null && detailModel.isAssessment()) {
			// 已评价，只读
			radioGroup.setVisibility(View.GONE);
			editContent.setEnabled(false);
			bottom.setVisibility(View.GONE);
			right_cancel.setText(R.string.delete);
		} else {
			if (BxApplication.getInstance().getDecryptedUserId().equals(homeworkModel.getTeacherId())) {
				right_cancel.setText(R.string.sure);
			}
			editContent.setEnabled(true);
			radioGroup.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
			// While editing, tapping a picture removes it through onItemClick. The
			// server-attachment block below may replace this listener.
			gridView.setOnItemClickListener(HomeworkComprehensiveDetail.this);
		}

		if (detailModel != null) {
			// 状态显示
			editContent.setText(detailModel.getAssessmentContent());
		}

		// 附件列表
		if (detailModel != null && !TextUtils.isEmpty(detailModel.getFileUrl())) {
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);

			ArrayList<String> others = new ArrayList<String>();
			final ArrayList<String> pics_pre = new ArrayList<String>();
			final ArrayList<String> pics_view = new ArrayList<String>();
			// A value such as "a.jpg;b.doc" splits into two entries: the image goes to the grid
			// and the other file goes to the list.
			String[] urls = detailModel.getFileUrl().split(";");

			for (int i = 0; i < urls.length; i++) {
				if (MIMEUtils.getInstance().isImage(urls[i])) {
					String url = urls[i];
					// Only the part before "?" is kept and a suffix is added, so
					// ".../file-abc?fname=a.jpg" shows as ".../file-abc.pre" in the grid. A URL
					// without "?" is used whole.
					int query = url.indexOf("?");
					String base = query < 0 ? url : url.substring(0, query);
					String viewUrl = base + ".pre";
					pics_view.add(base + ".view");
					pics_pre.add(viewUrl);
				} else {
					others.add(urls[i]);
				}
			}

			if (pics_pre.size() > 0) {
				gridView.setAdapter(new GridAdapter(HomeworkComprehensiveDetail.this, pics_pre));
				gridView.setOnItemClickListener(pictureClickListener);
			}

			if (others.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				listView.setAdapter(new NoScrollListAdapter(HomeworkComprehensiveDetail.this, others));
				listView.setOnItemClickListener(otherFileClickListener);
			}

			// Set last, so it replaces both earlier grid listeners. A tap opens BxGallery on the
			// preview URLs at the tapped position.
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					Intent i = new Intent(HomeworkComprehensiveDetail.this, BxGallery.class);
					i.putExtra("org.boxiao.IMAGES", pics_pre);
					i.putExtra("org.boxiao.IMAGE_POSITION", pos);
					i.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
					startActivity(i);
				}
			});
		}

		// The header is added before setAdapter, which ListView required on Android versions
		// before 4.4.
		listView2.addHeaderView(headerView);

		if (detailModel != null) {
			doneHomeworkList = detailModel.getDoneHomeworkList();
		}
		// A new adapter is built on every load. doneHomeworkList keeps its previous value when
		// detailModel is null.
		listView2.setAdapter(new HomeworkComprehensiveAdapter(this, doneHomeworkList));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cancel:
			// The same test bindDetail used to label the button, so the action matches the text
			// shown.
			if (detailModel != null && detailModel.isAssessment()) {
				confirmDelete();
			} else {
				checkAndSubmit();
			}
			break;
		case R.id.goback:
			finish();
			break;
		case R.id.att_camera:
			// At most 9 attachPaths in all, counting pictures, files and recordings. This is the
			// same limit set in initViews.
			if (attachPaths.size() >= 9) {
				Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
				return;
			}
			// The camera writes to this URI. It is kept in a field because onActivityResult passes
			// it on to the preview screen.
			cameraUri = CameraUtils.createCameraImageUri();
			Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent1.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent1, cameraRequestCode);
			break;
		case R.id.att_file:
			if (attachPaths.size() >= 9) {
				Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
				return;
			}
			// The picker only gets the remaining slots. With 6 attachments already chosen, it may
			// return at most 3.
			BXFileManager.getInstance().setLimits(9 - attachPaths.size(), 0L);
			Intent intent2 = new Intent(this, LocaleFileMain.class);
			startActivityForResult(intent2, 10);
			break;
		case R.id.att_img:
			if (attachPaths.size() >= 9) {
				Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
				return;
			}
			BXFileManager.getInstance().setLimits(9 - attachPaths.size(), 0L);
			Intent intent = new Intent(this, LocaleFileGallery.class);
			startActivityForResult(intent, 10);
			break;
		case R.id.tv_radio_1:
			// The label is a separate TextView, so a tap on it toggles the radio button by hand.
			if (radio1.isChecked()) {
				radio1.setChecked(false);
			} else {
				radio1.setChecked(true);
			}
			break;
		case R.id.record:
			// Only the limit is checked here. A finished recording arrives through
			// onAudioRecorded.
			if (attachPaths.size() >= 9) {
				Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
				return;
			}
			break;
		default:
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
		// pos indexes pictures because the grid adapter is built from pictures. refreshAttachments then
		// rebuilds attachPaths and the grid.
		pictures.remove(pos);
		refreshAttachments();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.verbose(HomeworkSubmit.class.getSimpleName(), "requestCode==" + requestCode + " resultCode==" + resultCode);
		// Both pickers report a selection this way and leave it in the shared BXFileManager.
		if (10 == requestCode && 2 == resultCode) {
			List<BXFile> files = BXFileManager.getInstance().getSelectedFiles();
			for (BXFile bxFile : files) {
				// Stops at the first null entry, so any entries after it are not added.
				if (bxFile == null) {
					break;
				}
				if (isImageFile(bxFile.getFilePath())) {
					pictures.add(bxFile.getFilePath());
				} else {
					otherFiles.add(bxFile.getFilePath());
				}
			}
			// Clearing the selection keeps the next picker result from adding these files again.
			BXFileManager.getInstance().clearSelected();

			refreshAttachments();

		} else if (cameraRequestCode == requestCode && Activity.RESULT_OK == resultCode) {
			Intent intent = new Intent(this, PictureSendPreview.class);
			intent.setData(cameraUri);
			startActivityForResult(intent, previewRequestCode);
		} else if (requestCode == previewRequestCode && Activity.RESULT_OK == resultCode) {
			// The preview returns the final local path in "filePath". An empty path adds nothing,
			// but the views are still refreshed.
			String filePath = data.getStringExtra("filePath");
			if (!TextUtils.isEmpty(filePath)) {
				pictures.add(filePath);
			}
			refreshAttachments();
		}
	}

	@Override
	public void finish() {
		// The picker limits live in a shared singleton, so they are reset when this screen closes.
		// Otherwise the limits set here would carry over to other screens.
		super.finish();
		BXFileManager.getInstance().resetLimits();
	}

	@Override
	public void refreshAttachments() {
		// attachPaths is rebuilt with pictures first and then other files, which is also the
		// upload order in checkAndSubmit.
		attachPaths.clear();
		for (String pic : pictures) {
			attachPaths.add(pic);
		}
		for (String other : otherFiles) {
			attachPaths.add(other);
		}
		// Visibility is only switched on here, never off, when a list becomes empty.
		if (pictures.size() > 0) {
			gridView.setVisibility(View.VISIBLE);
		}
		if (otherFiles.size() > 0) {
			listView.setVisibility(View.VISIBLE);
		}
		gridAdapter = new GridAdapter(HomeworkComprehensiveDetail.this, pictures);
		gridView.setAdapter(gridAdapter);
		listAdapter = new NoScrollListAdapter(HomeworkComprehensiveDetail.this, otherFiles);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(otherFileClickListener);
	}

	private void loadDetail() {
		// A new dialog is assigned to progressDialog2 on every request, and the handler cancels
		// whichever dialog it holds when a message arrives.
		progressDialog2 = new BXProgressDialog(this, getString(R.string.tip_getting_data));
		progressDialog2.show();
		mApp.runOnTaskExecutor(new Runnable() {

			public void run() {
				String result = mApp.getControllerNet().getPublicAndAssessment(HomeworkComprehensiveDetail.this, homeworkModel.getHomeworkId());
				// The dialog is cancelled on the UI thread before parsing, so it closes even if
				// parsing throws.
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog2.cancel();
					}
				});
				try {
					JSONObject result_jso = new JSONObject(result);
					// Success needs status true and a non-empty "data" string. Anything else shows
					// the server error through ErrorMessageManager and leaves the old detail on
					// screen.
					if (result_jso.has("status") && result_jso.getBoolean("status")
							&& !TextUtils.isEmpty(result_jso.getString("data"))) {
						detailModel = (HomeworkComprehensiveModel) JsonTools.jsonToObj(result_jso.getString("data"), HomeworkComprehensiveModel.class);
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(-1);
						ErrorMessageManager.handleErrorWithDialog(HomeworkComprehensiveDetail.this, result_jso);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}

	private void confirmDelete() {
		// Built and shown on the UI thread. Only the positive button starts the delete request,
		// and cancel simply closes the dialog.
		confirmDialog = new AlertDialog.Builder(this).setTitle("确认").setMessage(R.string.homework_delete).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				confirmDialog.cancel();
				// 删除作业
				progressDialog2 = new BXProgressDialog(HomeworkComprehensiveDetail.this, getString(R.string.tip_getting_data));
				progressDialog2.show();
				mApp.runOnTaskExecutor(new Runnable() {

					public void run() {
						String result = mApp.getControllerNet().deleteAssessment(HomeworkComprehensiveDetail.this, homeworkModel.getHomeworkId());
						runOnUiThread(new Runnable() {
							public void run() {
								progressDialog2.cancel();
							}
						});
						try {
							JSONObject result_jso = new JSONObject(result);
							if (result_jso.has("status") && result_jso.getBoolean("status")) {
								// Message 2 clears the local attachments and text, then reloads,
								// so the screen returns to its editable state.
								handler.sendEmptyMessage(2);
							} else {
								handler.sendEmptyMessage(-1);
								ErrorMessageManager.handleErrorWithDialog(HomeworkComprehensiveDetail.this, result_jso);
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(-1);
						}
					}
				});
			}
		}).setNegativeButton(android.R.string.cancel, null).create();
		confirmDialog.show();
	}

	/**
	 * 提交作业
	 */
	private void submitHomework() {
		progressDialog2 = new BXProgressDialog(HomeworkComprehensiveDetail.this, getString(R.string.homework_submiting));
		// totalBytes is computed from the current attachments before the request starts.
		totalBytes = getTotalBytes();
		progressDialog2.show();
		mApp.runOnTaskExecutor(new Runnable() {
			public void run() {
				// submit homework
				String result = mApp.getControllerNet().writeComprehensiveAssessment(HomeworkComprehensiveDetail.this, homeworkModel.getHomeworkId(), content, fileUrls.toString(),
						String.valueOf(radio1.isChecked()));
				try {
					JSONObject jso_result = new JSONObject(result);
					if (jso_result.has("status") && jso_result.getBoolean("status")) {
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(-1);
						ErrorMessageManager.handleErrorWithDialog(HomeworkComprehensiveDetail.this, jso_result);
					}
				} catch (Exception e) {
					LogUtils4Exception.logException(HomeworkSubmit.class.getSimpleName(), e);
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}

	/**
	 * 检查完毕后提交
	 * 
	 */
	private void checkAndSubmit() {
		{
			// Read on the UI thread, because the submit worker uses the content field and not the
			// EditText.
			content = editContent.getText().toString();
			// Empty text blocks submission even when attachPaths exist.
			if (TextUtils.isEmpty(content)) {
				createDialog(HomeworkComprehensiveDetail.this, getString(R.string.homework_pubish_content_null)).show();
			} else {

				// 附件
				if (attachPaths.size() == 0) {
					// Without attachPaths the submit starts at once. With them, all files are
					// uploaded first and message 3 starts the submit.
					fileUrls = new StringBuilder();
					submitHomework();
				} else {
					progressDialog2 = new BXProgressDialog(this, getString(R.string.tip_getting_data));
					// 上传附件
					progressDialog2.show();
					mApp.runOnTaskExecutor(new Runnable() {

						public void run() {
							try {
								// The count is read once. The loop indexes attachPaths on this
								// worker thread while the UI still holds the same list.
								int size = attachPaths.size();
								// Reset on each upload run so URLs from an earlier run are not
								// sent again. Files upload one at a time in attachPaths order, and
								// three files give "u1;u2;u3" with no trailing separator.
								fileUrls = new StringBuilder();
								for (int i = 0; i < size; i++) {
									String filePath = attachPaths.get(i);
									String result = mApp.getControllerNet().uploadToFileServer(getApplicationContext(), filePath, "homework");
									JSONObject jso = new JSONObject(result);
									// A failed upload stops the loop. URLs already gathered are
									// not submitted, and -2 only dismisses the dialog.
									if (!jso.getBoolean("status")) {
										handler.sendEmptyMessage(-2);
										ErrorMessageManager.handleErrorWithDialog(HomeworkComprehensiveDetail.this, jso);
										return;
									}
									// Each upload response carries the new file's URL in
									// data[0].url.
									fileUrls.append(jso.getJSONArray("data").getJSONObject(0).getString("url"));
									if (i != size - 1) {
										fileUrls.append(";");
									}
								}
								// Message 3 makes the handler call submitHomework on the main
								// thread once every file has uploaded.
								handler.sendEmptyMessage(3);
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(-1);
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onAudioRecorded(BXFile data) {
		// Recordings count as non-image attachPaths.
		otherFiles.add(data.getFilePath());
		refreshAttachments();
	}
}
