package org.alrenor.ui.school.contact;

import android.support.v4.app.Fragment;

public abstract class TeacherFragment extends Fragment {
	public abstract void selectDepartment(int pos) ;

	/**
	 * Does nothing by default; subclasses override it to reload their own data.
	 */
	public void refreshContacts() {
		
	}

}
