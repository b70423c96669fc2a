/*
 * Connects SpaceDetailActivity's fields to the views in its content view: inject looks up each id
 * in source and casts it to the field's type, and reset drops every reference so the activity
 * stops holding its views.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

/**
 * Binds the twelve views of activity_space_detail by id. Each one is required, and a missing id
 * throws when injectViews calls inject. The quoted field names only feed the error message.
 */
public class SpaceDetailActivity$$ViewInjector<T extends SpaceDetailActivity> implements ButterKnife.Injector<T> {
  /**
   * When injectViews calls ButterKnife.inject(this), target and source are both the activity, so
   * each id is looked up in its content view.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // goback is cast to LinearLayout, and the activity's onClick switches on its id.
    view = finder.findRequiredView(source, R.id.goback, "field 'goback'");
    target.goback = finder.castView(view, R.id.goback, "field 'goback'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    // space_cover is the ImageView that takes the cover image once the profile loads.
    view = finder.findRequiredView(source, R.id.space_cover, "field 'spaceCover'");
    target.spaceCover = finder.castView(view, R.id.space_cover, "field 'spaceCover'");
    view = finder.findRequiredView(source, R.id.clazz_name, "field 'clazzName'");
    target.clazzName = finder.castView(view, R.id.clazz_name, "field 'clazzName'");
    view = finder.findRequiredView(source, R.id.clazz_description, "field 'clazzDescription'");
    target.clazzDescription = finder.castView(view, R.id.clazz_description, "field 'clazzDescription'");
    view = finder.findRequiredView(source, R.id.space_category, "field 'spaceCategory'");
    target.spaceCategory = finder.castView(view, R.id.space_category, "field 'spaceCategory'");
    view = finder.findRequiredView(source, R.id.space_period, "field 'spacePeriod'");
    target.spacePeriod = finder.castView(view, R.id.space_period, "field 'spacePeriod'");
    view = finder.findRequiredView(source, R.id.space_stage, "field 'spaceStage'");
    target.spaceStage = finder.castView(view, R.id.space_stage, "field 'spaceStage'");
    view = finder.findRequiredView(source, R.id.space_visiblerange, "field 'spaceVisibleRange'");
    target.spaceVisibleRange = finder.castView(view, R.id.space_visiblerange, "field 'spaceVisibleRange'");
    view = finder.findRequiredView(source, R.id.space_member, "field 'spaceMember'");
    target.spaceMember = finder.castView(view, R.id.space_member, "field 'spaceMember'");
    // The apply_btn id binds to a field named apply, so the id and the field name differ here.
    view = finder.findRequiredView(source, R.id.apply_btn, "field 'apply'");
    target.apply = finder.castView(view, R.id.apply_btn, "field 'apply'");
    // rloSpaceMember is the tappable row that opens the member list.
    view = finder.findRequiredView(source, R.id.rlo_space_member, "field 'rloSpaceMember'");
    target.rloSpaceMember = finder.castView(view, R.id.rlo_space_member, "field 'rloSpaceMember'");
  }

  /**
   * After this every field is null, so any code that runs later must not touch them.
   */
  @Override public void reset(T target) {
    target.goback = null;
    target.title = null;
    target.spaceCover = null;
    target.clazzName = null;
    target.clazzDescription = null;
    target.spaceCategory = null;
    target.spacePeriod = null;
    target.spaceStage = null;
    target.spaceVisibleRange = null;
    target.spaceMember = null;
    target.apply = null;
    target.rloSpaceMember = null;
  }
}
