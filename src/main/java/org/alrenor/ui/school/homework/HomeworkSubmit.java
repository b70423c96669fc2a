/*
 * Lets a user reply to a homework item with text plus at most nine attachments taken from the
 * camera, a file picker, an image gallery or an audio recording. Picked paths go into the
 * inherited pictures and otherFiles lists, and refreshAttachments rebuilds attachPaths from them
 * and rebinds both adapters. On confirm, checkAndSubmit uploads each attachment on a background
 * thread and joins the returned URLs with semicolons. It then posts message 2, so the handler
 * calls submitHomework on the UI thread. That method sends the text and URLs and, on success,
 * finishes with result code 20.
 */
package org.alrenor.ui.school.homework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.NoScrollListAdapter;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkSubmit extends RecordActivty implements View.OnClickListener {
	private TextView titleView;
	private EditText contentEdit;
	NoScrollGridView attachmentGrid;
	/**
	 * Set just before the capture intent starts and read again when its result arrives, so the
	 * captured image can be passed on to the preview screen.
	 */
	private Uri cameraImageUri;// 拍照储存uri
	private final int previewRequestCode4 = 4;
	private final int cameraRequestCode1 = 1;
	String homeworkId, content;
	GridAdapter gridAdapter2;
	/**
	 * Semicolon-separated upload URLs read by submitHomework; each upload pass replaces it with a
	 * fresh builder, so a second attempt does not append to the URLs of the first.
	 */
	private StringBuilder uploadedUrls = new StringBuilder();
	/**
	 * Left as empty strings unless the logged-in user's role is 3, in which case submitHomework
	 * fills both before the request.
	 */
	String childUserId = "", userName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_submit);
		recordController = new RecordController(this);
		initViews();
	}

	private void initViews() {
		// Caps any file selection at nine; before each picker opens, the attachment buttons narrow
		// this to the remaining free slots, and finish resets it.
		BXFileManager.getInstance().setLimits(9, 0L);
		homeworkId = getIntent().getStringExtra("homeworkId");
		titleView = (TextView) findViewById(R.id.title);
		TextView right_cancel = (TextView) findViewById(R.id.right_cancel);
		right_cancel.setOnClickListener(this);
		right_cancel.setVisibility(View.VISIBLE);
		right_cancel.setText(getString(R.string.sure));
		contentEdit = (EditText) findViewById(R.id.homework_content);
		attachmentGrid = (NoScrollGridView) findViewById(R.id.grid);
		titleView.setText(R.string.reply);
		attachmentGrid = (NoScrollGridView) findViewById(R.id.grid);
		attachmentGrid.setOnItemClickListener(pictureClickListener);
		listView = (NoScrollListView) findViewById(R.id.listview_noscroll);
		listView.setOnItemClickListener(otherFileClickListener);
		initRecordViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cancel: {
			checkAndSubmit();
			break;
		}
		case R.id.goback: {
			finish();
			break;
		}
		case R.id.att_camera: {
			if (attachPaths.size() >= 9) {
				Toast.makeText(
						this,
						String.format(getString(R.string.homework_att_size), 9),
						Toast.LENGTH_LONG).show();
				break;
			}
			// The camera app writes the photo to this URI, so it has to be created before the
			// intent is sent and kept for onActivityResult.
			cameraImageUri = CameraUtils.createCameraImageUri();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			startActivityForResult(intent, cameraRequestCode1);
			break;
		}
		case R.id.att_file: {
			if (attachPaths.size() >= 9) {
				Toast.makeText(
						this,
						String.format(getString(R.string.homework_att_size), 9),
						Toast.LENGTH_LONG).show();
				break;
			}
			// Limits the picker to the free slots: with 6 attachments present, 9 - 6 = 3 more
			// files can be chosen.
			BXFileManager.getInstance().setLimits(9 - attachPaths.size(), 0L);
			Intent intent = new Intent(this, LocaleFileMain.class);
			startActivityForResult(intent, 10);
			break;
		}
		case R.id.att_img: {
			if (attachPaths.size() >= 9) {
				Toast.makeText(
						this,
						String.format(getString(R.string.homework_att_size), 9),
						Toast.LENGTH_LONG).show();
				break;
			}
			BXFileManager.getInstance().setLimits(9 - attachPaths.size(), 0L);
			Intent intent = new Intent(this, LocaleFileGallery.class);
			startActivityForResult(intent, 10);
			break;
		}
		// This branch only warns at the limit; it starts nothing itself, and a finished recording
		// arrives through onAudioRecorded.
		case R.id.record:
			if (attachPaths.size() >= 9) {
				Toast.makeText(
					this,
					String.format(getString(R.string.homework_att_size), 9),
					Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.verbose(HomeworkSubmit.class.getSimpleName(), "requestCode=="
				+ requestCode + " resultCode==" + resultCode);
		// Both pickers use request code 10 and report success with result code 2; the chosen files
		// are read back from the shared BXFileManager selection.
		if (requestCode == 10 && 2 == resultCode) {
			List<BXFile> files = BXFileManager.getInstance().getSelectedFiles();
			for (BXFile bxFile : files) {
				// A null entry ends the loop, so any files listed after it are skipped.
				if (bxFile == null) {
					break;
				}
				// Images go to the grid list and everything else to the file list, which decides
				// where each one is shown.
				if (isImageFile(bxFile.getFilePath())) {
					pictures.add(bxFile.getFilePath());
				} else {
					otherFiles.add(bxFile.getFilePath());
				}
			}
			// Clearing the shared selection keeps these files from being added again by the next
			// picker result.
			BXFileManager.getInstance().clearSelected();
			refreshAttachments();
		} else if (cameraRequestCode1 == requestCode
				&& -1 == resultCode) {
			Intent cameraIntent = new Intent(this,
					PictureSendPreview.class);
			cameraIntent.setData(cameraImageUri);
			startActivityForResult(cameraIntent, previewRequestCode4);
		} else if (requestCode == previewRequestCode4 && -1 == resultCode) {
			// The preview returns the final path in the filePath extra; an empty path adds
			// nothing, but the views are still rebuilt.
			String filePath = data.getStringExtra("filePath");
			if (!TextUtils.isEmpty(filePath)) {
				pictures.add(filePath);
			}
			refreshAttachments();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Undoes the limits this screen set, so later pickers are not held to them.
		BXFileManager.getInstance().resetLimits();
	}

	@Override
	public void refreshAttachments() {
		// attachPaths is rebuilt from scratch, pictures first and then other files, so the upload
		// order follows that order and the nine-item checks count both kinds.
		attachPaths.clear();
		for (String pic : pictures) {
			attachPaths.add(pic);
		}
		for (String other : otherFiles) {
			attachPaths.add(other);
		}

		// Each refresh creates new adapters rather than updating the old ones.
		gridAdapter2 = new GridAdapter(this, pictures);
		attachmentGrid.setAdapter(gridAdapter2);
		listAdapter = new NoScrollListAdapter(this, otherFiles);
		listView.setAdapter(listAdapter);
	}

	/**
	 * 提交作业
	 */
	private void submitHomework() {
		// For role 3 the request also carries the user's name and child user id; for every other
		// role both are sent as empty strings.
		if (mApp.userInfo.getData().getBxc_user().getRole() == 3) {
			userName = mApp.userInfo.getData().getBxc_user().getName();
			childUserId = mApp.userInfo.getData().getBxc_user().getChildUserId();
		}
		progressDialog = new BXProgressDialog(this,
				getString(R.string.homework_submiting));
		totalBytes = getTotalBytes();
		progressDialog.show();
		// The network call blocks, so it runs off the UI thread and reports back through
		// runOnUiThread or the handler.
		mApp.runOnBackground(new Runnable() {

			@Override
			public void run() {
				String result = mApp.getControllerNet().commitDoneHomework(
						HomeworkSubmit.this, homeworkId, content,
						uploadedUrls.toString(),childUserId,userName);

				try {
					final JSONObject jso_result = new JSONObject(result);
					if (jso_result.has("status")
							&& jso_result.getBoolean("status")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.cancel();
								// Result code 20 marks a successful submission for the calling
								// screen.
								setResult(20);
								finish();
							}
						});

					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.cancel();
							}
						});

						ErrorMessageManager.handleErrorWithDialog(
								HomeworkSubmit.this, jso_result);
					}
				} catch (JSONException e) {
					LogUtils.debug(HomeworkSubmit.class.getSimpleName(),
							Log.getStackTraceString(e));
					// An unparsable reply sends -2; the handler has no case for it, so its only
					// effect is to close the progress dialog.
					handler.sendEmptyMessage(-2);
				}
			}
		});

	}

	private void checkAndSubmit() {
		content = contentEdit.getText().toString();
		// Neither text nor attachments means there is nothing to send; text alone skips the upload
		// step and submits directly.
		if (TextUtils.isEmpty(content) && attachPaths.size() == 0) {
			createDialog(this, getString(R.string.homework_pubish_content_null))
					.show();
		} else if (attachPaths.size() == 0) {
			submitHomework();
		} else {
			progressDialog = new BXProgressDialog(this,
					getString(R.string.tip_getting_data));
			progressDialog.show();
			mApp.runOnBackground(new Runnable() {
				@Override
				public void run() {
					try {
						int size = attachPaths.size();
						uploadedUrls = new StringBuilder();
						for (int i = 0; i < size; i++) {
							String filePath = attachPaths.get(i);
							String result = mApp
									.getControllerNet()
									.uploadToFileServer(getApplicationContext(),
											filePath,
											"homework");
							JSONObject jso = new JSONObject(result);
							// The first failed upload stops the loop, and the URLs gathered so far
							// are not sent.
							if (!jso.getBoolean("status")) {
								handler.sendEmptyMessage(-2);
								ErrorMessageManager.handleErrorWithDialog(
										HomeworkSubmit.this, jso);
								return;
							}
							// Each upload reply carries its URL at data[0].url; three files give
							// "u1;u2;u3", with no separator after the last.
							uploadedUrls.append(jso.getJSONArray("data")
									.getJSONObject(0).getString("url"));
							if (i != size - 1) {
								uploadedUrls.append(";");
							}
						}
						// Message 2 makes the handler, on the UI thread, start submitHomework with
						// the joined URLs.
						handler.sendEmptyMessage(2);
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-2);
					}
				}
			});

		}
	}

	/**
	 * Whatever the message, it first cancels progressDialog; 0 finishes with result 20, and 2 goes
	 * on to submitHomework.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			switch (msg.what) {
			case 0:
				setResult(20);
				finish();
				break;
			case 2:
				submitHomework();
				break;
			}
		}
	};

	/**
	 * Recordings count as other files, so they appear in the list rather than the grid.
	 */
	@Override
	public void onAudioRecorded(BXFile data) {
		otherFiles.add(data.getFilePath());
		refreshAttachments();
	}

}
