/*
 * Binds the feedback list activity's view fields to views found by id in its layout, and clears
 * them again. inject looks up each id through the Finder as a required view, then casts it to the
 * field's type. reset nulls the same nine fields so the target stops holding those views.
 */
package org.alrenor.ui.school.hw4feedback;

import android.view.View;

import butterknife.ButterKnife;

import org.alrenor.R;

public class HWFeedbackList$$ViewInjector<T extends HWFeedbackList> implements ButterKnife.Injector<T>
{
  /**
   * Each lookup is independent of the others, so the order does not matter; a required view absent
   * from the layout makes the Finder fail with the quoted field description in its message.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.llo_emptyview, "field 'lloEmptyView'");
    target.lloEmptyView = finder.castView(view, R.id.llo_emptyview, "field 'lloEmptyView'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.right_1, "field 'right_1'");
    target.right_1 = finder.castView(view, R.id.right_1, "field 'right_1'");
    view = finder.findRequiredView(source, R.id.left_divider, "field 'left_divider'");
    target.left_divider = finder.castView(view, R.id.left_divider, "field 'left_divider'");
    view = finder.findRequiredView(source, R.id.right_divider, "field 'right_divider'");
    target.right_divider = finder.castView(view, R.id.right_divider, "field 'right_divider'");
    view = finder.findRequiredView(source, R.id.listview, "field 'listview'");
    target.listview = finder.castView(view, R.id.listview, "field 'listview'");
    view = finder.findRequiredView(source, R.id.rg_change, "field 'rg_change'");
    target.rg_change = finder.castView(view, R.id.rg_change, "field 'rg_change'");
    view = finder.findRequiredView(source, R.id.rb_left, "field 'rb_left'");
    target.rb_left = finder.castView(view, R.id.rb_left, "field 'rb_left'");
    view = finder.findRequiredView(source, R.id.rb_right, "field 'rb_right'");
    target.rb_right = finder.castView(view, R.id.rb_right, "field 'rb_right'");
  }

  /**
   * Must null every field that inject assigns; a field added to inject but not here keeps its view
   * referenced after reset.
   */
  @Override public void reset(T target) {
    target.lloEmptyView = null;
    target.title = null;
    target.right_1 = null;
    target.left_divider = null;
    target.right_divider = null;
    target.listview = null;
    target.rg_change = null;
    target.rb_left = null;
    target.rb_right = null;
  }
}
