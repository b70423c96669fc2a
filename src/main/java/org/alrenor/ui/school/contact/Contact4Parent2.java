/*
 * Shows a department-grouped contact list and loads each department's members from the local
 * contact database on a single background thread. The members appear sorted, with a letter side
 * bar for jumping through the list. On start it shows the departments at once if the database
 * already has public entries; otherwise it asks the server through ContactController2, and refresh
 * stays off until showDepartments or stopLoading turns it back on. In choose mode, department
 * check boxes and list taps add or remove avatar items in a horizontal strip, keyed by user id and
 * department id, and the sure button returns a result or sends friend requests. currentDep and
 * lastDep track which department view is disabled as the one shown.
 */
package org.alrenor.ui.school.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.ContactDBController;
import org.alrenor.model.BaseContact;
import org.alrenor.model.CheckableOrg;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.GroupListView;
import org.alrenor.ui.common.SideBar;
import org.alrenor.ui.view.ContactDepartmentView;
import org.alrenor.utils.LogUtils;

public class Contact4Parent2 extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private BxApplication app;

    String logTag = "Contact4Parent2";

    private ContactDBController contactDb;

    /**
     * True when the screen was opened to pick contacts; onCreate also forces it on when
     * requestFromMail is set.
     */
    private boolean chooseMode = false;

    private ContactController2 contactController;

    private LinearLayout depsLayout;

    private View depsScrollView;

    /**
     * Index into depViews of the department whose contacts are listed; showDepartments resets it
     * to 0.
     */
    private int currentDep;

    /**
     * Index of the previously shown department, whose view onDepClicked enables again before
     * disabling the new one.
     */
    private int lastDep;

    private View friendsBottomBar;

    private View chooseStateBar;

    private View normalStateBar;

    private LinearLayout chosenFriendsLayout;

    private HorizontalScrollView chosenFriendsScroll;

    /**
     * List shared with contactAdapter; loadContacts clears and refills it in place, and after the
     * first load the adapter is only notified, never recreated.
     */
    private List<BaseContact> contacts = new ArrayList<BaseContact>();

    private ContactAdapter contactAdapter;

    private GroupListView contactListView;

    private boolean fromMail = false;

    private SideBar sideBar;

    private TextView letterPopup;

    private WindowManager windowManager;

    private ProgressBar progressBar;

    /**
     * One view per department name, built by showDepartments; it stays null until that runs, and
     * onDepClicked and getCurrentDepCheckBox index into it.
     */
    private ContactDepartmentView[] depViews;

    List<String> depNames = new ArrayList<String>();

    /**
     * Only assigned in choose mode; otherwise null is handed to every department view.
     */
    private View.OnClickListener depCheckListener;

    private TextView emptyView;

    /**
     * A single thread, so contact loads, server fetches and detail lookups run one after another
     * in the order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private void runInBackground(Runnable task) {
        executor.execute(task);
    }

    private View refreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact4parent2);
        app = BxApplication.getInstance();
        contactDb = new ContactDBController(this);
        // Either extra turns on choose mode; a mail request also makes the sure button just return
        // a result.
        chooseMode = getIntent().getBooleanExtra("requestFromIM", false);
        fromMail = getIntent().getBooleanExtra("requestFromMail", false);
        contactController = new ContactController2();
        String[] tmp = getResources().getStringArray(R.array.contact4ParentDeps);
        depNames.addAll(Arrays.asList(tmp));
        // Each department is registered under its array index as a string id, so the third name
        // gets id "2". The click handlers read tag_dep_index back both as this id and as the index
        // into depViews.
        for (int i = 0; i < tmp.length; i++) {
            CheckableOrg org = new CheckableOrg(String.valueOf(i), tmp[i]);
            ContactChooseHelper.getInstance().registerOrg(org);
        }
        if (fromMail) {
            chooseMode = true;
        }
        if (chooseMode) {
            depCheckListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CompoundButton buttonView = (CompoundButton) v;
                    // The box's state after the click decides whether the department is selected
                    // or cleared.
                    boolean isChecked = buttonView.isChecked();
                    if (((buttonView.getTag(R.id.tag_dep) != null) || (buttonView
                            .getTag(R.id.tag_dep_index) != null))) {
                        final String depId = buttonView.getTag(R.id.tag_dep_index).toString();
                        if (isChecked) {
                            // Selecting also switches the list to this department and adds all its
                            // members to the chosen strip.
                            ContactChooseHelper.getInstance().selectDep(depId);
                            onDepClicked(buttonView);
                            loadDepContacts(depId);
                        } else {
                            // Clearing still switches the list to this department, then takes its
                            // members out of the strip.
                            ContactChooseHelper.getInstance().unselectDep(depId);
                            onDepClicked(buttonView);
                            removeDepContacts(depId);
                        }
                    } else {
                        LogUtils.verbose("dep tag:", "null");
                    }
                }

            };
        }
        // Views must exist before initData, because that path may call showDepartments and loadContacts
        // right away.
        initViews();
        initData();
    }

    // 选中部门，异步加载成员
    public void loadDepContacts(final String depId) {
        BxApplication.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                CheckableOrg org = ContactChooseHelper.getInstance().getOrg(depId);
                List<BaseContact> data = org.getData();
                // Waits by re-reading org.getData() every 50 ms, up to 600 times, which is 30,000
                // ms; if the data is still null after that, nothing is added.
                int tryTimes = 0;
                // 最多等待30秒，直到部门成员加载完成
                while ((data == null) && (tryTimes < 600)) {
                    tryTimes++;
                    data = org.getData();
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
                if (data != null) {
                    // Copies the data so the UI-thread loop walks its own snapshot rather than the
                    // org's list.
                    final List<BaseContact> tmp = new ArrayList<BaseContact>(data);
                    Contact4Parent2.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (BaseContact bc : tmp) {
                                // addChosenFriend skips a member already in the strip under the
                                // same department, so no duplicate item appears.
                                addChosenFriend(bc, depId);
                            }
                            // 清空tmp，扫尾工作
                            tmp.clear();
                        }
                    });
                }
            }
        });

    }

    // 取消部门，移除成员
    protected void removeDepContacts(String depId) {
        // Unlike loading, this does not wait: if the org's data is still null, nothing is removed.
        CheckableOrg org = ContactChooseHelper.getInstance().getOrg(depId);
        List<BaseContact> data = org.getData();
        if (data == null) {
            return;
        }
        for (BaseContact bc : data) {
            removeChosenFriend(bc, depId);
        }
    }

    protected void onDepClicked(View v) {
        try {
            // The tag holds the department index; a missing tag or a non-number lands in the catch
            // below and is only logged.
            currentDep = Integer.parseInt(v.getTag(R.id.tag_dep_index).toString());
            // Outside choose mode, tapping the department already shown does nothing; in choose
            // mode it always reloads, because ticking a check box also comes through here.
            if (chooseMode || (currentDep != lastDep)) {
                ContactChooseHelper.getInstance().setCurrentOrgId(String.valueOf(currentDep));
                // The old view is re-enabled before the new one is disabled, so when both indexes
                // are the same the view ends up disabled.
                depViews[lastDep].setEnabled(true);
                depViews[currentDep].setEnabled(false);
                lastDep = currentDep;
                loadContacts(currentDep);
            }
        } catch (Exception e) {
            LogUtils.debug(logTag, Log.getStackTraceString(e));
        }
    }

    public void showDepartments() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the posted runnable, because the activity may have
                    // begun finishing between posting and running.
                    if (isFinishing()) {
                        return;
                    }
                    int len = depNames.size();
                    if (len > 0) {
                        depsScrollView.setVisibility(View.VISIBLE);
                        depsLayout.removeAllViews();
                        // Rebuilding resets the selection to the first department and throws away
                        // any earlier views.
                        currentDep = 0;
                        lastDep = 0;
                        depViews = null;
                        depViews = new ContactDepartmentView[len];
                        // One listener instance is shared by every department view built below.
                        DepItemClickListener depTextClickListener = new DepItemClickListener();
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        for (int index = 0; index < len; index++) {
                            depViews[index] = new ContactDepartmentView(Contact4Parent2.this);
                            depViews[index].setup(Contact4Parent2.this, chooseMode, depNames
                                    .get(index), depCheckListener, null, depTextClickListener,
                                    index);
                            depViews[index].setLayoutParams(lp);
                            // The last department gets no trailing separator.
                            if (index == (len - 1)) {
                                depViews[index].hideSeparator();
                            }
                            depsLayout.addView(depViews[index]);
                        }
                        Contact4Parent2.this.loadFirstDepartment();
                        sideBar.setVisibility(View.VISIBLE);
                        contactListView.setmHeaderViewVisible(true);
                        contactListView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        sideBar.setVisibility(View.GONE);
                        depsScrollView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // Turns back on the refresh button that fetchFromServer turned off.
                    setRefreshEnabled(true);
                }
            });

        }
    }

    /**
     * Requires depViews to be non-empty; showDepartments calls this only when len > 0.
     */
    void loadFirstDepartment() {
        // currentDep was just reset to 0 by showDepartments, so this sets the current org id to
        // "0".
        ContactChooseHelper.getInstance().setCurrentOrgId(String.valueOf(currentDep));
        depViews[0].setEnabled(false);
        loadContacts(0);
    }

    public void stopLoading() {
        // setRefreshEnabled posts its own UI-thread runnable, so this method can be called from
        // any thread.
        setRefreshEnabled(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                // The empty view shows only when nothing is listed; a list that is already filled
                // stays visible.
                if (contacts == null || contacts.isEmpty()) {
                    contactListView.setVisibility(View.GONE);
                    sideBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                onBackPressed();
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.sure:
                // A mail request finishes with result code 1. Choose mode sends friend requests on
                // the task executor while a progress dialog is shown. In any other mode, sure does
                // nothing.
                if (fromMail) {
                    this.setResult(1);
                    finish();
                } else if (chooseMode) {
                    final BXProgressDialog dialog = createProgressBar(this, null);
                    dialog.show();
                    app.runOnTaskExecutor(new Runnable() {

                        @Override
                        public void run() {
                            contactController.sendFriendRequests(Contact4Parent2.this, dialog,
                                    contactDb);
                        }

                    });
                }
                break;
            case R.id.refresh:
                // The spinner shows now, and refresh stays disabled until the fetch path turns it
                // back on.
                progressBar.setVisibility(View.VISIBLE);
                refreshFromServer();
                break;
            case R.id.search:
                startActivity(new Intent(this, Contact4ParentSearchActivity.class));
                break;
        }
    }

    class DepItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onDepClicked(v);
        }

    }

    /**
     * Shows the spinner, then reads the department's contacts on the executor and hands the result
     * to the UI thread. Because the executor has one thread, loads finish in click order, so the
     * last department clicked is the last one shown.
     */
    private void loadContacts(final int depIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        runInBackground(new Runnable() {

            @Override
            public void run() {
                final List<BaseContact> tmp = contactDb.getPublicContacts("", depIndex, chooseMode);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Refills the shared list in place and sorts it before the adapter is
                        // created or notified, so the adapter always sees sorted data.
                        contacts.clear();
                        contacts.addAll(tmp);
                        if (contactAdapter == null) {
                            Collections.sort(contacts);
                            contactAdapter = new ContactAdapter(Contact4Parent2.this, contacts,
                                    chooseMode);
                            contactListView.setAdapter(contactAdapter);
                            progressBar.setVisibility(View.GONE);
                        } else {
                            Collections.sort(contacts);
                            contactAdapter.notifyDataSetChanged();
                            // After a department switch the list jumps back to the top.
                            contactListView.setSelection(0);

                            progressBar.setVisibility(View.GONE);
                        }

                        // An empty department hides the list and side bar and shows the empty view
                        // instead.
                        if (tmp.isEmpty()) {
                            contactListView.setVisibility(View.GONE);
                            sideBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {

                            contactListView.setVisibility(View.VISIBLE);
                            sideBar.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                });
            }
        });

    }

    private void initData() {
        // Local entries are shown without any network call; only an empty table triggers a server
        // fetch.
        if (contactDb.hasPublicWindowEntries()) {
            showDepartments();
        } else {
            refreshFromServer();
        }
    }

    private void refreshFromServer() {
        fetchFromServer(true);
    }

    /**
     * isManual is passed straight to the controller; refreshFromServer always passes true.
     */
    private void fetchFromServer(final boolean isManual) {
        // Refresh stays disabled until setRefreshEnabled(true) runs. showDepartments and
        // stopLoading both do that.
        setRefreshEnabled(false);
        runInBackground(new Runnable() {
            @Override
            public void run() {
                contactController.loadPublicPhoneContacts(app, Contact4Parent2.this, progressBar,
                        contactDb, isManual);
            }
        });
    }

    private void addChosenFriend(BaseContact model, String depId) {
        // The tag is the user id, "#" and the department id, so user u1 chosen under department 2
        // gets "u1#2". The same person chosen under two departments gets two separate items.
        StringBuilder tag = new StringBuilder(model.getScUserId());
        tag.append("#").append(depId);
        if (chosenFriendsLayout.findViewWithTag(tag.toString()) != null) {
            return;
        }
        View view = LayoutInflater.from(Contact4Parent2.this).inflate(
                R.layout.contact_add_scroll_item, null);
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(model.getName());
        view.setTag(tag.toString());
        // Inserts before the last child, the dashed placeholder added in initViews, so the
        // placeholder stays at the end of the strip.
        chosenFriendsLayout.addView(view, chosenFriendsLayout.getChildCount() - 1);
        ImageLoader.getInstance().displayImage(model.getAvatarUrl(), avatar);
        // Scrolls the strip to its far end after a 500 ms delay.
        chosenFriendsScroll.postDelayed(new Runnable() {

            @Override
            public void run() {
                chosenFriendsScroll.smoothScrollTo(chosenFriendsLayout.getMeasuredWidth(), 0);
            }

        }, 500);
    }

    private void removeChosenFriend(BaseContact model, String depId) {
        StringBuilder tag = new StringBuilder(model.getScUserId());
        tag.append("#").append(depId);
        chosenFriendsLayout.removeView(chosenFriendsLayout.findViewWithTag(tag.toString()));
    }

    private void initViews() {
        depsScrollView = findViewById(R.id.deps_scrollView);
        depsLayout = (LinearLayout) findViewById(R.id.deps_ll);
        friendsBottomBar = findViewById(R.id.friends_bottom);
        chooseStateBar = findViewById(R.id.chooseStateRl);
        normalStateBar = findViewById(R.id.normalStateRl);
        refreshButton = findViewById(R.id.refresh);
        emptyView = (TextView) findViewById(R.id.emptyView);
        // The chosen strip and its placeholder exist only in choose mode; otherwise
        // chosenFriendsLayout stays null.
        if (chooseMode) {
            normalStateBar.setVisibility(View.GONE);
            chooseStateBar.setVisibility(View.VISIBLE);
            friendsBottomBar.setVisibility(View.VISIBLE);
            chosenFriendsLayout = (LinearLayout) findViewById(R.id.friends_choosed_ll);
            chosenFriendsScroll = (HorizontalScrollView) findViewById(R.id.friends_hscroll);
            View view = LayoutInflater.from(this).inflate(R.layout.contact_add_scroll_item, null);
            ImageView img = (ImageView) view.findViewById(R.id.avatar);
            img.setImageResource(R.drawable.square_dash_bg1);
            chosenFriendsLayout.addView(view);
        } else {
            friendsBottomBar.setVisibility(View.GONE);
            normalStateBar.setVisibility(View.VISIBLE);
            chooseStateBar.setVisibility(View.GONE);
        }

        progressBar = (ProgressBar) findViewById(R.id.contactPB);
        contactListView = (GroupListView) findViewById(R.id.lvContact);
        contactListView.setOnItemClickListener(this);
        sideBar = (SideBar) findViewById(R.id.sideBar);
        contactListView.setGroupTitleView(this, R.layout.groupindex_title, R.id.contactitem_catalog);
        // Jumps the list to the first contact in the touched letter's section; -1 means no contact
        // falls under that letter.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                if (contactAdapter != null) {
                    int position = contactAdapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        contactListView.setSelection(position);
                    }
                }
            }
        });
        letterPopup = (TextView) LayoutInflater.from(this).inflate(R.layout.groupindex_popview,
                null);
        letterPopup.setVisibility(View.INVISIBLE);
        // The letter popup is added straight to the window manager as a non-focusable,
        // non-touchable overlay, which is why onDestroy removes it.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(letterPopup, lp);
        sideBar.setTextView(letterPopup);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, final int pos, long arg3) {
        if (chooseMode) {
            // A tap on the current user is ignored. Any other tap toggles the contact in the
            // current department's check map, and a contact not yet in the map becomes checked.
            BaseContact model = contactAdapter.getContacts().get(pos);
            if (app.isCurrentScUserId(model.getScUserId())) {
                return;
            }
            CheckableOrg org = ContactChooseHelper.getInstance().getCurrentOrg();
            Map<BaseContact, Boolean> checkMap = org.getCheckMap();
            // The row's tag is expected to be ContactAdapter's ViewHolder.
            ContactAdapter.ViewHolder holder = (ContactAdapter.ViewHolder) view.getTag();
            if (checkMap.containsKey(model)) {
                checkMap.put(model, !checkMap.get(model));
                holder.checkBox.setChecked(checkMap.get(model));
            } else {
                checkMap.put(model, true);
                holder.checkBox.setChecked(true);
            }
            // The strip follows the box's new state, keyed by the current org id.
            if (holder.checkBox.isChecked()) {
                addChosenFriend(model, ContactChooseHelper.getInstance().getCurrentOrgId());
            } else {
                removeChosenFriend(model, ContactChooseHelper.getInstance().getCurrentOrgId());
            }
            // Passes the new state and the current department's check box on to the org.
            org.onClick(holder.checkBox.isChecked(), getCurrentDepCheckBox());
        } else {
            runInBackground(new Runnable() {

                @Override
                public void run() {
                    // Outside choose mode, the tapped contact is looked up again by user id. A
                    // found contact opens the detail screen, and a null result shows a data error
                    // toast.
                    String accNo = contactAdapter.getContacts().get(pos).getScUserId();
                    BaseContact pc = contactDb.getPublicContact(accNo);
                    if (pc == null) {
                        app.showToast(R.string.getDataErr);
                    } else {
                        Intent intent = new Intent(Contact4Parent2.this, ContactDetail.class);
                        intent.putExtra("contact", pc);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        if (chooseMode) {
            // Leaving choose mode clears every org's selections.
            ContactChooseHelper.getInstance().clearAllOrgs();
        }
        finish();
    }

    public void setRefreshEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshButton.setEnabled(enabled);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the overlay added in initViews; nulling both fields stops a second removal.
        if (letterPopup != null && windowManager != null) {
            windowManager.removeView(letterPopup);
            letterPopup = null;
            windowManager = null;
        }
        super.onDestroy();
    }

    protected CheckBox getCurrentDepCheckBox() {
        // Relies on depViews having been built and on currentDep being a valid index into it.
        return depViews[currentDep].getCheckBox();
    }
}
