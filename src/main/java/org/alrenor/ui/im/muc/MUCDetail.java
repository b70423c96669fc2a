/*
 * Shows a group chat room's member grid and its settings, and reacts to membership and room
 * events. onCreate registers this activity with the conference-info, increment-data and XMPP
 * member-removal listeners, and onDestroy removes them. It then looks up the room from the
 * "mucRoomId" extra on the task executor, loads the owner and the members, and posts
 * LOAD_MEMBERS_MSG. The handler rebuilds the footer and the grid adapter on every such message, so
 * a change to members, isOwner or deleteMode only shows after that message is sent again. Grid
 * taps open member details, invite friends, toggle delete mode or kick a member, depending on
 * ownership and position; footer buttons quit or destroy the room, switch notifications and clear
 * history.
 */
package org.alrenor.ui.im.muc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.IMMucController;
import org.alrenor.controller.IncrementDataController;
import org.alrenor.controller.MucDetailController;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMucBean;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.notification.QzPushListener;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.listener.GetMucNameListener;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.im.roster.FriendDetail;
import org.alrenor.ui.im.roster.Friends;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.ui.view.BxGridView;
import org.alrenor.utils.LogUtils;
import org.alrenor.xmpp.XmppManager;
import org.alrenor.xmpp.iq.BxConferenceInfoPacketListener;
import org.alrenor.xmpp.muc.MucMemberRemovedListener;
import org.jivesoftware.smack.util.StringUtils;

