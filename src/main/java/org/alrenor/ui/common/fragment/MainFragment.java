/*
 * Gives every hosted tab three empty hooks, so a subclass overrides only the ones it needs.
 */
package org.alrenor.ui.common.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the tabs hosted by BoXiao. BoXiao calls onShow when a tab becomes the current one and
 * onHide when another tab replaces it; onRefresh asks the tab to reload its content.
 */
public abstract class MainFragment extends Fragment {

	public void onShow() {
	}

	public void onHide() {
	}

	public void onRefresh() {
	}
}
