/*
 * Composes and sends a school mail, or saves it as a draft, with receivers, title, body, local
 * attachments (up to nine pictures, files or voice recordings) and attachments carried over from a
 * forwarded mail. The intent pre-fills the text, the draft and forward ids and the forwarded
 * attachment JSON, and "operateType" with the "model" extra pre-fills receivers for reply,
 * reply-all or forward. Local attachment paths live in pictures and otherFiles, and
 * refreshAttachments() rebuilds attachPaths from them after every change. Sending runs on a
 * background executor: local files are uploaded first, then the mail or draft request is made, and
 * the outcome is reported back to the main thread through sendHandler.
 */
package org.alrenor.ui.school.mail;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.BaseContact;
import org.alrenor.ui.common.LabelView;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.school.contact.Contact4Parent2;
import org.alrenor.ui.school.contact.Contact4Teacher;
import org.alrenor.ui.school.contact.ContactChooseHelper;
import org.alrenor.ui.school.homework.RecordActivty;
import org.alrenor.ui.school.homework.RecordController;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.NoScrollListAdapter;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.ui.school.mail.adapter.AttachListAdapter;
import org.alrenor.ui.school.mail.model.Attachment;
import org.alrenor.ui.school.mail.model.InboxModel;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.ModelUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMail extends RecordActivty implements View.OnClickListener{

	TextView sendButton;
	EditText contentEdit;
	EditText titleEdit;
	public NoScrollListView forwardAttachList;
	private LabelView receiverLabel;
	/**
	 * Kept sorted and free of duplicates by addReceivers() and refreshReceivers(); its ids become
	 * the comma-separated receiver list sent to the server.
	 */
	public List<BaseContact> receivers = new ArrayList<BaseContact>();
	/**
	 * Mail being replied to or forwarded, read from the "model" extra; null when composing from
	 * scratch, which disables handleOperateType().
	 */
	InboxModel inboxModel;
	String draftId;
	String forwardId;
	String attachsJson;
	private final int	requestContact		= 1;
	/**
	 * Result code given to the caller only after a successful send or draft save.
	 */
	private final int resultSent = 15;
	private final int requestPreview = 4;
	private final int requestCamera = 1;
	
	/**
	 * Role value that selects the teacher contact chooser in openContactChooser(); any other role
	 * gets the parent chooser.
	 */
	final int roleTeacher = 2;

	StringBuilder nameBuilder = new StringBuilder();
	StringBuilder idBuilder = new StringBuilder();
	AttachListAdapter attachAdapter;
	private Uri cameraUri;
	/**
	 * Attachments of the forwarded mail, parsed from the "attachs" extra; they are not uploaded
	 * again but appended by path in send().
	 */
	List<Attachment> attachments = new ArrayList<Attachment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_send);
		inboxModel = (InboxModel) getIntent().getSerializableExtra("model");
		recordController = new RecordController(this);
		initViews();
	}
	
	private void initViews() {
		sendButton = (TextView) findViewById(R.id.right_cancel);
		sendButton.setVisibility(View.VISIBLE);
		sendButton.setText(R.string.mail_send);
		receiverLabel = (LabelView) findViewById(R.id.receiver_ll);
		contentEdit = (EditText) findViewById(R.id.mail_content);
		titleEdit = (EditText) findViewById(R.id.mail_title);
		Intent intent = this.getIntent();
		String content = intent.getStringExtra("content");
		String title = intent.getStringExtra("title");
		forwardId = intent.getStringExtra("forwardId");
		draftId = intent.getStringExtra("draftId");
		attachsJson = intent.getStringExtra("attachs");
		if(!TextUtils.isEmpty(content)){
			contentEdit.setText(content);
		}
		if(!TextUtils.isEmpty(title)){
			titleEdit.setText(title);
		}
		if(!TextUtils.isEmpty(attachsJson)){
			// Replaces the empty default list, so this must run before attachAdapter is built from
			// it below.
			attachments = parseAttachments(attachsJson);
		}
		gridView = (NoScrollGridView) findViewById(R.id.grid);
		gridView.setOnItemClickListener(picRemoveListener);
		listView = (NoScrollListView) findViewById(R.id.attachments);
		forwardAttachList = (NoScrollListView) findViewById(R.id.forward_attachments);
		listView.setOnItemClickListener(fileRemoveListener);
		attachAdapter = new AttachListAdapter(this, attachments, true);
		forwardAttachList.setAdapter(attachAdapter);
		initRecordViews();
		// Builds the adapters and attachPaths once so the grid and list start in a consistent
		// state.
		refreshAttachments();
		handleOperateType();
	}
	
	// 2: reply to all, 1: reply to sender, 3: forward
	private void handleOperateType() {
		// A missing extra gives 0, which skips all pre-filling.
		int operateType = getIntent().getIntExtra("operateType", 0);
		if(operateType !=0 && inboxModel != null){
			if(operateType == 2){
				// Each branch posts its work to the view queue, so the receivers are added after
				// initViews() has finished setting up the label view.
				receiverLabel.post(new Runnable() {
					
					@Override
					public void run() {
						// Excludes the current user's id so reply-all does not address the sender
						// to themselves.
						addReceivers(ModelUtils.buildContactsExcludingUser(inboxModel,
								mApp.userInfo.getData().getBxc_user().getScUserId_valid()));
					}
				});
			}else if(operateType == 1){
				receiverLabel.post(new Runnable() {
					
					@Override
					public void run() {
						addReceivers(ModelUtils.buildSenderContacts(inboxModel));
					}
				});
			}else if(operateType == 3){
				receiverLabel.post(new Runnable() {
					
					@Override
					public void run() {
						addReceivers(ModelUtils.buildRecipientContacts(inboxModel));
					}
				});
			}
		}
	}
	
	@Override
	public void initRecordViews() {
		audioRecorderView = findViewById(R.id.audioRecorderView);
		realContentView = findViewById(R.id.realContent);
		normalRecordView = findViewById(R.id.normalRecord);
		cancelRecordView = findViewById(R.id.cancelRecord);
		attRecordView = findViewById(R.id.att_record);
		recordOffsetPx = getResources().getDimensionPixelSize(R.dimen.view_50dp);
		voiceImage = (ImageView) findViewById(R.id.voice);
		// Press and hold on the record button starts recording; releasing over the content area
		// cancels it, releasing anywhere else finishes it.
		audioRecorderView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();
				float y = event.getY();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int[] xy = new int[2];
					attRecordView.getLocationInWindow(xy);
					// Hit test against the record button's window position, shifted up by the 50dp
					// offset, with 25 extra pixels of slack above the button.
					if (x > xy[0]
							&& x < (xy[0] + attRecordView.getWidth())
							&& y > (xy[1] - 25 - recordOffsetPx)
							&& y < (xy[1] + attRecordView.getHeight() - recordOffsetPx)) {
						// Same nine-attachment cap as the picker buttons; a recording counts
						// toward attachPaths once onAudioRecorded() adds it.
						if (attachPaths.size() >= 9) {
							Toast.makeText(
									SendMail.this,
									String.format(
											getString(R.string.homework_att_size),
											9),
									Toast.LENGTH_LONG).show();
						} else {
							recordController.startRecording();
						}
					}
				}

				// 如果第 移动到上边面板，则取消录音
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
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
					if (x > realContentView.getLeft()
							&& x < realContentView.getRight()
							&& y > realContentView.getTop()
							&& y < realContentView.getBottom()) {
						cancelRecordView.setVisibility(View.VISIBLE);
						normalRecordView.setVisibility(View.INVISIBLE);
						// The cancel flag is only set when a recording task exists, then
						// stopRecording(true) is called either way.
						if (recordController.recordTask != null) {
							recordController.isCancelled = true;
						}
						recordController.stopRecording(true);
					} else {
						cancelRecordView.setVisibility(View.INVISIBLE);
						normalRecordView.setVisibility(View.VISIBLE);
						recordController.stopRecording(false);
					}
				}
				// Consuming every event keeps the MOVE and UP events coming to this listener after
				// DOWN.
				return true;
			}
		});
	}
	
	private void send(final boolean isSaveDraft){
		// Built before any check so an empty receiver list can block a real send while still
		// letting a draft be saved.
		final String toUserIds = buildReceiverIds();
		if(!isSaveDraft && TextUtils.isEmpty(toUserIds)){
			createDialog(this, getString(R.string.mail_input_touser)).show();
			return;
		}
		progressDialog = createProgressBar(this, getString(R.string.sending_mail));
		progressDialog.show();
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				JSONArray attachs = new JSONArray();
				try {
					// Local files in attachPaths are uploaded first; the server's array of
					// uploaded entries is the base to which forwarded attachments are added.
					String result = mApp.getControllerNet().uploadMailAttachments(SendMail.this.getApplicationContext(), attachPaths);
					JSONObject jso = new JSONObject(result);
					if(jso.getBoolean("status")){
						attachs = jso.getJSONArray("data");
						attachs= appendForwardAttachments(attachs, attachments);
					}else{
						// -2 falls to the default case in sendHandler, which only dismisses the
						// progress dialog, since an error is already shown here.
						sendHandler.sendEmptyMessage(-2);
						ErrorMessageManager.handleErrorWithDialog(SendMail.this, jso);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					sendHandler.sendEmptyMessage(-2);
					showToast(R.string.mail_upload_error);
					return;
				} 
				String title = titleEdit.getText().toString();
				if(TextUtils.isEmpty(title)){
					// Empty title and body are replaced by placeholder strings, so the server
					// always receives non-empty values.
					title = getString(R.string.mail_no_title);
				}
				String content = contentEdit.getText().toString();
				if(TextUtils.isEmpty(content)){
					content = getString(R.string.mail_no_content);
				}
				String result;
				// Draft and send share the whole path and differ only in this request and the
				// success toast.
				if(isSaveDraft){
					result = BxApplication.getInstance().getControllerNet().saveDraft(draftId, forwardId, toUserIds, title, content, attachs.toString());
				}else{
					result = BxApplication.getInstance().getControllerNet().sendMail(draftId, forwardId, toUserIds, title, content, attachs.toString());
				}
				try {
					JSONObject jso = new JSONObject(result);
					if(jso.getBoolean("status")){
						// 0 makes sendHandler set resultSent and finish the screen; -1 shows a
						// failure toast and keeps the editor open.
						sendHandler.sendEmptyMessage(0);
						mApp.showToast(isSaveDraft?R.string.mail_save_succ:R.string.sendSmsSucc);
					}else{
						sendHandler.sendEmptyMessage(-1);
						ErrorMessageManager.handleErrorWithDialog(SendMail.this, jso);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					sendHandler.sendEmptyMessage(-1);
					showToast(R.string.mail_sendmail_error);
				}
			}
		});
		
	}
	
	Handler sendHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message, whatever its code, first dismisses the progress dialog shown by
			// send().
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.cancel();
			}
			switch (msg.what) {
			case -1:
				Toast.makeText(SendMail.this, "发送失败", Toast.LENGTH_LONG).show();
				break;
			case 0:
				setResult(resultSent);
				finish();
				break;
			default:
				break;
			}
		};
	};

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted so unsaved content can be offered as a draft instead of being lost.
		if(KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_BACKSLASH == keyCode){
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cancel:
			send(false);
			break;
		case R.id.goback:
			confirmExit();
			break;
		case R.id.att_camera:
			// Each attach button enforces the nine-item cap on attachPaths, which counts pictures
			// and other files together.
			if (attachPaths.size() >= 9) {
				Toast.makeText(
						SendMail.this,
						String.format(getString(R.string.homework_att_size),
								9), Toast.LENGTH_LONG)
						.show();
			} else {
				// The camera writes into cameraUri, which is later handed to the preview screen
				// once the capture returns.
				cameraUri = CameraUtils.createCameraImageUri();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				startActivityForResult(intent, requestCamera);
			}
			break;
		case R.id.att_record:
			if (attachPaths.size() >= 9) {
				Toast.makeText(
						SendMail.this,
						String.format(getString(R.string.homework_att_size),
								9), Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.att_file:
			if (attachPaths.size() >= 9) {
				Toast.makeText(
						SendMail.this,
						String.format(getString(R.string.homework_att_size),
								9), Toast.LENGTH_LONG)
						.show();
			} else {
				// The picker may only select as many files as are left under the cap, e.g. with 3
				// attached it is told 6 more.
				BXFileManager.getInstance().setLimits(
						9 - attachPaths.size(), 0L);
				Intent intent = new Intent(this, LocaleFileMain.class);
				startActivityForResult(intent, 10);
			}
			break;
		case R.id.att_img:
			if (attachPaths.size() >= 9) {
				Toast.makeText(
						SendMail.this,
						String.format(getString(R.string.homework_att_size),
								9), Toast.LENGTH_LONG)
						.show();
			} else {
				BXFileManager.getInstance().setLimits(
						9 - attachPaths.size(), 0L);
				Intent intent = new Intent(this, LocaleFileGallery.class);
				startActivityForResult(intent, 10);
			}
			break;
		case R.id.add_sender:
			openContactChooser();
			break;
		default:
			break;
		}
	}

	private void openContactChooser() {
		int role = mApp.userInfo.getData().getBxc_user().getRole();
		Intent intent = new Intent();
		if(roleTeacher == role){
			intent.setClass(this, Contact4Teacher.class);
		}else{
			intent.setClass(this, Contact4Parent2.class);
		}
		intent.putExtra("requestFromMail", true);
		startActivityForResult(intent, requestContact);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Chosen contacts are merged into receivers when this condition holds.
		if (RESULT_FIRST_USER == resultCode
				&& resultCode == requestContact) {
			handleContactsChosen();
		} else if (10 == requestCode && 2 == resultCode) {
			List<BXFile> files = BXFileManager.getInstance().getSelectedFiles();
			Iterator<BXFile> it = files.iterator();
			while (it.hasNext()) {
				BXFile bxFile = it.next();
				if (bxFile == null) {
					break;
				}
				if(isImageFile(bxFile.getFilePath())){
					pictures.add(bxFile.getFilePath());
				}else{
					otherFiles.add(bxFile.getFilePath());
				}
			}
			// Clears the shared selection so the next picker run starts empty.
			BXFileManager.getInstance().clearSelected();
			refreshAttachments();
		}else if(requestContact == requestCode && RESULT_OK == resultCode){
			Intent intent = new Intent(this, PictureSendPreview.class);
			intent.setData(cameraUri);
			startActivityForResult(intent, requestPreview);
		}else if(requestCode == requestPreview && RESULT_OK == resultCode){
			// The preview returns the final file path; an empty path is skipped but the attachment
			// views are still refreshed.
			String filePath = data.getStringExtra("filePath");
			if(!TextUtils.isEmpty(filePath)){
				pictures.add(filePath);
			}
			refreshAttachments();
		}
	}

	private void handleContactsChosen() {
		addReceivers(ContactChooseHelper.getInstance().collectRecvs());
		// Clears the chooser's shared selection after collecting it so later choices start fresh.
		ContactChooseHelper.getInstance().clearAllOrgs();
	}

	private void addReceivers(List<BaseContact> data) {
		// An empty list returns early without redrawing the labels.
		if(data.isEmpty()){
			return;
		}
		for (BaseContact bc : data) {
			// Relies on BaseContact equality, so a contact already present, e.g. from a reply
			// pre-fill, is not added twice.
			if(!receivers.contains(bc)){
				receivers.add(bc);
			}
		}
		refreshReceivers();
	}

	private void refreshReceivers() {
		// runOnUiThread runs at once on the main thread and otherwise queues in order, so the
		// clear always happens before the labels added below.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				receiverLabel.clearLabels();

			}
		});
		// Sorting uses BaseContact's natural order, so labels appear in the same order however
		// contacts were added.
		Collections.sort(receivers);
		Iterator<BaseContact> it = receivers.iterator();
		while (it.hasNext()) {
			BaseContact sm = it.next();
			addReceiverView(sm);
		}
	}

	private void addReceiverView(BaseContact sm) {
		final TextView tv = new TextView(this);
		// The tag carries the contact so removeReceiverListener can remove exactly this receiver
		// when the label is tapped.
		tv.setTag(sm);
		// Spaces are stripped from the displayed name only; the contact itself is unchanged.
		tv.setText(sm.getName().replace(" ", ""));
		tv.setOnClickListener(removeReceiverListener);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(getResources().getColor(R.color.sms_receiver));
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				receiverLabel.addLabel(tv);
			}
		});
		
	}

	/**
	 * Joins receiver ids with commas, e.g. ids 5 and 9 give "5,9"; with no receivers it returns an
	 * empty string, which blocks a real send.
	 */
	private String buildReceiverIds() {
		String result = "";
		if (receivers == null || receivers.size() < 0) {
			return result;
		}
		StringBuilder sb = new StringBuilder();
		Iterator<BaseContact> it = receivers.iterator();
		while (it.hasNext()) {
			BaseContact contact = it.next();
			if (TextUtils.isEmpty(sb)) {
				sb = sb.append(contact.getScUserId());
			} else {
				sb = sb.append(",").append(contact.getScUserId());
			}
		}
		result = sb.toString();
		return result;
	}
	
	View.OnClickListener removeReceiverListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				BaseContact sm = (BaseContact) v.getTag();
				
				LogUtils.verbose("BaseContact:", sm.toString());
				
				// Removes by equality on the tagged contact, then redraws all labels from the
				// sorted list.
				receivers.remove(sm);
				refreshReceivers();
			} catch (Exception e) {
				// Any failure here is only logged, and the receiver list is left as it was before
				// the error.
				LogUtils.debug("SendMail", Log.getStackTraceString(e));
			}
		}
	};

	@Override
	public void onAudioRecorded(BXFile data) {
		// Recordings are treated as non-image files and shown in the file list, not the picture
		// grid.
		otherFiles.add(data.getFilePath());
		refreshAttachments();	
	}
	
	AdapterView.OnItemClickListener picRemoveListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int pos, long id) {
			// The grid position indexes pictures directly, since the grid adapter is built from
			// that list.
			String pic = pictures.remove(pos);
			attachPaths.remove(pic);
			refreshAttachments();
		}
	};
	AdapterView.OnItemClickListener fileRemoveListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int pos, long id) {
			// The list position indexes otherFiles, matching the list adapter built from it.
			String other = otherFiles.remove(pos);
			attachPaths.remove(other);
			refreshAttachments();
		}
	};

	@Override
	public void refreshAttachments() {
		// attachPaths is derived state: rebuilt as all pictures followed by all other files, e.g.
		// pictures [a, b] and files [c] give [a, b, c].
		attachPaths.clear();
		Iterator<String> it = pictures.iterator();
		Iterator<String> it1 = otherFiles.iterator();
		while (it.hasNext()) {
			String item = it.next();
			attachPaths.add(item);
		}
		while (it1.hasNext()) {
			String item = it1.next();
			attachPaths.add(item);
		}
		// New adapters are created on each call rather than notified, so they always show the
		// current lists.
		gridAdapter = new GridAdapter(this, pictures);
		gridView.setAdapter(gridAdapter);
		listAdapter = new NoScrollListAdapter(this, otherFiles);
		listView.setAdapter(listAdapter);
	}

	private void confirmExit() {
		String title = titleEdit.getText().toString();
		String content = contentEdit.getText().toString();
		// Leaves at once only when title, body and local attachments are all empty; otherwise the
		// user picks between discarding and saving a draft.
		if(TextUtils.isEmpty(title) && TextUtils.isEmpty(content) && attachPaths.size()==0){
			finish();
		}else{
			createDoubleBtnDialog(this, getString(R.string.mail_save_draft), R.drawable.question, onLeftFinishListener, onRightSaveDraftListener).show();
		}
	}
	
	View.OnClickListener onLeftFinishListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	View.OnClickListener onRightSaveDraftListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Saving a draft goes through send(), which skips the receiver check and finishes the
			// screen on success.
			send(true);
		}
	};
	
	public List<Attachment> parseAttachments(String str){
		List<Attachment> list = new ArrayList<Attachment>();
		try {
			// Each element's string form is parsed by Attachment.strToObj; on a JSON error the
			// entries parsed so far are returned.
			JSONArray jsa = new JSONArray(str);
			if (jsa.length() == 0) {
				return list;
			}
			for(int index = 0;index<jsa.length(); index++){
				Attachment attach = Attachment.strToObj(jsa.getString(index));
				list.add(attach);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Appends each forwarded attachment as an object holding only its path, e.g. two uploaded
	 * entries plus one forwarded give three; the passed array is modified in place.
	 */
	private JSONArray appendForwardAttachments(JSONArray attachs, List<Attachment> forwardAttachs){
		if(forwardAttachs==null || forwardAttachs.size()==0){
			return attachs;
		}
		try {
			for(int index=0; index<forwardAttachs.size(); index++){
				JSONObject jso = new JSONObject();
				jso.put("path", forwardAttachs.get(index).getPath());
				attachs.put(jso);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return attachs;
	}
	
	public void removeAttachment(int pos){
		// Removing a forwarded attachment here keeps it out of appendForwardAttachments() on the
		// next send.
		attachments.remove(pos);
		attachAdapter.notifyDataSetChanged();
	}
	
}
