/*
 * Lets the user create a new space or edit an existing one, chosen by the "action" intent extra.
 * Pickers started for a result fill the category, period, stage, visible range and member fields,
 * and onActivityResult stores what they return. In create mode, confirm validates the input,
 * uploads the cover, and then posts the space with the uploaded file id and the comma-joined
 * member ids. In edit mode, confirm sends a PUT-style update, and toggling the join check box
 * sends its own immediate update that is undone in the UI if it fails.
 */
package org.alrenor.ui.qz.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.SpaceCategory;
import org.alrenor.model.SpaceMember;
import org.alrenor.model.SpacePeriod;
import org.alrenor.model.SpaceProfile;
import org.alrenor.model.SpaceProperty;
import org.alrenor.model.SpaceStage;
import org.alrenor.model.SpaceVisibleRange;
import org.alrenor.model.UploadFileBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.PhotoChooserDialog;
import org.alrenor.utils.LogUtils;

/**
 * Space Editor
 */
public class EditSpaceActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = EditSpaceActivity.class.getSimpleName();

    @InjectView(R.id.goback)
    LinearLayout         goback;
    @InjectView(R.id.title)
    TextView             title;
    @InjectView(R.id.right_cancel)
    TextView             confirm;

    @InjectView(R.id.rlo_space_cover)
    RelativeLayout       rloSpaceCover;
    @InjectView(R.id.space_cover)
    ImageView            spaceCover;
    @InjectView(R.id.clazz_name)
    EditText             clazzName;
    @InjectView(R.id.space_description)
    EditText             spaceDescription;

    @InjectView(R.id.rlo_space_type)
    RelativeLayout       rloSpaceType;
    @InjectView(R.id.space_type)
    TextView             spaceType;
    @InjectView(R.id.rlo_space_year)
    RelativeLayout       rloSpaceYear;
    @InjectView(R.id.space_year)
    TextView             spaceYear;
    @InjectView(R.id.rlo_space_stage)
    RelativeLayout       rloSpaceStage;
    @InjectView(R.id.space_stage)
    TextView             spaceStage;

    @InjectView(R.id.rlo_space_visibility_range)
    RelativeLayout rloSpaceVisibilityRange;
    @InjectView(R.id.space_visibility_range)
    TextView       spaceVisibilityRange;
    @InjectView(R.id.is_allow_join)
    CheckBox       isAllowJoin;

    @InjectView(R.id.rlo_space_member)
    RelativeLayout rloSpaceMember;
    @InjectView(R.id.space_member)
    TextView       spaceMember;

    private BXProgressDialog progressDialog;
    private PhotoChooserDialog photoChooserDialog;
    /**
     * Holds the capture and crop uris used by the cover flows. chooseCover, uploadCover and the
     * 100–102 result cases all read from this same instance.
     */
    private SpaceCoverController coverController;

    private SpaceProfile spaceProfile;
    private ClazzBean clazzBean;
    /**
     * Only "edit" and "create" change behaviour. Any other value leaves the title unset, no fields
     * prefilled, and confirm doing nothing.
     */
    private String    action;

    /**
     * Each holds the selection last returned by its picker, or in edit mode a copy built from the
     * profile. The key is what gets sent to the server, and the value is what the label shows.
     */
    private SpaceProperty category;
    private SpaceProperty period;
    private SpaceProperty stage;
    private SpaceProperty visibleRange;

    /**
     * Each builder holds a comma-joined id list, for example "12,15", and is sent as a request
     * parameter. The three member builders are rebuilt on every member-picker result, while
     * customCoverIds only grows as uploads succeed.
     */
    private StringBuilder customCoverIds = new StringBuilder();
    private StringBuilder adminIds       = new StringBuilder();
    private StringBuilder teacherIds     = new StringBuilder();
    private StringBuilder studentIds     = new StringBuilder();

    /**
     * The last member list returned by the member picker. It is passed back to that picker so
     * earlier choices stay selected.
     */
    private ArrayList<SpaceMember> members = new ArrayList<>();

    // set while the check box is reverted after a failed update, so no new request is sent
    private boolean revertingAllowJoin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_space);

        this.spaceProfile = (SpaceProfile) getIntent().getSerializableExtra("spaceProfile");
        this.action = getIntent().getStringExtra("action");
        this.clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");

        // The order matters. initViews and initListeners use the injected fields, and listeners
        // are attached after the initial check state is set, so prefilling the box does not send
        // an allow-join update.
        injectViews();
        initViews();
        initListeners();
    }

    private void injectViews() {
        ButterKnife.inject(this);
    }

    /**
     * Sets the title and confirm button for the mode. In edit mode it copies the profile's texts
     * and property keys into the views and fields.
     */
    private void initViews() {
        coverController = new SpaceCoverController(this);

        if ("edit".equals(action)) {
            title.setText(R.string.edit_class_space);
        } else if ("create".equals(action)) {
            title.setText(R.string.create_class_space);
        }
        title.setTextSize(18);

        confirm.setText(R.string.sure);
        confirm.setVisibility(View.VISIBLE);

        // In edit mode the cover and member rows are hidden, so their pickers cannot be opened.
        // The spaceProfile extra must be present here, because its getters are called without a
        // null check.
        if ("edit".equals(action)) {
            rloSpaceCover.setVisibility(View.GONE);
            rloSpaceMember.setVisibility(View.GONE);

            clazzName.setText(spaceProfile.getClazzName());
            spaceDescription.setText(spaceProfile.getDescription());

            // category
            spaceType.setText(spaceProfile.getCategoryDisplay());
            // Rebuilding each property from the profile means the picker opens with the current
            // choice, and updateSpace sends the existing key when the user changes nothing.
            category = new SpaceCategory();
            category.setPropertyKey(spaceProfile.getCategory());
            category.setPropertyValue(spaceProfile.getCategoryDisplay());

            // period
            spaceYear.setText(spaceProfile.getPeriodDisplay());
            period = new SpacePeriod();
            period.setPropertyKey(spaceProfile.getPeriod());
            period.setPropertyValue(spaceProfile.getPeriodDisplay());

            // stage
            spaceStage.setText(spaceProfile.getStageDisplay());
            stage = new SpaceStage();
            stage.setPropertyKey(spaceProfile.getStage());
            stage.setPropertyValue(spaceProfile.getStageDisplay());

            // visible range
            spaceVisibilityRange.setText(spaceProfile.getVisibleRangeDisplay());
            visibleRange = new SpaceVisibleRange();
            visibleRange.setPropertyKey(spaceProfile.getVisibleRange());
            visibleRange.setPropertyValue(spaceProfile.getVisibleRangeDisplay());

            // is allow join
            isAllowJoin.setChecked("0".equals(spaceProfile.getAllowJoin()));
        } else if ("create".equals(action)) {
            // New spaces default to allowing joins. That default is sent as "0" by createSpace
            // unless the user unchecks the box.
            isAllowJoin.setChecked(true);
        }
    }

    private void initListeners() {
        goback.setOnClickListener(this);
        confirm.setOnClickListener(this);
        rloSpaceCover.setOnClickListener(this);
        rloSpaceType.setOnClickListener(this);
        rloSpaceYear.setOnClickListener(this);
        rloSpaceStage.setOnClickListener(this);
        rloSpaceVisibilityRange.setOnClickListener(this);
        rloSpaceMember.setOnClickListener(this);
        // Fires on every change to the box, whether from a user tap or a setChecked call. That is
        // why the guard below also checks revertingAllowJoin.
        isAllowJoin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // update allow join, immediately
                if ("edit".equals(action) && clazzBean != null && !revertingAllowJoin) {
                    updateAllowJoin(isChecked);
                }
            }
        });
    }

    /**
     * Shows a non-dismissable progress dialog and sends a PUT-style request with only allowJoin
     * for the class id. On failure the box is flipped back without triggering another request, and
     * the error is shown.
     */
    private void updateAllowJoin(final boolean isChecked) {
        progressDialog = new BXProgressDialog(this, getString(R.string.homework_submiting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("_method", "PUT");
        // Checked maps to "0" and unchecked to "1", matching how initViews reads the profile.
        params.put("allowJoin", isChecked ? "0" : "1");
        AsyncHttpHelper.postClassJoin(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                showToast(R.string.summary_success);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                // The flag is raised only around setChecked, so the listener's guard skips exactly
                // this programmatic change. Later user taps send requests again.
                revertingAllowJoin = true;
                isAllowJoin.setChecked(!isChecked);
                revertingAllowJoin = false;
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    /**
     * Dispatches by view id. Cover and member rows can only be tapped in create mode because edit
     * mode hides them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // space cover, only available in create space mode
            case R.id.rlo_space_cover:
                chooseCover();
                break;
            // category picker
            case R.id.rlo_space_type:
                openCategoryPicker();
                break;
            // period picker
            case R.id.rlo_space_year:
                openPeriodPicker();
                break;
            // stage picker
            case R.id.rlo_space_stage:
                openStagePicker();
                break;
            // visible range picker
            case R.id.rlo_space_visibility_range:
                openVisibleRangePicker();
                break;
            // member picker
            case R.id.rlo_space_member:
                openMemberPicker();
                break;
            // sure
            case R.id.right_cancel:
                onConfirm();
                break;
            case R.id.goback:
                finish();
                break;
        }
    }

    /**
     * Create mode continues only when validateInput passes, then chains the upload and creation.
     * Edit mode sends the update without that validation.
     */
    private void onConfirm() {
        if ("create".equals(action)) {
            if (validateInput()) {
                uploadCover();
            }
        } else if ("edit".equals(action)) {
            updateSpace();
        }
    }

    /**
     * Opens the photo chooser with a fresh capture uri from the controller. The image it produces
     * comes back through the 100–102 cases in onActivityResult.
     */
    private void chooseCover() {
        photoChooserDialog = null;
        photoChooserDialog = new PhotoChooserDialog(this, coverController.createCaptureUri());
        photoChooserDialog.show();
    }

    /**
     * Uploads the cover image, then creates the space.
     */
    public void uploadCover() {
        progressDialog = new BXProgressDialog(this, getString(R.string.homework_submiting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();

        // A missing cover file is only logged; the upload request is still sent with whatever
        // params hold.
        try {
            File file = new File(coverController.getFilePath());
            params.put("file", file);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogUtils.debug(TAG, Log.getStackTraceString(e));
        }
        AsyncHttpHelper.uploadFile(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                Gson gson = new Gson();
                // The response is parsed as a JSON array of uploaded files, and only the first
                // entry's id is kept. For example, a first upload returning id 7 gives "7"; a
                // later confirm whose upload returns 9 gives "7,9".
                List<UploadFileBean> list = gson.fromJson(response, new TypeToken<List<UploadFileBean>>() {
                }.getType());
                if (list != null && list.size() > 0) {
                    if (customCoverIds.length() > 0) {
                        customCoverIds.append(",").append(list.get(0).getId());
                    } else {
                        customCoverIds.append(list.get(0).getId());
                    }
                }
                // Creation runs after every successful upload, even when the list was empty and no
                // cover id was added.
                createSpace();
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
     * Posts the new space with the field keys, the allowJoin flag, the cover ids and the three
     * member id lists. On success it sets result 418 in create mode and closes; on failure it
     * shows the error and stays open.
     */
    private void createSpace() {
        progressDialog = new BXProgressDialog(this, getString(R.string.homework_submiting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        // The EditText contents are passed as their Editable, so the request carries the text as
        // it is when this line runs.
        params.put("clazzName", clazzName.getText());
        params.put("description", spaceDescription.getText());
        // A missing selection is sent as an empty string, though the create path reaches here only
        // after validateInput required all four selections.
        params.put("category", category == null ? "" : category.getPropertyKey());
        params.put("period", period == null ? "" : period.getPropertyKey());
        params.put("stage", stage == null ? "" : stage.getPropertyKey());
        params.put("visibleRange", visibleRange == null ? "" : visibleRange.getPropertyKey());
        params.put("allowJoin", isAllowJoin.isChecked() ? "0" : "1");
        params.put("customCoverId", customCoverIds.toString());
        params.put("adminIds", adminIds);
        params.put("teacherIds", teacherIds);
        params.put("studentIds", studentIds);
        AsyncHttpHelper.postClasses(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();

                if ("create".equals(action)) {
                    setResult(418);
                }
                finish();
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
     * Checks the inputs in a fixed order and stops at the first problem, showing only that tip.
     * The order is name, category, period, stage, visible range, then members. Returns true only
     * when all of them pass.
     */
    private boolean validateInput() {
        boolean rc = false;
        if (TextUtils.isEmpty(clazzName.getText())) {
            showToast(R.string.tip_clazz_name);
        } else if (category == null) {
            showToast(R.string.tip_space_category);
        } else if (period == null) {
            showToast(R.string.tip_space_period);
        } else if (stage == null) {
            showToast(R.string.tip_space_stage);
        } else if (visibleRange == null) {
            showToast(R.string.tip_space_visibility_range);
        } else if (TextUtils.isEmpty(spaceMember.getText())) {
            showToast(R.string.tip_select_space_member);
        } else {
            rc = true;
        }

        return rc;
    }

    /**
     * Sends the edited profile as a PUT-style post for the class id. On success it shows a toast,
     * sets result 248 and closes.
     */
    private void updateSpace() {
        progressDialog = new BXProgressDialog(this, getString(R.string.homework_submiting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("_method", "PUT");
        params.put("clazzName", clazzName.getText());
        params.put("description", spaceDescription.getText());
        // A null selection falls back to the key the profile already had, so the server keeps the
        // old value.
        params.put("category", category == null ? spaceProfile.getCategory() : category.getPropertyKey());
        params.put("period", period == null ? spaceProfile.getPeriod() : period.getPropertyKey());
        params.put("stage", stage == null ? spaceProfile.getStage() : stage.getPropertyKey());
        params.put("visibleRange", visibleRange == null ? spaceProfile.getVisibleRange() : visibleRange.getPropertyKey());
        params.put("allowJoin", isAllowJoin.isChecked() ? "0" : "1");
        AsyncHttpHelper.postClassProfile(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                showToast(R.string.summary_success);
                setResult(248);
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

    /**
     * Stores results from the four property pickers (request 561, 563, 564, 565 with result 562)
     * and from the member picker (request 543). It then also runs the cover switch for the same
     * call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each property picker returns a SpaceProperty under "spaceProperty". The label changes
        // only when a property actually came back.
        if (requestCode == 561 && resultCode == 562) {
            category = (SpaceProperty) data.getSerializableExtra("spaceProperty");
            if (category != null) {
                spaceType.setText(category.getPropertyValue());
            }
        } else if (requestCode == 563 && resultCode == 562) {
            period = (SpaceProperty) data.getSerializableExtra("spaceProperty");
            if (period != null) {
                spaceYear.setText(period.getPropertyValue());
            }
        } else if (requestCode == 564 && resultCode == 562) {
            stage = (SpaceProperty) data.getSerializableExtra("spaceProperty");
            if (stage != null) {
                spaceStage.setText(stage.getPropertyValue());
            }
        } else if (requestCode == 565 && resultCode == 562) {
            visibleRange = (SpaceProperty) data.getSerializableExtra("spaceProperty");
            if (visibleRange != null) {
                spaceVisibilityRange.setText(visibleRange.getPropertyValue());
            }
        } else if (requestCode == 543 && resultCode == 333) {
            // Result 333 gives each role's whole comma-joined id list, which replaces the held one.
            // Empty or missing extras leave it empty.
            adminIds.setLength(0);
            teacherIds.setLength(0);
            studentIds.setLength(0);
            adminIds.append(TextUtils.isEmpty(data.getStringExtra("adminIds")) ? "" : data.getStringExtra("adminIds"));
            teacherIds.append(TextUtils.isEmpty(data.getStringExtra("teacherIds")) ? "" : data.getStringExtra("teacherIds"));
            studentIds.append(TextUtils.isEmpty(data.getStringExtra("studentIds")) ? "" : data.getStringExtra("studentIds"));
        } else if (requestCode == 543 && resultCode == 334) {
            // Result 334 replaces the held member list, and the id builders are rebuilt from it.
            members = data.getParcelableArrayListExtra("create_space_member");
            // A null list leaves the previous id builders and label untouched. A non-null list,
            // even an empty one, clears all three builders first.
            if (members != null) {
                adminIds.setLength(0);
                teacherIds.setLength(0);
                studentIds.setLength(0);
                // The label shows the member count followed by a fixed suffix. An empty list keeps
                // the old label text while the builders end up empty.
                if (members.size() > 0) {
                    spaceMember.setText(members.size() + "人");
                }

                // Members are sorted by role: "6" goes to adminIds, "1" to teacherIds and "4" to
                // studentIds, and any other role is left out. For example, [a:6, b:4, c:4] gives
                // adminIds "a", studentIds "b,c" and an empty teacherIds.
                for (SpaceMember sm : members) {
                    String roleInClazz = sm.getRoleInClazz();
                    if ("6".equals(roleInClazz)) {
                        if (adminIds.length() > 0) {
                            adminIds.append(",");
                        }
                        adminIds.append(sm.getUserId());
                    } else if ("1".equals(roleInClazz)) {
                        if (teacherIds.length() > 0) {
                            teacherIds.append(",");
                        }
                        teacherIds.append(sm.getUserId());
                    } else if ("4".equals(roleInClazz)) {
                        if (studentIds.length() > 0) {
                            studentIds.append(",");
                        }
                        studentIds.append(sm.getUserId());
                    }
                }
            }
        }

        // cover image results
        switch (requestCode) {
            // This switch runs for every request code. When the crop or camera screen succeeded,
            // request 100 shows the image at the controller's uri and 101 crops that uri; 102
            // crops the uri returned in data when a picture was chosen.
            case 100:
                if (resultCode == RESULT_OK) {
                    ImageLoader.getInstance().displayImage(coverController.getImageUri().toString(), spaceCover);
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    coverController.startCrop(coverController.getImageUri());
                }
                break;
            case 102:
                if (resultCode == RESULT_OK && data != null) {
                    coverController.startCrop(data.getData());
                }
                break;
        }
    }

    /**
     * The four property pickers share SpacePropertyActivity and differ only by the propertyType
     * extra and the request code. They pass the current selection, which may be null, as
     * propertyBean.
     */
    private void openCategoryPicker() {
        Intent intent = new Intent(this, SpacePropertyActivity.class);
        intent.putExtra("propertyType", "space_category");
        intent.putExtra("propertyBean", category);
        startActivityForResult(intent, 561);
    }

    private void openPeriodPicker() {
        Intent intent = new Intent(this, SpacePropertyActivity.class);
        intent.putExtra("propertyType", "space_period");
        intent.putExtra("propertyBean", period);
        startActivityForResult(intent, 563);
    }

    private void openStagePicker() {
        Intent intent = new Intent(this, SpacePropertyActivity.class);
        intent.putExtra("propertyType", "space_stage");
        intent.putExtra("propertyBean", stage);
        startActivityForResult(intent, 564);
    }

    private void openVisibleRangePicker() {
        Intent intent = new Intent(this, SpacePropertyActivity.class);
        intent.putExtra("propertyType", "space_visible_range");
        intent.putExtra("propertyBean", visibleRange);
        startActivityForResult(intent, 565);
    }

    /**
     * Passes the class and the current member list. The result comes back under request 543 with
     * result 333 (id lists) or 334 (member list).
     */
    private void openMemberPicker() {
        Intent intent = new Intent(this, SpaceMemberActivity.class);
        intent.putExtra("bean", clazzBean);
        intent.putParcelableArrayListExtra("create_space_members", members);
        startActivityForResult(intent, 543);
    }
}
