/*
 * Draws a pinned group title over a ListView. It measures, lays out and draws a detached header
 * view itself in dispatchDraw, after the rows. The adapter's SectionIndexer maps the first visible
 * row to its section, whose char code becomes the title text. headerSection caches that section,
 * so the title is only set and measured again when the group changes. When the row after the first
 * starts a new group and its top has entered the title's height, the title is drawn shifted up by
 * the overlap.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * List grouped by first letter (the adapter is a SectionIndexer whose sections are letter char
 * codes). The title of the group at the top stays pinned over the list and is pushed up by the
 * title row of the next group.
 */
public class GroupListView extends ListView {

	private SectionIndexer indexer;
	private View headerView;
	private TextView titleView;
	private boolean headerViewVisible = true;
	/**
	 * -1 matches no section, so the next draw always sets the title. It is reset whenever the
	 * title view or the adapter changes.
	 */
	private int headerSection = -1;

	public GroupListView(Context context) {
		super(context);
	}

	public GroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the pinned group title: a layout inflated from layoutId whose TextView titleId shows
	 * the letter.
	 */
	public void setGroupTitleView(Context context, int layoutId, int titleId) {
		// This list is passed only for layout params; the view is never added as a child, which is
		// why this class measures and draws it itself.
		headerView = LayoutInflater.from(context).inflate(layoutId, this, false);
		titleView = (TextView) headerView.findViewById(titleId);
		headerSection = -1;
		requestLayout();
	}

	public void setmHeaderViewVisible(boolean visible) {
		headerViewVisible = visible;
		invalidate();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		indexer = adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
		headerSection = -1;
		super.setAdapter(adapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureHeader();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
		}
	}

	private void measureHeader() {
		int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		headerView.measure(widthSpec, heightSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerView == null || !headerViewVisible || indexer == null) {
			return;
		}
		// Positions are counted in adapter items only, leaving out the ListView's header and
		// footer rows.
		int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (first < 0 || first >= count || getChildCount() == 0) {
			return;
		}
		int section = indexer.getSectionForPosition(first);
		if (section != headerSection) {
			headerSection = section;
			// For example, section 66 shows the title "B".
			titleView.setText(String.valueOf((char) section));
			measureHeader();
			headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
		}
		int headerHeight = headerView.getMeasuredHeight();
		int offset = 0;
		// The next group's first row pushes the pinned title up as it reaches it.
		int next = first + 1;
		if (next < count && indexer.getPositionForSection(indexer.getSectionForPosition(next)) == next) {
			View nextRow = getChildAt(1);
			if (nextRow != null && nextRow.getTop() < headerHeight) {
				// For example, with a title 40 px tall and the next row's top at 25, the offset is
				// -15, so the title's lower 15 px slide up out of view.
				offset = nextRow.getTop() - headerHeight;
			}
		}
		canvas.save();
		canvas.translate(0, offset);
		headerView.draw(canvas);
		canvas.restore();
	}
}
