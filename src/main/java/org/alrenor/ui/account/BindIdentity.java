/*
 * Runs a three-page wizard that binds a user to a school account. Page 0 picks the province, city,
 * district and school. Page 1 collects the school code, school password and phone number. Page 2
 * takes an SMS verification code and creates the account. A CustomViewPager holds the pages, and
 * the step field tracks the visible one; goToStep is the only place step changes, and it also
 * refreshes the title, the next-button label and the page content. Network work goes to
 * BindController on the application's task executor, and each call receives this activity, usually
 * with a progress dialog.
 */
package org.alrenor.ui.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.BindController;
import org.alrenor.model.AreaBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.ClearEditText;
import org.alrenor.ui.common.CustomViewPager;
import org.alrenor.ui.settings.Agreement;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.Utils;
import org.json.JSONObject;

public class BindIdentity extends BaseActivity implements View.OnClickListener {

    public BxApplication app;

    /**
     * Request codes for startActivityForResult, which onActivityResult dispatches on; the two
     * public ones are reachable from other classes.
     */
    public static final int ACTIVITY_RESULT_AREA = 1;
    public static final int ACTIVITY_RESULT_GETSCUSERID = 4;
    private static final int ACTIVITY_ROLE_CHOOSE = 2;
    private static final int ACTIVITY_AGREEMENT_RETURN = 3;


    private TextView titleView;
    private TextView nextButton;
    private ClearEditText searchEdit;
    private LinearLayout pushLayout;
    public ListView areaListView;
    /**
     * The school list adapter for page 0. This class never assigns it, so the list click and
     * search handlers return early while it, or its area list, is null.
     */
    public RegistPageSchoolAdapter adapter;
    private BindController controller;

    public TextView provinceText;
    public TextView cityText;
    public TextView districtText;

    public TextView greetingText;
    public TextView agreementLink;

    private LinearLayout provinceLayout;

    private LinearLayout cityLayout;
    private LinearLayout districtLayout;

    private EditText schoolCodeEdit;
    private EditText schoolPwdEdit;

    public CheckBox agreeCheckBox;

    private EditText phoneEdit;
    public Button regetCodeButton;

    public EditText verificationCodeEdit;
    public EditText passwordEdit;
    public EditText confirmPasswordEdit;

    /**
     * Captured from the page-1 fields when next is pressed on step 1 and reused unchanged by
     * requestRule, so a resend from page 2 submits the same school code, password and phone
     * number.
     */
    public String schoolCode;
    public String schoolPassword;
    public String phoneNumber;

    private CustomViewPager viewPager;
    /**
     * Index of the visible wizard page, 0 to 2, matching the ViewPager item; goToStep keeps the
     * two in line.
     */
    private int step;

    private MyCountDownTimer countDownTimer;
    private View chooseRoleLayoutView;
    public EditText trueNameEdit;
    public LinearLayout roleLayout;
    public TextView roleText;
    public TextView hintText;
    public TextView nameText;
    public String roleHintTemplate;
    public JSONObject json;
    /**
     * Stays -1 until a role is picked; a pick at list position pos stores pos + 7, so position 0
     * gives 7.
     */
    public int roleCode = -1;

    /**
     * The selected school. goNext refuses to leave step 0 while it is null, and any new province,
     * city or district choice resets it to null.
     */
    public AreaBean schoolArea;
    public AreaBean districtArea;
    public AreaBean provinceArea;
    public AreaBean cityArea;

    private SMSReceiver smsReceiver;

