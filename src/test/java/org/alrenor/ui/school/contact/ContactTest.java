/*
 * Walks the contacts module as a teacher and as a parent, using School helpers to open the module,
 * start the next activity and poll with School.until. names() reads whichever lvContact list lies
 * under a given root and turns it into plain name lists for the assertions. The teacher test
 * covers departments, search, a class tab, a student's detail with dial and SMS intents, and
 * marking a contact as usual. The parent test covers teachers, the child's class, the public phone
 * book with row widths checked, search, and opening a chat.
 */
package org.alrenor.ui.school.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.BaseContact;
import org.alrenor.model.MySchoolItem;
import org.alrenor.ui.school.School;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contacts of a teacher and of a parent: departments, classes, usual contacts, search, detail. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	/** The names the contact list in the view shows. */
	public static List<String> names(View root) {
		// findViewById returns the first lvContact under root. When several tabs exist, callers
		// therefore pass a single tab's child view.
		ListView list = (ListView) root.findViewById(R.id.lvContact);
		List<String> out = new ArrayList<String>();
		// Returns an empty list while no adapter is set, so polling with School.until keeps going
		// instead of throwing.
		if (list.getAdapter() == null) {
			return out;
		}
		android.widget.ListAdapter a = list.getAdapter() instanceof android.widget.HeaderViewListAdapter
				? ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
		// For UsualAdapter the names come from getContacts and the method returns there, so its
		// items are not scanned as well.
		if (a instanceof UsualAdapter) {
			for (BaseContact c : ((UsualAdapter) a).getContacts()) {
				out.add(c.getName());
			}
			return out;
		}
		// Iterates the outer adapter, header rows included. Those rows are not BaseContact, so the
		// instanceof check skips them.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof BaseContact) {
				out.add(((BaseContact) o).getName());
			}
		}
		return out;
	}

	/**
	 * Clicks the last child of the department row at that index.
	 */
	static void clickDepartment(View root, int index) {
		ViewGroup dep = (ViewGroup) ((ViewGroup) root.findViewById(R.id.deps_ll)).getChildAt(index);
		dep.getChildAt(dep.getChildCount() - 1).performClick();
	}

	@Test
	public void teacherBrowsesDepartmentsAndClassesMarksUsualAndDials() {
		final Contact4Teacher screen = School.start(School.openModule("13900000001", "teacher1", MySchoolItem.CONTACT));
		final View teachers = screen.findViewById(R.id.realContent);
		School.until(() -> names(teachers).size() == 3);
		clickDepartment(teachers, 2); // Mathematics
		School.until(() -> names(teachers).equals(java.util.Arrays.asList("赵强")));

		// search the stored contacts
		screen.findViewById(R.id.search).performClick();
		ContactSearchActivity search = School.start(School.next(screen, ContactSearchActivity.class));
		((android.widget.EditText) search.findViewById(R.id.keyWord)).setText("赵");
		@SuppressWarnings("unchecked")
		final List<BaseContact> found = (List<BaseContact>) School.field(search, "results");
		School.until(() -> found.size() == 1 && "赵强".equals(found.get(0).getName()));

		screen.findViewById(R.id.tab_rb_2).performClick();
		final ViewGroup content = (ViewGroup) screen.findViewById(R.id.realContent);
		// The class tab adds a second child to realContent, and its names are read from that child
		// alone.
		School.until(() -> content.getChildCount() > 1 && names(content.getChildAt(1)).contains("李雷"));
		assertTrue(names(content.getChildAt(1)).contains("李雷家长"));

		// the detail of a student: dial, SMS and mark as usual
		ListView list = (ListView) content.getChildAt(1).findViewById(R.id.lvContact);
		// names() leaves header rows out, so the header count is added to turn a name index into a
		// list position.
		int pos = names(content.getChildAt(1)).indexOf("李雷") + list.getHeaderViewsCount();
		list.performItemClick(null, pos, pos);
		ContactDetail detail = School.start(School.next(screen, ContactDetail.class));
		RelativeLayout row = (RelativeLayout) ((ViewGroup) detail.findViewById(R.id.contact_mobiles_ll)).getChildAt(0);
		// In the first phone row, child 2 starts the dial intent and child 1 starts the SMS
		// intent.
		row.getChildAt(2).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000003", dial.getDataString());
		row.getChildAt(1).performClick();
		assertEquals("sms:13900000003", shadowOf(detail).getNextStartedActivity().getDataString());

		CheckBox mark = (CheckBox) detail.findViewById(R.id.contactMark);
		mark.performClick();
		// Tab 3 becomes a third child of realContent, and the student marked above must be listed
		// in it.
		screen.findViewById(R.id.tab_rb_3).performClick();
		School.until(() -> content.getChildCount() > 2 && names(content.getChildAt(2)).contains("李雷"));
	}

	@Test
	public void parentBrowsesTeachersAndPhoneBookSearchesAndOpensAChat() {
		final Contact4Parent2 screen = School.start(School.openModule("13900000002", "parent1", MySchoolItem.CONTACT));
		final View root = screen.getWindow().getDecorView();
		// The parent's first list shows three names, including 王芳.
		School.until(() -> names(root).size() == 3 && names(root).contains("王芳"));
		clickDepartment(root, 1); // the child's class
		School.until(() -> names(root).contains("李雷") && names(root).contains("韩梅梅家长"));
		clickDepartment(root, 2); // public phone book
		School.until(() -> names(root).equals(java.util.Arrays.asList("Guard room", "School office")));
		// the office has two lines of different lengths: each row lays out its own number
		ListView book = (ListView) root.findViewById(R.id.lvContact);
		// The header count is added for the same reason as in the teacher test.
		book.performItemClick(null, names(root).indexOf("School office") + book.getHeaderViewsCount(), 0);
		ContactDetail office = School.start(School.next(screen, ContactDetail.class));
		ViewGroup lines = (ViewGroup) office.findViewById(R.id.contact_mobiles_ll);
		// Waits until the numbers' container has been laid out, since widths are zero before that.
		School.until(() -> lines.getWidth() > 0);
		for (int i = 0; i < 2; i++) {
			View number = ((ViewGroup) lines.getChildAt(i)).getChildAt(0);
			// Each number's laid-out width must equal its own measured width, even though the two
			// lines differ in length.
			assertEquals(number.getMeasuredWidth(), number.getWidth());
		}

		screen.findViewById(R.id.search).performClick();
		Contact4ParentSearchActivity search = School.start(School.next(screen, Contact4ParentSearchActivity.class));
		((android.widget.EditText) search.findViewById(R.id.keyWord)).setText("王");
		final ListView results = (ListView) search.findViewById(R.id.listView);
		// The keyword 王 must give exactly one result, which opens as 王芳's detail.
		School.until(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
		results.performItemClick(null, 0, 0);
		ContactDetail detail = School.start(School.next(search, ContactDetail.class));
		assertEquals("王芳", ((android.widget.TextView) detail.findViewById(R.id.name)).getText().toString());

		// chat: the school account is looked up as an app user, then the chat opens
		detail.findViewById(R.id.chat).performClick();
		Intent chat = School.next(detail, org.alrenor.ui.im.chat.ChatActivity.class);
		// The chat screen must be started with extras.
		assertTrue(chat.getExtras() != null);
	}
}
