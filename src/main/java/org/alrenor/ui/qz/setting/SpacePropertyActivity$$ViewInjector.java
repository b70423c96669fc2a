/*
 * Binds the views of a SpacePropertyActivity. inject looks up each id in the given source, casts
 * the view to the field's type and stores it on the target, and reset sets the same five fields
 * back to null. The string passed with each lookup names the field in the error ButterKnife raises
 * when a required view is missing.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;

import butterknife.ButterKnife;

import org.alrenor.R;

public class SpacePropertyActivity$$ViewInjector<T extends SpacePropertyActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.goback, "field 'goback'");
        target.goback = finder.castView(view, R.id.goback, "field 'goback'");
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
        // The toolbar view with id right_cancel is bound to the confirm field, which the activity
        // uses as its confirm button.
        view = finder.findRequiredView(source, R.id.right_cancel, "field 'confirm'");
        target.confirm = finder.castView(view, R.id.right_cancel, "field 'confirm'");
        view = finder.findRequiredView(source, R.id.space_property_list, "field 'spacePropertyListView'");
        target.spacePropertyListView = finder.castView(view, R.id.space_property_list, "field 'spacePropertyListView'");
        view = finder.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
        target.emptyView = finder.castView(view, R.id.emptyView, "field 'emptyView'");
    }

    @Override public void reset(T target) {
        target.goback = null;
        target.title = null;
        target.confirm = null;
        target.spacePropertyListView = null;
        target.emptyView = null;
    }
}
