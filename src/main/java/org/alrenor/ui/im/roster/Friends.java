/*
 * Shows a contact list in one of four modes chosen by intent extras: plain browsing, picking
 * friends to create a group chat, inviting friends into an existing group (mucBean), or picking
 * users to return to the caller through ContactChooseHelper. loadFriends seeds friends with
 * controller-built entries in onCreate. Each onResume and each friend status change runs
 * fetchFriends on a background executor, then on the UI thread replaces the previously fetched
 * friends and posts message 1 so refreshList builds or refreshes the adapter. In selection modes,
 * checkStates maps list position to checked state and is shared with the adapter, while the chip
 * bar and checkedCount are kept in step with it.
 */
package org.alrenor.ui.im.roster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.controller.IMFriendsController;
import org.alrenor.database.BxPreferences;
import org.alrenor.database.IMAddFriendRecordTable;
import org.alrenor.database.IMFriendTable;
import org.alrenor.model.BaseUser;
import org.alrenor.model.server.SchoolControl;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.account.FriendStatusChangeListener;
import org.alrenor.ui.im.chat.ChatActivity;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.im.muc.MUCList;
import org.alrenor.ui.school.contact.ContactChooseHelper;
import org.alrenor.utils.BxStringUtil;

public class Friends extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		IMAddFriendRecordTable.ObserverListener, FriendStatusChangeListener {

	private ListView friendsListView;

	private FriendAdapter adapter;

	/**
	 * Controller-built entries come first and fetched friends are appended after them; positions
	 * in this list are the keys of checkStates and the tags of the chips.
	 */
	private List<IMFriendBean> friends;// 联系人数据

	/**
	 * The slice of friends added by the last fetch, kept so the next fetch can take exactly those
	 * out before appending fresh results.
	 */
	private List<IMFriendBean> loadedFriends;// 已存在联系人数据

	private IMMUCBean mucBean;// 当前群信息

	private boolean chooseMode;// 选择模式

	private boolean inviteMode;// 邀请模式，邀请联系人加入群

	private boolean addFromQzMode;// 添加好友模式，创建圈子添加人物模式

	private View bottomBar;

	private Button sureButton;

	private LinearLayout choosedLayout;

	/**
	 * Keyed by list position, not by friend. It is filled with false only once, for the list size
	 * at the first refresh, so later positions may have no key.
	 */
	private Map<Integer, Boolean> checkStates;// 联系人选中状态

	/**
	 * Number of chips currently shown; it also serves as the insert index that keeps new chips in
	 * front of the placeholder chip.
	 */
	private int checkedCount;

	private HorizontalScrollView choosedScrollView;

	private List<IMFriendBean> selectedFriends;// 选中的联系人列表

	private IMFriendsController controller;

	private IMAddFriendRecordTable recordTable;

	private IMFriendTable friendTable;

