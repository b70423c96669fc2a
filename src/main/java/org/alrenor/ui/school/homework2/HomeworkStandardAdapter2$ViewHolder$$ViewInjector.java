/*
 * Binds the four annotated fields of HomeworkStandardAdapter2's row holder to the views with the
 * matching ids in a row view, and clears them again. inject is run when the holder is built,
 * through ButterKnife.inject.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.alrenor.R;

public class HomeworkStandardAdapter2$ViewHolder$$ViewInjector<T extends HomeworkStandardAdapter2.ViewHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted field description if the row layout has no view
        // with this id.
        view = finder.findRequiredView(source, R.id.score, "field 'score'");
        // castView converts the found view to the field's declared type, so a view of another type
        // at this id fails here.
        target.score = finder.castView(view, R.id.score, "field 'score'");
        view = finder.findRequiredView(source, R.id.homework_standard_content, "field 'homework_standard_content'");
        target.homework_standard_content = finder.castView(view, R.id.homework_standard_content, "field 'homework_standard_content'");
        view = finder.findRequiredView(source, R.id.standard_selected, "field 'standard_selected'");
        target.standard_selected = finder.castView(view, R.id.standard_selected, "field 'standard_selected'");
        view = finder.findRequiredView(source, R.id.llo_score, "field 'llo_score'");
        target.llo_score = finder.castView(view, R.id.llo_score, "field 'llo_score'");
    }

    /**
     * Nulls each bound field so the holder no longer refers to the row's views.
     */
    @Override public void reset(T target) {
        target.score = null;
        target.homework_standard_content = null;
        target.standard_selected = null;
        target.llo_score = null;
    }
}
