/*
 * Hosts the main tabs after login: three fragment tabs that are added once and toggled with show
 * and hide, plus a school tab that is just a grid of modules built from the login data. showTab is
 * the single switch point. It keeps the fragments, the button selection, the grid's visibility and
 * currentTab in step, and tells fragments when they leave or appear. Badge counts and new-content
 * marks are computed on the app's task executor and applied back on the UI thread. Pushes arriving
 * through the launch intent or a new intent reload the home tab's class list, and so do results
 * from space screens.
 */
package org.alrenor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alrenor.R;
import org.alrenor.database.HtmlPushTable;
import org.alrenor.model.HtmlPushBean;
import org.alrenor.model.MySchool;
import org.alrenor.model.MySchoolItem;
import org.alrenor.model.server.Modules;
import org.alrenor.support.BaseFragmentActivity;
import org.alrenor.ui.common.fragment.MainFragment;
import org.alrenor.ui.common.fragment.TabAiBoXiao;
import org.alrenor.ui.common.fragment.TabChat;
import org.alrenor.ui.common.fragment.TabSettings;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.model.IMRecentMessage;
import org.alrenor.ui.mobile.MobileBoxiao;
import org.alrenor.ui.school.contact.Contact4Parent2;
import org.alrenor.ui.school.contact.Contact4Teacher;
import org.alrenor.ui.school.course.Course;
import org.alrenor.ui.school.mail.Mail;
import org.alrenor.ui.school.notice.SchoolNotice;
import org.alrenor.ui.school.sms.SmsHistory;
import org.alrenor.ui.school.ztc.ZTC4Parent;
import org.alrenor.ui.school.ztc.ZTC4Teacher;
import org.alrenor.ui.sms.SmsListActivity;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.json.JSONArray;

/**
 * Main screen after login. Four tabs: the class-space home (TabAiBoXiao), recent chats (TabChat),
 * the school's modules from the login answer, and the personal centre (TabSettings), each with its
 * badge. The extra "showPage" selects the tab; "circleId" and "msg" come with pushes about the
 * home tab's spaces.
 */
