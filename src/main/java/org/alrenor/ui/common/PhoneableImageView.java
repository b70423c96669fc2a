/*
 * Image view that shows a phone icon, with a separate pressed image, and passes clicks to the
 * given listener.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import org.alrenor.R;
import org.alrenor.utils.ImageUtils;

public class PhoneableImageView extends ImageView {
    public PhoneableImageView(Context cxt, String phone, View.OnClickListener listener) {
        super(cxt);
        // Built as a state list so the pressed image shows while it is touched.
        StateListDrawable bg = ImageUtils.createStateDrawable(this.getResources(), R.drawable.phone_normal, R.drawable.phone_pressed);
        setImageDrawable(bg);
        setOnClickListener(listener);
    }
}
