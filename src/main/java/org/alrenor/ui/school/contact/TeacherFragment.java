package org.alrenor.ui.school.contact;

import android.support.v4.app.Fragment;

public abstract class TeacherFragment extends Fragment {
	public abstract void selectDepartment(int pos) ;

	/**
	 * Does nothing by default; subclasses override it to reload their own data.
	 */
	public void refreshContacts() {
		
	}

	/**
	 * Called by Contact4Teacher just before this tab is hidden. Does nothing by default.
	 */
	public void hideFragment() {
	}

	/**
	 * Called by Contact4Teacher just before this hidden tab is shown again. Does nothing by
	 * default.
	 */
	public void showFragment() {
	}

}
