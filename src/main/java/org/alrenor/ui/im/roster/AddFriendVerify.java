/*
 * Sends one friend request, with a verification message typed by the user, to the user passed in
 * the ids extra. The message box starts with a formatted tip holding the current user's name. The
 * send runs on the background executor, and only a success sets RESULT_OK and closes the screen.
 */
package org.alrenor.ui.im.roster;

import org.alrenor.Constants;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.xmpp.XmppBuddies;

public class AddFriendVerify extends BaseActivity implements View.OnClickListener{
	
	private EditText input;
	private String ids;
	private XmppBuddies buddies;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buddies = XmppBuddies.getInstance(this);
		setContentView(R.layout.add_friend_verify);
		ids = getIntent().getStringExtra("ids");
		TextView title = (TextView)findViewById(R.id.left_title);
		title.setText(R.string.friendVerify);
		TextView ok = (TextView)findViewById(R.id.right_cancel);
		ok.setText(R.string.finish);
		ok.setVisibility(View.VISIBLE);
		ok.setOnClickListener(this);
		input = (EditText)findViewById(R.id.et);
		String name = getUserInfo().getData().getBxc_user().getName();
		input.setText(String.format(getString(R.string.addFriendVerifyTip), name));
		// Selects from the third character to the end, so typing replaces all but the first two
		// characters of the tip.
		input.setSelection(2 , input.getText().length());
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.goback) {
			finish();
		}else if(v.getId() == R.id.right_cancel) {
			BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
				@Override
				public void run() {
					// ids is used as the user part of the JID userId@xmppDomain.
					String jid = ids + "@" + Constants.IM.xmppDomain;
					final boolean result = buddies.requestSubscriptionWithMessage(jid , input.getText().toString());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(result) {
								showToast(R.string.hasSentAddFriendRequest);
								setResult(RESULT_OK);
								finish();
							}else {
								// On failure the screen stays open so the message can be sent
								// again.
								showToast(R.string.sendAddFriendRequestFail);
							}
						}
					});
				}
			});
		}
	}

}
