/*
 * Runs a two-step flow for creating a circle (qz). Step 1 collects a name, a description, a stage
 * from 1 to 3 and an optional cover image that is cropped and uploaded through
 * UploadAvatarManager. Step 2 gathers members from a teacher contact picker, a friends list and a
 * search. Each picker is started for a result, and the results are merged into selectedUsers, with
 * ContactChooseHelper carrying the chosen users between screens. Both step layouts are inflated
 * once and swapped with setContentView, with currentStep recording which one is shown. Step 2's OK
 * hands everything to QzController.createQz on the task executor.
 */
package org.alrenor.ui.qz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.BaseUserController;
import org.alrenor.controller.QzController;
import org.alrenor.controller.UpLoadAvatarListener;
import org.alrenor.controller.UploadAvatarManager;
import org.alrenor.model.BaseContact;
import org.alrenor.model.BaseUser;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.baseuser.BaseUserDetail;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.PhotoChooserDialog;
import org.alrenor.ui.im.roster.Friends;
import org.alrenor.ui.school.contact.Contact4Teacher;
import org.alrenor.ui.school.contact.ContactChooseHelper;
import org.alrenor.ui.view.BxGridView;
import org.alrenor.utils.Utils;

public class CreateQZActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * 0 while step1View is the content view and 1 while step2View is. onBackPressed uses it to
	 * decide between leaving the activity and returning to step 1.
	 */
	private int currentStep;
	private BxApplication app;
	private ImageLoader imageLoader;
	/**
	 * The cover drawable is shown while loading, for an empty URI and on failure, so the avatar
	 * slot shows a placeholder until an upload succeeds.
	 */
	private DisplayImageOptions avatarOptions;

	private View step1View;
	private View teacherSectionView;
	private View otherSectionView;
	private TextView teacherCountTv;
	private TextView otherCountTv;
	private BxGridView teacherGridView;
	private BxGridView otherGridView;
	private ChoosedBaseContactAdapter teacherAdapter;
	private ChoosedBaseContactAdapter otherAdapter;
	private TextView stageTv;
	private EditText nameEt;
	private EditText descEt;
	private View step2View;
	private UploadAvatarManager avatarManager;
	private ImageView qzAvatarView;
	private PhotoChooserDialog photoChooserDialog;
	// 选取的阶段
	private int selectedStage;
	// 头像
	private String avatarUrl;
	/**
	 * Codes for the member pickers. The photo flow uses 100 for a finished crop, 101 for a camera
	 * shot and 102 for a picked image in onActivityResult, so these must stay distinct from them.
	 */
	private final int requestContacts = 1;
	private final int requestUserDetail = 2;
	private final int requestSearchList = 3;
	private final int requestFriends = 4;
	/**
	 * selectedUsers is the full set of chosen members. selectedTeachers and selectedOthers are
	 * rebuilt from it by showSelectedUsers and are the lists the grid adapters hold, so they are
	 * cleared and refilled in place rather than replaced.
	 */
	private Set<BaseUser> selectedUsers = new HashSet<BaseUser>();
	private List<BaseUser> selectedTeachers = new ArrayList<BaseUser>();
	private List<BaseUser> selectedOthers = new ArrayList<BaseUser>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = BxApplication.getInstance();
		imageLoader = ImageLoader.getInstance();
		avatarOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.cover)
			.showImageForEmptyUri(R.drawable.cover)
			.showImageOnFail(R.drawable.cover)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true).cacheOnDisk(true).build();
		// 创建圈子步骤１
		step1View = LayoutInflater.from(this).inflate(
				R.layout.qz_profile_create_step1, null);

		// Both layouts use R.id.back and R.id.ok. Each button is looked up inside its own inflated
		// view and given its own listener, so the shared ids never meet in one switch.
		View back1 = step1View.findViewById(R.id.back);
		back1.setOnClickListener(step1Listener);

		View next1 = step1View.findViewById(R.id.ok);
		next1.setOnClickListener(step1Listener);

		qzAvatarView = (ImageView) step1View.findViewById(R.id.qzAvatar);
		qzAvatarView.setOnClickListener(step1Listener);

		nameEt = (EditText) step1View.findViewById(R.id.name);
		descEt = (EditText) step1View.findViewById(R.id.desc);
		View chooseStageRl = step1View.findViewById(R.id.chooseStageRl);
		chooseStageRl.setOnClickListener(step1Listener);
		stageTv = (TextView) step1View.findViewById(R.id.stageTv);

		// 创建圈子步骤2
		step2View = LayoutInflater.from(this).inflate(
				R.layout.qz_profile_create_step2, null);
		View back2 = step2View.findViewById(R.id.back);
		back2.setOnClickListener(step2Listener);
		View next2 = step2View.findViewById(R.id.ok);
		next2.setOnClickListener(step2Listener);

		View af_from_bx = step2View.findViewById(R.id.af_from_bx);
		af_from_bx.setOnClickListener(step2Listener);
		// friends
		View af_from_friends = step2View.findViewById(R.id.add_from_friend);
		af_from_friends.setOnClickListener(step2Listener);
		// search
		View search = step2View.findViewById(R.id.af_search);
		search.setOnClickListener(step2Listener);

		teacherSectionView = step2View.findViewById(R.id.choosedTeacherView);
		otherSectionView = step2View.findViewById(R.id.choosedOtherView);

		// The grids have no adapter until showSelectedUsers first runs with a non-empty selection.
		otherGridView = (BxGridView) step2View .findViewById(R.id.choosedOtherGv);
		otherGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap removes a member only while delete mode is on. The member leaves both the
				// section list and selectedUsers, then showSelectedUsers redraws the grids and
				// counts.
				if (otherAdapter.isDeleteMode()) {
					List<BaseUser> data = (List<BaseUser>) otherAdapter
							.getData();
					BaseUser bc = data.get(position);
					selectedOthers.remove(bc);
					selectedUsers.remove(bc);
					showSelectedUsers();
				}
			}

		});
		// A long press turns on delete mode for this grid only. Returning true consumes the event.
		otherGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				otherAdapter.setDeleteMode(true);
				otherAdapter.notifyDataSetChanged();
				return true;
			}

		});

		teacherGridView = (BxGridView) step2View
				.findViewById(R.id.choosedTeacherGv);
		teacherGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (teacherAdapter.isDeleteMode()) {
					List<BaseUser> data = (List<BaseUser>) teacherAdapter
							.getData();
					BaseUser bc = data.get(position);
					selectedTeachers.remove(bc);
					selectedUsers.remove(bc);
					showSelectedUsers();
				}
			}

		});
		teacherGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						teacherAdapter.setDeleteMode(true);
						teacherAdapter.notifyDataSetChanged();
						return true;
					}

				});

		otherCountTv = (TextView) step2View.findViewById(R.id.otherCntTv);
		teacherCountTv = (TextView) step2View.findViewById(R.id.teacherCntTv);

		// Step 1 is shown first, which matches the default currentStep of 0.
		setContentView(step1View);
	}

	/**
	 * Stores the stage as the list index plus one, so tapping the third entry (index 2) sets
	 * selectedStage to 3. Step 1's OK accepts only 1 to 3, so any entry after the third would be
	 * refused there.
	 */
	private void showStageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.chooseStage);
		final String[] array = getResources().getStringArray(R.array.stage);
		builder.setItems(array, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				stageTv.setText(array[which]);
				selectedStage = which + 1;
			}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled picker leaves the current selection as it was.
		if (resultCode == RESULT_OK) {
			// Request 1 is requestContacts. The chosen recipients are collected from
			// ContactChooseHelper and its orgs are cleared, then the contacts are mapped to user
			// ids and turned into BaseUser objects on the executor thread. Because selectedUsers
			// is a HashSet, adding a user who is already chosen does not add a second grid cell.
			if (requestCode == 1) {
				final BXProgressDialog dialog = createProgressBar(this, null);
				dialog.show();
				app.runOnTaskExecutor(new Runnable() {
					@Override
					public void run() {
						List<BaseContact> tmp = ContactChooseHelper.getInstance().collectRecvs();
						ContactChooseHelper.getInstance().clearAllOrgs();
						Set<String> scUserIds = BaseUserController.collectScUserIds(tmp);
						List<BaseUser> convertResult = BaseUserController.fetchBaseUsers(scUserIds);
						selectedUsers.addAll(convertResult);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.cancel();
							}
						});
						// showSelectedUsers posts its work to the UI thread itself, so it can be
						// called from the executor thread.
						showSelectedUsers();
					}
				});
			} else if (requestCode == requestUserDetail && data != null) {
				// BaseUserDetail returns one user under the "BaseContact" extra. The current user
				// cannot add themself and gets a toast instead.
				BaseUser model = (BaseUser) data.getSerializableExtra("BaseContact");
				if (model != null) {
					if (app.isCurrentUserId(model.getUserId())) {
						showToast(R.string.canNotChooseMySelf);
					} else {
						selectedUsers.add(model);
						showSelectedUsers();
					}
				}
			} else if (requestCode == requestSearchList) {
				// The list screen leaves its choice in ContactChooseHelper. The progress dialog is
				// cancelled in both branches, so an empty choice just closes the spinner without
				// redrawing.
				final BXProgressDialog dialog = createProgressBar(this, null);
				dialog.show();
				app.runOnTaskExecutor(new Runnable() {
					@Override
					public void run() {
						List<BaseUser> tmp = ContactChooseHelper.getInstance().getSelectedUsers();
						if (tmp != null && !tmp.isEmpty()) {
							selectedUsers.addAll(tmp);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.cancel();
								}
							});
							showSelectedUsers();
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.cancel();
								}
							});
						}
					}
				});
			} else if (requestCode == requestFriends) {
				// The friends picker's choice is read from the same helper on the UI thread, with
				// no spinner.
				List<BaseUser> tmp = ContactChooseHelper.getInstance().getSelectedUsers();
				selectedUsers.addAll(tmp);
				showSelectedUsers();
			} else if (requestCode == 101) {
				// 拍照后裁剪
				avatarManager.startCrop(avatarManager.getImageUri(), this);
			} else if (requestCode == 102) {
				// 选取图片后裁剪
				avatarManager.startCrop(data.getData(), this);
			} else if (requestCode == 100) {
				// 裁剪完成，上传头像
				app.runOnTaskExecutor(new Runnable() {
					@Override
					public void run() {
						// The upload runs on the executor. Its listener calls setAvatar, which
						// posts the image display to the UI thread itself.
						avatarManager.uploadAvatar(CreateQZActivity.this, new UpLoadAvatarListener() {
							@Override
							public void onAvatarUploaded(String avatar) {
								CreateQZActivity.this.setAvatar(avatar);
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Rebuilds both sections from the whole set on each call rather than appending, so the grids
	 * match the set after any add or removal. For example, two teachers and three others give
	 * labels ending in "(2)" and "(3)". The adapters are created on the first non-empty call and
	 * bound to the same list objects, so later calls only notify them.
	 */
	private void showSelectedUsers() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!selectedUsers.isEmpty()) {
					selectedTeachers.clear();
					selectedOthers.clear();
					for (BaseUser bc : selectedUsers) {
						if (bc.isTeacher()) {
							selectedTeachers.add(bc);
						} else {
							selectedOthers.add(bc);
						}
					}
					// The order comes from BaseUser's own compareTo.
					Collections.sort(selectedTeachers);
					Collections.sort(selectedOthers);
					if (teacherAdapter == null) {
						teacherAdapter = new ChoosedBaseContactAdapter(selectedTeachers, CreateQZActivity.this);
						teacherGridView.setAdapter(teacherAdapter);
					} else {
						teacherAdapter.notifyDataSetChanged();
					}
					if (otherAdapter == null) {
						otherAdapter = new ChoosedBaseContactAdapter(selectedOthers, CreateQZActivity.this);
						otherGridView.setAdapter(otherAdapter);
					} else {
						otherAdapter.notifyDataSetChanged();
					}
					if (!selectedTeachers.isEmpty()) {
						teacherCountTv.setText(getString(R.string.choosedTeacher) + "(" + selectedTeachers.size() + ")");
					} else {
						teacherCountTv.setText(getString(R.string.choosedTeacher));
					}
					if (!selectedOthers.isEmpty()) {
						otherCountTv.setText(getString(R.string.choosedOther) + "(" + selectedOthers.size() + ")");
					} else {
						otherCountTv.setText(getString(R.string.choosedOther));
					}

					// The sections and the step-2 OK button start out hidden in the layout until
					// this point, and this method only ever makes them visible.
					teacherSectionView.setVisibility(View.VISIBLE);
					otherSectionView.setVisibility(View.VISIBLE);
					View ok2 = step2View.findViewById(R.id.ok);
					ok2.setVisibility(View.VISIBLE);
				} else {
					// An empty set gives a toast and plain labels without counts. Existing
					// adapters are still notified.
					showToast(R.string.noUserId);
					teacherCountTv.setText(getString(R.string.choosedTeacher));
					otherCountTv.setText(getString(R.string.choosedOther));
					if (teacherAdapter != null) {
						teacherAdapter.notifyDataSetChanged();
					}
					if (otherAdapter != null) {
						otherAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * An empty key gets a toast and stops before any work. A key that passes Utils.isValidMobile
	 * is searched with QzController.searchUsersByPhone, and any other key is matched against
	 * contacts by phone or name and then fetched as users. One hit opens BaseUserDetail
	 * (requestUserDetail), and several hits open the list screen (requestSearchList).
	 */
	private void searchUsers() {
		final EditText af_et = (EditText) step2View.findViewById(R.id.af_et);
		final String key = af_et.getText().toString();
		if (key.length() == 0) {
			showToast(R.string.phoneOrNameNotEmpty);
			return;
		}
		final BXProgressDialog dialog = createProgressBar(this, getString(R.string.searching));
		dialog.show();
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				boolean isPhone = Utils.isValidMobile(key);
				final List<BaseUser> localeContact;
				if (isPhone) {
					List<BaseUser> tmp = QzController.searchUsersByPhone(CreateQZActivity.this, key);
					// On a phone search with no match, the dialog is cancelled and the method
					// returns before the final UI post, so the general empty-result toast is not
					// shown as well.
					if (tmp == null || tmp.isEmpty()) {
						app.showToast(R.string.noUserId);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.cancel();
							}
						});
						return;
					}
					localeContact = tmp;
				} else {
					Set<String> scUserIds = QzController.findContactIdsByPhoneOrName(key);
					localeContact = BaseUserController.fetchBaseUsersFiltered(scUserIds);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.cancel();
						if (localeContact != null && !localeContact.isEmpty()) {
							if (1 == localeContact.size()) {
								Intent intent = new Intent(CreateQZActivity.this, BaseUserDetail.class);
								intent.putExtra("contact", (Serializable) localeContact.get(0));
								startActivityForResult(intent, requestUserDetail);
							} else if (localeContact.size() > 1) {
								Intent intent = new Intent(CreateQZActivity.this, AddQzMemberBySearchFromLocaleList.class);
								// The hits go to the list screen through the singleton helper, not
								// the intent. onActivityResult later reads the selection back from
								// the same helper.
								ContactChooseHelper.getInstance().setSelectedUsers(localeContact);
								intent.putExtra("searchPhone", key);
								startActivityForResult(intent, requestSearchList);
							}
						} else {
							showToast(R.string.searchPhoneOrNameResultEmpty);
						}
					}
				});
			}
		});
	}


	/**
	 * 设置头像url并显示头像
	 */
	public void setAvatar(String avatarUrl) {
		this.avatarUrl = avatarUrl;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageLoader.displayImage(CreateQZActivity.this.avatarUrl, qzAvatarView, avatarOptions);
			}
		});
	}

	/**
	 * 因为处于同一个activity中,因此判断回退键的动作
	 */
	@Override
	public void onBackPressed() {
		// On step 2 the first back press only leaves delete mode, in whichever grids have it on.
		// Step 1 comes back only when neither grid is in delete mode. For example, with the
		// teacher grid in delete mode, the first press clears it and the second press returns to
		// step 1.
		if (currentStep == 0) {
			super.onBackPressed();
		} else {
			boolean back = true;
			if (teacherAdapter != null && teacherAdapter.isDeleteMode()) {
				teacherAdapter.setDeleteMode(false);
				teacherAdapter.notifyDataSetChanged();
				back = false;
			}
			if (otherAdapter != null && otherAdapter.isDeleteMode()) {
				otherAdapter.setDeleteMode(false);
				otherAdapter.notifyDataSetChanged();
				back = false;
			}
			if (back) {
				setContentView(step1View);
				currentStep = 0;
			}
		}
	}

	/**
	 * OK checks the name, then the description, then the stage, and shows the toast for the first
	 * one that fails. Step 2 opens only when all three pass.
	 */
	View.OnClickListener step1Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.ok:
				if (nameEt.getText().length() == 0) {
					showToast(R.string.qzNameNotEmpty);
				} else if (descEt.getText().length() == 0) {
					showToast(R.string.qzDescNotEmpty);
				} else if (1 <= selectedStage && selectedStage <= 3) {
					setContentView(step2View);
					currentStep = 1;
				} else {
					showToast(R.string.chooseStage);
				}
				break;
			case R.id.qzAvatar:
				// The manager is created once and sized to a 16:9 crop of the screen width. For
				// example, width 1080 gives 1080 * 9 / 16 = 607 with integer division.
				if (avatarManager == null) {
					avatarManager = new UploadAvatarManager();
					int screenW = Utils.getScreenWidth(CreateQZActivity.this);
					int height = screenW * 9 / 16;
					avatarManager.setCropSize(height);
					avatarManager.setCropHeight(height);
					avatarManager.setCropWidth(screenW);
				}
				// A new chooser dialog is built on each tap, with a camera URI freshly made by the
				// manager.
				photoChooserDialog = new PhotoChooserDialog(CreateQZActivity.this, avatarManager.createCameraUri());

				photoChooserDialog.show();
				break;
			case R.id.chooseStageRl:
				showStageDialog();
				break;
			}
		}

	};

	View.OnClickListener step2Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:// 步骤2中的返回
				setContentView(step1View);
				currentStep = 0;
				break;
			case R.id.ok:// 创建圈子
				// The dialog is not shown or cancelled here. It is passed to QzController.createQz
				// with the members, name, description, stage and avatarUrl, which is still null if
				// no image was uploaded.
				final BXProgressDialog dialog = app.createProgressDialog(CreateQZActivity.this, getString(R.string.createQz));
				app.runOnTaskExecutor(new Runnable() {
					@Override
					public void run() {
						QzController.createQz(CreateQZActivity.this,
								dialog,
								selectedUsers,
								nameEt.getText().toString(),
								avatarUrl,
								descEt.getText().toString(),
								selectedStage);
					}
				});
				break;
			case R.id.af_search:
				searchUsers();
				break;
			case R.id.af_from_bx:
				// The contact picker opens only for role 2. For any other role, the tap does
				// nothing.
				if (getUserInfo().getData().getBxc_user().getRole() == 2) {//老师
					Intent intent2 = new Intent(CreateQZActivity.this, Contact4Teacher.class);
					intent2.putExtra("requestFromQZ", true);
					startActivityForResult(intent2, requestContacts);
				}
				break;
			case R.id.add_from_friend:// friendslist
				Intent i = new Intent(CreateQZActivity.this, Friends.class);
				i.putExtra("addFromQz", true);
				startActivityForResult(i, requestFriends);
				break;
			}
		}

	};

	/**
	 * Left empty because every click in this activity goes through step1Listener or step2Listener.
	 */
	@Override
	public void onClick(View v) {

	}

}
