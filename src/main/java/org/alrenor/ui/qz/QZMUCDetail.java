/*
 * Shows a group chat room's members in a grid with a settings footer, and lets the room owner
 * invite, kick and destroy. onCreate registers with XmppManager for member-removed events. On the
 * task executor it then looks up the room from the "mucRoomId" extra, works out ownership and
 * builds the member lists, and the main-thread handler draws the footer and grid. members holds
 * the owner entry at index 0 followed by the sorted other members, and grid positions index
 * straight into it, with two extra owner tiles after it. Listener callbacks and kick results edit
 * the lists and post MSG_REFRESH, which rebuilds the adapter.
 */
package org.alrenor.ui.qz;

import android.app.AlertDialog;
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
import org.alrenor.controller.QzMucDetailController;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.im.roster.FriendDetail;
import org.alrenor.ui.view.BxGridView;
import org.alrenor.utils.LogUtils;
import org.alrenor.xmpp.XmppManager;
import org.alrenor.xmpp.muc.MucMemberRemovedListener;
import org.jivesoftware.smack.util.StringUtils;

public class QZMUCDetail extends BaseActivity implements AdapterView.OnItemClickListener, MucMemberRemovedListener {

    /**
     * Room being shown, null until the background lookup in onCreate finishes; onMemberLeft and
     * onMemberKicked check it before use.
     */
    private IMMUCBean mucBean;
    private IMMucRoomTable roomTable;
    private BxApplication app;

    private Button quitButton;

    private BxGridView membersView;
    /**
     * Grid data with the owner entry at index 0, then otherMembers. Grid positions are indexes
     * into it, which is why position 0 is never offered for kicking.
     */
    private List<IMFriendBean> members = new ArrayList<IMFriendBean>();
    /**
     * Room members other than the owner, sorted. initFooter shows the quit button to the owner
     * only while this is empty.
     */
    private List<IMFriendBean> otherMembers = new ArrayList<IMFriendBean>();

    private BxIMManager imManager;
    private QzMucDetailController controller;
    private QZMucMemberAdapter memberAdapter;
    private ProgressBar progressBar;

    private final int MSG_REFRESH = 1;
    private final int REQUEST_INVITE = 3;

    /**
     * True while the owner's grid shows delete icons; a tap on a member then kicks it instead of
     * opening its detail.
     */
    private boolean inDeleteMode;
    private XmppManager xmppManager;
    private boolean isOwner;
    /**
     * Entry for the room owner. It is built from the signed-in user's info when that user owns the
     * room, and is otherwise the owner's friend bean, which may be null.
     */
    private IMFriendBean selfBean = null;

    //foot
    private View footerView;
    private Button notifyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = BxApplication.getInstance();
        setContentView(R.layout.qz_mucdetail);

        // Registered before the room is known; events that arrive earlier reach onMemberLeft and
        // onMemberKicked while mucBean is null and are skipped. onDestroy removes the
        // registration.
        xmppManager = XmppManager.getInstance(this);
        xmppManager.addMucMemberRemovedListener(this);
        imManager = BxIMManager.getInstance();
        roomTable = app.getSingletonManager().mucRoomTable;
        controller = new QzMucDetailController(this);

        findViews();

