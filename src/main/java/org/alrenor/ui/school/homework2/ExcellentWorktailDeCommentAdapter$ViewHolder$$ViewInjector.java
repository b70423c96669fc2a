/*
 * Binds the single content text view of an ExcellentWorktailDeCommentAdapter.ViewHolder by
 * resource id, failing if the row layout lacks it, and reset nulls that field again.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;

import butterknife.ButterKnife;

import org.alrenor.R;

public class ExcellentWorktailDeCommentAdapter$ViewHolder$$ViewInjector<T extends ExcellentWorktailDeCommentAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.content, "field 'content'");
    target.content = finder.castView(view, R.id.content, "field 'content'");
  }

  @Override public void reset(T target) {
    target.content = null;
  }
}
