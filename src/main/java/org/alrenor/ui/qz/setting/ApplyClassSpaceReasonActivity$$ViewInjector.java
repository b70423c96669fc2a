/*
 * Binds the four view fields of ApplyClassSpaceReasonActivity from its layout and sets them back
 * to null in reset. Each lookup uses findRequiredView, which throws if the id is absent, and
 * castView converts the view to the field's type.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class ApplyClassSpaceReasonActivity$$ViewInjector<T extends ApplyClassSpaceReasonActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.goback, "field 'goback'");
    target.goback = finder.castView(view, R.id.goback, "field 'goback'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    // The confirm field is bound from the right_cancel id, and the activity's onClick switches on
    // that same id.
    view = finder.findRequiredView(source, R.id.right_cancel, "field 'confirm'");
    target.confirm = finder.castView(view, R.id.right_cancel, "field 'confirm'");
    view = finder.findRequiredView(source, R.id.apply_reason, "field 'applyReason'");
    target.applyReason = finder.castView(view, R.id.apply_reason, "field 'applyReason'");
  }

  @Override public void reset(T target) {
    target.goback = null;
    target.title = null;
    target.confirm = null;
    target.applyReason = null;
  }
}
