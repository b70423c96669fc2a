/*
 * Binds the three text views of a role header row to a HeaderViewHolder and clears them again.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

/**
 * inject finds each id in the row view through the finder, throwing if one is missing, and casts
 * it to TextView.
 */
public class SpaceMemberAdapter$HeaderViewHolder$$ViewInjector<T extends SpaceMemberAdapter.HeaderViewHolder>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.space_role, "field 'spaceRole'");
        target.spaceRole = (TextView) finder.castView(view, R.id.space_role, "field 'spaceRole'");
        view = finder.findRequiredView(source, R.id.space_member_count, "field 'spaceMemberCount'");
        target.spaceMemberCount = (TextView) finder.castView(view, R.id.space_member_count, "field 'spaceMemberCount'");
        view = finder.findRequiredView(source, R.id.space_member_add, "field 'spaceMemberAdd'");
        target.spaceMemberAdd = (TextView) finder.castView(view, R.id.space_member_add, "field 'spaceMemberAdd'");
    }

    @Override
    public void reset(T target) {
        target.spaceRole = null;
        target.spaceMemberCount = null;
        target.spaceMemberAdd = null;
    }

}
