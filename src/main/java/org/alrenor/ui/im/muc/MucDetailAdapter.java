/*
 * Binds a list of group-chat messages to list rows, deciding for each row whether it shows a time
 * header, a tip or unread divider, an outgoing bubble or an incoming bubble, and inside a bubble
 * whether it shows text, a voice clip, an image or a generic file. The constructor builds the
 * click and long-click listeners once, and each inflated row gets them. The listeners read the
 * message back from view tags that getView sets, so a view must be bound before its listener can
 * act. Long clicks open option dialogs that copy, delete, resend or revoke; delete and revoke do
 * their work on a task executor and return to the UI thread to change the list and refresh it.
 * Voice playback keeps shared state in the adapter: one audioTask at a time, plus playingView,
 * playingMessage and playingAnimation, which both the play listener and getView update.
 */
package org.alrenor.ui.im.muc;

import android.app.AlertDialog;
import android.content.Context;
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
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.ui.common.gif.FaceManager;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.ChatNonCustomFileLoader;
import org.alrenor.ui.im.PlayAudioTask;
import org.alrenor.ui.im.chat.ChatFileViewer;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.roster.FriendDetail;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.TimeUtils;
import org.alrenor.utils.UIHelper;

/**
 * Also acts as a SectionIndexer where a section is a minute of a message's insertStamp; getView
 * uses this only to decide which rows show a time label.
 */