        // The lookup and list building run off the main thread, and the handler posts the drawing
        // back. The isFinishing check skips the work if the activity closed before the task
        // started.
        app.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                mucBean = imManager.getMucBean(getIntent().getStringExtra("mucRoomId"));
                if (mucBean == null) {
                    finish();
                    return;
                }
                // Ownership must be known first, because loadMembers puts selfBean at the head of
                // members.
                loadOwnership();
                loadMembers();
            }
        });
    }

    private void findViews() {
        membersView = (BxGridView) findViewById(R.id.membersLv);
        membersView.setOnItemClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.bar);
        quitButton = (Button) findViewById(R.id.quit);
    }

    /**
     * Re-run on every refresh, so the quit button tracks the member count: an owner whose last
     * other member is kicked sees it appear. It reads mucBean and isOwner, which are set before
     * any refresh is posted.
     */
    private void initFooter() {
        footerView = findViewById(R.id.footer);

        TextView roomName = (TextView) footerView.findViewById(R.id.roomName);
        roomName.setText(mucBean.getName());
        notifyButton = (Button) footerView.findViewById(R.id.notifyBtn);
        updateNotifyButton();
        if (isOwner) {
            if (otherMembers != null && otherMembers.size() == 0)
                quitButton.setVisibility(View.VISIBLE);
            else
                quitButton.setVisibility(View.GONE);
        } else
            quitButton.setVisibility(View.GONE);
    }

    private void updateNotifyButton() {
        if (mucBean.isMsgNotifiy())
            notifyButton.setBackgroundResource(R.drawable.switch_on);
        else
            notifyButton.setBackgroundResource(R.drawable.switch_off);
    }

    /**
     * Runs on the task executor and ends by posting MSG_REFRESH. The owner entry goes first. Jids
     * with no friend bean are skipped, and an entry equal to the owner's is dropped from
     * otherMembers before they are sorted and appended.
     */
    private void loadMembers() {
        if (selfBean != null)
            members.add(selfBean);

        Set<String> memberJids = mucBean.getMemberJids();
        if (memberJids != null) {
            for (String memberJid : memberJids) {
                IMFriendBean member = imManager.getFriendBean(memberJid);
                if (member != null)
                    otherMembers.add(member);
            }
        }
        if (selfBean != null)
            otherMembers.remove(selfBean);
        if (!otherMembers.isEmpty())
            Collections.sort(otherMembers);
        members.addAll(otherMembers);
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * An exception is only logged, and fields set before it keep their values, so isOwner can be
     * true while selfBean stays null.
     */
    private void loadOwnership() {
        try {
            isOwner = imManager.isOwner(mucBean);
            if (isOwner) {
                IMFriendBean me = new IMFriendBean();
                me.setUserId(mucBean.getOwnerId());
                me.setAvatarUrl(getUserInfo().getData().getBxc_user().getAvatarUrl());
                me.setName(getUserInfo().getData().getBxc_user().getName());
                selfBean = me;
            } else {
                selfBean = imManager.getFriendBean(mucBean.getOwnerId());
            }
        } catch (Exception ex) {
            LogUtils.debug(getClass().getName(), Log.getStackTraceString(ex));
        }
    }

    /**
     * Click handler for the quit, back, notify and clean-messages views. Destroying the room and
     * clearing history run on the task executor only after the user confirms, and the shown
     * progress dialog is handed to the controller.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quit:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warn);
                builder.setMessage(getString(R.string.destroyQzRoomWarn));
                builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        final BXProgressDialog bxDialog = createProgressBar(QZMUCDetail.this, getString(R.string.destorying));
                        bxDialog.show();
                        app.runOnTaskExecutor(new Runnable() {
                            @Override
                            public void run() {
                                controller.destroyRoom(app.getSingletonManager().mucRoomTable, QZMUCDetail.this, bxDialog, mucBean);
                            }
                        });
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.create().show();
                break;
            case R.id.back:
                goBack();
                break;
            case R.id.notifyBtn:
                // The flag flips in memory and on screen at once; the database write follows on
                // the task executor.
                mucBean.setMsgNotifiy(!mucBean.isMsgNotifiy());
                updateNotifyButton();
                app.runOnTaskExecutor(new Runnable() {
                    @Override
                    public void run() {
                        roomTable.updateNotify(mucBean);
                    }
                });
                break;
            case R.id.cleanMsgs: {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(R.string.warn);
                dlg.setMessage(getString(R.string.cleanRoomChatWarn));
                dlg.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                        final BXProgressDialog bxDialog = createProgressBar(QZMUCDetail.this, getString(R.string.deleting));
                        bxDialog.show();
                        app.runOnTaskExecutor(new Runnable() {
                            @Override
                            public void run() {
                                new IMMucController().clearMucHistory(QZMUCDetail.this, bxDialog, mucBean);
                            }
                        });
                    }
                });
                dlg.setNegativeButton(getString(R.string.cancel), null);
                dlg.create().show();
                break;
            }
        }
    }

    /**
     * Reached from the add tile that the owner's grid shows at position members.size().
     */
    private void inviteMember() {
        Intent intent = new Intent(this, InviteQzMemberToQzMuc.class);
        intent.putExtra("mucBean", mucBean);
        startActivityForResult(intent, REQUEST_INVITE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_INVITE:
                // On result 1 the returned data is passed up with result 3 and this screen closes
                // instead of reloading.
                if (1 == resultCode) {
                    LogUtils.verbose(getClass().getName(), "邀请 result");
                    setResult(3, data);
                    finish();
                }
                break;
        }
    }

    /**
     * Runs the kick on the task executor. Only on success is the member dropped from mucBean and
     * then, on the UI thread, from both lists before a refresh. A failure leaves everything as it
     * was and shows a toast.
     */
    private void banMember(final int position) {
        final IMFriendBean friendBean = members.get(position);
        final BXProgressDialog dialog = createProgressBar(this, String.format(getString(R.string.banningUser), friendBean.getName()));
        dialog.show();
        app.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                final boolean result = controller.kickMember(mucBean, friendBean);
                if (result) {
                    mucBean.removeMember(friendBean.getUserId());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        if (result) {
                            members.remove(friendBean);
                            otherMembers.remove(friendBean);
                            handler.sendEmptyMessage(MSG_REFRESH);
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
        goBack();
    }

    private void goBack() {
        finish();
    }

    private void openMemberDetail(int position) {
        Intent intent = new Intent(this, FriendDetail.class);
        // For non-owners every grid position is a member, because their adapter adds no tiles.
        intent.putExtra("friend", members.get(position));
        intent.putExtra("addFriend", true);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        xmppManager.removeMucMemberRemovedListener(this);
    }

    @Override
    public void onMemberLeft(final String roomJid, final String kickedJid) {
        if (mucBean != null && roomJid.equals(mucBean.getId())) {
            if (kickedJid.equals(StringUtils.parseName(xmppManager.getConnection().getUser())))
                controller.onKicked();
            else {
                members.remove(new IMFriendBean(kickedJid));
                handler.sendEmptyMessage(MSG_REFRESH);
            }
        }
    }

    @Override
    public void onRoomDismissed(final String roomJid) {
        if (roomJid.equals(mucBean.getId())) {
            // A dismissed room closes this screen with result -1, the value of RESULT_OK.
            setResult(-1);
            finish();
        }
    }

    @Override
    public void onMemberKicked(final String roomJid, final String leftJid) {
        if (mucBean != null && roomJid.equals(mucBean.getId())) {
            members.remove(new IMFriendBean(leftJid));
            handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isOwner) {
            if (inDeleteMode) {
                if (position != 0) {
                    if (position < members.size())
                        banMember(position);
                    else {
                        inDeleteMode = false;
                        handler.sendEmptyMessage(MSG_REFRESH);
                    }
                }
            } else {
                if (position < members.size())
                    openMemberDetail(position);
                else if (position == members.size())
                    inviteMember();
                else if (position == members.size() + 1) {
                    inDeleteMode = true;
                    handler.sendEmptyMessage(MSG_REFRESH);
                }
            }
        } else {
            openMemberDetail(position);
        }
    }

    /**
     * Created with the activity on the main thread, so messages sent from the task executor are
     * handled there. Each refresh builds a new adapter carrying the current isOwner and
     * inDeleteMode.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH:
                    initFooter();
                    memberAdapter = new QZMucMemberAdapter(members, QZMUCDetail.this, isOwner, inDeleteMode);
                    membersView.setAdapter(memberAdapter);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };
}
