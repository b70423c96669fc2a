/*
 * Lists the files of one media store category, given as the intent's data URI. Each row has a
 * checkbox that adds the file to, or removes it from, the selection held by BXFileManager.
 * loadFiles runs the query on the manager's executor, sorts the result and posts message 1 or 0 to
 * handler, which builds the list adapter or shows the empty text. Result codes follow the other
 * picker screens: 1 for cancel, 2 for confirm, none for back.
 */
package org.alrenor.ui.file;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;

/**
 * 手机本地媒体文件组显示
 */
public class LocaleMediaFileBrowser extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private BXFileManager fileManager;
	private ListView listView;
	private LocaleFileAdapter adapter;
	private TextView bottomButton;
	private TextView bottomInfoText;

	private List<BXFile> files;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.localefile_browser);

		fileManager = BXFileManager.getInstance();
		// initViews binds listView, emptyView and the bottom views. It must run before
		// initData starts the load, and before refreshBottomInfo.
		initViews();
		initData();

		refreshBottomInfo();
	}

	/**
	 * 设置标题并查找文件
	 */
	private void initData() {
		Intent intent = getIntent();
		TextView title = (TextView) findViewById(R.id.left_title);
		title.setText(intent.getStringExtra("title"));
		// getData() is the media store URI chosen by the caller, such as audio or video.
		loadFiles(intent.getData());
	}

	/**
	 * 查找本地文件
	 * 
	 * @param uri 媒体库地址
	 */
	private void loadFiles(final Uri uri) {
		final BXFileManager manager = BXFileManager.getInstance();
		manager.execute(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; files is set here and read by handler after message 1.
				files = fileManager.queryFiles(LocaleMediaFileBrowser.this, uri);
				// Local copy because onDestroy sets handler to null; a result that arrives after
				// destruction returns here without posting.
				Handler h = handler;
				if (h == null) {
					return;
				}
				if (files != null) {
					// Sorted by BXFile's own ordering before display, so positions in onItemClick
					// follow the sorted order.
					Collections.sort(files);
					h.sendEmptyMessage(1);
				} else {
					h.sendEmptyMessage(0);
				}
			}
		});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				adapter = new LocaleFileAdapter(files, LocaleMediaFileBrowser.this);
				listView.setAdapter(adapter);
			} else if (msg.what == 0) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText(getString(R.string.curCatagoryNoFiles));
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * 初始化视图和事件
	 */
	private void initViews() {
		TextView cancel = (TextView) findViewById(R.id.right_cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(this);

		TextView curDir = (TextView) findViewById(R.id.curDir);
		curDir.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		emptyView = (TextView) findViewById(R.id.emptyView);
		bottomButton = (TextView) findViewById(R.id.localefile_bottom_btn);
		bottomButton.setOnClickListener(this);
		bottomInfoText = (TextView) findViewById(R.id.localefile_bottom_tv);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.right_cancel:
				// Result 1 makes the entry screen clear the selection and close.
				setResult(1);
				finish();
				break;
			case R.id.goback:
				finish();
				break;
			case R.id.localefile_bottom_btn:
				setResult(2);
				finish();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox fileCheckBox = (CheckBox) view.findViewById(R.id.fileCheckBox);
		BXFile bxfile = files.get(position);
		// Files over the size limit can't be toggled either way; only a warning is shown.
		if (bxfile.isSizeAllowed()) {
			// Fetched from the manager on each tap instead of being kept in a field.
			List<BXFile> choosedFiles = fileManager.getSelectedFiles();
			if (choosedFiles.contains(bxfile)) {
				choosedFiles.remove(bxfile);
				fileCheckBox.setChecked(false);
			} else {
				// A full selection blocks additions only; removals above still go through.
				if (fileManager.isSelectionFull()) {
					showToast(R.string.maxFileCntWarn);
					return;
				}
				choosedFiles.add(bxfile);
				fileCheckBox.setChecked(true);
			}
			refreshBottomInfo();
		} else {
			showToast(R.string.maxFileSizeWarn);
		}
	}

	/**
	 * 初始底部的信息
	 */
	private void refreshBottomInfo() {
		bottomInfoText.setText(fileManager.getSelectedTotalSize());
		int cnt = fileManager.getSelectedCount();
		bottomButton.setText(String.format(getString(R.string.bxfile_choosedCnt), cnt));
		bottomButton.setEnabled(cnt > 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.files != null) {
			files.clear();
		}
		files = null;
		adapter = null;
		// Removes messages already queued, and with handler null a query that finishes later
		// returns without posting.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

}
