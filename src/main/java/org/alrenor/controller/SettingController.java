package org.alrenor.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DialogActivityUpdate;
import org.alrenor.ui.common.DoubleButtonDialog;
import org.alrenor.ui.common.fragment.TabSettings;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.FileUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.PackageUtil;
import org.json.JSONObject;

/**
 * Work behind the settings tab and the feedback screen: the version check, the cache size and
 * clearing, sending feedback and uploading the crash log. The network calls block the calling
 * thread; dialogs and views are touched on the main thread.
 */
public class SettingController {
	private final String logTag = "SettingController";

	/** Directories whose files count as cache: cached and received files, camera shots, compressed copies. */
	private static final String[] cacheDirs = { Constants.fileRecvDir, Constants.cameraDir, Constants.compressDir };

	/**
	 * Asks the support server for the latest build. A newer build opens DialogActivityUpdate;
	 * otherwise a manual check (isAuto false) says the app is up to date.
	 */
	public void checkUpdate(final BxApplication app, final Activity activity, final BXProgressDialog dialog, final boolean isAuto) {
		showDialog(app, dialog);
		try {
			int versionCode = PackageUtil.getVersionCode();
			String result = app.getControllerNet().getLatestVersion(activity, "1", versionCode);
			dismissDialog(app, dialog);
			JSONObject jsoResult = new JSONObject(result);
			if (!jsoResult.getBoolean("status")) {
				if (!isAuto) {
					ErrorMessageManager.handleErrorWithDialog(activity, jsoResult);
				}
				return;
			}
			JSONObject body = jsoResult.optJSONObject("data");
			int serverVersionCode = 0;
			if (body != null && !body.isNull("buildNo")) {
				serverVersionCode = body.getInt("buildNo");
			}
			if (serverVersionCode > versionCode) {
				Intent intent = new Intent(activity, DialogActivityUpdate.class);
				intent.putExtra("msg", body.getString("showMsg"));
				intent.putExtra("downUrl", body.getString("downUrl"));
				intent.putExtra("ver", body.optString("clientVersion"));
				intent.putExtra("isMust", body.optInt("isMust"));
				activity.startActivity(intent);
			} else if (!isAuto) {
				app.showToast(R.string.upToDate);
			}
		} catch (Exception e) {
			dismissDialog(app, dialog);
			LogUtils4Exception.logException(logTag, e);
			if (!isAuto) {
				app.showToast(R.string.update_fail);
			}
		}
	}

	/**
	 * Measures the cache in the background, closes progressBar and asks whether to clear it. The
	 * files counted are the ones deleted, so files written after the count are kept.
	 */
	public void showClearCacheDialog(final BxApplication app, final Activity activity, final TabSettings fragment, final BXProgressDialog progressBar) {
		app.runOnBackground(new Runnable() {
			@Override
			public void run() {
				final List<File> files = findCacheFiles(System.currentTimeMillis());
				final String size = FileUtils.formatFilesSize(files);
				app.postToMain(new Runnable() {
					@Override
					public void run() {
						if (progressBar != null && progressBar.isShowing()) {
							progressBar.dismiss();
						}
						if (activity.isFinishing()) {
							return;
						}
						final DoubleButtonDialog[] holder = new DoubleButtonDialog[1];
						holder[0] = new DoubleButtonDialog(activity, activity.getString(R.string.clearCacheAsk, size), R.drawable.question,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										holder[0].cancel();
										clearCache(app, activity, fragment, files);
									}
								}, null, null);
						holder[0].show();
					}
				});
			}
		});
	}

	private void clearCache(final BxApplication app, final Activity activity, final TabSettings fragment, final List<File> files) {
		app.runOnBackground(new Runnable() {
			@Override
			public void run() {
				FileUtils.deleteFiles(files);
				app.postToMain(new Runnable() {
					@Override
					public void run() {
						ImageLoader.getInstance().clearMemoryCache();
						app.showToast(R.string.deleteSucc);
					}
				});
				refreshCacheSize(app, activity, fragment);
			}
		});
	}

	/**
	 * Measures the cache in the background and shows its size on the fragment's clear-cache
	 * button.
	 */
	public void refreshCacheSize(final BxApplication app, final Activity activity, final TabSettings fragment) {
		app.runOnBackground(new Runnable() {
			@Override
			public void run() {
				final String size = FileUtils.formatFilesSize(findCacheFiles(System.currentTimeMillis()));
				app.postToMain(new Runnable() {
					@Override
					public void run() {
						if (fragment.isAdded() && fragment.clearCacheButton != null) {
							fragment.clearCacheButton.setText(fragment.getString(R.string.clearCacheSize, size));
						}
					}
				});
			}
		});
	}

	private List<File> findCacheFiles(long before) {
		List<File> files = new ArrayList<File>();
		for (String dir : cacheDirs) {
			File root = new File(dir);
			if (root.exists()) {
				files.addAll(FileUtils.findFilesModifiedBefore(before, root));
			}
		}
		return files;
	}

	/**
	 * Sends the feedback text; on success says so and closes the feedback screen.
	 */
	public void sendFeedback(final BxApplication app, final Activity activity, final BXProgressDialog dialog, String content, String userId) {
		showDialog(app, dialog);
		try {
			String result = app.getControllerNet().submitSuggestion(activity, content, userId);
			dismissDialog(app, dialog);
			JSONObject jsoResult = new JSONObject(result);
			if (jsoResult.getBoolean("status")) {
				app.showToast(R.string.publishSucc);
				activity.finish();
			} else {
				ErrorMessageManager.handleErrorWithDialog(activity, jsoResult);
			}
		} catch (Exception e) {
			dismissDialog(app, dialog);
			LogUtils4Exception.logException(logTag, e);
		}
	}

	/**
	 * Uploads the crash log (LogUtils4Exception.throwableLogPath) to the file server, reports its
	 * url to the support server, and deletes the log once it is reported.
	 */
	public void uploadErrorLog(final Activity activity, final BXProgressDialog dialog) {
		final BxApplication app = BxApplication.getInstance();
		File logFile = new File(LogUtils4Exception.throwableLogPath);
		if (!logFile.exists()) {
			return;
		}
		showDialog(app, dialog);
		try {
			String uploadResult = app.getControllerNet().uploadToFileServer(activity, logFile.getAbsolutePath(), "log");
			JSONObject jobj = new JSONObject(uploadResult);
			if ("true".equalsIgnoreCase(jobj.getString("status"))) {
				String url = jobj.getJSONArray("data").getJSONObject(0).getString("url");
				JSONObject reportResult = new JSONObject(app.getControllerNet().uploadErrorLog(url));
				if (reportResult.getBoolean("status")) {
					logFile.delete();
				} else {
					ErrorMessageManager.handleErrorWithDialog(activity, reportResult);
				}
			} else {
				ErrorMessageManager.handleErrorWithDialog(activity, jobj);
			}
		} catch (Exception e) {
			LogUtils4Exception.logException(logTag, e);
		}
		dismissDialog(app, dialog);
	}

	private void showDialog(BxApplication app, final BXProgressDialog dialog) {
		if (dialog != null) {
			app.postToMain(new Runnable() {
				@Override
				public void run() {
					dialog.show();
				}
			});
		}
	}

	private void dismissDialog(BxApplication app, final BXProgressDialog dialog) {
		if (dialog != null) {
			app.postToMain(new Runnable() {
				@Override
				public void run() {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