	private ChatObserverManager observerManager;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 1 is posted by fetchFriends once the list has been rebuilt.
			case 1:
				refreshList();
				break;
			}
		}

	};

	// 首次加载时初始化选中状态，然后刷新列表
	private void refreshList() {
		// Only in selection modes, and only on the first refresh: this creates checkStates and
		// appends the dashed placeholder chip that stays at the end of the bar.
		if (chooseMode || addFromQzMode) {
			if (checkStates == null) {
				checkStates = new HashMap<Integer, Boolean>();
				for (int i = 0; i < friends.size(); i++) {
					checkStates.put(i, false);
				}
				View view = LayoutInflater.from(this).inflate(R.layout.contact_add_scroll_item, null);
				ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
				avatar.setImageResource(R.drawable.square_dash_bg1);
				choosedLayout.addView(view);
			}
		}
		// The adapter gets the same friends list and checkStates map by reference, so later
		// changes only need notifyDataSetChanged.
		if (adapter == null) {
			adapter = new FriendAdapter(friends, this, chooseMode, checkStates, mucBean, inviteMode, addFromQzMode);
			friendsListView.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BxApplication bxApp = BxApplication.getInstance();
		recordTable = bxApp.getSingletonManager().addFriendRecordTable;
		friendTable = bxApp.getSingletonManager().friendTable;
		controller = new IMFriendsController();
		loadedFriends = new ArrayList<IMFriendBean>();

		observerManager = ChatObserverManager.getInstance();
		observerManager.addFriendStatusListener(this);

		setContentView(R.layout.friends);
		inviteMode = getIntent().getBooleanExtra("inviteFriends", false);
		chooseMode = getIntent().getBooleanExtra("chooseFriends", false);
		addFromQzMode = getIntent().getBooleanExtra("addFromQz", false);
		// Invite mode is a kind of choose mode; mucBean is read only in this mode.
		if (inviteMode) {
			chooseMode = true;
			mucBean = (IMMUCBean) getIntent().getSerializableExtra("mucBean");
		}
		// Both selection modes need the bottom bar; in browse mode sureButton, choosedLayout and
		// choosedScrollView stay null.
		if (chooseMode) {
			initBottomBar();
		}
		if (addFromQzMode) {
			initBottomBar();
		}
		initListView();
		loadFriends();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 使用观察者模型，需要更新
		recordTable.addObserver(this);
		// Refetching on every resume picks up changes made on screens opened from here.
		fetchFriends();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 使用观察者模型，需要更新
		recordTable.removeObserver(this);
	}

	// 初始化底部已选联系人栏
	private void initBottomBar() {
		bottomBar = findViewById(R.id.friends_bottom);
		bottomBar.setVisibility(View.VISIBLE);
		sureButton = (Button) findViewById(R.id.friends_bottom_sure);
		sureButton.setOnClickListener(this);
		choosedLayout = (LinearLayout) findViewById(R.id.friends_choosed_ll);
		choosedScrollView = (HorizontalScrollView) findViewById(R.id.friends_hscroll);
	}

	/**
	 * checkedCount is raised first, so the chip goes in at checkedCount - 1. For example, with two
	 * chips already shown, the count becomes 3 and the chip is inserted at index 2, just before
	 * the placeholder.
	 */
	private void addChoosedItem(int index) {
		checkedCount++;
		updateSureButton();
		IMFriendBean bean = friends.get(index);
		View view = LayoutInflater.from(this).inflate(R.layout.contact_add_scroll_item, null);
		ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
		// The tag is the list position; removeChoosedItem and the chip click handler use it to
		// find this chip again.
		view.setTag(index);
		view.setOnClickListener(this);
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(bean.getName());
		choosedLayout.addView(view, checkedCount - 1);
		choosedScrollView.smoothScrollTo(choosedLayout.getMeasuredWidth(), 0);
		ImageLoader.getInstance().displayImage(bean.getAvatarUrl(), avatar);
	}

	/**
	 * findViewWithTag compares tags with equals, so the boxed position matches the tag set in
	 * addChoosedItem.
	 */
	private void removeChoosedItem(int tag) {
		choosedLayout.removeView(choosedLayout.findViewWithTag(tag));
		checkedCount--;
		updateSureButton();
	}

	private void updateSureButton() {
		sureButton.setText(String.format(getString(R.string.friendsChoosedCnt), checkedCount));
		// Confirming with nothing selected is blocked by disabling the button at zero.
		sureButton.setEnabled(checkedCount > 0);
	}

	private void loadFriends() {
		// Invite and pick modes start empty and show only fetched friends; choose mode and browse
		// mode start with different controller-built entries.
		if (inviteMode || addFromQzMode) {
			friends = new ArrayList<IMFriendBean>();
		} else if (chooseMode) {
			friends = this.controller.buildMucChooserEntries();
		} else {
			friends = this.controller.buildContactEntries(this);
		}

	}

	private void fetchFriends() {
		// The progress dialog is handed to the controller together with the friend table.
		final BXProgressDialog dialog = createProgressBar(this, getString(R.string.gettingFriends));
		dialog.show();
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				final List<IMFriendBean> tmp = controller.loadFriendList(Friends.this, dialog, friendTable);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If onDestroy has already nulled the lists, the result is dropped.
						if (friends == null || loadedFriends == null)
							return;
						if (loadedFriends != null) {
							// Removal relies on IMFriendBean equality. For example, with 2
							// controller entries and 5 fetched friends, a new fetch of 6 leaves 2
							// + 6 entries, and the controller entries stay at the top.
							friends.removeAll(loadedFriends);
							loadedFriends.clear();
						}
						if (tmp != null) {
							loadedFriends.addAll(tmp);
							friends.addAll(loadedFriends);
						}
						handler.sendEmptyMessage(1);
					}
				});
			}
		});
	}

	private void initListView() {
		friendsListView = (ListView) findViewById(R.id.friends_lv);
		friendsListView.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// This releases the shared lists and the chip views, and unregisters the friend status
		// listener that was added in onCreate.
		if (checkStates != null) {
			checkStates.clear();
			checkStates = null;
		}
		if (choosedLayout != null) {
			choosedLayout.removeAllViews();
			choosedLayout = null;
		}
		if (friends != null) {
			friends.clear();
			friends = null;
		}
		loadedFriends.clear();
		loadedFriends = null;

		if (adapter != null) {
			adapter = null;
		}

		mucBean = null;

		observerManager.removeFriendStatusListener(this);

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:

			finish();

			break;

		case R.id.friends_bottom_sure:

			// selectedFriends is rebuilt from checkStates on every press, so it holds only the
			// positions that are checked right now.
			if (selectedFriends == null)
				selectedFriends = new ArrayList<IMFriendBean>();
			selectedFriends.clear();
			for (Integer i : checkStates.keySet()) {
				if (checkStates.get(i))
					selectedFriends.add(friends.get(i));
			}
			if (!selectedFriends.isEmpty()) {
				if (inviteMode) {
					// Existing members plus the new picks must not go over the limit; otherwise a
					// toast is shown and nothing is sent.
					if (mucBean.getMemberCount() + selectedFriends.size() > Constants.IM.maxMessageCount) {
						showToast(R.string.mucMaxMemberWarn);
						break;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(Friends.this);
					builder.setTitle(R.string.warn);
					builder.setMessage(R.string.sureToInviteFriends);
					builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							// The confirm dialog closes before the progress dialog opens. The
							// invitation runs on the task executor with the same progress dialog.
							d.cancel();
							final BXProgressDialog dialog = createProgressBar(Friends.this,
									getString(R.string.invitingFriends));
							dialog.show();
							BxApplication.getInstance().runOnTaskExecutor(new Runnable() {

								@Override
								public void run() {
									controller.inviteMembersToMuc(Friends.this, mucBean, selectedFriends, dialog);
								}
							});
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.show();
				} else if (addFromQzMode) {
					// Each pick is copied into a new BaseUser and stored on the
					// ContactChooseHelper singleton, then RESULT_OK is returned to the caller.
					List<BaseUser> users = new ArrayList<BaseUser>();
					for (IMFriendBean friendBean : selectedFriends) {
						BaseUser bu = new BaseUser();
						bu.copyFromBaseUser(friendBean);
						users.add(bu);
					}
					ContactChooseHelper.getInstance().setSelectedUsers(users);
					
					setResult(RESULT_OK);
					finish();
				} else {
					// Creating a group is refused when the selection count reaches the limit.
					if (selectedFriends.size() >= Constants.IM.maxMessageCount) {
						showToast(R.string.mucMaxMemberWarn);
						break;
					}
					final EditText et = new EditText(this);
					// The name field is prefilled from the global preference "IMTmpName".
					et.setText(BxPreferences.getGlobalString(this, "IMTmpName"));
					AlertDialog.Builder builder = new AlertDialog.Builder(Friends.this);
					builder.setTitle(R.string.mucName);
					builder.setView(et);
					builder.setPositiveButton(R.string.sure, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface d, int which) {
							// Emoji are stripped after trimming. A name that is empty or longer
							// than 20 characters only shows a toast, and no room is created.
							final String roomName = BxStringUtil.removeEmoji(et.getText().toString().trim());

							if (TextUtils.isEmpty(roomName)) {
								showToast(R.string.mucNameInvalid);
								return;
							} else if (roomName.length() > 20) {
								showToast(R.string.mucNameTooLong);
								return;
							}
							d.cancel();
							final BXProgressDialog dialog = createProgressBar(Friends.this,
									getString(R.string.creatingMUC));
							dialog.show();
							BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
								@Override
								public void run() {
									controller.createMucRoom(dialog, Friends.this, selectedFriends, roomName);
								}
							});
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.show();
				}
			}

			break;

		// 点击已选联系人头像，取消选择
		default:
			if (v.getTag() != null) {
				// Chip clicks clear the selection only in choose mode, which includes invite mode;
				// the position tag is unboxed, and its checkbox is cleared through the adapter.
				if (chooseMode) {
					Integer index = (Integer) v.getTag();
					removeChoosedItem(index);
					checkStates.put(index, false);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Clicks on positions outside the current list are ignored.
		if (friends == null || friends.isEmpty() || pos >= friends.size())
			return;
		IMFriendBean bean = friends.get(pos);
		if (inviteMode) {
			// In invite mode, only friends who are neither group members nor the group owner can
			// be toggled.
			if ((mucBean.getMemberJids() == null || !mucBean.getMemberJids().contains(bean.getUserId()))
					&& !bean.getUserId().equals(mucBean.getOwnerId())) {
				FriendAdapter.ViewHolder holder = (FriendAdapter.ViewHolder) v.getTag();
				CheckBox box = holder.checkBox;
				// A missing key counts as unchecked, which covers positions added after
				// checkStates was created.
				boolean oldCheckState = Boolean.TRUE.equals(checkStates.get(pos));
				if (oldCheckState)
					removeChoosedItem(pos);
				else
					addChoosedItem(pos);
				checkStates.put(pos, !oldCheckState);
				box.setChecked(!oldCheckState);
			}
		} else {
			if (chooseMode) {
				// In choose mode, FRIEND rows toggle their selection and a MUC row opens the group
				// list.
				if (bean.getType().equals(IMFriendBean.Type.FRIEND)) {
					FriendAdapter.ViewHolder holder = (FriendAdapter.ViewHolder) v.getTag();
					CheckBox box = holder.checkBox;
					boolean oldCheckState = Boolean.TRUE.equals(checkStates.get(pos));
					if (oldCheckState)
						removeChoosedItem(pos);
					else
						addChoosedItem(pos);
					checkStates.put(pos, !oldCheckState);
					box.setChecked(!oldCheckState);
				} else {
					if (bean.getType().equals(IMFriendBean.Type.MUC)) {
						Intent intent = new Intent(this, MUCList.class);
						startActivity(intent);
					}
				}
			} else {
				if (addFromQzMode) {
					// Pick mode toggles FRIEND rows only; other row types do nothing here.
					if (bean.getType().equals(IMFriendBean.Type.FRIEND)) {
						FriendAdapter.ViewHolder holder = (FriendAdapter.ViewHolder) v.getTag();
						CheckBox box = holder.checkBox;
						boolean oldCheckState = Boolean.TRUE.equals(checkStates.get(pos));
						if (oldCheckState)
							removeChoosedItem(pos);
						else
							addChoosedItem(pos);
						checkStates.put(pos, !oldCheckState);
						box.setChecked(!oldCheckState);
					}
				} else {
					if (bean.getType().equals(IMFriendBean.Type.NEWFRIEND)) {
						Intent intent = new Intent(this, AddFriendsRecord.class);
						startActivity(intent);
						FriendAdapter.ViewHolder holder = (FriendAdapter.ViewHolder) v.getTag();
						// The unread badge is hidden right away, without waiting for the record
						// table to report the read.
						holder.unreadCount.setVisibility(View.GONE);
					} else if (bean.getType().equals(IMFriendBean.Type.MUC)) {
						Intent intent = new Intent(this, MUCList.class);
						startActivity(intent);
					} else if (bean.getType().equals(IMFriendBean.Type.FRIEND)) {
						// 学校未开放聊天时，仅老师或管理员可直接聊天
						SchoolControl schoolControl = getBxApplication().userInfo.getData().schoolControl;
						boolean isTeacherOrAdmin = getBxApplication().userInfo.getData().getBxc_user().isTeacherOrAdmin();
						// If school chat is turned off and the user is neither a teacher nor an
						// admin, the friend's detail page opens instead, flagged with fromChat.
						if (schoolControl.bx_chat || isTeacherOrAdmin) {
							Intent intent = new Intent(this, org.alrenor.ui.im.chat.ChatActivity.class);
							intent.putExtra("friend", friends.get(pos));
							startActivity(intent);
						} else {
							Intent intent = new Intent(this, FriendDetail.class);
							intent.putExtra("friend", friends.get(pos));
							intent.putExtra("fromChat", true);
							startActivity(intent);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onRequestAdded() {
		// 将在后台产生，需用UI线程
		if (adapter != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onRequestsRead() {
		// Marking requests as read redraws the list in the same way as a new request.
		onRequestAdded();
	}

	@Override
	public void onFriendStatusChanged(IMFriendBean friend) {
		// fetchFriends shows a dialog, so it is switched to the UI thread before it runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fetchFriends();
			}
		});
	}

	@Override
	public void onFriendRemoved(String friendJid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fetchFriends();
			}
		});
	}

}
