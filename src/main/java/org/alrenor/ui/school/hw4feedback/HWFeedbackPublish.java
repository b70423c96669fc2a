/*
 * Collects a text and attachments; on publish it uploads each attachment in turn and then posts
 * the feedback with the collected ids. selectedFiles mirrors the rows in fileLayout, while
 * pendingFiles and attachmentIds hold only the progress of one publish run. The shared
 * BXFileManager carries the pick limit to the picker screens and hands picks back through its
 * transferred list. For that reason it is limited again before each picker opens and reset in
 * onDestroy. The student picker returns its comma-separated ids, which are kept in toUserIds for
 * the post.
 */
package org.alrenor.ui.school.hw4feedback;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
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
import org.alrenor.ui.school.homework2.HomeworkUserActivity;
import org.alrenor.utils.LogUtils;

/**
 * 学情反馈 发布
 * Lets a teacher (role 6 or 1) publish a learning feedback to the class space: a text, up to 9
 * pictures or files, and the students it is for (the whole class if none is picked). Needs the
 * "bean" extra; returns result 1 after publishing.
 */
public class HWFeedbackPublish extends BaseActivity implements View.OnClickListener {

	private static final String TAG = HWFeedbackPublish.class.getSimpleName();

	/**
	 * The request codes tell onActivityResult which screen answered. pickerDoneResult and
	 * requestUserResult are the result codes those screens send when the user confirms.
	 */
	private static final int requestGallery = 3;
	private static final int requestLocalFile = 6;
	private static final int pickerDoneResult = 2;
	private static final int requestUser = 915;
	private static final int requestUserResult = 916;

	private ClazzBean clazzBean;
	private BXFileManager fileManager;

	private EditText contentEdit;
	private LinearLayout fileLayout;
	private TextView studentNumText;

	private BXProgressDialog progressDialog;

