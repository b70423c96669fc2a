/*
 * Student tab of the contact screen, in which classes play the part of departments. loadContacts
 * reads the class list in the background, builds one ContactDepartmentView per class on the UI
 * thread and selects the first class. Selecting a class shows its students from the database if it
 * already has contacts, and otherwise asks the activity's controller to load that class. handler2
 * first clears the shared students list and shows progress, then fills the list. In choose mode,
 * taps toggle a student's check in the current org's check map; otherwise they open ContactDetail
 * with the student's full record.
 */
package org.alrenor.ui.school.contact;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.model.BXClass;
import org.alrenor.model.BaseContact;
import org.alrenor.model.CheckableOrg;
import org.alrenor.ui.view.ContactDepartmentView;

public class TabStudentContact extends TabTeacherStudentContact {

	String tag = "TabStudentContact";

	/**
	 * Null until the first load; loadContacts reuses it afterwards, so a changed class list is not
	 * reread.
	 */
	List<BXClass> classes;
	ContactAdapter adapter;
	/**
	 * The adapter is built on this same list, so handler2 refreshes it in place.
	 */
	List<BaseContact> students = new ArrayList<BaseContact>();

	@Override
	void loadContacts() {

		// Does nothing until isAdded(). Classes are fetched only while null, then reused on later
		// calls.
		if (!isAdded())
			return;
		runInBackground(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}

				if (classes == null) {
					classes = dbController.getClasses(activity.isChooseMode());
				}

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (activity.isFinishing()) {
							return;
						}

						// A class list with no entries takes the else branch: tabs and side bar
						// hidden, empty view shown.
						int len = classes.size();
						if (len > 0) {
							depTab.setVisibility(View.VISIBLE);
							activity.setLoadingVisible(false);
							depsLayout.removeAllViews();

							// Views are rebuilt from scratch, so the selection indexes start again
							// at the first class.
							selectedIndex = 0;
							lastIndex = 0;

							depViews = null;
							depViews = new ContactDepartmentView[len];

							classNames = new ArrayList<String>();

							DepItemClickListener depListener = new DepItemClickListener();

							for (int i = 0; i < len; i++) {
								BXClass cls = classes.get(i);

								depViews[i] = new ContactDepartmentView(activity);
								depViews[i].setup(activity,
										activity.isChooseMode(), cls.name, depClickListener,
										cls.id, depListener, i);
								classNames.add(cls.name);
								// Only the last class view drops its separator.
								if (i == len - 1)
									depViews[i].hideSeparator();
								depsLayout.addView(depViews[i]);
							}

							updateMoreButton();
							selectFirstDepartment();
							sideBar.setVisibility(View.VISIBLE);
							listView.setmHeaderViewVisible(true);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							depTab.setVisibility(View.GONE);
							sideBar.setVisibility(View.GONE);
							activity.setLoadingVisible(false);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
						// Refresh is enabled again in both branches.
						activity.setRefreshEnabled(true);
					}
				});
			}
		});
	}

	@Override
	void loadDepartmentContacts(final String depID) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				// Students already stored for this class are shown from the database; otherwise
				// the controller is asked to load the class.
				if (dbController.hasContactsInOrg(depID)) {
					showStudents(depID);
				} else {
					loadDepartment(depID);
				}
			}
		});
	}

	private void loadDepartment(String depID) {
		activity.controller.loadOneClassContacts(app, this, depID, dbController);
	}

	/**
	 * Message 1 binds or refreshes the list and switches between the list and the empty view;
	 * message 2 clears the list and shows the progress bar.
	 */
	Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (adapter == null) {
					adapter = new ContactAdapter(activity, students,
							activity.isChooseMode());
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
					listView.setSelection(0);
				}
				listView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				if (students == null || students.isEmpty()) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
				break;
			case 2:
				students.clear();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	public void showStudents(final String depID) {

		// Message 2 is queued before the query runs, and message 1 is sent only from the later UI
		// runnable, so the clear always runs before the fill.
		handler2.sendEmptyMessage(2);

		final List<BaseContact> studentList = dbController
				.getContactsInClass(depID, activity.isChooseMode());

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setLoadingVisible(false);

				students.clear();
				students.addAll(studentList);
				Collections.sort(students);
				handler2.sendEmptyMessage(1);
			}

		});
	}

	@Override
	public void refreshContacts() {

		if (activity != null && isAdded()) {

			// Without a selected class there is nothing to reload, so only the loading indicator
			// is hidden.
			if (selectedDepId != null) {
				runInBackground(new Runnable() {
					@Override
					public void run() {
						activity.controller.loadStudentContacts(app,
								TabStudentContact.this, dbController);
					}
				});
			} else {
				activity.setLoadingVisible(false);
			}

		}
	}

	@Override
	void selectFirstDepartment() {
		if (classes != null && classes.size() > 0) {
			selectedDepId = classes.get(0).id;
			depViews[0].setEnabled(false);
			// The org id is set as a string before loading so that choose-mode tags refer to the
			// first class.
			ContactChooseHelper.getInstance().setCurrentOrgId(
					String.valueOf(selectedDepId));
			loadDepartmentContacts(selectedDepId);
			scrollToDep(0);
		}
	}

	@Override
	ContactAdapter getAdapter() {
		return adapter;
	}

	ArrayList<String> classNames;

	@Override
	ArrayList<String> getDepartmentNames() {
		return classNames;
	}

	void toggleItemCheck(AdapterView<?> parent, View view, int pos, long id) {

		ContactAdapter.ViewHolder holder = (ContactAdapter.ViewHolder) view
				.getTag();
		BaseContact model = adapter.getContacts().get(pos);
		// The signed-in user's own entry can never be checked.
		if (app.isCurrentScUserId(model.getScUserId()))
			return;

		CheckableOrg org = ContactChooseHelper
				.getInstance().getCurrentOrg();
		Map<BaseContact, Boolean> checkMap = org.getCheckMap();
		// A student missing from the map becomes checked; one already present flips, so repeated
		// taps give true, false, true.
		if (checkMap.containsKey(model)) {
			checkMap.put(model, !checkMap.get(model));
			holder.checkBox.setChecked(checkMap.get(model));
		} else {
			checkMap.put(model, true);
			holder.checkBox.setChecked(true);
		}
		// The org is told the new checked state together with the current checkbox.
		org.onClick(holder.checkBox.isChecked(), getCurrentCheckBox());
		if (activity.isChooseMode()) {
			if (holder.checkBox.isChecked()) {
				activity.addContactTag(model,
						ContactChooseHelper.getInstance().getCurrentOrgId());
			} else {
				activity.removeContactTag(model,
						ContactChooseHelper.getInstance().getCurrentOrgId());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int pos,
			long id) {
		if (activity.isChooseMode()) {
			toggleItemCheck(parent, view, pos, id);
		} else {
			BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
				@Override
				public void run() {
					// The list entry is replaced by the full student record read by scUserId
					// before the detail screen opens.
					String bxID = adapter.getContacts().get(pos).getScUserId();
					BaseContact s = dbController.getStudent(bxID);
					openDetail(s);
				}
			});
		}
	}

	private void openDetail(BaseContact contact) {
		Intent intent = new Intent(activity, ContactDetail.class);
		intent.putExtra("contact", contact);
		activity.startActivity(intent);
	}

	@Override
	String getDepId(int pos) {
		// Returns null for a position past the last class or before any classes have been loaded.
		return classes != null && pos < classes.size() ? classes.get(pos).id
				: null;
	}

}
