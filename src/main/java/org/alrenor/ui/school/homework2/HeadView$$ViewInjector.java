/*
 * Fills the fifteen view fields of a HeadView from a source by resource id, in the order they are
 * declared on the class, and clears them all again in reset. Each id is resolved with
 * findRequiredView, which throws when the id is missing, and castView then casts the found view to
 * the field's declared type, so a mismatch between layout and field fails at binding time instead
 * of later. The Finder decides how the source is searched, so the same injector serves any source
 * kind it supports.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;

import butterknife.ButterKnife;

import org.alrenor.R;

public class HeadView$$ViewInjector<T extends HeadView> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.subject, "field 'subject'");
    target.subject = finder.castView(view, R.id.subject, "field 'subject'");
    view = finder.findRequiredView(source, R.id.discuss, "field 'discuss'");
    target.discuss = finder.castView(view, R.id.discuss, "field 'discuss'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.teacher, "field 'teacher'");
    target.teacher = finder.castView(view, R.id.teacher, "field 'teacher'");
    view = finder.findRequiredView(source, R.id.reason, "field 'reason'");
    target.reason = finder.castView(view, R.id.reason, "field 'reason'");
    view = finder.findRequiredView(source, R.id.content, "field 'content'");
    target.content = finder.castView(view, R.id.content, "field 'content'");
    view = finder.findRequiredView(source, R.id.praise, "field 'praise'");
    target.praise = finder.castView(view, R.id.praise, "field 'praise'");
    // grid1, grid2 and no_scroll_listview are cast to NoScrollGridView and NoScrollListView, so
    // the layout must use those view classes or subclasses of them at these ids.
    view = finder.findRequiredView(source, R.id.grid1, "field 'grid1'");
    target.grid1 = finder.castView(view, R.id.grid1, "field 'grid1'");
    view = finder.findRequiredView(source, R.id.no_scroll_listview, "field 'no_scroll_listview'");
    target.no_scroll_listview = finder.castView(view, R.id.no_scroll_listview, "field 'no_scroll_listview'");
    view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.author, "field 'author'");
    target.author = finder.castView(view, R.id.author, "field 'author'");
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = finder.castView(view, R.id.time, "field 'time'");
    view = finder.findRequiredView(source, R.id.grid2, "field 'grid2'");
    target.grid2 = finder.castView(view, R.id.grid2, "field 'grid2'");
    view = finder.findRequiredView(source, R.id.llo_praise, "field 'llo_praise'");
    target.llo_praise = finder.castView(view, R.id.llo_praise, "field 'llo_praise'");
    view = finder.findRequiredView(source, R.id.llo_hide, "field 'llo_hide'");
    target.llo_hide = finder.castView(view, R.id.llo_hide, "field 'llo_hide'");
  }

  /**
   * Only the references are dropped; the views themselves are left untouched, so the HeadView no
   * longer holds on to the inflated hierarchy.
   */
  @Override public void reset(T target) {
    target.subject = null;
    target.discuss = null;
    target.title = null;
    target.teacher = null;
    target.reason = null;
    target.content = null;
    target.praise = null;
    target.grid1 = null;
    target.no_scroll_listview = null;
    target.icon = null;
    target.author = null;
    target.time = null;
    target.grid2 = null;
    target.llo_praise = null;
    target.llo_hide = null;
  }
}
