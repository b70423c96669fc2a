/*
 * Activity that shows one chat file attachment, lets the user download it, and opens it in another
 * app. The message arrives in the "message" intent extra, and initData picks a layout branch from
 * the file's state. downloadClickListener runs the download on a BXFileManager worker, then
 * updates the stored message and the button on the UI thread. State and path changes are made on
 * the message's own BXFile, and finishWithResult hands the changed message back to the caller only
 * when messageUpdated was set.
 */
package org.alrenor.ui.im.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.database.IMChatMessageTable;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.BXFileNameGenerator;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.utils.FileDownloader;
import org.alrenor.utils.FileUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.MIMEUtils;

public class ChatFileViewer extends BaseActivity {
	private BXFile bxFile;
	private TextView fileNameView;
	private TextView fileSizeView;
	private ImageView fileTypeIcon;
	private Button openButton;

	private IMChatMessageTable chatMessageTable;
	private IMMucMessageTable mucMessageTable;
	private View otherTypeStub;

	private String tag = "ChatFileViewer";

	/**
	 * Set as soon as a download starts and again when it ends, so leaving the screen mid-download
	 * still returns the message.
	 */
	private boolean messageUpdated;
	
	private IMMessage message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BxApplication bxApp = BxApplication.getInstance();
		setContentView(R.layout.bxfile_viewer);
		chatMessageTable = bxApp.getSingletonManager().chatMessageTable;
		mucMessageTable = bxApp.getSingletonManager().mucMessageTable;
		// Must run before initData, which makes otherTypeStub visible and looks up its child views.
		initViews();
		initData();
	}

	private void initData() {
		// The extra must be present. bxFile shares the message's BXFile object, so later edits to
		// it are carried in the returned message.
		message = (IMMessage) getIntent().getSerializableExtra("message");
		bxFile = message.bxFile;

		BXFile.FileState state = bxFile.getState();

		// The file is not yet fetched or the last fetch failed, so a download button is offered.
		if (state.equals(BXFile.FileState.UNLOAD) || BXFile.FileState.DOWNLOADERR.equals(state)) {
			otherTypeStub.setVisibility(View.VISIBLE);
			fileTypeIcon = (ImageView) otherTypeStub
					.findViewById(R.id.fileType);
			openButton = (Button) otherTypeStub
					.findViewById(R.id.fileOpBtn);
			fileNameView = (TextView) otherTypeStub
					.findViewById(R.id.fileName);
			fileSizeView = (TextView) otherTypeStub
					.findViewById(R.id.fileSize);

			fileTypeIcon.setImageResource(BXFileManager.getInstance().getIcon(
					bxFile.getMimeType()));
			fileNameView.setText(bxFile.getFileName());
			fileSizeView.setText(bxFile.getSizeText());
			openButton.setText(getString(R.string.download));
			openButton.setOnClickListener(downloadClickListener);
		} else if (state.equals(BXFile.FileState.SENDED) || state.equals(BXFile.FileState.DOWNLOADED)
				|| state.equals(BXFile.FileState.UNSEND)) {

			// Images skip the info panel and go straight to an external viewer; on success
			// openFile also finishes this activity.
			if (bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
				openFile();
			} else {
				otherTypeStub.setVisibility(View.VISIBLE);
				fileTypeIcon = (ImageView) otherTypeStub
						.findViewById(R.id.fileType);
				openButton = (Button) otherTypeStub
						.findViewById(R.id.fileOpBtn);
				fileNameView = (TextView) otherTypeStub
						.findViewById(R.id.fileName);
				fileSizeView = (TextView) otherTypeStub
						.findViewById(R.id.fileSize);

				fileTypeIcon.setImageResource(BXFileManager.getInstance()
						.getIcon(bxFile.getMimeType()));
				fileNameView.setText(bxFile.getFileName());
				fileSizeView.setText(bxFile.getSizeText());
				openButton.setOnClickListener(openClickListener);
			}
		} else if (BXFile.FileState.DOWNLOADING.equals(state)) {
			otherTypeStub.setVisibility(View.VISIBLE);
			fileTypeIcon = (ImageView) otherTypeStub
					.findViewById(R.id.fileType);
			openButton = (Button) otherTypeStub
					.findViewById(R.id.fileOpBtn);
			fileNameView = (TextView) otherTypeStub
					.findViewById(R.id.fileName);
			fileSizeView = (TextView) otherTypeStub
					.findViewById(R.id.fileSize);

			fileTypeIcon.setImageResource(BXFileManager.getInstance().getIcon(
					bxFile.getMimeType()));
			fileNameView.setText(bxFile.getFileName());
			fileSizeView.setText(bxFile.getSizeText());
			openButton.setText(state.getName());
		} else	if (BXFile.FileState.SENDING.equals(state)) {
			otherTypeStub.setVisibility(View.VISIBLE);
			fileTypeIcon = (ImageView) otherTypeStub
					.findViewById(R.id.fileType);
			openButton = (Button) otherTypeStub
					.findViewById(R.id.fileOpBtn);
			fileNameView = (TextView) otherTypeStub
					.findViewById(R.id.fileName);
			fileSizeView = (TextView) otherTypeStub
					.findViewById(R.id.fileSize);

			fileTypeIcon.setImageResource(BXFileManager.getInstance().getIcon(
					bxFile.getMimeType()));
			fileNameView.setText(bxFile.getFileName());
			fileSizeView.setText(bxFile.getSizeText());
			openButton.setText(state.getName());
		}
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.left_title);
		title.setText(getString(R.string.fileViewer));
		otherTypeStub = findViewById(R.id.stub_othertype);
	}

	/**
	 * Handler for the back view; it goes through finishWithResult so the updated message is
	 * returned just as it is with the system back key.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finishWithResult();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	/**
	 * Without messageUpdated no result is set, so the caller sees the activity's default result.
	 * Otherwise result code 1 carries the updated message under "IMMessage".
	 */
	private void finishWithResult() {
		if (messageUpdated) {
			Intent intent = new Intent();
			intent.putExtra("IMMessage", message);
			setResult(1, intent);
		}
		finish();
	}

	private View.OnClickListener downloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disabling the button blocks a second concurrent download until one of the callbacks
			// re-enables it.
			openButton.setEnabled(false);
			messageUpdated = true;
			BXFileManager.getInstance().execute(new Runnable() {
				public void run() {
					// Builds a target path in the receive directory from the original base name
					// and extension. The displayed file name is then read back from that path so
					// it matches the file on disk.
					String savePath = BXFileNameGenerator.generate(
							Constants.fileRecvDir, FileUtils
									.getFileBaseName(bxFile.getFileName()),
							FileUtils.getFileExtension(bxFile.getFileName()));
					bxFile.setFilePath(savePath);
					bxFile.setFileName(new File(bxFile.getFilePath()).getName());

					// DOWNLOADING is set and shown before the download call, so finishing during
					// the transfer reports that state.
					bxFile.setFileState(BXFile.FileState.DOWNLOADING);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fileNameView.setText(bxFile.getFileName());
							openButton.setText(bxFile.getState().getName());
						}
					});
					new FileDownloader(ChatFileViewer.this)
							.downloadIMFile(message,
									new FileDownloader.IMFileDownLoadListener() {
										@Override
										public void onDownloadSucceeded(
												IMMessage msg) {
											// On success, DOWNLOADED is recorded and the message
											// is persisted in the group or the one-to-one table,
											// depending on the chat type.
											bxFile.setFileState(BXFile.FileState.DOWNLOADED);
											messageUpdated = true;
											if (msg.isMUCChat()) {
												mucMessageTable
														.updateMessageReadState(msg);
											} else {
												chatMessageTable
														.updateMessageReadState(msg);
											}
											// UI work is skipped once the activity is finishing,
											// but the database update above still happens.
											if (!isFinishing()) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														openButton
																.setEnabled(true);
														// Non-image files switch the button to an open
														// action, while images open at once.
														if (!bxFile
																.getMimeType()
																.equals(BXFile.MimeType.IMAGE)) {
															openButton
																	.setText(getString(R.string.openWithOtherApp));
															openButton
																	.setOnClickListener(openClickListener);
														} else {
															openFile();
														}
													}
												});
											}
										}

										@Override
										public void onDownloadFailed(
												IMMessage msg) {
											// Failure keeps downloadClickListener attached, so
											// pressing the re-download button runs this whole
											// sequence again with a freshly generated path.
											bxFile.setFileState(BXFile.FileState.DOWNLOADERR);
											messageUpdated = true;
											if (msg.isMUCChat()) {
												mucMessageTable
														.updateMessageReadState(msg);
											} else {
												chatMessageTable
														.updateMessageReadState(msg);
											}
											if (!isFinishing()) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														openButton
																.setEnabled(true);
														openButton
																.setText(getString(R.string.reDownload));
													}
												});
											}
										}
									});
				}
			});
		}
	};

	private View.OnClickListener openClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openFile();
		}
	};

	/**
	 * Builds an open intent for the file at bxFile's path via MIMEUtils. If startActivity throws,
	 * for example when no app handles the intent, the error is logged, a toast is shown and the
	 * activity stays open.
	 */
	private void openFile() {
		if (!isFinishing()) {
			Intent intent = MIMEUtils.getInstance().getOpenFileIntent(
					ChatFileViewer.this, new File(bxFile.getFilePath()));
			try {
				startActivity(intent);
				finishWithResult();
			} catch (Exception e) {
				LogUtils.debug(tag, e.toString());
				Toast.makeText(ChatFileViewer.this,
						getString(R.string.attach_open_err), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
