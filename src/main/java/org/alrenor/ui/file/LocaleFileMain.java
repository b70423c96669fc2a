/*
 * Entry screen of the file picker. It shows how many images, audio files and videos the external
 * media store holds, and offers the download folder, primary storage and, when one is found, an
 * external SD card. Each entry opens the matching browser with requestCode 1. The selection lives
 * in BXFileManager, so onResume re-reads count and size when a child screen returns. A child
 * finishing with result 1 clears the selection and closes this screen, result 2 is passed on to
 * this screen's caller, and any other result leaves this screen open.
 */
package org.alrenor.ui.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.utils.FileUtils;

/**
 * 文件选择首页
 */
public class LocaleFileMain extends BaseActivity implements View.OnClickListener {
	private BXFileManager fileManager;
	private TextView bottomButton;
	private TextView bottomInfoText;

	private String extSdcardPath;
	/**
	 * Every child screen is started with this code, and onActivityResult acts only on code 1.
	 */
	private final int requestCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.localefile_main);
		TextView title = (TextView) findViewById(R.id.left_title);
		title.setText(getString(R.string.localeFile));

		TextView cancel = (TextView) findViewById(R.id.right_cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(this);

		fileManager = BXFileManager.getInstance();

		bottomButton = (TextView) findViewById(R.id.localefile_bottom_btn);
		bottomInfoText = (TextView) findViewById(R.id.localefile_bottom_tv);
		bottomButton.setText(String.format(getString(R.string.bxfile_choosedCnt), 0));
		bottomButton.setOnClickListener(this);

		// 各种文件数目
		TextView picCnt = (TextView) findViewById(R.id.localefile_pic_cnt);
		// The counts are read once, on creation, and are not refreshed on resume.
		picCnt.setText(String.format(getString(R.string.bxfile_media_cnt), fileManager.countFiles(this,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
		TextView musicCnt = (TextView) findViewById(R.id.localefile_music_cnt);
		musicCnt.setText(String.format(getString(R.string.bxfile_media_cnt), fileManager.countFiles(this,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)));
		TextView videoCnt = (TextView) findViewById(R.id.localefile_video_cnt);
		videoCnt.setText(String.format(getString(R.string.bxfile_media_cnt), fileManager.countFiles(this,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI)));

		// 检测是否有扩展sd卡
		extSdcardPath = FileUtils.getExternalSdCardPath();
		// When an external card is found, the single storage entry gives way to a second storage
		// entry plus the external card entry; both storage ids open the same browser.
		if (!TextUtils.isEmpty(extSdcardPath)) {
			View localefile_sdcard = findViewById(R.id.localefile_sdcard);
			View localefile_sdcard2 = findViewById(R.id.localefile_sdcard2);
			View localefile_extSdcard = findViewById(R.id.localefile_extSdcard);
			localefile_sdcard2.setVisibility(View.VISIBLE);
			localefile_extSdcard.setVisibility(View.VISIBLE);
			localefile_sdcard.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Child screens change the shared selection, so the bottom bar is rebuilt each time this
		// screen comes back to the front.
		bottomInfoText.setText(fileManager.getSelectedTotalSize());
		int cnt = fileManager.getSelectedCount();
		bottomButton.setText(String.format(getString(R.string.bxfile_choosedCnt), cnt));
		bottomButton.setEnabled(cnt > 0);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			// Here back and cancel both clear the selection before leaving, while in the child
			// screens back keeps it.
			case R.id.right_cancel:
			case R.id.goback:
				fileManager.clearSelected();
				finish();
				break;
			case R.id.localefile_picture:
				// Images open the grid screen. Audio and video share the list browser, which takes
				// its media store URI as the intent data and its title as an extra.
				intent = new Intent(this, LocaleFileGallery.class);
				startActivityForResult(intent, requestCode);
				break;
			case R.id.localefile_music:
				intent = new Intent(this, LocaleMediaFileBrowser.class);
				intent.putExtra("title", getString(R.string.bxfile_music));
				intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, requestCode);
				break;
			case R.id.localefile_video:
				intent = new Intent(this, LocaleMediaFileBrowser.class);
				intent.putExtra("title", getString(R.string.bxfile_video));
				intent.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, requestCode);
				break;
			case R.id.localefile_download:
				// The file browsers need mounted primary storage; otherwise only a toast is shown.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					intent = new Intent(this, LocaleFileBrowser.class);
					intent.putExtra("title", getString(R.string.bxfile_download));
					String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
					// The "download" folder under the storage root is created when absent, before
					// it is passed as startPath.
					String downloadPath = path + "download";// 不存在时创建download目录
					File tempFile = new File(downloadPath);
					if (!tempFile.exists()) {
						tempFile.mkdir();
					}
					intent.putExtra("startPath", downloadPath);
					startActivityForResult(intent, requestCode);
				} else {
					Toast.makeText(this, getString(R.string.SDCardNotMounted), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.localefile_sdcard:
			case R.id.localefile_sdcard2:
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					intent = new Intent(this, LocaleFileBrowser.class);
					intent.putExtra("title", getString(R.string.bxfile_sdcard));
					intent.putExtra("startPath", Environment.getExternalStorageDirectory().getAbsolutePath());
					startActivityForResult(intent, requestCode);
				} else {
					Toast.makeText(this, getString(R.string.SDCardNotMounted), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.localefile_extSdcard:
				// No mount check is made here; this entry is only shown when extSdcardPath was
				// non-empty in onCreate.
				intent = new Intent(this, LocaleFileBrowser.class);
				intent.putExtra("title", getString(R.string.bxfile_extsdcard));
				intent.putExtra("startPath", this.extSdcardPath);
				startActivityForResult(intent, requestCode);
				break;
			case R.id.localefile_bottom_btn:
				// Result 2 hands the current selection to this screen's caller.
				setResult(2);
				finish();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 from a child means cancel, so the selection is cleared; result 2 is forwarded
		// as this screen's own result. A child that finished without a result returns the default
		// cancelled code, and this screen stays open.
		if (1 == requestCode && 1 == resultCode) {
			fileManager.clearSelected();
			finish();
		} else if (1 == requestCode && 2 == resultCode) {
			setResult(resultCode);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
