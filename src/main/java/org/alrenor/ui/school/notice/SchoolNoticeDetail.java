/*
 * Shows one notice passed in the "notice" Intent extra, with its text fields and one row per
 * attachment listed in its accessoriesList JSON. Attachment rows carry the file name in tag1 and
 * the file number in tag3. A tap builds the download URL on a worker thread, stores it in tag2,
 * and starts a FileDownloader on the UI thread. When a download succeeds, onSuccess finds the row
 * whose tag2 equals the reported URL and switches it to the downloaded state.
 */
package org.alrenor.ui.school.notice;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.NoticeBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.utils.FileDownloader;
import org.alrenor.utils.FileUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.TimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 校园通知详情
 */
public class SchoolNoticeDetail extends BaseActivity implements
		View.OnClickListener, FileDownloader.FileDownLoadListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_notice_detail);
		Intent intent = getIntent();
		// This extra is the Serializable NoticeBean put by SchoolNotice.onItemClick.
		NoticeBean notice = (NoticeBean) intent.getSerializableExtra("notice");
		showNotice(notice);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			// Only attachment rows carry both tags, so other clickable views fall through here and
			// do nothing.
			if (v.getTag(R.id.tag3) != null && v.getTag(R.id.tag1) != null) {
				final String fileName = v.getTag(R.id.tag1).toString();
				final String id = v.getTag(R.id.tag3).toString();
				BxApplication.getInstance().runOnTaskExecutor(new Runnable() {

					@Override
					public void run() {
						// The download URL is the user's adapter base URL plus the attachment path
						// and the file number from tag3.
						final String url = getUserInfo().getData().getBxc_user()
								.getUrl_adapter()
								+ "/mobile/api/notice/attachment/" + id;
						// The URL is stored on the row so onSuccess can match the finished
						// download back to this row.
						v.setTag(R.id.tag2, url);
						LogUtils.verbose("下载", url);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								FileDownloader loader = new FileDownloader(SchoolNoticeDetail.this);
								loader.setFileDownLoadListener(SchoolNoticeDetail.this);
								loader.downloadToDefaultDir(url, fileName);
							}
						});

					}
				});
			}
		}
	}

	private void showNotice(NoticeBean notice) {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(notice.title);
		TextView tv_unitName = (TextView) findViewById(R.id.tv_unitName);
		tv_unitName.setText(notice.releaseUnitName);
		TextView tv_name = (TextView) findViewById(R.id.tv_name);
		tv_name.setText(notice.releasePeopleName);
		TextView tv_time = (TextView) findViewById(R.id.tv_time);
		tv_time.setText(TimeUtils.formatDateMinute(notice.releaseDate));
		TextView tv_content = (TextView) findViewById(R.id.tv_content);
		tv_content.setText(notice.content);
		LinearLayout accessory_ll = (LinearLayout) findViewById(R.id.accessory_ll);
		try {
			// Malformed JSON or a missing "fileName" or "fileNo" jumps to the catch, leaving any
			// rows already added in place.
			JSONArray array = new JSONArray(notice.accessoriesList);
			int len = array.length();
			if (len > 0) {
				accessory_ll.setVisibility(View.VISIBLE);
				ColorStateList color = getResources().getColorStateList(
						R.color.value_color);
				TextView tv_accessory = (TextView) findViewById(R.id.tv_accessory);
				tv_accessory.setText(R.string.downloadAttchment);
				for (int i = 0; i < len; i++) {
					JSONObject obj = array.getJSONObject(i);
					String fileName = obj.getString("fileName");
					// Names that resolve outside the download directory are skipped. For example,
					// "../x" canonicalises to the parent directory and fails the prefix test, so
					// no row is shown.
					if (!TextUtils.isEmpty(fileName)
							&& isInsideDir(String.valueOf(FileUtils.getDownloadDir()), fileName)) {
						View v = LayoutInflater.from(this).inflate(
								R.layout.notice_attach_item, null);
						if (i != 0) {
							LayoutInflater.from(this).inflate(
									R.layout.divider, accessory_ll, true);
						}
						StringBuilder filePath = new StringBuilder();
						filePath.append(FileUtils.getDownloadDir())
								.append(File.separator).append(fileName);
						File file = new File(filePath.toString());
						// An attachment already in the download directory starts in the downloaded
						// state instead of offering the download icon.
						if (file != null && file.exists()) {
							View tv = v.findViewById(R.id.loaded);
							tv.setVisibility(View.VISIBLE);
							View iv = v.findViewById(R.id.download);
							iv.setVisibility(View.GONE);
						}
						TextView tv = (TextView) v.findViewById(R.id.fileName);
						tv.setText(obj.getString("fileName"));
						tv.setTextColor(color);
						v.setTag(R.id.tag1, fileName);
						v.setTag(R.id.tag3, obj.getString("fileNo"));
						v.setOnClickListener(this);
						accessory_ll.addView(v);
					}
				}
			}
		} catch (Exception e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		}
	}

	/**
	 * getCanonicalPath resolves ".." and symbolic links before comparing. Adding the separator to
	 * the prefix stops "/dl" from matching "/dl2/x", since the prefix becomes "/dl/". Any
	 * IOException during resolution counts as outside.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(base, name).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onError() {

	}

	@Override
	public void onSuccess(final String fileUrl) {
		// Once the activity is finishing, the row update is skipped.
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LogUtils.verbose(getClass().getName(), fileUrl);
					LinearLayout accessory_ll = (LinearLayout) findViewById(R.id.accessory_ll);
					// Divider views have no tag2 and are passed over. The loop stops at the first
					// row whose URL matches.
					for (int i = 0; i < accessory_ll.getChildCount(); i++) {
						View v = accessory_ll.getChildAt(i);
						if (v.getTag(R.id.tag2) != null) {
							if (v.getTag(R.id.tag2).toString().equals(fileUrl)) {
								v.findViewById(R.id.loaded).setVisibility(
										View.VISIBLE);
								v.findViewById(R.id.download).setVisibility(
										View.GONE);
								break;
							}
						}
					}
				}
			});
		}

	}

}
