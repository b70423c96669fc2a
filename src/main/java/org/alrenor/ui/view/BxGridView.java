/*
 * Adds nothing to NoScrollGridView. Its full-height measuring comes entirely from that class, so
 * changes there also change these grids.
 */
package org.alrenor.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import org.alrenor.ui.school.homework.view.NoScrollGridView;

/**
 * Member grid of the circle and group pages: a grid as tall as all its rows, so the page scrolls
 * it with the rest of its content.
 */
public class BxGridView extends NoScrollGridView {

    public BxGridView(Context context) {
        super(context);
    }

    public BxGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
