/*
 * Shows an update prompt whose message, download URL and forced flag come from the launching
 * intent. Confirming starts the APK download and closes the dialog; declining closes it and, for a
 * forced update, exits the whole app.
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.alrenor.AppManager;
import org.alrenor.R;
import org.alrenor.Constants;
import org.alrenor.utils.FileDownloader;

public class DialogActivityUpdate extends Activity implements View.OnClickListener {

  String logTag = "DialogActivityUpdate";
  String downloadUrl;
  /** 1: a forced update; declining it closes the app. */
  int isMust;

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btn_ok:// 更新
      // Saves the package as alrenor.apk in Constants.downloadDir.
      FileDownloader downloader = new FileDownloader(this, true);
      downloader.download(downloadUrl, Constants.downloadDir, "alrenor.apk");
      finish();
      break;
    case R.id.btn_cancel:
      finish();
      if (isMust == 1) {
        AppManager.getInstance().exitApp(this);
      }
      break;
    default:
      break;
    }
  }

  @Override
  public void onBackPressed() {
    // Back takes the cancel path, so a forced update can't be dismissed without exiting the app.
    onClick(findViewById(R.id.btn_cancel));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_version_update);

    // A failure while reading extras is logged; the fields left unset keep their defaults, a null
    // URL and isMust 0.
    try {
      Intent intent = getIntent();
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
      if(fromNotification){
        startService(new Intent("org.alrenor.action.NOTIFICATION_CLICKED"));
      }
      String updateContent = intent.getStringExtra("msg");
      downloadUrl = intent.getStringExtra("downUrl");
      isMust = intent.getIntExtra("isMust", 0);
      ((TextView) findViewById(R.id.msg)).setText(updateContent);
    } catch (Exception e) {
      Log.e(logTag, Log.getStackTraceString(e));
    }
  }
}
