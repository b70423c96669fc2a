/*
 * Shows one member of a circle: name, duty, privilege, role, avatar, cover image, one row per
 * phone number with dial and SMS icons, and a chat button. The member comes from the "QzMember"
 * intent extra, and the circle from the "qzBean" extra, falling back to QzManager's current
 * circle. The cover URL is resolved on a background thread, from the friend record first and then
 * from the local member table, and is drawn on the UI thread. Managers can tap the duty row to
 * open QzMemberDutySettingDialog, which reads the public member and qzBean fields; updateDuty
 * refreshes the shown text from any thread.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.IMFriendInfoTransfer;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMember;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.PhoneableImageView;
import org.alrenor.ui.common.SMSableImageView;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.chat.ChatActivity;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.utils.Utils;

public class QzMemberDetail extends BaseActivity implements View.OnClickListener {
	/**
	 * Public because QzMemberDutySettingDialog reads member and qzBean directly.
	 */
	public QzMember member;
	public QZBean qzBean;
	private BxApplication app;
	private ImageLoader imageLoader;
	/**
	 * When true, leaving through back returns RESULT_OK to the caller; otherwise no result is set.
	 */
	public boolean hasChanged;
	private QzMemberDutySettingDialog dutyDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qz_member_detail);
		
		app = BxApplication.getInstance();
		imageLoader = ImageLoader.getInstance();
		qzBean = QzManager.getInstance().getCurrentQz();

		// The intent extra wins; the current circle is used only when it is absent.
		qzBean = (QZBean) this.getIntent().getSerializableExtra("qzBean");
		if (qzBean == null) {
			qzBean = QzManager.getInstance().getCurrentQz();
		}

		// Must be present, since its getters are called right away.
		member = (QzMember) this.getIntent().getSerializableExtra("QzMember");
		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		avatar.setOnClickListener(this);
		initViews();
		imageLoader.displayImage(member.getAvatarUrlPre(), avatar);

		View chat = findViewById(R.id.chat);
		chat.setOnClickListener(this);

		fetchCoverUrl(member.getUserId());
	}

	private void showCover() {
		ImageView cover = (ImageView)findViewById(R.id.cover);
		// With an empty URL the layout's own image stays; otherwise contact_cover shows while
		// loading or on failure, and the result is cached on disk and stretched to fit.
		if (!TextUtils.isEmpty(member.getCoverUrl())) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.contact_cover)
				.showImageForEmptyUri(R.drawable.contact_cover)
				.showImageOnFail(R.drawable.contact_cover)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
			imageLoader.displayImage(member.getCoverUrl(), cover, options);
		}
	}
	
	private void fetchCoverUrl(final String userId) {
		BxApplication.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				IMFriendBean friend = IMFriendInfoTransfer.getInstance().loadFriendBean(userId);
				// A friend record wins even if its cover URL is empty; otherwise this circle's
				// member row is used, and if neither exists the member keeps its current URL.
				// showCover is posted in every case.
				if (friend != null) {
					member.setCoverUrl(friend.getCoverUrl());
				} else {
					QzMember tmpMember = BxApplication.getInstance().getSingletonManager().qzMemberRelationTable.getMember(qzBean.getCircleId(), userId);
					if (tmpMember != null) {
						member.setCoverUrl(tmpMember.getCoverUrl());
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showCover();
					}
				});
			}
		});
	}
	
	private void initViews() {
		// Only owners or admins get the duty row clickable and its arrow shown.
		if (QzManager.getInstance().isManager()) {
			View dutyLL = findViewById(R.id.dutyLL);
			dutyLL.setOnClickListener(this);
			View duty_arrow = findViewById(R.id.duty_arrow);
			duty_arrow.setVisibility(View.VISIBLE);
		}
		
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(member.getName());

		TextView duty = (TextView) findViewById(R.id.duty);
		duty.setText(member.getDuty());

		TextView privilege = (TextView) findViewById(R.id.privilege);
		privilege.setText(Utils.getPrivilegeStringRes(member.getPrivilege()));
		
		TextView identity = (TextView) findViewById(R.id.identity);
		// The role is stored as a string and parsed here; a non-numeric value throws
		// NumberFormatException.
		identity.setText(Utils.getRoleName(Integer.parseInt(member.getRole())));

		Resources res = getResources();
		int rightMargin = res.getDimensionPixelSize(R.dimen.view_20dp);
	    int ivH = res.getDimensionPixelSize(R.dimen.contact_phone_size);
	    
		if (!TextUtils.isEmpty(member.getPhoneNo())) {
			LinearLayout mobiles_ll = (LinearLayout) findViewById(R.id.contact_mobiles_ll);
			
			// A value like "a,b" yields two rows, each with the number centred vertically, the SMS
			// icon at the right edge and the dial icon just left of it.
			String[] mobiles = member.getPhoneNo().split(",");
			for (String m : mobiles) {
				RelativeLayout.LayoutParams centerV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				centerV.addRule(RelativeLayout.CENTER_VERTICAL);
				RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(ivH, ivH);
				right.addRule(RelativeLayout.CENTER_VERTICAL);
				right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				right.rightMargin = rightMargin;
				RelativeLayout.LayoutParams toLeft = new RelativeLayout.LayoutParams(ivH, ivH);
				toLeft.addRule(RelativeLayout.CENTER_VERTICAL);
				toLeft.rightMargin = rightMargin;

				TextView tv = new TextView(this);
				tv.setText(m);
				tv.setTextAppearance(this, R.style.contactValue);
				
				PhoneableImageView iv1 = new PhoneableImageView(this, m, dialListener);
		        // The tag carries the number that dialListener and smsListener read back.
		        iv1.setTag(m);
		        SMSableImageView iv2 = new SMSableImageView(this, m, smsListener);
		        iv2.setTag(m);
		        // The id lets the LEFT_OF rule anchor the dial icon; it only has to be unique
		        // among this row's children, so every row can reuse 1.
		        iv2.setId(1);
		        
		        RelativeLayout ll = new RelativeLayout(this);
		        ll.addView(tv, centerV);
		        ll.addView(iv2, right);
		        toLeft.addRule(RelativeLayout.LEFT_OF, iv2.getId());
		        ll.addView(iv1, toLeft);
		        
		        mobiles_ll.addView(ll);
			}
		}
	}
	
	private void finishWithResult(){
		if(hasChanged){
            setResult(RESULT_OK);
        }
		finish();
	}
	
	@Override
	public void onBackPressed() {
		finishWithResult();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finishWithResult();
				break;
			case R.id.avatar:
				if(!TextUtils.isEmpty(member.getAvatarUrl())){
					ArrayList<String> array = new ArrayList<String>();
					array.add(member.getAvatarUrl());
					Intent intent2 = new Intent(this, BxGallery.class);
					// The gallery gets a one-element list holding the full avatar URL.
					intent2.putStringArrayListExtra("org.boxiao.IMAGES", array);
					startActivity(intent2);
				}
				break;
			case R.id.chat:
				// The friend lookup runs on the task executor; chat opens only when an IM friend
				// bean exists, otherwise the tap does nothing.
				app.runOnTaskExecutor(new Runnable() {
					@Override
					public void run() {
						String bareJid = member.getUserId();
						BxIMManager mBxIMManager = BxIMManager.getInstance();
						IMFriendBean friend = mBxIMManager.getFriendBean(bareJid);
						if(friend != null){
							Intent intent = new Intent(QzMemberDetail.this, ChatActivity.class);
							intent.putExtra("friend", friend);
							QzMemberDetail.this.startActivity(intent);
						}
					}
				});
				break;
			case R.id.dutyLL:
				if (dutyDialog == null) {
					dutyDialog = new QzMemberDutySettingDialog(this);
				}
				dutyDialog.show();
				break;
			default:
				break;
		}
	}
	
	//点击拨打电话控件处理事件
    View.OnClickListener dialListener = new View.OnClickListener() {    
        @Override
		public void onClick(View v) {
        	// The tag holds the number set in initViews. ACTION_DIAL only opens the dialer
        	// and places no call.
        	String phone = v.getTag().toString();
        	Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        	startActivity(i);
        }
	};
	
	//点击发送短信控件处理事件
    View.OnClickListener smsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String phone = v.getTag().toString();
        	// SENDTO with an sms: URI opens a messaging app addressed to the number without
        	// sending anything.
        	Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + phone));
        	startActivity(i);
		}
	};
	
	public void updateDuty(final String duty) {
		// Posted to the UI thread so the controller can call it from a background task; only the
		// text view changes, not member.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView dutyView = (TextView) findViewById(R.id.duty);
				dutyView.setText(duty);
			}
		});
	}
}
