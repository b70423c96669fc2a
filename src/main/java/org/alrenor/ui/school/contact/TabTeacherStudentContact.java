/*
 * Base for the department-tabbed contact tabs. onCreateView inflates the layout, finds the views
 * and wires the letter side bar (initViews), then sets up the database controller and choose-mode
 * listener and calls the subclass's loadContacts (initData). Subclasses supply the department data
 * and per-department loading through the abstract methods. This class keeps track of which tab is
 * selected: the previous tab's view is enabled again, the new one is disabled as the selection
 * mark, the current org is recorded in ContactChooseHelper, and loadDepartmentContacts is called.
 * Background work uses one single-thread executor, so loads run in the order they are submitted.
 */
package org.alrenor.ui.school.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.ContactDBController;
import org.alrenor.ui.common.GroupListView;
import org.alrenor.ui.common.SideBar;
import org.alrenor.ui.view.ContactDepartmentView;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.Utils;

/**
 * 教师、学生通讯录标签页的基类
 */
public abstract class TabTeacherStudentContact extends TeacherFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	protected LinearLayout depsLayout;
	protected ContactDepartmentView[] depViews;
	/**
	 * Indexes into depViews. The view at lastIndex is the one shown as selected, that is, the
	 * disabled one.
	 */
	protected int selectedIndex;
	protected int lastIndex;
	protected TextView emptyView;
	protected ProgressBar progressBar;
	protected GroupListView listView;
	protected SideBar sideBar;
	protected WindowManager windowManager;
	protected TextView popupView;
	protected Contact4Teacher activity;
	protected BxApplication app;
	protected ContactDBController dbController;
	protected View moreButton;
	protected View depTab;
	protected int marginPx;

	protected String selectedDepId;

	private HorizontalScrollView depsScrollView;
	protected View.OnClickListener depClickListener;
	private String tag = "TabTeacherStudentContact";
	protected final int msgLoading = 1;
	protected final int msgRefresh = 2;
	private Handler handler = new Handler();
	/**
	 * Has one worker thread, so a department load queued after loadContacts always runs after it.
	 * Subclasses submit their work here through runInBackground.
	 */
	protected ExecutorService executor = Executors.newSingleThreadExecutor();

	class DepItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onDepSelected(v);
		}
	}

	protected void runInBackground(Runnable r) {
		executor.execute(r);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a Contact4Teacher, or this cast throws.
		activity = (Contact4Teacher) getActivity();
		app = BxApplication.getInstance();
		marginPx = getResources().getDimensionPixelSize(
				R.dimen.view_4dp);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_teacher,
				container, false);
		// initViews runs before initData because the subclass loads use views that initViews sets
		// up.
		initViews(view);
		initData();
		return view;
	}

	public void notifyDataReady() {
		activity.setRefreshEnabled(true);
		activity.setLoadingVisible(false);
		if (handler != null) {
			handler.sendEmptyMessage(msgLoading);
		}
	}

	private void initViews(View view) {
		windowManager = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		depsScrollView = (HorizontalScrollView) view
				.findViewById(R.id.deps_scrollView);

		depsLayout = (LinearLayout) view.findViewById(R.id.deps_ll);

		progressBar = (ProgressBar) view.findViewById(R.id.contactPB);
		progressBar.setVisibility(View.GONE);

		depTab = view.findViewById(R.id.depTab);

		moreButton = view.findViewById(R.id.more);
		moreButton.setOnClickListener(this);
		emptyView = (TextView) view.findViewById(R.id.emptyView);
		listView = (GroupListView) view.findViewById(R.id.lvContact);
		listView.setOnItemClickListener(this);

		sideBar = (SideBar) view.findViewById(R.id.sideBar);

		listView.setGroupTitleView(getActivity(), R.layout.groupindex_title,
				R.id.contactitem_catalog);

		// Jumps to the first position of the touched letter's group. getPositionForSection returns
		// -1 when no group has that letter, and then the list stays where it is.
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				if (getAdapter() != null) {
					int position = getAdapter().getPositionForSection(
							s.charAt(0));
					if (position != -1) {
						listView.setSelection(position);
					}
				}
			}
		});

		// The popup is built after the side bar is found, because the side bar is given the popup
		// as its letter display.
		initPopup();
		activity.setLoadingVisible(true);

	}

	/**
	 * The letter popup is added straight to the window manager as not focusable and not touchable,
	 * so it never takes input. It stays attached until removePopup runs from onDestroyView().
	 */
	private void initPopup() {
		popupView = (TextView) LayoutInflater.from(activity).inflate(
				R.layout.groupindex_popview, null);
		popupView.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT

		);
		windowManager.addView(popupView, lp);
		sideBar.setTextView(popupView);
	}

	private void removePopup() {
		windowManager.removeView(popupView);
	}

	private void initData() {
		selectedDepId = null;

		// Created before loadContacts runs, because subclass loads read through it.
		dbController = new ContactDBController(activity);

		// In choose mode each department checkbox both changes the department's selection and
		// loads its contacts. Outside choose mode depClickListener stays null.
		if (activity.isChooseMode()) {
			depClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CompoundButton checkBox = (CompoundButton) v;
					boolean isChecked = checkBox.isChecked();
					// The index and id tags are read from the checkbox itself. If both are
					// missing, the click is only logged.
					if (checkBox.getTag(R.id.tag_dep) == null
							&& checkBox.getTag(R.id.tag_dep_index) == null) {
						LogUtils.verbose("dep tag:", "null");
					} else {
						String depId = checkBox.getTag(R.id.tag_dep)
								.toString();
						// The department is marked in the chooser first, then the tab is selected,
						// and only then are its contacts added to or removed from the activity.
						if (isChecked) {
							ContactChooseHelper.getInstance().selectDep(depId);
							//改变选中状态，加载该机构下的教师
							onDepSelected(checkBox);
							activity.addDepartmentContacts(depId);

						} else {
							ContactChooseHelper.getInstance().unselectDep(depId);// 去掉该机构选中
							//改变选中状态，加载该机构下的教师
							onDepSelected(checkBox);
							activity.removeDepartmentContacts(depId);
						}

					}

				}
			};
		}

		loadContacts();
	}

	protected void updateMoreButton() {
		// Posted to the handler, so the width is read after the current UI work has finished. The
		// more button shows only when the tab strip is wider than the screen.
		handler.post(new Runnable() {

			@Override
			public void run() {
				int len = depsLayout.getWidth();
				int screenWidth = Utils.getScreenWidth(activity);
				if (len > screenWidth) {
					moreButton.setVisibility(View.VISIBLE);
				} else {
					moreButton.setVisibility(View.GONE);
				}
			}
		});
	}

	protected void scrollToDep(final int pos) {
		// The 400 ms delay gives the tab strip time to be laid out before the child's left edge is
		// read. The scroll brings that tab to the left edge.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				depsScrollView.smoothScrollTo(depsLayout.getChildAt(pos)
						.getLeft(), 0);
			}
		}, 400);
	}

	/**
	 * 改变选择状态，并加载该部门下的联系人列表
	 */
	@Override
	public void selectDepartment(int pos) {
		try {

			// The tab is always scrolled into view, but contacts reload only when the index
			// changes. For example, with lastIndex 0 and pos 2, view 0 is enabled again, view 2 is
			// disabled, lastIndex becomes 2, and department 2 is loaded. A bad pos is caught and
			// logged.
			selectedIndex = pos;
			scrollToDep(pos);
			if (selectedIndex != lastIndex) {
				selectedDepId = getDepId(selectedIndex);
				ContactChooseHelper.getInstance().setCurrentOrgId(selectedDepId);

				depViews[lastIndex].setEnabled(true);
				depViews[selectedIndex].setEnabled(false);
				lastIndex = selectedIndex;
				loadDepartmentContacts(selectedDepId);
			}
		}

		catch (Exception e) {
			LogUtils4Exception.logException(tag, e);
		}

	}

	protected void onDepSelected(View v) {
		try {
			selectedIndex = Integer.parseInt(v.getTag(R.id.tag_dep_index)
					.toString());
			// In choose mode the tab reloads even when the same tab is tapped again, so checking
			// or unchecking the current department still refreshes its list.
			if (activity.isChooseMode() || selectedIndex != lastIndex) {
				selectedDepId = v.getTag(R.id.tag_dep).toString();
				ContactChooseHelper.getInstance().setCurrentOrgId(selectedDepId);
				depViews[lastIndex].setEnabled(true);
				depViews[selectedIndex].setEnabled(false);
				lastIndex = selectedIndex;
				loadDepartmentContacts(selectedDepId);
			}

		} catch (Exception e) {
			LogUtils4Exception.logException(tag, e);
		}
	}

	@Override
	public void onDestroyView() {
		selectedIndex = 0;
		// The popup is attached to the window manager, not to this fragment's views, so it has to
		// be removed here or it stays on screen.
		removePopup();

		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.more) {
			Intent intent = new Intent(activity, ChangeChoosedDepartment.class);
			intent.putStringArrayListExtra("departments", getDepartmentNames());
			// Sends the department names in tab order, with request code 4.
			activity.startActivityForResult(intent, 4);
		}
	}

	abstract ContactAdapter getAdapter();

	abstract void selectFirstDepartment();

	abstract ArrayList<String> getDepartmentNames();

	abstract void loadContacts();

	abstract String getDepId(int pos);

	abstract void loadDepartmentContacts(final String depId);

	protected CheckBox getCurrentCheckBox() {
		// The checkbox of the selected tab. depViews must already be built.
		return depViews[selectedIndex].getCheckBox();
	}

}
