package org.alrenor.ui.im.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.IMChatMessageTable;
import org.alrenor.ui.common.gif.FaceManager;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.im.ChatNonCustomFileLoader;
import org.alrenor.ui.im.PlayAudioTask;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.roster.FriendDetail;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.TimeUtils;
import org.alrenor.utils.UIHelper;

/**
 * The SectionIndexer methods serve only getView's time headers; getSections returns null.
 */
public class ChatDetailAdapter extends BaseAdapter implements SectionIndexer {
	private String logTag = "ChatDetailAdapter";
	private ChatActivity chatActivity;
	/**
	 * The caller's list is held by reference, not copied, so deleteMessage's removal is seen by
	 * the activity's own reference too.
	 */
	private List<IMMessage> messages;
	// 文件管理器
	private BXFileManager fileManager;
	// 表情管理器
	private FaceManager faceManager;
	// 音频播放器
	PlayAudioTask audioTask;
	// 聊天数据持久化
	private IMChatMessageTable messageTable;
	// 图片加载器
	private ImageLoader imageLoader;
	// true表示Activity仍处于活动状态，后台回调可以更新界面
	private boolean isContextActive = true;
	// 复制文本信息的剪切板
	private ClipboardManager clipboardManager;
	// 当前正在播放的语音动画
	private AnimationDrawable animationDrawable;
	// 当前正在播放的语音动画播放控件
	private ImageView audioPlayingView;

	// 当前正在播放动画的聊天记录
	private IMMessage animationMessage;
	// 头像的url
	private String myAvatarUrl;
	/**
	 * Both avatar URLs are read once in the constructor, so later changes to the user's or the
	 * friend's avatar do not show until a new adapter is created.
	 */
	private String hisAvatarUrl;
	// 图片options
	private DisplayImageOptions hisImageOptions;
	/**
	 * Differs from hisImageOptions only in cacheOnDisk(false); own images are shown from the
	 * file's local URI, and the peer's images come from their remote URL.
	 */
	private DisplayImageOptions myImageOptions;
	/**
	 * Every placeholder case (loading, empty URI, failure) shows default_avatar.
	 */
	private DisplayImageOptions avatarOptions;

	// adapter的创建时间
	private long creationTime;
	/**
	 * The *BgRes ids are the backgrounds cast to AnimationDrawable and started while audio plays;
	 * the *PlayingRes ids are set as the static background whenever playback stops or the row is
	 * idle.
	 */
	private int chatToBgRes;
	private int chatToPlayingRes;
	private int chatFromBgRes;
	private int chatFromPlayingRes;

	/**
	 * The only reader is nonCustomFileListener.onDownloadSuccess, so passing false stops a
	 * finished voice download from starting playback.
	 */
	public void setContextActive(boolean isCxtActive) {
		this.isContextActive = isCxtActive;
	}

