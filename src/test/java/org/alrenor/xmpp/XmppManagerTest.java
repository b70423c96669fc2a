package org.alrenor.xmpp;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.TestApp;
import org.alrenor.model.SysMsgBean;
import org.alrenor.ui.im.Im;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The XMPP connection of the logged-in user, and the backend's pushes over it. */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

	@After
	public void tearDown() {
		Im.offline();
	}

	@Test
	public void loginConnectsAndASystemMessagePushReachesTheTable() {
		Im.online("13900000001", "teacher1");
		XmppManager xmpp = XmppManager.getInstance(BxApplication.getInstance());
		assertEquals("u10001" + Im.D + "/android", xmpp.getConnection().getUser());

		final String msg = "push " + System.nanoTime();
		TestApp.stub("/stub/systemMessage?schoolId=100001&msg=" + msg.replace(" ", "%20"));
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (SysMsgBean b : BxApplication.getInstance().getSingletonManager().sysMsgListTable.getMsgList()) {
					if (msg.equals(b.getMsg())) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
