/*
 * Binds the seven view fields of SpaceMemberActivity to views in its layout and clears them again.
 * inject looks up each id in source through the finder and casts the view to the field's type, and
 * reset nulls the same fields.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;

/**
 * The type bound T lets one injector fill SpaceMemberActivity or any subclass of it.
 */
public class SpaceMemberActivity$$ViewInjector<T extends SpaceMemberActivity>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws when the id is absent from source, and the quoted text names the
        // field in that error. castView then checks that the view has the field's type.
        view = finder.findRequiredView(source, R.id.goback, "field 'goback'");
        target.goback = (LinearLayout) finder.castView(view, R.id.goback, "field 'goback'");
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = (TextView) finder.castView(view, R.id.title, "field 'title'");
        // The id names and the field names differ here: right_cancel fills confirm, and right_1
        // fills delete.
        view = finder.findRequiredView(source, R.id.right_cancel, "field 'confirm'");
        target.confirm = (TextView) finder.castView(view, R.id.right_cancel, "field 'confirm'");
        view = finder.findRequiredView(source, R.id.right_1, "field 'delete'");
        target.delete = (ImageView) finder.castView(view, R.id.right_1, "field 'delete'");
        view = finder.findRequiredView(source, R.id.rlo_new_member, "field 'rloNewMember'");
        target.rloNewMember = (RelativeLayout) finder.castView(view, R.id.rlo_new_member, "field 'rloNewMember'");
        view = finder.findRequiredView(source, R.id.space_member_list, "field 'spaceMemberPullRefreshListView'");
        target.spaceMemberPullRefreshListView = (PullToRefreshListView) finder.castView(view, R.id.space_member_list, "field 'spaceMemberPullRefreshListView'");
        view = finder.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
        target.emptyView = (TextView) finder.castView(view, R.id.emptyView, "field 'emptyView'");
    }

    @Override
    public void reset(T target) {
        target.goback = null;
        target.title = null;
        target.confirm = null;
        target.delete = null;
        target.rloNewMember = null;
        target.spaceMemberPullRefreshListView = null;
        target.emptyView = null;
    }

}
