/*
 * Shows one contact passed in the "contact" intent extra: its name, department, titles, and one
 * row per mobile number with dial and SMS icons. It loads the avatar at once and fills the cover
 * image later from a background lookup. A checkbox, hidden unless the current user's role is 2,
 * adds the contact to or removes it from the usual-contact table in ContactDBController; its
 * starting state is read on the task executor and applied on the UI thread. Tapping the avatar
 * opens BxGallery on the full avatar URL. The chat button is shown only when the activity was not
 * opened from a chat, and it opens a chat through ContactController.
 */
package org.alrenor.ui.school.contact;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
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
import org.alrenor.controller.BaseUserManager;
import org.alrenor.controller.IMFriendInfoTransfer;
import org.alrenor.database.ContactDBController;
import org.alrenor.model.BaseContact;
import org.alrenor.model.BaseUser;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.PhoneableImageView;
import org.alrenor.ui.common.SMSableImageView;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.im.model.IMFriendBean;

public class ContactDetail extends BaseActivity implements View.OnClickListener {

	private BxApplication app;

	private ContactDBController contactDb;

	/**
	 * Raw serializable extra, cast to BaseContact wherever it is used; it is the same object that
	 * currentContact holds.
	 */
	private Object contactData;

	private CheckBox markCheckBox;

	private BaseContact currentContact;

	private ImageLoader imageLoader;

	String logTag = "ContactDetail";

	private String scUserId;

