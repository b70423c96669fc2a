/*
 * Binds the publish screen's twelve views for ButterKnife. inject looks up each view by its id in
 * source, casts it to the field's type and stores it on the target activity. reset sets the same
 * fields back to null. Every lookup uses findRequiredView, so if the layout lacks one of these
 * ids, inject fails instead of leaving a field null. The quoted field name is the text that
 * failure reports.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;

/**
 * The bound T lets this injector fill the fields of ExcellentWorkPublishActivity or of any
 * subclass of it.
 */
public class ExcellentWorkPublishActivity$$ViewInjector<T extends ExcellentWorkPublishActivity> implements ButterKnife.Injector<T> {
	/**
	 * source is the object the views are searched in, which is the activity itself when
	 * ButterKnife.inject(this) is called. view is reused as scratch for each lookup before
	 * castView types it to the target field.
	 */
	@Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.title, "field 'title'");
		target.title = finder.castView(view, R.id.title, "field 'title'");
		view = finder.findRequiredView(source, R.id.right_cancel, "field 'right_cancel'");
		target.right_cancel = finder.castView(view, R.id.right_cancel, "field 'right_cancel'");
		view = finder.findRequiredView(source, R.id.name, "field 'name'");
		target.name = finder.castView(view, R.id.name, "field 'name'");
		view = finder.findRequiredView(source, R.id.content, "field 'content'");
		target.content = finder.castView(view, R.id.content, "field 'content'");
		view = finder.findRequiredView(source, R.id.rll_subject, "field 'rll_subject'");
		target.rll_subject = finder.castView(view, R.id.rll_subject, "field 'rll_subject'");
		view = finder.findRequiredView(source, R.id.rll_appraise, "field 'rll_appraise'");
		target.rll_appraise = finder.castView(view, R.id.rll_appraise, "field 'rll_appraise'");
		view = finder.findRequiredView(source, R.id.rll_student, "field 'rll_student'");
		target.rll_student = finder.castView(view, R.id.rll_student, "field 'rll_student'");
		view = finder.findRequiredView(source, R.id.subject, "field 'subject'");
		target.subject = finder.castView(view, R.id.subject, "field 'subject'");
		view = finder.findRequiredView(source, R.id.appraise, "field 'appraise'");
		target.appraise = finder.castView(view, R.id.appraise, "field 'appraise'");
		view = finder.findRequiredView(source, R.id.student, "field 'student'");
		target.student = finder.castView(view, R.id.student, "field 'student'");
		// grid and listview_noscroll are cast to NoScrollGridView and NoScrollListView. castView
		// fails if the view with that id in the layout is of another class.
		view = finder.findRequiredView(source, R.id.grid, "field 'grid'");
		target.grid = finder.castView(view, R.id.grid, "field 'grid'");
		view = finder.findRequiredView(source, R.id.listview_noscroll, "field 'listview_noscroll'");
		target.listview_noscroll = finder.castView(view, R.id.listview_noscroll, "field 'listview_noscroll'");
	}

	/**
	 * After this runs, every bound field is null until inject runs again, so the activity no
	 * longer holds references to its views.
	 */
	@Override public void reset(T target) {
		target.title = null;
		target.right_cancel = null;
		target.name = null;
		target.content = null;
		target.rll_subject = null;
		target.rll_appraise = null;
		target.rll_student = null;
		target.subject = null;
		target.appraise = null;
		target.student = null;
		target.grid = null;
		target.listview_noscroll = null;
	}
}
