/*
 * Lets the user pick people for a class from a school's organisation tree, one role tab at a time.
 * The picks are then either handed back to the caller or added to the class on the server.
 * loadOrganizations fetches a flat list for the current role, and buildUserTree turns it into
 * labelled leaf entries shown by the adapter. Tapping an entry opens SelectUserCheckActivity,
 * whose result replaces the kept selection for that role. The three per-role selection lists
 * persist across tab switches and are merged by collectSpaceMembers when submitSelection runs.
 */
package org.alrenor.ui.qz.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.SpaceMember;
import org.alrenor.model.UserData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pull2listview.XListView;

public class SelectUserActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, XListView.IXListViewListener {
    @InjectView(R.id.right_cancel)
    TextView right_cancel;
    @InjectView(R.id.emptyView)
    TextView emptyView;
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.tab_rb_1)
    RadioButton tab_rb_1;
    @InjectView(R.id.tab_rb_2)
    RadioButton tab_rb_2;
    @InjectView(R.id.tab_rb_3)
    RadioButton tab_rb_3;
    @InjectView(R.id.tab_rg_menu)
    RadioGroup tab_rg_menu;
    @InjectView(R.id.listview)
    ListView listview;
    @InjectView(R.id.tab_cb_1)
    CheckBox tab_cb_1;
    @InjectView(R.id.tab_cb_2)
    CheckBox tab_cb_2;
    @InjectView(R.id.tab_cb_3)
    CheckBox tab_cb_3;
    SelectUserAdapter adapter;
    /**
     * The adapter is given this same list in initViews, so it is cleared and refilled in place
     * rather than replaced.
     */
    List<UserData> users = new ArrayList();
    /**
     * Raw list from the last successful fetch; buildUserTree removes entries from it as it moves
     * them into users.
     */
    List<UserData> fetchedUsers = null;
    /**
     * currentUser, currentParent and childUser serve only as loop cursors for buildUserTree.
     */
    UserData currentUser;
    UserData currentParent;
    UserData childUser;
    /**
     * Selections are kept per role code: the Role1 list for "1", Role4 for "4", Role3 for "3";
     * each is replaced whole by a result from SelectUserCheckActivity.
     */
    ArrayList<UserData> selectedUsersRole1 = new ArrayList();
    ArrayList<UserData> selectedUsersRole4 = new ArrayList();
    ArrayList<UserData> selectedUsersRole3 = new ArrayList();
    /**
     * Role code sent to the server and to the check screen; the first tab, code "1", is active at
     * start.
     */
    String currentRole = "1";
    String roleInClazz = "";
    /**
     * Holds the raw server list for the current tab; buildUserTree empties it of root
     * entries as it builds users.
     */
    Set<String> memberIdSet = new HashSet();
    ClazzBean clazzBean;
    /**
     * Ids read from the launching intent and only forwarded to SelectUserCheckActivity.
     */
    ArrayList<String> memberIds = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.select_user);
        ButterKnife.inject(this);
        this.clazzBean = (ClazzBean) this.getIntent().getSerializableExtra("bean");
        // roleInClazz is copied into every SpaceMember and sent with postClassMembers.
        this.roleInClazz = this.getIntent().getStringExtra("roleInClazz");
        this.memberIds = this.getIntent().getStringArrayListExtra("memberIds");
        this.initViews();
        // The first tab's list is loaded at once; users is still empty here, so no clear is
        // needed.
        this.loadOrganizations(this.currentRole);
    }

    private void initViews() {
        this.right_cancel.setText("确定");
        this.right_cancel.setVisibility(View.VISIBLE);
        this.listview.setOnItemClickListener(this);
        this.tab_rb_1.setOnCheckedChangeListener(this);
        this.tab_rb_2.setOnCheckedChangeListener(this);
        this.tab_rb_3.setOnCheckedChangeListener(this);
        // Because adapter and activity share users, notifyDataSetChanged after buildUserTree is
        // enough to show new entries.
        this.adapter = new SelectUserAdapter(this, this.users);
        this.listview.setAdapter(this.adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback:
                this.onBackPressed();
                break;
            case R.id.right_cancel:
                this.submitSelection();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The current role's selection goes along so the check screen can start from it; it comes
        // back through onActivityResult with request code 50.
        UserData user = this.users.get(position);
        Intent i = new Intent(this, SelectUserCheckActivity.class);
        i.putExtra("param", user.param);
        i.putExtra("role", this.currentRole);
        if ("1".equals(this.currentRole)) {
            i.putParcelableArrayListExtra("selected_user_data", this.selectedUsersRole1);
        } else if ("4".equals(this.currentRole)) {
            i.putParcelableArrayListExtra("selected_user_data", this.selectedUsersRole4);
        } else if ("3".equals(this.currentRole)) {
            i.putParcelableArrayListExtra("selected_user_data", this.selectedUsersRole3);
        }

        i.putStringArrayListExtra("memberIds", this.memberIds);
        this.startActivityForResult(i, 50);
    }

    @Override
    public void onRefresh() {
        // buildUserTree only appends to users, so the list is emptied first to avoid showing
        // entries twice.
        this.users.clear();
        this.loadOrganizations(this.currentRole);
    }

    @Override
    public void onLoadMore() {
    }

    private void stopLoading() {
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code 60 for request 50 counts; an empty or missing list leaves the earlier
        // selection for that role as it was.
        if (requestCode == 50 && resultCode == 60) {
            List<UserData> userDatas = intent.getParcelableArrayListExtra("user_data");
            String role = intent.getStringExtra("role");
            if (userDatas != null && userDatas.size() > 0) {
                if ("1".equals(role)) {
                    this.selectedUsersRole1.clear();
                    this.selectedUsersRole1.addAll(userDatas);
                } else if ("4".equals(role)) {
                    this.selectedUsersRole4.clear();
                    this.selectedUsersRole4.addAll(userDatas);
                } else if ("3".equals(role)) {
                    this.selectedUsersRole3.clear();
                    this.selectedUsersRole3.addAll(userDatas);
                }
            }
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking the other two buttons fires this listener again with isChecked false, which
        // is ignored, so each tap loads once.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.tab_rb_1:
                    this.tab_rb_1.setChecked(true);
                    this.tab_rb_2.setChecked(false);
                    this.tab_rb_3.setChecked(false);
                    this.currentRole = "1";
                    this.users.clear();
                    this.fetchedUsers = null;
                    this.loadOrganizations(this.currentRole);
                    break;
                case R.id.tab_rb_2:
                    this.tab_rb_1.setChecked(false);
                    this.tab_rb_2.setChecked(true);
                    this.tab_rb_3.setChecked(false);
                    // The second tab maps to role code "4" and the third to "3"; the same codes
                    // pick the selection list in onItemClick and onActivityResult.
                    this.currentRole = "4";
                    this.users.clear();
                    this.fetchedUsers = null;
                    this.loadOrganizations(this.currentRole);
                    break;
                case R.id.tab_rb_3:
                    this.tab_rb_1.setChecked(false);
                    this.tab_rb_2.setChecked(false);
                    this.tab_rb_3.setChecked(true);
                    this.currentRole = "3";
                    this.users.clear();
                    this.fetchedUsers = null;
                    this.loadOrganizations(this.currentRole);
            }
        }

    }

    // Moves root entries into the shown list, then prefixes child labels with their parent's label level by level
    void buildUserTree() {
        // Each pass keeps only leaves: a shown entry that has children is replaced by them, each
        // child's label taking the parent's as prefix. For example, root A "School", child B
        // "Grade1" whose parentId is A's param, and grandchild C "Class2" under B: pass one shows
        // A and swaps it for "School-Grade1"; pass two swaps that for "School-Grade1-Class2"; pass
        // three finds no children and ends.
        int i;
        for (i = 0; i < this.fetchedUsers.size(); ++i) {
            this.currentUser = this.fetchedUsers.get(i);
            // A parentId that is empty or the text "null" marks a root; after the removal i is
            // stepped back so the entry that slid into slot i is not skipped.
            if (TextUtils.isEmpty(this.currentUser.parentId) || "null".equals(this.currentUser.parentId)) {
                this.users.add(this.currentUser);
                this.fetchedUsers.remove(this.currentUser);
                --i;
            }
        }

        List<UserData> temp = new ArrayList();

        for (i = 0; i < this.users.size(); ++i) {
            boolean isRoot = false;
            this.currentParent = this.users.get(i);

            // Matching is by the parent's param, the same field used as the user id when members
            // are built.
            for (int j = 0; j < this.fetchedUsers.size(); ++j) {
                this.childUser = this.fetchedUsers.get(j);
                if (this.childUser.parentId.equals(this.currentParent.param)) {
                    isRoot = true;
                    this.childUser.label = this.currentParent.label + "-" + this.childUser.label;
                    temp.add(this.childUser);
                }
            }

            if (isRoot) {
                // A parent with children leaves the list; i steps back as in the first loop.
                this.users.remove(this.currentParent);
                --i;
            }
        }

        // Children now shown are no longer left over, or the last pass would list them again.
        this.fetchedUsers.removeAll(temp);
        // Recursion repeats until a pass finds no more children; on later passes the first loop
        // finds no roots, since all were moved out on the first.
        if (temp.size() > 0) {
            this.users.addAll(temp);
            this.buildUserTree();
        } else {
            // Whatever is still left had no parent among the shown entries, and is appended as it
            // stands with its own label.
            this.users.addAll(this.fetchedUsers);
            this.adapter.notifyDataSetChanged();
            this.listview.setSelection(0);
        }

    }

    private void loadOrganizations(String param) {
        final BXProgressDialog bar = new BXProgressDialog(this, this.getString(R.string.tip_getting_data));
        bar.setCancelable(false);
        bar.show();
        // The role code goes to the server as the rule argument along with the user's school id,
        // and the reply is parsed as a JSON array of UserData.
        AsyncHttpHelper.getParticipantRule(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                List list = (List) (new Gson()).fromJson(responseString,
                        new TypeToken<List<UserData>>() {
                        }.getType());
                SelectUserActivity.this.fetchedUsers = list;
                // With no entries, users stays as the caller cleared it, so the list shows empty.
                if (SelectUserActivity.this.fetchedUsers == null || SelectUserActivity.this.fetchedUsers.size() == 0) {
                    SelectUserActivity.this.adapter.notifyDataSetChanged();
                } else {
                    SelectUserActivity.this.buildUserTree();
                }

                // The dialog is cancelled only after the tree is built and the adapter notified.
                bar.cancel();
                SelectUserActivity.this.stopLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                bar.cancel();
                SelectUserActivity.this.stopLoading();
                SelectUserActivity.this.showErrorToast(responseString);
            }
        }, null, this.mApp.userInfo.getData().getBxc_user().getSchoolId(), "getOrganizationsByUserCategoryRule", param);
    }

    private ArrayList<SpaceMember> collectSpaceMembers() {
        ArrayList<SpaceMember> result = new ArrayList();
        // Lists are merged in role order 1, 4, 3 with no removal of duplicates; param becomes the
        // user id and label the full name.
        List<UserData> allSelectedUsers = new ArrayList();
        allSelectedUsers.addAll(this.selectedUsersRole1);
        allSelectedUsers.addAll(this.selectedUsersRole4);
        allSelectedUsers.addAll(this.selectedUsersRole3);

        for (UserData user : allSelectedUsers) {
            SpaceMember sm = new SpaceMember();
            sm.setUserId(user.param);
            sm.setFullName(user.label);
            sm.setAvatar("");
            sm.setRoleInClazz(this.roleInClazz);
            sm.setChecked(false);
            result.add(sm);
        }

        return result;
    }

    private void submitSelection() {
        // Without a class there is nothing to post to, so the chosen members go back in the result
        // intent under result code 258.
        if (this.clazzBean == null) {
            Intent intent = new Intent();
            ArrayList<SpaceMember> smList = this.collectSpaceMembers();
            intent.putParcelableArrayListExtra("space_members", smList);
            this.setResult(258, intent);
            this.finish();
        } else {
            // Ids are joined with commas and no spaces, e.g. users u1 and u2 give "u1,u2".
            StringBuilder ids = new StringBuilder();
            ArrayList<SpaceMember> smList = this.collectSpaceMembers();

            for (SpaceMember sm : smList) {
                if (ids.length() > 0) {
                    ids.append(",");
                }

                ids.append(sm.getUserId());
            }

            // With no selection in any role the screen just closes, without a request and without
            // setting a result.
            if (TextUtils.isEmpty(ids)) {
                this.finish();
            } else {
                final BXProgressDialog bar = new BXProgressDialog(this, "正在添加...");
                bar.show();
                RequestParams params = new RequestParams();
                params.put("userIds", ids.toString());
                params.put("roleInClazz", this.roleInClazz);
                AsyncHttpHelper.postClassMembers(new BxTextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        super.onSuccess(statusCode, headers, responseString);
                        bar.cancel();
                        SelectUserActivity.this.stopLoading();
                        // Result code 257 with no data reports that the members were added on the
                        // server.
                        SelectUserActivity.this.setResult(257);
                        SelectUserActivity.this.finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        bar.cancel();
                        SelectUserActivity.this.stopLoading();
                        SelectUserActivity.this.showErrorToast(responseString);
                    }
                }, params, this.clazzBean.getClazzId());
            }
        }
    }
}
