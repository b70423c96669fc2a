/*
 * Shows a circle passed in the intent as "bean" and lets the user view its members or ask to join
 * it. initViews fills in the name and description, and checkJoined shows the join button only when
 * the circle is not found locally. requestJoin sends the request on a background task and reports
 * the outcome to handler as a message code. The handler closes the progress dialog and shows a
 * result dialog.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.model.QZBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinQzDetails extends BaseActivity implements View.OnClickListener {
	private QZBean qzBean = null;
	/** 进度条 */
	private BXProgressDialog progressDialog = null;

	/**
	 * Code 0 shows a success dialog, and code 1 shows one whose click finishes the activity. Code
	 * -1 matches no case, so it only closes the progress dialog.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
			switch (msg.what) {
			case 0:// 加入成功
				createDialog(JoinQzDetails.this,
						getString(R.string.join_succeed), R.drawable.succ)
						.show();
				break;
			case 1:// 以超级用户身份加入成功
				createDialog(JoinQzDetails.this,
						getString(R.string.join_succeed_super_user),
						R.drawable.succ, new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								finish();
							}
						},null).show();
				break;
			}
		}
	};
/**
 * Made visible only by checkJoined.
 */
Button requestJoinButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.join_qz_details);
		initViews();
	}

	private void initViews() {
		qzBean = (QZBean) getIntent().getSerializableExtra("bean");
		// Without a bean the activity finishes at once and no views are filled.
		if (qzBean == null) {
			finish();
		} else {
			TextView null_name, null_desc, title;

			null_name = (TextView) findViewById(R.id.name);
			null_desc = (TextView) findViewById(R.id.description);
			title = (TextView) findViewById(R.id.title);
			requestJoinButton=(Button)findViewById(R.id.request_join);
			
			title.setText(R.string.qz_details_info);
			null_name.setText(qzBean.getName());
			null_desc.setText(qzBean.getDescription() == null ? "" : qzBean.getDescription());
			
			checkJoined();
		}
	}

	/** 尚未加入该群时显示申请加入按钮 */
	private void checkJoined() {
		mApp.runOnTaskExecutor(new Runnable() {
			public void run() {
				// Looks up the circle by id in QzManager; a null result is taken to mean the user
				// has not joined it yet.
				QZBean qzb = QzManager.getInstance().getQzById(qzBean.getCircleId());
				if(qzb==null){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							requestJoinButton.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.llo_member:
			showMembers();
			break;
		case R.id.request_join:
			requestJoin();
			break;
		}
	}

	private void showMembers() {
		final BXProgressDialog bar = createProgressBar(this, getString(R.string.tip_load_data));
		bar.show();

		mApp.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {
				// Members are synced on the task executor, then QzMemberList opens on the UI
				// thread with the synced bean.
				final QZBean qzbean = QzController.syncQzMembers(qzBean);
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						bar.cancel();
						Intent intent = new Intent(JoinQzDetails.this ,QzMemberList.class);
						intent.putExtra("bean", qzbean);
						startActivity(intent);
					}		
				});
			}
		});
	}

	/**
	 * The dialog is kept in progressDialog so the handler can close it whatever the outcome.
	 */
	private void requestJoin() {
		progressDialog = new BXProgressDialog(this,
				getString(R.string.tip_getting_data));
		progressDialog.show();
		mApp.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				// Sends the circle id and the current user's name; the reply is parsed as JSON
				// with a boolean status.
				String result = mApp.getControllerNet().requestJoinCircle(JoinQzDetails.this,qzBean.getCircleId(),
								mApp.userInfo.getData().getBxc_user().getName());

				try {
					JSONObject jso = new JSONObject(result);

					boolean status = jso.getBoolean("status");
					if (status) {// 成功
						if (isSuperUser(jso)) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(0);
						}

					} else {// 失败
						// A false status closes the dialog through -1 and passes the reply to
						// ErrorMessageManager; any parse or runtime error is logged and also sent
						// as -1.
						handler.sendEmptyMessage(-1);
						ErrorMessageManager.handleError(jso);
					}
				} catch (Exception e) {
					LogUtils4Exception.logException(getClass().getName(), e);
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}

	/** 判断返回的用户类型是否为超级用户(userType 为 4) */
	private boolean isSuperUser(JSONObject jso) {
		// A null data object, a missing userType or any value other than 4 returns false; a
		// JSONException is printed and also yields false.
		if (jso.isNull("data") == false) {
			try {
				JSONObject data = jso.getJSONObject("data");
				int userType = data.getInt("userType");
				if (4 == userType){
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
