/*
 * Lists the members of one circle, split into teachers and others, each sorted into its own
 * adapter with a count in its header. onCreate takes the circle from the intent or from QzManager
 * and copies its members. When necessaryModify is set, it also fetches online state on a task
 * thread, and showMembers rebuilds both lists on the UI thread. In delete mode, item clicks toggle
 * members in selectedMembers, and ok removes them off the UI thread. The add, detail and verify
 * screens report back through onActivityResult, which reloads members and redraws.
 */
package org.alrenor.ui.qz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.IncrementDataController;
import org.alrenor.controller.QzController;
import org.alrenor.controller.UnreadManager;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMember;
import org.alrenor.model.QzMemberCompartor;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.notification.QzPushListener;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.view.BxGridView;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONObject;

public class QzMemberList extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		QzPushListener {
	/**
	 * Circle being shown. It comes from the "bean" extra or the current circle in QzManager, and
	 * is replaced from QzManager after add, detail or verify results.
	 */
	private QZBean qzBean;
	private BxApplication app;

	/**
	 * These three buttons are only looked up when necessaryModify is set and the user is the
	 * creator or an editor; otherwise they stay null.
	 */
	private View addButton;
	private View deleteButton;
	private View okButton;

	private View choosedTeacherView;
	private View choosedOtherView;

	private BxGridView choosedOtherGv;
	private ListView choosedTeacherGv;

	private TextView teacherCountTv;
	private TextView otherCountTv;
	private TextView verifyUnreadTv;

	private QzMemberAdapter teacherAdapter;
	private QzMemberAdapter otherAdapter;

	/**
	 * True from the delete click until a successful removal or a back press. It decides whether an
	 * item click toggles selection or opens the detail screen.
	 */
	private boolean inDeleteMode;
	private boolean isCreator;

	/**
	 * Set once an online lookup succeeds, and passed to both adapters on every showMembers so they
	 * show online state.
	 */
	private boolean hasOnlineData;

	/**
	 * Read from the "necessaryModify" extra. It gates the edit buttons, the verify row and the
	 * online lookup.
	 */
	private boolean necessaryModify;

	private IncrementDataController incrementController;

	/**
	 * These request codes tell the returning screens apart in onActivityResult.
	 */
	private final int addRequestCode = 1;
	private final int detailRequestCode = 2;
	private final int verifyRequestCode = 3;

	/**
	 * Source list from which teachers and others are rebuilt. onActivityResult replaces this
	 * reference with the circle bean's own list.
	 */
	private List<QzMember> members = new CopyOnWriteArrayList<>();// 转成线程安全的集合
	/**
	 * Members picked for removal. It is handed to both adapters through updateDeleteState and
	 * cleared on a successful delete or when delete mode is left.
	 */
	private List<QzMember> selectedMembers = new ArrayList<>();
	/**
	 * Cleared and refilled in place rather than replaced, so the lists passed to the adapters at
	 * creation stay the same objects.
	 */
	private List<QzMember> teachers = new ArrayList<>();
	private List<QzMember> others = new ArrayList<>();

