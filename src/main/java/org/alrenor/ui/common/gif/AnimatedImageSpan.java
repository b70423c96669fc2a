package org.alrenor.ui.common.gif;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.style.DynamicDrawableSpan;

import java.lang.ref.WeakReference;

/**
 * A text span that shows an animated GIF face: it steps the drawable to its next frame after each
 * frame's delay and draws the current frame.
 */
public class AnimatedImageSpan extends DynamicDrawableSpan {

    private final AnimatedGifDrawable drawable;

    public AnimatedImageSpan(AnimatedGifDrawable d) {
        super();
        drawable = d;
        if (drawable.getNumberOfFrames() > 1) {
            FrameStepper.HANDLER.post(new FrameStepper(drawable));
        }
    }

    /**
     * Steps the drawable after each frame's delay for as long as a shown text still holds it. It
     * holds the drawable only weakly, so once the row or screen is closed the stepping ends and
     * the frames can be collected.
     */
    private static class FrameStepper implements Runnable {
        static final Handler HANDLER = new Handler(Looper.getMainLooper());
        private final WeakReference<AnimatedGifDrawable> ref;

        FrameStepper(AnimatedGifDrawable drawable) {
            ref = new WeakReference<AnimatedGifDrawable>(drawable);
        }

        @Override
        public void run() {
            AnimatedGifDrawable drawable = ref.get();
            if (drawable != null) {
                drawable.nextFrame();
                HANDLER.postDelayed(this, Math.max(drawable.getFrameDuration(), 20));
            }
        }
    }

    @Override
    public Drawable getDrawable() {
        return drawable.getNumberOfFrames() > 0 ? drawable.getCurrentFrame() : drawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        int transY = bottom - b.getBounds().bottom;
        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= paint.getFontMetricsInt().descent;
        }
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