public class BoXiao extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "BoXiao";

	public static final int TAB_HOME = 0;
	public static final int TAB_CHAT = 1;
	public static final int TAB_SCHOOL = 2;
	public static final int TAB_SETTINGS = 3;

	/** Request codes of screens started on this activity by TabAiBoXiao. */
	private static final int REQUEST_CREATE_SPACE = 417;
	private static final int REQUEST_SPACE_HOME = 975;

	/**
	 * The school slot has no fragment tag because that tab is drawn by the module grid, not a
	 * fragment. The other tags let initTabs find fragments restored after the activity is
	 * recreated.
	 */
	private static final String[] TAGS = { "tab_home", "tab_chat", null, "tab_settings" };

	/**
	 * Indexed by the TAB_ constants; the TAB_SCHOOL slot always stays null.
	 */
	private final MainFragment[] tabs = new MainFragment[4];
	private final View[] tabButtons = new View[4];
	private View tab1Badge;
	private View tab4Badge;
	private TextView chatBadge;
	private GridView moduleGrid;
	private ModuleAdapter moduleAdapter;
	private final List<MySchoolItem> modules = new ArrayList<MySchoolItem>();
	/**
	 * Module ids that have pending pushed content. It is only changed on the UI thread, because
	 * refreshModuleBadges posts its update there.
	 */
	private final Set<Integer> newContentModules = new HashSet<Integer>();
	/**
	 * -1 matches no tab, so the first showTab call runs even for TAB_HOME.
	 */
	private int currentTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boxiao);

		tabButtons[TAB_HOME] = findViewById(R.id.tab1);
		tabButtons[TAB_CHAT] = findViewById(R.id.tab2);
		tabButtons[TAB_SCHOOL] = findViewById(R.id.tab3);
		tabButtons[TAB_SETTINGS] = findViewById(R.id.tab4);
		// All four tab views must exist in the layout; a missing one fails here.
		for (View v : tabButtons) {
			v.setOnClickListener(this);
		}
		tab1Badge = findViewById(R.id.tab1_badge);
		tab4Badge = findViewById(R.id.tab4_badge);
		chatBadge = (TextView) findViewById(R.id.tab2_badge);

		moduleGrid = (GridView) findViewById(R.id.school_modules);
		moduleAdapter = new ModuleAdapter();
		moduleGrid.setAdapter(moduleAdapter);
		moduleGrid.setOnItemClickListener(this);
		loadModules();

		initTabs();
		// Starts on TAB_HOME when the intent has no showPage; out-of-range values also fall back
		// to home inside showTab.
		showTab(getIntent().getIntExtra("showPage", TAB_HOME));
		handlePushExtras(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaced so that later getIntent calls see this intent's extras.
		setIntent(intent);
		// Without showPage the current tab is passed, and showTab returns at once.
		showTab(intent.getIntExtra("showPage", currentTab));
		handlePushExtras(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the pending pushes on every return, so marks added or cleared while another
		// screen was open show up.
		refreshModuleBadges();
	}

	/**
	 * Finds the tab fragments restored by the fragment manager, or adds new ones. All of them are
	 * added at once so each tab keeps its badge up to date while another tab is shown.
	 */
	private void initTabs() {
		FragmentManager fm = getSupportFragmentManager();
		tabs[TAB_HOME] = (MainFragment) fm.findFragmentByTag(TAGS[TAB_HOME]);
		tabs[TAB_CHAT] = (MainFragment) fm.findFragmentByTag(TAGS[TAB_CHAT]);
		tabs[TAB_SETTINGS] = (MainFragment) fm.findFragmentByTag(TAGS[TAB_SETTINGS]);
		FragmentTransaction ft = fm.beginTransaction();
		if (tabs[TAB_HOME] == null) {
			tabs[TAB_HOME] = new TabAiBoXiao();
			ft.add(R.id.boxiao_content, tabs[TAB_HOME], TAGS[TAB_HOME]);
		}
		if (tabs[TAB_CHAT] == null) {
			tabs[TAB_CHAT] = new TabChat();
			ft.add(R.id.boxiao_content, tabs[TAB_CHAT], TAGS[TAB_CHAT]);
		}
		if (tabs[TAB_SETTINGS] == null) {
			tabs[TAB_SETTINGS] = new TabSettings();
			ft.add(R.id.boxiao_content, tabs[TAB_SETTINGS], TAGS[TAB_SETTINGS]);
		}
		// Hides everything, including fragments restored in a shown state, so that only the tab
		// chosen by showTab becomes visible.
		for (MainFragment f : tabs) {
			if (f != null) {
				ft.hide(f);
			}
		}
		// commit only schedules the transaction, but the one showTab commits next runs after it,
		// so the adds happen before the show.
		ft.commit();
	}

	/**
	 * Shows the tab at index (any other value shows the home tab) and hides the others. The tab
	 * left gets onHide, the tab shown gets onShow.
	 */
	public void showTab(int index) {
		if (index < TAB_HOME || index > TAB_SETTINGS) {
			index = TAB_HOME;
		}
		// Returning on the same tab keeps onHide and onShow from firing twice.
		if (index == currentTab) {
			return;
		}
		// Taken before currentTab changes; it is null on the first call.
		MainFragment previous = currentTab >= 0 ? tabs[currentTab] : null;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == null) {
				continue;
			}
			if (i == index) {
				ft.show(tabs[i]);
			} else {
				ft.hide(tabs[i]);
			}
		}
		ft.commit();
		// The school tab has no fragment, so the grid alone stands for it.
		moduleGrid.setVisibility(index == TAB_SCHOOL ? View.VISIBLE : View.GONE);
		for (int i = 0; i < tabButtons.length; i++) {
			tabButtons[i].setSelected(i == index);
		}
		currentTab = index;
		if (previous != null) {
			previous.onHide();
		}
		// For TAB_SCHOOL this is null, so only the tab that was left gets a callback.
		if (tabs[index] != null) {
			tabs[index].onShow();
		}
	}

	/**
	 * A push about the class spaces (a new class notice for circleId, new module content with
	 * msg) reloads the home tab's class list.
	 */
	private void handlePushExtras(Intent intent) {
		String circleId = intent.getStringExtra("circleId");
		String msg = intent.getStringExtra("msg");
		// Either extra alone is enough to reload; an ordinary launch carries neither and does
		// nothing.
		if (TextUtils.isEmpty(circleId) && TextUtils.isEmpty(msg)) {
			return;
		}
		LogUtils.debug(TAG, "push circleId=" + circleId + " msg=" + msg);
		reloadClazzList();
	}

	private void reloadClazzList() {
		TabAiBoXiao home = (TabAiBoXiao) tabs[TAB_HOME];
		// The home tab's view is still null before its add transaction has run, for example during
		// the first onCreate; the reload is then skipped.
		if (home != null && home.getView() != null) {
			home.loadClazzList();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab1:
			showTab(TAB_HOME);
			break;
		case R.id.tab2:
			showTab(TAB_CHAT);
			break;
		case R.id.tab3:
			showTab(TAB_SCHOOL);
			break;
		case R.id.tab4:
			showTab(TAB_SETTINGS);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragments' own requests (15, 100, 101, 102) are passed on to them by super.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CREATE_SPACE:
		case REQUEST_SPACE_HOME:
			reloadClazzList();
			break;
		}
	}

	public void setTab1BadgeVisible(boolean visible) {
		setBadgeVisible(tab1Badge, visible);
	}

	public void setTab4BadgeVisible(boolean visible) {
		setBadgeVisible(tab4Badge, visible);
	}

	/**
	 * May be called from any thread.
	 */
	private void setBadgeVisible(final View badge, final boolean visible) {
		// runOnUiThread runs the change at once on the UI thread and posts it from any other
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				badge.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Counts the unread chat messages and friend requests on the task executor and shows the
	 * total on the chat tab.
	 */
	public void refreshChatBadge() {
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				// For example, chats with 3 and 5 unread plus 2 friend requests show 10, and a
				// total of 120 shows "99+". If a failure occurs, the count gathered before it is
				// shown, or 0 if nothing was counted.
				try {
					List<IMRecentMessage> recent = app.getSingletonManager().recentMessageTable
							.loadRecentMessages(BxIMManager.getInstance(),
									app.getSingletonManager().chatMessageTable,
									app.getSingletonManager().mucMessageTable);
					for (IMRecentMessage m : recent) {
						count += m.unReadCnt;
					}
					count += app.getSingletonManager().addFriendRecordTable.getUnreadCount();
				} catch (Throwable t) {
					LogUtils.debug(TAG, Log.getStackTraceString(t));
				}
				final int total = count;
				// The tables are read on the executor, while the view may only be touched on the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						chatBadge.setText(total > 99 ? "99+" : String.valueOf(total));
						chatBadge.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
					}
				});
			}
		});
	}

	/**
	 * The modules of the login answer, without duplicates, in their orderIndex order.
	 */
	private void loadModules() {
		modules.clear();
		try {
			List<Modules> list = app.userInfo.getData().getMoudles();
			if (list != null) {
				// The server's module list is turned into JSON so MySchool can parse it into grid
				// items.
				MySchool school = new MySchool(new JSONArray(JsonTools.listToJson(list)));
				modules.addAll(school.getlist());
			}
		} catch (Throwable t) {
			LogUtils.debug(TAG, Log.getStackTraceString(t));
		}
		// Always runs, so a failed or empty load leaves an empty grid rather than stale cells.
		moduleAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks the modules with new content pushed as $STATICMODULE$.
	 */
	private void refreshModuleBadges() {
		app.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				HtmlPushTable table = app.getSingletonManager().htmlPushTable;
				// Filled on the worker and swapped into newContentModules in one step on the UI
				// thread, so the adapter never sees a half-built set.
				final Set<Integer> pending = new HashSet<Integer>();
				for (HtmlPushBean bean : table.getPendingBeans()) {
					pending.add(bean.getModuleType());
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						newContentModules.clear();
						newContentModules.addAll(pending);
						moduleAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter shows modules in list order, so the grid position indexes modules directly.
		openModule(modules.get(position));
	}

	/**
	 * Opens the module's own screen; a module without one opens its web page (tradeInterface) in
	 * MobileBoxiao. The screen gets the extras moudleId, title and tradeInterface.
	 */
	private void openModule(final MySchoolItem item) {
		// A role value of 2 picks the teacher variants of the contact and ZTC screens.
		boolean isTeacher = 2 == app.userInfo.getData().getBxc_user().getRole();
		Intent intent = null;
		switch (item.getMoudleId()) {
		case MySchoolItem.SCHOOLNOTICE:
		case MySchoolItem.CLSNOTICE:
			intent = new Intent(this, SchoolNotice.class);
			break;
		case MySchoolItem.CONTACT:
			intent = new Intent(this, isTeacher ? Contact4Teacher.class : Contact4Parent2.class);
			break;
		case MySchoolItem.COURSE:
			intent = new Intent(this, Course.class);
			break;
		case MySchoolItem.ZTC:
			intent = new Intent(this, isTeacher ? ZTC4Teacher.class : ZTC4Parent.class);
			break;
		case MySchoolItem.EMAIL:
			intent = new Intent(this, Mail.class);
			break;
		case MySchoolItem.BXSMS:
			intent = new Intent(this, SmsListActivity.class);
			break;
		case MySchoolItem.SMS:
			intent = new Intent(this, SmsHistory.class);
			break;
		default:
			// A module with no screen of its own can only be opened through a web address; with
			// none, nothing is opened.
			if (!TextUtils.isEmpty(item.getTradeInterface())) {
				intent = new Intent(this, MobileBoxiao.class);
			}
			break;
		}
		if (intent == null) {
			LogUtils.debug(TAG, "no screen for " + item);
			return;
		}
		intent.putExtra("moudleId", item.getMoudleId());
		intent.putExtra("title", item.getName());
		intent.putExtra("tradeInterface", item.getTradeInterface());
		startActivity(intent);

		// The mark is cleared at once on the UI thread, while the table is reset on the executor.
		// remove returns false for modules that had no mark, and then no write is made.
		if (newContentModules.remove(item.getMoudleId())) {
			moduleAdapter.notifyDataSetChanged();
			app.runOnTaskExecutor(new Runnable() {
				@Override
				public void run() {
					app.getSingletonManager().htmlPushTable.resetModuleStatus(item.getMoudleId());
				}
			});
		}
	}

	/**
	 * One cell per school module: icon, name and a mark for new content.
	 */
	private class ModuleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return modules.size();
		}

		@Override
		public Object getItem(int position) {
			return modules.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Cells are recycled, so every field below is set again on each bind.
				convertView = LayoutInflater.from(BoXiao.this).inflate(
						R.layout.boxiao_module_item, parent, false);
			}
			MySchoolItem item = modules.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.module_icon);
			TextView name = (TextView) convertView.findViewById(R.id.module_name);
			View badge = convertView.findViewById(R.id.module_badge);
			name.setText(item.getName());
			ImageLoader.getInstance().displayImage(item.getIconUrl(), icon);
			// The visibility is set both ways so that a recycled cell never keeps the previous
			// module's mark.
			badge.setVisibility(newContentModules.contains(item.getMoudleId()) ? View.VISIBLE
					: View.GONE);
			return convertView;
		}
	}
}