	/**
	 * Receives every number split from the contact's mobiles string, in order, one entry per row
	 * built.
	 */
	private ArrayList<String> mobileList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail);

		app = BxApplication.getInstance();
		contactDb = new ContactDBController(this);
		imageLoader = ImageLoader.getInstance();

		contactData = getIntent().getSerializableExtra("contact");
		ImageView contactAvatar = (ImageView) findViewById(R.id.avatar);
		contactAvatar.setOnClickListener(this);

		markCheckBox = (CheckBox) findViewById(R.id.contactMark);

		// Only role 2 keeps the mark checkbox visible; the click listener is still attached when
		// it is hidden.
		int role=getUserInfo().getData().getBxc_user().getRole();
		if(2!=role) {
			markCheckBox.setVisibility(View.GONE);
		}
		markCheckBox.setOnClickListener(this);
		currentContact = (BaseContact) contactData;
		// The name, number rows and checkbox state are bound before the avatar and cover, but the
		// checkbox state arrives later because it comes from an executor task.
		bindContact(currentContact);

		imageLoader.displayImage(currentContact.getAvatarUrlPre(), contactAvatar);
		// Cached for openChat, which needs only this id.
		scUserId = currentContact.getScUserId();

		// With no userId no cover lookup runs and showCover is never called, so the cover view
		// keeps whatever the layout gives it.
		if (!TextUtils.isEmpty(currentContact.getUserId()))
			fetchCoverByUserId(currentContact.getUserId());

		// The extra defaults to false, so the chat button appears unless the caller marks the
		// launch as coming from a chat.
		boolean fromChat = getIntent().getBooleanExtra("fromChat", false);
		if (!fromChat) {
			View chat=findViewById(R.id.chat);
			chat.setOnClickListener(this);
			chat.setVisibility(View.VISIBLE);
		}
	}

	private void showCover() {
		ImageView cover = (ImageView) findViewById(R.id.cover);
		// An empty cover URL leaves the view untouched; otherwise the contact_cover drawable shows
		// while loading, for an empty URI and on failure, and the image is stretched to the view's
		// exact size.
		if (!TextUtils.isEmpty(currentContact.getCoverUrl())) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.contact_cover)
					.showImageForEmptyUri(R.drawable.contact_cover)
					.showImageOnFail(R.drawable.contact_cover).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
			imageLoader.displayImage(currentContact.getCoverUrl(),
					cover, options);
		}
	}

	/**
	 * Tries the IM friend record first and falls back to the base user. Either may be missing,
	 * which leaves coverUrl as it was. showCover is posted in every case because the view may only
	 * be touched on the UI thread.
	 */
	private void fetchCoverByUserId(final String userId) {
		BxApplication.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				IMFriendBean friend = IMFriendInfoTransfer.getInstance()
						.loadFriendBean(userId);
				if (friend != null) {
					currentContact.setCoverUrl(friend.getCoverUrl());
				} else {
					BaseUser bu = BaseUserManager.getInstance()
							.getUser(userId);
					if (bu != null) {
						currentContact.setCoverUrl(bu.getCoverUrl());
					}
				}
				// 主线程中设置背景
				ContactDetail.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showCover();
					}
				});
			}
		});
	}

	private void bindContact(final BaseContact contact) {

		// setChecked does not fire the checkbox's OnClickListener, so restoring the stored state
		// here does not write the same value back to the database.
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				final boolean marked = contactDb.isUsualContact(contact
						.getScUserId());
				ContactDetail.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						markCheckBox.setChecked(marked);
					}
				});
			}
		});

		TextView name = (TextView) findViewById(R.id.name);
		name.setText(contact.getName());

		// An empty department or title leaves that TextView with its layout text.
		if (!TextUtils.isEmpty(contact.getDepartment())) {
			TextView deps = (TextView) findViewById(R.id.contact_deps);
			deps.setText(contact.getDepartment());
		}

		if (!TextUtils.isEmpty(contact.getTitles())) {
			TextView titles = (TextView) findViewById(R.id.contact_titles);
			titles.setText(contact.getTitles());
		}

		Resources res = getResources();
		int rightMargin = res.getDimensionPixelSize(R.dimen.view_20dp);

		int ivH = res.getDimensionPixelSize(R.dimen.contact_phone_size);

		if (!TextUtils.isEmpty(contact.getMobiles())) {
			LinearLayout mobiles_ll = (LinearLayout) findViewById(R.id.contact_mobiles_ll);
			// Each comma-separated value becomes one row, for example "111,222" gives two rows,
			// each with its own dial and SMS icons.
			String[] mobiles = contact.getMobiles().split(",");

			// Every view needs its own LayoutParams, so the three param sets are built again on
			// each pass rather than shared between rows.
			for (String m : mobiles) {
				RelativeLayout.LayoutParams centerV = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				centerV.addRule(RelativeLayout.CENTER_VERTICAL);
				RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(ivH,
						ivH);
				right.addRule(RelativeLayout.CENTER_VERTICAL);
				right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				right.rightMargin = rightMargin;
				RelativeLayout.LayoutParams toLeft = new RelativeLayout.LayoutParams(ivH,
						ivH);
				toLeft.addRule(RelativeLayout.CENTER_VERTICAL);
				toLeft.rightMargin = rightMargin;

				mobileList.add(m);

				TextView tv = new TextView(this);
				tv.setText(m);
				tv.setTextAppearance(this, R.style.contactValue);

				PhoneableImageView iv1 = new PhoneableImageView(this, m,
						dialClickListener);
				// The number is stored as the tag because the shared dial and SMS listeners read
				// it back from the clicked view.
				iv1.setTag(m);

				SMSableImageView iv2 = new SMSableImageView(this, m,
						smsClickListener);
				iv2.setTag(m);
				// The SMS icon needs an id so the dial icon can be placed LEFT_OF it. Each row is
				// its own RelativeLayout, so using id 1 in every row does not collide.
				iv2.setId(1);

				RelativeLayout ll = new RelativeLayout(this);

				ll.addView(tv, centerV);
				ll.addView(iv2, right);
				// The rule is added only after iv2 has its id, since it refers to that id.
				toLeft.addRule(RelativeLayout.LEFT_OF, iv2.getId());
				
				ll.addView(iv1, toLeft);
				mobiles_ll.addView(ll);

			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.back:
			finish();
			break;
		case R.id.avatar:
			// The gallery gets the full avatar URL, not the preview URL shown in the view, as a
			// one-element list; with no URL the tap does nothing.
			BaseContact bc = (BaseContact) contactData;
			if (!TextUtils.isEmpty(bc.getAvatarUrl())) {
				ArrayList<String> array = new ArrayList<String>();
				array.add(bc.getAvatarUrl());
				Intent intent2 = new Intent(this, BxGallery.class);
				intent2.putStringArrayListExtra("org.boxiao.IMAGES", array);
				startActivity(intent2);
			}

			break;
		// A CheckBox toggles before its click listener runs, so isChecked() in updateUsualContact
		// already gives the new state.
		case R.id.contactMark:
			updateUsualContact();
			break;

		case R.id.chat:
			openChat();
			break;
		}

	}

	private void updateUsualContact() {

		// The checked state decides whether the contact is added to or removed from the usual
		// contacts, and the database write runs on the task executor.
		app.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {

				if (markCheckBox.isChecked()) {
					contactDb.addUsualContact((BaseContact) contactData);
				} else {
					contactDb.removeUsualContact((BaseContact) contactData);
				}
			}
		});

	}

	private void openChat() {
		// Created on the first chat tap and reused after that.
		if (contactController == null)
			contactController = new ContactController();
		BXProgressDialog dialog = createProgressBar(this, null);
		dialog.show();

		// The progress dialog, already showing, is handed to the controller along with scUserId.
		contactController.openChatWithUser(scUserId, this, dialog);
	}

	private ContactController contactController;

	View.OnClickListener dialClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String phone = v.getTag().toString();
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ phone));
			startActivity(intent);
		}
	};
	
	View.OnClickListener smsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String phone = v.getTag().toString();
			// ACTION_SENDTO with an sms: URI opens a messaging app addressed to the number.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"
					+ phone));
			startActivity(intent);
		}
	};

}
