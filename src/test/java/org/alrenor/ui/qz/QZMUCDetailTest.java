package org.alrenor.ui.qz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.fragment.CircleListTest;
import org.alrenor.ui.im.model.IMMUCBean;
import org.json.JSONObject;
import org.alrenor.ui.school.homework.HomeworkTeacherTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The group chat of a circle (QZMUCDetail, opened by MucActivity for a room that is not public):
 * its owner, alone in the room, destroys it; the circle server drops the group and the local room
 * table forgets the room.
 */
@RunWith(RobolectricTestRunner.class)
public class QZMUCDetailTest {

	@Before
	public void useThisTestsApplication() {
		HomeworkTeacherTest.freshHttpTools();
	}

	@Test
	public void ownerDestroysTheCircleRoom() throws Exception {
		Robolectric.buildActivity(BoXiao.class, TestApp.login("13900000001", "teacher1")).setup();
		BxApplication app = BxApplication.getInstance();
		// a circle of this test's own, with its group chat, kept by the app as the room sync does
		JSONObject created = new JSONObject(app.getControllerNet().createCircle("Chess " + System.nanoTime(), "",
				new HashSet<String>(), "", 1));
		final String circleId = created.getJSONObject("data").getString("circleId");
		final String roomId = created.getJSONObject("data").getJSONArray("groups").getJSONObject(0).getString("groupId");
		IMMUCBean room = new IMMUCBean("Chess", roomId, new HashSet<String>(), true, "u10001", false);
		room.setPublicRoom(false);
		final IMMucRoomTable rooms = app.getSingletonManager().mucRoomTable;
		rooms.insertRoom(room);

		Intent open = new Intent(app, QZMUCDetail.class).putExtra("mucRoomId", roomId);
		final Activity detail = Robolectric.buildActivity(QZMUCDetail.class, open).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.findViewById(R.id.quit).getVisibility() == View.VISIBLE;
			}
		});
		detail.findViewById(R.id.quit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertNull(rooms.getRoom(roomId));
		JSONObject list = new JSONObject(app.getControllerNet().getCircleList("u10001"));
		boolean found = false;
		for (int i = 0; i < list.getJSONArray("data").length(); i++) {
			JSONObject c = list.getJSONArray("data").getJSONObject(i);
			if (circleId.equals(c.getString("circleId"))) {
				found = true;
				assertEquals(0, c.getJSONArray("groups").length());
			}
		}
		assertTrue(found);
	}

	@Test
	public void inviteListsTheCircleMembersFromTheServer() {
		BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, TestApp.login("13900000001", "teacher1")).setup().get();
		CircleListTest.pushAddUserAndWait(boxiao);
		IMMUCBean room = new IMMUCBean("三年级一班", "qz-c1", new HashSet<String>(), true, "u10001", false);
		room.setPublicRoom(false);
		BxApplication.getInstance().getSingletonManager().mucRoomTable.insertRoom(room);

		final QZMUCDetail detail = Robolectric.buildActivity(QZMUCDetail.class,
				new Intent(boxiao, QZMUCDetail.class).putExtra("mucRoomId", "qz-c1")).setup().get();
		final GridView grid = (GridView) detail.findViewById(R.id.membersLv);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
			}
		});
		// the owner's tile, then the invite tile
		grid.performItemClick(null, 1, 1);
		final InviteQzMemberToQzMuc invite = Robolectric.buildActivity(InviteQzMemberToQzMuc.class,
				TestApp.nextStarted(detail, InviteQzMemberToQzMuc.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) invite.findViewById(R.id.choosedOtherGv)).getAdapter() != null;
			}
		});
		assertEquals(1, ((ListView) invite.findViewById(R.id.choosedTeacherGv)).getAdapter().getCount());
		assertEquals(2, ((ListView) invite.findViewById(R.id.choosedOtherGv)).getAdapter().getCount());
		assertEquals(invite.getString(R.string.choosedOther) + "(2)",
				((TextView) invite.findViewById(R.id.otherCntTv)).getText().toString());
	}
}
