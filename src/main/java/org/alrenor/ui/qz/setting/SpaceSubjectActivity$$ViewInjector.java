/*
 * Binds the views of a SpaceSubjectActivity. inject looks up each id in the given source, casts
 * the view to the field's type and stores it on the target, and reset returns all six fields to
 * null. Each lookup fails with the quoted field name if its id is missing.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;

import butterknife.ButterKnife;

import org.alrenor.R;

public class SpaceSubjectActivity$$ViewInjector<T extends SpaceSubjectActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.goback, "field 'goback'");
        target.goback = finder.castView(view, R.id.goback, "field 'goback'");
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
        // The two toolbar slots right_1 and right_2 become the confirm and delete image buttons.
        // confirm either adds or finishes a delete, and delete enters edit mode.
        view = finder.findRequiredView(source, R.id.right_1, "field 'confirm'");
        target.confirm = finder.castView(view, R.id.right_1, "field 'confirm'");
        view = finder.findRequiredView(source, R.id.right_2, "field 'delete'");
        target.delete = finder.castView(view, R.id.right_2, "field 'delete'");
        view = finder.findRequiredView(source, R.id.space_subject_list, "field 'spaceSubjectListView'");
        target.spaceSubjectListView = finder.castView(view, R.id.space_subject_list, "field 'spaceSubjectListView'");
        view = finder.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
        target.emptyView = finder.castView(view, R.id.emptyView, "field 'emptyView'");
    }

    @Override public void reset(T target) {
        target.goback = null;
        target.title = null;
        target.confirm = null;
        target.delete = null;
        target.spaceSubjectListView = null;
        target.emptyView = null;
    }
}
