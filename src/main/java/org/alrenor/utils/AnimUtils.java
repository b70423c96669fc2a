/*
 * Builds view animations from the application context. There are two slide animations loaded from
 * anim resources with their duration forced to 400 ms, and a vertical translate over a given pixel
 * height that lasts 200 ms.
 */
package org.alrenor.utils;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import org.alrenor.BxApplication;
import org.alrenor.R;

public class AnimUtils {

    public static Animation slideRightIn(){
        Animation ani = AnimationUtils.loadAnimation(BxApplication.getInstance().getApplicationContext(),
                R.anim.slide_right_in);
        ani.setDuration(400);
        return ani;
    }

    public static Animation slideRightOut(){
        Animation ani = AnimationUtils.loadAnimation(BxApplication.getInstance().getApplicationContext(),
                R.anim.slide_right_out);
        ani.setDuration(400);
        return ani;
    }

    /**
     * A positive height moves the view down and a negative one moves it up. fillAfter keeps its
     * default, so the view jumps back to its start when the animation ends.
     */
    public static Animation createTranslateAnimation(int height){
        /*
        * fromXDelta 这个参数表示动画开始的点离当前View X坐标上的差值；
        * toXDelta， 这个参数表示动画结束的点离当前View X坐标上的差值；
        * fromYDelta， 这个参数表示动画开始的点离当前View Y坐标上的差值；
        * toYDelta 这个参数表示动画结束的点离当前View Y坐标上的差值；
        * */
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, height);
        animation.setDuration(200);
        return animation;
    }
}
