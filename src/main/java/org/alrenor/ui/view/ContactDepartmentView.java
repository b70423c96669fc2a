/*
 * Draws one horizontal item with a label and an optional checkbox, both tagged with a department
 * index and id so that shared click listeners can tell items apart. The constructors create
 * nothing, so setup must be called once before the view is drawn, because onDraw uses the text
 * view and paints that setup creates. Drawing adds a bottom strip that takes disabledColor only
 * while the view is disabled, plus a short vertical separator at the right edge unless
 * hideSeparator was called.
 */
package org.alrenor.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.alrenor.R;

public class ContactDepartmentView extends LinearLayout {
    
    private TextView textView;

    private CheckBox checkBox;

    private Paint bottomPaint;

    private float bottomHeight;

    private Paint separatorPaint;

    private float separatorWidth;

    private boolean showSeparator = true;

    private int disabledColor = 0xffff0800;

    public ContactDepartmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactDepartmentView(Context context) {
        this(context, null);
    }

    public void setup(Context context, boolean isCheck, String name, OnClickListener listener, String depId, OnClickListener textClickListener, int depIndex) {

        textView = new TextView(context);
        textView.setText(name);
        textView.setTag(R.id.tag_dep_index, depIndex);
        textView.setTag(R.id.tag_dep, depId);
        textView.setOnClickListener(textClickListener);

        Resources res = context.getResources();
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);

        int padding = res.getDimensionPixelSize(R.dimen.view_10dp);
        setPadding(padding, padding, padding, padding);
        // A non-null background also lets this layout run onDraw, which a LinearLayout otherwise
        // skips.
        setBackgroundColor(Color.TRANSPARENT);

        bottomPaint = new Paint();
        separatorPaint = new Paint();
        separatorPaint.setColor(Color.GRAY);

        separatorWidth = res.getDimensionPixelSize(R.dimen.view_1dp);
        bottomHeight = res.getDimensionPixelSize(R.dimen.view_2dp);
        // The checkbox is added before the text, so it sits on the left; without isCheck,
        // getCheckBox returns null.
        if (isCheck) {
            int margin = res.getDimensionPixelSize(R.dimen.view_4dp);
            int boxSize = res.getDimensionPixelSize(R.dimen.view_20dp);
            
            LayoutParams lp = new LayoutParams(boxSize, boxSize);
            lp.setMargins(margin, 0, margin, 0);
            
            checkBox = new CheckBox(context);
            checkBox.setButtonDrawable(R.drawable.bx_cb_bg);
            checkBox.setTag(R.id.tag_dep_index, depIndex);
            checkBox.setTag(R.id.tag_dep, depId);
            checkBox.setOnClickListener(listener);
            addView(checkBox, lp);
        }
        addView(textView);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEnabled()) {
            textView.setTextColor(Color.BLACK);
            bottomPaint.setColor(Color.TRANSPARENT);
        } else {
            bottomPaint.setColor(disabledColor);
            textView.setTextColor(disabledColor);
        }
        // The strip spans the full width and the lowest bottomHeight pixels; while enabled it is
        // painted transparent.
        canvas.drawRect(0, getHeight() - bottomHeight, getWidth(), getHeight(), bottomPaint);
        if (showSeparator) {
            // The separator covers the middle half of the height at the rightmost separatorWidth
            // pixels; for example, a height of 80 px gives y 20 to 60.
            canvas.drawRect(getWidth() - separatorWidth, getHeight() / 4, getWidth(), getHeight() * 3 / 4, separatorPaint);
        }
    }

    public void hideSeparator() {
        showSeparator = false;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }
}