    /**
     * The content view must be set before initViews, because initViews looks up the title, next
     * button and pager through the activity's own findViewById; syncAreas then starts loading area
     * data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_bind);
        controller = new BindController();
        app = BxApplication.getInstance();
        initViews();
        syncAreas();
    }


    private void initViews() {
        // 注册短信接收
        smsReceiver = new SMSReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // The receiver stays registered for the activity's whole lifetime and is unregistered in
        // onDestroy. It listens for the incoming-SMS broadcast so the code field can fill itself.
        this.registerReceiver(smsReceiver, filter);

        // Only three layouts are inflated, and their order in this list defines the page indices
        // used by step: 0 for area and school, 1 for credentials and phone, 2 for the SMS code and
        // passwords.
        List<View> viewList = new ArrayList<View>();
        LayoutInflater lf = LayoutInflater.from(this);
        View view1 = lf.inflate(R.layout.layout_bind_step1, null);
        View view2 = lf.inflate(R.layout.layout_bind_step2, null);

        View view4 = lf.inflate(R.layout.layout_bind_step4, null);

        pushLayout = (LinearLayout) view1.findViewById(R.id.bind_step1_push_ll);

        this.provinceText = (TextView) view1.findViewById(R.id.bind_spinner1);
        this.cityText = (TextView) view1.findViewById(R.id.bind_spinner2);
        this.districtText = (TextView) view1.findViewById(R.id.bind_spinner3);

        this.provinceLayout = (LinearLayout) view1.findViewById(R.id.bind_layout1);
        this.cityLayout = (LinearLayout) view1.findViewById(R.id.bind_layout2);
        this.districtLayout = (LinearLayout) view1.findViewById(R.id.bind_layout3);

        this.provinceLayout.setOnClickListener(this);
        this.cityLayout.setOnClickListener(this);
        this.districtLayout.setOnClickListener(this);

        this.areaListView = (ListView) view1.findViewById(R.id.bind_step1_lv);
        this.areaListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                // Positions index straight into the adapter's area list, so nothing can be chosen
                // until that list exists.
                if (BindIdentity.this.adapter == null || null == BindIdentity.this.adapter.getAreas()) {
                    return;
                }
                BindIdentity.this.schoolArea = BindIdentity.this.adapter.getAreas().get(pos);
                LogUtils.verbose("choosedArea4:", BindIdentity.this.schoolArea.toString());
                // Redraws the rows so the list reflects the new choice, then returns to the normal
                // page layout and hides the keyboard.
                BindIdentity.this.adapter.notifyDataSetChanged();
                closeSchoolSearch();
            }
        });
        searchEdit = (ClearEditText) view1.findViewById(R.id.bind_step1_edit);
        searchEdit.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, int start,
                                      int before, int count) {
                if (BindIdentity.this.adapter == null || BindIdentity.this.adapter.getAreas() == null) {
                    return;
                }
                // Filtering runs off the UI thread through the controller, using the full current
                // text. Each keystroke queues a new task, and nothing is queued before the school
                // list is loaded.
                BindIdentity.this.app.runOnTaskExecutor(new Runnable() {
                    @Override
                    public void run() {
                        BindIdentity.this.controller.filterBindSchools(BindIdentity.this, s.toString());
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // updateStepContent fills this label with the chosen school's name on entering page 1.
        this.greetingText = (TextView) view2.findViewById(R.id.bind_step2_hello);
        this.agreementLink = (TextView) view2.findViewById(R.id.bind_step2_agreeproto);
        agreementLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        this.agreementLink.setOnClickListener(this);
        this.schoolCodeEdit = (EditText) view2.findViewById(R.id.bind_step2_schoolcode);
        this.schoolPwdEdit = (EditText) view2.findViewById(R.id.bind_step2_schoolpwd);
        this.agreeCheckBox = (CheckBox) view2.findViewById(R.id.bind_step2_checkbox);

        this.phoneEdit = (ClearEditText) view2.findViewById(R.id.bind_step2_phone);

        this.hintText = (TextView) view4.findViewById(R.id.bind_step4_hello);
        this.regetCodeButton = (Button) view4.findViewById(R.id.bind_step4_regetcode);
        this.verificationCodeEdit = (EditText) view4.findViewById(R.id.bind_step4_verificationcode);
        this.passwordEdit = (EditText) view4.findViewById(R.id.bind_step4_bxpwd);
        this.confirmPasswordEdit = (EditText) view4.findViewById(R.id.bind_step4_bxpwd2);

        chooseRoleLayoutView = view4.findViewById(R.id.llo_choose_role);
        chooseRoleLayoutView.setOnClickListener(this);
        roleLayout = (LinearLayout) view4.findViewById(R.id.bind_step4_choose_role);
        chooseRoleLayoutView.setOnClickListener(this);
        this.nameText = (TextView) view4.findViewById(R.id.bind_step4_name);
        this.trueNameEdit = (EditText) view4.findViewById(R.id.bind_step4_truename);
        this.roleText = (TextView) view4.findViewById(R.id.tv_choose_role);

        viewList.add(view1);
        viewList.add(view2);
        viewList.add(view4);


        titleView = (TextView) this.findViewById(R.id.title);
        this.nextButton = (TextView) this.findViewById(R.id.ok);
        this.nextButton.setVisibility(View.VISIBLE);
        this.nextButton.setOnClickListener(this);
        this.nextButton.setText(this.getString(R.string.next));
        this.viewPager = (CustomViewPager) this.findViewById(R.id.bind_viewpager);
        // Pages are built once and kept. instantiateItem adds the same prebuilt view and returns
        // it as the page key, which is why isViewFromObject compares by identity and destroyItem
        // only detaches it. This local PagerAdapter is separate from the adapter field.
        final List<View> pages = viewList;
        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object obj) {
                return view == obj;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                container.removeView(pages.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }
        };
        this.viewPager.setAdapter(adapter);
    }

    /**
     * Without network, it only shows a toast and the area pickers stay unloaded. Otherwise the
     * progress dialog is handed to the controller, together with this activity, for the background
     * sync.
     */
    private void syncAreas() {
        if (!Utils.isNetworkAvailable()) {
            app.showToast(R.string.net_error_tip);
            return;
        }
        final BXProgressDialog bar = app.createProgressDialog(this, this
                .getString(R.string.tip_getting_data));
        app.runOnTaskExecutor(new Runnable() {

            @Override
            public void run() {
                BindIdentity.this.controller.syncBindAreas(BindIdentity.this, app, bar);
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id. Back and ok come from the title bar, the three area rows open the
        // controller's choosers, and the other ids belong to the wizard pages.
        switch (v.getId()) {
            case R.id.back:
                this.goBack();
                break;
            case R.id.ok:
                this.goNext();
                break;
            case R.id.bind_layout1:
                controller.showProvinceChooser(app,this);
                break;
            case R.id.bind_layout2:
                controller.showCityChooser(app,this);
                break;
            case R.id.bind_layout3:
                controller.showDistrictChooser(app,this);
                break;
            // Tapping the search box calls setPushLayoutVisible(true), which hides pushLayout;
            // closeSchoolSearch later shows it again.
            case R.id.bind_step1_edit:
                this.setPushLayoutVisible(true);
                break;
            case R.id.registHelp:
                // Help offers two recovery screens. Both are keyed by the chosen school's id,
                // which is read from schoolArea when an item is tapped.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.pleaseChoose);
                builder.setItems(R.array.registHelpItems,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0:
                                        //取回学工号
                                        Intent getBackScUserIdIntent = new Intent(
                                                BindIdentity.this, GetBackScUserId.class);
                                        // The result comes back under ACTIVITY_RESULT_GETSCUSERID,
                                        // and onActivityResult puts the returned code into the
                                        // school code field.
                                        getBackScUserIdIntent.putExtra("schoolId",
                                                BindIdentity.this.schoolArea
                                                        .getAreaId());
                                        startActivityForResult(getBackScUserIdIntent,
                                                ACTIVITY_RESULT_GETSCUSERID);
                                        break;
                                    case 1:
                                        //取回学校密码
                                        Intent getBackScUserPwdIntent = new Intent(BindIdentity.this, GetBackScUserPwd.class);
                                        // The password screen also gets whatever school code is
                                        // typed at this moment, and it is started without waiting
                                        // for a result.
                                        getBackScUserPwdIntent.putExtra("schoolId", BindIdentity.this.schoolArea.getAreaId());
                                        getBackScUserPwdIntent.putExtra("scUserId", schoolCodeEdit.getText().toString());
                                        startActivity(getBackScUserPwdIntent);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                Dialog helpDialog = builder.create();
                helpDialog.show();
                break;
            case R.id.bind_step2_agreeproto:
                this.startActivity(new Intent(this, Agreement.class));
                break;
            // A resend uses the values captured on step 1, not the current field contents.
            case R.id.bind_step4_regetcode:
                this.requestRule(true);
                break;
            case R.id.llo_choose_role:
                // Role choices come from the parentRole array. SelectItem's reply is handled in
                // the non-OK branch of onActivityResult, under result code 15.
                String[] strs = getResources().getStringArray(
                        R.array.parentRole);
                Intent roleIntent = new Intent(BindIdentity.this,
                        SelectItem.class);
                roleIntent.putExtra("datas", strs);
                roleIntent.putExtra("flag", 3);
                startActivityForResult(roleIntent, ACTIVITY_ROLE_CHOOSE);
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Acts only while pushLayout is hidden, that is, after the search box was tapped. It then
     * shows pushLayout again and dismisses the soft keyboard for the search field; if pushLayout
     * is already visible, the call does nothing.
     */
    public void closeSchoolSearch() {
        if (pushLayout.getVisibility() != View.VISIBLE) {  //恢复布局并隐藏手机键盘
            this.setPushLayoutVisible(false);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    /**
     * Passing true makes pushLayout GONE, and passing false makes it VISIBLE.
     */
    private void setPushLayoutVisible(boolean visiable) {
        if (!visiable) {
            pushLayout.setVisibility(View.VISIBLE);
        } else {
            pushLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on step 2 when finish is pressed. The verification code is read and trimmed inside the
     * background task, then passed with the progress dialog to the controller.
     */
    private void createAccount() {
        //提交短信验证码,创建账号
        final BXProgressDialog dialog = app.createProgressDialog(this, this
                .getString(R.string.tip_creatingAcc));
        app.runOnTaskExecutor(new Runnable() {

            @Override
            public void run() {
                String verificationCode = verificationCodeEdit.getText()
                        .toString().trim();
                controller.submitBindVerification(BindIdentity.this, app,verificationCode, dialog);
            }
        });
    }

    /**
     * On step 2 or 1, back moves one page back, and landing on step 1 also re-selects the chosen
     * school in the list. On step 0, a hidden pushLayout means the school search is open, so back
     * closes it and restores the selection instead of finishing; only the following back finishes.
     */
    private void goBack() {
        if (this.step > 0) {
            this.goToStep(this.step - 1);
            if (this.step == 1) {
                restoreSchoolSelection();
            }
        } else {
            if (pushLayout.getVisibility() == View.GONE) {
                closeSchoolSearch();
                restoreSchoolSelection();
            } else {
                this.finish();
            }
        }
    }

    /**
     * indexOf compares with AreaBean's equals. If schoolArea is null or not in the list, the index
     * is -1, and that value is passed to setSelection as it is.
     */
    private void restoreSchoolSelection() {
        if (adapter != null) {
            List<AreaBean> data = adapter.getAreas();
            if (data != null) {
                int index = data.indexOf(schoolArea);
                areaListView.setSelection(index);
            }
        }
    }

    /**
     * Step 0 only checks that a school is picked, then moves to page 1. Step 1 stores the fields
     * and starts the controller's submission, but this method does not move to step 2 itself. Step
     * 2 submits the SMS code.
     */
    private void goNext() {
        switch (this.step) {
            case 0:
                if (this.schoolArea == null) {
                    this.app.showToast(R.string.tip_unchoose_school);
                    return;
                } else {
                    goToStep(1);
                    return;
                }
            case 1:
                if (!Utils.isNetworkAvailable()) {
                    this.app.showToast(R.string.net_error_tip);
                    return;
                }
                // Trimmed values are stored in fields before the task runs, so the task and any
                // later resend read fixed strings rather than the EditTexts.
                schoolCode = schoolCodeEdit.getText().toString().trim();
                schoolPassword = schoolPwdEdit.getText().toString().trim();
                phoneNumber = phoneEdit.getText().toString().trim();
                final BXProgressDialog dialog = app.createProgressDialog(this,
                        this.getString(R.string.tip_getting_rule));
                this.app.runOnTaskExecutor(new Runnable() {

                    @Override
                    public void run() {
                        controller.submitBindCode(BindIdentity.this, app, dialog, schoolCode, schoolPassword,
                                phoneNumber);
                    }
                });
                return;
            case 2:
                this.createAccount();
                return;
            default:
                return;
        }
    }


    /**
     * Repeats the step-1 submission of goNext with the stored values and the same progress text;
     * the isReget argument is not read here.
     */
    private void requestRule(boolean isReget) {
        if (!Utils.isNetworkAvailable()) {
            this.app.showToast(R.string.net_error_tip);
            return;
        }
        final BXProgressDialog dialog = app.createProgressDialog(this,
                this.getString(R.string.tip_getting_rule));
        this.app.runOnTaskExecutor(new Runnable() {

            @Override
            public void run() {
                controller.submitBindCode(BindIdentity.this, app, dialog, schoolCode, schoolPassword,
                        phoneNumber);
            }
        });
    }

    /**
     * The registsteps array is indexed by step, so it needs an entry for each page. When step is
     * its last index, the next button reads finish; with three titles, step 2 shows finish and
     * steps 0 and 1 show next.
     */
    private void updateStepTitle() {
        String[] titles = this.getResources().getStringArray(
                R.array.registsteps);
        this.titleView.setText(titles[this.step]);
        if (titles.length - 1 == this.step) {
            this.nextButton.setText(this.getString(R.string.finish));
        } else {
            this.nextButton.setText(this.getString(R.string.next));
        }
    }

    /**
     * Page 1 shows the chosen school's name, which goNext has already checked is non-null.
     * Entering page 2 starts the resend countdown.
     */
    private void updateStepContent() {
        if (1 == this.step) {
            String hello = this.schoolArea.getAreaName();
            this.greetingText.setText(hello);
        } else if (2 == this.step) {
            this.startCountDown();
        }
    }

    /**
     * Clears the code field, shows the hint formatted with the stored phone number, and disables
     * resend until the timer finishes. The timer is created once with 60000 ms and 1000 ms ticks,
     * and it is restarted on each call.
     */
    public void startCountDown() {
        this.verificationCodeEdit.setText("");
        String rule = this.getString(R.string.hasSentSmsCode);
        this.hintText.setText(String.format(rule, this.phoneNumber));

        if (this.countDownTimer == null)
            this.countDownTimer = new MyCountDownTimer(60000, 1000);
        this.countDownTimer.start();
        this.regetCodeButton.setEnabled(false);

        if (this.verificationCodeEdit.getText().length() > 0) {
            this.passwordEdit.requestFocus();
        }
    }


    /**
     * The pager moves first, then step is stored, then the title and content are refreshed,
     * because both refresh methods read step.
     */
    public void goToStep(int step) {
        this.viewPager.setCurrentItem(step);
        this.step = step;
        this.updateStepTitle();
        this.updateStepContent();
    }

    /**
     * Counts down the resend wait on regetCodeButton's label.
     */
    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * After the full minute, the button gets its normal label back and is enabled again.
         */
        @Override
        public void onFinish() {
            regetCodeButton.setText(BindIdentity.this
                    .getString(R.string.regetverificationcode));
            regetCodeButton.setEnabled(true);
        }

        /**
         * Shows the whole seconds left by integer division; for example, 45300 ms left shows
         * (45S).
         */
        @Override
        public void onTick(long millisUntilFinished) {
            StringBuilder sb = new StringBuilder();
            sb.append("(").append(millisUntilFinished / 1000).append("S)");
            regetCodeButton.setText(sb.toString());
        }
    }

    /**
     * Cancelling the timer stops its ticks from touching the button after destroy, and the
     * receiver registered in initViews is unregistered here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        if (smsReceiver != null) {
            this.unregisterReceiver(smsReceiver);
        }
    }


    /**
     * RESULT_OK replies are dispatched by request code. The role picker replies with result code
     * 15 instead, and that reply is handled in the else branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_RESULT_AREA:  //选择地区
                    // The level extra says which picker replied: 1 for province, 2 for city, 3 for
                    // district. Any other value, including the -1 default, changes nothing.
                    int level = data.getIntExtra("level", -1);
                    AreaBean bean = (AreaBean) data.getSerializableExtra("areaBean");
                    // A new province drops the city, district and school, resets their labels, and
                    // hides the school list until a district is picked again.
                    if (level == 1) {
                        this.schoolArea = null;
                        this.districtArea = null;
                        this.cityArea = null;
                        this.provinceArea = bean;
                        this.provinceText.setText(bean.getAreaName());
                        this.cityText.setText(getString(R.string.pleaseChoose));
                        this.districtText.setText(getString(R.string.pleaseChoose));
                        areaListView.setVisibility(View.GONE);
                    } else if (level == 2) {
                        this.schoolArea = null;
                        this.districtArea = null;
                        this.cityArea = bean;
                        this.cityText.setText(bean.getAreaName());
                        this.districtText.setText(getString(R.string.pleaseChoose));
                        areaListView.setVisibility(View.GONE);
                    } else if (level == 3) {
                        this.schoolArea = null;
                        this.districtArea = bean;
                        this.districtText.setText(bean.getAreaName());
                        controller.loadBindSchools(this);
                    }
                    break;
                case ACTIVITY_AGREEMENT_RETURN:
                    if (1 == resultCode) {
                        this.goToStep(2);
                    } else if (resultCode == 0) {
                        finish();
                    }
                    break;
                case ACTIVITY_RESULT_GETSCUSERID:
                    //拿到学工号,填充学工号
                    String scUserId = data.getStringExtra("scUserId");
                    schoolCodeEdit.setText(scUserId);
                    break;
                default:
                    break;
            }
        } else {
            if (resultCode == 15 && requestCode == ACTIVITY_ROLE_CHOOSE) {
                // pos indexes the parentRole array. For example, pos 2 shows the array's third
                // entry and sets roleCode to 9; the position is also kept as the role view's tag.
                int pos = data.getIntExtra("pos", -1);
                this.roleCode = pos + 7;
                this.roleText.setText(this.getResources().getStringArray(
                        R.array.parentRole)[pos]);
                this.roleText.setTag(pos);
                // The fixed word in roleHintTemplate is replaced by the chosen role's text to
                // build the name label.
                nameText.setText(roleHintTemplate.replace("家长", this.roleText
                        .getText()));
            }

        }


    }


    /**
     * The hardware back key follows the same wizard rules as the title bar's back button.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }


    /**
     * Decodes every PDU of an incoming SMS broadcast. For each message whose body contains the
     * fixed bracketed tag, it copies a code out of the body into verificationCodeEdit.
     */
    private class SMSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // 获取短信内容
            Object[] pdus = (Object[]) bundle.get("pdus");
            // 分析短信具体参数
            for (Object pdu : pdus) {
                byte[] data = (byte[]) pdu;
                SmsMessage message = SmsMessage.createFromPdu(data);
                String sms = message.getMessageBody();// 短信内容
                if (sms.lastIndexOf("【示例科技】") != -1) {
                    try {
                        // The code is the text after the last full-width colon and before the last
                        // full-width full stop; a body ending in ：4821。 yields 4821. A missing
                        // colon makes the start 0, while a missing full stop, or one placed before
                        // the colon, makes substring throw, and that exception is only logged.
                        verificationCodeEdit.setText(sms.substring(sms.lastIndexOf("：") + 1, sms.lastIndexOf("。")));
                    } catch (Exception e) {
                        LogUtils4Exception.logException(getClass().getName(), e);
                    }
                }
            }
        }
    }


}
