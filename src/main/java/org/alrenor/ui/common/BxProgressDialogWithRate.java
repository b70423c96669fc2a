/*
 * A determinate progress dialog that shows its value as percentage text next to a bar fixed to the
 * range 0 to 100, and cannot be closed by touching outside it.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.alrenor.R;

public class BxProgressDialogWithRate extends BXProgressDialog {

	private TextView rateText;
	
	public BxProgressDialogWithRate(Context context) {
		// The one-argument parent constructor inflates nothing, so this class sets context and
		// builds its own view; the context also makes the inherited show and dismiss checks pass.
		super(context);
		this.context = context;
		RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.bx_progressdialog_withrate, null);
		// Bar and label are found by position: the bar must be the first child and the text the
		// second child of the root RelativeLayout.
		progressBar = (ProgressBar) view.getChildAt(0);
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);
		
		rateText = (TextView) view.getChildAt(1);
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		
		setContentView(view);
		
		setCanceledOnTouchOutside(false);
	}
	
	@Override
	public void setProgress(int progress) {
		super.setProgress(progress);
		// The value is shown as given, so 42 gives "42%". The bar's maximum is 100, so the text
		// and the bar agree only for 0 to 100.
		rateText.setText(progress+"%");
	}

}
