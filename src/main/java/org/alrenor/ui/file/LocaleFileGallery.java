/*
 * Shows the device's external image library as a four-column grid in which the user toggles images
 * into the selection held by BXFileManager, picks a compression level and returns. The first
 * onResume starts a query on the manager's executor, and the worker posts message 1 or 0 to
 * handler, which then either builds the grid adapter or shows the empty text. Each tap adds a file
 * to, or removes it from, the list returned by getSelectedFiles, and refreshBottomInfo then
 * re-reads the manager's count and size. Confirming either finishes at once with result 2, or
 * first swaps each selected file for its compressed copy on a background thread.
 */
package org.alrenor.ui.file;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.SelectImgTypeDialog;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.Utils;

/**
 * 手机本地图库
 */

public class LocaleFileGallery extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private BXFileManager fileManager;
	private GridView gridView;
	private MyGVAdapter adapter;
	private TextView bottomButton;
	private TextView bottomInfoText;

	private List<BXFile> files;
	private List<BXFile> selectedFiles;
	private AbsListView.LayoutParams itemLayoutParams;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private int thumbSize;
	private TextView emptyView;
	private TextView imgTypeText;
	private LinearLayout imgTypeLayout;
	/**
	 * Current compression level. It starts as normal, and null stands for the "none" choice from
	 * the type dialog.
	 */
	private ImageUtils.ImgZpType zipType = ImageUtils.ImgZpType.normal;
	/**
	 * Built anew on each tap of the type row so that it shows the current total size and level;
	 * typeSelectListener closes it through this field.
	 */
	private SelectImgTypeDialog typeDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localefile_gallery);
		TextView title = (TextView) findViewById(R.id.left_title);
		title.setText(R.string.bxfile_image);

		TextView cancel = (TextView) findViewById(R.id.right_cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(this);

		fileManager = BXFileManager.getInstance();

		gridView = (GridView) findViewById(R.id.gridView);
		emptyView = (TextView) findViewById(R.id.emptyView);
		bottomButton = (TextView) findViewById(R.id.localefile_bottom_btn);
		bottomButton.setOnClickListener(this);
		bottomInfoText = (TextView) findViewById(R.id.localefile_bottom_tv);
		imgTypeText = (TextView) findViewById(R.id.tv_img_type);
		imgTypeLayout = (LinearLayout) findViewById(R.id.img_type);
		imgTypeLayout.setVisibility(View.VISIBLE);
		imgTypeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog gets the selected total size and the current level, and its row
				// clicks come back to typeSelectListener.
				typeDialog = new SelectImgTypeDialog(LocaleFileGallery.this, fileManager.getSelectedTotalSize(), zipType, typeSelectListener);
				typeDialog.show();
			}
		});

		// 一行显示4张图
		int screenWidth = Utils.getScreenWidth(this);
		// The grid has four equal square cells and five gaps: two at the edges and three between
		// columns. For example, a 1080px screen with the dimension at 24px gives (1080 - 120) / 4
		// = 240px per cell.
		thumbSize = (screenWidth - getResources().getDimensionPixelSize(R.dimen.view_8dp) * 5) / 4;

		// Shows the selection the manager already holds before the grid has loaded.
		refreshBottomInfo();

		imageLoader = ImageLoader.getInstance();
		// Thumbnails are decoded to the exact cell size in RGB_565, at two bytes per pixel, and
		// follow EXIF orientation. They are cached neither in memory nor on disk, and the default
		// picture covers loading, an empty URI and failure.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.bxfile_file_default_pic)
				.showImageForEmptyUri(R.drawable.bxfile_file_default_pic).showImageOnFail(R.drawable.bxfile_file_default_pic)
				.imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false).cacheOnDisk(false).build();
		// Stops pending loads and drops cached bitmaps before this grid starts decoding.
		imageLoader.stop();
		imageLoader.clearMemoryCache();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The query runs only while files is still null, so later resumes keep the grid as it is.
		if (files == null) {
			BXFileManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					files = fileManager.queryFiles(LocaleFileGallery.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Read into a local because onDestroy sets handler to null; a query that
					// finishes after destruction returns here without posting.
					Handler resultHandler = handler;
					if (resultHandler == null) {
						return;
					}
					// A non-null but empty list still takes message 1 and gives an empty grid, not
					// the empty text.
					if (files != null) {
						resultHandler.sendEmptyMessage(1);
					} else {
						resultHandler.sendEmptyMessage(0);
					}
				}
			});
		}
	}

	/**
	 * 更新底部已选文件信息
	 */
	private void refreshBottomInfo() {
		// Count and size come from the manager, and the button stays disabled while nothing is
		// selected.
		bottomInfoText.setText(fileManager.getSelectedTotalSize());
		int cnt = fileManager.getSelectedCount();
		bottomButton.setText(String.format(getString(R.string.bxfile_choosedCnt), cnt));
		bottomButton.setEnabled(cnt > 0);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				// Holds the list returned by the manager. onItemClick and getView read and change
				// it, and compressSelected replaces its contents.
				selectedFiles = fileManager.getSelectedFiles();
				// One square cell size, applied to every grid item in getView.
				itemLayoutParams = new AbsListView.LayoutParams(thumbSize, thumbSize);
				gridView.setOnItemClickListener(LocaleFileGallery.this);
				adapter = new MyGVAdapter();
				gridView.setAdapter(adapter);
			} else if (msg.what == 0) {
				gridView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText(getString(R.string.curCatagoryNoFiles));
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		if (imageLoader != null) {
			imageLoader.stop();
			imageLoader.clearMemoryCache();
			System.gc();
			imageLoader = null;
		}
		displayOptions = null;
		if (this.files != null) {
			files.clear();
		}
		// With handler null, a query from onResume that is still running returns without posting.
		handler = null;
		files = null;
		adapter = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Result 1 tells the caller that the whole pick was cancelled, after the selection has
			// been cleared here.
			case R.id.right_cancel:
				BXFileManager.getInstance().clearSelected();
				setResult(1);
				finish();
				break;
			// Back leaves without a result, so the caller gets the default cancelled code and the
			// selection stays.
			case R.id.goback:
				finish();
				break;
			case R.id.localefile_bottom_btn:
				// Any compression type goes through compressSelected. The "none" choice (null)
				// returns result 2 with the files untouched.
				if (zipType != null) {
					compressSelected();
				} else {
					setResult(2);
					finish();
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The check mark is toggled on the tapped view directly, and getView sets it again from
		// selectedFiles when cells are recycled.
		View checkView = view.findViewById(R.id.checkView);
		BXFile bxfile = files.get(position);
		// A file that fails the size check can be neither added nor removed here; only a warning
		// is shown.
		if (bxfile.isSizeAllowed()) {
			if (selectedFiles.contains(bxfile)) {
				selectedFiles.remove(bxfile);
				checkView.setVisibility(View.GONE);
			} else {
				// A full selection blocks additions only; removals above still go through.
				if (fileManager.isSelectionFull()) {
					showToast(R.string.maxFileCntWarn);
					return;
				}
				selectedFiles.add(bxfile);
				checkView.setVisibility(View.VISIBLE);
			}
			refreshBottomInfo();
		} else {
			showToast(R.string.maxFileSizeWarn);
		}
	}

	/**
	 * 压缩选中的图片，完成后返回结果
	 */
	private void compressSelected() {
		// The dialog is built before the guard, so an early return leaves it unshown.
		final BXProgressDialog bar = new BXProgressDialog(this, getString(R.string.img_zip_process));
		// For the "none" level or an empty selection nothing happens and the screen stays open.
		if (zipType == null || selectedFiles == null || selectedFiles.size() <= 0) {
			return;
		}
		bar.show();
		mApp.runOnBackground(new Runnable() {
			@Override
			public void run() {
				// Results go into a separate list and are copied back after the loop, so
				// selectedFiles is not changed while it is being iterated.
				List<BXFile> zips = new ArrayList<BXFile>();
				String path = null;
				BXFile bxFile;
				for (BXFile file : selectedFiles) {
					path = null;
					try {
						// Any exception or error from compression is logged and then handled like
						// an empty path.
						path = ImageUtils.compressImage(getContext(), file.getFilePath(), zipType);
					} catch (Throwable video) {
						LogUtils.debug(getClass().getName(), Log.getStackTraceString(video));
					}
					// An empty path keeps the original BXFile; otherwise a new BXFile is built for
					// the compressed path. For three files where the second fails, zips holds
					// compressed, original, compressed, in selection order.
					if (TextUtils.isEmpty(path)) {
						bxFile = file;
						path = file.getFilePath();
						LogUtils.verbose(getClass().getName(), "传原图" + path);
					} else {
						LogUtils.verbose(getClass().getName(), "传压缩图" + path);
						bxFile = new BXFile.Builder(path).build();
					}
					zips.add(bxFile);
					try {
						// Pauses one millisecond between images, and an interrupt is ignored.
						Thread.sleep(1);
					} catch (Exception e) {

					}
				}
				// Clears and refills the same list object, so anything holding that list sees the
				// new entries in selection order.
				selectedFiles.clear();
				for (BXFile dmxFile : zips) {
					selectedFiles.add(dmxFile);
				}
				// The dialog and the result are handled on the main thread: the progress dialog
				// closes and result 2 goes back to the caller.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bar.cancel();
						setResult(2);
						finish();
					}
				});
			}
		});
	}

	/**
	 * 图片压缩类型选择
	 */
	View.OnClickListener typeSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each choice closes the dialog, stores the level, marks index 0, 1 or 2 in the dialog
			// and updates the row label; index 2 stores null, the "none" level.
			switch (v.getId()) {
				case R.id.rtl_1:
					typeDialog.cancel();
					zipType = ImageUtils.ImgZpType.normal;
					typeDialog.selectImgType(0);
					imgTypeText.setText(R.string.img_zip_normal);
					break;
				case R.id.rtl_2:
					typeDialog.cancel();
					zipType = ImageUtils.ImgZpType.high;
					typeDialog.selectImgType(1);
					imgTypeText.setText(R.string.img_zip_high);
					break;
				case R.id.rtl_3:
					typeDialog.cancel();
					zipType = null;
					typeDialog.selectImgType(2);
					imgTypeText.setText(R.string.img_zip_none);
					break;
			}
		}
	};

	/**
	 * Reads files and selectedFiles from the activity, and is only created by handler after both
	 * have been set.
	 */
	class MyGVAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return files != null ? files.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views keep their ViewHolder in the tag, so findViewById runs only when a
			// cell is first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(LocaleFileGallery.this).inflate(R.layout.gallery_item, null);
				holder.thumb = (ImageView) convertView.findViewById(R.id.img);
				holder.itemView = convertView.findViewById(R.id.itemView);
				holder.checkView = convertView.findViewById(R.id.checkView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Applied on every bind so that recycled cells keep the square thumbSize.
			holder.itemView.setLayoutParams(itemLayoutParams);
			BXFile bxfile = files.get(position);
			imageLoader.displayImage(bxfile.getUri(), holder.thumb, displayOptions);
			// The check mark is set both ways because a recycled cell may still show the state of
			// another file.
			if (selectedFiles.contains(bxfile)) {
				holder.checkView.setVisibility(View.VISIBLE);
			} else {
				holder.checkView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	class ViewHolder {
		ImageView thumb;
		View itemView;
		View checkView;
	}

}
