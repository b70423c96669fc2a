/*
 * Lets the user pick one member of a group chat room and hands that member back to the calling
 * screen. onCreate looks up the room named by the "mucRoomId" extra on a background runnable. It
 * builds a list of the owner followed by every member JID resolved to a friend bean, sorts it, and
 * then moves to the UI thread to fill the list view through ChooseMucMemberToReplyAdapter. Tapping
 * a row returns the chosen bean under the "IMFriendBean" extra with RESULT_OK and finishes.
 */
package org.alrenor.ui.im.muc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;

public class ChooseMucMemberToReply extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_muc_member_to_reply);
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                BxIMManager mBxIMManager = BxIMManager.getInstance();
                IMMUCBean mucBean = mBxIMManager.getMucBean(getIntent().getStringExtra("mucRoomId"));
                // An unknown room id closes the screen before any result is set, so the caller
                // gets Android's default cancelled result.
                if (mucBean == null) {
                    finish();
                    return;
                }

                final List<IMFriendBean> realMembers = new ArrayList<IMFriendBean>();
                Set<String> memberJids = mucBean.getMemberJids();
                // A room with no member set never gets an adapter, so the list stays empty until
                // the user backs out.
                if (memberJids != null) {
                    IMFriendBean owner = mBxIMManager.getFriendBean(mucBean.getOwnerId());
                    realMembers.add(owner);
                    for (String memberJid : memberJids) {
                        IMFriendBean member = mBxIMManager.getFriendBean(memberJid);
                        realMembers.add(member);
                    }
                    // Sorting uses IMFriendBean's own ordering, so the owner is not kept at the
                    // top.
                    Collections.sort(realMembers);

                    // View lookups and adapter setup must happen on the UI thread. realMembers is
                    // final so the click listener can index it later.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ListView lv = (ListView) findViewById(R.id.listView);
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent intent = new Intent();
                                    // Row positions match realMembers indexes because the adapter
                                    // renders this same list. The Serializable cast lets the bean
                                    // travel in the Intent extras.
                                    intent.putExtra("IMFriendBean", (Serializable) realMembers.get(position));
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                            ChooseMucMemberToReplyAdapter adapter = new ChooseMucMemberToReplyAdapter(realMembers, ChooseMucMemberToReply.this);
                            lv.setAdapter(adapter);
                        }
                    });
                }
            }
        });
    }

    /**
     * Only the back view is handled, and it closes the screen without setting a result.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
