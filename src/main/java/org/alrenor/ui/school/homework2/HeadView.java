/*
 * Holds references to fifteen views of one layout: images, text fields, two non-scrolling grids, a
 * non-scrolling list, a round avatar image and two linear layouts. The constructor binds every
 * annotated field from the given view in one ButterKnife.inject call, which uses the matching
 * $$ViewInjector class, so every id must exist in that view.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import org.alrenor.R;
import org.alrenor.ui.common.RoundImageView;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;

class HeadView {
	@InjectView(R.id.subject)
	ImageView subject;
	@InjectView(R.id.discuss)
	ImageView discuss;
	@InjectView(R.id.title)
	TextView title;
	@InjectView(R.id.teacher)
	TextView teacher;
	@InjectView(R.id.reason)
	TextView reason;
	@InjectView(R.id.content)
	TextView content;
	@InjectView(R.id.praise)
	TextView praise;

	@InjectView(R.id.grid1)
	NoScrollGridView grid1;
	@InjectView(R.id.no_scroll_listview)
	NoScrollListView no_scroll_listview;

	@InjectView(R.id.icon)
	RoundImageView icon;
	@InjectView(R.id.author)
	TextView author;
	@InjectView(R.id.time)
	TextView time;
	@InjectView(R.id.grid2)
	NoScrollGridView grid2;

	@InjectView(R.id.llo_praise)
	LinearLayout llo_praise;
	@InjectView(R.id.llo_hide)
	LinearLayout llo_hide;

	public HeadView(View view) {
		ButterKnife.inject(this, view);
	}
}
