/*
 * Wraps server calls for qz groups (create, edit, delete, leave, members, admin rights, courses)
 * and syncs their results into the local tables, the QzManager cache and the calling screen. Most
 * methods call a getControllerNet() method on the calling thread, parse the reply as JSON and
 * branch on its boolean "status" field. On success they update local state and often finish the
 * Activity with RESULT_OK. On a false status they pass the reply to ErrorMessageManager, and
 * thrown exceptions are logged. Progress dialogs are shown or cancelled through runOnUiThread, so
 * these methods can run on a worker thread while the dialog is touched only on the UI thread.
 */
package org.alrenor.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.database.ContactDBController;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.database.IMRecentMessageTable;
import org.alrenor.database.QzCourseTable;
import org.alrenor.database.QzListTable;
import org.alrenor.database.QzMemberRelationTable;
import org.alrenor.model.BaseUser;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzCourseBean;
import org.alrenor.model.QzMember;
import org.alrenor.model.QzMucBean;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.qz.QZHome;
import org.alrenor.ui.qz.QzAdminSetting;
import org.alrenor.ui.qz.QzCourseManage;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.ui.qz.QzMemberDetail;
import org.alrenor.ui.qz.QzMemberList;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.Utils;
import org.alrenor.xmpp.XmppMuc;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;

public class QzController {