public class MucDetailAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Log tag shared by the adapter, its listeners and the audio and image callbacks.
	 */
	private String logTag = "ChatDetailAdapter";
	private MucActivity activity;
	private BXFileManager fileManager;
	private FaceManager faceManager;
	private IMMucMessageTable messageTable;
	private BxIMManager imManager;
	private View.OnLongClickListener avatarLongClickListener;
	private View.OnLongClickListener hisMessageLongClickListener;
	private View.OnLongClickListener myMessageLongClickListener;
	private View.OnClickListener myAudioClickListener;
	private View.OnClickListener hisAudioClickListener;
	private View.OnClickListener fileClickListener;
	private View.OnClickListener friendClickListener;
	/**
	 * The caller's list itself, not a copy, so changes the caller makes show up on the next
	 * notifyDataSetChanged; deleteMessage removes entries from it on the UI thread.
	 */
	private List<IMMessage> messages;
	/**
	 * Used as-is as the image URL for the user's own avatar on every outgoing row.
	 */
	private String avatarUrlPrefix;
	private String myUserId;
	private ImageLoader imageLoader;
	/**
	 * Incoming images are cached in memory and on disk, while imageOptions for the user's own
	 * images caches only in memory; all three option sets show a placeholder while loading, for an
	 * empty URI and on failure.
	 */
	private DisplayImageOptions hisImageOptions;
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions avatarOptions;
	/**
	 * Captured once, so every time label is formatted against the moment this adapter was created,
	 * not against the current time.
	 */
	private long startTime;
	/**
	 * The ...Bg resources are set as the background and cast to AnimationDrawable while a clip
	 * plays; the ...Playing resources are set when playback stops or the row is idle.
	 */
	private int outgoingVoiceBg;
	private int outgoingVoicePlaying;
	private int incomingVoiceBg;
	private int incomingVoicePlaying;
	/**
	 * The last voice view and message whose animation was started, by either the play listener or
	 * getView; onPlayStop resets this view as well as the one it is given, because a rebound row
	 * may hold a different view for the same clip.
	 */
	private ImageView playingView;
	private IMMessage playingMessage;
    private ClipboardManager clipboardManager;
    private PlayAudioTask.AudioPlayListener audioPlayListener;
    /**
     * Only one animation is tracked, so starting a new one replaces the reference and the old one
     * can no longer be stopped through it.
     */
    private AnimationDrawable playingAnimation;
    /**
     * Set through setCxtActive; onDownloadSuccess checks it before playing a freshly downloaded
     * clip automatically.
     */
    private boolean cxtActive = true;
    /**
     * One instance serves every incoming image load, so its record of URIs already shown covers
     * the whole list.
     */
    private ImageLoadingListener firstDisplayListener = new AnimateFirstDisplayListener();

	public MucDetailAdapter(MucActivity cxt, List<IMMessage> data) {
		activity = cxt;
		messages = data;
		fileManager = BXFileManager.getInstance();
		faceManager = FaceManager.getInstance();
        messageTable = BxApplication.getInstance().getSingletonManager().mucMessageTable;
        imManager = BxIMManager.getInstance();

		// The listeners read fields such as audioPlayListener only when they fire, so building
		// them before those fields are assigned works as long as no click arrives during
		// construction.
		initClickListeners();

		imageLoader = ImageLoader.getInstance();
		// Each new adapter drops the loader's in-memory bitmaps, so images are decoded again from
		// the disk cache or the network.
		imageLoader.clearMemoryCache();
		// The avatar prefix comes from the activity's user info, while myUserId comes from the
		// application-wide user info.
		avatarUrlPrefix = cxt.getUserInfo().getData().getBxc_user().getAvatarUrlPre();
		myUserId = BxApplication.getInstance().userInfo.getData().getBxc_user().getUserId_valid();
		hisImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading)
				.showImageForEmptyUri(R.drawable.image_loading)
				.showImageOnFail(R.drawable.image_loading)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading)
				.showImageForEmptyUri(R.drawable.image_loading)
				.showImageOnFail(R.drawable.image_loading)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).cacheInMemory(true).cacheOnDisk(false)
                .build();
		avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avatar)
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).cacheInMemory(true).cacheOnDisk(true).build();
		startTime = System.currentTimeMillis();
		outgoingVoiceBg=R.drawable.chatto_voice_bg;
        outgoingVoicePlaying=R.drawable.chatto_voice_playing;
        incomingVoiceBg=R.drawable.chatfrom_voice_bg;
        incomingVoicePlaying=R.drawable.chatfrom_voice_playing;
        // Receives start and stop events from PlayAudioTask and swaps the voice icon between its
        // animated and static backgrounds.
        audioPlayListener=new PlayAudioTask.AudioPlayListener() {

            @Override
            public void onPlayStart(final IMMessage msg, final ImageView mImageView) {
                // With no view nothing is recorded, so a later stop has only the previously
                // remembered playingView to reset.
                if(mImageView !=null){
                    playingView = mImageView;
                    playingMessage=msg;
                    // Posting to the view runs the background change on the UI thread, whichever
                    // thread reports the start.
                    mImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            mImageView.setBackgroundResource(
                                    msg.incoming ? incomingVoiceBg : outgoingVoiceBg);
                            // The cast requires the ...Bg drawables to be animation drawables;
                            // each start overwrites the single tracked animation.
                            playingAnimation = (AnimationDrawable) mImageView.getBackground();
                            playingAnimation.start();
                        }
                    });

                }else{
                    LogUtils.debug(logTag, "AudioPlayTag view为空");
                }
            }

            @Override
            public void onPlayStop(IMMessage msg, ImageView mImageView) {
                // Any failure while resetting, for example a recycled view, is caught and only
                // logged, so a stop never throws back into the audio task.
                try {
                    if(playingAnimation!=null){
                        playingAnimation.stop();
                    }
                    if(mImageView !=null){
                        mImageView.setBackgroundResource(
                                msg.incoming ? incomingVoicePlaying : outgoingVoicePlaying);
                    }
                    // Covers the case where getView rebound the playing clip into another view
                    // after playback began, so both the reported view and the remembered one
                    // return to the static icon.
                    if(playingView !=null){
                        playingView.clearAnimation();
                        playingView.setBackgroundResource(
                                playingMessage.incoming ? incomingVoicePlaying : outgoingVoicePlaying);
                    }
                } catch (Exception e) {
                    LogUtils4Exception.logException(logTag, e);
                }
            }
        };
	}

	/**
	 * Called by the owning screen to report whether it is in the foreground; only the download
	 * listener reads it.
	 */
	public void setCxtActive(boolean isCxtActive) {
		this.cxtActive = isCxtActive;
	}

	/**
	 * Runs on the file manager's executor; messages with a file are re-uploaded, passing along
	 * whether the file is shown as a custom file, and plain messages go through the controller's
	 * retry send.
	 */
	private void resendMessage(final IMMessage msg) {
		BXFileManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (msg.bxFile != null) {
					boolean isLookAsCustomFile = msg.bxFile.isLookAsCustomFile();
					activity.chatController.resendFile(msg, isLookAsCustomFile);
				} else {
					activity.chatController.sendMessageWithRetry(msg);
				}
			}
		});
	}

	/**
	 * Stops playback first if this message is the clip now playing, then deletes the stored row,
	 * refreshes the session's latest message when the deleted one was last in the list, and drops
	 * it from the table's cache before updating the list on the UI thread.
	 */
	private void deleteMessage(final IMMessage msg) {
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
                // Only playback of this exact message is stopped; a different clip keeps playing.
                if(audioTask != null && msg.equals(audioTask.getMessage())&&audioTask.isPlaying()){
                    audioTask.markStopped();
                    audioTask = null;
                }
				messageTable.deleteMessage(msg.id);
				// Example: with 5 messages and msg at index 4, 5 - 1 == 4 so the session summary
				// is refreshed; if msg is absent from an empty list both sides are -1 and the
				// refresh still runs.
				if (messages.size() - 1 == messages.indexOf(msg)) {
					messageTable.refreshLatestMessage(msg.sessionId);
				}
				messageTable.removeMessage(msg);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The list is changed on the UI thread because getView and getCount read
						// it during layout.
						messages.remove(msg);
						notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * Playback of the message is stopped at once on the caller's thread; the revoke request runs
	 * on the task executor, and only on success is the message turned into its revoked form, saved
	 * and redrawn, otherwise a failure toast appears.
	 */
	private void revokeMessage(final IMMessage msg) {
        if(audioTask != null && msg.equals(audioTask.getMessage())&&audioTask.isPlaying()){
            audioTask.markStopped();
            audioTask = null;
        }
		final BxApplication bxApp = BxApplication.getInstance();
		bxApp.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				// The controller's boolean result alone decides between updating the message and
				// showing the failure toast.
				final boolean isRevoked = activity.chatController.sendRevokeTip(msg);
				if (isRevoked) {
					msg.handleRevoke();
					messageTable.updateMessageByOpenfireIdNotify(msg, false);
					activity.runOnUiThread(new Runnable() {
						@Override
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

	/**
	 * The clipboard service is fetched on first use and reused; the message text is copied exactly
	 * as stored, without the face markup built for display.
	 */
	private void copyMessageText(IMMessage msg) {
		if (clipboardManager == null)
			clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(msg.txt);
    }

	/**
	 * Builds every listener once; each one finds its message or user through the tag of the view
	 * it is attached to, so getView must tag views before it shows them.
	 */
	private void initClickListeners() {
		avatarLongClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// In voice mode the long click does nothing but still returns true, so it is
				// consumed either way.
				if (!activity.isVoiceMode()) {
					final Object tag = v.getTag();
					// getView tags avatars with the sender object or a user id string; an untagged
					// avatar is ignored.
					if (tag != null) {
						LogUtils.debug(logTag, tag.toString());
						// The mention is inserted from the task executor; when the tag is an id,
						// the friend is looked up there and may be null if the id is unknown.
						BxApplication.getInstance().runOnTaskExecutor(
								new Runnable() {
									@Override
									public void run() {
										if (tag instanceof IMFriendBean) {
											activity.insertFriendMention((IMFriendBean) tag, false);
										} else {
											IMFriendBean friend = imManager
													.getFriendBean(tag.toString());
											activity.insertFriendMention(friend, false);
										}
									}
								});
					}
				}
				return true;
			}
		};

		// Long click on an incoming message; the switch indexes must match the order of items in
		// the string arrays, which is delete only for files and copy then delete for text.
		hisMessageLongClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				try {
					// A view that has not been bound yet carries no message, and the resulting
					// exception falls into the catch below and is only logged.
					final IMMessage msg = (IMMessage) v.getTag();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.warn);
					if (msg.bxFile != null) {
						builder.setItems(R.array.chat_file_item_options,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										switch (which) {
										case 0:
											deleteMessage(msg);
											break;
										default:
											break;
										}
									}
								});
					} else {
						builder.setItems(R.array.chat_item_options,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										switch (which) {
										case 0:
                                            copyMessageText(msg);
                                            break;
										case 1:
											deleteMessage(msg);
											break;
										default:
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

		// Long click on an outgoing message; which options appear depends on whether sending
		// failed, whether it carries a file, and whether it can still be revoked.
		myMessageLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					final IMMessage msg = (IMMessage) v.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.warn);

					// A failed send offers resend at index 0 and delete at index 1, with no copy
					// or revoke.
					if (msg.isSendFail()) {
						builder.setItems(R.array.chat_item_options_resend,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										switch (which) {
                                            case 0:
                                                resendMessage(msg);
                                                break;
                                            case 1:
                                                deleteMessage(msg);
                                                break;
                                            default:
                                                break;
										}
									}
								});
					} else {
						// Computed once when the dialog opens: the message must allow revoking and
						// the helper must find it to be the last one sent in the current list.
						final boolean canBeRevoked = msg.canBeRevoked() && IMMsgUtils.isLastSentMessage(messages, msg);
						if (msg.bxFile != null) {
							if (canBeRevoked) {
								// Array order here is delete, then revoke.
								builder.setItems(
										R.array.chat_file_item_options_can_be_revoked,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
												switch (which) {
												case 0:
													deleteMessage(msg);
													break;
												case 1:
													revokeMessage(msg);
													break;
												default:
													break;
												}
											}
										});
							} else {
								builder.setItems(R.array.chat_file_item_options,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
												switch (which) {
												case 0:
													deleteMessage(msg);
													break;
												default:
													break;
												}
											}
										});
							}
						} else {
							if (canBeRevoked) {
								// Array order here is copy, delete, then revoke.
								builder.setItems(
										R.array.chat_item_options_can_be_revoked,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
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
												default:
													break;
												}
											}
										});
							} else {
								builder.setItems(R.array.chat_item_options,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
												switch (which) {
												case 0:
                                                    copyMessageText(msg);
                                                    break;
                                                case 1:
													deleteMessage(msg);
													break;
												default:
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

		// Tap on an outgoing voice clip: ignored while it is still uploading; otherwise any
		// playing task is stopped and a new one plays this clip using the icon found in the tapped
		// view's parent.
		myAudioClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					IMMessage msg = (IMMessage) view.getTag();
                    if (!BXFile.FileState.SENDING.equals(msg.bxFile.getState())){
                        // Tapping the clip that is already playing stops it and starts a new task
                        // for the same clip.
                        if(audioTask != null && audioTask.isPlaying()){
                            audioTask.stopPlayback();
                            audioTask = null;
                        }
                        ImageView audioView = (ImageView) ((View) view.getParent()).findViewById(R.id.myNonCustomFile);
                        audioTask = new PlayAudioTask(msg,audioPlayListener,audioView);
                        audioTask.execute();
                    }
				} catch (Exception e) {
					LogUtils4Exception.logException(logTag, e);
				}
			}
		};

		// Tap on an image or file bubble: nothing happens while the file is uploading or
		// downloading; images open the gallery over the whole message list, and other files open
		// the file viewer with request code 2.
		fileClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					final IMMessage msg = (IMMessage) view.getTag();
					if (BXFile.FileState.SENDING.equals(msg.bxFile.getState())) {
					} else if (BXFile.FileState.DOWNLOADING.equals(msg.bxFile.getState())) {
					} else {
						if (msg.bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
							UIHelper.openImageGallery(activity, messages, msg);
						} else {
							Intent intent = new Intent(activity, ChatFileViewer.class);
							intent.putExtra("message", msg);
							activity.startActivityForResult(intent, 2);
						}
					}
				} catch (Exception e) {
					LogUtils4Exception.logException(logTag, e);
				}
			}
		};

		// Tap on an incoming voice clip: a downloaded clip plays at once; one that is neither
		// downloaded nor downloading starts a download whose listener plays it on success; a tap
		// during download does nothing.
		hisAudioClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					IMMessage msg = (IMMessage) view.getTag();
					if (msg.bxFile.isDownloaded()) {
                        if( audioTask != null && audioTask.isPlaying()){
                            audioTask.stopPlayback();
                            audioTask = null;
                        }
						ImageView audioView = (ImageView) ((View) view.getParent()).findViewById(R.id.hisNonCustomFile);
                        audioTask = new PlayAudioTask(msg,audioPlayListener,audioView);
                        audioTask.execute();
					} else if (!msg.bxFile.isDownloading()) {
						// The state is set to downloading before loadFile so that a second tap
						// during the download matches neither branch and starts no duplicate.
						msg.bxFile.setFileState(BXFile.FileState.DOWNLOADING);
						ImageView audioView=(ImageView) ((View)view.getParent()).findViewById(R.id.hisNonCustomFile);
						ChatNonCustomFileLoader.getInstance().loadFile(msg, nonCustomFileListener, audioView);
					}
				} catch (Exception e) {
					// Failures here are only written to the debug log.
					LogUtils.debug(logTag, Log.getStackTraceString(e));
				}
			}
		};

		// Tap on an incoming avatar: resolves the tag to a friend the same way as the long-click
		// handler, but on the UI thread, and opens the friend detail screen only when a friend is
		// found.
		friendClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					IMFriendBean friend = null;
					if (v.getTag() instanceof IMFriendBean) {
						friend = (IMFriendBean) v.getTag();
					} else {
						friend = imManager.getFriendBean(v.getTag().toString());
					}

					if (friend != null) {
						Intent intent = new Intent(activity, FriendDetail.class);
						intent.putExtra("friend", friend);
						intent.putExtra("addFriend", true);
						activity.startActivity(intent);
					}
				}
			}
		};
    }

	@Override
	public int getCount() {
		// A null list counts as empty rather than failing.
		return messages == null ? 0 : messages.size();
	}

	/**
	 * Always null; rows and listeners reach messages through the list and view tags instead.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    /**
     * Inflates a row and caches its child views in a ViewHolder on first use, then binds the
     * message at this position; because rows are recycled, every branch sets the visibility of the
     * sibling views it does not use.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with no parent, so the row's layout params come from the list when the view
            // is attached.
            convertView = LayoutInflater.from(activity).inflate(R.layout.muc_chat_detail_listitem, null);

            holder.enterUnreadTipLine = convertView.findViewById(R.id.enterUnreadTipLine);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.tipTxt = (TextView) convertView.findViewById(R.id.tipTxt);

            holder.hisLl = convertView.findViewById(R.id.hisLl);
            holder.hisAvatar = (ImageView) convertView.findViewById(R.id.hisAvatar);
            holder.left = convertView.findViewById(R.id.left);
            holder.hisContent = (TextView) convertView.findViewById(R.id.hisContent);
            holder.hisName = (TextView) convertView.findViewById(R.id.hisName);
            holder.hisFileView = convertView.findViewById(R.id.hisFileView);
            holder.hisFiletype = (ImageView) convertView.findViewById(R.id.hisFiletype);
            holder.hisFileName = (TextView) convertView.findViewById(R.id.hisFileName);
            holder.hisFileSize = (TextView) convertView.findViewById(R.id.hisFileSize);
            holder.hisFileState = (TextView) convertView.findViewById(R.id.hisFileState);

			holder.hisNonCustomFileView = convertView.findViewById(R.id.hisNonCustomFileView);
			holder.hisNonCustomFile = (ImageView) convertView.findViewById(R.id.hisNonCustomFile);
			holder.hisNonCustomTxt = (TextView) convertView.findViewById(R.id.hisNonCustomTxt);
            holder.hisNonCustomFileLoadFailed = (ImageView) convertView.findViewById(R.id.hisNonCustomFileLoadFailed);
            holder.hisNonCustomFileLoadBar = convertView.findViewById(R.id.hisNonCustomFileLoadBar);

            holder.hisImageFileView = convertView.findViewById(R.id.hisImageFileView);
            holder.hisImageView = (ImageView) convertView.findViewById(R.id.hisImageView);
            holder.hisImageViewProgress = (ProgressBar) convertView.findViewById(R.id.hisImageViewProgress);

            holder.myLl = convertView.findViewById(R.id.myLl);
            holder.myAvatar = (ImageView) convertView.findViewById(R.id.myAvatar);
            holder.right = convertView.findViewById(R.id.right);
            holder.myFileView = convertView.findViewById(R.id.myFileView);
            holder.myFiletype = (ImageView) convertView.findViewById(R.id.myFiletype);
            holder.myFileName = (TextView) convertView.findViewById(R.id.myFileName);
            holder.myFileSize = (TextView) convertView.findViewById(R.id.myFileSize);
            holder.myFileState = (TextView) convertView.findViewById(R.id.myFileState);
            holder.myFileSendFailed = convertView.findViewById(R.id.myFileSendFailed);
            holder.myFileViewProgress = (TextView) convertView.findViewById(R.id.myFileViewProgress);

			holder.myNonCustomFileView = convertView.findViewById(R.id.myNonCustomFileView);
			holder.myNonCustomFile = (ImageView) convertView.findViewById(R.id.myNonCustomFile);
            holder.myNonCustomFileSendBar = (ProgressBar) convertView.findViewById(R.id.myNonCustomFileSendBar);

            holder.myTxtView = convertView.findViewById(R.id.myTxtView);
            holder.myContent = (TextView) convertView.findViewById(R.id.myContent);
            holder.myTxtSendFailed = convertView.findViewById(R.id.myTxtSendFailed);
            holder.myNonCustomTxt = (TextView) convertView.findViewById(R.id.myNonCustomTxt);
			holder.myNonCustomFileSendFailed = (ImageView) convertView.findViewById(R.id.myNonCustomFileSendFailed);

            holder.myImageFileView = convertView.findViewById(R.id.myImageFileView);
            holder.myImageView = (ImageView) convertView.findViewById(R.id.myImageView);
            holder.myImageFileSendFailed = convertView.findViewById(R.id.myImageFileSendFailed);
            holder.myImageViewProgress = (TextView) convertView.findViewById(R.id.myImageViewProgress);

            // Listeners are attached only when a row is inflated; rebinding only changes the tags
            // they read.
            holder.hisAvatar.setOnClickListener(friendClickListener);
            holder.hisAvatar.setOnLongClickListener(avatarLongClickListener);
            holder.hisContent.setOnLongClickListener(hisMessageLongClickListener);
            holder.left.setOnLongClickListener(hisMessageLongClickListener);
            holder.left.setOnClickListener(hisAudioClickListener);
           	holder.hisImageFileView.setOnLongClickListener(hisMessageLongClickListener);
           	holder.hisImageFileView.setOnClickListener(fileClickListener);
            holder.hisFileView.setOnClickListener(fileClickListener);
            holder.hisFileView.setOnLongClickListener(hisMessageLongClickListener);

            holder.myAvatar.setOnLongClickListener(avatarLongClickListener);
            holder.myTxtView.setOnLongClickListener(myMessageLongClickListener);
            holder.right.setOnClickListener(myAudioClickListener);
            holder.right.setOnLongClickListener(myMessageLongClickListener);
            holder.myImageFileView.setOnLongClickListener(myMessageLongClickListener);
            holder.myImageFileView.setOnClickListener(fileClickListener);
            holder.myFileView.setOnLongClickListener(myMessageLongClickListener);
            holder.myFileView.setOnClickListener(fileClickListener);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        final IMMessage msg = messages.get(position);
        // A row shows the time only when it is the first row in its minute. Example: insertStamps
        // 120000 and 150000 both give section 2, so only the first of those rows in the list shows
        // a time.
        int section = getSectionForPosition(position);

        if(position == getPositionForSection(section)){
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(TimeUtils.formatDayAwareTime(msg.insertStamp, startTime));
        }else{
            holder.time.setVisibility(View.GONE);
            holder.time.setText("");
        }

        // Tip rows hide both bubbles; an unread divider hides the time too, even when it is the
        // first row of its minute.
        if(msg.isTip()){
            if(msg.tip.isEnterUnreadDivider()){
                holder.enterUnreadTipLine.setVisibility(View.VISIBLE);
                holder.tipTxt.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
            }else{
                holder.enterUnreadTipLine.setVisibility(View.GONE);
                holder.tipTxt.setVisibility(View.VISIBLE);
                holder.tipTxt.setText(msg.tip.getTxt());
            }
            holder.hisLl.setVisibility(View.GONE);
            holder.myLl.setVisibility(View.GONE);

        }else{
            holder.enterUnreadTipLine.setVisibility(View.GONE);
            holder.tipTxt.setVisibility(View.GONE);
            holder.tipTxt.setText("");

            // Outgoing branch: the own avatar is always loaded from the fixed prefix.
            if (!msg.incoming) {
                holder.hisLl.setVisibility(View.GONE);
                holder.myLl.setVisibility(View.VISIBLE);
				// Tagged with the own id so the avatar long-click looks the user up by id.
				holder.myAvatar.setTag(myUserId);
				imageLoader.displayImage(avatarUrlPrefix, holder.myAvatar, avatarOptions);

                // Non-empty text wins over any attached file, and all file views are hidden.
                if (!TextUtils.isEmpty(msg.txt)) {
                    holder.myContent.setText(faceManager.buildAnimatedMessage(msg.txt, holder.myContent, msg.id));
                    holder.myTxtView.setVisibility(View.VISIBLE);
                    holder.myTxtView.setTag(msg);
                    holder.myFileView.setVisibility(View.GONE);
					holder.myNonCustomFileView.setVisibility(View.GONE);
					holder.myImageFileView.setVisibility(View.GONE);

                    // The fail marker carries the message only while sending has failed and is
                    // cleared otherwise.
                    if (msg.isSendFail()) {
                        holder.myTxtSendFailed.setTag(msg);
                        holder.myTxtSendFailed.setVisibility(View.VISIBLE);
                    } else {
                        holder.myTxtSendFailed.setTag(null);
						holder.myTxtSendFailed.setVisibility(View.GONE);
					}
				} else {
                    holder.myTxtView.setVisibility(View.GONE);

					if (msg.bxFile != null) {
						// Non-custom files not shown as custom ones use the voice bubble;
						// everything else uses the image or generic file views.
						if (msg.bxFile.isNonCustomFile() && !msg.bxFile.isLookAsCustomFile()) {
							holder.myFileView.setVisibility(View.GONE);
							holder.myImageFileView.setVisibility(View.GONE);
                            // The tag lets the audio tap and long-click listeners find the
                            // message.
                            holder.right.setTag(msg);
							holder.myNonCustomTxt.setText(msg.bxFile.getNonCustomText());
                            holder.myNonCustomFileView.setVisibility(View.VISIBLE);
							// Exactly one of uploading, failed or sent decides the progress bar
							// and fail icon.
							if (msg.bxFile.isSending()) {
								holder.myNonCustomFileSendBar.setVisibility(View.VISIBLE);
								holder.myNonCustomFileSendFailed.setVisibility(View.GONE);
                                holder.myNonCustomFileSendFailed.setTag(null);
							} else if (msg.bxFile.isSendFailed()) {
								holder.myNonCustomFileSendBar.setVisibility(View.GONE);
								holder.myNonCustomFileSendFailed.setVisibility(View.VISIBLE);
								holder.myNonCustomFileSendFailed.setTag(msg);
							} else if (msg.bxFile.isSent()) {
								holder.myNonCustomFileSendBar.setVisibility(View.GONE);
								holder.myNonCustomFileSendFailed.setVisibility(View.GONE);
								holder.myNonCustomFileSendFailed.setTag(null);
							}

							// When a row for a clip that is playing is rebound, the animation is
							// restarted on the new view and that view becomes the remembered
							// playingView, so a later stop resets it.
							if (msg.isAudioPlaying()) {
                                holder.myNonCustomFile.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        playingView = holder.myNonCustomFile;
                                        playingMessage=msg;
                                        holder.myNonCustomFile.setBackgroundResource(outgoingVoiceBg);
                                        playingAnimation = (AnimationDrawable) holder.myNonCustomFile.getBackground();
                                        playingAnimation.start();
                                    }
                                });
                            }else {
                                holder.myNonCustomFile.setBackgroundResource(outgoingVoicePlaying);
                            }
                        }else{
                            holder.myNonCustomFileView.setVisibility(View.GONE);
							// Own images load from the file's getUri, while incoming images load
							// from getUrl.
							if (msg.bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
                                holder.myFileView.setVisibility(View.GONE);
                                holder.myImageFileView.setVisibility(View.VISIBLE);
								holder.myImageFileView.setTag(msg);
                                imageLoader.displayImage(msg.bxFile.getUri(), holder.myImageView, imageOptions);
                                // A failed upload hides the progress text; an upload still running
                                // shows its progress text.
                                if (msg.bxFile.isSendFailed()) {
                                    holder.myImageFileSendFailed.setTag(msg);
                                    holder.myImageFileSendFailed.setVisibility(View.VISIBLE);
									holder.myImageViewProgress.setVisibility(View.GONE);
                                } else {
                                    holder.myImageFileSendFailed.setTag(null);
									holder.myImageFileSendFailed.setVisibility(View.GONE);
								}
								if (msg.bxFile.isSending()) {
                                    holder.myImageViewProgress.setVisibility(View.VISIBLE);
                                    holder.myImageViewProgress.setText(msg.bxFile.getProgressText());
                                }else{
                                    holder.myImageViewProgress.setVisibility(View.GONE);
                                }
                            }else {
                                holder.myImageFileView.setVisibility(View.GONE);
                                holder.myFileView.setVisibility(View.VISIBLE);
								holder.myFileView.setTag(msg);
                                holder.myFiletype.setImageResource(fileManager.getIcon(msg.bxFile.getMimeType()));
                                holder.myFileName.setText(msg.bxFile.getFileName());
                                holder.myFileSize.setText(msg.bxFile.getSizeText());
								holder.myFileState.setText(msg.bxFile.getState().getName());
                                if (msg.bxFile.isSendFailed()) {
                                    holder.myFileSendFailed.setTag(msg);
                                    holder.myFileSendFailed.setVisibility(View.VISIBLE);
                                }else {
                                    holder.myFileSendFailed.setTag(null);
                                    holder.myFileSendFailed.setVisibility(View.GONE);
                                }
                                if (msg.bxFile.isSending()) {
                                    holder.myFileViewProgress.setVisibility(View.VISIBLE);
									holder.myFileViewProgress.setText(msg.bxFile.getProgressText());
								}else{
									holder.myFileViewProgress.setVisibility(View.GONE);
								}
							}
						}
					} else {
						// Without text or a file, the file and voice views are hidden.
						holder.myNonCustomFileView.setVisibility(View.GONE);
						holder.myFileView.setVisibility(View.GONE);
            		}
            	}
            } else {
                // Incoming branch: a known sender supplies avatar, name and tag; otherwise the
                // default avatar is shown and the raw sender id serves as both name and tag.
                holder.hisLl.setVisibility(View.VISIBLE);
                holder.myLl.setVisibility(View.GONE);
                if(msg.msgSender!=null){
                    imageLoader.displayImage(msg.msgSender.getAvatarUrlPre(), holder.hisAvatar, avatarOptions);
                    holder.hisAvatar.setTag(msg.msgSender);
                    holder.hisName.setText(msg.msgSender.getName());
                }else{
                    holder.hisAvatar.setImageResource(R.drawable.default_avatar);
                    holder.hisName.setText(msg.msgSenderId);
                    holder.hisAvatar.setTag(msg.msgSenderId);
                }

                // As with outgoing rows, text wins over any file.
                if (!TextUtils.isEmpty(msg.txt)) {
                    holder.hisContent.setText(faceManager.buildAnimatedMessage(msg.txt, holder.hisContent, msg.id));
                    holder.hisContent.setVisibility(View.VISIBLE);
                    holder.hisContent.setTag(msg);
                    holder.hisFileView.setVisibility(View.GONE);
					holder.hisNonCustomFileView.setVisibility(View.GONE);
					holder.hisImageFileView.setVisibility(View.GONE);
                } else {
                    holder.hisContent.setVisibility(View.GONE);
                    if(msg.bxFile !=null){
                        if(msg.bxFile.isNonCustomFile() && !msg.bxFile.isLookAsCustomFile()){
                            holder.hisNonCustomTxt.setText(msg.bxFile.getNonCustomText());
							holder.hisFileView.setVisibility(View.GONE);
							holder.hisImageFileView.setVisibility(View.GONE);
                            holder.hisNonCustomFileView.setVisibility(View.VISIBLE);
                            holder.left.setTag(msg);
                            // The four download states map to: nothing shown, progress bar, resend
                            // icon, or the red_dot drawable for any other state.
                            if(msg.bxFile.isDownloaded()) {
                                holder.hisNonCustomFileLoadFailed.setVisibility(View.GONE);
                                holder.hisNonCustomFileLoadBar.setVisibility(View.GONE);
                            }else if(msg.bxFile.isDownloading()){
                                holder.hisNonCustomFileLoadFailed.setVisibility(View.GONE);
                                holder.hisNonCustomFileLoadBar.setVisibility(View.VISIBLE);
                            }else if(msg.bxFile.isDownloadFailed()){
                                holder.hisNonCustomFileLoadFailed.setImageResource(R.drawable.msg_state_fail_resend);
                                holder.hisNonCustomFileLoadFailed.setVisibility(View.VISIBLE);
                                holder.hisNonCustomFileLoadBar.setVisibility(View.GONE);
                            }else{
                                holder.hisNonCustomFileLoadFailed.setImageResource(R.drawable.red_dot);
                                holder.hisNonCustomFileLoadFailed.setVisibility(View.VISIBLE);
                                holder.hisNonCustomFileLoadBar.setVisibility(View.GONE);
                            }
                            // Same restart of the playing animation as for outgoing clips, using
                            // the incoming drawables.
                            if (msg.isAudioPlaying()) {
                                holder.hisNonCustomFile.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        playingView = holder.hisNonCustomFile;
                                        playingMessage=msg;
                                        holder.hisNonCustomFile.setBackgroundResource(incomingVoiceBg);
                                        playingAnimation = (AnimationDrawable) holder.hisNonCustomFile.getBackground();
                                        playingAnimation.start();
                                    }
                                });
                            }else {
                                holder.hisNonCustomFile.setBackgroundResource(incomingVoicePlaying);
                            }
                        }else{
							holder.hisNonCustomFileView.setVisibility(View.GONE);
							// Incoming images report progress as a percentage. Example: 512 of
							// 2048 bytes gives round(100.0 * 512 / 2048) = 25.
							if (msg.bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
								holder.hisFileView.setVisibility(View.GONE);
								holder.hisImageFileView.setVisibility(View.VISIBLE);
								holder.hisImageFileView.setTag(msg);
                                // firstDisplayListener fades the image in on its first display and
                                // marks the file downloaded when loading completes.
                                imageLoader.displayImage(msg.bxFile.getUrl(), holder.hisImageView, hisImageOptions, firstDisplayListener,
                                        new ImageLoadingProgressListener(){
                                            @Override
                                            public void onProgressUpdate(String imageUri, View view,
                                                           int current, int total) {
                                                holder.hisImageViewProgress.setVisibility(View.VISIBLE);
                                                holder.hisImageViewProgress.setProgress(Math.round(100.0f * current / total));
                                            }
                                        });
							} else {
								// Generic incoming files show icon, name, size and state name, and
								// open the viewer on tap.
								holder.hisImageFileView.setVisibility(View.GONE);
								holder.hisFileView.setTag(msg);
								holder.hisFileView.setVisibility(View.VISIBLE);
							holder.hisFiletype.setImageResource(fileManager.getIcon(msg.bxFile.getMimeType()));
							holder.hisFileName.setText(msg.bxFile.getFileName());
							holder.hisFileSize.setText(msg.bxFile.getSizeText());
							holder.hisFileState.setText(msg.bxFile.getState().getName());
						}
					}
                }else{
                    // Without text or a file, the file and voice views are hidden.
                    holder.hisFileView.setVisibility(View.GONE);
                    holder.hisNonCustomFileView.setVisibility(View.GONE);
                }
                }
            }
        }

        return convertView;
    }

	/**
	 * Holds the row's child views so recycled rows skip findViewById; fields prefixed my belong to
	 * outgoing bubbles and his to incoming ones.
	 */
	class ViewHolder {
		View enterUnreadTipLine;
		TextView time;
		TextView tipTxt;

		ImageView myAvatar;
		View myLl;
		View myFileView;
		ImageView myFiletype;
		TextView myFileName;
		TextView myFileSize;
		TextView myFileState;
		TextView myFileViewProgress;

		View myNonCustomFileView;
		ProgressBar myNonCustomFileSendBar;
		ImageView myNonCustomFile;

		View myTxtView;
		TextView myContent;
		View myTxtSendFailed;
		View right;
		TextView myNonCustomTxt;
		ImageView myNonCustomFileSendFailed;
		View myImageFileSendFailed;
		View myFileSendFailed;

		ImageView hisAvatar;
		View hisLl;
		TextView hisContent;
		TextView hisName;
		View hisFileView;
		ImageView hisFiletype;
		TextView hisFileName;
		TextView hisFileSize;
		TextView hisFileState;

		View hisNonCustomFileView;
		ImageView hisNonCustomFile;
		View left;
		TextView hisNonCustomTxt;
		ImageView hisNonCustomFileLoadFailed;
		View hisNonCustomFileLoadBar;

		View myImageFileView;
		ImageView myImageView;
		TextView myImageViewProgress;

		View hisImageFileView;
		ImageView hisImageView;
        ProgressBar hisImageViewProgress;
	}

	/**
	 * Scans from the start and returns the first position whose minute equals sectionIndex, or 0
	 * when none matches; getView calls it for every row, so binding cost grows with the list's
	 * length.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		for (int i=0; i < getCount(); i++ ){
		      if(messages.get(i).insertStamp / 60000 == sectionIndex){
                  return i;
              }
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Minutes since the epoch; integer division puts 60000 to 119999 ms into section 1.
		return (int)(messages.get(position).insertStamp / 60000);
	}

	@Override
	public Object[] getSections() {
		// No section labels are supplied, so fast-scroll shows none.
		return null;
	}

    /**
     * Fades an image in only the first time its URI finishes loading in this adapter, and marks
     * the message's file as downloaded.
     */
    private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Synchronized because load callbacks may arrive from several threads; URIs are only
         * added, so the list grows by one for each distinct image shown.
         */
        final List<String> loadedImageUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (view != null) {
                try{
                    if (loadedImage != null) {
                        ImageView imageView = (ImageView) view;
                        // 是否第一次显示
                        boolean firstDisplay = !loadedImageUris.contains(imageUri);

                        if (firstDisplay) {
                            FadeInBitmapDisplayer.animate(imageView, 100);
                            loadedImageUris.add(imageUri);
                        }
                    }

                    // The message is read from the tag of the image view's parent, so this expects
                    // the loaded view to sit directly inside the view getView tagged with the
                    // message; any failure falls into the catch and is only logged.
                    final IMMessage msg = (IMMessage) ((View) view.getParent()).getTag();
                    // The file state is set and stored on the executor only when not already
                    // downloaded, so repeated displays do not write again.
                    if(!msg.bxFile.isDownloaded()){
                        BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
                            @Override
                            public void run() {
                                msg.bxFile.setFileState(BXFile.FileState.DOWNLOADED);
                                messageTable.updateMessageReadState(msg);
                            }
                        });
                    }
                    ((View)view.getParent()).findViewById(R.id.hisImageViewProgress).setVisibility(View.GONE);
                }catch (Exception e){
                    LogUtils.debug(logTag, Log.getStackTraceString(e));
                }
            }
        }
    }
    /**
     * The single current playback, shared by the tap handlers, delete, revoke and the download
     * listener; every new clip replaces it after stopping a playing one.
     */
    PlayAudioTask audioTask;

	// 非自定义文件下载监听
	public ChatNonCustomFileLoader.OnNonCustomFileListener nonCustomFileListener = new ChatNonCustomFileLoader.OnNonCustomFileListener() {

		@Override
		public void onDownloadError(IMMessage msg) {
		}

		// Plays a freshly downloaded incoming clip on the UI thread, but only while the screen is
		// active and its activity is not finishing; any playing clip is stopped first.
		@Override
		public void onDownloadSuccess(final IMMessage msg, final ImageView hisNonCustomFile) {
			LogUtils.debug(logTag, "isCxtActive:" + cxtActive);
			if (cxtActive && activity != null&& !activity.isFinishing()) {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if( audioTask != null && audioTask.isPlaying()){
                                audioTask.stopPlayback();
                                audioTask = null;
                            }
                            audioTask = new PlayAudioTask(msg,audioPlayListener,hisNonCustomFile);
                            audioTask.execute();
                        }
                    });
                } catch (Exception e) {
                    LogUtils4Exception.logException(logTag, e);
                }
            }
        }
    };
}
