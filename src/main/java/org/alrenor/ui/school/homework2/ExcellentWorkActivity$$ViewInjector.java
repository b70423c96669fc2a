/*
 * Binds the four views that ExcellentWorkActivity marks with InjectView. inject looks up each id
 * in the source, with findRequiredView failing when a view is missing, then casts the view and
 * stores it in the target's field. reset clears the same fields back to null. The string passed
 * with each lookup names the field for error messages.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.yyydjk.library.DropDownMenu;

import org.alrenor.R;

public class ExcellentWorkActivity$$ViewInjector<T extends ExcellentWorkActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.dropDownMenu, "field 'mDropDownMenu'");
    target.mDropDownMenu = finder.castView(view, R.id.dropDownMenu, "field 'mDropDownMenu'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.right_1, "field 'right_1'");
    target.right_1 = finder.castView(view, R.id.right_1, "field 'right_1'");
    view = finder.findRequiredView(source, R.id.right_2, "field 'right_2'");
    target.right_2 = finder.castView(view, R.id.right_2, "field 'right_2'");
  }

  @Override public void reset(T target) {
    target.mDropDownMenu = null;
    target.title = null;
    target.right_1 = null;
    target.right_2 = null;
  }
}
