/*
 * Shows a full-screen, transparent guide overlay built from a caller-supplied layout that holds
 * one or two messages. When the OK button is pressed, it closes and saves a global boolean
 * preference under the caller's key. Both constructors set up the window the same way: full
 * display size, pinned to the top, and no dim behind it. A touch outside also dismisses the
 * overlay, but only the button writes the flag. Callers can read that flag to avoid showing the
 * same guide again.
 */
package org.alrenor.ui.guide;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.database.BxPreferences;

public class BoXiaoTranDialog extends Dialog {


    /**
     * Fills both R.id.message and R.id.message2, so dialog_layout must contain both TextViews as
     * well as R.id.brn_ok; otherwise findViewById returns null and setText throws.
     */
    public BoXiaoTranDialog(final Activity ctx, String message1, String message2, int dialog_layout, final String keyword) {
        super(ctx, R.style.Theme_Transparent);
        setContentView(dialog_layout);
        setCanceledOnTouchOutside(true);

        TextView msg = (TextView) findViewById(R.id.message);
        TextView msg2 = (TextView) findViewById(R.id.message2);
        // 设置提示信息
        msg.setText(message1);
        msg2.setText(message2);
        // 得到window上的Attributes，设置属性，并应用
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The window takes the default display's full width and height in pixels, so the layout
        // covers the whole screen.
        Display display = ctx.getWindowManager().getDefaultDisplay();
        layoutParams.width = display.getWidth();
        layoutParams.height = display.getHeight();
        layoutParams.gravity = Gravity.TOP;
        // A dim of 0 keeps the activity behind fully visible through the transparent theme.
        layoutParams.dimAmount = 0.0f;
        getWindow().setAttributes(layoutParams);

        Button ok = (Button) findViewById(R.id.brn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                // Runs after cancel(), so the preference is written only on an explicit OK press.
                // Dismissing by touching outside leaves the key unset.
                BxPreferences.putGlobalBoolean(ctx, keyword, true);
            }
        });

    }

    /**
     * The single-message variant needs only R.id.message and R.id.brn_ok in the layout.
     */
    public BoXiaoTranDialog(final Activity ctx, String message, int dialog_layout, final String keyword) {
        super(ctx, R.style.Theme_Transparent);
        setContentView(dialog_layout);
        setCanceledOnTouchOutside(true);

        TextView msg = (TextView) findViewById(R.id.message);
        // 设置提示信息
        msg.setText(message);
        // 得到window上的Attributes，设置属性，并应用
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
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
                BxPreferences.putGlobalBoolean(ctx, keyword, true);
            }
        });

    }


}
