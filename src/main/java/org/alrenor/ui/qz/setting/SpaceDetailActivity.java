/*
 * Shows the profile of one class space and lets the user open its member list or apply to join.
 * onCreate reads clazzId from the Intent, binds and sets up the views, then requests the profile.
 * On success the response is parsed into spaceProfile and fills the views; on failure the dialog
 * is dismissed and a toast is shown. Applying opens ApplyClassSpaceReasonActivity under request
 * 378, and a reply of 379 disables the apply button.
 */
package org.alrenor.ui.qz.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.SpaceProfile;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class SpaceDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the launching Intent, sent with the profile request, and passed on to the apply
     * and member screens.
     */
    private String clazzId;
    private BXProgressDialog progressDialog;
    /**
     * Null until the request succeeds; showSpaceDetail is called only after it is set.
     */
    private SpaceProfile spaceProfile;

    @InjectView(R.id.goback)
    LinearLayout goback;

    @InjectView(R.id.title)
    TextView title;

    @InjectView(R.id.space_cover)
    ImageView spaceCover;

    @InjectView(R.id.clazz_name)
    TextView clazzName;

    @InjectView(R.id.clazz_description)
    TextView clazzDescription;

    @InjectView(R.id.space_category)
    TextView spaceCategory;

    @InjectView(R.id.space_period)
    TextView spacePeriod;

    @InjectView(R.id.space_stage)
    TextView spaceStage;

    @InjectView(R.id.space_visiblerange)
    TextView spaceVisibleRange;

    @InjectView(R.id.space_member)
    TextView spaceMember;

    @InjectView(R.id.apply_btn)
    Button apply;

    @InjectView(R.id.rlo_space_member)
    RelativeLayout rloSpaceMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_space_detail);
        clazzId = getIntent().getStringExtra("clazzId");
        // Order matters. injectViews binds the views, initViews sets the title,
        // initListeners wires the clicks, and loadData starts the request. Views must
        // be bound before the response fills them.
        injectViews();
        initViews();
        initListeners();
        loadData();
    }

    private void injectViews() {
        ButterKnife.inject(this);
    }

    private void initViews() {
        title.setText(R.string.space_detail);
        // setTextSize with a bare number uses scaled pixels, so this is 18sp.
        title.setTextSize(18);
    }

    private void initListeners() {
        goback.setOnClickListener(this);
        rloSpaceMember.setOnClickListener(this);
        apply.setOnClickListener(this);
    }

    private void loadData() {
        requestSpaceDetail();
    }

    private void requestSpaceDetail() {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        // A touch outside the dialog does not dismiss it; the request callbacks cancel it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Sent empty; the class id goes in separately as the last argument.
        RequestParams params = new RequestParams();
        AsyncHttpHelper.getClassProfile(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();
                Gson gson = new Gson();
                // The body is parsed as a single SpaceProfile object.
                spaceProfile = gson.fromJson(responseString, new TypeToken<SpaceProfile>() {
                }.getType());
                showSpaceDetail();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.cancel();
                showErrorToast(responseString);
            }
        }, params, clazzId);
    }

    private void showSpaceDetail() {
        ImageLoader.getInstance().displayImage(spaceProfile.getCoverUrl(), spaceCover);
        clazzName.setText(spaceProfile.getClazzName());
        String clz_desc = spaceProfile.getDescription();
        // A null or empty description hides the view instead of leaving a blank line.
        if (TextUtils.isEmpty(clz_desc)) {
            clazzDescription.setVisibility(View.GONE);
        } else {
            clazzDescription.setVisibility(View.VISIBLE);
            clazzDescription.setText(spaceProfile.getDescription());
        }
        spaceCategory.setText(spaceProfile.getCategoryDisplay());
        spacePeriod.setText(spaceProfile.getPeriodDisplay());
        spaceStage.setText(spaceProfile.getStageDisplay());
        spaceVisibleRange.setText(spaceProfile.getVisibleRangeDisplay());
        // The member count gets the 人 suffix, so "12" shows as 12人, and a null or empty count
        // shows as 0人.
        spaceMember.setText(TextUtils.isEmpty(spaceProfile.getMemberNum()) ? "0人" : spaceProfile.getMemberNum() + "人");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.goback:
                finish();
                break;
            case R.id.rlo_space_member:
                openMemberList();
                break;
            case R.id.apply_btn:
                openApplyReason();
                break;
        }
    }

    private void openApplyReason() {
        Intent intent = new Intent(this, ApplyClassSpaceReasonActivity.class);
        intent.putExtra("clazzId", clazzId);
        // onActivityResult matches this request code, 378.
        startActivityForResult(intent, 378);
    }

    private void openMemberList() {
        Intent intent = new Intent(this, SpaceMemberActivity.class);
        ClazzBean clz = new ClazzBean();
        clz.setClazzId(clazzId);
        // The member screen gets a ClazzBean that carries only the class id.
        intent.putExtra("bean", clz);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 379 from request 378 changes the screen: a toast appears, then the apply
        // button is disabled and greyed, which blocks further taps for as long as this activity
        // lives.
        if (requestCode == 378 && resultCode == 379) {
            showToast(R.string.tip_waiting_for_agree);
            apply.setEnabled(false);
            apply.setTextColor(getResources().getColor(R.color.gray4));
        }
    }
}
