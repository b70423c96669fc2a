/*
 * A confirm dialog with a message and ok and cancel buttons, shown through BaseDialog at 90% of
 * the screen width.
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.alrenor.R;

public class DefaultDialog extends BaseDialog{


	
	public DefaultDialog(Activity cxt,String msg,View.OnClickListener okListener,View.OnClickListener cancelListener) {
		super(cxt);
		View view=LayoutInflater.from(cxt).inflate(R.layout.default_dialog, null);
		
		// A null or empty message leaves the layout's own text in place.
		if(!TextUtils.isEmpty(msg)){
			TextView singledialog_msg = (TextView) view.findViewById(R.id.msg);
			singledialog_msg.setText(msg);

		}
		
		Button cancelBtn=(Button) view.findViewById(R.id.cancelBtn);
		// With no cancel listener, the cancel button just cancels the dialog. A listener that is
		// passed in replaces that default, so it must close the dialog itself if it should.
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
		// The ok listener is set as given, so the dialog stays open unless that listener closes
		// it.
		okBtn.setOnClickListener(okListener);
	    setContentView(view);
	}
}
