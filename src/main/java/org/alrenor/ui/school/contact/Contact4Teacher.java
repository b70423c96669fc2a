/*
 * Shows the school contact book as three switchable tab fragments (teachers, students, usual
 * contacts). When started to pick people, it also shows a bottom strip of chosen-contact chips.
 * onCreate reads the intent flags, then initViews finds the shared views and calls initTabs, which
 * opens tab 0 through showTab. Radio buttons, their matching check boxes and the choose-mode popup
 * all end in showTab, which hides the current fragment and adds or shows the target one. Fragments
 * and the controller call back into the public chip, loading and refresh methods. The sure and
 * back buttons finish the activity, with a result chosen by the flag that started it.
 */
package org.alrenor.ui.school.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.AppManager;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.BaseContact;
import org.alrenor.model.CheckableOrg;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.NewMiddleArrowPopDialog;
import org.alrenor.utils.LogUtils;

/**
 * 教师通讯录
 */
public class Contact4Teacher extends FragmentActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * True whenever the screen is used to pick recipients. It is set by the sms extra directly, or
     * implied by the IM, mail or circle flags in onCreate.
     */
    private boolean chooseMode;
    public boolean selectionChanged;

    /**
     * 来自即时通讯的请求
     */
    private boolean requestFromIm;

    /**
     * 邮件发送
     */
    private boolean requestFromMail;

    /**
     * 圈子添加成员
     */
    private boolean requestFromQz;

    /**
     * Built lazily on the first title tap and reused afterwards.
     */
    private NewMiddleArrowPopDialog tabPopDialog;

    /**
     * Assigned only in choose mode; the tab popup is anchored to it.
     */
    private Button choosedTabTitleButton;

    private View loadingBar;

    private View refreshView;

    public ContactController controller;

    private BxApplication app;

    // 显示已选择的容器
    private LinearLayout choosedContainer;
    private HorizontalScrollView choosedScroll;

    // tab相关的控件
    private RadioGroup tabGroup;
    private RadioButton radioTeacher;
    private RadioButton radioStudent;
    private RadioButton radioUsual;

    /**
     * 三个tab对应的按钮
     */
    private CheckBox[] tabCheckBoxes;

    private View bottomBar;
    private View chooseStateView;
    private View normalStateView;

    // 三个tab对应的fragment类
    private final Class[] tabClasses = {TabTeacherContact.class, TabStudentContact.class, TabUsualContact.class};

    /**
     * Fragment last passed to showTab; refresh requests and department results are forwarded to
     * it.
     */
    private TeacherFragment currentFragment;

    // 三个tab对应的fragment实例
    private TeacherFragment[] tabFragments = new TeacherFragment[tabClasses.length];

    /**
     * 当前选中的tab fragment:<br>
     * <br>
     * 0 : 老师<br>
     * 1 : 学生<br>
     * 2 : 常用联系人<br>
     */
    private int currentIndex;

    public final int maxChoosed = 4;

    /**
     * Sizes tabCheckBoxes; initTabs fills exactly three slots.
     */
    public final int tabCount = 3;

    public boolean isChooseMode() {
        return chooseMode;
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        controller = new ContactController();
        // Each flag defaults to false, so a plain launch opens browsing mode with all three tabs.
        this.requestFromIm = getIntent().getBooleanExtra("requestFromIM", false);
        this.chooseMode = getIntent().getBooleanExtra("requestFromSms", false);
        this.requestFromMail = getIntent().getBooleanExtra("requestFromMail", false);
        this.requestFromQz = getIntent().getBooleanExtra("requestFromQZ", false);

        // Flags cascade: circle requests reuse the IM path, and IM or mail both imply choose mode.
        // For example, requestFromQZ alone ends with requestFromQz, requestFromIm and chooseMode
        // all true.
        if (requestFromQz) {
            requestFromIm = true;
        }

        if (requestFromIm || requestFromMail) {
            chooseMode = true;
        }

        AppManager.getInstance().addActivity(this);
        app = BxApplication.getInstance();
        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.contact4teacher);
        initViews();
    }

    /**
     * Must run after initViews has assigned normalStateView and chooseStateView, which it toggles
     * here.
     */
    private void initTabs() {
        tabCheckBoxes = new CheckBox[tabCount];
        tabCheckBoxes[0] = (CheckBox) findViewById(R.id.tab_cb_1);
        tabCheckBoxes[1] = (CheckBox) findViewById(R.id.tab_cb_2);
        tabCheckBoxes[2] = (CheckBox) findViewById(R.id.tab_cb_3);

        tabCheckBoxes[0].setOnClickListener(this);
        tabCheckBoxes[1].setOnClickListener(this);
        tabCheckBoxes[2].setOnClickListener(this);

        tabGroup = (RadioGroup) findViewById(R.id.tab_rg_menu);

        // Choose mode hides the third tab as both radio and check box, so only indices 0 and 1 can
        // be reached there.
        if (chooseMode) {
            tabGroup.getChildAt(2).setVisibility(View.GONE);
            tabCheckBoxes[2].setVisibility(View.GONE);
            normalStateView.setVisibility(View.GONE);
            chooseStateView.setVisibility(View.VISIBLE);
            choosedTabTitleButton = ((Button) findViewById(R.id.choosedTabTitle));
        } else {
            normalStateView.setVisibility(View.VISIBLE);
            chooseStateView.setVisibility(View.GONE);
        }

        radioTeacher = (RadioButton) tabGroup.findViewById(R.id.tab_rb_1);
        radioStudent = (RadioButton) tabGroup.findViewById(R.id.tab_rb_2);
        radioUsual = (RadioButton) tabGroup.findViewById(R.id.tab_rb_3);

        radioTeacher.setOnCheckedChangeListener(this);
        radioStudent.setOnCheckedChangeListener(this);
        radioUsual.setOnCheckedChangeListener(this);

        // currentIndex is still 0 and no fragment exists yet, so showTab only creates and adds the
        // teacher tab.
        this.showTab(0);
    }

    /**
     * Runs on a background thread because it may block. The org's contact list can still be
     * loading, so it polls every 50 ms up to 600 times (about 30 seconds) and then gives up
     * silently. The list is copied before posting to the UI thread, so the UI loop iterates a
     * snapshot.
     */
    public void addDepartmentContacts(final String depId) {

        BxApplication.getInstance().runOnBackground(new Runnable() {

            @Override
            public void run() {

                // getOrg returns null for an unregistered id, so depId must already be registered
                // with ContactChooseHelper.
                CheckableOrg org = ContactChooseHelper.getInstance().getOrg(depId);

                List<BaseContact> data = org.getData();
                int tryTimes = 0;
                // 等待数据加载，最多重试600次
                while (data == null && tryTimes < 600) {
                    tryTimes++;
                    data = org.getData();
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {

                    }
                }
                if (data == null) {

                    return;
                }

                final List<BaseContact> tmp = new ArrayList<BaseContact>(data);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // addContactTag skips contacts whose chip already exists, so adding a
                        // department twice does not duplicate chips.
                        for (BaseContact bc : tmp) {
                            addContactTag(bc, depId);
                        }
                        tmp.clear();
                    }
                });
            }
        });
    }

    /**
     * Unlike adding, this runs on the caller's thread and does not wait; if the org has no data
     * yet, nothing is removed.
     */
    public void removeDepartmentContacts(final String depId) {

        CheckableOrg org = ContactChooseHelper.getInstance().getOrg(depId);
        List<BaseContact> data = org.getData();
        if (data == null) {
            return;
        }

        for (BaseContact bc : data) {
            removeContactTag(bc, depId);
        }
    }

    /**
     * Chips are tagged scUserId#depId. The same user chosen through two departments therefore
     * shows two chips, and each chip goes away only with its own department. Needs choose mode,
     * the only mode where choosedContainer is assigned.
     */
    public void addContactTag(BaseContact model, String depId) {

        StringBuilder tag = new StringBuilder(model.getScUserId());
        tag.append("#").append(depId);

        if (choosedContainer.findViewWithTag(tag.toString()) != null) {

            return;
        }

        View view = LayoutInflater.from(this).inflate(
                R.layout.contact_add_scroll_item, null);
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        view.setTag(tag.toString());
        TextView name = (TextView) view.findViewById(R.id.name);

        name.setText(model.getName());

        // Inserting at childCount - 1 keeps the dashed placeholder from initViews as the last
        // child.
        choosedContainer.addView(view, choosedContainer.getChildCount() - 1);
        ImageLoader.getInstance().displayImage(model.getAvatarUrl(), avatar);
        // Delayed by 500 ms so layout can run first; scrolling to the container's measured width
        // brings its right end into view.
        choosedScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 滚动至最右
                choosedScroll.smoothScrollTo(choosedContainer.getMeasuredWidth(), 0);
            }
        }, 500);
    }

    public void removeContactTag(BaseContact model, String depId) {

        StringBuilder tag = new StringBuilder(model.getScUserId());
        tag.append("#").append(depId);
        // Rebuilds the same scUserId#depId tag as addContactTag to find the chip.
        choosedContainer.removeView(choosedContainer.findViewWithTag(tag.toString()));
    }

    /**
     * Posts to the UI thread, so background work such as a refresh can toggle the bar.
     */
    public void setLoadingVisible(final boolean isShow) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                loadingBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setRefreshEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                refreshView.setEnabled(enabled);
            }
        });
    }

    /**
     * Looks up the shared views first, because initTabs, called last, depends on them.
     */
    private void initViews() {

        bottomBar = findViewById(R.id.friends_bottom);
        chooseStateView = findViewById(R.id.chooseStateRl);
        normalStateView = findViewById(R.id.normalStateRl);
        loadingBar = findViewById(R.id.loadingBar);
        refreshView = findViewById(R.id.refresh);

        if (chooseMode) {

            // The extra bottomView stays only for IM requests (circle included); sms and mail hide
            // it.
            if (!requestFromIm) {

                View bottomView = findViewById(R.id.bottomView);
                bottomView.setVisibility(View.GONE);
            }
            bottomBar.setVisibility(View.VISIBLE);
            choosedContainer = ((LinearLayout) findViewById(R.id.friends_choosed_ll));
            choosedScroll = (HorizontalScrollView) findViewById(R.id.friends_hscroll);
            // Placeholder chip with a dashed square; it stays last because addContactTag inserts
            // before it.
            View view = LayoutInflater.from(this).inflate(R.layout.contact_add_scroll_item, null);
            ((ImageView) view.findViewById(R.id.avatar)).setImageResource(R.drawable.square_dash_bg1);
            choosedContainer.addView(view);
        } else {

            bottomBar.setVisibility(View.GONE);
        }
        initTabs();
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

            case R.id.choosedTabTitle:
                showTabPopup();
                break;

            // Branch order matters because the flags overlap. Circle requests also carry
            // requestFromIm and chooseMode, so they must be tested first.
            case R.id.sure:

                if (requestFromQz) {

                    // Result codes: circle returns RESULT_OK, while sms and mail return 1 here and
                    // 2 on back.
                    finishWithOk();
                } else if (requestFromIm) {

                    sendSubscriptions();
                } else if (chooseMode) {

                    finishChoosed();
                }
                break;

            case R.id.refresh:

                refreshData();
                break;

            case R.id.search:
                startActivity(new Intent(this, ContactSearchActivity.class));
                break;

            // Check box taps only check the matching radio; onCheckedChanged then switches the
            // tab.
            case R.id.tab_cb_1:
                radioTeacher.setChecked(true);
                break;

            case R.id.tab_cb_2:
                radioStudent.setChecked(true);
                break;

            case R.id.tab_cb_3:
                radioUsual.setChecked(true);
                break;
        }
    }

    /**
     * 选择tab
     */
    private void showTabPopup() {

        int width = getResources().getDimensionPixelSize(R.dimen.view_100dp);
        if (tabPopDialog == null) {

            tabPopDialog = new NewMiddleArrowPopDialog(this, getResources().getStringArray(R.array.contact_tabs), new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    tabPopDialog.dismiss();
                    changeTab(position);
                }
            }, width);
        }
        tabPopDialog.showAsDropDown(choosedTabTitleButton, 0, 0);
    }

    private void changeTab(int pos) {

        // Only the two tabs available in choose mode have titles. Any other position still
        // switches the tab without renaming the button.
        if (pos == 0) {

            choosedTabTitleButton.setText(R.string.teacher);
        } else if (1 == pos) {

            choosedTabTitleButton.setText(R.string.student);
        }
        showTab(pos);
    }

    /**
     * 圈子邀请 选择 确定
     */
    private void finishWithOk() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * 友邻请求发送
     */
    private void sendSubscriptions() {

        final BXProgressDialog dialog = app
                .createProgressDialog(this, getString(R.string.snedingFriendSubscriptions));
        dialog.show();
        // Friend requests run on the task executor, and the controller receives the progress
        // dialog shown above.
        app.runOnTaskExecutor(new Runnable() {

            @Override
            public void run() {

                controller.sendFriendRequests(Contact4Teacher.this, dialog);
            }
        });
    }

    /**
     * 短信 邮件 选择 完成
     */
    private void finishChoosed() {
        setResult(1);
        finish();
    }

    private void refreshData() {
        // Shows the loading bar and disables the refresh button before asking the current fragment
        // to reload.
        setLoadingVisible(true);
        setRefreshEnabled(false);
        currentFragment.refreshContacts();
    }

    @Override
    public void onBackPressed() {
        // IM requests clear every org's selection instead of setting a result. Sms and mail return
        // 2, distinct from the 1 sent by the sure button.
        if (requestFromIm) {
            ContactChooseHelper.getInstance().clearAllOrgs();
        } else if (chooseMode) {
            setResult(2);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request 3 with result 1 means retry loading. Request 4 with RESULT_OK carries the chosen
        // department index in the pos extra, defaulting to 0.
        if (3 == requestCode) {

            if (1 == resultCode) {// 重试获取数据

                refreshData();
            }
        } else if (4 == requestCode) {

            if (-1 == resultCode) {

                int pos = intent.getIntExtra("pos", 0);
                currentFragment.selectDepartment(pos);
                LogUtils.info("Contact4Teacher", "back from change dep");
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Unchecking also fires this listener; only the newly checked radio triggers showTab, so
        // each switch runs once.
        if (isChecked) {

            switch (buttonView.getId()) {

                case R.id.tab_rb_1:
                    showTab(0);
                    break;

                case R.id.tab_rb_2:
                    showTab(1);
                    break;

                case R.id.tab_rb_3:
                    showTab(2);
                    break;
            }
        }
    }

    /**
     * Keeps the check boxes exclusive: for index 1, only the second box ends up checked.
     */
    private void updateTabCheckBoxes(int index) {

        for (int i = 0; i < tabCheckBoxes.length; i++) {

            tabCheckBoxes[i].setChecked(i == index);
        }
    }

    /**
     * Hides the current fragment through both its own hideFragment hook and the transaction. It
     * creates the target on first use through its no-arg constructor and caches it, then adds or
     * shows it. Example: going from tab 0 to 1 the first time hides tab 0 and adds a new
     * TabStudentContact; returning to 0 later only shows the cached fragment.
     */
    private void showTab(int index) {
        updateTabCheckBoxes(index);
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        TeacherFragment curFrag = tabFragments[currentIndex];
        if (curFrag != null) {
            curFrag.hideFragment();
            ft.hide(curFrag);
        }
        TeacherFragment frag = tabFragments[index];
        if (frag == null) {

            try {
                frag = (TeacherFragment) tabClasses[index].newInstance();
                tabFragments[index] = frag;
            } catch (Exception e) {
                LogUtils.debug("", Log.getStackTraceString(e));
            }
        }
        if (!frag.isAdded()) {

            ft.add(R.id.realContent, frag);
        } else {
            frag.showFragment();
            ft.show(frag);
        }
        currentFragment = frag;
        ft.commit();
        // Updated after the commit so the next call hides this fragment.
        currentIndex = index;
    }
}
