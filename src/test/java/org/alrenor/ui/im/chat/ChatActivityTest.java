package org.alrenor.ui.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.im.Im;
import org.alrenor.xmpp.receipt.ReceiptProvider;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One-to-one chat between the app's user (teacher u10001) and a second party (parent u10002). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	private XMPPConnection peer;

	@After
	public void tearDown() {
		if (peer != null) {
			peer.disconnect();
		}
		Im.offline();
	}

	@Test
	public void receivedMessageShowsInRecentListAndTheReplyGoesOutWithAReceiptRequest() throws Exception {
		Intent main = Im.online("13900000001", "teacher1");
		final BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, main).setup().get();
		boxiao.findViewById(R.id.tab2).performClick();
		peer = Im.peer("u10002", "im10002pw");
		PacketCollector inbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));

		Message hello = new Message("u10001" + Im.D, Message.Type.chat);
		hello.setBody("hello teacher");
		peer.sendPacket(hello);

		// the app answers with a receipt for the message id
		Message receipt = (Message) inbox.nextResult(TimeUnit.SECONDS.toMillis(10));
		assertNotNull(receipt);
		assertEquals(hello.getPacketID(),
				((org.alrenor.xmpp.receipt.Received) receipt.getExtension("received", ReceiptProvider.NAMESPACE)).getId());

		final ListView list = (ListView) boxiao.findViewById(R.id.chatHistoryList);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView badge = (TextView) boxiao.findViewById(R.id.tab2_badge);
				return list.getAdapter() != null && list.getAdapter().getCount() == 1
						&& badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
			}
		});

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = TestApp.nextStarted(boxiao, ChatActivity.class);
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chat.chat != null;
			}
		});
		((EditText) chat.findViewById(R.id.msgEt)).setText("hello parent");
		chat.findViewById(R.id.send).performClick();

		Message reply = (Message) inbox.nextResult(TimeUnit.SECONDS.toMillis(10));
		assertEquals("hello parent", reply.getBody());
		assertNotNull(reply.getExtension("request", ReceiptProvider.NAMESPACE));
		assertTrue(reply.getFrom().startsWith("u10001" + Im.D));
	}
}
