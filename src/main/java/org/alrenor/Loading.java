/*
 * Splash screen: onCreate starts DaemonService and shows a background, which is the saved user's
 * welcome image when one is set and the bundled loading_bg otherwise. Each onResume schedules a
 * redirect one second later. The redirect reads the stored login flag. Without it, the Login
 * screen opens with the saved phone number; with it, MainService is started with the CONNECT
 * action before the BoXiao screen opens. In both cases this activity finishes, so Back does not
 * return to it.
 */
package org.alrenor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.alrenor.daemon.DaemonService;
import org.alrenor.database.BxPreferences;
import org.alrenor.model.UserInfo;
import org.alrenor.service.MainService;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.account.Login;

public class Loading extends BaseActivity{
	/**
	 * Reference to this activity, used inside the Runnables below.
	 */
	private Activity activity;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        startService(new Intent(this, DaemonService.class));
        showBackground();
        activity = this;
    }
	
	private void showBackground() {
		ImageView bg = (ImageView)findViewById(R.id.bg);
		// A missing welcome URL takes the else branch; a null mApp.userInfo makes the call chain
		// throw, and the catch block sets the same bundled background.
		try {
			UserInfo user = mApp.userInfo;
			String url = user.getData().getBxc_user().getWelcomeUrl();
			if (user != null && url != null) {
				DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading((Drawable)null)
				.showImageForEmptyUri(R.drawable.loading_bg)
				.showImageOnFail(R.drawable.loading_bg)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build()
				;
				// Clears the background so only the image loaded into the view shows.
				bg.setBackgroundDrawable(null);
				ImageLoader.getInstance().displayImage(url, bg, defaultOptions);
			} else {
				bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.loading_bg));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.loading_bg));
		}
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	redirectLater();
    }
    private void redirectLater() {
    	// Created on the UI thread, so the Runnable runs there after 1000 ms.
    	Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				BxPreferences.getGlobalBoolean(activity, "welcome", false);
				boolean isWelcom = true;
				if(isWelcom){
					String phoneNo = BxPreferences.getGlobalString(activity, "phoneNo");
					// Defaults to false when the key was never written; loadUser also stores false
					// after a failed restore.
					boolean isLogin = BxPreferences.getGlobalBoolean(activity, "login",false);
					if (!isLogin) {
						redirectToLogin(phoneNo);//跳转到登录界面
					}else{
						Intent intent = new Intent();
						intent.setAction("org.alrenor.action.CONNECT");
						// setPackage limits the action to this app's own components.
						intent.setPackage(getPackageName());
						MainService.startMainService(activity, intent);
						activity.startActivity(new Intent(activity, BoXiao.class));
						activity.finish();
					}
				}else{
					redirectToWelcome();//跳转到欢迎界面
				}
			}
		}, 1000);
    }
    
    private void redirectToLogin(final String userPhoneNo) {
		// runOnUiThread runs the Runnable at once when the caller is already on the UI thread, as
		// it is from redirectLater.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, Login.class);
				intent.putExtra("phoneNo", userPhoneNo);
				startActivity(intent);
				activity.finish();
			}
		});
	}
    
    private void redirectToWelcome() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, Welcome.class);		
				startActivity(intent);
				activity.finish();
			}
		});
	}
  }
