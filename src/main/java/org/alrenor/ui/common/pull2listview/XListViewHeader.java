package org.alrenor.ui.common.pull2listview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.alrenor.R;

/**
 * First row of an XListView: hidden until the list is pulled down, then as tall as the pull. It
 * shows whether letting go refreshes, and the last refresh time.
 */
class XListViewHeader extends LinearLayout {

	static final int STATE_NORMAL = 0;
	static final int STATE_READY = 1;
	static final int STATE_REFRESHING = 2;

	private final LinearLayout container;
	private final LinearLayout content;
	private final ProgressBar progressBar;
	private final TextView hintView;
	private final TextView timeView;
	private int state = STATE_NORMAL;

	XListViewHeader(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		container = new LinearLayout(context);
		container.setGravity(Gravity.BOTTOM);
		addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER);
		container.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (60 * density)));
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(GONE);
		content.addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		texts.setPadding((int) (10 * density), 0, 0, 0);
		content.addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		hintView = new TextView(context);
		hintView.setText(R.string.pullToRefresh);
		texts.addView(hintView);
		timeView = new TextView(context);
		timeView.setVisibility(GONE);
		texts.addView(timeView);
	}

	void setState(int state) {
		if (state == this.state) {
			return;
		}
		progressBar.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
		switch (state) {
		case STATE_READY:
			hintView.setText(R.string.releaseToRefresh);
			break;
		case STATE_REFRESHING:
			hintView.setText(R.string.loadingmore);
			break;
		default:
			hintView.setText(R.string.pullToRefresh);
			break;
		}
		this.state = state;
	}

	void setContentVisible(boolean visible) {
		content.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	void setTime(String time) {
		timeView.setText(getContext().getString(R.string.lastUpdated, time));
		timeView.setVisibility(VISIBLE);
	}

	/** Full height of the header content; a pull past it means ready to refresh. */
	int getContentHeight() {
		return content.getLayoutParams().height;
	}

	void setVisibleHeight(int height) {
		LayoutParams lp = (LayoutParams) container.getLayoutParams();
		lp.height = Math.max(0, height);
		container.setLayoutParams(lp);
	}

	int getVisibleHeight() {
		return container.getLayoutParams().height;
	}
}
