/*
 * Shows a teacher one student's answer to a homework and, if there is one, the teacher's
 * correction, and lets the teacher open the approval screen or delete the correction. onCreate
 * reads the list model and student id from the intent and calls loadDetail. loadDetail fetches the
 * reply and correction on the task executor, stores the parsed list in homeworkDetails and posts
 * message 0, so the handler calls showDetail on the main thread. A successful delete posts message
 * 1 and an approval that returns 20 calls loadDetail directly, so both refresh the same views. The
 * last approval result is kept and handed back to the caller when the screen closes.
 */
package org.alrenor.ui.school.homework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DoubleButtonDialog;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.NoScrollListAdapter;
import org.alrenor.ui.school.homework.model.HomeworkDetailStudentForTeaModel;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.MIMEUtils;
import org.alrenor.utils.TimeUtils;
import org.json.JSONObject;

public class HomeworkDetailStudentForTea extends BaseActivity implements View.OnClickListener{
	
	private HomeworkListModel listModel;
	private String userId;
	BXProgressDialog progressDialog;
	/**
	 * Replaced as a whole by the background parse in loadDetail; showDetail reads only its first
	 * element.
	 */
	private List<HomeworkDetailStudentForTeaModel> homeworkDetails = new ArrayList<HomeworkDetailStudentForTeaModel>();
	private TextView titleView;
	/**
	 * The entry on screen, set in showDetail. The mark button passes it to the approval screen,
	 * and confirmDelete reads its doneHomeworkId. It stays null until a load succeeds, which
	 * confirmDelete checks.
	 */
	private HomeworkDetailStudentForTeaModel currentHomework;
	private Button markButton;
	private NoScrollListView attachmentList;
	private NoScrollListView correctAttachmentList;
	private DoubleButtonDialog deleteDialog;
	ImageView rightActionImage;
	public int defaultMode = 1;
//	上次批改返回的值
	int resultCode = 0;
	
	/**
	 * Runs on the main thread and closes any open progress dialog for each message. What 0 renders
	 * the loaded detail and what 1, sent after a successful delete, fetches it again. Any other
	 * value, such as the -1 sent on failure, only closes the dialog.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
			switch (msg.what) {
			case 1:
				loadDetail();
				break;
			case 0:
				showDetail();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_detail_student2_for_tea);
		// Must run before loadDetail(), which reads listModel and userId from the intent.
		initViews();
		loadDetail();
	}
	
	/**
	 * Reads the extras that loadDetail needs and sets up the header. The delete icon gets its
	 * image here, but showDetail decides whether it is visible.
	 */
	private void initViews(){
		Intent intent = getIntent();
		listModel = (HomeworkListModel) intent.getSerializableExtra("model");
		userId = intent.getStringExtra("userId");
		
		titleView = ((TextView)findViewById(R.id.title));
		TextView goBackBtn = (TextView) findViewById(R.id.right_cancel);
		rightActionImage = (ImageView) findViewById(R.id.right_1);
		rightActionImage.setImageResource(R.drawable.selector_homework_delete);
		
		markButton = ((Button)findViewById(R.id.mark));
		
		titleView.setText(getString(R.string.homework_approve_info));
	}
	
