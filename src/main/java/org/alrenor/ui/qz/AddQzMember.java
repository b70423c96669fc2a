/*
 * Lets the user collect people to add to the current QZBean taken from QzManager, and then submits
 * them. There are four sources: the contacts picker, a phone or name search, a single-user detail
 * screen and the friends list. Every source adds to the shared selectedUsers set, and
 * refreshChoosedViews rebuilds sorted teacher and other lists from that set for two grids. A long
 * press puts a grid into delete mode, a tap in that mode removes the user, and back leaves delete
 * mode before it leaves the screen. Ok drops users who are already members, on a worker thread,
 * and passes the rest to QzController.addMembers.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.BaseUserController;
import org.alrenor.controller.QzController;
import org.alrenor.model.BaseContact;
import org.alrenor.model.BaseUser;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMember;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.baseuser.BaseUserDetail;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.im.roster.Friends;
import org.alrenor.ui.school.contact.Contact4Teacher;
import org.alrenor.ui.school.contact.ContactChooseHelper;
import org.alrenor.ui.view.BxGridView;
import org.alrenor.utils.Utils;

public class AddQzMember extends BaseActivity {
    private BxApplication app;
    private View choosedTeacherView;
    private View choosedOtherView;
    private TextView teacherCountTv;
    private TextView otherCountTv;
    private BxGridView teacherGridView;
    private BxGridView otherGridView;
    private ChoosedBaseContactAdapter teacherAdapter;
    private ChoosedBaseContactAdapter otherAdapter;
    private QZBean qzBean;

    /**
     * Request codes that route onActivityResult to the branch for the screen that was launched.
     */
    private final int REQUEST_CONTACTS = 1;
    private final int REQUEST_DETAIL = 2;
    private final int REQUEST_SEARCH = 3;
    private final int REQUEST_FRIENDS = 4;

    /**
     * Holds the whole selection, and each source adds to it. Being a HashSet, a user picked twice
     * is kept once, as decided by BaseUser's equals and hashCode.
     */
    private Set<BaseUser> selectedUsers = new HashSet<BaseUser>();

    /**
     * These lists are derived from selectedUsers by refreshChoosedViews. The adapters hold these
     * same list objects, so the lists are cleared and refilled in place and never replaced.
     */
    private List<BaseUser> teacherUsers = new ArrayList<BaseUser>();
    private List<BaseUser> otherUsers = new ArrayList<BaseUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qz_profile_create_step2);
        app = BxApplication.getInstance();
        qzBean = QzManager.getInstance().getCurrentQz();
        choosedTeacherView = findViewById(R.id.choosedTeacherView);
        choosedOtherView = findViewById(R.id.choosedOtherView);
        otherGridView = (BxGridView) findViewById(R.id.choosedOtherGv);
        teacherGridView = (BxGridView) findViewById(R.id.choosedTeacherGv);
        otherCountTv = (TextView) findViewById(R.id.otherCntTv);
        teacherCountTv = (TextView) findViewById(R.id.teacherCntTv);
        otherGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps only act in delete mode and do nothing otherwise. The user is removed from
                // both the list and the set, because the next refresh rebuilds the lists from the
                // set and would bring the user back otherwise.
                if (otherAdapter.isDeleteMode()) {
                    List<BaseUser> data = (List<BaseUser>) otherAdapter.getData();
                    BaseUser bc = data.get(position);
                    otherUsers.remove(bc);
                    selectedUsers.remove(bc);
                    refreshChoosedViews();
                }
            }
        });
        // A long press turns on delete mode for this grid only, and a redraw shows the delete
        // icons. Returning true consumes the press, so no item click follows it.
        otherGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                otherAdapter.setDeleteMode(true);
                otherAdapter.notifyDataSetChanged();
                return true;
            }
        });

        teacherGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (teacherAdapter.isDeleteMode()) {
                    List<BaseUser> data = (List<BaseUser>) teacherAdapter.getData();
                    BaseUser bc = data.get(position);
                    teacherUsers.remove(bc);
                    selectedUsers.remove(bc);
                    refreshChoosedViews();
                }
            }
        });
        teacherGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                teacherAdapter.setDeleteMode(true);
                teacherAdapter.notifyDataSetChanged();
                return true;
            }
        });
    }

    /**
     * Handles clicks by view id. Back closes the screen, ok submits, and the other ids start a
     * search or open a source screen for a result.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.ok: {
                // The dialog is handed to addMembers along with the data, and nothing in this
                // method cancels it.
                final BXProgressDialog dialog = app.createProgressDialog(this,getString(R.string.addMember));
                dialog.show();
                app.runOnTaskExecutor(new Runnable(){
                    @Override
                    public void run() {
                        // Each selected user is wrapped in a QzMember so that it can be compared
                        // with the current member list through contains. Only users not found
                        // there are sent. For example, with three selected and one already a
                        // member, two are sent.
                        List<BaseUser> realData = new ArrayList<BaseUser>();
                        List<QzMember> members = qzBean.getMembers();
                        for(BaseUser bu:selectedUsers){
                            QzMember tmp = new QzMember();
                            tmp.copyFromBaseUser(bu);
                            if(!members.contains(tmp)){
                                realData.add(bu);
                            }
                        }
                        QzController.addMembers(AddQzMember.this, dialog, qzBean, realData);
                    }
                });
                break;
            }
            case R.id.af_search:
                searchUsers();
                break;
            case R.id.af_from_bx:
                // The contacts picker only opens when the current user's role is 2; for any other
                // role this button does nothing.
                if (getUserInfo().getData().getBxc_user().getRole() == 2) {
                    Intent intent2 = new Intent(this, Contact4Teacher.class);
                    // The extra tells the picker it was opened from here; the chosen contacts come
                    // back through ContactChooseHelper, not through the intent.
                    intent2.putExtra("requestFromQZ", true);
                    startActivityForResult(intent2, REQUEST_CONTACTS);
                }
                break;
            case R.id.add_from_friend: {
                Intent i = new Intent(this, Friends.class);
                // The friends screen is flagged the same way, and its picks are read from
                // ContactChooseHelper in onActivityResult.
                i.putExtra("addFromQz", true);
                startActivityForResult(i, REQUEST_FRIENDS);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Searches with the text in af_et and shows a toast on empty input. Text that
     * Utils.isValidMobile accepts goes to searchUsersByPhone. Any other text is matched by phone
     * or name through findContactIdsByPhoneOrName, and the matching users are then fetched with
     * fetchBaseUsersFiltered.
     */
    private void searchUsers() {
        EditText af_et = (EditText) findViewById(R.id.af_et);
        final String key = af_et.getText().toString();
        if (key.length() == 0) {
            showToast(R.string.phoneOrNameNotEmpty);
        } else {
            final BXProgressDialog dialog = createProgressBar(AddQzMember.this,getString(R.string.searching));
            dialog.show();
            app.runOnTaskExecutor(new Runnable() {
                @Override
                public void run() {
                    boolean isPhone = Utils.isValidMobile(key);
                    List<BaseUser> localeContact;
                    if (isPhone) {
                        List<BaseUser> tmp = QzController.searchUsersByPhone(AddQzMember.this, key);
                        // A phone search with no hit shows a toast through app, cancels the dialog
                        // on the UI thread and returns early, so the result step below never runs.
                        if (tmp == null || tmp.isEmpty()) {
                            app.showToast(R.string.noUserId);
                            AddQzMember.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                }
                            });
                            return;
                        } else {
                            localeContact = tmp;
                        }
                    } else {
                        Set<String> scUserIds = QzController.findContactIdsByPhoneOrName(key);
                        localeContact = BaseUserController.fetchBaseUsersFiltered(scUserIds);
                    }
                    final List<BaseUser> list = localeContact;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            // A null or empty list from the name search ends with a toast as well.
                            if (list != null && !list.isEmpty()) {
                                // One hit opens BaseUserDetail directly, and its answer comes back
                                // under REQUEST_DETAIL. Several hits are handed to the list screen
                                // through ContactChooseHelper's selected users, and the ticked
                                // subset comes back in the same slot under REQUEST_SEARCH.
                                if (1 == list.size()) {
                                    Intent intent = new Intent(AddQzMember.this, BaseUserDetail.class);
                                    intent.putExtra("contact", (Serializable) list.get(0));
                                    startActivityForResult(intent, REQUEST_DETAIL);
                                } else if (list.size() > 1) {
                                    Intent intent = new Intent(AddQzMember.this, AddQzMemberBySearchFromLocaleList.class);
                                    ContactChooseHelper.getInstance().setSelectedUsers(list);
                                    intent.putExtra("searchPhone", key);
                                    startActivityForResult(intent, REQUEST_SEARCH);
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
        // Any result other than RESULT_OK is ignored by every branch, so a cancelled screen leaves
        // the selection unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CONTACTS) {
                // Off the UI thread, this collects the picked contacts from ContactChooseHelper
                // and clears its org selection. It then maps the contacts to scUser ids and
                // fetches the BaseUser records. selectedUsers is changed on the worker, and the
                // redraw is posted to the UI thread.
                final BXProgressDialog dialog = createProgressBar(this, null);
                dialog.show();
                app.runOnTaskExecutor(new Runnable() {
                    @Override
                    public void run() {
                        List<BaseContact> tmp = ContactChooseHelper.getInstance().collectRecvs();
                        ContactChooseHelper.getInstance().clearAllOrgs();
                        Set<String> scUserIds = BaseUserController.collectScUserIds(tmp);
                        List<BaseUser> convertResult = BaseUserController.fetchBaseUsers(scUserIds);
                        selectedUsers.addAll(convertResult);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                            }
                        });
                        // refreshChoosedViews does its work through runOnUiThread, so it can be
                        // called from this worker thread.
                        refreshChoosedViews();
                    }
                });
            } else if (requestCode == REQUEST_DETAIL) {
                // The detail screen returns the user under the "BaseContact" key. Picking the
                // current user is refused with a toast and nothing is added.
                if (data != null) {
                    BaseUser model = (BaseUser) data.getSerializableExtra("BaseContact");
                    if (model != null) {
                        if (app.isCurrentUserId(model.getUserId())) {
                            showToast(R.string.canNotChooseMySelf);
                        } else {
                            selectedUsers.add(model);
                            refreshChoosedViews();
                        }
                    }
                }
            } else if (requestCode == REQUEST_SEARCH) {
                // Reads the users ticked on the list screen from ContactChooseHelper. A null or
                // empty pick only cancels the dialog and leaves the selection and the grids as
                // they were.
                final BXProgressDialog dialog = createProgressBar(AddQzMember.this, null);
                dialog.show();
                app.runOnTaskExecutor(new Runnable() {
                    @Override
                    public void run() {
                        List<BaseUser> tmp = ContactChooseHelper.getInstance().getSelectedUsers();
                        if (tmp == null || tmp.isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                }
                            });
                        } else {
                            selectedUsers.addAll(tmp);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                }
                            });
                            refreshChoosedViews();
                        }
                    }
                });
            } else if (requestCode == REQUEST_FRIENDS) {
                // Friends picks are read from the same helper slot and merged on the UI thread,
                // with no progress dialog.
                List<BaseUser> tmp = ContactChooseHelper.getInstance().getSelectedUsers();
                selectedUsers.addAll(tmp);
                refreshChoosedViews();
            }
        }
    }

    /**
     * Runs through runOnUiThread, so worker threads may call it. With a non-empty set it splits
     * users by isTeacher and sorts each list by BaseUser's natural order. It creates each adapter
     * on first use and notifies it later, updates both count labels, and shows both sections and
     * the ok button. For example, 3 teachers and 0 others give a teacher label ending in "(3)" and
     * a bare other label.
     */
    private void refreshChoosedViews() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!selectedUsers.isEmpty()) {
                    // The lists are cleared and refilled in place because the adapters, once
                    // created, keep pointing at these same list objects.
                    teacherUsers.clear();
                    otherUsers.clear();
                    for (BaseUser bc : selectedUsers) {
                        if (bc.isTeacher()) {
                            teacherUsers.add(bc);
                        } else {
                            otherUsers.add(bc);
                        }
                    }
                    Collections.sort(teacherUsers);
                    Collections.sort(otherUsers);
                    if (teacherAdapter == null) {
                        teacherAdapter = new ChoosedBaseContactAdapter(teacherUsers, AddQzMember.this);
                        teacherGridView.setAdapter(teacherAdapter);
                    } else {
                        teacherAdapter.notifyDataSetChanged();
                    }
                    if (otherAdapter == null) {
                        otherAdapter = new ChoosedBaseContactAdapter(otherUsers, AddQzMember.this);
                        otherGridView.setAdapter(otherAdapter);
                    } else {
                        otherAdapter.notifyDataSetChanged();
                    }
                    if(!teacherUsers.isEmpty()){
                        teacherCountTv.setText(getString(R.string.choosedTeacher)+"("+teacherUsers.size()+")");
                    }else{
                        teacherCountTv.setText(getString(R.string.choosedTeacher));
                    }
                    if(!otherUsers.isEmpty()){
                        otherCountTv.setText(getString(R.string.choosedOther)+"("+otherUsers.size()+")");
                    }else{
                        otherCountTv.setText(getString(R.string.choosedOther));
                    }
                    choosedTeacherView.setVisibility(View.VISIBLE);
                    choosedOtherView.setVisibility(View.VISIBLE);
                    View ok = AddQzMember.this.findViewById(R.id.ok);
                    ok.setVisibility(View.VISIBLE);
                } else {
                    showToast(R.string.noUserId);
                    teacherCountTv.setText(getString(R.string.choosedTeacher));
                    otherCountTv.setText(getString(R.string.choosedOther));
                    if (teacherAdapter != null) {
                        teacherAdapter.notifyDataSetChanged();
                    }
                    if (otherAdapter != null) {
                        otherAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first turns off delete mode in whichever grid has it on. The screen only closes
        // when neither grid was in delete mode, so one press can clear both grids.
        boolean back = true;
        if (teacherAdapter != null && teacherAdapter.isDeleteMode()) {
            teacherAdapter.setDeleteMode(false);
            teacherAdapter.notifyDataSetChanged();
            back = false;
        }
        if (otherAdapter != null && otherAdapter.isDeleteMode()) {
            otherAdapter.setDeleteMode(false);
            otherAdapter.notifyDataSetChanged();
            back = false;
        }
        if (back) {
            super.onBackPressed();
        }
    }
}
