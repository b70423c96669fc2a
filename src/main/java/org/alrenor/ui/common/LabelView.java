/*
 * Lays out label TextViews in vertical rows of horizontal LinearLayouts, starting a new row when
 * the next label would not fit this view's width. clearLabels must run before the first addLabel,
 * because it creates the first row that addLabel appends to and resets the running row width.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.alrenor.R;

public class LabelView extends LinearLayout {

    private Context context;
    private LayoutParams rowParams;
    private LayoutParams itemParams;
    private int horizontalSpacing;
    /**
     * Sum of the measured widths of the labels in the current row, without margins.
     */
    private int currentRowWidth;
    private int viewWidth;
    private LinearLayout rowView;

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initParams();
    }

    public LabelView(Context context) {
        super(context);
        this.context = context;
        initParams();
    }

    private void initParams() {
        rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        itemParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.view_4dp);
        itemParams.leftMargin = this.getResources().getDimensionPixelSize(R.dimen.view_4dp);
        // Used only as a reserve in the fit test in addLabel.
        horizontalSpacing = this.getResources().getDimensionPixelSize(R.dimen.view_12dp);
        this.setOrientation(VERTICAL);
    }

    private void createRow() {
        rowView = new LinearLayout(context);
        rowView.setLayoutParams(rowParams);
        rowView.setOrientation(HORIZONTAL);
    }

    public void addLabel(TextView tv) {
        // Reads the laid-out width, so before layout it is 0 and each label starts a new row.
        viewWidth = this.getWidth();
        // Measuring with unspecified specs gives the label's natural width.
        tv.measure(0, 0);
        currentRowWidth = currentRowWidth + tv.getMeasuredWidth();
        // With 12 px spacing, a row at 300 px gives 300 + 24 + 20 = 344, so in a 340 px view this
        // label starts a new row.
        if ((currentRowWidth + (horizontalSpacing * 2) + 20) >= viewWidth) {
            createRow();
            this.addView(rowView);
            rowView.addView(tv, itemParams);
            currentRowWidth = tv.getMeasuredWidth();
        } else {
            // The first label in a row gets no left margin; later ones get the small gap.
            if (rowView.getChildCount() == 0) {
                itemParams.leftMargin = 0;
            } else {
                itemParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_4dp);
            }
            rowView.addView(tv, itemParams);
        }

    }

    public void clearLabels() {
        removeAllViews();
        createRow();
        this.addView(rowView);
        currentRowWidth = 0;
    }
}
