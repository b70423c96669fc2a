/*
 * Binds each view field of an ExcellentWorkAdapter.ViewHolder to the child with the matching id
 * inside a list-item view, and clears those fields again. inject looks up each of the eleven ids
 * in source through the finder and then casts the view to the type the field is declared with.
 * reset sets the same eleven fields back to null. ButterKnife.inject in the holder's constructor
 * reaches this class, so the holder's fields must stay non-private and keep exactly these names.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

public class ExcellentWorkAdapter$ViewHolder$$ViewInjector<T extends ExcellentWorkAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  /**
   * Every lookup is required, so a row layout lacking any of these ids makes the finder throw
   * instead of leaving a field null. The quoted field name only feeds that error message.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.subject, "field 'subject'");
    target.subject = (ImageView) finder.castView(view, R.id.subject, "field 'subject'");
    view = (View) finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (TextView) finder.castView(view, R.id.title, "field 'title'");
    view = (View) finder.findRequiredView(source, R.id.attachment, "field 'attachment'");
    target.attachment = (ImageView) finder.castView(view, R.id.attachment, "field 'attachment'");
    view = (View) finder.findRequiredView(source, R.id.icon, "field 'icon'");
    target.icon = (ImageView) finder.castView(view, R.id.icon, "field 'icon'");
    view = (View) finder.findRequiredView(source, R.id.author, "field 'author'");
    target.author = (TextView) finder.castView(view, R.id.author, "field 'author'");
    view = (View) finder.findRequiredView(source, R.id.reason, "field 'reason'");
    target.reason = (TextView) finder.castView(view, R.id.reason, "field 'reason'");
    view = (View) finder.findRequiredView(source, R.id.teacher, "field 'teacher'");
    target.teacher = (TextView) finder.castView(view, R.id.teacher, "field 'teacher'");
    view = (View) finder.findRequiredView(source, R.id.praise_count, "field 'praise_count'");
    target.praise_count = (TextView) finder.castView(view, R.id.praise_count, "field 'praise_count'");
    view = (View) finder.findRequiredView(source, R.id.message_count, "field 'message_count'");
    target.message_count = (TextView) finder.castView(view, R.id.message_count, "field 'message_count'");
    view = (View) finder.findRequiredView(source, R.id.score, "field 'score'");
    target.score = (TextView) finder.castView(view, R.id.score, "field 'score'");
    // score_rating is the only RatingBar; every other field here is an ImageView or TextView, and
    // a layout whose view type differs from the field's makes castView fail.
    view = (View) finder.findRequiredView(source, R.id.score_rating, "field 'score_rating'");
    target.score_rating = (RatingBar) finder.castView(view, R.id.score_rating, "field 'score_rating'");
  }

  /**
   * After reset the holder's views are null, so the holder is unusable until inject runs on it
   * again.
   */
  @Override public void reset(T target) {
    target.subject = null;
    target.title = null;
    target.attachment = null;
    target.icon = null;
    target.author = null;
    target.reason = null;
    target.teacher = null;
    target.praise_count = null;
    target.message_count = null;
    target.score = null;
    target.score_rating = null;
  }
}