	/**
	 * Expects cxt.getUserInfo().getData().getBxc_user() and cxt.friend to be non-null, since both
	 * are dereferenced for the avatar URLs.
	 */
	public ChatDetailAdapter(ChatActivity cxt, List<IMMessage> data) {
		this.chatActivity = cxt;
		this.messages = data;

		fileManager = BXFileManager.getInstance();
		faceManager = FaceManager.getInstance();

		messageTable = BxApplication.getInstance().getSingletonManager().chatMessageTable;

		// The listeners built here read audioPlayListener when they are clicked, not when they are
		// created, so assigning it at the end of the constructor is enough.
		initListeners();

		imageLoader = ImageLoader.getInstance();
		// This clears the memory cache of the process-wide ImageLoader instance, so every screen's
		// cached bitmaps are dropped each time an adapter is created.
		imageLoader.clearMemoryCache();

		this.myAvatarUrl = cxt.getUserInfo().getData().getBxc_user().getAvatarUrlPre();
		this.hisAvatarUrl = cxt.friend.getAvatarUrlPre();

		// 对方发过来的图片
		this.hisImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading)
				.showImageForEmptyUri(R.drawable.image_loading)
				.showImageOnFail(R.drawable.image_loading)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		// 自己发的图片
		this.myImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading)
				.showImageForEmptyUri(R.drawable.image_loading)
				.showImageOnFail(R.drawable.image_loading)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).build();
		// 头像
		this.avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar)
				.showImageForEmptyUri(R.drawable.default_avatar)
				.showImageOnFail(R.drawable.default_avatar)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).build();
		// Fixed reference "now" for TimeUtils.formatDayAwareTime, so time headers are worded
		// relative to when the adapter was built rather than when the row is drawn.
		this.creationTime = System.currentTimeMillis();
		this.chatToBgRes = R.drawable.chatto_voice_bg;
		this.chatToPlayingRes = R.drawable.chatto_voice_playing;
		this.chatFromBgRes = R.drawable.chatfrom_voice_bg;
		this.chatFromPlayingRes = R.drawable.chatfrom_voice_playing;
		// Shared by every PlayAudioTask the adapter starts, so the callbacks work on whichever row
		// view the task was given.
		this.audioPlayListener = new PlayAudioTask.AudioPlayListener() {

			@Override
			public void onPlayStop(IMMessage msg, ImageView playView) {
				try {
					if (animationDrawable != null) {
						animationDrawable.stop();
					}
					if (playView != null) {
						playView.setBackgroundResource(msg.incoming ? chatFromPlayingRes
								: chatToPlayingRes);
					}
					if (audioPlayingView != null) {
						audioPlayingView.clearAnimation();
						audioPlayingView.setBackgroundResource(animationMessage.incoming ? chatFromPlayingRes
								: chatToPlayingRes);
					}
				} catch (Throwable e) {
					LogUtils4Exception.logException(logTag, e);
				}

			}

			@Override
			public void onPlayStart(final IMMessage msg, final ImageView play) {
				try {
					if (play != null) {
						audioPlayingView = play;
						animationMessage = msg;
						play.post(new Runnable() {
							@Override
							public void run() {
								play.setBackgroundResource(msg.incoming ? chatFromBgRes
										: chatToBgRes);
								animationDrawable = (AnimationDrawable) play
										.getBackground();
								animationDrawable.start();
							}
						});

					} else {
						LogUtils.debug(logTag, "AudioPlayTag view为空");
					}
				} catch (Exception e) {
					LogUtils4Exception.logException(logTag, e);
				}
			}
		};
	}

	// 撤回消息
	private void revokeMessage(final IMMessage msg) {
		// 停止语音播放
		if (audioTask != null && msg.equals(audioTask.getMessage())) {
			if (audioTask.isPlaying()) {
				audioTask.markStopped();
				audioTask = null;
			}
		}
		final BxApplication bxApp = BxApplication.getInstance();
		bxApp.runOnTaskExecutor(new Runnable() {
			public void run() {
				boolean isRevoked = chatActivity.controller.revokeMessage(msg);
				if (isRevoked) {
					msg.handleRevoke();
					messageTable.updateMessageByOpenfireIdNotify(msg, false);
					chatActivity.runOnUiThread(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});

					UIHelper.showRevokeMsgTipOnce();
				} else {
					bxApp.showToast(R.string.revokeMsgFail);
				}
			}
		});
	}

	// 重新发送消息
	private void openFile(final IMMessage msg) {
		BXFileManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (msg.bxFile != null) {
					boolean isLookAsCustomFile = msg.bxFile.isLookAsCustomFile();
					chatActivity.controller.resendFile(msg, isLookAsCustomFile);
				} else {
					chatActivity.controller.sendIMMessage(msg);
				}
			}
		});
	}

	// 删除消息
	private void deleteMessage(final IMMessage msg) {
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			public void run() {
				try {
					if (audioTask != null
							&& msg.equals(audioTask.getMessage())) {
						if (audioTask.isPlaying()) {
							audioTask.markStopped();
							audioTask = null;
						}
					}
					// 删除消息
					messageTable.deleteMessage(msg.id);
					// 判断chat表中是否需要删除
					if ((messages.size() - 1) == messages.indexOf(msg)) {
						messageTable.refreshLatestMessage(msg.sessionId);
					}
					// 删除文件
					messageTable.removeMessage(msg);

					chatActivity.runOnUiThread(new Runnable() {

						public void run() {
							messages.remove(msg);
							notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					LogUtils4Exception.logException(logTag, e);
				}
			}
		});

	}

	// 拷贝消息内容
	private void copyMessageText(IMMessage msg) {
		if (clipboardManager == null) {
			clipboardManager = (ClipboardManager) chatActivity
					.getSystemService(chatActivity.CLIPBOARD_SERVICE);
		}
		clipboardManager.setText(msg.txt);
	}

	/**
	 * One instance of each listener serves every row; each resolves its message from the clicked
	 * view's tag at event time.
	 */
	private View.OnLongClickListener hisLongClickListener;
	private View.OnLongClickListener myLongClickListener;
	private View.OnClickListener myAudioClickListener;
	private View.OnClickListener fileClickListener;
	private View.OnClickListener hisNonCustomClickListener;
	private View.OnClickListener avatarClickListener;

	// 初始化各个点击和长按的listener
	private void initListeners() {
		this.hisLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					// The tag is the IMMessage that getView set on hisContent, hisLeft,
					// hisImageFileView or hisFileView for this row.
					final IMMessage msg = (IMMessage) v.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							chatActivity);
					builder.setTitle(R.string.warn);
					// The `which` indexes must match the order of the entries in the string
					// arrays: file messages offer only delete at 0, and text messages offer copy
					// at 0 and delete at 1.
					if (msg.bxFile != null) {
						builder.setItems(R.array.chat_file_item_options,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										switch (which) {
										case 0:
											deleteMessage(msg);
											break;
										}
									}
								});
					} else {
						builder.setItems(R.array.chat_item_options,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										switch (which) {
										case 0:
											copyMessageText(msg);
											break;
										case 1:
											deleteMessage(msg);
											break;
										}
									}
								});
					}
					builder.create().show();
				} catch (Exception e) {
					LogUtils4Exception.logException(logTag, e);
				}

				return true;
			}
		};

		// Picks one of five menus for the user's own messages, by send failure first, then by
		// whether the message carries a file, then by whether it can still be revoked.
		this.myLongClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				try {
					final IMMessage msg = (IMMessage) v.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							chatActivity);
					builder.setTitle(R.string.warn);
					// 发送失败只时允许重发和删除操作
					if (msg.isSendFail()) {
						builder.setItems(R.array.chat_item_options_resend,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										switch (which) {
										case 0:
											openFile(msg);
											break;
										case 1:
											deleteMessage(msg);
											break;
										}
									}
								});
					} else {

						// 通用文件
						if (msg.bxFile != null) {
							// 可撤回的最后发送的消息允许撤回
							boolean canBeRevoked = msg.canBeRevoked()
									&& IMMsgUtils.isLastSentMessage(
											messages, msg);

							if (canBeRevoked) {
								builder.setItems(
										R.array.chat_file_item_options_can_be_revoked,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
												switch (which) {
												case 0:
													deleteMessage(msg);
													break;
												case 1:
													revokeMessage(msg);
													break;
												}
											}
										});
							} else {
								builder.setItems(
										R.array.chat_file_item_options,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
												switch (which) {
												case 0:
													deleteMessage(msg);
													break;
												}
											}
										});
							}
						} else {
							// 可撤回的最后发送的消息允许撤回
							boolean canBeRevoked = msg.canBeRevoked()
									&& IMMsgUtils.isLastSentMessage(
											messages, msg);

							if (canBeRevoked) {
								builder.setItems(
										R.array.chat_item_options_can_be_revoked,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
												switch (which) {
												case 0:
													copyMessageText(msg);
													break;
												case 1:
													deleteMessage(msg);
													break;
												case 2:
													revokeMessage(msg);
													break;
												}
											}
										});
							} else {
								builder.setItems(R.array.chat_item_options,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
												switch (which) {
												case 0:
													copyMessageText(msg);
													break;
												case 1:
													deleteMessage(msg);
													break;
												}
											}
										});
							}
						}

					}
					builder.create().show();
				} catch (Exception e) {
					LogUtils4Exception.logException(logTag, e);
				}
				return true;
			}

		};

		// Attached to myRight. Taps are ignored while the voice file is still sending; otherwise
		// any playing task is stopped and a new task plays this message on the row's
		// myNonCustomFile icon.
		this.myAudioClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					IMMessage msg = (IMMessage) view.getTag();
					if (!BXFile.FileState.SENDING.equals(msg.bxFile.getState())) {
						if (audioTask != null && audioTask.isPlaying()) {
							audioTask.stopPlayback();
							audioTask = null;
						}
						ImageView myNonCustomFile = (ImageView) ((View) view
								.getParent())
								.findViewById(R.id.myNonCustomFile);
						audioTask = new PlayAudioTask(msg,
								audioPlayListener, myNonCustomFile);

						audioTask.execute();

					}
				} catch (Exception e) {
					LogUtils4Exception.logException(logTag, e);
				}
			}
		};

		// Ignored while the file is sending or downloading. Images open the gallery with the whole
		// message list so the user can page through it, and other files open ChatFileViewer.
		this.fileClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					IMMessage msg = (IMMessage) view.getTag();

					if (!BXFile.FileState.SENDING.equals(msg.bxFile.getState())
							&& !BXFile.FileState.DOWNLOADING.equals(msg.bxFile
									.getState())) {
						if (msg.bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
							UIHelper.openImageGallery(chatActivity, messages,
									msg);
						} else {
							Intent intent = new Intent(chatActivity,
									ChatFileViewer.class);
							intent.putExtra("message", msg);
							// Request code 2 is what the activity receives back in
							// onActivityResult when the viewer returns.
							chatActivity.startActivityForResult(intent, 2);
						}
					}
				} catch (Exception e) {
					LogUtils4Exception.logException(logTag, e);
				}

			}
		};

		// A downloaded voice file plays at once. Otherwise a download starts unless one is already
		// running, and nonCustomFileListener plays the file when the download finishes.
		this.hisNonCustomClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					IMMessage msg = (IMMessage) view.getTag();
					if (msg.bxFile.isDownloaded()) {
						if (audioTask != null && audioTask.isPlaying()) {
							audioTask.stopPlayback();
							audioTask = null;
						}
						ImageView hisNonCustomFile = (ImageView) ((View) view
								.getParent())
								.findViewById(R.id.hisNonCustomFile);
						audioTask = new PlayAudioTask(msg,
								audioPlayListener, hisNonCustomFile);

						audioTask.execute();
					} else if (!msg.bxFile.isDownloading()) {
						// The state is set before the loader call, so a second tap during the
						// download falls into neither branch and starts nothing.
						msg.bxFile.setFileState(BXFile.FileState.DOWNLOADING);
						ImageView hisNonCustomFile = (ImageView) ((View) view
								.getParent())
								.findViewById(R.id.hisNonCustomFile);
						ChatNonCustomFileLoader.getInstance().loadFile(msg,
								nonCustomFileListener, hisNonCustomFile);
					}
				} catch (Exception e) {
					LogUtils4Exception.logException(logTag, e);
				}
			}
		};
		// Only hisAvatar gets this listener, and it always opens the detail screen of the chat's
		// friend.
		this.avatarClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(chatActivity, FriendDetail.class);
				intent.putExtra("friend", chatActivity.friend);
				intent.putExtra("fromChat", true);
				chatActivity.startActivity(intent);
			}
		};
	}

	/**
	 * Being a field initializer, this exists before the constructor body runs. A successful
	 * download plays the file only while the adapter is marked active and the activity is not
	 * finishing, and the playback is started on the UI thread.
	 */
	public ChatNonCustomFileLoader.OnNonCustomFileListener nonCustomFileListener = new ChatNonCustomFileLoader.OnNonCustomFileListener() {

		@Override
		public void onDownloadSuccess(final IMMessage message,
				final ImageView hisNonCustomFile) {
			// 要防止后台线程更新后该activity已经被强制关闭抛出异常
			if (isContextActive) {
				if (chatActivity != null && !chatActivity.isFinishing()) {
					try {
						chatActivity.runOnUiThread(new Runnable() {

							public void run() {
								// The previous task is cleared only if it is playing, but
								// audioTask is replaced by the new task in either case.
								if (audioTask != null) {
									if (audioTask.isPlaying()) {
										audioTask.stopPlayback();
										audioTask = null;
									}
								}
								audioTask = new PlayAudioTask(message,
										audioPlayListener, hisNonCustomFile);
								audioTask.execute();

							}
						});
					} catch (Exception e) {
						LogUtils4Exception.logException(logTag, e);
					}

				}
			}

		}

		@Override
		public void onDownloadError(IMMessage message) {
		}
	};

	private PlayAudioTask.AudioPlayListener audioPlayListener;

	@Override
	public int getCount() {
		// A null list counts as empty rather than failing.
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(chatActivity).inflate(
					R.layout.chat_detail_listitem, null);
			// 未读之上提示行
			holder.unreadTipLine = convertView
					.findViewById(R.id.enterUnreadTipLine);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.time);

			// tip
			holder.tipText = (TextView) convertView
					.findViewById(R.id.tipTxt);
			// his
			holder.hisLayout = convertView.findViewById(R.id.hisLl);
			holder.hisAvatar = (ImageView) convertView
					.findViewById(R.id.hisAvatar);
			holder.hisLeft = convertView.findViewById(R.id.left);
			holder.hisContent = (TextView) convertView
					.findViewById(R.id.hisContent);
			holder.hisFileView = convertView
					.findViewById(R.id.hisFileView);
			holder.hisFileType = (ImageView) convertView
					.findViewById(R.id.hisFiletype);
			holder.hisFileName = (TextView) convertView
					.findViewById(R.id.hisFileName);
			holder.hisFileSize = (TextView) convertView
					.findViewById(R.id.hisFileSize);
			holder.hisFileState = (TextView) convertView
					.findViewById(R.id.hisFileState);
			holder.hisNonCustomFileView = convertView
					.findViewById(R.id.hisNonCustomFileView);
			holder.hisNonCustomFile = (ImageView) convertView
					.findViewById(R.id.hisNonCustomFile);
			holder.hisNonCustomText = (TextView) convertView
					.findViewById(R.id.hisNonCustomTxt);
			holder.hisNonCustomLoadFailed = (ImageView) convertView
					.findViewById(R.id.hisNonCustomFileLoadFailed);
			holder.hisNonCustomLoadBar = convertView
					.findViewById(R.id.hisNonCustomFileLoadBar);

			holder.hisImageFileView = convertView
					.findViewById(R.id.hisImageFileView);
			holder.hisImageView = (ImageView) convertView
					.findViewById(R.id.hisImageView);
			holder.hisImageViewProgress = (ProgressBar) convertView
					.findViewById(R.id.hisImageViewProgress);

			// my
			holder.myLayout = convertView.findViewById(R.id.myLl);
			holder.myAvatar = (ImageView) convertView
					.findViewById(R.id.myAvatar);
			holder.myRight = convertView.findViewById(R.id.right);
			holder.myFileView = convertView
					.findViewById(R.id.myFileView);
			holder.myFileType = (ImageView) convertView
					.findViewById(R.id.myFiletype);
			holder.myFileName = (TextView) convertView
					.findViewById(R.id.myFileName);
			holder.myFileSize = (TextView) convertView
					.findViewById(R.id.myFileSize);
			holder.myFileState = (TextView) convertView
					.findViewById(R.id.myFileState);
			holder.myFileSendFailed = convertView
					.findViewById(R.id.myFileSendFailed);
			holder.myFileProgress = (TextView) convertView
					.findViewById(R.id.myFileViewProgress);
			holder.myNonCustomFileView = convertView
					.findViewById(R.id.myNonCustomFileView);
			holder.myNonCustomFile = (ImageView) convertView
					.findViewById(R.id.myNonCustomFile);
			holder.myNonCustomSendBar = (ProgressBar) convertView
					.findViewById(R.id.myNonCustomFileSendBar);
			holder.myTxtView = convertView.findViewById(R.id.myTxtView);
			holder.myContent = (TextView) convertView
					.findViewById(R.id.myContent);
			holder.myTxtSendFailed = convertView
					.findViewById(R.id.myTxtSendFailed);
			holder.myNonCustomText = (TextView) convertView
					.findViewById(R.id.myNonCustomTxt);
			holder.myNonCustomSendFailed = (ImageView) convertView
					.findViewById(R.id.myNonCustomFileSendFailed);

			holder.myImageFileView = convertView
					.findViewById(R.id.myImageFileView);
			holder.myImageView = (ImageView) convertView
					.findViewById(R.id.myImageView);
			holder.myImageSendFailed = convertView
					.findViewById(R.id.myImageFileSendFailed);
			holder.myImageViewProgress = (TextView) convertView
					.findViewById(R.id.myImageViewProgress);

			// Listeners are bound once per inflated row; binding a new message only changes the
			// tags they read.
			holder.hisAvatar.setOnClickListener(avatarClickListener);
			holder.hisContent.setOnLongClickListener(this.hisLongClickListener);
			holder.hisLeft.setOnLongClickListener(this.hisLongClickListener);
			holder.hisLeft.setOnClickListener(this.hisNonCustomClickListener);

			holder.hisImageFileView
					.setOnLongClickListener(this.hisLongClickListener);
			holder.hisImageFileView.setOnClickListener(this.fileClickListener);

			holder.hisFileView.setOnClickListener(this.fileClickListener);
			holder.hisFileView
					.setOnLongClickListener(this.hisLongClickListener);

			holder.myTxtView.setOnLongClickListener(this.myLongClickListener);
			holder.myRight.setOnClickListener(this.myAudioClickListener);
			holder.myRight.setOnLongClickListener(this.myLongClickListener);

			holder.myImageFileView
					.setOnLongClickListener(this.myLongClickListener);
			holder.myImageFileView.setOnClickListener(this.fileClickListener);

			holder.myFileView.setOnLongClickListener(this.myLongClickListener);
			holder.myFileView.setOnClickListener(this.fileClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final IMMessage msg = messages.get(position);

		// The time header shows only on the first row whose insertStamp falls in the same minute.
		// For example, stamps 120000 and 150000 are both minute 2, so getPositionForSection(2)
		// returns the earlier row's index and only that row shows the time.
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			holder.timeText.setVisibility(View.VISIBLE);
			holder.timeText.setText(TimeUtils.formatDayAwareTime(msg.insertStamp,
					this.creationTime));
		} else {
			holder.timeText.setVisibility(View.GONE);
			holder.timeText.setText("");
		}
		// Tip rows hide both bubbles; the unread divider also hides the time header so the divider
		// stands alone.
		if (msg.isTip()) {
			if (msg.tip.isEnterUnreadDivider()) {
				holder.unreadTipLine.setVisibility(View.VISIBLE);
				holder.tipText.setVisibility(View.GONE);
				holder.timeText.setVisibility(View.GONE);

			} else {
				holder.unreadTipLine.setVisibility(View.GONE);
				holder.tipText.setVisibility(View.VISIBLE);
				holder.tipText.setText(msg.tip.getTxt());
			}
			holder.hisLayout.setVisibility(View.GONE);
			holder.myLayout.setVisibility(View.GONE);
		} else {
			holder.unreadTipLine.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.tipText.setText("");
			// Outgoing branch; messages whose incoming flag is false are drawn in the user's own
			// bubble.
			if (msg.incoming != true) {
				holder.hisLayout.setVisibility(View.GONE);
				holder.myLayout.setVisibility(View.VISIBLE);

				imageLoader.displayImage(this.myAvatarUrl, holder.myAvatar,
						this.avatarOptions);

				// Non-empty text takes priority, so a message with both text and a file is drawn
				// as text.
				if (!TextUtils.isEmpty(msg.txt)) { // 文本
					holder.myContent.setText(faceManager
							.buildAnimatedMessage(msg.txt, holder.myContent, msg.id));
					holder.myTxtView.setVisibility(View.VISIBLE);
					holder.myTxtView.setTag(msg);
					holder.myFileView.setVisibility(View.GONE);
					holder.myNonCustomFileView.setVisibility(View.GONE);
					holder.myImageFileView.setVisibility(View.GONE);
					if (msg.isSendFail()) {
						holder.myTxtSendFailed.setTag(msg);
						holder.myTxtSendFailed.setVisibility(View.VISIBLE);
					} else {
						holder.myTxtSendFailed.setTag(null);
						holder.myTxtSendFailed.setVisibility(View.GONE);
					}
				} else { // 文件
					holder.myTxtView.setVisibility(View.GONE);
					if (msg.bxFile != null) {
						// 语音或通用文件
						if (msg.bxFile.isNonCustomFile() && !msg.bxFile.isLookAsCustomFile()) {
							holder.myFileView.setVisibility(View.GONE);
							holder.myImageFileView.setVisibility(View.GONE);
							holder.myRight.setTag(msg);
							holder.myNonCustomText.setText(msg.bxFile
									.getNonCustomText());
							holder.myNonCustomFileView.setVisibility(View.VISIBLE);
							// Sending shows the progress bar, a failed send shows the failure
							// icon, and a sent file hides both. Any other state leaves them as the
							// recycled row had them.
							if (msg.bxFile.isSending()) {
								holder.myNonCustomSendBar.setVisibility(View.VISIBLE);
								holder.myNonCustomSendFailed.setVisibility(View.GONE);
								holder.myNonCustomSendFailed.setTag(null);
							} else {
								if (msg.bxFile.isSendFailed()) {
									holder.myNonCustomSendFailed.setTag(msg);
									holder.myNonCustomSendBar.setVisibility(View.GONE);
									holder.myNonCustomSendFailed.setVisibility(View.VISIBLE);
								} else {
									if (msg.bxFile.isSent()) {
										holder.myNonCustomSendBar.setVisibility(View.GONE);
										holder.myNonCustomSendFailed.setVisibility(View.GONE);
										holder.myNonCustomSendFailed.setTag(null);
									}
								}

							}
							// When a row for the playing message is bound again, the animation is
							// restarted on this row's icon, and the shared fields are pointed at
							// it so onPlayStop resets this view.
							if (msg.isAudioPlaying()) {
								final ViewHolder holder1 = holder;
								holder.myNonCustomFile.post(new Runnable() {
									@Override
									public void run() {
										audioPlayingView = holder1.myNonCustomFile;
										animationMessage = msg;
										holder1.myNonCustomFile
												.setBackgroundResource(chatToBgRes);
										animationDrawable = (AnimationDrawable) holder1.myNonCustomFile
												.getBackground();
										animationDrawable.start();
									}
								});
							} else {
								holder.myNonCustomFile
										.setBackgroundResource(chatToPlayingRes);
							}
						} else {
							holder.myNonCustomFileView.setVisibility(View.GONE);

							// 图片
							if (msg.bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
								holder.myFileView.setVisibility(View.GONE);
								holder.myImageFileView.setVisibility(View.VISIBLE);
								holder.myImageFileView.setTag(msg);
								// Own images load from the local URI with myImageOptions; the
								// progress text comes from the file itself, not from image-loader
								// progress.
								imageLoader.displayImage(msg.bxFile.getUri(),
										holder.myImageView, this.myImageOptions);
								if (msg.bxFile.isSending()) {
									holder.myImageSendFailed.setVisibility(View.GONE);
									holder.myImageViewProgress.setVisibility(View.VISIBLE);
									holder.myImageViewProgress.setText(msg.bxFile.getProgressText());
									holder.myImageSendFailed.setTag(null);
								} else {
									if (msg.bxFile.isSendFailed()) {
										holder.myImageSendFailed.setTag(msg);
										holder.myImageSendFailed.setVisibility(View.VISIBLE);
										holder.myImageViewProgress.setVisibility(View.GONE);
									} else {
										holder.myImageSendFailed.setVisibility(View.GONE);
										holder.myImageViewProgress.setVisibility(View.GONE);
										holder.myImageSendFailed.setTag(null);
									}
								}

								// 其它文件
							} else {
								holder.myImageFileView.setVisibility(View.GONE);
								holder.myFileView.setVisibility(View.VISIBLE);
								holder.myFileView.setTag(msg);
								holder.myFileType.setImageResource(fileManager
										.getIcon(msg.bxFile.getMimeType()));
								holder.myFileName.setText(msg.bxFile.getFileName());
								holder.myFileSize.setText(msg.bxFile.getSizeText());
								holder.myFileState.setText(msg.bxFile.getState()
										.getName());

								if (msg.bxFile.isSendFailed()) {
									holder.myFileSendFailed.setTag(msg);
									holder.myFileSendFailed.setVisibility(View.VISIBLE);
									holder.myFileProgress.setVisibility(View.GONE);
								} else if (msg.bxFile.isSending()) {
									holder.myFileSendFailed.setTag(null);
									holder.myFileSendFailed.setVisibility(View.GONE);
									holder.myFileProgress.setVisibility(View.VISIBLE);
									holder.myFileProgress.setText(msg.bxFile.getProgressText());
								} else {
									holder.myFileSendFailed.setTag(null);
									holder.myFileSendFailed
											.setVisibility(View.GONE);
									holder.myFileProgress.setVisibility(View.GONE);
								}

							}
						}

					} else { // 错误消息

						holder.myNonCustomFileView.setVisibility(View.GONE);
						holder.myFileView.setVisibility(View.GONE);
					}
				}

			} else {
				// Incoming branch; peer messages have no send-failure indicators, only download
				// state.
				holder.hisLayout.setVisibility(View.VISIBLE);
				holder.myLayout.setVisibility(View.GONE);

				imageLoader.displayImage(this.hisAvatarUrl, holder.hisAvatar,
						this.avatarOptions);

				if (!TextUtils.isEmpty(msg.txt)) {
					holder.hisContent.setText(faceManager.buildAnimatedMessage(
							msg.txt, holder.hisContent, msg.id));
					holder.hisContent.setVisibility(View.VISIBLE);
					holder.hisContent.setTag(msg);
					holder.hisFileView.setVisibility(View.GONE);
					holder.hisNonCustomFileView.setVisibility(View.GONE);
					holder.hisImageFileView.setVisibility(View.GONE);
				} else {
					holder.hisContent.setVisibility(View.GONE);
					if (msg.bxFile != null) {
						// 语音或通用文件
						if (msg.bxFile.isNonCustomFile() && !msg.bxFile.isLookAsCustomFile()) {
							holder.hisNonCustomText.setText(msg.bxFile
									.getNonCustomText());
							holder.hisFileView.setVisibility(View.GONE);
							holder.hisImageFileView.setVisibility(View.GONE);
							holder.hisNonCustomFileView.setVisibility(View.VISIBLE);
							holder.hisLeft.setTag(msg);

							// Only downloaded and downloading hide the red dot. A failed download
							// and any other state show it, marking the voice file as not yet
							// fetched.
							if (msg.bxFile.isDownloaded()) {
								holder.hisNonCustomLoadFailed.setVisibility(View.GONE);
								holder.hisNonCustomLoadBar.setVisibility(View.GONE);
							} else if (msg.bxFile.isDownloading()) {
								holder.hisNonCustomLoadFailed.setVisibility(View.GONE);
								holder.hisNonCustomLoadBar.setVisibility(View.VISIBLE);
							} else if (msg.bxFile.isDownloadFailed()) {
								holder.hisNonCustomLoadFailed.setImageResource(R.drawable.red_dot);
								holder.hisNonCustomLoadFailed.setVisibility(View.VISIBLE);
								holder.hisNonCustomLoadBar.setVisibility(View.GONE);
							} else {
								holder.hisNonCustomLoadFailed.setImageResource(R.drawable.red_dot);
								holder.hisNonCustomLoadFailed.setVisibility(View.VISIBLE);
								holder.hisNonCustomLoadBar.setVisibility(View.GONE);
							}
							if (msg.isAudioPlaying()) {
								final ViewHolder holder1 = holder;
								holder.hisNonCustomFile.post(new Runnable() {
									@Override
									public void run() {
										audioPlayingView = holder1.hisNonCustomFile;
										animationMessage = msg;
										holder1.hisNonCustomFile
												.setBackgroundResource(chatFromBgRes);
										animationDrawable = (AnimationDrawable) holder1.hisNonCustomFile
												.getBackground();
										animationDrawable.start();
									}
								});

							} else {
								holder.hisNonCustomFile
										.setBackgroundResource(chatFromPlayingRes);
							}
						} else {
							holder.hisNonCustomFileView.setVisibility(View.GONE);
							// 图片
							if (msg.bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
								holder.hisFileView.setVisibility(View.GONE);
								holder.hisImageFileView.setVisibility(View.VISIBLE);
								holder.hisImageFileView.setTag(msg);
								final ViewHolder holder1 = holder;
								// Peer images load from the remote URL with disk caching. The
								// progress bar shows a rounded percentage, for example current 512
								// of total 2048 gives 25, and imageLoadingListener hides the bar
								// on completion.
								imageLoader.displayImage(msg.bxFile.getUrl(),
										holder.hisImageView, this.hisImageOptions,
										this.imageLoadingListener,
										new ImageLoadingProgressListener() {
											@Override
											public void onProgressUpdate(
													String imageUri,
													View view,
													int current, int total) {
												holder1.hisImageViewProgress.setVisibility(View.VISIBLE);
												holder1.hisImageViewProgress.setProgress(Math.round(100.0f * current / total));
											}
										});

							} else {
								holder.hisImageFileView.setVisibility(View.GONE);

								// The tag is set on hisFileView so fileClickListener and
								// hisLongClickListener can resolve the message.
								holder.hisFileView.setTag(msg);
								holder.hisFileView.setVisibility(View.VISIBLE);
								holder.hisFileType.setImageResource(fileManager
										.getIcon(msg.bxFile.getMimeType()));
								holder.hisFileName.setText(msg.bxFile.getFileName());
								holder.hisFileSize.setText(msg.bxFile.getSizeText());
								holder.hisFileState.setText(msg.bxFile.getState()
										.getName());

							}
						}

					} else {
						holder.hisFileView.setVisibility(View.GONE);
						holder.hisNonCustomFileView.setVisibility(View.GONE);
					}
				}

			}
		}

		return convertView;
	}

	// 列表项中各个视图的缓存
	class ViewHolder {
		// 未读之上提示行
		View unreadTipLine;
		// 时间行
		TextView timeText;
		// 提示
		TextView tipText;
		// 对方
		View hisLayout;
		// 对方头像
		ImageView hisAvatar;
		// 左侧
		View hisLeft;
		TextView hisContent;
		View hisFileView;
		ImageView hisFileType;
		TextView hisFileName;
		TextView hisFileSize;
		TextView hisFileState;
		/**
		 * Voice or other non-custom file bubble: icon, label, failed-download marker and loading
		 * bar.
		 */
		View hisNonCustomFileView;
		ImageView hisNonCustomFile;
		TextView hisNonCustomText;
		ImageView hisNonCustomLoadFailed;
		View hisNonCustomLoadBar;
		View hisImageFileView;
		ImageView hisImageView;
		ProgressBar hisImageViewProgress;

		// 自己
		View myLayout;
		// 自己头像
		ImageView myAvatar;
		// 右侧
		View myRight;
		View myFileView;
		ImageView myFileType;
		TextView myFileName;
		TextView myFileSize;
		TextView myFileState;
		TextView myFileProgress;
		View myFileSendFailed;
		/* 通用文件 */
		View myNonCustomFileView;
		/**
		 * Parts of the user's own non-custom file bubble, followed by the text and image bubbles
		 * with their failure markers.
		 */
		ProgressBar myNonCustomSendBar;
		ImageView myNonCustomFile;
		TextView myNonCustomText;
		ImageView myNonCustomSendFailed;
		View myTxtView;
		TextView myContent;
		View myTxtSendFailed;
		View myImageFileView;
		ImageView myImageView;
		View myImageSendFailed;
		TextView myImageViewProgress;

	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		for (int i = 0; i < getCount(); i++) {
			if (messages.get(i).insertStamp / (60 * 1000) == sectionIndex) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return (int) (messages.get(position).insertStamp / (60 * 1000));
	}

	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();

	/**
	 * Fades each image in over 100 ms only the first time its URI completes loading in this
	 * adapter. The URI list is synchronized and is searched linearly on every completion.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		final List<String> loadedImageUris = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(final String imageUri, final View view,
				final Bitmap loadedImage) {
			if (view != null) {
				try {
					if (loadedImage != null) {
						ImageView imageView = (ImageView) view;
						boolean firstDisplay = !loadedImageUris
								.contains(imageUri);
						if (firstDisplay) {
							FadeInBitmapDisplayer.animate(imageView, 100);

							loadedImageUris.add(imageUri);
						}
					}
					// Relies on the layout nesting: the image view's parent is hisImageFileView,
					// which carries the message tag, and hisImageViewProgress is found under that
					// same parent.
					final IMMessage msg = (IMMessage) ((View) view.getParent())
							.getTag();
					// The first completed load marks the file downloaded; the state change and the
					// database update run on the task executor, off the UI thread.
					if (!msg.bxFile.isDownloaded()) {
						BxApplication bxApp = BxApplication.getInstance();
						bxApp.runOnTaskExecutor(new Runnable() {
							public void run() {
								msg.bxFile.setFileState(BXFile.FileState.DOWNLOADED);
								messageTable.updateMessageReadState(msg);
							}
						});
					}
					((View) view.getParent())
							.findViewById(R.id.hisImageViewProgress)
							.setVisibility(View.GONE);
				} catch (Exception e) {
					// Any failure here, such as a missing tag or parent, is only logged at debug
					// level, and the row stays as it is.
					LogUtils.debug(logTag, Log.getStackTraceString(e));
				}

			}

		}
	}

}
