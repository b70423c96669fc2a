/*
 * Binds the view fields of EditSpaceActivity through ButterKnife and later releases them. inject
 * looks up each field's view by resource id in the given source, casts it to the field's type and
 * assigns it; reset sets the same 18 fields back to null. The ids match the @InjectView
 * annotations on the activity's fields.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;

import butterknife.ButterKnife;

import org.alrenor.R;

public class EditSpaceActivity$$ViewInjector<T extends EditSpaceActivity> implements ButterKnife.Injector<T> {

    /**
     * Each required lookup fails with an error naming the field, using its description string,
     * when the id is missing from the source. So a layout without any one of these 18 ids cannot
     * be bound.
     */
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup. Each assignment is consumed by the cast on the
        // next line before it is overwritten.
        View view;
        view = finder.findRequiredView(source, R.id.goback, "field 'goback'");
        target.goback = finder.castView(view, R.id.goback, "field 'goback'");
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
        // The field named confirm is bound to the right_cancel id, as its annotation in the
        // activity declares. Renaming either side alone breaks the lookup.
        view = finder.findRequiredView(source, R.id.right_cancel, "field 'confirm'");
        target.confirm = finder.castView(view, R.id.right_cancel, "field 'confirm'");
        view = finder.findRequiredView(source, R.id.rlo_space_cover, "field 'rloSpaceCover'");
        target.rloSpaceCover = finder.castView(view, R.id.rlo_space_cover, "field 'rloSpaceCover'");
        view = finder.findRequiredView(source, R.id.space_cover, "field 'spaceCover'");
        target.spaceCover = finder.castView(view, R.id.space_cover, "field 'spaceCover'");
        view = finder.findRequiredView(source, R.id.clazz_name, "field 'clazzName'");
        target.clazzName = finder.castView(view, R.id.clazz_name, "field 'clazzName'");
        view = finder.findRequiredView(source, R.id.space_description, "field 'spaceDescription'");
        target.spaceDescription = finder.castView(view, R.id.space_description, "field 'spaceDescription'");
        view = finder.findRequiredView(source, R.id.rlo_space_type, "field 'rloSpaceType'");
        target.rloSpaceType = finder.castView(view, R.id.rlo_space_type, "field 'rloSpaceType'");
        view = finder.findRequiredView(source, R.id.space_type, "field 'spaceType'");
        target.spaceType = finder.castView(view, R.id.space_type, "field 'spaceType'");
        view = finder.findRequiredView(source, R.id.rlo_space_year, "field 'rloSpaceYear'");
        target.rloSpaceYear = finder.castView(view, R.id.rlo_space_year, "field 'rloSpaceYear'");
        view = finder.findRequiredView(source, R.id.space_year, "field 'spaceYear'");
        target.spaceYear = finder.castView(view, R.id.space_year, "field 'spaceYear'");
        view = finder.findRequiredView(source, R.id.rlo_space_stage, "field 'rloSpaceStage'");
        target.rloSpaceStage = finder.castView(view, R.id.rlo_space_stage, "field 'rloSpaceStage'");
        view = finder.findRequiredView(source, R.id.space_stage, "field 'spaceStage'");
        target.spaceStage = finder.castView(view, R.id.space_stage, "field 'spaceStage'");
        view = finder.findRequiredView(source, R.id.rlo_space_visibility_range, "field 'rloSpaceVisibilityRange'");
        target.rloSpaceVisibilityRange = finder.castView(view, R.id.rlo_space_visibility_range, "field 'rloSpaceVisibilityRange'");
        view = finder.findRequiredView(source, R.id.space_visibility_range, "field 'spaceVisibilityRange'");
        target.spaceVisibilityRange = finder.castView(view, R.id.space_visibility_range, "field 'spaceVisibilityRange'");
        view = finder.findRequiredView(source, R.id.is_allow_join, "field 'isAllowJoin'");
        target.isAllowJoin = finder.castView(view, R.id.is_allow_join, "field 'isAllowJoin'");
        view = finder.findRequiredView(source, R.id.rlo_space_member, "field 'rloSpaceMember'");
        target.rloSpaceMember = finder.castView(view, R.id.rlo_space_member, "field 'rloSpaceMember'");
        view = finder.findRequiredView(source, R.id.space_member, "field 'spaceMember'");
        target.spaceMember = finder.castView(view, R.id.space_member, "field 'spaceMember'");
    }

    /**
     * Nulls exactly the fields that inject assigned, so the activity keeps no references to views
     * after unbinding.
     */
    @Override
    public void reset(T target) {
        target.goback = null;
        target.title = null;
        target.confirm = null;
        target.rloSpaceCover = null;
        target.spaceCover = null;
        target.clazzName = null;
        target.spaceDescription = null;
        target.rloSpaceType = null;
        target.spaceType = null;
        target.rloSpaceYear = null;
        target.spaceYear = null;
        target.rloSpaceStage = null;
        target.spaceStage = null;
        target.rloSpaceVisibilityRange = null;
        target.spaceVisibilityRange = null;
        target.isAllowJoin = null;
        target.rloSpaceMember = null;
        target.spaceMember = null;
    }
}
