/*
 * Lets the user find people and send them XMPP friend (subscription) requests. A typed key is
 * searched on a background executor, as a mobile number when it validates as one and otherwise as
 * a phone-or-name match, and the result decides the next screen. A single match opens a user
 * detail screen, and several matches go through the ContactChooseHelper singleton to a selection
 * list. onActivityResult then sends the requests on the background executor, reports the outcome
 * on the UI thread and closes any progress dialog it opened. Other buttons lead to a
 * phone-contacts screen and to a role-dependent contact list.
 */
package org.alrenor.ui.im.roster;

import org.alrenor.Constants;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.BaseUserController;
import org.alrenor.controller.QzController;
import org.alrenor.model.BaseUser;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.baseuser.BaseUserDetail;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.qz.AddQzMemberBySearchFromLocaleList;
import org.alrenor.ui.school.contact.Contact4Parent2;
import org.alrenor.ui.school.contact.Contact4Teacher;
import org.alrenor.ui.school.contact.ContactChooseHelper;
import org.alrenor.utils.Utils;
import org.alrenor.xmpp.XmppBuddies;

public class AddFriend extends BaseActivity {

    private EditText searchInput;
    private BxApplication app;
    private int contactRequestCode = 1;
    /**
     * Request codes tell onActivityResult which screen returned: 2 for the single-match detail
     * screen, 3 for the multi-match list.
     */
    private final int singleUserRequestCode = 2;
    private final int multiUserRequestCode = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_addfriend);
        searchInput = (EditText) findViewById(R.id.af_et);
        app = BxApplication.getInstance();
    }

    /**
     * Click handler for the layout's buttons, matched by view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.af_search:
                search();
                break;
            case R.id.af_from_phone:
                Intent intent = new Intent(this, AddFriendFromContacts.class);
                startActivity(intent);
                break;
            case R.id.af_from_bx:
                // Role 2 opens Contact4Teacher and any other role opens Contact4Parent2; both
                // receive the requestFromIM flag set to true.
                int role = getUserInfo().getData().getBxc_user().getRole();
                if (role == 2) {
                    Intent intent2 = new Intent(this, Contact4Teacher.class);
                    intent2.putExtra("requestFromIM", true);
                    startActivityForResult(intent2, contactRequestCode);
                } else {
                    Intent intent2 = new Intent(this, Contact4Parent2.class);
                    intent2.putExtra("requestFromIM", true);
                    startActivityForResult(intent2, contactRequestCode);
                }
                break;
            default:
                break;
        }
    }

    private void search() {
        final String key = searchInput.getText().toString();
        // Only an empty string is rejected; a key made of spaces still runs a search.
        if (key.length() == 0) {
            showToast(R.string.phoneOrNameNotEmpty);
        } else {
            final BXProgressDialog dialog = createProgressBar(this, getString(R.string.searching));
            dialog.show();
            // Searching runs off the UI thread, and every step that touches the dialog or starts
            // an activity goes back through runOnUiThread.
            app.runOnTaskExecutor(new Runnable() {

                @Override
                public void run() {
                    List<BaseUser> localeContact;
                    // A valid mobile number is looked up directly; any other key goes through the
                    // phone-or-name index, and the ids found are then resolved to users.
                    final boolean isPhone = Utils.isValidMobile(key);
                    if (isPhone) {
                        List<BaseUser> tmp = QzController.searchUsersByPhone(AddFriend.this, key);
                        if (tmp != null && !tmp.isEmpty()) {
                            localeContact = tmp;
                        } else {
                            // A phone search with no match shows its toast through the
                            // application, queues the dialog cancel and returns early, so the
                            // result step below never runs.
                            app.showToast(R.string.noUserId);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                }
                            });
                            return;
                        }
                    } else {
                        Set<String> scUserIds = QzController.findContactIdsByPhoneOrName(key);
                        localeContact = BaseUserController.fetchBaseUsers(scUserIds);
                    }
                    // Copied into a final variable so the UI-thread runnable can capture it.
                    final List<BaseUser> list = localeContact;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog.cancel();
                            if (list != null && !list.isEmpty()) {
                                // Exactly one match goes to the detail screen, whose answer comes
                                // back under singleUserRequestCode.
                                if (1 == list.size()) {
                                    Intent intent = new Intent(AddFriend.this, BaseUserDetail.class);
                                    intent.putExtra("contact", (Serializable) list.get(0));
                                    startActivityForResult(intent, singleUserRequestCode);
                                } else if (list.size() > 1) {
                                    Intent intent = new Intent(AddFriend.this, AddQzMemberBySearchFromLocaleList.class);
                                    // The matches travel through the ContactChooseHelper singleton
                                    // rather than the intent; the multi-user branch of
                                    // onActivityResult reads the selection back from there.
                                    ContactChooseHelper.getInstance().setSelectedUsers(list);
                                    intent.putExtra("searchPhone", key);
                                    startActivityForResult(intent, multiUserRequestCode);
                                }
                            } else {
                                showToast(R.string.searchPhoneOrNameResultEmpty);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail screen returns its choice under the BaseContact extra, not the contact key
        // used to open it. A null data intent does nothing and opens no dialog.
        if (requestCode == singleUserRequestCode && RESULT_OK == resultCode) {
            if (data != null) {
                final BaseUser model = (BaseUser) data.getSerializableExtra("BaseContact");
                if (model != null) {
                    final BXProgressDialog dialog = createProgressBar(this,
                            getString(R.string.sendingAddFriendRequest));
                    dialog.show();
                    app.runOnTaskExecutor(new Runnable() {

                        @Override
                        public void run() {
                            // Picking the current user only shows a toast and cancels the dialog;
                            // no request is sent.
                            if (app.isCurrentUserId(model.getUserId())) {
                                app.showToast(R.string.canNotChooseMySelf);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.cancel();
                                    }
                                });
                            } else {
                                final boolean result = XmppBuddies.getInstance(AddFriend.this)
                                        .requestSubscription(model.getUserId() + "@" + Constants.IM.xmppDomain);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result) {
                                            showToast(R.string.hasSentAddFriendRequest);
                                        } else {
                                            showToast(R.string.sendAddFriendRequestFail);
                                        }
                                        dialog.cancel();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    app.showToast(R.string.noUserId);
                }
            }
        } else if (requestCode == multiUserRequestCode && RESULT_OK == resultCode) {
            final BXProgressDialog dialog = createProgressBar(this, getString(R.string.sendingAddFriendRequest));
            dialog.show();
            app.runOnTaskExecutor(new Runnable() {

                @Override
                public void run() {
                    // Reads whatever selection the list screen left in the shared helper; a null
                    // or empty selection reports no user.
                    List<BaseUser> tmp = ContactChooseHelper.getInstance().getSelectedUsers();
                    if (tmp == null || tmp.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                                showToast(R.string.noUserId);
                            }
                        });
                    } else {
                        boolean result = true;
                        XmppBuddies mXmppBuddies = XmppBuddies.getInstance(AddFriend.this);
                        for (BaseUser bu : tmp) {
                            // The &= on booleans does not short-circuit, so every user gets a
                            // request even after one fails. Example: with three users where the
                            // second fails, all three are sent and result ends false, which gives
                            // the failure toast.
                            result &= mXmppBuddies.requestSubscription(bu.getUserId() + "@" + Constants.IM.xmppDomain);
                        }
                        final boolean allRequestSend = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (allRequestSend) {
                                    showToast(R.string.hasSentAddFriendRequest);
                                } else {
                                    showToast(R.string.sendAddFriendRequestFail);
                                }
                                dialog.cancel();
                            }
                        });
                    }
                }
            });
        }
    }

}