	/** Files picked so far, in the order they were added. */
	private List<BXFile> selectedFiles = new ArrayList<BXFile>();
	/** Files still to upload during a publish; taken from the front one at a time. */
	private List<BXFile> pendingFiles = new ArrayList<BXFile>();
	/** Comma-separated ids of the uploaded files, sent as the attachment parameter. */
	private StringBuilder attachmentIds = new StringBuilder();
	/** Comma-separated ids of the picked students; empty means the whole class. */
	private String toUserIds = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hw_feedback_publish);
		clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
		fileManager = BXFileManager.getInstance();
		// Caps picking at 9 files from the start; the limit is narrowed again before each picker
		// opens.
		fileManager.setLimits(9, 0L);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.hw_feedback);
		contentEdit = (EditText) findViewById(R.id.content);
		fileLayout = (LinearLayout) findViewById(R.id.layout_file);
		studentNumText = (TextView) findViewById(R.id.student_num);

		findViewById(R.id.goback).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.galleryBtn).setOnClickListener(this);
		findViewById(R.id.localeFileBtn).setOnClickListener(this);
		studentNumText.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The file manager is shared, so its picker state and limits are reset on leaving.
		fileManager.clearTransferred();
		fileManager.resetLimits();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.ok:
			publish();
			break;
		case R.id.galleryBtn:
			// With 9 files already chosen, no picker opens. Otherwise the picker may add only what
			// is left, for example 5 when 4 are chosen.
			if (selectedFiles.size() >= 9) {
				showToast(R.string.maxFileCntWarn);
			} else {
				fileManager.setLimits(9 - selectedFiles.size(), 0);
				startActivityForResult(new Intent(this, LocaleFileGallery.class), requestGallery);
			}
			break;
		case R.id.localeFileBtn:
			if (selectedFiles.size() >= 9) {
				showToast(R.string.maxFileCntWarn);
			} else {
				fileManager.setLimits(9 - selectedFiles.size(), 0);
				startActivityForResult(new Intent(this, LocaleFileMain.class), requestLocalFile);
			}
			break;
		case R.id.student_num:
			Intent intent = new Intent(this, HomeworkUserActivity.class);
			intent.putExtra("bean", clazzBean);
			// Passing the current ids lets the student picker start from the earlier choice
			// instead of from nothing.
			intent.putExtra("toUserIds", toUserIds);
			intent.putExtra("roleInClazz", "4");
			startActivityForResult(intent, requestUser);
			break;
		default:
			// A file row's delete button carries its BXFile as tag.
			Object tag = v.getTag();
			// The delete button and its row carry the same BXFile tag. findViewWithTag checks each
			// row before that row's children, so it returns the row, not the button.
			if (tag instanceof BXFile) {
				selectedFiles.remove(tag);
				fileLayout.removeView(fileLayout.findViewWithTag(tag));
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestGallery == requestCode || requestLocalFile == requestCode)
				&& pickerDoneResult == resultCode) {
			// Picks are moved to the transferred list and shown as rows. The list is then cleared
			// so the next picker starts empty.
			fileManager.moveSelectedToTransferred();
			for (BXFile f : fileManager.getTransferredFiles()) {
				addFileView(f);
			}
			fileManager.clearTransferred();
		} else if (requestUser == requestCode && requestUserResult == resultCode) {
			toUserIds = data.getStringExtra("toUserIds");
			int userCount = data.getIntExtra("userCount", 0);
			// userCount only labels the choice, for example 3 shows "3人". The ids themselves are
			// sent later.
			studentNumText.setText(userCount + "人");
		}
	}

	private void addFileView(BXFile bxFile) {
		// Adding to selectedFiles here keeps the list and the rows in the same order and of the
		// same size.
		selectedFiles.add(bxFile);
		View v = LayoutInflater.from(this).inflate(R.layout.hw_feedback_publish_file_item, null);
		ImageView type = (ImageView) v.findViewById(R.id.fileType);
		// Images show a thumbnail loaded from their URI; other types get the manager's icon for
		// their MIME type.
		if (BXFile.MimeType.IMAGE.equals(bxFile.getMimeType())) {
			ImageLoader.getInstance().displayImage(bxFile.getUri(), type);
		} else {
			type.setImageResource(fileManager.getIcon(bxFile.getMimeType()));
		}
		((TextView) v.findViewById(R.id.fileName)).setText(bxFile.getFileName());
		View delete = v.findViewById(R.id.delete);
		delete.setTag(bxFile);
		delete.setOnClickListener(this);
		// The row carries the same tag as its delete button, which is how the default branch of
		// onClick finds the row to remove.
		v.setTag(bxFile);
		fileLayout.addView(v);
	}

	private void publish() {
		// Only the text is required; files and students are optional.
		if (TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
			showToast(R.string.content_not_empty);
			return;
		}
		progressDialog = createProgressBar(this, getString(R.string.publish));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// Files go up one by one first; the feedback is posted after the last one.
		attachmentIds = new StringBuilder();
		// The queue is a copy of selectedFiles and attachmentIds is recreated, so publishing again
		// after a failure starts over while the picked files stay as they are.
		pendingFiles.clear();
		pendingFiles.addAll(selectedFiles);
		// With no files the upload step is skipped and the feedback is posted at once.
		if (pendingFiles.size() > 0) {
			uploadNextFile();
		} else {
			sendFeedback();
		}
	}

	private void uploadNextFile() {
		// Takes the head of the queue, so it must only run while pendingFiles is not empty. Both
		// of its callers check this first.
		BXFile bf = pendingFiles.remove(0);
		RequestParams params = new RequestParams();
		try {
			params.put("file", new File(bf.getFilePath()));
		} catch (FileNotFoundException e) {
			LogUtils.debug(TAG, Log.getStackTraceString(e));
		}
		AsyncHttpHelper.uploadFile(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				// Only the first returned record's id is kept for each file. An empty or null
				// reply adds no id, but the chain still continues.
				List<UploadFileBean> list = new Gson().fromJson(response,
						new TypeToken<List<UploadFileBean>>() {
						}.getType());
				if (list != null && list.size() > 0) {
					// A comma goes before every id except the first, so ids 11 and 12 become
					// "11,12".
					if (attachmentIds.length() > 0) {
						attachmentIds.append(",");
					}
					attachmentIds.append(list.get(0).getId());
				}
				// The next upload starts only from this callback, so files go strictly one at a
				// time and the post waits for the last one.
				if (pendingFiles.size() > 0) {
					uploadNextFile();
				} else {
					sendFeedback();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response,
					Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
				// A failed upload ends the whole run and nothing is posted. selectedFiles is
				// unchanged, so publishing again uploads every file anew.
				progressDialog.cancel();
				showErrorToast(response);
			}
		}, params);
	}

	private void sendFeedback() {
		RequestParams params = new RequestParams();
		params.put("content", contentEdit.getText().toString());
		params.put("attachment", attachmentIds.toString());
		params.put("toUserIds", toUserIds);
		// No picked student sends the feedback to the whole class.
		params.put("isToAll", TextUtils.isEmpty(toUserIds) ? "1" : "0");
		AsyncHttpHelper.postFeedbacks(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				progressDialog.cancel();
				showToast(R.string.publishSucc);
				// Result code 1 tells the calling screen that a feedback was posted.
				setResult(1);
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response,
					Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
				progressDialog.cancel();
				showErrorToast(response);
			}
		}, params, clazzBean.getClazzId());
	}
}
