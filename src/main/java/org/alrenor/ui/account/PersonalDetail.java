/*
 * Shows the signed-in user's profile screen, filling phone, school, name, role label and avatar
 * from the stored user info when the activity is created. Taps lead to editing screens, a
 * full-size view of the avatar, or a photo chooser for a new avatar. The avatar change runs
 * through PersonalDetailController: the chooser dialog is built with controller.openCamera(), and
 * the results come back through onActivityResult. There, request codes 101 and 102 start cropping
 * and code 100 uploads the image on a background thread. onResume re-reads the name, but only for
 * role 3, the one role whose name row is clickable.
 */
package org.alrenor.ui.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.PersonalDetailController;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.PhotoChooserDialog;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.utils.Utils;

public class PersonalDetail extends BaseActivity implements View.OnClickListener {
    private PersonalDetailController controller;
    private PhotoChooserDialog avatarDialog;
    private BxApplication app;
    String tag = PersonalDetail.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_details);
        app = BxApplication.getInstance();
        controller = new PersonalDetailController(this);
        initViews();
        loadAvatar();
        showRole();
    }

    private void initViews() {
    	View pd_change_avatar = findViewById(R.id.pd_change_avatar);
        pd_change_avatar.setOnClickListener(this);
        		
        TextView pd_phone = (TextView) findViewById(R.id.pd_phone);
        // The phone field is filled from getUserName(), not from a separate phone value.
        pd_phone.setText(getUserInfo().getUserName());
        TextView pd_name = (TextView) findViewById(R.id.pd_name);
        TextView pd_school = (TextView) findViewById(R.id.pd_school);
        pd_school.setText(getUserInfo().getData().getBxc_user().getSchoolName());
        pd_name.setText(getUserInfo().getData().getBxc_user().getName());
        
        //手机号码
        View phoneLL = findViewById(R.id.phoneLL);
        phoneLL.setOnClickListener(this);
        
        //更改密码
        View pwdLL = findViewById(R.id.pwdLL);
        pwdLL.setOnClickListener(this);
        
        // 扫描分享二维码
        View scanCode = findViewById(R.id.scanCode);
        scanCode.setOnClickListener(this);
        
        // The role decides which entries appear: role 2 loses the scan-code entry, role 3 gets a
        // clickable name row with an arrow, and every other role gets a plain name with a right
        // margin.
        int userType = getUserInfo().getData().getBxc_user().getRole();
        //角色2不显示二维码入口
        if(2 == userType)
        	scanCode.setVisibility(View.GONE);
        
        //只有角色3可以点击修改姓名，显示小箭头
        if(3 == userType){
    		View nameLL = findViewById(R.id.nameLL);
            nameLL.setOnClickListener(this);
            
            View nameArrow = findViewById(R.id.nameArrow);
            nameArrow.setVisibility(View.VISIBLE);
    	}else{
        	// The cast requires pd_name to sit directly in a LinearLayout; with no arrow shown, a
        	// view_10dp right margin is applied to the name instead.
        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pd_name.getLayoutParams();
        	lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_10dp);
        	pd_name.setLayoutParams(lp);
    	}
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	//姓名修改后，显示新名称
    	 int userType = getUserInfo().getData().getBxc_user().getRole();
    	if(3 == userType){
    		TextView pd_name = (TextView) findViewById(R.id.pd_name);
    		pd_name.setText(getUserInfo().getData().getBxc_user().getName());
    	}
    }

	public void loadAvatar() {
        ImageView avatar = (ImageView) findViewById(R.id.pd_avatar);
        // The on-screen avatar is loaded from getAvatarUrlPre, while the full-screen view in
        // onClick uses getAvatarUrl. The click listener is registered here, so tapping the image
        // reaches the pd_avatar case.
        ImageLoader.getInstance().displayImage(app.userInfo.getData().getBxc_user().getAvatarUrlPre(), avatar);
        avatar.setOnClickListener(this);
    }

    private void showRole() {
        TextView userRole = (TextView) findViewById(R.id.pd_role);
        userRole.setText(Utils.getRoleName(getUserInfo().getData().getBxc_user().getRole()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.pd_change_avatar:
                        // A new dialog is built on every tap and replaces the earlier reference;
                        // its second argument is whatever controller.openCamera() returns.
                        avatarDialog = null;
                        avatarDialog = new PhotoChooserDialog(this, controller.openCamera());
                        avatarDialog.show();
                break;
            case R.id.pd_avatar:
                // The gallery opens only when a full avatar URL exists; it receives a one-element
                // list under the extra key org.boxiao.IMAGES.
                if (!TextUtils.isEmpty(app.userInfo.getData().getBxc_user().getAvatarUrl())) {
                    ArrayList<String> array = new ArrayList<String>();
                    array.add(app.userInfo.getData().getBxc_user().getAvatarUrl());
                    Intent intent = new Intent(this, BxGallery.class);
                    intent.putStringArrayListExtra("org.boxiao.IMAGES", array);
                    this.startActivity(intent);
                }
                break;
			case R.id.nameLL:
				startActivity(new Intent(this,ModifyName.class));
				break;
			case R.id.phoneLL:
				startActivity(new Intent(this,ModifyMobilePhone.class));
				break;
			case R.id.pwdLL:
				startActivity(new Intent(this,ModifyPwd.class));
				break;
			case R.id.scanCode:
				startActivity(new Intent(this,ShareScanCode.class));
				break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled pick, are ignored. Code 101 crops the
        // image at controller.getImageUri(), code 102 crops the Uri returned in data, and code 100
        // uploads through app.runOnBackground so the upload stays off the UI thread.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 100:
                    app.runOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            controller.uploadHeadIcon();
                        }
                    });
                    break;
                case 101:
                    controller.startCrop(controller.getImageUri());
                    break;
                case 102:
                    // For code 102 the returned Intent must be non-null; its data Uri is the
                    // picked image handed to cropping.
                    Uri newUri = data.getData();
                    controller.startCrop(newUri);
                    break;
            }
        }
    }

}
