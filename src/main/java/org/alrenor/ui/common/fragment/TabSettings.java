/*
 * Settings tab of the main screen, showing the user's name, phone, avatar and app version, sending
 * row clicks to other screens, saving five notification switches to global preferences and
 * offering logout. The fragment registers with the shared increment data controller in onCreate
 * and unregisters in onDestroy, so system-message pushes can reach onSystemMessage. Views are
 * bound in onCreateView before the switches are restored. Each resume reloads the avatar, the
 * cache size and the unread indicator. Work that may block (update check, unread count, logout)
 * runs off the UI thread and posts its view changes back through runOnUiThread.
 */
package org.alrenor.ui.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.alrenor.AppManager;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.IncrementDataController;
import org.alrenor.controller.SettingController;
import org.alrenor.database.BxPreferences;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.notification.CommonPushListener;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.account.ModifyMobilePhone;
import org.alrenor.ui.account.PersonalDetail;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DefaultDialog;
import org.alrenor.ui.common.ExitDialog;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.settings.About;
import org.alrenor.ui.settings.FeedBack;
import org.alrenor.ui.settings.Help;
import org.alrenor.ui.settings.SysMsgList;
import org.alrenor.utils.PackageUtil;

/**
 * Fragment, 个人中心
 */
public class TabSettings extends MainFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, CommonPushListener {

    public Button clearCacheButton;
    /**
     * Host activity, cast to BoXiao in onCreate; its setTab4BadgeVisible and createProgressBar are
     * used below, so this fragment assumes it is attached to that activity.
     */
    private BoXiao activity;
    private View rootView;
    private CheckBox dialogCheckBox;
    private CheckBox appNotificationCheckBox, vibrateCheckBox, soundCheckBox, muteCheckBox;
    /**
     * Built anew on each logoff click, and held in a field so its own button listeners can cancel
     * it.
     */
    private DefaultDialog logoffDialog;
    private SettingController settingController;
    private BxApplication app;
    /**
     * Created on the first showExitDialog call and reused after that.
     */
    private ExitDialog exitDialog;
    private IncrementDataController incrementDataController;
    private ImageView avatarView;
    private TextView nameView;
    private TextView unreadSysmsgView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = BxApplication.getInstance();
        incrementDataController = app.getSingletonManager().incrementDataController;
        // Paired with removeListener in onDestroy, so the controller does not keep calling a
        // destroyed fragment.
        incrementDataController.addListener(this);

