/*
 * Shows a fixed full-screen transparent guide overlay, dialog_tran. Its OK button closes it and
 * sets the global flag "course_guide_show" to true.
 */
package org.alrenor.ui.guide;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.alrenor.R;
import org.alrenor.database.BxPreferences;

public class TranDialog extends Dialog {

    /**
     * This preference key is set only here; reading it to decide whether to show the guide happens
     * elsewhere.
     */
    private final String guideKey = "course_guide_show";

    public TranDialog(final Activity ctx) {
        super(ctx, R.style.Theme_Transparent);
        setContentView(R.layout.dialog_tran);
        setCanceledOnTouchOutside(true);
        // 得到window上的Attributes，设置属性，并应用
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        // The window is sized to the whole default display and pinned to the top, with no dimming.
        Display display = ctx.getWindowManager().getDefaultDisplay();
        layoutParams.width = display.getWidth();
        layoutParams.height = display.getHeight();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.dimAmount = 0.0f;
        getWindow().setAttributes(layoutParams);

        Button ok = (Button) findViewById(R.id.brn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();

                // The flag is written only by the button; an outside-touch dismissal does not
                // record it.
                BxPreferences.putGlobalBoolean(ctx, guideKey, true);
            }
        });
    }

}
