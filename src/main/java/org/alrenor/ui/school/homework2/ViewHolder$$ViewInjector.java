/*
 * Binds the two views that ViewHolder needs. inject looks up the list view and the empty-state
 * text by ID, casts each one and stores it on the target. reset clears both fields.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;
import org.alrenor.ui.common.pull2listview.XListView;

public class ViewHolder$$ViewInjector<T extends ViewHolder> implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView stops injection with the given field description if the layout lacks
        // the ID.
        view = (View) finder.findRequiredView(source, R.id.listview, "field 'listview'");
        target.listview = (XListView) finder.castView(view, R.id.listview, "field 'listview'");
        view = (View) finder.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
        target.emptyView = (TextView) finder.castView(view, R.id.emptyView, "field 'emptyView'");
    }

    @Override
    public void reset(T target) {
        target.listview = null;
        target.emptyView = null;
    }
}
