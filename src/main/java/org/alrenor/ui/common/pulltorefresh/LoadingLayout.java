package org.alrenor.ui.common.pulltorefresh;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.alrenor.R;

/**
 * Strip shown above (header) or below (footer) the refreshable view while it is pulled. Its
 * height follows the pull; its label tells whether letting go will refresh.
 */
public class LoadingLayout extends LinearLayout {

	private final ProgressBar progressBar;
	private final TextView labelView;
	private CharSequence pullLabel;
	private CharSequence releaseLabel;
	private CharSequence refreshingLabel;

	public LoadingLayout(Context context, boolean header) {
		super(context);
		setOrientation(HORIZONTAL);
		// The label stays at the edge next to the refreshable view while the strip grows.
		setGravity((header ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(GONE);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		labelView = new TextView(context);
		labelView.setPadding(pad, pad, pad, pad);
		addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		pullLabel = context.getString(header ? R.string.pullToRefresh : R.string.pullUpToLoadMore);
		releaseLabel = context.getString(header ? R.string.releaseToRefresh : R.string.releaseToLoadMore);
		refreshingLabel = context.getString(R.string.loadingmore);
		reset();
	}

	public void setPullLabel(CharSequence label) {
		pullLabel = label;
	}

	public void setReleaseLabel(CharSequence label) {
		releaseLabel = label;
	}

	public void setRefreshingLabel(CharSequence label) {
		refreshingLabel = label;
	}

	void setPullHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null && lp.height != height) {
			lp.height = height;
			setLayoutParams(lp);
		}
	}

	void pullToRefresh() {
		progressBar.setVisibility(GONE);
		labelView.setText(pullLabel);
	}

	void releaseToRefresh() {
		labelView.setText(releaseLabel);
	}

	void refreshing() {
		progressBar.setVisibility(VISIBLE);
		labelView.setText(refreshingLabel);
	}

	void reset() {
		pullToRefresh();
		setPullHeight(0);
	}
}
