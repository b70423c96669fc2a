package org.alrenor.ui.common.pull2listview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.alrenor.R;

/**
 * Last row of an XListView while loading more is enabled: tapping it, or pulling the list up
 * past it, loads the next page.
 */
class XListViewFooter extends LinearLayout {

	static final int STATE_NORMAL = 0;
	static final int STATE_READY = 1;
	static final int STATE_LOADING = 2;

	private final LinearLayout content;
	private final ProgressBar progressBar;
	private final TextView hintView;
	private int state = STATE_NORMAL;

	XListViewFooter(Context context) {
		super(context);
		int pad = (int) (15 * getResources().getDisplayMetrics().density);
		content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER);
		content.setPadding(0, pad, 0, pad);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(GONE);
		content.addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		hintView = new TextView(context);
		hintView.setText(R.string.loadMore);
		content.addView(hintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void setState(int state) {
		progressBar.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
		switch (state) {
		case STATE_READY:
			hintView.setText(R.string.releaseToLoadMore);
			break;
		case STATE_LOADING:
			hintView.setText(R.string.loadingmore);
			break;
		default:
			hintView.setText(R.string.loadMore);
			break;
		}
		this.state = state;
	}

	int getState() {
		return state;
	}

	void show() {
		content.setVisibility(VISIBLE);
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		content.setLayoutParams(lp);
	}

	void hide() {
		content.setVisibility(GONE);
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		lp.height = 0;
		content.setLayoutParams(lp);
	}
}
