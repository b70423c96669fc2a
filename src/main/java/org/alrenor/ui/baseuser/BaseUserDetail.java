/*
 * Shows one contact's details on a single screen. The BaseUser from the launching intent fills the
 * avatar, name, phone and role views right away. A background task then looks up a cover image
 * URL, writes it into that same user object and hands the drawing back to the UI thread. The ok
 * button returns the user to the caller under "BaseContact" with RESULT_OK, and back only closes
 * the screen.
 */
package org.alrenor.ui.baseuser;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.BaseUserManager;
import org.alrenor.controller.IMFriendInfoTransfer;
import org.alrenor.model.BaseUser;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.utils.Utils;

public class BaseUserDetail extends BaseActivity{

	private BaseUser user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baseuser_detail);
		
		// The caller must put a BaseUser under the "contact" extra, because every later step reads
		// fields from it.
		user = (BaseUser) getIntent().getSerializableExtra("contact");
		
		showUser();
		
		// Runs after showUser so the basic fields are on screen before the slower cover lookup
		// finishes.
		fetchCoverUrl(user.getUserId());
	}
	
	private void showUser(){
		ImageLoader loader = ImageLoader.getInstance();
		ImageView contactAvatar = (ImageView)findViewById(R.id.avatar);
		loader.displayImage(user.getAvatarUrlPre(), contactAvatar);
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(user.getName());
		TextView phoneNo = (TextView) findViewById(R.id.phoneNo);
		phoneNo.setText(user.getPhoneNo());
		TextView roleName = (TextView) findViewById(R.id.roleName);
		
		try{
			// The role is stored as a string: "2" parses to 2 and Utils.getRoleName maps it to a
			// label. A non-numeric value throws, so setText is skipped and the view keeps its
			// layout text.
			roleName.setText(Utils.getRoleName(Integer.parseInt(user.getRole())));
		}catch(Exception e){
			// role is not numeric: leave the role name empty
		}
	}
	
	private void showCover() {

		ImageView cover = (ImageView) findViewById(R.id.cover);
		// A null or empty cover URL skips loading entirely; the placeholder options only apply
		// once a load has started.
		if(!TextUtils.isEmpty(user.getCoverUrl())){
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.contact_cover).showImageForEmptyUri(R.drawable.contact_cover).showImageOnFail(R.drawable.contact_cover).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
			ImageLoader.getInstance().displayImage(user.getCoverUrl(), cover, options);
		}
	}
	
	private void fetchCoverUrl(final String userId){
		BxApplication.getInstance().runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				IMFriendBean friend = IMFriendInfoTransfer.getInstance().loadFriendBean(userId);
				if(friend != null){
					// The friend record wins even if its cover URL is empty; BaseUserManager is
					// consulted only when no friend record exists.
					user.setCoverUrl(friend.getCoverUrl());
				}else{
					BaseUser bu = BaseUserManager.getInstance().getUser(userId);
					if(bu != null)
						user.setCoverUrl(bu.getCoverUrl());
				}
				// View work must run on the main thread, so drawing the cover is posted back from
				// the background task.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showCover();
					}
				});
			}
		});
	}
	
	public void onClick(View v){
		switch(v.getId()){
			case R.id.back:
				finish();
				break;
			case R.id.ok:
				Intent intent=new Intent();
				intent.putExtra("BaseContact", user);
				setResult(RESULT_OK,intent);
				finish();
				break;
		}
	}
	
}
