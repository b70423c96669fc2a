/*
 * Binds the eleven views of SelectUserActivity's layout to its same-named fields and releases
 * them. inject finds each view by resource id in the source, casts it to the field's declared type
 * and assigns it to the target. reset nulls those eleven fields.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

public class SelectUserActivity$$ViewInjector<T extends SelectUserActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // Each findRequiredView call fails, naming the field, if the id is missing from the
        // source, so the layout has to provide all eleven views.
        View view = (View) finder.findRequiredView(source, R.id.right_cancel, "field \'right_cancel\'");
        target.right_cancel = (TextView) finder.castView(view, R.id.right_cancel, "field \'right_cancel\'");
        view = (View) finder.findRequiredView(source, R.id.emptyView, "field \'emptyView\'");
        target.emptyView = (TextView) finder.castView(view, R.id.emptyView, "field \'emptyView\'");
        view = (View) finder.findRequiredView(source, R.id.title, "field \'title\'");
        target.title = (TextView) finder.castView(view, R.id.title, "field \'title\'");
        // The three radio buttons are the role tabs the activity listens to; castView fails if the
        // view under an id is not a RadioButton.
        view = (View) finder.findRequiredView(source, R.id.tab_rb_1, "field \'tab_rb_1\'");
        target.tab_rb_1 = (RadioButton) finder.castView(view, R.id.tab_rb_1, "field \'tab_rb_1\'");
        view = (View) finder.findRequiredView(source, R.id.tab_rb_2, "field \'tab_rb_2\'");
        target.tab_rb_2 = (RadioButton) finder.castView(view, R.id.tab_rb_2, "field \'tab_rb_2\'");
        view = (View) finder.findRequiredView(source, R.id.tab_rb_3, "field \'tab_rb_3\'");
        target.tab_rb_3 = (RadioButton) finder.castView(view, R.id.tab_rb_3, "field \'tab_rb_3\'");
        view = (View) finder.findRequiredView(source, R.id.tab_rg_menu, "field \'tab_rg_menu\'");
        target.tab_rg_menu = (RadioGroup) finder.castView(view, R.id.tab_rg_menu, "field \'tab_rg_menu\'");
        view = (View) finder.findRequiredView(source, R.id.listview, "field \'listview\'");
        // The list is stored as a plain ListView, the type of the field it fills.
        target.listview = (ListView) finder.castView(view, R.id.listview, "field \'listview\'");
        // castView checks each found view against the field type, so these ids must refer to
        // CheckBox views in the layout.
        view = (View) finder.findRequiredView(source, R.id.tab_cb_1, "field \'tab_cb_1\'");
        target.tab_cb_1 = (CheckBox) finder.castView(view, R.id.tab_cb_1, "field \'tab_cb_1\'");
        view = (View) finder.findRequiredView(source, R.id.tab_cb_2, "field \'tab_cb_2\'");
        target.tab_cb_2 = (CheckBox) finder.castView(view, R.id.tab_cb_2, "field \'tab_cb_2\'");
        view = (View) finder.findRequiredView(source, R.id.tab_cb_3, "field \'tab_cb_3\'");
        target.tab_cb_3 = (CheckBox) finder.castView(view, R.id.tab_cb_3, "field \'tab_cb_3\'");
    }

    @Override
    public void reset(T target) {
        // Clearing the fields drops the activity's references to the views; the fields must not be
        // used again until inject runs.
        target.right_cancel = null;
        target.emptyView = null;
        target.title = null;
        target.tab_rb_1 = null;
        target.tab_rb_2 = null;
        target.tab_rb_3 = null;
        target.tab_rg_menu = null;
        target.listview = null;
        target.tab_cb_1 = null;
        target.tab_cb_2 = null;
        target.tab_cb_3 = null;
    }
}
