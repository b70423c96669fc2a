/*
 * Shows and edits the settings of one class space, and what the user may change depends on whether
 * the role carried by the ClazzBean is "6". onCreate binds the views, picks the admin or member
 * rows, registers listeners and then fetches the space profile, whose response showSpaceProfile
 * writes into the views. Toggling either check box sends a request through AsyncHttpHelper. The
 * revert and initializing flags stop programmatic setChecked calls, on first display and on
 * rollback after a failed request, from sending another request. A cover change is cropped,
 * uploaded, has its returned id appended to customCoverIds, and is then applied to the space.
 * Quitting or dissolving the space ends the activity with result 986.
 */
package org.alrenor.ui.qz.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.SpaceProfile;
import org.alrenor.model.UploadFileBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DoubleButtonDialog;
import org.alrenor.ui.common.PhotoChooserDialog;
import org.alrenor.utils.LogUtils;

/**
 * 空间设置
 */
public class SpaceSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag used by uploadCover when logging a cover file that cannot be attached.
     */
    private static final String logTag = SpaceSettingActivity.class.getSimpleName();

    //allowJoin标记
    private static Map<String, String> allowJoinLabels = new HashMap<String, String>();

    static {
        // showSpaceProfile looks the profile's allowJoin code up directly in this map, so any code
        // other than "0" or "1" yields a null label.
        allowJoinLabels.put("0", "允许");
        allowJoinLabels.put("1", "禁止");
    }

    //班级信息
    private ClazzBean clazzBean;
    //空间中的角色，"6"为管理员
    private String roleInClazz;
    //获取数据后保存
    private SpaceProfile spaceProfile;
    //图片选择器
    private PhotoChooserDialog photoChooserDialog;
    //空间封面
    private SpaceCoverController coverController;
    //自定义封面id
    private StringBuilder customCoverIds = new StringBuilder();
    //消息提醒状态是否还原
    private boolean infoCheckRevert = true;
    //空间状态是否还原
    private boolean closeCheckRevert = true;
    //第一次初始化空间状态
    private boolean closeCheckInitializing = true;
    //第一次初始化消息提醒
    private boolean infoCheckInitializing = true;

    /**
     * Bound by ButterKnife in injectViews. Each of these fields is null until that runs.
     */
    @InjectView(R.id.goback)
    LinearLayout goback;
    @InjectView(R.id.title)
    TextView title;

    /**
     * 管理员用户，封面可编辑
     */
    @InjectView(R.id.rlo_space_cover)
    RelativeLayout rloSpaceCover;
    @InjectView(R.id.space_cover)
    ImageView spaceCover;
    @InjectView(R.id.rlo_clazz)
    RelativeLayout rloClazz;
    @InjectView(R.id.clazz_name)
    TextView clazzName;
    @InjectView(R.id.clazz_description)
    TextView clazzDescription;
    @InjectView(R.id.clazz_type)
    TextView clazzType;
    @InjectView(R.id.clazz_year)
    TextView clazzYear;
    @InjectView(R.id.clazz_stage)
    TextView clazzStage;
    @InjectView(R.id.visible_range)
    TextView visibleRange;
    @InjectView(R.id.rlo_allow_join)
    RelativeLayout rloAllowJoin;
    @InjectView(R.id.allow_join)
    TextView allowJoin;
    @InjectView(R.id.rlo_space_member)
    RelativeLayout rloSpaceMember;
    @InjectView(R.id.space_member)
    TextView spaceMember;
    @InjectView(R.id.rlo_space_subject)
    RelativeLayout rloSpaceSubject;
    /**
     * Checked means pushes are received, which the server reports as appPush "0".
     */
    @InjectView(R.id.space_info_check)
    CheckBox spaceInfoCheck;
    /**
     * Checked means the space is closed (status "1"). Only the admin branch of showSpaceProfile
     * sets this box.
     */
    @InjectView(R.id.space_close_check)
    CheckBox spaceCloseCheck;
    @InjectView(R.id.destroy_space)
    Button destroySpace;

    /**
     * 普通用户，封面不可编辑
     */
    @InjectView(R.id.rlo_space_cover_not_admin)
    RelativeLayout rloSpaceCoverNotAdmin;
    @InjectView(R.id.space_cover_not_admin)
    ImageView spaceCoverNotAdmin;
    @InjectView(R.id.clazz_name_not_admin)
    TextView clazzNameNotAdmin;
    @InjectView(R.id.rlo_close_space)
    RelativeLayout rloCloseSpace;

    /**
     * Hidden for members in showSpaceProfile; admins keep the arrow.
     */
    @InjectView(R.id.space_right_arrow)
    ImageView spaceRightArrow;//去掉右边的箭头

    /**
     * One field is shared by every request. Each new request replaces it, so a callback cancels
     * whichever dialog was created last.
     */
    private BXProgressDialog progressDialog;
    /**
     * Holds the open quit or dissolve dialog so that its button listeners can cancel it.
     */
    private DoubleButtonDialog doubleButtonDialog;

    /**
     * The steps must run in this order. The intent must carry a ClazzBean under "bean", or
     * getRoleInClazz throws on null. Views must be injected before initViews and initListeners
     * touch them. loadData comes last so that its response finds the views and listeners already
     * in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before ButterKnife.inject, which looks the views up in it.
        setContentView(R.layout.activity_space_setting);

        clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
        roleInClazz = clazzBean.getRoleInClazz();

        //读取控件
        injectViews();

        //设置文字、大小、可见性
        initViews();

        //设置监听器
        initListeners();

        //加载资源
        loadData();
    }

    /**
     * 读取控件
     */
    private void injectViews() {
        ButterKnife.inject(this);
    }

    /**
     * 设置文字、大小、可见性
     */
    private void initViews() {
        // Created before any click can open the photo chooser, which asks this controller for a
        // capture URI.
        coverController = new SpaceCoverController(this);
        //设置文字
        title.setText(R.string.space_setting);
        title.setTextSize(18);

        // Only the exact string "6" selects the admin rows; any other value, including null, falls
        // into the member branch.
        if ("6".equals(roleInClazz)) {
            //管理员用户，封面可改
            rloSpaceCover.setVisibility(View.VISIBLE);
            rloSpaceCoverNotAdmin.setVisibility(View.GONE);
        } else {
            //普通用户，封面不可改
            rloSpaceCover.setVisibility(View.GONE);
            rloSpaceCoverNotAdmin.setVisibility(View.VISIBLE);

            // Members cannot edit the space, change the join rule, open subjects or close the
            // space. GONE removes these rows from the layout entirely instead of leaving blank
            // space.
            rloClazz.setVisibility(View.GONE);
            rloAllowJoin.setVisibility(View.GONE);
            rloSpaceSubject.setVisibility(View.GONE);
            rloCloseSpace.setVisibility(View.GONE);
            // The same button becomes the quit action; onClick checks the role again to pick the
            // matching dialog.
            destroySpace.setText(R.string.quit_space);
        }
    }

    /**
     * 设置监听器
     */
    private void initListeners() {
        goback.setOnClickListener(this);
        // Both cover rows get this listener whatever the role. onClick has no case for
        // rloSpaceCoverNotAdmin, so clicks on it do nothing.
        rloSpaceCover.setOnClickListener(this);
        rloSpaceCoverNotAdmin.setOnClickListener(this);
        rloClazz.setOnClickListener(this);
        rloSpaceMember.setOnClickListener(this);
        rloSpaceSubject.setOnClickListener(this);
        destroySpace.setOnClickListener(this);

        // The listener handles three cases. For example, with server status "1", showSpaceProfile
        // leaves closeCheckInitializing true, and its setChecked(true) reaches here only to clear
        // that flag. A later user tap to false then calls updateCloseCheck(false). If that request
        // fails, closeCheckRevert is set false and setChecked(true) comes back here, where the
        // flag is reset instead of another request being sent.
        spaceCloseCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!closeCheckInitializing) {
                            if (closeCheckRevert) {
                                updateCloseCheck(isChecked);
                            } else {
                                closeCheckRevert = true;
                            }
                        } else {
                            closeCheckInitializing = false;
                        }
                    }
                });

        // Same scheme as the close box, driven by infoCheckInitializing and infoCheckRevert.
        spaceInfoCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!infoCheckInitializing) {
                            if (infoCheckRevert) {
                                updateInfoCheck(isChecked);
                            } else {
                                infoCheckRevert = true;
                            }
                        } else {
                            infoCheckInitializing = false;
                        }
                    }
                });
    }

    /**
     * 设置空间关闭状态
     */
    private void updateCloseCheck(final boolean isChecked) {
        // Shown before the request and cancelled in both callbacks; outside touches do not dismiss
        // it while the request runs.
        progressDialog = new BXProgressDialog(this, getString(R.string.homework_submiting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        // The method override travels as the form field _method.
        params.put("_method", "PUT");
        // Reads the box rather than isChecked; when called from the listener the two are equal.
        // Checked, meaning closed, sends "1".
        params.put("status", spaceCloseCheck.isChecked() ? "1" : "0");
        AsyncHttpHelper.postClassStatus(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                // Keeps the flag true, so the next user toggle is sent.
                closeCheckRevert = true;
                showToast(R.string.summary_success);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                closeCheckRevert = false;
                // Rolls the box back. closeCheckRevert was cleared just before, so the listener
                // swallows this change instead of sending a new request.
                spaceCloseCheck.setChecked(!isChecked);
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    /**
     * 设置消息功能开关
     */
    private void updateInfoCheck(final boolean isChecked) {
        progressDialog = new BXProgressDialog(this, getString(R.string.homework_submiting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("_method", "PUT");
        //0:接收，1拒绝
        //开关打开，设置为0，否则为1
        params.put("appPush", spaceInfoCheck.isChecked() ? "0" : "1");
        AsyncHttpHelper.postClassUsersPush(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                infoCheckRevert = true;
                showToast(R.string.summary_success);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                infoCheckRevert = false;
                // Same rollback as in updateCloseCheck, using infoCheckRevert.
                spaceInfoCheck.setChecked(!isChecked);
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    /**
     * 加载资源
     */
    private void loadData() {
        fetchSpaceProfile();
    }

    /**
     * 从网络读取空间信息
     */
    private void fetchSpaceProfile() {
        // Also called again when the edit screen returns 248, and each call replaces spaceProfile.
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        AsyncHttpHelper.getClassProfile(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();

                Gson gson = new Gson();
                // spaceProfile stays null until this succeeds, and it is what openEditSpace passes
                // on.
                spaceProfile = gson.fromJson(response, new TypeToken<SpaceProfile>() {
                }.getType());
                showSpaceProfile();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();

                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    /**
     * 显示空间信息
     */
    private void showSpaceProfile() {
        if ("6".equals(roleInClazz)) {//空间管理员
            // Admins get the cover URL with ".cover_lg.jpg" appended; the member branch uses the
            // bare URL.
            ImageLoader.getInstance().displayImage(spaceProfile.getCoverUrl() + ".cover_lg.jpg", spaceCover);
            clazzName.setText(spaceProfile.getClazzName());
            String description = spaceProfile.getDescription();
            // An empty or null description removes the line instead of showing empty text.
            if (TextUtils.isEmpty(description)) {
                clazzDescription.setVisibility(View.GONE);
            } else {
                clazzDescription.setVisibility(View.VISIBLE);
                clazzDescription.setText(spaceProfile.getDescription());
            }
            clazzType.setText(spaceProfile.getCategoryDisplay());
            clazzYear.setText(spaceProfile.getPeriodDisplay());
            clazzStage.setText(spaceProfile.getStageDisplay());
            visibleRange.setText(spaceProfile.getVisibleRangeDisplay());
            // Maps the code to a label, for example "1" to the forbid label.
            allowJoin.setText(allowJoinLabels.get(spaceProfile.getAllowJoin()));
            // For example, memberNum "12" shows "12人", and null or "" shows "0人".
            spaceMember.setText(TextUtils.isEmpty(spaceProfile.getMemberNum()) ? "0人" : spaceProfile.getMemberNum() + "人");

            // "0" means pushes are received, so the box starts checked.
            boolean isAppPushOpenFlag = "0".equals(spaceProfile.getAppPush()) ? true : false;
            // setChecked(false) on a box that is already unchecked does not reach the listener, so
            // the flag has to be cleared here. When the flag is true, the listener clears it
            // itself on the call from setChecked(true) below.
            if (!isAppPushOpenFlag) { //初始为关闭才不需要刷新，起到过滤作用
                infoCheckInitializing = false;
            }
            spaceInfoCheck.setChecked(isAppPushOpenFlag);

            boolean spaceCloseCheckFlag = "1".equals(spaceProfile.getStatus()) ? true : false;
            // Same reasoning as for the info box. Here the box is checked when the space is closed
            // (status "1"), as updateCloseCheck sends it.
            if (!spaceCloseCheckFlag) { //初始为关闭才不需要刷新，起到过滤作用
                closeCheckInitializing = false;
            }
            spaceCloseCheck.setChecked(spaceCloseCheckFlag);

        } else {//空间普通用户
            spaceRightArrow.setVisibility(View.GONE);

            ImageLoader.getInstance().displayImage(spaceProfile.getCoverUrl(), spaceCoverNotAdmin);
            clazzNameNotAdmin.setText(spaceProfile.getClazzName());
            String description = spaceProfile.getDescription();
            if (TextUtils.isEmpty(description)) {
                // Both branches write the description, type, year, stage, visible range and member
                // count into the same views. Only the cover and the name views differ by role.
                clazzDescription.setVisibility(View.GONE);
            } else {
                clazzDescription.setVisibility(View.VISIBLE);
                clazzDescription.setText(spaceProfile.getDescription());
            }
            clazzType.setText(spaceProfile.getCategoryDisplay());
            clazzYear.setText(spaceProfile.getPeriodDisplay());
            clazzStage.setText(spaceProfile.getStageDisplay());
            visibleRange.setText(spaceProfile.getVisibleRangeDisplay());
            spaceMember.setText(TextUtils.isEmpty(spaceProfile.getMemberNum()) ? "0人" : spaceProfile.getMemberNum() + "人");

            boolean isAppPushOpenFlag = "0".equals(spaceProfile.getAppPush()) ? true : false;
            if (!isAppPushOpenFlag) { //初始为关闭才不需要刷新，起到过滤作用
                infoCheckInitializing = false;
            }
            // Members never have the close box set, so closeCheckInitializing stays true for them.
            spaceInfoCheck.setChecked(isAppPushOpenFlag);
        }

    }

    /**
     * 设置按钮事件监听器
     */
    @Override
    public void onClick(View v) {
        // Only the six ids below act. Any other view that reaches this listener falls through with
        // no effect.
        switch (v.getId()) {
            case R.id.goback:
                //关闭当前页
                finish();
                break;
            case R.id.destroy_space:
                // The role is checked again here: an admin's button dissolves the space, and
                // anyone else's quits it.
                if ("6".equals(roleInClazz)) {
                    //解散空间
                    //弹出解散提示
                    showDestroyDialog();
                } else {
                    //退出空间
                    showQuitDialog();
                }
                break;
            case R.id.rlo_space_subject:
                //跳转空间主题
                openSubjectList();
                break;
            case R.id.rlo_clazz:
                //编辑空间
                openEditSpace();
                break;
            case R.id.rlo_space_cover:
                //弹出窗口
                showPhotoChooser();
                break;
            case R.id.rlo_space_member:
                //空间成员
                openMemberList();
                break;
        }
    }

    /**
     * 显示退出空间提示
     */
    private void showQuitDialog() {
        // The first listener only closes the dialog; the second closes it and then calls
        // quitSpace.
        doubleButtonDialog = createDoubleBtnDialog(this, getString(R.string.tip_quitspace), R.drawable.fail, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doubleButtonDialog.cancel();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doubleButtonDialog.cancel();
                //退出空间
                quitSpace();
            }
        });

        doubleButtonDialog.show();
    }

    /**
     * 退出空间
     */
    private void quitSpace() {
        progressDialog = new BXProgressDialog(this, getString(R.string.deleting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("_method", "DELETE");
        // Removes only the current user, by sending their id as userIds together with _method
        // DELETE.
        params.put("userIds", clazzBean.getUserId());
        AsyncHttpHelper.postClassUsers(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                showToast(R.string.tip_quit_space);
                // 986 is also what destroySpace returns, so the caller gets the same code whether
                // the user left or the space was dissolved.
                setResult(986);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each pair matches a screen started here. 247 is the edit screen, and 248 from it
        // triggers a refetch. 246 is the member list, and 333 from it carries a new count, for
        // example 5 showing "5人" (a missing extra gives 0).
        if (requestCode == 247 && resultCode == 248) {
            //重新获取数据
            fetchSpaceProfile();
        } else if (requestCode == 246 && resultCode == 333) {
            //更新成员数
            int count = data.getIntExtra("count", 0);
            spaceMember.setText(count + "人");
        }

        // This switch runs for every result, after the checks above. 101 and 102 start a crop,
        // from the controller's stored URI or from the returned data URI. 100 with RESULT_OK
        // uploads the file at the controller's path.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    uploadCover();
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    coverController.startCrop(coverController.getImageUri());
                }
                break;
            case 102:
                //取消选择时没有返回数据
                if (data != null) {
                    // data is non-null here, but getData may still be whatever URI the picker
                    // returned.
                    coverController.startCrop(data.getData());
                }
                break;
        }
    }

    /**
     * First step of a cover change. It sends the file at coverController's path, and only on
     * success chains into updateCover.
     */
    public void uploadCover() {
        //上传图片
        progressDialog = new BXProgressDialog(this, getString(R.string.homework_submiting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        try {
            File file = new File(coverController.getFilePath());

            // params.put(String, File) throws FileNotFoundException when the file is absent. The
            // exception is only logged, and the upload request is still sent.
            params.put("file", file);
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            LogUtils.debug(logTag, Log.getStackTraceString(fe));
        }
        AsyncHttpHelper.uploadFile(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();

                Gson gson = new Gson();
                // The response is a JSON array, and only the id of its first element is used.
                List<UploadFileBean> attachList = gson.fromJson(response, new TypeToken<List<UploadFileBean>>() {
                }.getType());
                // Ids accumulate, comma-separated, for the life of the activity. After uploads
                // returning 12 and then 15 the builder holds "12,15", and updateCover sends that
                // whole list.
                if (customCoverIds.length() > 0) {
                    customCoverIds.append(",").append(attachList.get(0).getId());
                } else {
                    customCoverIds.append(attachList.get(0).getId());
                }

                //更新封面
                updateCover();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();

                showErrorToast(response);
            }
        }, params);
    }

    /**
     * 给空间添加封面
     */
    private void updateCover() {
        progressDialog = new BXProgressDialog(this, getString(R.string.homework_submiting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("_method", "PUT");
        // Sends every id collected so far in this activity, not only the newest.
        params.put("customCoverId", customCoverIds.toString());
        AsyncHttpHelper.postClassCover(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                showToast(R.string.upload_photo_success);
                if ("6".equals(roleInClazz)) {
                    ImageLoader.getInstance().displayImage("file://" + coverController.getFilePath(), spaceCover);
                } else {
                    ImageLoader.getInstance().displayImage("file://" + coverController.getFilePath(), spaceCoverNotAdmin);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    /**
     * 弹出图片选择
     */
    private void showPhotoChooser() {
        // A new dialog is built on each click, each with a fresh capture URI from the controller.
        photoChooserDialog = null;
        photoChooserDialog = new PhotoChooserDialog(this, coverController.createCaptureUri());
        photoChooserDialog.show();
    }

    /**
     * 编辑空间
     */
    private void openEditSpace() {
        Intent intent = new Intent(this, EditSpaceActivity.class);
        // Passes the current profile, which is null if the fetch has not succeeded yet.
        intent.putExtra("spaceProfile", spaceProfile);
        intent.putExtra("action", "edit");
        intent.putExtra("bean", clazzBean);
        // Request 247; a 248 result refetches the profile in onActivityResult.
        startActivityForResult(intent, 247);
    }

    /**
     * 空间成员
     */
    private void openMemberList() {
        Intent intent = new Intent(this, SpaceMemberActivity.class);
        intent.putExtra("bean", clazzBean);
        // Request 246; a 333 result updates the member count.
        startActivityForResult(intent, 246);
    }

    /**
     * 空间主题
     */
    private void openSubjectList() {
        Intent intent = new Intent(this, SpaceSubjectActivity.class);
        intent.putExtra("bean", clazzBean);
        // Started without a result, so nothing here refreshes after it returns.
        startActivity(intent);
    }

    /**
     * 显示解散空间提示
     */
    private void showDestroyDialog() {
        // Same two-button layout as the quit dialog, but confirming calls destroySpace.
        doubleButtonDialog = createDoubleBtnDialog(this, getString(R.string.tip_destroyspace), R.drawable.fail, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doubleButtonDialog.cancel();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doubleButtonDialog.cancel();
                //解散空间
                destroySpace();
            }
        });

        doubleButtonDialog.show();
    }

    /**
     * 解散空间
     */
    private void destroySpace() {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_destroy_space));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        // Dissolves the whole space by its id, sending only _method DELETE.
        params.put("_method", "DELETE");
        AsyncHttpHelper.postClass(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                showToast(R.string.tip_destroy_space_success);
                // 986 lets the caller react to the space being gone, and the activity then closes.
                setResult(986);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

}
