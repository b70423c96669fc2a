/*
 * Binds the list screen's four views for ButterKnife. inject finds each view by id in source,
 * casts it to the field's type and stores it on the target, and reset sets the same fields to
 * null. Every lookup is required, so a layout lacking any of these ids makes inject fail, with the
 * quoted field name in its message.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;
import org.alrenor.ui.common.pull2listview.XListView;

public class ExcellentWorkStuActivity$$ViewInjector<T extends ExcellentWorkStuActivity> implements ButterKnife.Injector<T> {
	@Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.goback, "field 'goback'");
		target.goback = finder.castView(view, R.id.goback, "field 'goback'");
		view = finder.findRequiredView(source, R.id.title, "field 'title'");
		target.title = finder.castView(view, R.id.title, "field 'title'");
		view = finder.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
		target.emptyView = finder.castView(view, R.id.emptyView, "field 'emptyView'");
		// The view with id listview must be an XListView, or the cast fails.
		view = finder.findRequiredView(source, R.id.listview, "field 'listview'");
		target.listview = finder.castView(view, R.id.listview, "field 'listview'");
	}

	@Override public void reset(T target) {
		target.goback = null;
		target.title = null;
		target.emptyView = null;
		target.listview = null;
	}
}
