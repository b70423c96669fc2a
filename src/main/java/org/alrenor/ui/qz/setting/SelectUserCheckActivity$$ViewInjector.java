/*
 * Copies four views from the layout into a SelectUserCheckActivity by id and clears them again on
 * reset. Each lookup is required, so a missing id fails during inject, and the quoted field name
 * only labels that failure.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;
import org.alrenor.ui.common.pull2listview.XListView;

public class SelectUserCheckActivity$$ViewInjector<T extends SelectUserCheckActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.right_cancel, "field 'right_cancel'");
    // castView converts the found view to the field's declared type, which is TextView for
    // right_cancel.
    target.right_cancel = finder.castView(view, R.id.right_cancel, "field 'right_cancel'");
    view = finder.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
    target.emptyView = finder.castView(view, R.id.emptyView, "field 'emptyView'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.listview, "field 'listview'");
    target.listview = finder.castView(view, R.id.listview, "field 'listview'");
  }

  /**
   * Sets every bound field back to null so the activity stops holding its views.
   */
  @Override public void reset(T target) {
    target.right_cancel = null;
    target.emptyView = null;
    target.title = null;
    target.listview = null;
  }
}
