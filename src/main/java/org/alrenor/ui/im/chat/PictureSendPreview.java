/*
 * Activity that previews a photo before sending and returns the path of the file to send. The user
 * picks a compression level in SelectImgTypeDialog, and zipType holds the choice, with null
 * meaning the original is sent. Pressing send either checks the original's size and returns its
 * path, or compresses on the task executor and returns the compressed path. When compression
 * yields nothing, it falls back to the original.
 */
package org.alrenor.ui.im.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.SelectImgTypeDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.ImageUtils;
import org.alrenor.ui.file.ImageUtils.ImgZpType;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;

public class PictureSendPreview extends BaseActivity implements
		OnClickListener {
	private BXFile bxFile;
	private String filePath;
	private TextView imgTypeView;
	private SelectImgTypeDialog imgTypeDialog;
	/**
	 * Starts at normal compression; imgTypeOptionListener changes it, and sets it to null for the
	 * uncompressed option.
	 */
	private ImgZpType zipType = ImgZpType.normal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.picture_sned_preview);
		imgTypeView = (TextView) findViewById(R.id.tv_img_type);

		View img_type = findViewById(R.id.img_type);
		img_type.setVisibility(View.VISIBLE);
		img_type.setVisibility(View.VISIBLE);

		img_type.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imgTypeDialog = new SelectImgTypeDialog(
						PictureSendPreview.this, bxFile.getSizeText(),
						zipType, imgTypeOptionListener);
				imgTypeDialog.show();

			}
		});
		TextView tv_size_info = (TextView) findViewById(R.id.tv_size_info);
		TextView localefile_bottom_tv = (TextView) findViewById(R.id.localefile_bottom_tv);
		tv_size_info.setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.left_title);
		TextView cancel = (TextView) findViewById(R.id.right_cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setText(R.string.cancel);
		TextView send = (TextView) findViewById(R.id.localefile_bottom_btn);
		send.setEnabled(true);
		cancel.setOnClickListener(this);
		send.setOnClickListener(this);

		title.setText(R.string.sendPicture);
		ImageView img = (ImageView) findViewById(R.id.img);
		// The preview image comes from the intent data URI, while the file to send is
		// CameraUtils.lastImagePath. Intent data must be set, or uri.toString() throws.
		Uri uri = getIntent().getData();
		filePath = CameraUtils.lastImagePath;
		bxFile = new BXFile.Builder(filePath).build();
		localefile_bottom_tv.setText(bxFile.getSizeText());
		ImageLoader loader = ImageLoader.getInstance();
		// Drops the loader's in-memory bitmap cache and requests garbage collection before
		// decoding the full photo.
		loader.clearMemoryCache();
		System.gc();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading)
				.showImageOnFail(R.drawable.image_loading)
				.imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true)
				.build();
		loader.displayImage(uri.toString(), img, options);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cancel:
		case R.id.goback:
			finish();
			break;
		case R.id.localefile_bottom_btn:
			// The original image is returned only when BXFile allows its size; otherwise a toast
			// is shown and the activity stays open.
			if (zipType == null) {
				if (bxFile.isSizeAllowed()) {
					Intent intent = new Intent();
					intent.putExtra("filePath", bxFile.getFilePath());
					setResult(RESULT_OK, intent);
					finish();
				}else{
					Toast.makeText(PictureSendPreview.this, R.string.file_too_large, Toast.LENGTH_SHORT).show();
				}
			} else {
				compressAndReturn();
			}

			break;

		default:
			break;
		}
	}

	View.OnClickListener imgTypeOptionListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each option closes the dialog, stores the level, marks option index 0, 1 or 2 in the
			// dialog and updates the label.
			switch (v.getId()) {
			case R.id.rtl_1:
				imgTypeDialog.cancel();
				zipType = ImgZpType.normal;
				imgTypeDialog.selectImgType(0);
				imgTypeView.setText(R.string.img_zip_normal);
				break;
			case R.id.rtl_2:
				imgTypeDialog.cancel();
				zipType = ImgZpType.high;
				imgTypeDialog.selectImgType(1);
				imgTypeView.setText(R.string.img_zip_high);
				break;
			case R.id.rtl_3:
				imgTypeDialog.cancel();
				zipType = null;
				imgTypeDialog.selectImgType(2);
				imgTypeView.setText(R.string.img_zip_none);
				break;
			}
		}
	};

	private void compressAndReturn() {

		final BXProgressDialog bar = new BXProgressDialog(PictureSendPreview.this,
				getString(R.string.img_zip_process));

		if (zipType == null) {
			return;
		}

		if (bxFile == null) {
			return;
		}

		// The progress dialog stays up until the worker posts back to the UI thread.
		bar.show();
		
		mApp.runOnTaskExecutor(new Runnable() {

			public void run() {
				// On a Throwable, the error is logged and filePath keeps its earlier value.
				try {
					filePath = ImageUtils.compressImage(getContext(),
							bxFile.getFilePath(), zipType);
				} catch (Throwable e) {
					LogUtils4Exception.logException(getClass().getName(), e);
				}

				// An empty or null result from compressImage falls back to the original file's
				// path.
				if (TextUtils.isEmpty(filePath)) {
					filePath = bxFile.getFilePath();
					LogUtils.verbose(getClass().getName(), "传原图:" + filePath);
				} else {
					LogUtils.verbose(getClass().getName(), "传压缩图:" + filePath);
				}
				
				// Delivering the result and finishing must run on the UI thread. The chosen path
				// is returned under "filePath" with RESULT_OK, the same key the uncompressed
				// branch uses.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						bar.cancel();
						Intent intent = new Intent();
						intent.putExtra("filePath", filePath);
						setResult(RESULT_OK, intent);
						finish();
					}
				});

			}
		});

	}

}
