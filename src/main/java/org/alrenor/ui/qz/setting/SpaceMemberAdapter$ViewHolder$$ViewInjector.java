/*
 * Binds the five views of a member row to a ViewHolder and clears them again on reset.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

/**
 * The type bound T lets one injector fill ViewHolder or any subclass of it.
 */
public class SpaceMemberAdapter$ViewHolder$$ViewInjector<T extends SpaceMemberAdapter.ViewHolder>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each lookup throws when the id is missing from the row. The row layout must therefore
        // contain all five ids, including is_online and rlo_space_member_content, even though rows
        // do not fill those two.
        view = finder.findRequiredView(source, R.id.check_member, "field 'checkMember'");
        target.checkMember = (CheckBox) finder.castView(view, R.id.check_member, "field 'checkMember'");
        view = finder.findRequiredView(source, R.id.member_avatar, "field 'memberAvatar'");
        target.memberAvatar = (ImageView) finder.castView(view, R.id.member_avatar, "field 'memberAvatar'");
        view = finder.findRequiredView(source, R.id.member_name, "field 'memberName'");
        target.memberName = (TextView) finder.castView(view, R.id.member_name, "field 'memberName'");
        view = finder.findRequiredView(source, R.id.is_online, "field 'isOnLine'");
        target.isOnLine = (TextView) finder.castView(view, R.id.is_online, "field 'isOnLine'");
        view = finder.findRequiredView(source, R.id.rlo_space_member_content, "field 'rloSpaceMemberContent'");
        target.rloSpaceMemberContent = (RelativeLayout) finder.castView(view, R.id.rlo_space_member_content, "field 'rloSpaceMemberContent'");
    }

    @Override
    public void reset(T target) {
        target.checkMember = null;
        target.memberAvatar = null;
        target.memberName = null;
        target.isOnLine = null;
        target.rloSpaceMemberContent = null;
    }

}
