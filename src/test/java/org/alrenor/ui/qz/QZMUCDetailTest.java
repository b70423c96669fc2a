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

import java.util.HashSet;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.ui.BoXiao;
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
}
