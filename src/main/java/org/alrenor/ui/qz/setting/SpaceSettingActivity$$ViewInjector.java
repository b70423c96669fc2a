/*
 * Binds each injected field of a SpaceSettingActivity to its view in the given source, and clears
 * those fields again. inject finds every id through the ButterKnife Finder and casts the found
 * view to the field's declared type. reset nulls the same fields, so the target no longer holds
 * any of the views. ButterKnife.inject in the activity reaches this class, so the activity's
 * content view must already be set when inject runs.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

/**
 * T is bounded by SpaceSettingActivity, so subclasses reuse these bindings. The fields are
 * assigned directly from here, so they must be visible to this package and cannot be private.
 */
public class SpaceSettingActivity$$ViewInjector<T extends SpaceSettingActivity> implements ButterKnife.Injector<T> {
  /**
   * Each binding is a pair of calls. findRequiredView throws with the given field description when
   * the id is absent from source. castView then returns the view as the type of the field it is
   * assigned to, and reports the same description if the cast fails. All 24 bindings are required,
   * so a layout missing any one id stops injection there, and the fields bound after it stay
   * unset.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // The single local is reused for every lookup; it only carries the found view from
    // findRequiredView to castView.
    View view;
    view = finder.findRequiredView(source, R.id.goback, "field 'goback'");
    target.goback = finder.castView(view, R.id.goback, "field 'goback'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.rlo_space_cover, "field 'rloSpaceCover'");
    target.rloSpaceCover = finder.castView(view, R.id.rlo_space_cover, "field 'rloSpaceCover'");
    view = finder.findRequiredView(source, R.id.space_cover, "field 'spaceCover'");
    target.spaceCover = finder.castView(view, R.id.space_cover, "field 'spaceCover'");
    view = finder.findRequiredView(source, R.id.rlo_clazz, "field 'rloClazz'");
    target.rloClazz = finder.castView(view, R.id.rlo_clazz, "field 'rloClazz'");
    view = finder.findRequiredView(source, R.id.clazz_name, "field 'clazzName'");
    target.clazzName = finder.castView(view, R.id.clazz_name, "field 'clazzName'");
    view = finder.findRequiredView(source, R.id.clazz_description, "field 'clazzDescription'");
    target.clazzDescription = finder.castView(view, R.id.clazz_description, "field 'clazzDescription'");
    view = finder.findRequiredView(source, R.id.clazz_type, "field 'clazzType'");
    target.clazzType = finder.castView(view, R.id.clazz_type, "field 'clazzType'");
    view = finder.findRequiredView(source, R.id.clazz_year, "field 'clazzYear'");
    target.clazzYear = finder.castView(view, R.id.clazz_year, "field 'clazzYear'");
    view = finder.findRequiredView(source, R.id.clazz_stage, "field 'clazzStage'");
    target.clazzStage = finder.castView(view, R.id.clazz_stage, "field 'clazzStage'");
    view = finder.findRequiredView(source, R.id.visible_range, "field 'visibleRange'");
    target.visibleRange = finder.castView(view, R.id.visible_range, "field 'visibleRange'");
    view = finder.findRequiredView(source, R.id.rlo_allow_join, "field 'rloAllowJoin'");
    target.rloAllowJoin = finder.castView(view, R.id.rlo_allow_join, "field 'rloAllowJoin'");
    view = finder.findRequiredView(source, R.id.allow_join, "field 'allowJoin'");
    target.allowJoin = finder.castView(view, R.id.allow_join, "field 'allowJoin'");
    view = finder.findRequiredView(source, R.id.rlo_space_member, "field 'rloSpaceMember'");
    target.rloSpaceMember = finder.castView(view, R.id.rlo_space_member, "field 'rloSpaceMember'");
    view = finder.findRequiredView(source, R.id.space_member, "field 'spaceMember'");
    target.spaceMember = finder.castView(view, R.id.space_member, "field 'spaceMember'");
    view = finder.findRequiredView(source, R.id.rlo_space_subject, "field 'rloSpaceSubject'");
    target.rloSpaceSubject = finder.castView(view, R.id.rlo_space_subject, "field 'rloSpaceSubject'");
    view = finder.findRequiredView(source, R.id.space_info_check, "field 'spaceInfoCheck'");
    target.spaceInfoCheck = finder.castView(view, R.id.space_info_check, "field 'spaceInfoCheck'");
    view = finder.findRequiredView(source, R.id.space_close_check, "field 'spaceCloseCheck'");
    target.spaceCloseCheck = finder.castView(view, R.id.space_close_check, "field 'spaceCloseCheck'");
    view = finder.findRequiredView(source, R.id.destroy_space, "field 'destroySpace'");
    target.destroySpace = finder.castView(view, R.id.destroy_space, "field 'destroySpace'");
    // The member-only views are bound as well, even though the activity hides either these or the
    // admin views by role. Both groups must therefore exist in the one layout.
    view = finder.findRequiredView(source, R.id.rlo_space_cover_not_admin, "field 'rloSpaceCoverNotAdmin'");
    target.rloSpaceCoverNotAdmin = finder.castView(view, R.id.rlo_space_cover_not_admin, "field 'rloSpaceCoverNotAdmin'");
    view = finder.findRequiredView(source, R.id.space_cover_not_admin, "field 'spaceCoverNotAdmin'");
    target.spaceCoverNotAdmin = finder.castView(view, R.id.space_cover_not_admin, "field 'spaceCoverNotAdmin'");
    view = finder.findRequiredView(source, R.id.clazz_name_not_admin, "field 'clazzNameNotAdmin'");
    target.clazzNameNotAdmin = finder.castView(view, R.id.clazz_name_not_admin, "field 'clazzNameNotAdmin'");
    view = finder.findRequiredView(source, R.id.rlo_close_space, "field 'rloCloseSpace'");
    target.rloCloseSpace = finder.castView(view, R.id.rlo_close_space, "field 'rloCloseSpace'");
    view = finder.findRequiredView(source, R.id.space_right_arrow, "field 'spaceRightArrow'");
    target.spaceRightArrow = finder.castView(view, R.id.space_right_arrow, "field 'spaceRightArrow'");
  }

  /**
   * Nulls exactly the 24 fields that inject assigns, in the same order. Any use of these fields
   * after reset and before the next inject sees null.
   */
  @Override public void reset(T target) {
    target.goback = null;
    target.title = null;
    target.rloSpaceCover = null;
    target.spaceCover = null;
    target.rloClazz = null;
    target.clazzName = null;
    target.clazzDescription = null;
    target.clazzType = null;
    target.clazzYear = null;
    target.clazzStage = null;
    target.visibleRange = null;
    target.rloAllowJoin = null;
    target.allowJoin = null;
    target.rloSpaceMember = null;
    target.spaceMember = null;
    target.rloSpaceSubject = null;
    target.spaceInfoCheck = null;
    target.spaceCloseCheck = null;
    target.destroySpace = null;
    target.rloSpaceCoverNotAdmin = null;
    target.spaceCoverNotAdmin = null;
    target.clazzNameNotAdmin = null;
    target.rloCloseSpace = null;
    target.spaceRightArrow = null;
  }
}
