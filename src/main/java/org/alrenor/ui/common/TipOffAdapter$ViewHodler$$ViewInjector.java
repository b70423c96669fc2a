/*
 * Binds the checkbox and reason text views of one report-reason row onto a TipOffAdapter row
 * holder. inject looks each up by id and fails if a view is missing. reset nulls both fields.
 */
package org.alrenor.ui.common;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

public class TipOffAdapter$ViewHodler$$ViewInjector<T extends org.alrenor.ui.common.TipOffAdapter.ViewHodler> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipoff_check, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.tipoff_check, "field 'checkBox'");
    view = finder.findRequiredView(source, R.id.tipoff_reason, "field 'reason'");
    target.reason = finder.castView(view, R.id.tipoff_reason, "field 'reason'");
  }

  @Override public void reset(T target) {
    target.checkBox = null;
    target.reason = null;
  }
}
