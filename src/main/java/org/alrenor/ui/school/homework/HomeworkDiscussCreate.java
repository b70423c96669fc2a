/*
 * Lets the user write a discussion post for a homework and attach pictures, then uploads the
 * pictures and posts the text. Pictures come from the local gallery, or from the camera through a
 * preview screen. Their paths collect in filePaths and show in a grid, where tapping one removes
 * it. Sending runs in two background steps joined by the handler: sendDiscussion uploads each file
 * in order and posts message 2, then the handler calls postDiscussion. A successful post sets
 * result 20 and closes the screen.
 */
package org.alrenor.ui.school.homework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业讨论新建
 *
 */
public class HomeworkDiscussCreate extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public EditText contentEdit;
	public NoScrollGridView picGrid;
	private BXProgressDialog progressDialog = null;
	private Uri cameraUri;
	/**
	 * Request codes for onActivityResult: the camera capture (1) is followed by the preview screen
	 * (4), and the gallery uses the literal 10.
	 */
	private final int previewRequestCode = 4;
	private final int cameraRequestCode = 1;
//	选中的本地文件的路径
	List<String> filePaths = new ArrayList<String>();
	GridAdapter adapter;
//	作业id
	String referenceId = "";
//	附件返回的地址值
	String[] uploadedUrls;
//	讨论内容
	String content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_discuss_create);
		initViews();
	}

	private void initViews(){
		// Sets limits on the shared BXFileManager for this screen; finish puts them back with
		// resetLimits.
		BXFileManager.getInstance().setLimits(9, 0L);
		referenceId = getIntent().getStringExtra("referenceId");
		filePaths.clear();
		((TextView) findViewById(R.id.title)).setText(R.string.homework_discuss_new);

		TextView right_cancel = (TextView) findViewById(R.id.right_cancel);
		right_cancel.setVisibility(View.VISIBLE);
		right_cancel.setText(R.string.send);
		
		contentEdit = (EditText) findViewById(R.id.edt_text);
		
		picGrid = (NoScrollGridView) findViewById(R.id.grid);
		picGrid.setOnItemClickListener(this);
	}

//	从gallery中返回图片的处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.verbose(HomeworkSubmit.class.getSimpleName(), "requestCode=="+requestCode+" resultCode=="+resultCode);
		//图片
		if(10 == requestCode && 2 == resultCode) {
			// The gallery returned result 2, so every selected file's path is copied. The
			// manager's selection is then cleared so the next gallery visit starts empty.
			List<BXFile> files = BXFileManager.getInstance().getSelectedFiles();

			for (BXFile bxFile : files) {
				filePaths.add(bxFile.getFilePath());
			}
			BXFileManager.getInstance().clearSelected();
			showPictures();
		}else if(1== requestCode && RESULT_OK == resultCode){
			// The camera wrote to cameraUri and returned no data, so the saved uri goes to the
			// preview screen, which answers under previewRequestCode.
			Intent intent = new Intent(this, PictureSendPreview.class);
			intent.setData(cameraUri);
			this.startActivityForResult(intent, previewRequestCode);
		}else if(requestCode == previewRequestCode && RESULT_OK == resultCode){
			// The preview hands back a filePath. An empty one adds nothing, but the grid is still
			// redrawn.
			String filePath = data.getStringExtra("filePath");

			if(!TextUtils.isEmpty(filePath)){
				filePaths.add(filePath);
			}
			showPictures();
		}
	}
	
	@Override
	public void finish() {
		// Overriding finish means the limits are reset whether the screen closes through goback or
		// after a successful send.
		super.finish();
		BXFileManager.getInstance().resetLimits();
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.right_cancel:
			sendDiscussion();
			break;
		case R.id.goback:
			finish();
			break;
		case R.id.camera:
			// cameraUri is kept in a field because onActivityResult needs it later to open the
			// preview.
			cameraUri = CameraUtils.createCameraImageUri();
			Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent1.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent1,cameraRequestCode);
			break;
		case R.id.pic:
			Intent intent = new Intent(this,LocaleFileGallery.class);
			startActivityForResult(intent, 10);
			break;
		}
	}
	
	private void showPictures() {
		adapter = new GridAdapter(this, filePaths);
		picGrid.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Tapping a thumbnail removes that path and rebuilds the adapter: with [a, b, c] and pos
		// 1, the list becomes [a, c].
		filePaths.remove(pos);
		showPictures();
	}


	/**
	 * Closes the progress dialog for each message. Message 0 ends with result 20, and message 2
	 * moves from uploading to posting. -2 from a failed upload and -1 from a failed post only
	 * close the dialog.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			switch(msg.what){
				case 0:
					setResult(20);
					finish();
					break;
//				errorcode == -2,附件上传不成功
				case -2:
					
					break;
				case 2:
//					附件成功上传之后进行的操作
					postDiscussion();
					break;
			}
		};
	};
	private void sendDiscussion(){
		content = contentEdit.getText().toString();
		// Blank text is refused before any upload starts.
		if (TextUtils.isEmpty(content)) {
			createDialog(this, getString(R.string.not_null_reply)).show();
		}else{
			progressDialog = new BXProgressDialog(this,
					getString(R.string.tip_getting_data));
			progressDialog.show();
			mApp.runOnTaskExecutor(new Runnable(){
		
				@Override
				public void run() {
//					上传附件
					try {
						// uploadedUrls is filled in the same order as filePaths. With no files the
						// array is empty and message 2 is sent at once, so a text-only post still
						// goes through postDiscussion.
						int size = filePaths.size();
						uploadedUrls = new String[size];
						for(int i = 0 ;i<size ;i++){
							String filePath = filePaths.get(i);
							String result = mApp.getControllerNet().uploadToFileServer(getApplicationContext(), filePath,"homework");
							JSONObject jso = new JSONObject(result);
							// The first failed upload stops the loop and sends -2, so no post is
							// made with a partial list.
							if(!jso.getBoolean("status")){
								handler.sendEmptyMessage(-2);
								ErrorMessageManager.handleErrorWithDialog(HomeworkDiscussCreate.this,jso);
								return;
							}
							uploadedUrls[i] = jso.getJSONArray("data").getJSONObject(0).getString("url");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-2);
						return;
					}
					handler.sendEmptyMessage(2);
				}
			});
		}
	}
	
	
	/**
	 * 讨论作业
	 */
	private void postDiscussion() {
		progressDialog = new BXProgressDialog(this,
				getString(R.string.tip_getting_data));
		progressDialog.show();
		mApp.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				// Posts under referenceId with the content and the uploaded URLs. A true status
				// sends 0, which finishes with result 20; otherwise -1 is sent and the server
				// error is shown.
				String result = mApp.getControllerNet().postTalk(getApplicationContext(), referenceId, "", content, uploadedUrls,"");
				try {
					JSONObject result_jso = new JSONObject(result);
					if (result_jso.has("status")&& result_jso.getBoolean("status")) {
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(-1);
						ErrorMessageManager.handleErrorWithDialog(HomeworkDiscussCreate.this,result_jso);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply sends no message, so the progress dialog is closed here on
					// the main thread instead.
					runOnUiThread(new Runnable(){
						public void run() {
							progressDialog.cancel();
						}
					});
				}
			}
		});
	}
	
	
	
}
