/*
 * Lists the public voice rooms stored in the local room table and opens the chat screen for a
 * tapped room. Rooms are reloaded on a background task each time the activity resumes and whenever
 * a room name arrives; then the list or the empty view is shown on the UI thread. Room dismissals,
 * and the current user's own removal from a room, delete that room from the shown list. Listeners
 * added in onCreate are removed in onDestroy.
 */
package org.alrenor.ui.im.muc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.im.listener.GetMucNameListener;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.xmpp.XmppManager;
import org.alrenor.xmpp.iq.BxConferenceInfoPacketListener;
import org.alrenor.xmpp.muc.MucMemberRemovedListener;
import org.jivesoftware.smack.util.StringUtils;

public class MUCList extends BaseActivity implements AdapterView.OnItemClickListener,
        GetMucNameListener, MucMemberRemovedListener {
    private ListView listView;
    private MUCAdapter adapter;
    private List<IMMUCBean> rooms;
    private TextView emptyView;
    private XmppManager xmppManager;
    private BxConferenceInfoPacketListener conferenceInfoListener;
    private BxApplication application;
    private IMMucRoomTable mucRoomTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conferenceInfoListener = BxConferenceInfoPacketListener.getInstance();
        conferenceInfoListener.addListener(this);
        application = BxApplication.getInstance();
        mucRoomTable = application.getSingletonManager().mucRoomTable;
        setContentView(R.layout.muc_list);
        xmppManager = XmppManager.getInstance((Context) this);
        xmppManager.addMucMemberRemovedListener((MucMemberRemovedListener) this);
        initViews();
    }

    /**
     * Each load replaces rooms with a fresh sorted list and a new adapter. If no rooms come back,
     * the list is hidden and the empty view is shown.
     */
    private void loadRooms() {
        application.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                rooms = mucRoomTable.getPublicVoiceRooms();
                if (rooms.size() > 0) {
                    Collections.sort(rooms);
                    adapter = new MUCAdapter(rooms, MUCList.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            listView.setAdapter(adapter);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up rooms joined or left while another screen was in
        // front.
        loadRooms();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.muc_lv);
        listView.setOnItemClickListener(this);
        emptyView = (TextView) findViewById(R.id.emptyView);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes rooms directly because the adapter shows that same list. The chat
        // screen receives only the room id, under "mucBeanId".
        IMMUCBean room = rooms.get(position);
        Intent intent = new Intent(MUCList.this, MucActivity.class);
        intent.putExtra("mucBeanId", room.getId());
        startActivity(intent);
    }

    /**
     * Only the current user's own removal matters here, matched against the user-name part of the
     * connection's JID. The room is removed through a bean that holds just the room id, which
     * relies on IMMUCBean equality. If nothing is left, the empty view is shown. Nothing happens
     * before the first adapter exists.
     */
    @Override
    public void onMemberLeft(String roomJid, String kickedJid) {
        if (kickedJid.equals(StringUtils.parseName(xmppManager.getConnection()
                .getUser()))) {
            final IMMUCBean mucBean = new IMMUCBean();
            mucBean.setId(roomJid);
            if (adapter != null)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rooms.remove(mucBean);
                        if (rooms.size() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        xmppManager.removeMucMemberRemovedListener(this);
        if (conferenceInfoListener != null) {
            conferenceInfoListener.removeListener(this);
        }
    }

    @Override
    public void onRoomDismissed(final String roomJid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null rooms list means no load has assigned rooms yet, so there is nothing to
                // update.
                if (rooms == null) {
                    return;
                }
                IMMUCBean room = new IMMUCBean(roomJid);
                rooms.remove(room);
                if (rooms.size() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onMemberKicked(String roomJid, String leftJid) {

    }

    /**
     * Any name update reloads and re-sorts the whole list, so renamed rooms show their new names.
     */
    @Override
    public void onMucNameGot(String roomId, String roomName) {
        loadRooms();
    }

}
