/*
 * Binds the six view fields of ApplyClassSpaceActivity from its layout and clears them again.
 * inject looks up each id with findRequiredView, which throws when the view is missing and names
 * the quoted field in its message. castView then converts the view to the field's declared type,
 * and reset sets the same six fields back to null.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;
import org.alrenor.ui.common.ClearEditText;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;

@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class ApplyClassSpaceActivity$$ViewInjector<T extends ApplyClassSpaceActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.goback, "field 'goback'");
    target.goback = finder.castView(view, R.id.goback, "field 'goback'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    // The search field is bound from the img_search id, so renaming that id in the layout needs a
    // matching change here and in the activity's annotation.
    view = finder.findRequiredView(source, R.id.img_search, "field 'search'");
    target.search = finder.castView(view, R.id.img_search, "field 'search'");
    view = finder.findRequiredView(source, R.id.keyWord, "field 'keyWord'");
    target.keyWord = finder.castView(view, R.id.keyWord, "field 'keyWord'");
    view = finder.findRequiredView(source, R.id.space_pulllistview, "field 'spacePullListView'");
    target.spacePullListView = finder.castView(view, R.id.space_pulllistview, "field 'spacePullListView'");
    view = finder.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
    target.emptyView = finder.castView(view, R.id.emptyView, "field 'emptyView'");
  }

  @Override public void reset(T target) {
    target.goback = null;
    target.title = null;
    target.search = null;
    target.keyWord = null;
    target.spacePullListView = null;
    target.emptyView = null;
  }
}
