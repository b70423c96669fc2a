/*
 * Binds the four views of one reply row onto the adapter's ViewHolder. inject finds each ID in the
 * source, casts it to the field's type and assigns it, in the order avatar, name, time, content.
 * reset sets the same four fields back to null. The ViewHolder constructor reads replyContent's
 * colors right after this runs, so replyContent must be bound by then.
 */
package org.alrenor.ui.school.hw4feedback;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

public class HWFeedbackDetailTeaAdapter$ViewHolder$$ViewInjector<T extends HWFeedbackDetailTeaAdapter.ViewHolder> implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
        target.avatar = (ImageView) finder.castView(view, R.id.avatar, "field 'avatar'");
        view = (View) finder.findRequiredView(source, R.id.replyName, "field 'replyName'");
        target.replyName = (TextView) finder.castView(view, R.id.replyName, "field 'replyName'");
        view = (View) finder.findRequiredView(source, R.id.replyTime, "field 'replyTime'");
        target.replyTime = (TextView) finder.castView(view, R.id.replyTime, "field 'replyTime'");
        view = (View) finder.findRequiredView(source, R.id.replyContent, "field 'replyContent'");
        target.replyContent = (TextView) finder.castView(view, R.id.replyContent, "field 'replyContent'");
    }

    @Override
    public void reset(T target) {
        target.avatar = null;
        target.replyName = null;
        target.replyTime = null;
        target.replyContent = null;
    }
}
