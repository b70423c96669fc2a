/*
 * Fills the single_button_dialog layout from the arguments and sets it as the dialog's content;
 * each argument overrides the layout only when it is given.
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.alrenor.R;

/**
 * One-button sibling of DoubleButtonDialog: an optional image, a message and an OK button.
 * An imgId of -1 hides the image; a null okListener makes the button just close the dialog.
 */
public class SingleButtonDialog extends BaseDialog{

	public SingleButtonDialog(Activity cxt,String msg,int imgId,View.OnClickListener okListener,String okTxt) {
		super(cxt);
		View view=LayoutInflater.from(cxt).inflate(R.layout.single_button_dialog, null);
		ImageView singledialog_img = (ImageView) view.findViewById(R.id.singledialog_img);
		// Any value other than -1 goes straight to setImageResource, so it must be a drawable id.
		if(imgId==-1){
			singledialog_img.setVisibility(View.GONE);
		}else{
			singledialog_img.setImageResource(imgId);
		}
		// An empty or null message keeps the layout's own text.
		if(!TextUtils.isEmpty(msg)){
			TextView singledialog_msg = (TextView) view.findViewById(R.id.singledialog_msg);
			singledialog_msg.setText(msg);
		}

		Button okBtn=(Button) view.findViewById(R.id.okBtn);
		if(okListener==null){
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cancel();
				}
			});
		}else{
			// A caller's listener replaces closing entirely, so it must dismiss the dialog itself
			// when needed.
			okBtn.setOnClickListener(okListener);
		}

		// An empty okTxt keeps the layout's button label.
		if(!TextUtils.isEmpty(okTxt)){
			okBtn.setText(okTxt);
		}
		setContentView(view);
	}
}
