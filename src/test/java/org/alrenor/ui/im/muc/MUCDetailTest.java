package org.alrenor.ui.im.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.im.model.IMMUCBean;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The group detail screen of a group the teacher (u10001) made with u10002 and u10003. */
@RunWith(RobolectricTestRunner.class)
public class MUCDetailTest {

	private XMPPConnection peer2;
	private String roomId;

	@After
	public void tearDown() {
		if (peer2 != null) {
			peer2.disconnect();
		}
		Im.offline();
	}

	private MUCDetail openDetail() {
		Intent open = MucActivityTest.createGroup("detail " + System.nanoTime() % 1000);
		roomId = open.getStringExtra("mucBeanId");
		final MucActivity muc = Robolectric.buildActivity(MucActivity.class, open).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return muc.findViewById(R.id.detail).isEnabled() && BxApplication.getInstance().userInfo != null
						&& org.alrenor.ui.im.BxIMManager.getInstance().getMucBean(roomId) != null;
			}
		});
		muc.findViewById(R.id.detail).performClick();
		Intent next;
		while ((next = shadowOf(muc).getNextStartedActivity()).getComponent() == null) {
			// the permission requests the group screen makes first
		}
		final MUCDetail detail = Robolectric.buildActivity(MUCDetail.class, next).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.findViewById(R.id.quit).getVisibility() == View.VISIBLE;
			}
		});
		return detail;
	}

	private static IMMUCBean stored(String roomId) {
		return BxApplication.getInstance().getSingletonManager().mucRoomTable.getRoom(roomId);
	}

	@Test
	public void notificationSwitchIsStored() {
		MUCDetail detail = openDetail();
		final boolean before = stored(roomId).isMsgNotifiy();
		detail.findViewById(R.id.notifyBtn).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return stored(roomId).isMsgNotifiy() != before;
			}
		});
	}

	@Test
	public void clearingTheHistoryDeletesTheGroupsMessages() {
		final MUCDetail detail = openDetail();
		TestApp.waitFor(new Callable<Boolean>() { // the invitation tip the new group starts with
			@Override
			public Boolean call() {
				return !BxApplication.getInstance().getSingletonManager().mucMessageTable.loadMessagePage(0, 10, roomId)
						.isEmpty();
			}
		});
		detail.findViewById(R.id.cleanMsgs).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		assertTrue(BxApplication.getInstance().getSingletonManager().mucMessageTable.loadMessagePage(0, 10, roomId)
				.isEmpty());
	}

	@Test
	public void ownerQuittingHandsTheGroupOverToAChosenMember() throws Exception {
		peer2 = Im.peer("u10002", "im10002pw");
		final MUCDetail detail = openDetail();
		detail.findViewById(R.id.quit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && d.getListView() != null && d.getListView().getAdapter() != null
						&& d.getListView().getAdapter().getCount() == 2;
			}
		});
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		int pick = "李雷家长".equals(chooser.getListView().getAdapter().getItem(0).toString()) ? 0 : 1;
		shadowOf(chooser).clickOnItem(pick);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		assertEquals(null, stored(roomId));
		IQ owners = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='http://jabber.org/protocol/muc#admin'><item affiliation='owner'/></query>";
			}
		};
		owners.setTo(roomId + "@conference.im.example");
		PacketCollector answer = peer2.createPacketCollector(new PacketIDFilter(owners.getPacketID()));
		peer2.sendPacket(owners);
		String xml = answer.nextResult(10000).toXML();
		assertTrue(xml, xml.contains("u10002" + Im.D) && !xml.contains("u10001" + Im.D));
	}
}
