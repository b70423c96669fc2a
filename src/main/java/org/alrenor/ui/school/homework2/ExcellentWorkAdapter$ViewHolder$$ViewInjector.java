package org.alrenor.ui.school.homework2;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

/**
 * ButterKnife.inject, called from the ViewHolder constructor, finds this class by the holder's
 * class name plus "$$ViewInjector", so this name must track any rename of ViewHolder.
 */
public class ExcellentWorkAdapter$ViewHolder$$ViewInjector<T extends ExcellentWorkAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every id must exist in the row layout. findRequiredView fails when one is missing, and
    // castView fails when the widget type differs. The quoted text names the field in that error.
    view = (View) finder.findRequiredView(source, R.ViewIds.subject, "field 'subject'");
    target.subject = (ImageView) finder.castView(view, R.ViewIds.subject, "field 'subject'");
    view = (View) finder.findRequiredView(source, R.ViewIds.title, "field 'title'");
    target.title = (TextView) finder.castView(view, R.ViewIds.title, "field 'title'");
    view = (View) finder.findRequiredView(source, R.ViewIds.attachment, "field 'attachment'");
    target.attachment = (ImageView) finder.castView(view, R.ViewIds.attachment, "field 'attachment'");
    view = (View) finder.findRequiredView(source, R.ViewIds.icon, "field 'icon'");
    target.icon = (ImageView) finder.castView(view, R.ViewIds.icon, "field 'icon'");
    view = (View) finder.findRequiredView(source, R.ViewIds.author, "field 'author'");
    target.author = (TextView) finder.castView(view, R.ViewIds.author, "field 'author'");
    view = (View) finder.findRequiredView(source, R.ViewIds.reason, "field 'reason'");
    target.reason = (TextView) finder.castView(view, R.ViewIds.reason, "field 'reason'");
    view = (View) finder.findRequiredView(source, R.ViewIds.teacher, "field 'teacher'");
    target.teacher = (TextView) finder.castView(view, R.ViewIds.teacher, "field 'teacher'");
    view = (View) finder.findRequiredView(source, R.ViewIds.praise_count, "field 'praise_count'");
    target.praise_count = (TextView) finder.castView(view, R.ViewIds.praise_count, "field 'praise_count'");
    view = (View) finder.findRequiredView(source, R.ViewIds.message_count, "field 'message_count'");
    target.message_count = (TextView) finder.castView(view, R.ViewIds.message_count, "field 'message_count'");
    view = (View) finder.findRequiredView(source, R.ViewIds.score, "field 'score'");
    target.score = (TextView) finder.castView(view, R.ViewIds.score, "field 'score'");
    view = (View) finder.findRequiredView(source, R.ViewIds.score_rating, "field 'score_rating'");
    target.score_rating = (RatingBar) finder.castView(view, R.ViewIds.score_rating, "field 'score_rating'");
  }

  /**
   * This clears every field set in inject, so a field added there must also be nulled here.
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
