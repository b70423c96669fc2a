/*
 * Screen where a teacher grades one student's submitted homework by entering a remark, adding up
 * to 9 attachments (camera, gallery, file picker, audio recording), choosing an evaluation value,
 * and setting a return flag and a pass toggle. On creation the evaluation standards load in the
 * background; handler message 3 then shows the score widget that matches the homework's evaluation
 * id. On submit, checkAndSubmit validates the input and uploads the attachments one at a time,
 * joining their URLs with semicolons. It then posts message 2 so the correction is sent, and on
 * success the screen returns result 20. The pictures and other-file lists feed attachPaths, the
 * combined list that the 9-item cap is checked against.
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
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.R;
import org.alrenor.controller.HomeworkController;
import org.alrenor.ui.account.SelectItem;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.NoScrollListAdapter;
import org.alrenor.ui.school.homework.model.EvaluationIdModel;
import org.alrenor.ui.school.homework.model.HomeworkDetailStudentForTeaModel;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkApprove extends RecordActivty implements View.OnClickListener{
	private HomeworkListModel homeworkModel;
	private HomeworkDetailStudentForTeaModel studentDetail;

	private TextView titleView;
	private Uri cameraUri;
	private EditText contentEdit;
	/**
	 * Request codes: 1 for the camera capture, 4 for its preview, 10 for both file pickers and 25
	 * for choosing a score type.
	 */
	private final int pictureRequestCode = 4;
	private final int cameraRequestCode = 1;
	/**
	 * Semicolon-joined uploaded URLs sent with the correction; it stays empty when there are no
	 * attachments.
	 */
	private StringBuilder fileUrls= new StringBuilder();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.homework_mark2);
		recordController = new RecordController(this);
		initViews();
		// Runs after initViews because the handler's message 3 reads homeworkModel and the score
		// views that initViews sets up.
		loadEvaluations();
	}

	private void initViews() {
		// Caps the shared file manager's selection at 9 items.
		BXFileManager.getInstance().setLimits(9, 0L);
		Intent intent = getIntent();
		// Both extras must be present: homeworkModel is read in updateScoreView and studentDetail
		// in submitHomework.
		homeworkModel = (HomeworkListModel) intent.getSerializableExtra("model");
		studentDetail = (HomeworkDetailStudentForTeaModel) intent.getSerializableExtra("teaModel");

		titleView = (TextView) findViewById(R.id.title);

		TextView right_cancel = (TextView) findViewById(R.id.right_cancel);
		TextView tv_radio_1 = (TextView) findViewById(R.id.tv_radio_1);
		passRadio = (RadioButton) findViewById(R.id.radio_1);
		passRadio.setOnClickListener(this);
		tv_radio_1.setOnClickListener(this);
		right_cancel.setOnClickListener(this);
		right_cancel.setVisibility(View.VISIBLE);
		right_cancel.setText(getString(R.string.sure));

		contentEdit = (EditText) findViewById(R.id.homework_content);

		titleView.setText(R.string.homework_approve);
		gridView = (NoScrollGridView) findViewById(R.id.grid);
		gridView.setOnItemClickListener(pictureClickListener);
		listView = (NoScrollListView) findViewById(R.id.listview_noscroll);
		listView.setOnItemClickListener(otherFileClickListener);

		initRecordViews();

		backCheck = (CheckBox) findViewById(R.id.ck_isback);
		
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		scoreLayout = findViewById(R.id.llo_score);
		scoreTypeLayout = findViewById(R.id.llo_score_type);
		scoreEdit = (EditText)findViewById(R.id.edt_score);
		scoreText = (TextView)findViewById(R.id.tv_score);
		scoreTypeKey = (TextView)findViewById(R.id.tv_score_type_key);
		scoreTypeValue = (TextView)findViewById(R.id.tv_score_type_value);
	}

	/**
	 * Copies the homework's evaluation id into evaluationId, which checkAndSubmit and
	 * showScoreTypes branch on. Id 1 shows stars, id 3 shows a numeric score field, and any other
	 * id shows a row that opens the score-type list, each labelled from scoreTypeMap.
	 */
	private void updateScoreView() {
		evaluationId = homeworkModel.getEvaluationId();
		switch (evaluationId) {
		case 1:
			ratingBar.setVisibility(View.VISIBLE);
			break;
		case 3:
			scoreLayout.setVisibility(View.VISIBLE);
			scoreText.setText(scoreTypeMap.get(new Integer(3)));
			break;
		default:
			scoreTypeKey.setText(scoreTypeMap.get(new Integer(evaluationId)));
			scoreTypeLayout.setVisibility(View.VISIBLE);
			break;
		}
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
			// Every way of adding an attachment first checks the combined count against the cap of
			// 9.
			if(attachPaths.size()>=9){
				Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
				return;
			}
			cameraUri = CameraUtils.createCameraImageUri();
			Intent intent1=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent1.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
	        startActivityForResult(intent1, cameraRequestCode);
			break;
		case R.id.att_file:
			if(attachPaths.size()>=9){
				Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
				return;
			}
			// Lets the picker choose only the remaining slots, e.g. 3 attached gives 6.
			BXFileManager.getInstance().setLimits(9-attachPaths.size(), 0L);
			Intent intent2 = new Intent(HomeworkApprove.this, LocaleFileMain.class);
			startActivityForResult(intent2, 10);
			break;
		case R.id.att_img:
			if(attachPaths.size()>=9){
				Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
				return;
			}
			BXFileManager.getInstance().setLimits(9-attachPaths.size(), 0L);
			Intent intent = new Intent(HomeworkApprove.this, LocaleFileGallery.class);
			startActivityForResult(intent, 10);
			break;
		case R.id.radio_1:
		case R.id.tv_radio_1:
			// The radio button is toggled by hand so that a tap on it or on its label both flip
			// the pass state.
			if (passRadio.isChecked()) {
				passRadio.setChecked(false);
			}else{
				passRadio.setChecked(true);
			}
			break;
		case R.id.record:
			if(attachPaths.size()>=9){
				Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
				return;
			}
			break;
		case R.id.llo_score_type:
			showScoreTypes();
			break;
		default:
			break;
		}
	}

	RadioButton passRadio;
	View scoreLayout;
	View scoreTypeLayout;
	RatingBar ratingBar;
	EditText scoreEdit;
	TextView scoreText;
	TextView scoreTypeKey;
	TextView scoreTypeValue;
	JSONArray scoreTypeItems;
	String[] scoreTypeNames;
	CheckBox backCheck;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.verbose(HomeworkSubmit.class.getSimpleName(), "requestCode=="+ requestCode + " resultCode=="+resultCode);
		switch (requestCode) {
		case 10:
			// Result code 2 means files were chosen; each path goes to pictures or otherFiles by
			// file type, and the loop stops at the first null entry.
			if (2 == resultCode) {
				List<BXFile> files = BXFileManager.getInstance().getSelectedFiles();
				for (BXFile bxFile : files) {
					if(bxFile==null) break;
					if(isImageFile(bxFile.getFilePath())){
						pictures.add(bxFile.getFilePath());
					}else{
						otherFiles.add(bxFile.getFilePath());
					}
				}
				// Clears the manager's selection so the next picker session does not return these
				// files again.
				BXFileManager.getInstance().clearSelected();
				refreshAttachments();
			}
			break;
		case cameraRequestCode:
			if (RESULT_OK == resultCode) {
				// The captured image is shown in a preview first, and its chosen path comes back
				// under request code 4.
				Intent intent = new Intent(this, PictureSendPreview.class);
				intent.setData(cameraUri);
				startActivityForResult(intent, pictureRequestCode);
			}
			break;
		case pictureRequestCode:
			if (RESULT_OK == resultCode) {
				String filePath = data.getStringExtra("filePath");
				if (!TextUtils.isEmpty(filePath)) {
					pictures.add(filePath);
				}
				refreshAttachments();
			}
			break;
		case 25:
			// Result 15 carries the chosen index. The label is displayed, and that item's JSON
			// object is stored as the tag that checkAndSubmit later sends. A bad index is caught,
			// leaving the previous choice.
			if(resultCode==15){
				int pos = data.getIntExtra("pos", 0);
				try {
					scoreTypeValue.setText(scoreTypeNames[pos]);
					scoreTypeValue.setTag(scoreTypeItems.getJSONObject(pos).toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}


	@Override
	public void finish() {
		super.finish();
		// Undoes the selection cap set by this screen once it closes.
		BXFileManager.getInstance().resetLimits();
	}

	@Override
	public void refreshAttachments() {
		// Rebuilds attachPaths with pictures first and then other files, e.g. 2 images and 1
		// recording give 3 entries, and replaces both adapters with fresh ones.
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

	String remark;
	/**
	 * Defaults used until updateScoreView runs: star rating mode with value "1".
	 */
	int evaluationId = 1;
	Object evaluationValue = "1";

	private void submitHomework() {
		// The checkbox is read before the background thread starts, and the captured value is sent
		// with the request.
		final Boolean isBackDonework = backCheck.isChecked();
		progressDialog = new BXProgressDialog(HomeworkApprove.this, getString(R.string.homework_submiting));
		totalBytes = getTotalBytes();
		progressDialog.show();
		mApp.runOnBackground(new Runnable() {
			String result;
			@Override
			public void run() {
				result = mApp.getControllerNet().setCorrect(HomeworkApprove.this,
						studentDetail.getDoneHomeworkId(), 
						remark,
						fileUrls.toString(),
						String.valueOf(homeworkModel.getEvaluationId()),
						evaluationValue.toString(),
						String.valueOf(isBackDonework),
						String.valueOf(passRadio.isChecked()));
				try {
					JSONObject jso_result = new JSONObject(result);
					// Success needs a "status" key that is true; the screen then returns result 20
					// to its caller and closes.
					if (jso_result.has("status")&& jso_result.getBoolean("status")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.cancel();
								HomeworkApprove.this.setResult(20);
								HomeworkApprove.this.finish();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.cancel();
							}
						});
						ErrorMessageManager.handleErrorWithDialog(HomeworkApprove.this, jso_result);
					}
				} catch (Exception e) {
					LogUtils4Exception.logException(HomeworkSubmit.class.getSimpleName(), e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.cancel();
							showToast("提交失败!");
						}
					});
				}
			}
		});
	}

	/**
	 * The order of checks is: non-empty remark, an evaluation value built for the current
	 * evaluation id, a non-empty value, then either a direct submit or uploads followed by a
	 * submit.
	 */
	private void checkAndSubmit() {
		remark = contentEdit.getText().toString();
		if(TextUtils.isEmpty(remark)){
			createDialog(this,getString(R.string.homework_pubish_content_null)).show();
			return;
		}
		switch (evaluationId) {
		case 1:
			evaluationValue = buildRatingJson();
			break;
		case 3:
			JSONObject jso = new JSONObject();
			try {
				// The typed score is used as both key and value, e.g. "85" gives {"85":"85"}; an
				// empty score becomes "" and fails the check below.
				jso.put(scoreEdit.getText().toString(), scoreEdit.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			evaluationValue = TextUtils.isEmpty(scoreEdit.getText().toString()) ? "" : jso.toString();
			break;
		default:
			// Holds the tag set when a score type is picked; it stays null until one is chosen,
			// which fails the check below.
			evaluationValue = scoreTypeValue.getTag();
			break;
		}
		if((null == evaluationValue) || TextUtils.isEmpty(evaluationValue.toString())){
			createDialog(this,getString(R.string.homework_hint_evaluation)).show();
			return;
		}
		if(attachPaths.size()==0){
			submitHomework();
		}else{
			progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
			progressDialog.show();

			mApp.runOnBackground(new Runnable() {
				@Override
				public void run() {
					try {
						String filePath,result;
						JSONObject jso;
						int size = attachPaths.size();
						// Reset on each run so a retry does not append to URLs from an earlier
						// attempt.
						fileUrls= new StringBuilder();
						for(int index=0;index<size;index++){
							filePath = attachPaths.get(index);

							result = mApp.getControllerNet().uploadToFileServer(getApplicationContext(), filePath,"homework");

							jso = new JSONObject(result);
							// The first failed upload stops the loop. Message -2 only cancels the
							// dialog, and the files after it are not uploaded.
							if (!jso.getBoolean("status")) {
								handler.sendEmptyMessage(-2);
								ErrorMessageManager.handleErrorWithDialog(HomeworkApprove.this, jso);
								return ;
							}else{
								// The URL comes from the first element of the response's data
								// array, and a separator goes between entries only, e.g.
								// "u1;u2;u3".
								fileUrls.append(jso.getJSONArray("data").getJSONObject(0).getString("url"));
								if(index!=(size-1)){
									fileUrls.append(";");
								}
							}
						}
						// Message 2 makes the handler call submitHomework on the UI thread.
						handler.sendEmptyMessage(2);
					} catch (JSONException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.cancel();
								showToast("提交失败!");
							}
						});
					}
				}
			});
		}
	}

	private String buildRatingJson() {
		// The rating is truncated to a whole star count, e.g. 3.5 becomes 3 and gives {"c":"3"}.
		// Counts 1–5 each map to a one-entry object. Any other count, such as 0 from a rating
		// below 1, falls to the default, which is the same as 5.
		int ratnum = (int) ratingBar.getRating();
		String ratingJson = null;
		switch (ratnum) {
		case 1:
			ratingJson = "{\"a\":\"1\"}";
			break;
		case 2:
			ratingJson = "{\"b\":\"2\"}";
			break;
		case 3:
			ratingJson = "{\"c\":\"3\"}";
			break;
		case 4:
			ratingJson = "{\"d\":\"4\"}";
			break;
		case 5:
			ratingJson = "{\"e\":\"5\"}";
			break;
		default:
			ratingJson = "{\"e\":\"5\"}";
			break;
		}
		return ratingJson;
	}


	@Override
	public void onAudioRecorded(BXFile data) {
		// The recording counts as a non-image attachment, so it appears in the file list and
		// counts toward the cap.
		otherFiles.add(data.getFilePath());
		refreshAttachments();
	}

	/**
	 * Stays null until loadEvaluations succeeds; showScoreTypes treats null as not loaded.
	 */
	List<EvaluationIdModel> evaluationList;
	Map<Integer,String> scoreTypeMap=new HashMap<Integer,String>();

	/**
	 * Loads the evaluation standards in the background. A null result sends message -1, which only
	 * cancels the dialog. showScoreTypes calls this again when the data is missing.
	 */
	private void loadEvaluations() {
		progressDialog = new BXProgressDialog(this, getString(R.string.homework_publishing));
		progressDialog.show();
		mApp.runOnBackground(new Runnable(){
			@Override
			public void run() {
				evaluationList = HomeworkController.loadEvaluationIds(HomeworkApprove.this,mApp);
				if(evaluationList!=null){
					// the map must be ready before the score view is refreshed
					scoreTypeMap= HomeworkController.buildIdNameMap(evaluationList);
					handler.sendEmptyMessage(3);
				}else{
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}


	private void showScoreTypes() {
		// Looks up the score-type items for the current evaluation id. If the list or the items
		// are missing or empty, the standards are reloaded and a toast is shown instead of the
		// picker.
		scoreTypeItems = HomeworkController.findEvaluationData(evaluationList, evaluationId);
		if(null ==evaluationList||null==scoreTypeItems || 0==scoreTypeItems.length()){
			loadEvaluations();
			showToast("没有获取到评分标准!");
		}else{
			scoreTypeNames= new String[scoreTypeItems.length()];
			try {
				JSONObject item ;
				String key;
				for(int index=0;index<scoreTypeItems.length();index++){
					item = scoreTypeItems.getJSONObject(index);
					// Each item's display name is the value under the first key its iterator
					// returns, e.g. {"k":"Good"} gives "Good".
					key = item.keys().next().toString();
					scoreTypeNames[index] = item.getString(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent selectIntent = new Intent(this,SelectItem.class);
			selectIntent.putExtra("datas", scoreTypeNames);
			// The chosen position comes back under request code 25 with result 15.
			startActivityForResult(selectIntent, 25);
		}
	}

	/**
	 * Every message first cancels the current dialog. Message 2 submits and then refreshes the
	 * score view, 3 only refreshes it, 0 returns result 20 and closes, and -1 or -2 do nothing
	 * more.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			switch (msg.what) {
			case 2:
				submitHomework();
				// falls through to refresh the score view
			case 3:
				updateScoreView();
				break;
			case 0:
				setResult(20);
				finish();
				break;
			default:
				break;
			}
		}
	};

}
