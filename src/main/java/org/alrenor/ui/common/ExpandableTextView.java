/*
 * Shows a text cut to a set number of lines, with a toggle child that animates the widget between
 * its collapsed and full heights. setText or setTextAndState marks the text for re-measuring. The
 * next onMeasure then measures it with no line limit. Only if the text has more than maxLines
 * lines does it show the toggle and record the full text height and the collapsed height. A click
 * on the text or the toggle runs ExpandCollapseAnimation, which writes a new height into the
 * layout params each frame while the children's touches are intercepted.
 */
package org.alrenor.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.alrenor.R;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    @Override
    public void setOrientation(int orientation) {
        // Rejects HORIZONTAL with an exception, so the text and the toggle always stack
        // vertically.
        if (LinearLayout.HORIZONTAL == orientation) {
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        }
        super.setOrientation(orientation);
    }

    public interface OnExpandStateChangeListener {

        /**
         * Called when an expand or collapse animation ends; isExpanded is true after expanding.
         */
        public void onExpandStateChanged(TextView textView, boolean isExpanded);
    }

    protected TextView contentView;
    /**
     * Starts collapsed; setTextAndState overwrites it from collapsedStatus, and onClick flips it.
     */
    private boolean collapsed = true;
    /**
     * Set by setText and cleared by the first onMeasure that runs while this view is not GONE, so
     * the toggle check runs once per text.
     */
    private boolean needsMeasure;
    protected TextView toggleView;
    /**
     * Alpha of the text when an animation starts; each frame raises it linearly to 1.
     */
    private float alphaValue;
    /**
     * Line limit in the collapsed state; text with more lines than this gets the toggle.
     */
    private int maxLines;
    private int animationDuration;
    /**
     * Per-position collapsed flags given by the caller of setTextAndState; null until then, so
     * onClick only records state after that call.
     */
    private SparseBooleanArray collapsedStatus;
    private int position;
    private OnExpandStateChangeListener expandStateListener;

    final static private String TAG = ExpandableTextView.class.getSimpleName();

    private static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    /**
     * Height of all text lines plus the text's top and bottom compound padding, taken from the
     * unlimited measure in onMeasure.
     */
    private int fullTextHeight;

    /**
     * Clicking the text or the toggle switches between the collapsed and the expanded state.
     */
    @Override
    public void onClick(View v) {
        // The toggle is visible only when the text has more than maxLines lines, so clicks on
        // shorter texts do nothing.
        if (toggleView.getVisibility() != View.VISIBLE) {
            return;
        }
        collapsed = !collapsed;
        toggleView.setText(collapsed ? R.string.expand : R.string.collapse);
        if (collapsedStatus != null) {
            // Stored under the row position so a recycled view restores this row's state in
            // setTextAndState.
            collapsedStatus.put(position, collapsed);
        }
        Animation animation;
        // While true, onInterceptTouchEvent takes every touch from the children, so a click can't
        // start a new animation mid-way.
        animating = true;
        if (collapsed) {
            animation = new ExpandCollapseAnimation(this, getHeight(), collapsedHeight);
        } else {
            // The expanded target keeps the non-text part and swaps the shown text height for the
            // full one: height 200, text 160 and full text 400 give 200 + 400 - 160 = 440.
            animation = new ExpandCollapseAnimation(this, getHeight(), this.getHeight() + fullTextHeight - contentView.getHeight());
        }
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Drops the text to alphaValue so applyTransformation can fade it back up to 1.
                applyAlphaAnimation(contentView, alphaValue);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the finished animation leaves the height last written into the layout
                // params as the resting size.
                ExpandableTextView.this.clearAnimation();
                animating = false;
                if (expandStateListener != null) {
                    expandStateListener.onExpandStateChanged(contentView, !collapsed);
                }
            }
        });

        // Cancels any running animation, so the new one starts from the current height.
        clearAnimation();
        startAnimation(animation);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return animating;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private int collapsedHeight;
    private int heightOffset;
    private boolean animating;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Re-measure only once after each text assignment to decide whether the toggle is needed
        if (needsMeasure && this.getVisibility() != View.GONE) {
            // Cleared at once, so later measure passes, including those from the animation's
            // requestLayout calls, take the plain branch.
            needsMeasure = false;
            // Measure the full text without the toggle first
            toggleView.setVisibility(View.GONE);
            contentView.setMaxLines(Integer.MAX_VALUE);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (contentView.getLineCount() > maxLines) {
                // Taken before maxLines is set back, while the layout still holds every line.
                fullTextHeight = getTextHeight(contentView);
                if (collapsed) {
                    contentView.setMaxLines(maxLines);
                }
                // The text is too long, so show the toggle and measure again
                toggleView.setVisibility(View.VISIBLE);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                if (collapsed) {
                    // getHeight is only valid after layout, so the gap between this view and the
                    // text (the toggle strip plus padding) is computed in a posted task.
                    contentView.post(new Runnable() {

                        @Override
                        public void run() {
                            heightOffset = getHeight() - contentView.getHeight();
                        }
                    });
                    // Collapse target for onClick; only updated when measuring in the collapsed
                    // state.
                    collapsedHeight = getMeasuredHeight();
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setOnExpandStateChangeListener(OnExpandStateChangeListener listener) {
        expandStateListener = listener;
    }

    public void setText(CharSequence text) {
        needsMeasure = true;
        contentView.setText(text);
        // Empty or null text hides the widget; while it is GONE, onMeasure skips the check and
        // needsMeasure stays set.
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setTextAndState(CharSequence text, SparseBooleanArray collapsedStatus, int position) {

        this.collapsedStatus = collapsedStatus;
        this.position = position;
        // Positions with no stored entry start collapsed.
        boolean isCollapsed = collapsedStatus.get(position, true);

        clearAnimation();
        this.collapsed = isCollapsed;
        toggleView.setText(collapsed ? R.string.expand : R.string.collapse);

        setText(text);
        // Animations leave a fixed pixel height in the layout params, so it is reset to
        // WRAP_CONTENT before the new text is measured; the view must already have layout params.
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        requestLayout();
    }

    public CharSequence getText() {
        // contentView is null until onFinishInflate finds it.
        return contentView == null ? "" : contentView.getText();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void applyAlphaAnimation(View view, float alpha) {
        // From Honeycomb the alpha is set directly; older versions use a zero-length
        // AlphaAnimation that fills after, which holds the value.
        if (isHoneycombOrLater()) {
            view.setAlpha(alpha);
        } else {
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            //Make animation instant
            alphaAnimation.setDuration(0);
            // Tell it to persist after the animation ends
            alphaAnimation.setFillAfter(true);
            view.startAnimation(alphaAnimation);
        }
    }

    private void initAttributes(AttributeSet attrs) {
        // Attributes are read by their index in the styleable array; the defaults are 8 lines, 300
        // ms and alpha 0.7.
        TypedArray types = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        maxLines = types.getInt(0, 8);
        animationDuration = types.getInt(1, 300);
        alphaValue = types.getFloat(2, 0.7f);
        types.recycle();
        this.setOrientation(VERTICAL);
        // Hidden until setText receives non-empty text.
        this.setVisibility(View.GONE);
    }

    private void initViews() {
        // Both children must exist with these ids when inflation finishes; setText, onMeasure and
        // onClick use them without null checks.
        contentView = (TextView) findViewById(R.id.expandable_text);
        contentView.setOnClickListener(this);
        toggleView = (TextView) findViewById(R.id.expand_collapse);
        toggleView.setText(collapsed ? R.string.expand : R.string.collapse);
        toggleView.setOnClickListener(this);
    }

    private static int getTextHeight(TextView textview) {
        Layout layout = textview.getLayout();
        // The top of the line after the last one is the bottom of the text, so this is the height
        // of all lines.
        int textHeight = layout.getLineTop(textview.getLineCount());
        int padding = textview.getCompoundPaddingTop() + textview.getCompoundPaddingBottom();
        return textHeight + padding;
    }

    class ExpandCollapseAnimation extends Animation {

        private final int startHeight;
        private final int endHeight;
        private final View targetView;

        public ExpandCollapseAnimation(View view, int startHeight, int endHeight) {
            this.targetView = view;
            this.startHeight = startHeight;
            this.endHeight = endHeight;
            setDuration(animationDuration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear step between the two heights: from 200 to 440 at time 0.5 gives 320.
            int viewHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
            // Capping the text to the frame height minus the toggle strip reveals or hides lines
            // as the view grows or shrinks.
            contentView.setMaxHeight(viewHeight - heightOffset);
            // At alpha 1 there is nothing to fade; otherwise 0.7 becomes 0.85 halfway and 1 at the
            // end.
            if (Float.compare(alphaValue, 1) != 0) {
                applyAlphaAnimation(contentView, alphaValue + ((1 - alphaValue) * interpolatedTime));
            }
            targetView.getLayoutParams().height = viewHeight;
            targetView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that this animation changes the view's size.
            return true;
        }
    }
}