public class MUCDetail extends BaseActivity implements
        AdapterView.OnItemClickListener, QzPushListener, GetMucNameListener,
        MucMemberRemovedListener {
    private IMMucRoomTable mucRoomTable;
    private BxGridView membersGrid;
    private View footerView;
    private Button quitButton;
    private Button notifyButton;
    private String TAG = "MUCDetail";
    /**
     * Set by loadOwner. When true, the grid gets extra cells and members can be kicked.
     */
    private boolean isOwner;
    /**
     * True while the owner is in kick mode. It changes what tapping a member does and is passed to
     * MucMemberAdapter on each rebuild.
     */
    private boolean deleteMode;
    private MucMemberAdapter memberAdapter;
    private final int LOAD_MEMBERS_MSG = 1;
    private final int INVITE_REQUEST_CODE = 3;
    /**
     * The owner first (when loaded), then the sorted other members. Grid positions index into this
     * list.
     */
    private List<IMFriendBean> members;
    /**
     * Members without the owner. It is passed to quitOrDestroyMuc and picks the quit button
     * wording.
     */
    private List<IMFriendBean> otherMembers;
    private IMMUCBean mucBean;
    private XmppManager xmppManager;
    private IncrementDataController incrementDataController;
    private BxIMManager imManager;
    private BxApplication application;
    private IMFriendBean owner = null;
    private BxConferenceInfoPacketListener conferenceInfoListener;
    private MucDetailController mucDetailController;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conferenceInfoListener = BxConferenceInfoPacketListener.getInstance();
        conferenceInfoListener.addListener(this);

        application = BxApplication.getInstance();
        incrementDataController = application.getSingletonManager().incrementDataController;
        incrementDataController.addListener(this);

        setContentView(R.layout.mucdetail);
        xmppManager = XmppManager.getInstance((Context) this);
        xmppManager.addMucMemberRemovedListener((MucMemberRemovedListener) this);
        imManager = BxIMManager.getInstance();
        mucRoomTable = application.getSingletonManager().mucRoomTable;
        mucDetailController = new MucDetailController(this);

        initViews();

        // Room lookup and member resolution run off the UI thread, and the UI is touched only
        // through the handler. The isFinishing check skips the work if the activity closed before
        // the task ran.
        application.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                mucBean = imManager.getMucBean(getIntent().getStringExtra("mucRoomId"));
                if (mucBean == null) {
                    finish();
                    return;
                }
                loadOwner();
                loadMembers();
            }
        });

    }

    private void initViews() {
        membersGrid = (BxGridView) findViewById(R.id.membersLv);
        membersGrid.setOnItemClickListener(MUCDetail.this);
        progressBar = (ProgressBar) findViewById(R.id.bar);
    }

    /**
     * Called from the handler on every member reload, so the quit button text and visibility
     * follow the current membership.
     */
    private void initFooter() {
        footerView = findViewById(R.id.footer);
                TextView roomName = (TextView) footerView.findViewById(R.id.roomName);
                roomName.setText(mucBean.getName());
                quitButton = (Button) footerView.findViewById(R.id.quit);
                // The quit button is visible only for rooms that are both public and voice rooms.
                // Non-owners keep the layout's text; owners see destroy wording. Example: an owner
                // alone in the room has members.size() == 1 and sees destroyQzMuc.
                if (mucBean.isPublicRoom()) {
                    if (isOwner) {
                        if (otherMembers.isEmpty() || members.size() == 1) {
                            quitButton.setText(R.string.destroyQzMuc);
                        } else {
                            quitButton.setText(R.string.destroyMuc);
                        }
                    }
                    quitButton.setVisibility(View.VISIBLE);
                } else {
                    quitButton.setVisibility(View.GONE);
                }

                if (!mucBean.isVoice()) {
                    quitButton.setVisibility(View.GONE);
                }

        notifyButton = (Button) footerView
                .findViewById(R.id.notifyBtn);
            updateNotifyButton();
    }

    /**
     * The switch background mirrors mucBean's notify flag, so call this after every change to the
     * flag.
     */
    private void updateNotifyButton() {
        if (mucBean.isMsgNotifiy()) {
            notifyButton.setBackgroundResource(R.drawable.switch_on);
        } else {
            notifyButton.setBackgroundResource(R.drawable.switch_off);
        }
    }

    /**
     * Runs on the task executor and ends by posting LOAD_MEMBERS_MSG to draw the grid. Beans that
     * do not resolve to a friend are skipped. The owner is removed from otherMembers so it is not
     * listed twice when its JID is also in the member set; this depends on IMFriendBean equality.
     * Example: owner A with JIDs {A, B, C} gives members = [A] followed by B and C in
     * IMFriendBean's sort order.
     */
    private void loadMembers() {
        members = new ArrayList<IMFriendBean>();
        if (owner != null)
            members.add(owner);
        otherMembers = new ArrayList<IMFriendBean>();
        Set<String> memberJids = mucBean.getMemberJids();
        if (memberJids != null) {
            for (String memberJid : memberJids) {
                IMFriendBean member = imManager.getFriendBean(memberJid);
                if (member != null) {
                    otherMembers.add(member);
                }
            }
        }
        otherMembers.remove(owner);
        Collections.sort(otherMembers);
        members.addAll(otherMembers);
        handler.sendEmptyMessage(LOAD_MEMBERS_MSG);
    }

    /**
     * Must run before loadMembers, which reads owner. An owner-side user's bean is built from the
     * signed-in user's own profile rather than looked up among friends. Any exception is only
     * logged and leaves owner null, so the grid then starts with the other members.
     */
    private void loadOwner() {

        try {
            isOwner = imManager.isOwner(mucBean);
            if (isOwner) {
                IMFriendBean me = new IMFriendBean();
                me.setUserId(mucBean.getOwnerId());
                me.setAvatarUrl(getUserInfo().getData().getBxc_user().getAvatarUrl());
                me.setName(getUserInfo().getData().getBxc_user().getName());
                owner = me;
            } else {
                owner = imManager.getFriendBean(mucBean.getOwnerId());
            }
        } catch (Exception e) {
            LogUtils.debug(TAG, Log.getStackTraceString(e));
        }
    }

    public void onClick(View v) {

        switch (v.getId()) {
            // After confirmation the quit or destroy request runs on the task executor. The
            // controller receives the shown progress dialog along with otherMembers.
            case R.id.quit:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warn);
                builder.setMessage(getString(R.string.quitRoomWarn));
                builder.setPositiveButton(getString(R.string.sure),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                final BXProgressDialog bxDialog = createProgressBar(MUCDetail.this, getString(R.string.quiting));
                                bxDialog.show();
                                application.runOnTaskExecutor(new Runnable() {
                                    @Override
                                    public void run() {
                                        new IMMucController().quitOrDestroyMuc(MUCDetail.this, bxDialog, mucBean, otherMembers);
                                    }
                                });

                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.create().show();

                break;
            case R.id.back:
                finishActivity();
                break;
            case R.id.notifyBtn:
                // The flag flips and the switch redraws at once; only the database write runs in
                // the background.
                mucBean.setMsgNotifiy(!mucBean.isMsgNotifiy());
                updateNotifyButton();
                application.runOnTaskExecutor(new Runnable() {
                    @Override
                    public void run() {
                        mucRoomTable.updateNotify(mucBean);
                    }
                });

                break;
            // Clearing the room's chat history follows the same confirm, progress dialog and
            // background pattern as quitting.
            case R.id.cleanMsgs:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle(R.string.warn);
                builder1.setMessage(getString(R.string.cleanRoomChatWarn));
                builder1.setPositiveButton(getString(R.string.sure),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                final BXProgressDialog bxDialog = createProgressBar(MUCDetail.this,
                                        getString(R.string.deleting));
                                bxDialog.show();
                                application.runOnTaskExecutor(new Runnable() {
                                    @Override
                                    public void run() {
                                        new IMMucController().clearMucHistory(MUCDetail.this, bxDialog, mucBean);
                                    }
                                });
                            }
                        });
                builder1.setNegativeButton(getString(R.string.cancel), null);
                builder1.create().show();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the friend list in invite mode for this room. Its result comes back to
     * onActivityResult under INVITE_REQUEST_CODE.
     */
    private void openInviteFriends() {
        Intent intent = new Intent(MUCDetail.this,
                Friends.class);
        intent.putExtra("inviteFriends", true);
        intent.putExtra("mucBean", mucBean);
        startActivityForResult(intent, INVITE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the invite screen answers with result code 1, its data is passed on to this
        // screen's caller with INVITE_REQUEST_CODE as the result code, and this screen closes.
        if (INVITE_REQUEST_CODE == requestCode && 1 == resultCode) {
            LogUtils.verbose(TAG, "邀请 result");
            setResult(INVITE_REQUEST_CODE, data);
            finish();
        }
    }

    /**
     * The handler is created with the activity on the main thread, so messages posted from
     * background tasks and listener callbacks are handled on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_MEMBERS_MSG:
                    initFooter();
                    memberAdapter = new MucMemberAdapter(members,
                            MUCDetail.this, isOwner, deleteMode);
                    membersGrid.setAdapter(memberAdapter);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }

    };

    /**
     * Kicks the member at the given position in the background. On success the member is dropped
     * from members, otherMembers and the room bean, and the grid is rebuilt; on failure a toast is
     * shown. The bean is captured before the task starts, so the member that is removed is the one
     * that was tapped.
     */
    private void banMember(int position) {

        final IMFriendBean friendBean = members.get(position);
        final BXProgressDialog dialog = createProgressBar(this, String.format(getString(R.string.banningUser), friendBean.getName()));
        dialog.show();
        application.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                boolean result = mucDetailController.kickMember(mucBean, friendBean);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        if (result) {
                            members.remove(friendBean);
                            otherMembers.remove(friendBean);
                            mucBean.removeMember(friendBean.getUserId());
                            handler.sendEmptyMessage(LOAD_MEMBERS_MSG);
                        } else {
                            showToast(R.string.banningUserFail);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Sends the member bean at this position to the friend detail screen with addFriend set.
     */
    private void openFriendDetail(int position) {
        Intent intent = new Intent(MUCDetail.this, FriendDetail.class);
        intent.putExtra("friend", members.get(position));
        intent.putExtra("addFriend", true);
        startActivity(intent);
    }

    /**
     * Removes this activity from the same three listener sources it joined in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        xmppManager.removeMucMemberRemovedListener(this);
        conferenceInfoListener.removeListener(this);
        if (incrementDataController != null) {
            incrementDataController.removeListener(this);
        }
    }

    /**
     * Events for other rooms are ignored. When the removed JID equals the user-name part of this
     * connection's own JID, the controller handles being kicked. Otherwise the member is removed
     * by comparing against a bean built from the JID, which relies on IMFriendBean equality, and
     * then the grid reloads.
     */
    @Override
    public void onMemberLeft(String roomJid, String kickedJid) {
        if (mucBean != null && roomJid.equals(mucBean.getId())) {
            if (kickedJid.equals(StringUtils.parseName(xmppManager
                    .getConnection().getUser()))) {
                mucDetailController.handleKicked();
            } else {
                members.remove(new IMFriendBean(kickedJid));
                handler.sendEmptyMessage(LOAD_MEMBERS_MSG);
            }
        }
    }

    @Override
    public void onRoomDismissed(String roomJid) {
        // A dismissal of this room closes the screen with RESULT_OK.
        if (mucBean != null && roomJid.equals(mucBean.getId())) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onMemberKicked(String roomJid, String leftJid) {
        // Removes the departed member by IMFriendBean equality and rebuilds the grid.
        if (mucBean != null && roomJid.equals(mucBean.getId())) {
            members.remove(new IMFriendBean(leftJid));
            handler.sendEmptyMessage(LOAD_MEMBERS_MSG);
        }
    }

    /**
     * Positions past the member list are extra cells supplied by MucMemberAdapter. For an owner,
     * members.size() is the invite cell and members.size()+1 is the delete-mode cell; for others,
     * members.size() is the invite cell. Example: an owner with 3 members taps 3 to invite and 4
     * to enter delete mode.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isOwner) {
            if (deleteMode) {
                // Position 0 holds the owner when one was loaded, so it is excluded from kicking.
                if (position == 0) {
                    return;
                }
                if (position < members.size()) {
                    banMember(position);
                } else {
                    deleteMode = false;
                    handler.sendEmptyMessage(LOAD_MEMBERS_MSG);
                }
            } else {
                if (position < members.size()) {
                    openFriendDetail(position);
                } else if (position == members.size()) {
                    openInviteFriends();
                } else if (position == members.size() + 1) {
                    deleteMode = true;
                    handler.sendEmptyMessage(LOAD_MEMBERS_MSG);
                }
            }
        } else {
            if (position == members.size()) {
                openInviteFriends();
            } else {
                openFriendDetail(position);
            }
        }
    }

    @Override
    public void onMucNameGot(String roomId, final String roomName) {
        if (mucBean == null)
            return;
        // Only public rooms take the new name. The footer text changes on the UI thread, and only
        // once initFooter has run.
        if (mucBean.getId().equals(roomId)) {
            if (mucBean != null && mucBean.isPublicRoom()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mucBean.setName(roomName);
                        if (footerView == null) {
                            return;
                        }
                        TextView roomName = (TextView) footerView.findViewById(R.id.roomName);
                        roomName.setText(mucBean.getName());
                    }
                });
            }
        }
    }

    @Override
    public void onNoticeDetail(String circleId, QzNoticeBean notice) {

    }

    @Override
    public void onQzAdded() {

    }

    /**
     * Closes this screen when the removed circle lists a group whose id matches this room.
     */
    @Override
    public void onQzRemoved(String circleId) {
        QZBean qz = QzManager.getInstance().getQzById(circleId);
        if (qz == null) {
            return ;
        }

        List<QzMucBean> mucs = qz.getGroups();
        if (mucs == null) {
            return ;
        }
        for (QzMucBean muc : mucs) {
            if (mucBean != null && mucBean.getId().equals(muc.getGroupId())) {
                finish();
                break;
            }
        }
    }

    @Override
    public void onHomework(String circleId) {

    }

    @Override
    public void onJoinRequest(String circleId) {

    }

    @Override
    public void onSchoolModulesChanged() {

    }

}
