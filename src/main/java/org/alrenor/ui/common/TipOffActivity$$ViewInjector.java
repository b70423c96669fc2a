/*
 * Binds the tip-off screen's views onto the fields of a TipOffActivity and clears them again.
 * inject looks up each view by resource id in source and casts it to the field's type. A missing
 * view makes ButterKnife throw, and the quoted field name goes into its message. reset nulls the
 * same five fields.
 */
package org.alrenor.ui.common;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

public class TipOffActivity$$ViewInjector<T extends org.alrenor.ui.common.TipOffActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is a required one, so if activity_tipoff lacks any of these ids, inject fails at
    // once rather than leaving a field null.
    view = finder.findRequiredView(source, R.id.goback, "field 'goback'");
    target.goback = finder.castView(view, R.id.goback, "field 'goback'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    // The confirm field is bound to the right_cancel id, so the layout's cancel slot serves as the
    // confirm button.
    view = finder.findRequiredView(source, R.id.right_cancel, "field 'confirm'");
    target.confirm = finder.castView(view, R.id.right_cancel, "field 'confirm'");
    view = finder.findRequiredView(source, R.id.tipoff_list, "field 'tipoffListView'");
    target.tipoffListView = finder.castView(view, R.id.tipoff_list, "field 'tipoffListView'");
    view = finder.findRequiredView(source, R.id.other_reason, "field 'otherReason'");
    target.otherReason = finder.castView(view, R.id.other_reason, "field 'otherReason'");
  }

  /**
   * Clears exactly the five fields that inject sets.
   */
  @Override public void reset(T target) {
    target.goback = null;
    target.title = null;
    target.confirm = null;
    target.tipoffListView = null;
    target.otherReason = null;
  }
}
