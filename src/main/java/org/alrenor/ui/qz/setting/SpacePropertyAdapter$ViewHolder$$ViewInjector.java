/*
 * Binds a list row's views to a SpacePropertyAdapter.ViewHolder. inject stores the content text
 * view and the property_selected image in content and selected, failing if either id is missing
 * from the row, and reset nulls both fields.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;

import butterknife.ButterKnife;

import org.alrenor.R;

public class SpacePropertyAdapter$ViewHolder$$ViewInjector<T extends SpacePropertyAdapter.ViewHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.content, "field 'content'");
        target.content = finder.castView(view, R.id.content, "field 'content'");
        view = finder.findRequiredView(source, R.id.property_selected, "field 'selected'");
        target.selected = finder.castView(view, R.id.property_selected, "field 'selected'");
    }

    @Override public void reset(T target) {
        target.content = null;
        target.selected = null;
    }
}