	/**
	 * User ids whose online value was "5". Null until the first successful lookup, and nulled
	 * again in onDestroy.
	 */
	private Set<String> onLineIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qz_member_list);

		Intent i = getIntent();
		necessaryModify = i.getBooleanExtra("necessaryModify", false);
		// With no "bean" extra, the screen falls back to the circle currently held by QzManager.
		if (null != i.getSerializableExtra("bean")) {
			qzBean = (QZBean) i.getSerializableExtra("bean");
		}
		else {
			qzBean = QzManager.getInstance().getCurrentQz();
		}

		app = BxApplication.getInstance();
		isCreator = app.isCurrentUserId(qzBean.getCreatorId());

		if (necessaryModify && (isCreator || QzManager.getInstance().isEditor())) {
			addButton = findViewById(R.id.add);
			addButton.setVisibility(View.VISIBLE);

			okButton = findViewById(R.id.ok);

			deleteButton = findViewById(R.id.delete);
			deleteButton.setVisibility(View.VISIBLE);
		}

		choosedTeacherView = findViewById(R.id.choosedTeacherView);
		choosedOtherView = findViewById(R.id.choosedOtherView);

		choosedOtherGv = (BxGridView) findViewById(R.id.choosedOtherGv);
		choosedTeacherGv = (ListView) findViewById(R.id.choosedTeacherGv);

		otherCountTv = (TextView) findViewById(R.id.otherCntTv);
		teacherCountTv = (TextView) findViewById(R.id.teacherCntTv);

		verifyUnreadTv = (TextView) findViewById(R.id.verify_unread);

		// A circle without a member list leaves members empty, so both sections show headers
		// without counts.
		if (null != qzBean.getMembers()) {
			members.addAll(qzBean.getMembers());
		}

		// The first call creates both adapters, but only once its posted runnable runs on the UI
		// thread.
		showMembers();

		choosedOtherGv.setOnItemClickListener(this);
		choosedTeacherGv.setOnItemClickListener(this);

		View verifyRl = findViewById(R.id.verifyRl);
		// The verify row appears only when necessaryModify is set, this role equals 2 and the user
		// is an editor; in every other case it is hidden.
		int role = app.userInfo.getData().getBxc_user().getRole();

		if (necessaryModify && 2 == role && QzManager.getInstance().isEditor()) {

			verifyRl.setVisibility(View.VISIBLE);
			verifyRl.setOnClickListener(this);
		}
		else {
			verifyRl.setVisibility(View.GONE);
		}

		// 注册增量数据回调
		incrementController = app.getSingletonManager().incrementDataController;
		// Receives push callbacks such as onJoinRequest. onDestroy removes the listener.
		incrementController.addListener(this);

		loadOnlineState();
	}

	/**
	 * Does nothing unless necessaryModify is set. The network call runs on the task executor, and
	 * isFinishing is checked before and after it so a closing screen skips the request or the
	 * parsing.
	 */
	private void loadOnlineState() {
		if (necessaryModify) {
			mApp.runOnTaskExecutor(new Runnable() {
				@Override
				public void run() {
					if( isFinishing()) return;
					String result = mApp.getControllerNet().getOnlineState(qzBean.getCircleId());
					if (isFinishing()) return;

					try {
						JSONObject obj = new JSONObject(result);
						boolean status = obj.getBoolean("status");
						// Only a true status with a non-null "data" object updates the state;
						// otherwise nothing is redrawn. Example:
						// {"status":true,"data":{"u1":"5","u2":"1"}} gives onLineIds {u1}, and
						// showMembers then marks u1 ONLINE.
						if (status && obj.has("data") && !obj.isNull("data")) {
							hasOnlineData = true;

							// A repeated lookup reuses the set, so ids from an earlier result do
							// not linger.
							if (onLineIds != null) {
								onLineIds.clear();
							}
							else {
								onLineIds = new HashSet<>();
							}

							JSONObject dataObj = obj.getJSONObject("data");
							Iterator<String> iterator = dataObj.keys();
							String key;
							String value;
							while (iterator.hasNext()) {
								key = iterator.next();
								value = dataObj.getString(key);
								LogUtils.verbose(QzMemberList.class.getName(), "key:" + key + ", value:" + value);
								if ("5".equals(value)) {
									onLineIds.add(key);
								}
							}
							LogUtils.debug("onLine Ids:", onLineIds.toString());
							showMembers();

						}
					}
					catch (Exception e) {
						// Any parse failure, including a missing status, is only logged, and the
						// lists keep their previous content.
						LogUtils4Exception.logException(QzMemberList.class.getName(), e);
					}

				}
			});
		}
	}

	/**
	 * Safe to call from the background threads used here, because all list and view work is posted
	 * with runOnUiThread. Nothing happens once the activity is finishing.
	 */
	private void showMembers() {
		if( isFinishing()) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				teachers.clear();
				others.clear();
				for (QzMember bc : members) {
					// This only ever sets ONLINE. A member object that was marked online keeps
					// that state on later rebuilds.
					if (onLineIds != null && onLineIds.contains(bc.getUserId())) {
						// 在线
						bc.setOnLineState(QzMember.ONLINE);
					}
					if (bc.isTeacher()) teachers.add(bc);
					else others.add(bc);
				}
				// Teachers are ordered by QzMemberCompartor, while others use QzMember's own
				// natural ordering.
				Collections.sort(teachers, new QzMemberCompartor());
				Collections.sort(others);

				// The first run creates and attaches each adapter. Later runs only push the online
				// flag and the current delete state to it.
				if (null == teacherAdapter) {
					teacherAdapter = new QzMemberAdapter(teachers, QzMemberList.this);
					teacherAdapter.setShowOnlineState(hasOnlineData);
					choosedTeacherGv.setAdapter(teacherAdapter);
				}
				else {
					teacherAdapter.setShowOnlineState(hasOnlineData);
					teacherAdapter.updateDeleteState(inDeleteMode, selectedMembers);
				}

				if (null == otherAdapter) {
					otherAdapter = new QzMemberAdapter(others, QzMemberList.this);
					otherAdapter.setShowOnlineState(hasOnlineData);
					choosedOtherGv.setAdapter(otherAdapter);
				}
				else {
					otherAdapter.setShowOnlineState(hasOnlineData);
					otherAdapter.updateDeleteState(inDeleteMode, selectedMembers);
				}

				// The count is appended only for a non-empty section, giving for example the
				// teacher header followed by "(3)".
				if (!teachers.isEmpty()) {
					teacherCountTv.setText(getString(R.string.choosedTeacher) + "(" + teachers.size() + ")");
				}
				else {
					teacherCountTv.setText(getString(R.string.choosedTeacher));
				}

				if (!others.isEmpty()) {
					otherCountTv.setText(getString(R.string.choosedOther) + "(" + others.size() + ")");
				}
				else {
					otherCountTv.setText(getString(R.string.choosedOther));
				}

				choosedTeacherView.setVisibility(View.VISIBLE);
				choosedOtherView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.back:
				QzMemberList.this.finish();
				break;

			case R.id.add:
				// AddQzMember reports back under addRequestCode.
				intent = new Intent(this, AddQzMember.class);
				startActivityForResult(intent, addRequestCode);
				break;

			case R.id.delete:
				// Entering delete mode swaps the add and delete buttons for ok. The adapters are
				// told to show selection state for selectedMembers.
				inDeleteMode = true;
				// Adapters are created by showMembers's posted runnable, so they may not exist
				// yet.
				if (teacherAdapter != null) {
					teacherAdapter.updateDeleteState(inDeleteMode, selectedMembers);
				}
				if (otherAdapter != null) {
					otherAdapter.updateDeleteState(inDeleteMode, selectedMembers);
				}
				addButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				okButton.setVisibility(View.VISIBLE);

				break;

			case R.id.ok:
				// Pressing ok with nothing selected only shows a toast; the dialog appears only
				// when at least one member is selected.
				if (selectedMembers.isEmpty()) {
					showToast(R.string.plsChooseDeleteMember);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.warn);
					builder.setMessage(String.format(getString(R.string.qzMemberRemoveWarn)));
					builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

							final BXProgressDialog dia = createProgressBar(QzMemberList.this,
									getString(R.string.deleting));
							dia.show();
							app.runOnTaskExecutor(new Runnable() {
								@Override
								public void run() {
									// removeMembers runs on the task executor with the selected
									// list. Its result is handled back on the UI thread, where the
									// progress dialog is closed in both outcomes.
									final boolean result = QzController.removeMembers(QzMemberList.this,
											qzBean.getCircleId(), selectedMembers);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dia.cancel();
											if (result) {
												// On success the removed members leave both members
												// and the bean, the selection is cleared and delete
												// mode ends. On failure the selection and mode stay
												// so the user can retry.
												members.removeAll(selectedMembers);
												qzBean.setMembers(members);
												selectedMembers.clear();
												inDeleteMode = false;
												showMembers();
												addButton.setVisibility(View.VISIBLE);
												deleteButton.setVisibility(View.VISIBLE);
												okButton.setVisibility(View.GONE);
												showToast(R.string.deleteSucc);
											}
											else {
												showToast(R.string.deleteFail);
											}
										}
									});
								}
							});
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.create().show();
				}
				break;

			case R.id.verifyRl:
				intent = new Intent(this, JoinQzVerify.class);
				intent.putExtra("qzBean", qzBean);
				startActivityForResult(intent, verifyRequestCode);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Add and detail results both take the current circle from QzManager and show its list as
		// is; ids already in onLineIds are still marked online.
		if (addRequestCode == requestCode && RESULT_OK == resultCode) {
			qzBean = QzManager.getInstance().getCurrentQz();
			members = qzBean.getMembers();

			showMembers();
		}

		if (detailRequestCode == requestCode && RESULT_OK == resultCode) {
			qzBean = QzManager.getInstance().getCurrentQz();
			members = qzBean.getMembers();

			showMembers();
		}

		if (verifyRequestCode == requestCode && RESULT_OK == resultCode) {
			// The verify result reloads members from the member store on a background thread;
			// showMembers posts the list rebuild back to the UI thread.
			app.runOnBackground(new Runnable() {
				@Override
				public void run() {
					qzBean = QzManager.getInstance().getCurrentQz();
					qzBean.setMembers(app.getSingletonManager().qzMemberRelationTable.getMembers(qzBean.getCircleId()));
					members = qzBean.getMembers();
					showMembers();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// In delete mode, back only drops the selection and restores the buttons; a second back
		// leaves the screen.
		if (inDeleteMode) {
			inDeleteMode = false;
			selectedMembers.clear();
			showMembers();
			addButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.GONE);
		}
		else {
			super.onBackPressed();

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		QzMember member;
		List<QzMember> data;

		// Both branches follow the same rules, each with its own adapter. The position indexes
		// that adapter's member list, and a missing or empty adapter ignores the click.
		if (parent.getId() == R.id.choosedOtherGv) {
			if (otherAdapter == null || otherAdapter.getMembers() == null || otherAdapter.getMembers().isEmpty()) {
				return;
			}

			data = otherAdapter.getMembers();
			member = data.get(position);

			// The current user can never be selected. Any other member is toggled in
			// selectedMembers, and the checkbox is updated through the ViewHolder kept in the
			// row's tag.
			if (inDeleteMode) {
				// 不能选择自己
				if (app.isCurrentUserId(member.getUserId()))
					showToast(R.string.canNotChooseMySelf);
				else {
					QzMemberAdapter.ViewHolder holder = (QzMemberAdapter.ViewHolder) view.getTag();
					if (selectedMembers.contains(member)) {
						holder.checkBox.setChecked(false);
						selectedMembers.remove(member);
					}
					else {
						selectedMembers.add(member);
						holder.checkBox.setChecked(true);
					}
				}
			}
			else {
				// Outside delete mode, the click opens the detail screen with the member and the
				// circle; its result comes back under detailRequestCode.
				Intent intent = new Intent(this, QzMemberDetail.class);
				intent.putExtra("QzMember", member);
				intent.putExtra("qzBean", qzBean);

				startActivityForResult(intent, detailRequestCode);
			}
		}

		if (parent.getId() == R.id.choosedTeacherGv) {
			if (teacherAdapter == null || teacherAdapter.getMembers() == null || teacherAdapter.getMembers().isEmpty()) {
				return;
			}

			data = teacherAdapter.getMembers();
			member = data.get(position);

			if (inDeleteMode) {
				// 不能选择自己
				if (app.isCurrentUserId(member.getUserId()))
					showToast(R.string.canNotChooseMySelf);
				else {
					QzMemberAdapter.ViewHolder holder = (QzMemberAdapter.ViewHolder) view.getTag();
					if (selectedMembers.contains(member)) {
						holder.checkBox.setChecked(false);
						selectedMembers.remove(member);
					}
					else {
						selectedMembers.add(member);
						holder.checkBox.setChecked(true);
					}
				}
			}
			else {
				Intent intent = new Intent(this, QzMemberDetail.class);
				intent.putExtra("QzMember", member);
				intent.putExtra("qzBean", qzBean);

				startActivityForResult(intent, detailRequestCode);
			}
		}
	}

	/**
	 * This screen ignores these push callbacks; only onJoinRequest has an effect.
	 */
	@Override
	public void onQzRemoved(String circleId) {

	}

	@Override
	public void onNoticeDetail(String circleId, QzNoticeBean noticeBean) {

	}

	@Override
	public void onHomework(String circleId) {

	}

	@Override
	public void onJoinRequest(String circleId) {
		// Only join requests for this circle show the verify badge.
		if (qzBean.getCircleId().equals(circleId)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					verifyUnreadTv.setVisibility(View.VISIBLE);
				}
			});

		}

	}

	@Override
	public void onSchoolModulesChanged() {

	}

	@Override
	public void onQzAdded() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from incrementController so no further pushes reach this finished screen,
		// and drops the online ids.
		if (null != incrementController) {
			incrementController.removeListener(this);
		}
		if (onLineIds != null) {
			onLineIds.clear();
			onLineIds = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the verify screen also refreshes the badge.
		refreshVerifyUnread();
	}

	private void refreshVerifyUnread() {
		try {
			// 查询当前圈子是否有未读的验证消息
			int num2 = (TextUtils.isEmpty(UnreadManager.getInstance().getBbsUnread(QzMemberList.this,
					qzBean.getCircleId()))) ? 0 : 1;
			// The badge shows when UnreadManager returns a non-empty string for this circle and
			// hides on an empty or null result. Any exception is printed and leaves the badge
			// unchanged.
			if (num2 == 0) {
				verifyUnreadTv.setVisibility(View.GONE);
			}
			else {
				verifyUnreadTv.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