	/**
	 * Blocks while the server creates the circle; on success it sets QzManager's re-get flag so
	 * the list is fetched again, then finishes the screen with RESULT_OK.
	 */
	public static void createQz(final Activity cxt, final BXProgressDialog dialog, Set<BaseUser> users,
			String qzName, String iconUrl, String description, int studyLevel) {
		BxApplication bxApp = BxApplication.getInstance();
		// The size check uses >=, so with a limit of 50, exactly 50 users is already rejected;
		// both early returns happen before the dialog is shown.
		if (users.isEmpty()) {
			bxApp.showToast(R.string.noUserId);
			return;
		} else if (users.size() >= Constants.IM.maxMessageCount) {
			bxApp.showToast(R.string.maxQzMemberWarn);
			return;
		}
		cxt.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.show();
			}
		});
		Set<String> userIds = BaseUserController.collectUserIds(users);
		String createResult = bxApp.getControllerNet().createCircle(qzName, iconUrl, userIds,
				description, studyLevel);
		cxt.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.cancel();
			}
		});
		try {
			// A reply that is not JSON or lacks "status" throws here and ends in the catch with
			// the same failure toast as a false status.
			JSONObject createObj = new JSONObject(createResult);
			boolean createStatus = createObj.getBoolean("status");
			if (createStatus) {
				bxApp.showToast(R.string.createQzSucc);
				QzManager.getInstance().setReGetQz(true);
				cxt.setResult(Activity.RESULT_OK);
				cxt.finish();
			} else {
				bxApp.showToast(R.string.createQzFail);
				ErrorMessageManager.handleErrorWithDialog(cxt, createObj);
			}
		} catch (Exception e) {
			bxApp.showToast(R.string.createQzFail);
			LogUtils4Exception.logException("QzController", e);
		}
	}

	/**
	 * Returns null on a false status or on any parse error, and the parsed user list only when
	 * status is true; callers must handle null.
	 */
	public static List<BaseUser> searchUsersByPhone(Activity cxt, String phone) {
		BxApplication bxApp = BxApplication.getInstance();
		String resultStr = bxApp.getControllerNet().getUsersByPhone(cxt, phone);
		List<BaseUser> result = null;
		try {
			JSONObject obj = new JSONObject(resultStr);
			boolean status = obj.getBoolean("status");
			if (status) {
				result = JsonTools.jsonToBaseUserList(obj.getString("data"));
			} else {
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}
		} catch (Exception exception) {
			LogUtils4Exception.logException("QzController", exception);
		}
		return result;
	}

	/**
	 * Searches only the local contact database, with no server call, using the given text as
	 * either a phone number or a name.
	 */
	public static Set<String> findContactIdsByPhoneOrName(String phoneOrName) {
		BxApplication bxApp = BxApplication.getInstance();
		ContactDBController dbController = new ContactDBController(bxApp.getBaseContext());
		return dbController.findScUserIds(phoneOrName);
	}

	/**
	 * Pulls the member list for the bean's circle and, only if it is non-empty, stores it on the
	 * bean, in BaseUserManager, in the relation table and in the QzManager cache; an empty list or
	 * a false status leaves all of these unchanged.
	 */
	public static void refreshQzMembers(QZBean qzBean) {
		BxApplication bxApp = BxApplication.getInstance();
		String result = bxApp.getControllerNet().getCircleUsers(bxApp.getBaseContext(), qzBean.getCircleId());
		try {
			JSONObject obj = new JSONObject(result);
			boolean status = obj.getBoolean("status");
			if (status) {
				List<QzMember> members = JsonTools.jsonToQzMemberList(obj.getString("data"));
				if (members == null || members.isEmpty()) {
					return;
				}
				qzBean.setMembers(members);
				BaseUserManager.getInstance().addUsers(members);
				// Saves without first deleting the circle's old relation rows, unlike
				// loadMembersToHome and syncQzMembers, so removed members are not cleared here.
				bxApp.getSingletonManager().qzMemberRelationTable.saveMembers(members,
						qzBean.getCircleId());
				QzManager.getInstance().cacheQz(qzBean);
			}
		} catch (Exception exception) {
			LogUtils4Exception.logException("QzController", exception);
		}
	}

	/**
	 * Every exit path cancels the dialog through runOnUiThread, including the two early returns,
	 * so the caller is expected to have shown it already.
	 */
	public static void addMembers(final Activity cxt, final BXProgressDialog dialog,
			final QZBean qzBean, Collection<BaseUser> users) {
		BxApplication bxApp = BxApplication.getInstance();
		if (users == null || users.isEmpty()) {
			bxApp.showToast(R.string.noUserId);
			cxt.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.cancel();
				}
			});
			return;
		} else if (users.size() + qzBean.getMemberCount() > Constants.IM.maxMessageCount) {
			bxApp.showToast(R.string.maxQzMemberWarn);
			cxt.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.cancel();
				}
			});
			return;
		}
		Set<String> userIds = BaseUserController.collectUserIds(users);
		String result = bxApp.getControllerNet().addCircleMembers(cxt, qzBean.getCircleId(),
				userIds);
		try {
			JSONObject createObj = new JSONObject(result);
			boolean createStatus = createObj.getBoolean("status");
			if (createStatus) {
				// Member refresh, the two-second pause, the qz list fetch and the room list
				// request all run in sequence on the calling thread before the dialog is
				// cancelled, so the caller waits at least two seconds on success.
				refreshQzMembers(qzBean);
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					// do nothing
				}
				TabIBXController mTabIBXController = new TabIBXController();
				// Assumes the signed-in user's info is loaded; a null along this chain throws and
				// is reported as a failed add.
				String myUserId = bxApp.userInfo.getData().getBxc_user()
						.getUserId_valid();
				mTabIBXController.fetchQzList(myUserId,
						bxApp.getSingletonManager().qzListTable, false);
				XmppMuc.getInstance().requestRoomList();
				cxt.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.cancel();
					}
				});
				bxApp.showToast(R.string.addSucc);
				cxt.setResult(Activity.RESULT_OK);
				cxt.finish();
			} else {
				bxApp.showToast(R.string.addMemberFail);
				cxt.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.cancel();
					}
				});
				ErrorMessageManager.handleErrorWithDialog(cxt, createObj);
			}
		} catch (Exception e) {
			LogUtils4Exception.logException("QzController", e);
			bxApp.showToast(R.string.addMemberFail);
			cxt.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.cancel();
				}
			});
		}
	}

	/**
	 * Sends every field to the server, but copies a field to the bean only when it is non-empty,
	 * so a blank name or description leaves the local value unchanged.
	 */
	public static void modifyQzInfo(final Activity cxt, final BXProgressDialog dialog,
			String description, QZBean qzBean, String iconUrl, String name) {
		BxApplication bxApp = BxApplication.getInstance();
		String result = bxApp.getControllerNet().modifyCircleInfo(cxt, description,
				qzBean.getCircleId(), iconUrl, name);
		cxt.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.cancel();
			}
		});
		try {
			JSONObject createObj = new JSONObject(result);
			boolean createStatus = createObj.getBoolean("status");
			if (createStatus) {
				if (!TextUtils.isEmpty(description)) {
					qzBean.setDescription(description);
				}
				if (!TextUtils.isEmpty(iconUrl)) {
					qzBean.setIconUrl(iconUrl);
				}
				if (!TextUtils.isEmpty(name)) {
					qzBean.setName(name);
				}
				// Updates the current qz in QzManager and the qz list table before finishing, then
				// flags QzManager to reload from local data rather than the server.
				QzManager.getInstance().setCurrentQz(qzBean);
				bxApp.getSingletonManager().qzListTable.save(qzBean);
				cxt.setResult(Activity.RESULT_OK);
				cxt.finish();
				QzManager.getInstance().setReGetQzFromLocale(true);
				bxApp.showToast(R.string.modifySucc);
			} else {
				bxApp.showToast(R.string.modifyFail);
				ErrorMessageManager.handleErrorWithDialog(cxt, createObj);
			}
		} catch (Exception e) {
			bxApp.showToast(R.string.modifyFail);
			LogUtils4Exception.logException("QzController", e);
		}
	}

	/**
	 * Sends only the icon (null description and name) and, unlike modifyQzInfo, neither finishes
	 * the Activity nor touches a dialog, so the screen stays open after the change.
	 */
	public static void modifyQzIcon(final Activity cxt, QZBean qzBean, String iconUrl) {
		BxApplication bxApp = BxApplication.getInstance();
		String result = bxApp.getControllerNet().modifyCircleInfo(cxt, null,
				qzBean.getCircleId(), iconUrl, null);
		try {
			JSONObject createObj = new JSONObject(result);
			boolean createStatus = createObj.getBoolean("status");
			if (createStatus) {
				bxApp.showToast(R.string.modifySucc);
				if (!TextUtils.isEmpty(iconUrl)) {
					qzBean.setIconUrl(iconUrl);
				}
				QzManager.getInstance().setCurrentQz(qzBean);
				bxApp.getSingletonManager().qzListTable.save(qzBean);
				QzManager.getInstance().setReGetQzFromLocale(true);
			} else {
				bxApp.showToast(R.string.modifyFail);
				ErrorMessageManager.handleErrorWithDialog(cxt, createObj);
			}
		} catch (Exception e) {
			bxApp.showToast(R.string.modifyFail);
			LogUtils4Exception.logException("QzController", e);
		}
	}

	/**
	 * Cancels the dialog inside the try before parsing, so it closes on success, on a false status
	 * and on a parse error alike; on success it removes the local qz row.
	 */
	public static void deleteQz(final Activity cxt, QZBean qzBean, final BXProgressDialog dia) {
		BxApplication bxApp = BxApplication.getInstance();
		String result = bxApp.getControllerNet().disbandCircle(
				bxApp.getBaseContext(), qzBean.getCircleId(), null);
		try {
			cxt.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dia.cancel();
				}
			});
			JSONObject createObj = new JSONObject(result);
			boolean createStatus = createObj.getBoolean("status");
			if (createStatus) {
				bxApp.showToast(R.string.deleteSucc);
				bxApp.getSingletonManager().qzListTable.delete(qzBean);
				cxt.setResult(Activity.RESULT_OK);
				cxt.finish();
			} else {
				bxApp.showToast(R.string.deleteFail);
				ErrorMessageManager.handleErrorWithDialog(cxt, createObj);
			}
		} catch (Exception exception) {
			bxApp.showToast(R.string.deleteFail);
			LogUtils4Exception.logException("QzController", exception);
		}
	}

	/**
	 * Mirrors deleteQz but calls quitCircle, and on a false status shows no toast, only the error
	 * dialog.
	 */
	public static void exitQz(final Activity cxt, QZBean qzBean, final BXProgressDialog dia) {
		BxApplication bxApp = BxApplication.getInstance();
		String result = BxApplication.getInstance().getControllerNet().quitCircle(
				qzBean.getCircleId());
		JSONObject createObj = null;
		try {
			cxt.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dia.cancel();
				}
			});
			createObj = new JSONObject(result);
			boolean createStatus = createObj.getBoolean("status");
			if (createStatus) {
				bxApp.showToast(R.string.exitSucc);
				bxApp.getSingletonManager().qzListTable.delete(qzBean);
				cxt.setResult(Activity.RESULT_OK);
				cxt.finish();
			} else {
				ErrorMessageManager.handleErrorWithDialog(cxt, createObj);
			}
		} catch (Exception exception) {
			// If the JSON parse itself threw, createObj is still null when it reaches the error
			// handler here.
			ErrorMessageManager.handleErrorWithDialog(cxt, createObj);
			LogUtils4Exception.logException("QzController", exception);
		}
	}

	/***** QZCOURSE ***************************************************************/

	private static String[] courseBgKeys = null;
	/**
	 * Maps a course short name to a drawable id; built once from the course_bg_keys string array
	 * and Constants.COURSE.iconIds and then reused by every lookup.
	 */
	private static Map<String, Integer> courseBgIdMap;

	/**
	 * Rebuilds only when either cache field is null, so repeated calls after the first do nothing.
	 */
	public static void initCourseBgCache() {
		if (courseBgKeys == null || courseBgIdMap == null) {
			Context cxt = BxApplication.getInstance()
					.getApplicationContext();
			courseBgKeys = cxt.getResources().getStringArray(
					R.array.course_bg_keys);
			courseBgIdMap = Utils.buildIconMap(courseBgKeys,
					Constants.COURSE.iconIds);
		}
		return;
	}

	/**
	 * Any short name not in the key array, null included, falls back to course_bg_other; the cache
	 * is filled on first use.
	 */
	public static int getCourseBgResId(String shortName) {
		if (courseBgKeys == null || courseBgIdMap == null) {
			initCourseBgCache();
		}
		if (courseBgIdMap.containsKey(shortName)) {
			return courseBgIdMap.get(shortName);
		} else {
			return R.drawable.course_bg_other;
		}
	}

	/**
	 * Replaces the circle's course rows: the old rows are deleted before the data is parsed and
	 * saved, then the same list is handed to the screen.
	 */
	public static void refreshQzCourses(QZBean qzBean, QzCourseManage cxt) {
		BxApplication bxApp = BxApplication.getInstance();
		String result = bxApp.getControllerNet().getCircleCourses(
				bxApp.getBaseContext(), qzBean.getCircleId());
		try {
			JSONObject obj = new JSONObject(result);
			boolean createStatus = obj.getBoolean("status");
			if (createStatus && !obj.isNull("data")) {
				QzCourseTable mQzCourseTable = bxApp.getSingletonManager().qzCourseTable;
				// Because the delete runs first, a failure in jsonToQzCourseList is logged after
				// the old rows are already gone.
				mQzCourseTable.deleteByCircleId(qzBean.getCircleId());
				List<QzCourseBean> data = JsonTools.jsonToQzCourseList(obj
						.getString("data"));
				mQzCourseTable.saveAll(data);
				cxt.showCourses(data);
			}
		} catch (Exception exception) {
			LogUtils4Exception.logException("QzController", exception);
		}
	}

	/**
	 * Collects course ids into a set, so a course listed twice is sent once; the dialog is
	 * cancelled after the server call returns, whatever the result.
	 */
	public static void deleteQzCourses(final BXProgressDialog dialog,
			final QzCourseManage cxt, final QZBean qzBean,
			final List<QzCourseBean> deleteCourses) {
		BxApplication bxApp = BxApplication.getInstance();
		Set<String> courseIds = new HashSet<String>();
		for (QzCourseBean bean : deleteCourses) {
			courseIds.add(bean.getCourseId());
		}
		String result = bxApp.getControllerNet()
				.removeCourses(cxt, qzBean.getCircleId(), courseIds);
		cxt.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.cancel();
			}
		});
		try {
			JSONObject obj = new JSONObject(result);
			boolean createStatus = obj.getBoolean("status");
			if (createStatus) {
				// Local removal, leaving delete mode and reloading the list run in this order so
				// the reload reads the table after the deleted courses are gone.
				bxApp.getSingletonManager().qzCourseTable.removeCourses(qzBean, deleteCourses);
				cxt.exitDeleteMode();
				cxt.loadCourses();
				bxApp.showToast(R.string.deleteSucc);
			} else {
				bxApp.showToast(R.string.deleteFail);
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}
		} catch (Throwable t) {
			bxApp.showToast(R.string.deleteFail);
			LogUtils4Exception.logException("QzController", t);
		}
	}

	/**
	 * Like syncQzMembers, but hands the members to the home screen instead of to a bean; an empty
	 * or missing list returns before the relation table is cleared, so the old rows remain.
	 */
	public static void loadMembersToHome(QZHome cxt,
			String circleId) {
		 BxApplication bxApp = BxApplication.getInstance();
		 String result = bxApp.getControllerNet().getCircleUsers(cxt,
		 circleId);
		try {
			JSONObject obj = new JSONObject(result);
			boolean status = obj.getBoolean("status");
			if (status && !obj.isNull("data")) {
				List<QzMember> members = JsonTools.jsonToQzMemberList(obj
						.getString("data"));
				if (members == null || members.isEmpty()) {
					return;
				}
				QzMemberRelationTable mQzMemberRelationTable = bxApp
						.getSingletonManager().qzMemberRelationTable;
				// Old rows for the circle are deleted before the new list is saved, so members
				// removed on the server disappear locally.
				mQzMemberRelationTable.deleteMembersByCircle(circleId);
				cxt.applyMembers(members);
				BaseUserManager.getInstance().addUsers(members);
				mQzMemberRelationTable.saveMembers(members, circleId);
			}
		} catch (Throwable t) {
			LogUtils4Exception.logException("QzController", t);
		}
	}

	/**
	 * Always returns the same bean it was given, mutated with the new members only on a non-empty
	 * successful reply; on any failure it comes back unchanged.
	 */
	public static QZBean syncQzMembers(QZBean qzBean) {
		BxApplication bxApp = BxApplication.getInstance();
		String result = bxApp.getControllerNet().getCircleUsers(bxApp,
				qzBean.getCircleId());
		try {
			JSONObject obj = new JSONObject(result);
			boolean status = obj.getBoolean("status");
			if (status && !obj.isNull("data")) {
				List<QzMember> members = JsonTools.jsonToQzMemberList(obj
						.getString("data"));
				if (members == null || members.isEmpty()) {
					return qzBean;
				}
				QzMemberRelationTable mQzMemberRelationTable = bxApp
						.getSingletonManager().qzMemberRelationTable;
				mQzMemberRelationTable.deleteMembersByCircle(qzBean
						.getCircleId());
				qzBean.setMembers(members);
				QzManager.getInstance().cacheQz(qzBean);
				BaseUserManager.getInstance().addUsers(members);
				mQzMemberRelationTable.saveMembers(members,
						qzBean.getCircleId());
			}
		} catch (Throwable t) {
			LogUtils4Exception.logException("QzController", t);
		}
		return qzBean;
	}

	/**
	 * Returns the server status, and false when the reply cannot be parsed; local rows are deleted
	 * only after a true status, and the room list is requested again at that point.
	 */
	public static boolean removeMembers(QzMemberList cxt, String circleId,
			List<QzMember> members) {
		BxApplication bxApp = BxApplication.getInstance();
		Set<String> userIds = new HashSet<String>();
		for (QzMember member : members) {
			userIds.add(member.getUserId());
		}
		String result = bxApp.getControllerNet().removeCircleMembers(cxt, circleId, userIds);
		boolean status = false;
		try {
			JSONObject obj = new JSONObject(result);
			status = obj.getBoolean("status");
			if (status) {
				XmppMuc.getInstance().requestRoomList();
				bxApp.getSingletonManager().qzMemberRelationTable.deleteMembers(circleId,
						members);
			} else {
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}
		} catch (Exception exception) {
			LogUtils4Exception.logException("QzController", exception);
		}
		return status;
	}

	/**
	 * Writes the new duty to the relation table first, then to cxt.member and its slot in
	 * cxt.qzBean's member list, then to the screen and the QzManager cache.
	 */
	public static void setMemberDuty(QzMemberDetail cxt,
			final BXProgressDialog dialog, String circleId, String userId,
			String duty) {
		BxApplication bxApp = BxApplication.getInstance();
		String result = bxApp.getControllerNet().modifyCircleUserDuty(cxt, circleId, userId,
				duty);
		cxt.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.cancel();
			}
		});
		try {
			JSONObject obj = new JSONObject(result);
			boolean createStatus = obj.getBoolean("status");
			if (createStatus) {
				bxApp.getSingletonManager().qzMemberRelationTable.updateDuty(circleId,
						userId, duty);
				List<QzMember> members = cxt.qzBean.getMembers();
				// indexOf relies on QzMember equality; if cxt.member is not in the list, index is
				// -1, set throws, and the catch shows a failure toast after the table was already
				// updated.
				int index = members.indexOf(cxt.member);
				cxt.member.setDuty(duty);
				members.set(index, cxt.member);
				cxt.qzBean.setMembers(members);
				cxt.updateDuty(duty);
				QzManager.getInstance().setCurrentQz(cxt.qzBean);
				QzManager.getInstance().setReGetQzFromLocale(true);
				bxApp.showToast(R.string.settingSucc);
				// Marks the detail screen as changed so it can report the edit when it closes.
				cxt.hasChanged = true;
			} else {
				bxApp.showToast(R.string.settingFail);
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}
		} catch (Exception exception) {
			bxApp.showToast(R.string.settingFail);
			LogUtils4Exception.logException("QzController", exception);
		}
	}

	/**
	 * If both lists are empty, cancels the dialog and returns without calling the server;
	 * otherwise sends one string per member in the form userId:privilege, for example "u7:"
	 * followed by QzMember.ADMIN for a promoted user.
	 */
	public static void updateAdminPrivileges(final QzAdminSetting cxt,
			final BXProgressDialog dialog, final String circleId,
			List<QzMember> removedAdmins, List<QzMember> addedAdmins) {
		BxApplication bxApp = BxApplication.getInstance();
		if (removedAdmins.isEmpty() && addedAdmins.isEmpty()) {
			cxt.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.cancel();
				}
			});
			bxApp.showToast(R.string.qzMemberPrivilegeUnhanged);
			return;
		}
		// privilege 3: removed admins, privilege 2: added admins
		List<String> privilegeStrs = new ArrayList<String>();
		for (QzMember m : removedAdmins) {
			privilegeStrs.add(m.getUserId() + ":" + QzMember.MEMBER);
		}
		for (QzMember m : addedAdmins) {
			privilegeStrs.add(m.getUserId() + ":" + QzMember.ADMIN);
		}
		String result = bxApp.getControllerNet().modifyCircleUserPrivilege(cxt,
				circleId, privilegeStrs);
		try {
			JSONObject obj = new JSONObject(result);
			boolean createStatus = obj.getBoolean("status");
			if (createStatus) {
				List<QzMember> members = cxt.qzBean.getMembers();
				QzMemberRelationTable mQzMemberRelationTable = bxApp
						.getSingletonManager().qzMemberRelationTable;
				// Removals are applied before additions, so a member found in both lists ends as
				// ADMIN; each member must already be in cxt.qzBean's list, or get(-1) throws into
				// the catch.
				for (QzMember m : removedAdmins) {
					int index = members.indexOf(m);
					QzMember newValue = members.get(index);
					newValue.setPrivilege(QzMember.MEMBER);
					members.set(index, newValue);
					mQzMemberRelationTable.updatePrivilege(circleId,
							m.getUserId(), QzMember.MEMBER);
				}
				for (QzMember m : addedAdmins) {
					int index = members.indexOf(m);
					QzMember newValue = members.get(index);
					newValue.setPrivilege(QzMember.ADMIN);
					members.set(index, newValue);
					mQzMemberRelationTable.updatePrivilege(circleId,
							m.getUserId(), QzMember.ADMIN);
				}
				cxt.qzBean.setMembers(members);
				// Sets QzManager's re-get flag after the local member list and table are updated,
				// so the qz is fetched again later.
				QzManager.getInstance().setReGetQz(true);
				cxt.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.cancel();
						// Cancels the dialog and finishes the screen in one UI-thread task, so the
						// dialog is closed before the Activity goes away.
						cxt.finish();
					}
				});
				bxApp.showToast(R.string.settingSucc);
			} else {
				bxApp.showToast(R.string.settingFail);
				cxt.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.cancel();
					}
				});
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}
		} catch (Exception exception) {
			bxApp.showToast(R.string.settingFail);
			cxt.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.cancel();
				}
			});
			LogUtils4Exception.logException("QzController", exception);
		}
	}

	/**
	 * Reads only the local recent-message table, keyed here by circle id.
	 */
	public static IMMessage getRecentMessage(String circleId) {
		return BxApplication.getInstance().getSingletonManager().recentMessageTable
				.getRecentMessage(circleId);
	}

	/**
	 * Sums unReadCnt over the latest message of each group of the qz; a qz with no groups or no
	 * stored messages gives 0, and with counts 3 and 4 it gives 7.
	 */
	public static int getUnreadCount(QZBean qzBean) {
		int result = 0;
		List<IMMessage> tmp = getGroupRecentMessages(qzBean);
		for (IMMessage msg : tmp) {
			result += msg.unReadCnt;
		}
		return result;
	}

	/**
	 * Skips null group entries and groups with no stored recent message, so the result can be
	 * shorter than the group list, and it is empty, never null.
	 */
	public static List<IMMessage> getGroupRecentMessages(QZBean qzBean) {
		List<IMMessage> result = new ArrayList<IMMessage>();
		List<QzMucBean> mucs = qzBean.getGroups();
		if (mucs == null || mucs.isEmpty()) {
			return result;
		}
		IMMessage tmp;
		IMRecentMessageTable mIMRecentMessageTable = BxApplication
				.getInstance().getSingletonManager().recentMessageTable;
		for (QzMucBean qzMucBean : mucs) {
			if (qzMucBean == null) {
				continue;
			}
			tmp = mIMRecentMessageTable.getRecentMessage(qzMucBean
					.getGroupId());
			if (tmp != null) {
				result.add(tmp);
			}
		}
		return result;
	}

	/**
	 * Runs on the app's task executor and returns at once; the list fetch, room refresh and
	 * reload-from-local flag run in that order on the executor thread.
	 */
	public static void syncQzListFromServer() {
		final BxApplication bxApp = BxApplication.getInstance();
		bxApp.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {
				XmppMuc mXmppMuc = XmppMuc.getInstance();
				String myUserId = bxApp.userInfo.getData().getBxc_user()
						.getUserId_valid();
				TabIBXController mTabIBXController = new TabIBXController();
				mTabIBXController.fetchQzList(myUserId, bxApp.getSingletonManager().qzListTable, false);
				mXmppMuc.refreshRooms();
				QzManager.getInstance().setReGetQzFromLocale(true);
			}
		});
	}

	/**
	 * Builds a bean holding only the circle id and uses it for both the table delete and the
	 * QzManager removal; the work runs later on the task executor.
	 */
	public static void removeQzFromList(final String circleId) {
		final BxApplication bxApp = BxApplication.getInstance();
		bxApp.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				QzListTable mQzListTable = bxApp.getSingletonManager().qzListTable;
				QZBean qz = new QZBean(circleId);
				mQzListTable.delete(qz);
				QzManager.getInstance().setReGetQzFromLocale(true);
				QzManager.getInstance().removeQz(qz);
			}
		});
	}

	/**
	 * Invites the chosen users to the room, waits five seconds, then sends a tip message to the
	 * room, records the new members and finishes the screen with RESULT_FIRST_USER, the tip's
	 * packet id and the invited names.
	 */
	public static void inviteMembersToMuc(final Activity cxt,
			IMMUCBean mucBean, List<QzMember> inviteList,
			final BXProgressDialog dialog) {
		try {
			XmppMuc mXmppMuc = XmppMuc.getInstance();
			// A null room means it could not be fetched or joined; that branch only cancels the
			// dialog and shows the invite error toast.
			MultiUserChat muc = mXmppMuc.getOrJoinMuc(mucBean.getId());
			if (muc != null) {
				StringBuilder inviteNames = new StringBuilder();
				Set<String> memberJids = new HashSet<String>();
				for (QzMember bean : inviteList) {
					// Each name is followed by "、", so names A and B build "A、B、", which the
					// substring below trims to "A、B".
					inviteNames.append(bean.getName()).append("、");
					memberJids.add(bean.getUserId());
				}
				mXmppMuc.inviteMembers(muc, memberJids);
				// Blocks the calling thread for five seconds between sending the invitations and
				// posting the tip.
				Thread.sleep(5000L);
				// With an empty invite list the builder is empty, substring(0, -1) throws, and the
				// catch shows the invite error toast after the invitations step.
				final String inviteName = inviteNames.substring(0,
						inviteNames.length() - 1);

				// The tip's recipient set combines the room's known members, the new invitees and
				// the room owner; the set keeps each id once.
				Set<String> allMemberJids = new HashSet<String>();
				if (mucBean.getMemberJids() != null) {
					allMemberJids.addAll(mucBean.getMemberJids());
				}
				allMemberJids.addAll(memberJids);
				String myName = BxApplication.getInstance().userInfo
						.getData().getBxc_user().getName();

				allMemberJids.add(mucBean.getOwnerId());
				String mucTxt = String
						.format(cxt.getString(R.string.memberInviteOtherJoinMuc),
								myName, inviteName);
				Tip tp = new Tip(mucTxt, allMemberJids,
						Tip.TipType.inviteToMuc, mucBean.getName());
				tp.setOwnerId(mucBean.getOwnerId());

				Message m = IMMsgUtils.createGroupMessage(mucBean
						.getId(), IMMsgUtils.buildMessageJson(
						IMMsgUtils.MucHelperMsgType.tip, tp).toString());
				muc.sendMessage(m);
				final String packetId = m.getPacketID();

				// The room row is updated only after the tip is sent, so a send failure leaves the
				// local member list unchanged.
				mucBean.appendMembers(memberJids);
				IMMucRoomTable mIMMucRoomTable = BxApplication
						.getInstance().getSingletonManager().mucRoomTable;
				mIMMucRoomTable.updateRoom(mucBean);

				cxt.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.cancel();
						Intent data = new Intent();
						data.putExtra("packetId", packetId);
						data.putExtra("inviteNames", inviteName);
						cxt.setResult(Activity.RESULT_FIRST_USER, data);
						cxt.finish();
					}
				});
			} else {
				cxt.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.cancel();
						BxApplication.getInstance().showToast(
								R.string.inviteFriendsErr);
					}
				});
			}
		} catch (Exception e) {
			cxt.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.cancel();
					BxApplication.getInstance().showToast(
							R.string.inviteFriendsErr);
				}
			});
			LogUtils4Exception.logException("QzController", e);
		}
	}
	
	/**
	 * Looks up the room in the local table and, if it is missing, retries once after 10 ms;
	 * tryTimes < 1 allows exactly one extra lookup before it returns false.
	 */
	public static boolean isMucRoomReady(String groupId) {
		final BxApplication bxApp = BxApplication.getInstance();
    	IMMucRoomTable mIMMucRoomTable = 
    			bxApp.getSingletonManager().mucRoomTable;
    	IMMUCBean mucBean = mIMMucRoomTable.getRoom(groupId);
    	int tryTimes = 0;
    	while (null == mucBean && tryTimes < 1) {
    		try{
    			Thread.sleep(10L);
    		}catch(Exception e){
    		}
 
    		mucBean = mIMMucRoomTable.getRoom(groupId);
    		tryTimes++;
    	}
    	boolean result;	
    	if (null == mucBean) {
    		result = false;
    	} else {
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Reads the member for this circle and user straight from the local relation table, with no
     * server call.
     */
    public static QzMember getQzMember(String circleId, String userId) {
    	final BxApplication bxApp = BxApplication.getInstance();
        return bxApp.getSingletonManager().qzMemberRelationTable.getMember(circleId, userId);
    }
}
