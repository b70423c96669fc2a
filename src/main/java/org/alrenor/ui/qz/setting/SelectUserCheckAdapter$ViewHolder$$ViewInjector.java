/*
 * Binds a row's container, name label and check box into a SelectUserCheckAdapter.ViewHolder by
 * id, failing during inject if any id is missing, and nulls them on reset.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

public class SelectUserCheckAdapter$ViewHolder$$ViewInjector<T extends SelectUserCheckAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.llo_user_check_item, "field 'lloUserCheckItem'");
    target.lloUserCheckItem = finder.castView(view, R.id.llo_user_check_item, "field 'lloUserCheckItem'");
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.checkBox, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.checkBox, "field 'checkBox'");
  }

  /**
   * Clearing the three fields lets the holder drop its views.
   */
  @Override public void reset(T target) {
    target.lloUserCheckItem = null;
    target.name = null;
    target.checkBox = null;
  }
}
