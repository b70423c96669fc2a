/*
 * Base for dialogs that open without a title on a transparent background, sized to a fraction of
 * the screen width. Plain show uses 90%, and nothing is shown once the owning Activity is
 * finishing.
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

import org.alrenor.R;
import org.alrenor.utils.Utils;

public class BaseDialog extends Dialog {

	protected Activity activity;
	
	public BaseDialog(Activity cxt) {
		super(cxt);
		this.activity = cxt;
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	}
	
    public void showScaled(double wScale) {  
    	if(activity == null || activity.isFinishing()){
			return ;
		}
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // On a 1080-pixel-wide screen, a wScale of 0.9 gives 972; the int cast drops any fraction.
        lp.width = (int) (Utils.getScreenWidth(activity) * wScale);
        getWindow().setAttributes(lp);
        super.show();
    }
	
	@Override
	public void show() {
		showScaled(0.9);
	}
	
}