        settingController = new SettingController();
        activity = (BoXiao) getActivity();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens without onCreate having set the controller.
        if (incrementDataController != null) {
            incrementDataController.removeListener(this);

        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tabsettings, container, false);
        bindViews(rootView);
        // The listeners are attached in bindViews before this call. Any setChecked here that
        // changes a box therefore runs onCheckedChanged, which writes the same value back and, for
        // the app box, also updates the connection notification.
        restoreSwitches();
        return rootView;
    }

    private void bindViews(View view) {
        Button wxDemo = (Button) view.findViewById(R.id.wxDemo);
        wxDemo.setOnClickListener(this);

        // logoff
        Button logoff = (Button) view.findViewById(R.id.logoff);
        logoff.setOnClickListener(this);

        clearCacheButton = (Button) view.findViewById(R.id.clearCache);
        unreadSysmsgView = (TextView) view.findViewById(R.id.tv_unread_setting_sysmsg);

        clearCacheButton.setOnClickListener(this);
        View setting_version = view.findViewById(R.id.setting_version);
        setting_version.setOnClickListener(this);

        View setting_sysmsg = view.findViewById(R.id.setting_sysmsg);
        setting_sysmsg.setOnClickListener(this);

        View setting_help = view.findViewById(R.id.setting_help);
        setting_help.setOnClickListener(this);

        View setting_feedback = view.findViewById(R.id.setting_feedback);
        setting_feedback.setOnClickListener(this);

        View setting_about = view.findViewById(R.id.setting_about);
        setting_about.setOnClickListener(this);

        // initialize switches
        appNotificationCheckBox = (CheckBox) view.findViewById(R.id.setting_notification_app);
        appNotificationCheckBox.setOnCheckedChangeListener(this);

        vibrateCheckBox = (CheckBox) view.findViewById(R.id.setting_notification_vibrate);
        vibrateCheckBox.setOnCheckedChangeListener(this);

        dialogCheckBox = (CheckBox) view.findViewById(R.id.setting_notification_Dialog);
        dialogCheckBox.setOnCheckedChangeListener(this);

        soundCheckBox = (CheckBox) view.findViewById(R.id.setting_notification_sound);
        soundCheckBox.setOnCheckedChangeListener(this);

        muteCheckBox = (CheckBox) view.findViewById(R.id.setting_notification_mute);
        muteCheckBox.setOnCheckedChangeListener(this);

        TextView version = (TextView) view.findViewById(R.id.version);
        version.setText(PackageUtil.getVersionName() + getString(R.string.version_info));


        View setting_info_rl = view.findViewById(R.id.setting_info_rl);
        setting_info_rl.setOnClickListener(this);

        avatarView = (ImageView) view.findViewById(R.id.setting_avatar);
        avatarView.setOnClickListener(this);

        nameView = (TextView) view.findViewById(R.id.setting_name);
        TextView phoneView = (TextView) view.findViewById(R.id.setting_phone);

        // Name and phone are set once when the view is created, so a change made while this view
        // exists is not shown until it is recreated. The phone row shows the user name getter, not
        // the phone number getter.
        nameView.setText(app.userInfo.getData().getBxc_user().getName());
        phoneView.setText(app.userInfo.getUserName());
    }

    private void loadAvatar() {
        // Uses the avatar "pre" URL for the thumbnail, while a click on the avatar opens the URL
        // from getAvatarUrl.
        ImageLoader.getInstance().displayImage(
            app.userInfo.getData().getBxc_user().getAvatarUrlPre(), avatarView);
    }

    /**
     * Update the status of switches (on/off)
     */
    private void restoreSwitches() {
        // Defaults when nothing is stored: sound and vibrate start on, while app icon, dialog and
        // mute start off.
        appNotificationCheckBox.setChecked(BxPreferences.getGlobalBoolean(activity, "showApplicationIcon", false));
        soundCheckBox.setChecked(BxPreferences.getGlobalBoolean(activity, "pushMsgSound", true));
        vibrateCheckBox.setChecked(BxPreferences.getGlobalBoolean(activity, "pushMsgVibro", true));
        dialogCheckBox.setChecked(BxPreferences.getGlobalBoolean(activity, "pushMsgDialog", false));
        muteCheckBox.setChecked(BxPreferences.getGlobalBoolean(activity, "pushMsgMute", false));

    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_info_rl:
                activity.startActivity(new Intent(activity, PersonalDetail.class));
                break;

            case R.id.setting_avatar:

                // With an empty or null avatar URL the click does nothing. Otherwise the gallery
                // gets a one-item list under the IMAGES extra key.
                if (!TextUtils.isEmpty(app.userInfo.getData().getBxc_user().getAvatarUrl())) {

                    ArrayList<String> array = new ArrayList<String>();
                    array.add(app.userInfo.getData().getBxc_user().getAvatarUrl());
                    Intent intent = new Intent(activity, BxGallery.class);
                    intent.putStringArrayListExtra("org.boxiao.IMAGES", array);
                    startActivity(intent);
                }
                break;

            // 检查更新
            case R.id.setting_version:
                final BXProgressDialog dialog = app.createProgressDialog(activity,
                    getString(R.string.checkingVersion));
                // The update check runs on the app's task executor with the progress dialog passed
                // in, so closing that dialog is left to checkUpdate.
                app.runOnTaskExecutor(new Runnable() {
                    @Override public void run() {
                        settingController.checkUpdate(app, activity, dialog, false);
                    }
                });
                break;
            case R.id.setting_sysmsg:
                startActivity(new Intent(getActivity(), SysMsgList.class));
                break;
            // 清除缓存
            case R.id.clearCache:
                // The progress dialog cannot be closed by touch or back, and this method never
                // closes it, so that is left to showClearCacheDialog, which gets the dialog and
                // this fragment.
                final BXProgressDialog progressBar = activity.createProgressBar(
                    activity, getString(R.string.calculatingCacheSize));
                progressBar.setCanceledOnTouchOutside(false);
                progressBar.setCancelable(false);
                progressBar.show();
                TabSettings.this.settingController.showClearCacheDialog(app, activity, this, progressBar);
                break;
            // 帮助中心
            case R.id.setting_help:
                startActivity(new Intent(getActivity(), Help.class));
                break;
            // 意见反馈
            case R.id.setting_feedback:
                startActivity(new Intent(activity, FeedBack.class));
                break;
            // 关于我们
            case R.id.setting_about:
                startActivity(new Intent(activity, About.class));
                break;

            // 退出
            case R.id.logoff:

                String phoneNum = app.userInfo.getData().getBxc_user().getPhoneNo();

                // When the phone number is empty or does not start with "1", the user first gets a
                // hint dialog. Its first button opens the phone-change screen, and its second goes
                // on to the exit dialog. Any other number goes straight to the exit dialog.
                if (TextUtils.isEmpty(phoneNum) || (!phoneNum.startsWith("1"))) {
                    logoffDialog = new DefaultDialog(getActivity(), getString(R.string.exit_app_hint), new View.OnClickListener() {

                        @Override public void onClick(View v) {
                            logoffDialog.cancel();
                            startActivity(new Intent(getActivity(), ModifyMobilePhone.class));
                        }
                    }, new View.OnClickListener() {

                        @Override public void onClick(View arg0) {
                            logoffDialog.cancel();
                            showExitDialog();
                        }
                    });
                    logoffDialog.show();
                } else {
                    showExitDialog();

                }
                break;

            case R.id.wxDemo:
                // Opens the encoder activity through an implicit action, with a fixed text payload
                // and QR_CODE as the format.
                Intent encodeIntent = new Intent("org.boxiao.zxing.ENCODE");
                encodeIntent.putExtra("ENCODE_TYPE", "TEXT_TYPE");

                encodeIntent.putExtra("ENCODE_DATA", "http://www.company.example/ota?a=11111&b=22222&c=3333333&d=44444444");

                // Encode with a QR Code image

                encodeIntent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());

                startActivity(encodeIntent);
                break;
            default:
                break;
        }
    }

    private void showExitDialog() {
        if (exitDialog == null) {
            // The listener chooses by button id: btn1 logs out only, while btn2 logs out and also
            // clears the stored login data.
            exitDialog = new ExitDialog(activity, null, getString(R.string.close_app), getString(R.string.logout), new View.OnClickListener() {

                @Override public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn1:
                            exitDialog.cancel();
                            logout();
                            break;
                        case R.id.btn2:
                            exitDialog.cancel();
                            logoutAndClearData();
                            break;
                    }
                }
            });
        }
        exitDialog.show();
    }

    private void logout() {
        final BXProgressDialog dialog = app.createProgressDialog(activity, activity.getString(R.string.logingout));
        dialog.show();
        // The network logout runs on a new thread. Closing the dialog is posted to the UI thread,
        // and exitApp is then called from this worker thread.
        new Thread(new Runnable() {
            @Override public void run() {
                app.getControllerNet().logout(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        dialog.cancel();
                    }
                });
                AppManager.getInstance().exitApp((Context) activity);
            }
        }).start();
    }

    private void logoutAndClearData() {
        final BXProgressDialog dialog = app.createProgressDialog(activity, activity.getString(R.string.logingout));
        dialog.show();
        new Thread(new Runnable() {
            @Override public void run() {
                // The logout request carries the session, so login data is cleared after it.
                app.getControllerNet().logout(activity);
                app.clearLoginData();
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        dialog.cancel();
                    }
                });
                AppManager.getInstance().exitApp((Context) activity);
            }
        }).start();
    }

    /**
     * The app-icon switch also updates the persistent connection notification at once. The other
     * four only write their preference, to be read when pushes are handled.
     */
    @Override public void onCheckedChanged(CompoundButton v, boolean checked) {
        switch (v.getId()) {
            case R.id.setting_notification_app:
                BxPreferences.putGlobalBoolean(activity, "showApplicationIcon", checked);
                BxNotificationManager mBxNotificationManager = app.getSingletonManager().bxNotificationManager;
                mBxNotificationManager.updateConnectionNotification(checked);
                break;
            case R.id.setting_notification_sound:
                BxPreferences.putGlobalBoolean(activity, "pushMsgSound", checked);
                break;
            case R.id.setting_notification_vibrate:
                BxPreferences.putGlobalBoolean(activity, "pushMsgVibro", checked);
                break;
            case R.id.setting_notification_mute:
                BxPreferences.putGlobalBoolean(activity, "pushMsgMute", checked);
                break;
            case R.id.setting_notification_Dialog:
                BxPreferences.putGlobalBoolean(activity, "pushMsgDialog", checked);
                break;
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onResume() {
        super.onResume();

        loadAvatar();
        // The cache size and unread indicator are worked out again on each resume, so changes made
        // in the screens opened from here appear on return.
        settingController.refreshCacheSize(app, activity, this);
        refreshUnreadBadge();
    }

    @Override public void onSystemMessage() {
        // A new system message: the tab badge is always shown, the row indicator only while this
        // fragment is not being removed.
        activity.setTab4BadgeVisible(true);
        if (!isRemoving()) {
            // Pushes arrive on the XMPP thread, so the view is changed on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    unreadSysmsgView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Not used by this tab, and left empty to satisfy CommonPushListener, as are the next two.
     */
    @Override public void onHtmlPush() {

    }

    @Override public void onContactsChanged() {

    }

    @Override public void onMicrositeChanged() {

    }

    private void refreshUnreadBadge() {
        // The unread count is read on the task executor, then the tab badge and the row indicator
        // are set together on the UI thread. For example, a count of 3 shows both, while 0 hides
        // the badge and makes the row INVISIBLE, which keeps its layout space.
        app.runOnTaskExecutor(new Runnable() {
            @Override public void run() {
                int count = BxApplication.getInstance().getSingletonManager().sysMsgListTable.countUnread();
                if (count > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            activity.setTab4BadgeVisible(true);
                            unreadSysmsgView.setVisibility(View.VISIBLE);
                        }
                    });

                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            activity.setTab4BadgeVisible(false);
                            unreadSysmsgView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });

    }

}
