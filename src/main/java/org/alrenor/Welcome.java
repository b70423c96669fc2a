/*
 * Runs the first-launch intro: it starts DaemonService, shows a ScrollLayout of four pages, and
 * loads each page's picture only when the user scrolls to that page. ScrollLayout reports page
 * changes through onViewChanged, which passes them to switchImage, and switchImage tracks the
 * visible page in currentPage. Tapping the start button adds a launcher shortcut, stores the
 * global "welcome" flag, opens Login and closes this screen.
 */
package org.alrenor;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import org.alrenor.daemon.DaemonService;
import org.alrenor.database.BxPreferences;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.account.Login;
import org.alrenor.ui.common.ScrollLayout;

public class Welcome extends BaseActivity implements ScrollLayout.OnViewChangeListener {

	ImageView firstImage;
	ImageView secondImage;
	ImageView thirdImage;
	ImageView fourthImage;
	private ScrollLayout scrollLayout;
	private int currentPage;
	private View startBtn;
	String TAG = "Welcome";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_welcome);
		startService(new Intent(this, DaemonService.class));
		initViews();
	}

	private void initViews() {

		firstImage = (ImageView) findViewById(R.id.iv1);
		secondImage = (ImageView) findViewById(R.id.iv2);
		thirdImage = (ImageView) findViewById(R.id.iv3);
		fourthImage = (ImageView) findViewById(R.id.iv4);
		// Only the first page's image is set up front; pages 1 to 3 get theirs in switchImage when
		// they are reached.
		firstImage.setImageResource(R.drawable.w1);
		scrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayout);
		startBtn = findViewById(R.id.startBtn);
		startBtn.setOnClickListener(startClickListener);
		// Starting at 0 means a report of page 0 before any scroll is ignored, because that image
		// is already set.
		currentPage = 0;
		scrollLayout.setOnViewChangeListener(this);
	}

	@Override
	public void onViewChanged(int position) {
		switchImage(position);
	}

	private View.OnClickListener startClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.startBtn:

				createShortcut();
				BxPreferences.putGlobalBoolean(Welcome.this, "welcome", true);
				Intent intent = new Intent(Welcome.this, Login.class);
				startActivity(intent);
				// Finishing takes this screen off the back stack, so Back from Login does not come
				// back to the intro.
				finish();
				break;
			}
		}
	};

	/**
	 * 页面切换
	 * 
	 * @param position
	 */
	private void switchImage(final int position) {
		// Repeated and negative positions are ignored. A position above 3 matches no case and only
		// updates currentPage.
		if (position >= 0 && currentPage != position) {

			switch (position) {
			case 0:
				firstImage.setImageResource(R.drawable.w1);
				break;
			case 1:
				secondImage.setImageResource(R.drawable.w2);
				break;
			case 2:
				thirdImage.setImageResource(R.drawable.w3);
				break;
			case 3:
				fourthImage.setImageResource(R.drawable.w4);
				break;
			}
			currentPage = position;
		}
	}

	private void createShortcut() {
		Intent shortCutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// The "duplicate" extra set to false asks the launcher not to add a second icon when one
		// with the same name exists.
		shortCutIntent.putExtra("duplicate", false);
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.ic_launcher);
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		Intent appIntent = new Intent();
		appIntent.setAction(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		String toActivity = null;
		// The shortcut launches a "Loading" activity in this app's package; with a package name of
		// org.alrenor the component would be org.alrenor.Loading.
		toActivity = getPackageName() + ".Loading";
		ComponentName comp = new ComponentName(getPackageName(), toActivity);
		appIntent.setComponent(comp);
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appIntent);
		sendBroadcast(shortCutIntent);
	}

}
