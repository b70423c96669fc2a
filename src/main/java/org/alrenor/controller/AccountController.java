/*
 * Drives the account screens for password change, password recovery and user ID lookup, using the
 * network controller from BxApplication. Each public method makes a blocking request and then
 * posts dialog dismissal and screen updates to the UI thread with runOnUiThread, so callers run it
 * off the UI thread; the retry buttons do this through runOnTaskExecutor. Responses are JSON
 * objects whose boolean "status" selects success, and failures carry a "code" and an optional
 * "message" that go to ErrorMessageManager or into an AlertDialog. An exception while parsing ends
 * in a toast and a logged exception.
 */
package org.alrenor.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import org.alrenor.AppManager;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.ui.account.GetBackPwd;
import org.alrenor.ui.account.GetBackScUserId;
import org.alrenor.ui.account.GetBackScUserPwd;
import org.alrenor.ui.account.Login;
import org.alrenor.ui.account.ModifyPwd;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.Utils;
import org.json.JSONObject;

public class AccountController {

	private static String logTag = "AccountController";
	/**
	 * Runs local checks in a fixed order and stops at the first one that fails: empty old
	 * password, empty first new password, empty confirmation, mismatch, then
	 * Utils.isValidPassword. For example, old "a", new "abc" and confirmation "abd" shows
	 * pwdNotSame and makes no request. Only when every check passes is the progress dialog shown
	 * and updatePassword called; on status true the screen closes.
	 */
	public static void changePassword(final BxApplication bxApp,
			final ModifyPwd cxt, final BXProgressDialog dialog,
			final String oldPwd, final String newPwd1, final String newPwd2) {
		if (TextUtils.isEmpty(oldPwd)) {
			bxApp.showToast(R.string.pwdNotNull);
		} else if (TextUtils.isEmpty(newPwd1)) {
			bxApp.showToast(R.string.newPwdNotNull);
		} else if (TextUtils.isEmpty(newPwd2)) {
			bxApp.showToast(R.string.newPwdNotNull);
		} else if (!newPwd1.equals(newPwd2)) {
			bxApp.showToast(R.string.pwdNotSame);
		}  else if (!Utils.isValidPassword(newPwd1)) {
			bxApp.showToast(R.string.pwdLengthWarn);
		} else {
			// Posted to the UI thread because the request below blocks the calling thread.
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.show();
				}
			});
			// 验证成功
			try {
				String result = bxApp.getControllerNet().updatePassword(oldPwd, newPwd1);
				cxt.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.cancel();
					}
				});
				// A malformed response makes the JSONObject constructor throw, which lands in the
				// catch and shows modifyPwdErr.
				JSONObject jsoResult = new JSONObject(result);
				boolean status = jsoResult.getBoolean("status");
				if (status) {
					bxApp.showToast(R.string.modifyPwdSucc);
					cxt.finish();
				} else {
					ErrorMessageManager.handleErrorWithDialog(cxt, jsoResult);
				}
			} catch (Exception e) {
				bxApp.showToast(R.string.modifyPwdErr);
				LogUtils4Exception.logException(logTag, e);
			}
		}
	}

	/**
	 * "status" true advances to step 2. The BXC_FINDPWD_EXPIRE code, matched ignoring case,
	 * returns to step 1. Any other error calls refreshPicCode before showing the error dialog.
	 */
	public static void submitFindPwdInfo(final GetBackPwd cxt,
			final BXProgressDialog dialog, String name, String schoolId,
			String phoneNo, String picVldCode, String picKey) {
		final BxApplication bxApp = BxApplication.getInstance();
		// The request runs before the try, so an exception thrown by it is not caught in this
		// method.
		String result = bxApp.getControllerNet().generateFindPwdSmsVldCode(name, schoolId, phoneNo,
				picVldCode, picKey);
		try {
			// Cancellation is posted before parsing, so the progress dialog closes even when the
			// response cannot be parsed.
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});
			JSONObject jsoResult = new JSONObject(result);
			boolean status = jsoResult.getBoolean("status");
			if (status) {
				cxt.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cxt.goToStep(2);
						cxt.startCountDown();
					}
				});
			} else if ("BXC_FINDPWD_EXPIRE".equalsIgnoreCase(jsoResult.getString("code"))) {
				bxApp.showToast(R.string.verification_expired);
				cxt.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cxt.goToStep(1);
					}
				});
			} else {
				cxt.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cxt.refreshPicCode();
					}
				});
				ErrorMessageManager.handleErrorWithDialog(cxt, jsoResult);
			}
		} catch (Exception e) {
			bxApp.showToast(R.string.get_verificationcode_err);
			LogUtils4Exception.logException(logTag, e);
		}
	}

	/**
	 * Requests the SMS code again for the given picture key. Unlike submitFindPwdInfo, success
	 * only restarts the countdown and keeps the current step, and other errors go straight to the
	 * error dialog without refreshing the picture code.
	 */
	public static void verifyPicCode(final GetBackPwd cxt,
			final BXProgressDialog dialog, String picKey) {
		final BxApplication bxApp = BxApplication.getInstance();
		String result = bxApp.getControllerNet().againGetFindPwdSmsVldCode(picKey);
		try {
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});
			JSONObject jsoResult = new JSONObject(result);
			boolean status = jsoResult.getBoolean("status");
			if (status) {
				cxt.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cxt.startCountDown();
					}
				});
			} else if ("BXC_FINDPWD_EXPIRE".equalsIgnoreCase(jsoResult.getString("code"))) {
				bxApp.showToast(R.string.verification_expired);
				cxt.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cxt.goToStep(1);
					}
				});
			} else {
				ErrorMessageManager.handleErrorWithDialog(cxt, jsoResult);
			}
		} catch (Exception e) {
			bxApp.showToast(R.string.get_verificationcode_err);
			LogUtils4Exception.logException(logTag, e);
		}
	}

	/**
	 * Sends the SMS code and phone number to recover the password, then builds one AlertDialog on
	 * the UI thread for the outcome. On success its OK button closes every activity through
	 * AppManager and opens Login. On failure the user can retry: a new progress dialog is shown
	 * and this method runs again on the task executor with the same code and phone, so each retry
	 * repeats the whole flow.
	 */
	public static void verifySmsCode(final GetBackPwd cxt,
			final BXProgressDialog dialog, final String vldCode,
			final String phoneNo) {
		final BxApplication bxApp = BxApplication.getInstance();
		String result = bxApp.getControllerNet().getUserPassword(phoneNo, vldCode);
		try {
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});
			final JSONObject jsoResult = new JSONObject(result);
			final boolean status = jsoResult.getBoolean("status");
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
					builder.setTitle(R.string.warn);
					if (status) {
						builder.setMessage(String.format(cxt
								.getString(R.string.getbackPwdSucc), phoneNo));
						builder.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// go back
										cxt.finish();
										AppManager.getInstance().finishAllActivities((Context) cxt);
										Intent intent = new Intent(cxt,
												Login.class);
										cxt.startActivity(intent);
									}

								});
					} else {
						// Read in its own try because getString throws when "code" is missing;
						// code then stays null, equalsIgnoreCase(null) returns false, and the
						// message branch is used.
						String code = null;
						try {
							code = jsoResult.getString("code");
						} catch (Throwable e) {
							LogUtils4Exception.logException(logTag, e);
						}
						if ("BXC_FINDPWD_EXPIRE"
								.equalsIgnoreCase(code)) {
							bxApp.showToast(R.string.verification_expired);
							// This code already runs on the UI thread, where runOnUiThread runs
							// goToStep at once.
							cxt.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									cxt.goToStep(1);
								}
							});
						} else {
							// isNull is true both when "message" is absent and when it holds JSON
							// null, and either case falls back to the getbackPwdFail text.
							if (jsoResult.isNull("message")) {
								builder.setMessage(cxt.getString(R.string.getbackPwdFail));
							} else {
								try {
									String msg = jsoResult.getString("message");
									builder.setMessage(msg);
								} catch (Exception e) {
								}
							}
							builder.setPositiveButton(R.string.retry,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											final BXProgressDialog dia = bxApp
													.createProgressDialog(
															cxt,
															cxt.getString(R.string.gettingbackPwd));
											dia.show();
											bxApp.runOnTaskExecutor(new Runnable() {
												@Override
												public void run() {
													verifySmsCode(cxt, dia,
															vldCode, phoneNo);
												}
											});
										}
									});
							// A null listener only dismisses the dialog.
							builder.setNegativeButton(R.string.cancel,
									null);
						}
					}
					builder.create().show();
				}
			});
		} catch (Exception e) {
			bxApp.showToast(R.string.getbackPwdFail);
			LogUtils4Exception.logException(logTag, e);
		}
	}
	
	/**
	 * Looks up user IDs by name, school and role. The "data" array goes to showSearchResults on
	 * the calling thread, not through runOnUiThread, and a missing "data" key throws and ends in
	 * the getbackUserNameFail toast.
	 */
	public static void searchScUserId(final GetBackScUserId cxt, final BXProgressDialog dialog,
				final String name,final String schoolId,final String role){
		final BxApplication bxApp = BxApplication.getInstance();
		final String result = bxApp.getControllerNet().getScUserByName(name,schoolId,role);
		try {
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});
			JSONObject obj = new JSONObject(result);
			boolean status = obj.getBoolean("status");
			if (status) {
				cxt.showSearchResults(obj.getJSONArray("data"));
			} else {
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}
		} catch (Exception e) {
			bxApp.showToast(R.string.getbackUserNameFail);
			LogUtils4Exception.logException(logTag, e);
		}
	}
	
	/**
	 * Recovers a password by user name, school and phone in the same way as verifySmsCode, except
	 * that there is no expiry-code branch and success only closes this screen. Retry sends the
	 * same three values again.
	 */
	public static void findPwdByPhone(final GetBackScUserPwd cxt,
			final BXProgressDialog dialog, final String username, final String schoolId,
			final String phoneNo) {
		final BxApplication bxApp = BxApplication.getInstance();
		String result = bxApp.getControllerNet().getScUserPassword(username, schoolId, phoneNo);
		try {
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});
			final JSONObject jsoResult = new JSONObject(result);
			final boolean status = jsoResult.getBoolean("status");
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
					builder.setTitle(R.string.warn);
					if (status) {
						builder.setMessage(String.format(cxt.getString(R.string.getbackPwdSucc), phoneNo));
						builder.setPositiveButton(R.string.sure,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// go back
										cxt.finish();
									}
								});
					} else {
						if (jsoResult.isNull("message")) {
							builder.setMessage(cxt
									.getString(R.string.getbackPwdFail));
						} else {
							try {
								String msg = jsoResult.getString("message");
								builder.setMessage(msg);
							} catch (Exception e) {
								LogUtils4Exception.logException(logTag, e);
							}
						}
						builder.setPositiveButton(R.string.retry,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										final BXProgressDialog dia = bxApp
												.createProgressDialog(
														cxt,
														cxt.getString(R.string.gettingbackPwd));
										dia.show();
										bxApp.runOnTaskExecutor(new Runnable() {

											@Override
											public void run() {
												findPwdByPhone(cxt, dia,
														username, schoolId,
														phoneNo);
											}
										});
									}
								});
						builder.setNegativeButton(R.string.cancel, null);

					}
					builder.create().show();
				}
			});
		} catch (Exception e) {
			bxApp.showToast(R.string.getbackPwdFail);
			LogUtils4Exception.logException(logTag, e);
		}
	}

}
