/*
 * Shows the users of one organization as a checkable list and hands back the ones picked. onCreate
 * reads the organization id, a role, the ids of existing members and the already selected users
 * from the launching Intent, builds the list, then requests the users over HTTP; the response is
 * appended to users, the list the adapter also reads. Tapping a row flips its isChecked flag and
 * adds it to or removes it from selectedUsers, again shared with the adapter. A click on
 * right_cancel returns selectedUsers and role with result code 60.
 */
package org.alrenor.ui.qz.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.UserData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pull2listview.XListView;

public class SelectUserCheckActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    @InjectView(R.id.right_cancel)
    TextView right_cancel;

    @InjectView(R.id.emptyView)
    TextView emptyView;

    @InjectView(R.id.title)
    TextView title;

    @InjectView(R.id.listview)
    XListView listview;

    SelectUserCheckAdapter adapter;
    /**
     * Created empty before the adapter is built, so the adapter holds this same list; loadUsers
     * appends to it rather than replacing it, which is what keeps the two in step.
     */
    ArrayList<UserData> users = new ArrayList<>();
    String organizationId;
    /**
     * Ids of users who are already members; the adapter greys and disables their rows, and treats
     * a null or empty list as no members.
     */
    ArrayList<String> memberIds;
    /**
     * Shared with the adapter, which shows a row checked only when its user is in this list.
     * onItemClick calls contains, add and remove on it with no null check, so the launching Intent
     * has to supply it.
     */
    ArrayList<UserData> selectedUsers;
    String role;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_user_check);
        ButterKnife.inject(this);
        // The extra named param carries the organization id that loadUsers sends.
        organizationId = getIntent().getStringExtra("param");
        role = getIntent().getStringExtra("role");
        memberIds = getIntent().getStringArrayListExtra("memberIds");
        selectedUsers = getIntent().getParcelableArrayListExtra("selected_user_data");
        initViews();
        loadUsers(organizationId);
    }

    void initViews() {
        right_cancel.setText("确定");
        right_cancel.setVisibility(View.VISIBLE);
        adapter = new SelectUserCheckAdapter(this, users, memberIds, selectedUsers);
        listview.setAdapter(adapter);
        // Paging is off; loadUsers fetches the whole list once, in one request.
        listview.setPullLoadEnable(false);
        listview.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_cancel:
                finishWithResult();
                break;
            case R.id.goback:
                finish();
                break;
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("user_data", selectedUsers);
        intent.putExtra("role", role);
        // The caller has to test for result code 60 in onActivityResult before reading user_data
        // and role.
        setResult(60, intent);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions run one ahead of users: position 1 maps to users[0], so row 0 is never a user.
        UserData item = users.get(position - 1);
        // getView rewrites isChecked from selectedUsers on each pass, so the flag and the list
        // must change together as they do here.
        if (item.isChecked) {
            item.isChecked = false;
            // contains compares with UserData's equals, so that decides whether a tapped user
            // counts as already selected.
            if (selectedUsers.contains(item))
                selectedUsers.remove(item);
        } else {
            item.isChecked = true;
            if (!selectedUsers.contains(item))
                selectedUsers.add(item);
        }
        // Redraws the rows so the check box shows the new state.
        adapter.notifyDataSetChanged();
    }

    private void loadUsers(String param) {
        final BXProgressDialog bar = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        bar.show();
        // Both callbacks dismiss the progress dialog before doing anything else.
        AsyncHttpHelper.getParticipantRule(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                bar.cancel();
                Gson gson = new Gson();
                // Gson reads the body as a JSON array of UserData; an empty array leaves users and
                // the list unchanged.
                List<UserData> data = gson.fromJson(responseString, new TypeToken<List<UserData>>() {
                }.getType());
                if (data.size() > 0) {
                    users.addAll(data);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                bar.cancel();
                // The response body itself is shown as the error text.
                showErrorToast(responseString);
            }
        }, null, "bx052", "getUsersByOrganizationIdRule", param);
    }

}
