/*
 * Binds the four child views of a row to an ExcellentWorkStuAdapter.ViewHolder by looking each one
 * up by resource id in the given source and casting it to the field's type, and reset clears the
 * same fields.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;

import butterknife.ButterKnife;

import org.alrenor.R;

public class ExcellentWorkStuAdapter$ViewHolder$$ViewInjector<T extends ExcellentWorkStuAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, naming the field, when the id is absent from the source, so a
    // layout without any of these ids fails here instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.score, "field 'score'");
    target.score = finder.castView(view, R.id.score, "field 'score'");
    view = finder.findRequiredView(source, R.id.score_rating, "field 'score_rating'");
    target.score_rating = finder.castView(view, R.id.score_rating, "field 'score_rating'");
  }

  @Override public void reset(T target) {
    target.icon = null;
    target.name = null;
    target.score = null;
    target.score_rating = null;
  }
}
