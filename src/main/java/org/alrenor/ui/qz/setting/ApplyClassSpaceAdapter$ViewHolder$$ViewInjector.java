/*
 * Binds the three views of one list row into an ApplyClassSpaceAdapter.ViewHolder and sets them
 * back to null in reset. Each lookup goes through findRequiredView, so a row layout without the
 * image, name or description id throws at bind time instead of leaving a null field. castView then
 * converts each view to the field's type.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class ApplyClassSpaceAdapter$ViewHolder$$ViewInjector<T extends ApplyClassSpaceAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.classspace_image, "field 'classSpaceImage'");
    target.classSpaceImage = finder.castView(view, R.id.classspace_image, "field 'classSpaceImage'");
    view = finder.findRequiredView(source, R.id.classspace_name, "field 'classSpaceName'");
    target.classSpaceName = finder.castView(view, R.id.classspace_name, "field 'classSpaceName'");
    view = finder.findRequiredView(source, R.id.classspace_description, "field 'classSpaceDescription'");
    target.classSpaceDescription = finder.castView(view, R.id.classspace_description, "field 'classSpaceDescription'");
  }

  @Override public void reset(T target) {
    target.classSpaceImage = null;
    target.classSpaceName = null;
    target.classSpaceDescription = null;
  }
}