	/**
	 * Binds the first loaded entry to the layout, then shows either the mark button or the
	 * correction block with the delete icon. It runs again after each reload, so it finds the
	 * views and sets the adapters again each time.
	 */
	private void showDetail() {
		
		NoScrollGridView grid1 = (NoScrollGridView) this.findViewById(R.id.grid1);
		attachmentList = (NoScrollListView) findViewById(R.id.listview_noscroll);
		attachmentList.setOnItemClickListener(placeholderItemListener);
		
		TextView tv_author = ((TextView)findViewById(R.id.tv_author));
		TextView tv_start_time = ((TextView)findViewById(R.id.tv_start_time));
		TextView tv_content = ((TextView)findViewById(R.id.tv_content));
		Button mark = (Button)findViewById(R.id.mark);
		
		View llo_approve = findViewById(R.id.llo_approve);
		TextView tv_approve_time = ((TextView)findViewById(R.id.tv_approve_time));
		TextView tv_approve_score = ((TextView)findViewById(R.id.tv_approve_score));
		TextView tv_approve_content = ((TextView)findViewById(R.id.tv_approve_content));
		
		NoScrollGridView grid2 = (NoScrollGridView) this.findViewById(R.id.grid2);
		correctAttachmentList = (NoScrollListView) findViewById(R.id.listview_noscroll2);
		correctAttachmentList.setOnItemClickListener(secondPlaceholderItemListener);
		
		// 指定第一个
		currentHomework = homeworkDetails.get(0);
		
		tv_author
			.setText(currentHomework.getReceiverName());
		tv_start_time
			.setText(TimeUtils.formatDateMinute(currentHomework.getCrtTime()));
		tv_content
			.setText(currentHomework.getContent());
		
		// 附件
		if (!TextUtils.isEmpty(currentHomework.getFileUrl())) {
			ArrayList<String> others = new ArrayList<String>();
			final ArrayList<String> pics = new ArrayList<String>();
			// Attachments arrive as one string split on ';', and MIMEUtils sorts each piece into
			// images for the grid and the rest for the list. For "a.jpg;b.pdf", pics is [a.jpg]
			// and others is [b.pdf], so both views are shown.
			String[] urls = currentHomework.getFileUrl().split(";");
			for(int i = 0 ; i < urls.length ; i++){
				if(MIMEUtils.getInstance().isImage(urls[i])){
					pics.add(urls[i]);
				}else{
					others.add(urls[i]);
				}
			}
			if(pics.size()>0){
				grid1.setVisibility(View.VISIBLE);
				grid1.setAdapter(new GridAdapter(this, pics));
			}else{
				grid1.setVisibility(View.GONE);
			}
			
			if(others.size()>0){
				attachmentList.setVisibility(View.VISIBLE);
				attachmentList.setAdapter(new NoScrollListAdapter(HomeworkDetailStudentForTea.this, others));
			}else{
				attachmentList.setVisibility(View.GONE);
			}
			
			// pics is final so this listener can pass the whole image list to BxGallery, which
			// opens at the tapped position.
			grid1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					Intent i = new Intent(HomeworkDetailStudentForTea.this, BxGallery.class);
					i.putExtra("org.boxiao.IMAGES", pics);
					i.putExtra("org.boxiao.IMAGE_POSITION", pos);
					i.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
					startActivity(i);
				}
			});
		}
		
		// 批改信息
		HomeworkDetailStudentForTeaModel correctHomework = currentHomework.getCorrectHomework();
		
		// The correction decides the screen mode. With null the work is not graded yet, so the
		// teacher may mark it but has nothing to delete; otherwise marking is hidden and deletion
		// is offered.
		if (correctHomework == null) {
			// 未批改
			llo_approve.setVisibility(View.GONE);
			mark.setVisibility(View.VISIBLE);
			rightActionImage.setVisibility(View.GONE);
		} else {
			rightActionImage.setVisibility(View.VISIBLE);
			// 已批改
			mark.setVisibility(View.GONE);
			
			// 批改内容
			llo_approve.setVisibility(View.VISIBLE);

			
			tv_approve_time
				.setText(TimeUtils.formatDateMinute(correctHomework.getCrtTime()));
			// formatScore turns the evaluation type and its JSON value into a labelled string.
			tv_approve_score
				.setText(formatScore(correctHomework.getEvaluationId(), correctHomework.getEvaluationValue()));
			tv_approve_content
				.setText(correctHomework.getContent());
			
			// 批改附件
			if (!TextUtils.isEmpty(correctHomework.getFileUrl())) {
				ArrayList<String> others = new ArrayList<String>();
				final ArrayList<String> pics = new ArrayList<String>();
				// Uses the same split as the answer attachments but fills grid2 and the second
				// list, so the two sets stay apart.
				String[] urls = correctHomework.getFileUrl().split(";");
				for(int i = 0 ; i < urls.length ; i++){
					if(MIMEUtils.getInstance().isImage(urls[i])){
						pics.add(urls[i]);
					}else{
						others.add(urls[i]);
					}
				}
				if(pics.size()>0){
					grid2.setVisibility(View.VISIBLE);
					grid2.setAdapter(new GridAdapter(this, pics));
				}else{
					grid2.setVisibility(View.GONE);
				}
				
				if(others.size()>0){
					correctAttachmentList.setVisibility(View.VISIBLE);
					correctAttachmentList.setAdapter(new NoScrollListAdapter(HomeworkDetailStudentForTea.this, others));
				}else{
					correctAttachmentList.setVisibility(View.GONE);
				}
				
				grid2.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						Intent i = new Intent(HomeworkDetailStudentForTea.this, BxGallery.class);
						i.putExtra("org.boxiao.IMAGES", pics);
						i.putExtra("org.boxiao.IMAGE_POSITION", pos);
						i.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
						startActivity(i);
					}
				});
			}
		}
	}
	
	AdapterView.OnItemClickListener placeholderItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {

		}
	};
	
	AdapterView.OnItemClickListener secondPlaceholderItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {

		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finishWithResult();
			break;
		case R.id.mark:
			// Opens the approval screen with the current entry and the list model under request
			// code 15, which onActivityResult uses to recognise its answer.
			Intent intent = new Intent(HomeworkDetailStudentForTea.this, HomeworkApprove.class);
			intent.putExtra("teaModel", currentHomework);
			intent.putExtra("model", listModel);
			startActivityForResult(intent,15);
			break;
		case R.id.right_1:
			confirmDelete();
			break;
		}
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch(keyCode){
		// Key code 4 is KeyEvent.KEYCODE_BACK. Both codes close the screen through
		// finishWithResult, so the stored result code reaches the caller.
		case 4:
		case 73:
			finishWithResult();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	private void finishWithResult(){
		// setResult has to come before finish for the caller to receive resultCode, which stays 0
		// unless an approval reported 20.
		setResult(resultCode);
		finish();
	}
	
	String sampleJson = "{\"data\":[{\"doneHomeworkId\":\"bbb57eed-57ec-49c8-8656-23d8e96dde1f\",\"homeworkId\":\"66484ed5-c69e-4f19-a917-84407f4a1b6b\",\"receiverId\":\"bj0000000000000\",\"receiverName\":\"王小明\",\"crtTime\":1414738670832,\"receiverId1\":null,\"receiverName1\":null,\"content\":\"答作业\",\"fileUrl\":\"\",\"correctHomework\":{\"doneHomeworkId\":\"bbb57eed-57ec-49c8-8656-23d8e96dde1f\",\"evaluationId\":0,\"evaluationValue\":null,\"crtTime\":1414739001433,\"content\":\"欺负作业\",\"fileUrl\":\"\"}}],\"code\":null,\"status\":true,\"message\":null}" ;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 15 with result 20 has an effect: the detail is fetched again, and 20 is
		// kept so that finishWithResult passes it to the caller. Any other result leaves the
		// stored code unchanged.
		switch(requestCode){
		case 15:
			// The parameter resultCode shadows the field, so the field below is written through
			// this.resultCode.
			switch(resultCode){
				// 批改成功刷新数据
				case 20:
					loadDetail();
					// 标示动作资源代码刷新
					this.resultCode = resultCode;
					break;
			}
			break;
		}
	}
	
	/**
	 * Opens a progress dialog that the handler closes, then queries on the task executor. Success
	 * needs a status field that is true: the data array is parsed into homeworkDetails and message
	 * 0 shows it. A false or missing status sends -1 and reports the server error. A parse or
	 * network exception also sends -1, so the dialog closes in those cases too.
	 */
	private void loadDetail() {
		progressDialog = new BXProgressDialog(this,
				getString(R.string.tip_getting_data));
		progressDialog.show();

		mApp.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {
				final String result = mApp.getControllerNet().getReplyAndCorrect(
						HomeworkDetailStudentForTea.this, listModel.getHomeworkId(),
						userId);
				try {
					JSONObject result_jso = new JSONObject(result);
					if (result_jso.has("status")
							&& result_jso.getBoolean("status")) {
						// 解析json
						homeworkDetails = JsonTools
								.jsonToHomeworkDetailStudentForTeaModel(result_jso.getJSONArray("data").toString());
						
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(-1);
						ErrorMessageManager.handleErrorWithDialog(HomeworkDetailStudentForTea.this,result_jso);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}
	/**
	 * With no loaded entry or no doneHomeworkId there is nothing to delete, so a message dialog is
	 * shown in place of the confirmation.
	 */
	private void confirmDelete(){
		  if(currentHomework==null||currentHomework.getDoneHomeworkId()==null)
			  createDialog(this, getString(R.string.homework_null_approve)).show();
		  else{
			  deleteDialog = new DoubleButtonDialog(this, getString(R.string.homework_delete), R.drawable.question, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On confirm, the question dialog closes, a progress dialog opens, and the
						// correction is deleted by doneHomeworkId on the task executor.
						deleteDialog.cancel();
						progressDialog = new BXProgressDialog(HomeworkDetailStudentForTea.this, getString(R.string.tip_getting_data));
						progressDialog.show();
						mApp.runOnTaskExecutor(new Runnable() {
							@Override
							public void run() {
								String result = mApp.getControllerNet().deleteCorrect(getApplicationContext(),currentHomework.getDoneHomeworkId());
								JSONObject result_jso = null;
								try {
									result_jso = new JSONObject(result);
									// A true status posts 1, so the handler calls loadDetail and
									// the screen is rebuilt from fresh data. Failures post -1,
									// which only closes the progress dialog.
									if (result_jso.getBoolean("status")) {
										handler.sendEmptyMessage(1);
									} else {
										handler.sendEmptyMessage(-1);
										ErrorMessageManager.handleErrorWithDialog(HomeworkDetailStudentForTea.this,result_jso);
									}
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(-1);
									ErrorMessageManager.handleError(result_jso);
								}
							}
						});
					}
				}, null, "");
				deleteDialog.show();
		  }
	}
	
	/**
	 * Builds a label from the evaluation type id, followed by the value of the first key in the
	 * JSON object string. Ids 1 to 4 each add a prefix and any other id adds none. For id 3 and
	 * {"s":"90"}, the result is 分数:90. If jso is not a JSON object or has no keys, the exception
	 * is printed and only the label is returned.
	 */
	private String formatScore(int id,String jso) {
		StringBuilder sb = new StringBuilder();
		switch(id){
		case 1:
			sb.append("星级:");
			break;
		case 2:
			sb.append("等级:");
			break;
		case 3:
			sb.append("分数:");
			break;
		case 4:
			sb.append("等级:");
			break;
		}
		try{
			JSONObject jso1 = new JSONObject(jso);
			// 取第一个键对应的值
			String key = jso1.keys().next().toString();
			sb.append(jso1.getString(key));
		}catch(Exception e){
			e.printStackTrace();
		}
		return sb.toString();
	}

}
