/*
 * Binds the five views of one member row onto ViewHolder fields for ButterKnife. inject looks up
 * each id under the source as a required view, casts it to the field's widget type and assigns it,
 * reusing one local for every lookup. reset nulls the same five fields so the holder lets go of
 * its views; a new field needs a line in both methods.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

public class ClassSpaceNewMemberAdapter$ViewHolder$$ViewInjector<T extends ClassSpaceNewMemberAdapter.ViewHolder> implements ButterKnife.Injector<T> {

  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // Each quoted field name labels the error raised when the id is missing or the view is not of
    // the field's type.
    view = (View)finder.findRequiredView(source, R.id.classspace_image, "field 'classSpaceImage'");
    target.classSpaceImage = (ImageView) finder.castView(view, R.id.classspace_image, "field 'classSpaceImage'");
    view = (View)finder.findRequiredView(source, R.id.full_name, "field 'fullName'");
    target.fullName = (TextView) finder.castView(view, R.id.full_name, "field 'fullName'");
    view = (View)finder.findRequiredView(source, R.id.classspace_description, "field 'classSpaceDescription'");
    target.classSpaceDescription = (TextView) finder.castView(view, R.id.classspace_description, "field 'classSpaceDescription'");
    view = (View)finder.findRequiredView(source, R.id.has_added, "field 'hasAdded'");
    target.hasAdded = (TextView) finder.castView(view, R.id.has_added, "field 'hasAdded'");
    view = (View)finder.findRequiredView(source, R.id.agree, "field 'agree'");
    target.agree = (TextView) finder.castView(view, R.id.agree, "field 'agree'");
  }

  @Override public void reset(T target) {
    target.classSpaceImage = null;
    target.fullName = null;
    target.classSpaceDescription = null;
    target.hasAdded = null;
    target.agree = null;
  }
}
