/*
 * A full-screen-width action sheet at the bottom of the screen, with tip-off and delete buttons
 * the caller can hide one by one, plus a cancel button. The tip-off and delete buttons call the
 * caller's listeners directly and do not close the sheet themselves. The cancel button, a back
 * press or an outside touch closes it.
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import org.alrenor.R;
import org.alrenor.utils.Utils;

public class CommentDialog extends Dialog implements View.OnClickListener{
	private Activity activity;
	
	public CommentDialog(Activity context,View.OnClickListener onTipOffClickListener,View.OnClickListener onDeleteClickListener,boolean isTipOffVisible,boolean isDeleteVisible) {
		super(context);
		this.activity=context;
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		getWindow().setGravity(Gravity.BOTTOM);
		// The view is inflated with no parent, so the attachToRoot flag has no effect.
		View view=LayoutInflater.from(context).inflate(R.layout.popup_comment_dialog,null,true);
		Button tipOff = (Button) view.findViewById(R.id.tip_off);
		Button delete = (Button) view.findViewById(R.id.delete);
		Button cancel = (Button) view.findViewById(R.id.cancel_btn);
		if(isDeleteVisible)
		{
			delete.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE rather than INVISIBLE, so a hidden button gives up its space in the sheet.
			delete.setVisibility(View.GONE);
		}
		if(isTipOffVisible)
		{
			tipOff.setVisibility(View.VISIBLE);
		}
		else
		{
			tipOff.setVisibility(View.GONE);
		}
		tipOff.setOnClickListener(onTipOffClickListener);
		delete.setOnClickListener(onDeleteClickListener);
		cancel.setOnClickListener(this);
		setContentView(view);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Set after setContentView so the sheet spans the whole display, for example 1080 pixels
        // on a 1080-pixel-wide screen.
        lp.width = Utils.getScreenWidth(context);
        getWindow().setAttributes(lp);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

	}

	@Override
	public void onClick(View v) {
		// Only the cancel button is wired here; it cancels the dialog first, which also runs any
		// cancel listener.
		this.cancel();
		switch(v.getId()){
		case R.id.cancel_btn:
			this.dismiss();
			break;
		}
	}
}
