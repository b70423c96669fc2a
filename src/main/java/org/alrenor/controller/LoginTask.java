/*
 * Runs one login attempt off the UI thread and routes the outcome to the screen that started it.
 * onPreExecute checks the phone number and password, except for repeat and scan logins, and shows
 * a cancellable progress dialog. doInBackground calls the password or scan login endpoint through
 * the support object's network controller and turns the reply into an integer code. onPostExecute
 * maps that code to a cleanup, an identity chooser, an expiry notice, an error dialog or the main
 * screen. Choosing an identity starts a new LoginTask through the same flow.
 */
package org.alrenor.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.model.UserInfo;
import org.alrenor.model.server.BxcUser;
import org.alrenor.oauth.OauthActivity;
import org.alrenor.service.MainService;
import org.alrenor.support.IActivitySupport;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.account.Login;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.Utils;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Integer, Integer> {
	UserInfo userInfo;
	public BXProgressDialog progressDialog;
	String errorMessage;
	Activity activity;
	IActivitySupport support;
	/**
	 * True for a follow-up login after an identity was chosen: input checks are skipped, and
	 * performLogin sends loginName instead of the typed user name, or for scan logins an empty
	 * user id and state "2".
	 */
	boolean isAgain;
	/**
	 * Set in onPreExecute and read on the background thread; when true, loginInBackground returns
	 * 0 without any network call.
	 */
	boolean validationFailed;

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * Account id taken from the identity dialog; performLogin only sends it when isAgain is true.
	 */
	private String loginName;
	String TAG = "LoginTask";

	public LoginTask(UserInfo user, IActivitySupport supuort, boolean isAgain,
			String scanParams, String scanUserId, String scanState) {
		this(user, supuort);
		this.isAgain = isAgain;
		// Only this constructor enables scan login, so the three scan fields matter only for tasks
		// created through it.
		this.isScanLogin = true;
		this.scanParams = scanParams;
		this.scanUserId = scanUserId;
		this.scanState = scanState;
	}

	private LoginTask(UserInfo user, IActivitySupport supuort) {
		this.userInfo = user;
		this.activity = supuort.getContext();
		this.support = supuort;
	}

	boolean isScanLogin = false;

	public LoginTask(UserInfo user, IActivitySupport supuort, boolean isAgain) {
		this(user, supuort);
		this.isAgain = isAgain;
	}

	private String scanParams;
	private String scanUserId;
	private String scanState;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		errorMessage = "";
		// Repeat and scan logins carry no typed credentials to check, so they go straight to the
		// progress dialog.
		if (isAgain || isScanLogin) {
			validationFailed = false;
			progressDialog = support.createProgressBar(activity,
					activity.getString(R.string.str_loginUser));
			progressDialog.setOnCancelListener(cancelListener);
			progressDialog.show();
			return;
		}
		// Checks run in order and stop at the first failure, so only one message is shown; the
		// task still runs, but its background step returns 0.
		if (TextUtils.isEmpty(userInfo.getUserName())) {
			support.createDialog(activity, activity.getString(R.string.phoneNotNull)).show();
			validationFailed = true;
			return;
		} else if (!Utils.isValidMobile(userInfo.getUserName())) {
			support.createDialog(activity, activity.getString(R.string.phoneFormatErr)).show();
			validationFailed = true;
			return;
		} else if (TextUtils.isEmpty(userInfo.getUserPassword())) {
			support.createDialog(activity, activity.getString(R.string.pwdNotNull)).show();
			validationFailed = true;
			return;

		}else{
    		validationFailed = false;
    		progressDialog = support.createProgressBar(activity,activity.getString(R.string.str_loginUser));
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.show();
    	}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return loginInBackground(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		handleLoginResult(result);
	}

	/**
	 * Code 0 makes handleLoginResult clear the stored login data.
	 */
	protected Integer loginInBackground(Void... params) {
		if (validationFailed) {
			return 0;
		}
		return performLogin();
	}

	/**
	 * Codes handled: 0 failed input check, 2 choose an identity, 3 expired account, 200 success,
	 * and LOGIN_FAILED_CODE, already reported by performLogin. Any other value, including 1 for an
	 * unparsable reply or the server's status_code, clears login data and shows a generic error
	 * dialog.
	 */
	protected void handleLoginResult(Integer result) {
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		// 登录请求失败
		if (result == LOGIN_FAILED_CODE) {
		} else {
			if (result == 0) {// 参数检查失败
				BxApplication.getInstance().clearLoginData();
			} else if (result == 2) {// 需要选择身份
				List<BxcUser> users = userInfo.getData().getBxc_users();
				int len;
				// Scan logins add one extra row for creating a new user; for example, two returned
				// users give an array of length 3 whose last entry is the create-user string.
				if (isScanLogin) {
					len = users.size() + 1;
				} else {
					len = users.size();
				}
				String[] strs = new String[len];
				for (int i = 0; i < users.size(); i++) {
					BxcUser user = users.get(i);
					StringBuilder sb = new StringBuilder();
					// Each row reads 【school】name, with the phone number in place of the school
					// when the school name is null.
					sb.append("【").append((user.getSchoolName()==null)?user.getPhoneNo():user.getSchoolName()).append("】").append(
							user.getName());
					strs[i] = sb.toString();
				}
				if (isScanLogin) {
					strs[len - 1] = activity.getString(R.string.scan_create_user);
				}
				showIdentityChooser(strs);

			} else if (result == 3) {// 应用已经过期，不能使用
				// Code 3 is only returned for scan logins with a non-null user list; the first
				// entry's phone is shown, and the activity must be a Login for the cast below.
				String phone = userInfo.getData().getBxc_users().get(0)
						.getPhoneNo();
				String msg = userInfo.getData().getExpiresMsg();
				((Login) activity).showPhoneAndMessage(phone, msg);
			} else if (result != 200) {
				BxApplication.getInstance().clearLoginData();
				ErrorMessageManager.handleErrorWithDialog(activity, null);
			} else {
				// An OAuth activity finishes the flow itself; otherwise the main service is
				// started with the connect action and the main screen replaces this activity.
				if (activity instanceof OauthActivity) {
					OauthActivity oauth = (OauthActivity) activity;
					oauth.onLoginSuccess();
				} else {
					Intent intent = new Intent();
	                intent.setAction("org.alrenor.action.CONNECT");
	                intent.setPackage(activity.getPackageName());
					MainService.startMainService(activity, intent);
					activity.startActivity(new Intent(activity, BoXiao.class));
					activity.finish();
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A cancelled task skips onPostExecute, so the dialog is closed here instead.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}

	/**
	 * Returned when the server reply has status false; the error has already gone to
	 * ErrorMessageManager, so handleLoginResult does nothing more for it.
	 */
	private final int LOGIN_FAILED_CODE = 8888;

	/**
	 * 请求登录接口并保存登录信息
	 * 
	 * @return
	 */
	public Integer performLogin() {
		// Taken before the request, so the server time offset computed below also includes the
		// request's latency.
		long curTime = System.currentTimeMillis();
		String loginResultStr;
		if (!isScanLogin) {
			loginResultStr = support.getControllerNet().login(activity,
					isAgain ? loginName : userInfo.getUserName(),
					userInfo.getUserPassword(), isAgain);
		} else {
			// On a repeat scan login the user id is sent empty and the state as "2", whatever was
			// passed to the constructor.
			loginResultStr = support.getControllerNet().scanLogin(scanParams,
					isAgain ? "" : scanUserId, isAgain ? "2" : scanState);
		}
		try {
			// This first parse only reads the status flag, so server errors are reported before
			// the full model mapping.
			JSONObject obj = new JSONObject(loginResultStr);
			boolean status = obj.getBoolean("status");
			if (!status) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				ErrorMessageManager.handleError(obj);
				return LOGIN_FAILED_CODE;
			}
		} catch (Throwable e) {
			// A reply that is not valid JSON is logged and the dialog is closed on the UI thread;
			// execution goes on to the full parse, whose failure returns 1.
			LogUtils4Exception.logException(TAG, e);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
				}
			});
		}

		org.alrenor.model.server.Result result;
		try {
			result = (org.alrenor.model.server.Result) JsonTools.jsonToObj(
					loginResultStr,
					org.alrenor.model.server.Result.class);
		} catch (Exception e) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
				}
			});
			LogUtils4Exception.logException(TAG, e);
			return 1;
		}
		
		// Branch order matters: a false status comes first, then an expired scan login with a user
		// list (3), then any user list (2, identity choice). Only a reply without a user list
		// counts as a completed login.
		boolean status = result.isStatus();
		Integer integer;
		if (!status){
			errorMessage = result.getMessage();
			integer = result.getStatus_code();
		} else if (isScanLogin && result.getData().isExpires()
                && result.getData().getBxc_users() != null) {
            userInfo.setData(result.getData());
            integer = 3;
		} else if (result.getData().getBxc_users() != null) {
			userInfo.setData(result.getData());
			integer = 2;
		} else {
			// The study space host gets a trailing slash before it is stored on the user.
			String bxcSpaceHost = result.getData().schoolControl.studySpace.serverHost;
			result.getData().getBxc_user()
					.setBxcSpaceHost(bxcSpaceHost + "/");
			// Offset from device clock to server clock; for example, a server stamp of 1,000,500
			// against a local 1,000,000 gives 500 ms.
			userInfo.setScTimeDiff(result.getData().getBaseTimestamp() - curTime);
			userInfo.setData(result.getData());
			support.getBxApplication().userInfo = userInfo;
			// A scan login has no typed phone number, so the one in the server record becomes the
			// user name saved as phoneNo below.
			if (isScanLogin) {
				String phoneNo = userInfo.getData().getBxc_user().getPhoneNo();
				userInfo.setUserName(phoneNo);
			}
			BxPreferences
					.putGlobalString(activity, "schoolId",
							result.getData().getBxc_user().getSchoolId());
			BxPreferences.putGlobalString(activity, "fileServerAddr", result
					.getData().getFileServerAddr());
			BxPreferences.putGlobalString(activity, "user_bt", result.getData()
					.getBt());
			BxPreferences.putGlobalString(activity, "user_st", result.getData()
					.getSt());
			BxPreferences.putGlobalString(activity, "user_expired", result
					.getData().getExpired());
			BxPreferences.putGlobalString(activity, "user_id", result.getData()
					.getBxc_user().getScUserId_valid());
			BxPreferences.putGlobalString(activity, "scUserId", result.getData()
					.getBxc_user().getScUserId());
			BxPreferences.putGlobalString(activity, "userId", result.getData()
					.getBxc_user().getUserId());
			
			BxPreferences.putGlobalBoolean(activity, "login", true);
			
			BxPreferences
					.putGlobalString(activity, "phoneNo", userInfo.getUserName());
			BxPreferences.putGlobalString(activity, "userPwd", userInfo
					.getData().getBxc_user().getPwd());
			// The typed password is dropped from the in-memory UserInfo once the server's pwd
			// value has been stored.
			userInfo.setUserPassword(null);
			
			// Entries whose module id is 1005 are removed before the user is saved.
			for (int i = 0; i < userInfo.getData().getMoudles().size(); i++) {
				if (userInfo.getData().getMoudles().get(i).getMoudleId() == 1005) {
					userInfo.getData().getMoudles().remove(i);
				}
			}

			// Runs after every field on userInfo has been set, so what is saved holds the server
			// data, the time offset and the cleared password.
			support.getBxApplication().saveUser(userInfo);

			// 创建数据库表
			support.getBxApplication()
					.createDatabases(userInfo.getData().getBxc_user().getScUserId());
			LogUtils.verbose(TAG, "login init ok");
			integer = 200;
		}
		return integer;
	}

	/**
	 * Cancelling the progress dialog cancels the running task.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			cancelLogin();
			LogUtils.verbose(TAG, "cancelTaskListener");
		}
	};

	/**
	 * call this to cancel login
	 */
	protected void cancelLogin() {
		// cancel(true) may interrupt the background thread; a finished task is left alone.
		if (Status.FINISHED != getStatus()) {
			cancel(true);
		}
	}

	private void showIdentityChooser(final String[] strs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.choose_identity))
				.setItems(strs, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						for (int i = 0; i < strs.length; i++) {
							LogUtils.debug(TAG, strs[i]);
						}
						// This last row exists only in scan mode, so choosing it restarts the scan
						// login with a blank UserInfo and the original scan user id as login name.
						if ((which + 1) == strs.length && isScanLogin) {
							UserInfo userInfo = new UserInfo();
							LoginTask lt = new LoginTask(userInfo, support,
									true, scanParams, "", "2");
							lt.setLoginName(scanUserId);
							support.putAsyncTask(lt);
						} else if (!isScanLogin) {
							// Password login: the chosen account's phone and the previously typed
							// password are reused, and its user id becomes loginName for a repeat
							// login.
							UserInfo userInfo = new UserInfo();
							String loginName = LoginTask.this.userInfo.getData()
									.getBxc_users().get(which).getUserId();
							String phoneNo = LoginTask.this.userInfo.getData()
									.getBxc_users().get(which).getPhoneNo();
							userInfo.setUserName(phoneNo);
							userInfo.setUserPassword(LoginTask.this.userInfo
									.getUserPassword());
							LoginTask lt = new LoginTask(userInfo, support,
									true);
							lt.setLoginName(loginName);
							support.putAsyncTask(lt);
						} else {
							// Scan login with an existing account: isAgain stays false, so the
							// chosen user id is sent as scanUserId with the original scan state.
							UserInfo userInfo = new UserInfo();
							String loginName = LoginTask.this.userInfo.getData()
									.getBxc_users().get(which).getUserId();
							String phoneNo = LoginTask.this.userInfo.getData()
									.getBxc_users().get(which).getPhoneNo();
							userInfo.setUserName(phoneNo);
							userInfo.setUserPassword(LoginTask.this.userInfo
									.getUserPassword());
							LoginTask lt = new LoginTask(userInfo, support,
									false, scanParams, loginName, scanState);
							lt.setLoginName(loginName);
							support.putAsyncTask(lt);
						}

					}

				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
