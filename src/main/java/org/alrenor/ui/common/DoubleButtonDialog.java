/*
 * A BaseDialog confirm box with an image, a message, and ok and cancel buttons. The caller chooses
 * the ok label and the listeners, and the box is shown at 90% of the screen width.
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

public class DoubleButtonDialog extends BaseDialog{
	
	public DoubleButtonDialog(Activity cxt,String msg,int imgId,View.OnClickListener okListener,View.OnClickListener cancelListener,String okTxt) {
		super(cxt);
		View view=LayoutInflater.from(cxt).inflate(R.layout.doublebtn_dialog, null);
		ImageView singledialog_img = (ImageView) view.findViewById(R.id.singledialog_img);
		// Applied on every call, so imgId must name a valid drawable resource.
		singledialog_img.setImageResource(imgId);
		if(!TextUtils.isEmpty(msg)){
			TextView singledialog_msg = (TextView) view.findViewById(R.id.singledialog_msg);
			singledialog_msg.setText(msg);

		}
		
		Button cancelBtn=(Button) view.findViewById(R.id.cancelBtn);
		// A null cancel listener gets a default that cancels the dialog. A listener that is passed
		// in replaces it and must close the dialog itself.
		if(cancelListener==null){
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cancel();
					
				}
			});
		}else{
			cancelBtn.setOnClickListener(cancelListener);
		
		}
		
		Button okBtn=(Button) view.findViewById(R.id.okBtn);
		
		okBtn.setOnClickListener(okListener);
		
		// A null or empty okTxt keeps the layout's label.
		if(!TextUtils.isEmpty(okTxt)){
			okBtn.setText(okTxt);
		}
	    setContentView(view);
	}
}
