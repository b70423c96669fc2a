/*
 * Binds the header row's time label for ButterKnife: inject finds header_time under the source and
 * stores it on the holder, and reset clears that field again.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

public class ClassSpaceNewMemberAdapter$HeaderViewHolder$$ViewInjector<T extends ClassSpaceNewMemberAdapter.HeaderViewHolder> implements ButterKnife.Injector<T> {

  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when the id is absent, and the quoted field
    // name is what that error reports.
    view = (View)finder.findRequiredView(source, R.id.header_time, "field 'headerTime'");
    target.headerTime = (TextView) finder.castView(view, R.id.header_time, "field 'headerTime'");
  }

  @Override public void reset(T target) {
    target.headerTime = null;
  }
}
