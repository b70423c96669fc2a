/*
 * Binds the views of EditSpaceSubjectActivity's layout to its fields and clears them again. inject
 * looks up each of six views by resource id in the source, casts it to the field's type and stores
 * it on the target. reset sets the same six fields back to null, so it belongs after the views are
 * no longer in use.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

public class EditSpaceSubjectActivity$$ViewInjector<T extends EditSpaceSubjectActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails with the quoted field name when the id is absent from the source,
        // so every one of these views must exist in the layout.
        View view = (View) finder.findRequiredView(source, R.id.goback, "field \'goback\'");
        target.goback = (LinearLayout) finder.castView(view, R.id.goback, "field \'goback\'");
        view = (View) finder.findRequiredView(source, R.id.title, "field \'title\'");
        target.title = (TextView) finder.castView(view, R.id.title, "field \'title\'");
        // The right_cancel view is stored in the field named confirm; the quoted text names the
        // field, not the id.
        view = (View) finder.findRequiredView(source, R.id.right_cancel, "field \'confirm\'");
        target.confirm = (TextView) finder.castView(view, R.id.right_cancel, "field \'confirm\'");
        view = (View) finder.findRequiredView(source, R.id.subject_name, "field \'editSubjectName\'");
        target.editSubjectName = (EditText) finder.castView(view, R.id.subject_name, "field \'editSubjectName\'");
        view = (View) finder.findRequiredView(source, R.id.subject_short_name, "field \'editSubjectShortName\'");
        target.editSubjectShortName = (EditText) finder.castView(view, R.id.subject_short_name, "field \'editSubjectShortName\'");
        view = (View) finder.findRequiredView(source, R.id.subject_description, "field \'editSubjectDescription\'");
        target.editSubjectDescription = (EditText) finder.castView(view, R.id.subject_description, "field \'editSubjectDescription\'");
    }

    @Override
    public void reset(T target) {
        target.goback = null;
        target.title = null;
        target.confirm = null;
        target.editSubjectName = null;
        target.editSubjectShortName = null;
        target.editSubjectDescription = null;
    }
}
