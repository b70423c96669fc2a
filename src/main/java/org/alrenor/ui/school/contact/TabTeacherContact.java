/*
 * Shows teacher contacts grouped by department, with one department tab selected at a time.
 * loadContacts checks the local database on the single-thread executor: if teachers are stored it
 * calls showDepartments, otherwise requestContacts hands the fetch to the activity's controller.
 * showDepartments reads the department list once into the departments field, then builds one tab
 * view per department on the UI thread and selects the first tab. Each department load sends
 * message 2 to clear the list and show progress, queries the database on the executor, refills
 * teachers on the UI thread and sends message 1 to bind the list. Tapping a row toggles its check
 * state in choose mode; otherwise it opens the teacher's detail screen.
 */
package org.alrenor.ui.school.contact;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.BaseContact;
import org.alrenor.model.CheckableOrg;
import org.alrenor.model.Department;
import org.alrenor.model.Teacher;
import org.alrenor.ui.view.ContactDepartmentView;

/**
 * 教师通讯录，按部门分组
 */
public class TabTeacherContact extends TabTeacherStudentContact {

	String tag = "TabTeacherContact";
	ContactAdapter adapter;
	List<BaseContact> teachers = new ArrayList<BaseContact>();
	List<Department> departments;

	/**
	 * Posts to the looper of the thread that builds the fragment. Message 2 arrives from the
	 * executor thread and message 1 from the UI thread, so the list is cleared before it is
	 * refilled.
	 */
	Handler contactHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The adapter is built only on the first load. Later loads refill the same teachers
			// list, so notifying the adapter is enough, and setSelection(0) scrolls back to the
			// top.
			case 1:// 显示联系人列表
				if (adapter == null) {
					adapter = new ContactAdapter(activity, teachers,
							activity.isChooseMode());
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
					listView.setSelection(0);
				}
				listView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				if (teachers != null && !teachers.isEmpty()) {
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
				break;
			// The list is cleared before the adapter is notified, so during the database query the
			// adapter reports zero rows instead of stale ones.
			case 2:// 清空列表并显示加载进度
				teachers.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				listView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	void selectFirstDepartment() {
		// showDepartments resets selectedIndex and lastIndex to 0 before this runs, so disabling
		// view 0 here marks the same tab those indexes point at. A disabled department view is the
		// selection mark.
		if (departments != null && departments.size() > 0 && isAdded()) {
			selectedDepId = departments.get(0).id;
			depViews[0].setEnabled(false);
			ContactChooseHelper.getInstance().setCurrentOrgId(
					String.valueOf(selectedDepId));
			loadDepartmentContacts(selectedDepId);
			scrollToDep(0);
		}
	}

	/**
	 * Department names in tab order, filled by showDepartments and passed to the department
	 * chooser by the more button. It is null until the tabs are first built.
	 */
	ArrayList<String> departmentNames;

	@Override
	ArrayList<String> getDepartmentNames() {
		return departmentNames;
	}

	public void showDepartments() {
		if (activity.isFinishing()) {
			return;
		}
		// The department list is read only while the field is null. requestContacts sets it back
		// to null, so a refresh reads it again instead of reusing the cached list.
		if (departments == null) {
			departments = dbController.getDepartments(activity.isChooseMode());
			// Outside choose mode an "allTeacher" entry goes in at index 0, so it becomes the tab
			// that is selected by default.
			if (!activity.isChooseMode())// 教师的部门需要加所有教师
				departments.add(0, new Department("allTeacher", getString(R.string.allTeacher), 0));
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				int len = departments.size();

				if (len > 0) {
					depTab.setVisibility(View.VISIBLE);
					activity.setLoadingVisible(false);

					// Rebuilding the tabs throws away the old views and indexes. Without this
					// reset, selectedIndex or lastIndex could point past the end of the new,
					// shorter array.
					depsLayout.removeAllViews();
					selectedIndex = 0;
					lastIndex = 0;
					depViews = null;
					depViews = new ContactDepartmentView[len];
					departmentNames = new ArrayList<String>();
					DepItemClickListener depTextClickListener = new DepItemClickListener();
					// -2 and -1 are WRAP_CONTENT and MATCH_PARENT: each tab is as wide as its text
					// and fills the strip's height.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1);
					for (int i = 0; i < len; i++) {
						final Department dep = departments.get(i);
						depViews[i] = new ContactDepartmentView(activity);
						depViews[i].setup(activity, activity.isChooseMode(), dep.name, depClickListener,
								dep.id, depTextClickListener, i);

						depViews[i].setLayoutParams(lp);
						departmentNames.add(dep.name);
						if (i == len - 1) {
							depViews[i].hideSeparator();
						}
						depsLayout.addView(depViews[i]);
					}

					// Runs after all tabs are added, because the more button depends on the total
					// width of the strip.
					updateMoreButton();

					selectFirstDepartment();// 默认选中第一个
					sideBar.setVisibility(View.VISIBLE);
					listView.setmHeaderViewVisible(true);

					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				else {
					depTab.setVisibility(View.GONE);
					sideBar.setVisibility(View.GONE);
					activity.setLoadingVisible(false);
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				activity.setRefreshEnabled(true);

			}
		});
	}

	@Override
	ContactAdapter getAdapter() {
		return adapter;
	}

	@Override
	void loadContacts() {
		runInBackground(new Runnable() {

			@Override
			public void run() {
				// This check runs on the executor thread. With no stored teachers, the network
				// path fills the database instead.
				if (dbController.hasTeachers()) {
					showDepartments();
				} else {
					requestContacts();
				}
			}
		});

	}

	private void requestContacts() {
		if (activity != null && isAdded()) {
			departments = null;
			activity.controller.loadTeacherContacts(app, this, dbController);

		}
	}

	@Override
	public void refreshContacts() {
		runInBackground(new Runnable() {

			@Override
			public void run() {
				requestContacts();
			}
		});

	}

	@Override
	String getDepId(int pos) {
		// Returns null when the departments are not loaded yet or pos is past the end. For
		// example, pos 3 with 3 departments gives null.
		return (departments != null && pos < departments.size()) ? departments.get(pos).id
				: null;
	}

	@Override
	void loadDepartmentContacts(final String depId) {

		runInBackground(new Runnable() {

			@Override
			public void run() {
				// Sent before the query starts, so the list empties and the progress bar shows
				// while the database is read.
				contactHandler.sendEmptyMessage(2);
				final List<BaseContact> teacherList = dbController
						.getTeachersInDepartment(depId,
								activity.isChooseMode());
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The shared teachers list is refilled only on the UI thread, where the
						// adapter reads it. It is sorted by BaseContact's natural order before the
						// list is shown.
						teachers.clear();
						teachers.addAll(teacherList);
						Collections.sort(teachers);
						contactHandler.sendEmptyMessage(1);

					}
				});
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int pos,
			long id) {
		if (activity.isChooseMode()) {

			ContactAdapter.ViewHolder holder = (ContactAdapter.ViewHolder) view.getTag();
			BaseContact model = adapter.getContacts().get(pos);

			// The current user's own row can't be checked, so taps on it are ignored.
			if (!app.isCurrentScUserId(model.getScUserId())) {
				CheckableOrg org = ContactChooseHelper.getInstance().getCurrentOrg();
				Map<BaseContact, Boolean> checkMap = org.getCheckMap();
				// The first tap on a contact stores true. Each later tap flips the stored value,
				// and the checkbox shows the result.
				if (checkMap.containsKey(model)) {
					checkMap.put(model, !checkMap.get(model));
					holder.checkBox.setChecked(checkMap.get(model));
				} else {
					checkMap.put(model, true);
					holder.checkBox.setChecked(true);
				}

				// Tells the current department the contact's new state, along with the checkbox of
				// the selected department tab.
				org.onClick(holder.checkBox.isChecked(), getCurrentCheckBox());
				if (activity.isChooseMode())// 该界面是选择器
				{
					if (holder.checkBox.isChecked()) {
						// Adds or removes the contact's tag under the department that is selected
						// now.
						activity.addContactTag(model,
								ContactChooseHelper.getInstance().getCurrentOrgId());
					} else {

						activity.removeContactTag(model,
								ContactChooseHelper.getInstance().getCurrentOrgId());
					}
				}
			}

		} else {
			// The full teacher record is read off the UI thread before the detail screen opens.
			BxApplication.getInstance().runOnTaskExecutor(new Runnable() {

				@Override
				public void run() {

					String bxId = adapter.getContacts().get(pos).getScUserId();
					Teacher t = dbController.getTeacher(bxId);

					openDetail(t);
				}
			});
		}

	}

	private void openDetail(BaseContact contact) {

		Intent intent = new Intent(activity, ContactDetail.class);
		intent.putExtra("contact", contact);
		activity.startActivity(intent);

	}

}
