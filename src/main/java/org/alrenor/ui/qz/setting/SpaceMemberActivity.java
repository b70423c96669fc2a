/*
 * Shows the members of a space grouped under role headers and lets the user add or delete them.
 * The mode depends on whether the intent carries a ClazzBean under "bean". Without one, members
 * come from the "create_space_members" extra, are added or removed only in memory and are handed
 * back on exit. With one, members are fetched from the server and deletions are posted there.
 * Loads and results pass through showMembers, which sets the top-bar buttons, memberIds and
 * roleIdsMap and rebuilds listItems through buildListItems; the adapter reads listItems, memberIds
 * and clazz directly.
 */
package org.alrenor.ui.qz.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.SpaceMember;
import org.alrenor.model.SpaceMemberHeader;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;

/**
 * 空间成员列表
 */
public class SpaceMemberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 空间成员列表
     */
    @InjectView(R.id.space_member_list)
    PullToRefreshListView spaceMemberPullRefreshListView;
    private ListView listView;

    private SpaceMemberAdapter adapter;
    /**
     * When null, every method here takes the local, in-memory path. When set, its role decides
     * whether add and delete controls appear, and its id addresses each server call.
     */
    ClazzBean clazz;
    @InjectView(R.id.emptyView)
    TextView emptyView;

    @InjectView(R.id.goback)
    LinearLayout goback;
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.right_cancel)
    TextView confirm;
    /*最右边上面的删除按钮*/
    @InjectView(R.id.right_1)
    ImageView delete;

    @InjectView(R.id.rlo_new_member)
    RelativeLayout rloNewMember;

    /**
     * Holds headers and members in display order. The adapter holds this very instance, so the
     * code only clears and refills it and never reassigns it.
     */
    private List<Object> listItems;

    /**
     * Holds the user ids of the listed members and is rebuilt by each load. Its size is returned
     * as count, and the adapter passes it to the member picker.
     */
    public ArrayList<String> memberIds;
    /**
     * Holds the in-memory members: seeded from the intent, grown by results returned with code 258
     * and shrunk by local deletion.
     */
    private ArrayList<SpaceMember> spaceMembers;
    /**
     * Maps a role code to the comma-joined ids of the users holding it. It is filled only when
     * clazz is set, and finishWithResult reads the keys "6", "1" and "4".
     */
    private Map<String, StringBuilder> roleIdsMap;
    /**
     * Shared by loading and deleting; each request replaces it with a new dialog.
     */
    private BXProgressDialog progressDialog;

    {
        listItems = new ArrayList<Object>();
        memberIds = new ArrayList<String>();
        spaceMembers = new ArrayList<SpaceMember>();
        roleIdsMap = new HashMap<String, StringBuilder>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_space_member);
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        //通过创建空间的时候,进入选择空间成员界面
        ArrayList<SpaceMember> spaceMembers = getIntent().getParcelableArrayListExtra("create_space_members");
        // Only a non-empty extra is copied. The local variable shadows the field, hence
        // this.spaceMembers.
        if (spaceMembers != null && spaceMembers.size() > 0) {
            this.spaceMembers.addAll(spaceMembers);
        }
        // Order matters: views must be injected before the setup reads them, and the adapter must
        // be set before the first load in loadMembers fills listItems.
        injectViews();
        initViews();
        initListeners();
        loadMembers();
    }


    private void injectViews() {
        ButterKnife.inject(this);
    }

    private void initViews() {
        title.setText(R.string.space_member);
        title.setTextSize(18f);
        delete.setImageResource(R.drawable.space_subject_delete);
        delete.setVisibility(View.GONE);
        confirm.setText(R.string.sure);
        confirm.setVisibility(View.GONE);
        // The new-member row stays visible only when a class is given and the user's role in it is
        // "6".
        if (clazz == null) {
            rloNewMember.setVisibility(View.GONE);
        } else if (!"6".equals(clazz.getRoleInClazz())) {
            rloNewMember.setVisibility(View.GONE);
        }
        // Only pull-down is enabled, which is why the pull-up handler below is empty.
        spaceMemberPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        listView = spaceMemberPullRefreshListView.getRefreshableView();
        listView.setDividerHeight(1);
        // The adapter gets listItems itself, not a copy, so each later clear and addAll shows up
        // after notifyDataSetChanged.
        adapter = new SpaceMemberAdapter(this, listItems);
        listView.setAdapter(adapter);

    }

    private void initListeners() {
        goback.setOnClickListener(this);
        delete.setOnClickListener(this);
        confirm.setOnClickListener(this);
        rloNewMember.setOnClickListener(this);
        spaceMemberPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh() {
                loadMembers();
            }

            @Override
            public void onPullUpToRefresh() {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The code treats position as one past the listItems index, so position 1 maps to
                // listItems[0]. Header rows fail the instanceof test and are ignored.
                Object obj = listItems.get(position - 1);
                if (obj instanceof SpaceMember) {
                    SpaceMember item = (SpaceMember) obj;
                    // Only the model's flag is toggled; the adapter redraws the checkbox from it.
                    if (item.isChecked()) {
                        item.setChecked(false);
                    } else {
                        item.setChecked(true);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * In local mode this renders spaceMembers the same way the local branch of showMembers does.
     * Otherwise it fetches from the server, and the callback renders through showMembers.
     */
    private void loadMembers() {
        if (clazz == null) {
            // Delete appears only when there is something to delete; confirm stays hidden until
            // enterDeleteMode.
            if (spaceMembers == null || spaceMembers.size() == 0) {
                delete.setVisibility(View.GONE);
                confirm.setVisibility(View.GONE);
            } else {
                delete.setVisibility(View.VISIBLE);
                confirm.setVisibility(View.GONE);
            }
            if (spaceMembers == null || spaceMembers.size() == 0) {
                memberIds.clear();
            } else {
                memberIds.clear();
                for (SpaceMember sm : spaceMembers) {
                    memberIds.add(sm.getUserId());
                }
            }
            List<Object> spaceMemberObjList = buildListItems(spaceMembers);
            listItems.clear();
            listItems.addAll(spaceMemberObjList);
            // Every reload leaves delete mode, so the checkboxes hide again.
            adapter.setCheckVisible(false);
            adapter.notifyDataSetChanged();
            // Ends the pull-to-refresh animation here, since no request callback will do it.
            spaceMemberPullRefreshListView.onRefreshComplete();
        } else {
            requestMembers();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 256 && resultCode == 257) {
            requestMembers();
        } else if (requestCode == 256 && resultCode == 258) {
            ArrayList<SpaceMember> spaceMembers = data.getParcelableArrayListExtra("space_members");
            if (spaceMembers != null && spaceMembers.size() > 0) {
                this.spaceMembers.addAll(spaceMembers);
            }
            showMembers(this.spaceMembers);
        } else if (requestCode == 374 && resultCode == 375) {
            requestMembers();
        }
    }

    /**
     * Needs clazz to be non-null, since its id is the request target. Both callbacks close the
     * dialog and end the refresh animation before anything else.
     */
    private void requestMembers() {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("roleInClazz", "");
        AsyncHttpHelper.getClassMembers(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();
                spaceMemberPullRefreshListView.onRefreshComplete();
                Gson gson = new Gson();
                // The TypeToken keeps the generic element type, so Gson builds SpaceMember objects
                // rather than maps.
                Type type = new TypeToken<List<SpaceMember>>() {
                }.getType();
                List<SpaceMember> list;
                list = gson.fromJson(responseString, type);
                showMembers(list);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.cancel();
                spaceMemberPullRefreshListView.onRefreshComplete();
                showErrorToast(responseString);
            }
        }, params, clazz.getClazzId());
    }

    /**
     * Applies a member list to the screen; a null list and an empty list are handled alike.
     */
    private void showMembers(List<SpaceMember> list) {
        if (clazz == null) {
            if (list == null || list.size() == 0) {
                delete.setVisibility(View.GONE);
                confirm.setVisibility(View.GONE);
            } else {
                delete.setVisibility(View.VISIBLE);
                confirm.setVisibility(View.GONE);
            }
            if (list == null || list.size() == 0) {
                memberIds.clear();
            } else {
                memberIds.clear();
                for (SpaceMember sm : list) {
                    memberIds.add(sm.getUserId());
                }
            }
            List<Object> spaceMemberObjList = buildListItems(list);
            listItems.clear();
            listItems.addAll(spaceMemberObjList);
            adapter.setCheckVisible(false);
            adapter.notifyDataSetChanged();
            spaceMemberPullRefreshListView.onRefreshComplete();
        } else {
            // Only a user whose role is "6" sees the delete button, and only when there are
            // members.
            if ("6".equals(clazz.getRoleInClazz())) {
                if (list == null || list.size() == 0) {
                    delete.setVisibility(View.GONE);
                    confirm.setVisibility(View.GONE);
                } else {
                    delete.setVisibility(View.VISIBLE);
                    confirm.setVisibility(View.GONE);
                }
            } else {
                delete.setVisibility(View.GONE);
                confirm.setVisibility(View.GONE);
            }

            if (list == null || list.size() == 0) {
                memberIds.clear();
                roleIdsMap.clear();
            } else {
                memberIds.clear();
                roleIdsMap.clear();
                // Example: u1 and u2 with role "4" and u3 with role "1" give {"4": "u1,u2", "1":
                // "u3"}. Because append changes the stored builder, the put just stores the same
                // object again.
                for (SpaceMember sm : list) {
                    memberIds.add(sm.getUserId());
                    final String roleInClazz = sm.getRoleInClazz();
                    if (roleIdsMap.containsKey(roleInClazz)) {
                        roleIdsMap.put(roleInClazz, roleIdsMap.get(roleInClazz).append(",").append(sm.getUserId()));
                    } else {
                        roleIdsMap.put(roleInClazz, new StringBuilder().append(sm.getUserId()));
                    }
                }
            }
            // Unlike the local branch, this one does not call onRefreshComplete, because the
            // callback in requestMembers already did.
            List<Object> spaceMemberObjList = buildListItems(list);
            listItems.clear();
            listItems.addAll(spaceMemberObjList);
            adapter.setCheckVisible(false);
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * Groups members by role in the fixed order 6, 1, 4, 3, each group led by a SpaceMemberHeader
     * that carries the group's size. Members whose role is none of these four are left out.
     */
    private List<Object> buildListItems(List<SpaceMember> data) {
        List<Object> list = new ArrayList<Object>();
        List<String> roleInClazzList = new ArrayList<String>();
        roleInClazzList.add("6");
        roleInClazzList.add("1");
        roleInClazzList.add("4");
        roleInClazzList.add("3");
        boolean isAdd;
        // A header offers the add link in local mode or for a user whose role is "6".
        if (clazz == null) {
            isAdd = true;
        } else if ("6".equals(clazz.getRoleInClazz())) {
            isAdd = true;
        } else {
            isAdd = false;
        }

        for (String roleInClazz : roleInClazzList) {
            List<Object> tempList = new LinkedList<Object>();
            int count = 0;
            if (data != null && data.size() > 0) {
                for (SpaceMember spaceMember : data) {
                    if (roleInClazz.equals(spaceMember.getRoleInClazz())) {
                        count++;
                        tempList.add(spaceMember);
                    }
                }
            }
            // Role "3" gets a header only when it has members and never offers add; the other
            // three roles always get one, even with a count of 0. Example: two members of role "4"
            // and one of role "3" give [H6(0), H1(0), H4(2), m, m, H3(1), m].
            if ("3".equals(roleInClazz)) {
                if (tempList != null && tempList.size() > 0) {
                    SpaceMemberHeader header = new SpaceMemberHeader(roleInClazz, count, false);
                    tempList.add(0, header);
                    list.addAll(tempList);
                }
            } else {
                SpaceMemberHeader header = new SpaceMemberHeader(roleInClazz, count, isAdd);
                tempList.add(0, header);
                list.addAll(tempList);
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // right_cancel is the confirm button, and clicking it carries out the deletion of the
            // checked members.
            case R.id.right_cancel:
                handleCancelClick();
                break;
            case R.id.right_1:
                enterDeleteMode();
                break;
            case R.id.goback:
                finishWithResult();
                break;
            case R.id.rlo_new_member:
                openNewMemberPage();
                break;
            default:
                break;
        }
    }

    /**
     * Result 334 returns the local list under "create_space_member". Result 333 returns the member
     * count and the comma-joined ids for roles "6", "1" and "4", with an empty string for any role
     * that has no members.
     */
    private void finishWithResult() {
        if (clazz == null) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("create_space_member", spaceMembers);
            setResult(334, intent);
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("count", memberIds.size());
            intent.putExtra("adminIds", roleIdsMap.get("6") == null
                    ? "" : roleIdsMap.get("6").toString());
            intent.putExtra("teacherIds", roleIdsMap.get("1") == null
                    ? "" : roleIdsMap.get("1").toString());
            intent.putExtra("studentIds", roleIdsMap.get("4") == null
                    ? "" : roleIdsMap.get("4").toString());
            setResult(333, intent);
            finish();
        }
    }

    private void handleCancelClick() {
        if (clazz == null) {
            deleteLocalMembers();
        } else {
            deleteRemoteMembers();
        }
    }

    /**
     * Collects the checked members first and removes them afterwards, so the list is not changed
     * while it is being iterated. showMembers then turns check mode off.
     */
    private void deleteLocalMembers() {
        List<SpaceMember> delList = new ArrayList<SpaceMember>();
        for (SpaceMember sm : spaceMembers) {
            if (sm.isChecked()) {
                delList.add(sm);
            }
        }
        spaceMembers.removeAll(delList);
        showMembers(spaceMembers);
    }

    /**
     * Swaps the delete icon for the confirm text and shows the checkboxes; tapping confirm then
     * runs handleCancelClick.
     */
    private void enterDeleteMode() {
        delete.setVisibility(View.GONE);
        confirm.setVisibility(View.VISIBLE);
        adapter.setCheckVisible(true);
        adapter.notifyDataSetChanged();
    }

    private void openNewMemberPage() {
        Intent intent = new Intent(this, ClassSpaceNewMemberActivity.class);
        intent.putExtra("bean", clazz);
        startActivityForResult(intent, 374);
    }

    /**
     * Example: checked u1 and u3 give "u1,u3". A comma is written only before a second or later
     * id, and the result is empty when nothing is checked.
     */
    private String getCheckedUserIds() {
        StringBuilder sb = new StringBuilder();
        for (Object obj : listItems) {
            if (obj instanceof SpaceMember) {
                SpaceMember sm = (SpaceMember) obj;
                if (sm.isChecked()) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(sm.getUserId());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Sends all checked ids in one POST with _method set to DELETE. On success the ids leave
     * memberIds and the list is fetched again behind a new dialog; on failure the list and its
     * checks stay as they were.
     */
    private void deleteRemoteMembers() {
        progressDialog = new BXProgressDialog(this, getString(R.string.deleting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        final String deleteIds = getCheckedUserIds();
        if (!TextUtils.isEmpty(deleteIds)) {
            RequestParams params = new RequestParams();
            params.put("_method", "DELETE");
            params.put("userIds", deleteIds);
            AsyncHttpHelper.postClassUsers(new BxTextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    progressDialog.cancel();
                    String[] deleteIdArray = deleteIds.split(",");
                    // Arrays.asList wraps the split ids, so removeAll drops each matching id.
                    memberIds.removeAll(Arrays.asList(deleteIdArray));
                    requestMembers();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    progressDialog.cancel();
                    showErrorToast(responseString);
                }
            }, params, clazz.getClazzId());
        } else {
            // nothing checked: no request is sent, so close the dialog again
            progressDialog.cancel();
        }
    }

}
