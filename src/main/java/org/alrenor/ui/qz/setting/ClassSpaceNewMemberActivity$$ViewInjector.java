/*
 * Binds the four view fields of ClassSpaceNewMemberActivity from its layout and clears them in
 * reset. findRequiredView throws when an id is missing, naming the field in its message, and
 * castView converts each view to the field's declared type. Here space_newmember_list is a plain
 * ListView.
 */
package org.alrenor.ui.qz.setting;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class ClassSpaceNewMemberActivity$$ViewInjector<T extends ClassSpaceNewMemberActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.goback, "field 'goback'");
    target.goback = finder.castView(view, R.id.goback, "field 'goback'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.space_newmember_list, "field 'spaceNewMemberList'");
    target.spaceNewMemberList = finder.castView(view, R.id.space_newmember_list, "field 'spaceNewMemberList'");
    view = finder.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
    target.emptyView = finder.castView(view, R.id.emptyView, "field 'emptyView'");
  }

  @Override public void reset(T target) {
    target.goback = null;
    target.title = null;
    target.spaceNewMemberList = null;
    target.emptyView = null;
  }
}
