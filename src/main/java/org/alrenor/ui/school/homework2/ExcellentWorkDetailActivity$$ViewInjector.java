/*
 * Binds the five view fields of ExcellentWorkDetailActivity from its layout and clears them again.
 * inject looks up each id through the ButterKnife finder as a required view, then casts it to the
 * field's declared type. reset nulls the same fields, so any field added to inject needs a
 * matching line in reset.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

public class ExcellentWorkDetailActivity$$ViewInjector<T extends ExcellentWorkDetailActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each description string names the field in the finder's error when a required view is absent
    // from the layout.
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.right_cancel, "field 'right_cancel'");
    target.right_cancel = finder.castView(view, R.id.right_cancel, "field 'right_cancel'");
    view = finder.findRequiredView(source, R.id.content, "field 'content'");
    target.content = finder.castView(view, R.id.content, "field 'content'");
    view = finder.findRequiredView(source, R.id.reply, "field 'reply'");
    target.reply = finder.castView(view, R.id.reply, "field 'reply'");
    view = finder.findRequiredView(source, R.id.listview, "field 'listview'");
    target.listview = finder.castView(view, R.id.listview, "field 'listview'");
  }

  @Override public void reset(T target) {
    target.title = null;
    target.right_cancel = null;
    target.content = null;
    target.reply = null;
    target.listview = null;
  }
}
