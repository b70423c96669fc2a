package com.yyydjk.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for com.yyydjk.library.DropDownMenu (the dongjunkun/DropDownMenu library), which is
 * not served; only the members the app calls. A row of tabs above a content view: tapping a tab
 * drops its menu view over the content behind a grey mask; tapping the tab again or the mask
 * closes it.
 */
public class DropDownMenu extends LinearLayout {

	private final LinearLayout tabMenuView;
	private final FrameLayout containerView;
	private final List<TextView> tabs = new ArrayList<TextView>();
	private FrameLayout popupMenuViews;
	private View maskView;
	private int currentTabPosition = -1;

	public DropDownMenu(Context context) {
		this(context, null);
	}

	public DropDownMenu(Context context, AttributeSet attrs) {
		// Custom attributes in attrs are not read here, so text colours, mask colour and tab icons
		// stay at the fixed values used below. The library takes them from the layout.
		super(context, attrs);
		setOrientation(VERTICAL);
		tabMenuView = new LinearLayout(context);
		tabMenuView.setOrientation(HORIZONTAL);
		addView(tabMenuView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		View underLine = new View(context);
		underLine.setBackgroundColor(Color.LTGRAY);
		addView(underLine, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
		containerView = new FrameLayout(context);
		addView(containerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	/**
	 * Builds one tab per text, each opening the menu view at the same index, over contentView.
	 */
	public void setDropDownMenu(List<String> tabTexts, List<View> popupViews, View contentView) {
		if (tabTexts.size() != popupViews.size()) {
			throw new IllegalArgumentException("tabTexts.size() should be equal popupViews.size()");
		}
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < tabTexts.size(); i++) {
			final TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setPadding(pad, pad, pad, pad);
			tab.setTextColor(Color.DKGRAY);
			tab.setText(tabTexts.get(i));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switchMenu(tab);
				}
			});
			tabs.add(tab);
			tabMenuView.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
		}
		containerView.addView(contentView, 0, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		maskView = new View(getContext());
		maskView.setBackgroundColor(0x88888888);
		maskView.setVisibility(GONE);
		maskView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu();
			}
		});
		containerView.addView(maskView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		popupMenuViews = new FrameLayout(getContext());
		popupMenuViews.setVisibility(GONE);
		popupMenuViews.setBackgroundColor(Color.WHITE);
		containerView.addView(popupMenuViews, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		for (View popupView : popupViews) {
			popupView.setVisibility(GONE);
			popupMenuViews.addView(popupView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/** Sets the text of the tab whose menu is open. */
	public void setTabText(String text) {
		if (currentTabPosition != -1) {
			tabs.get(currentTabPosition).setText(text);
		}
	}

	public boolean isShowing() {
		return currentTabPosition != -1;
	}

	public void closeMenu() {
		if (currentTabPosition != -1) {
			tabs.get(currentTabPosition).setTextColor(Color.DKGRAY);
			popupMenuViews.setVisibility(GONE);
			maskView.setVisibility(GONE);
			currentTabPosition = -1;
		}
	}

	private void switchMenu(TextView target) {
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i) == target) {
				if (currentTabPosition == i) {
					closeMenu();
				} else {
					// The menu and mask appear and disappear at once, without the slide and fade
					// animations the library plays.
					popupMenuViews.setVisibility(VISIBLE);
					maskView.setVisibility(VISIBLE);
					popupMenuViews.getChildAt(i).setVisibility(VISIBLE);
					tabs.get(i).setTextColor(Color.RED);
					currentTabPosition = i;
				}
			} else {
				tabs.get(i).setTextColor(Color.DKGRAY);
				popupMenuViews.getChildAt(i).setVisibility(GONE);
			}
		}
	}
}
