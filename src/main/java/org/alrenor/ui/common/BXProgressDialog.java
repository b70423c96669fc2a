/*
 * A titleless progress dialog on a transparent background, built from one of two layouts. One is a
 * message-only layout; the other holds a horizontal bar whose maximum is fixed at construction and
 * is advanced with setProgress. The callback constructor reuses the message layout and registers
 * this class as its own cancel listener, so the caller hears when the user backs out. show and
 * dismiss do nothing when the stored context is null or its Activity is finishing, so that context
 * must be an Activity.
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.alrenor.R;

/**
 * 自定义进度对话框
 */
public class BXProgressDialog extends Dialog implements DialogInterface.OnCancelListener{
	
	private TextView messageView;
	protected ProgressBar progressBar;
	
	Context context;
	
	String tag = "BXProgressDialog";

	/**
	 * Leaves context null and inflates nothing, so show and dismiss return at once unless a
	 * subclass sets context and its own content, as BxProgressDialogWithRate does.
	 */
	public BXProgressDialog(Context context) {
		super(context);
	}
	
	public BXProgressDialog(Context context,  String msgTxt) {
		super(context);
		this.context = context;
		View v = LayoutInflater.from(context).inflate(R.layout.bx_progress_dialog, null);
		// Without a message, the layout's own text stays and messageView stays null.
		if(!TextUtils.isEmpty(msgTxt)){
			messageView = (TextView) v.findViewById(R.id.msg);
			messageView.setText(msgTxt);
		}
		
		// requestFeature has to run before setContentView, or the framework rejects it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		
		setContentView(v);
	}
	
	public BXProgressDialog(Context context,  String msgTxt, int maxValue) {
		super(context);
		this.context = context;
		LinearLayout v = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.bx_progress_dialog_horizontal, null);
		// The bar is found by position, so it must stay the second child of the horizontal
		// layout's root LinearLayout.
		progressBar = (ProgressBar) v.getChildAt(1);
		progressBar.setMax(maxValue);
		
		if(!TextUtils.isEmpty(msgTxt)){
			messageView = (TextView) v.findViewById(R.id.msg);
			messageView.setText(msgTxt);
		}
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		
		setContentView(v);
	}
	
	public BXProgressDialog(Context context, String msgTxt, BXPDCancelCallBack callback){
		this(context, msgTxt);
		this.cancelCallback = callback;
		setOnCancelListener(this);
	}
	
	public interface BXPDCancelCallBack
	{
		void onCancelled();
	}
	
	public void setProgress(int progress){
		progressBar.setProgress(progress);
	}
	
	public void setMessage(String msg){
		messageView.setText(msg);
	}
	
	private BXPDCancelCallBack cancelCallback;

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.cancel();
		// The caller's callback runs only when one was given to the callback constructor.
		if(cancelCallback != null)
			cancelCallback.onCancelled();
	}
	
	@Override
    public void dismiss() {
		if(context == null || ((Activity)context).isFinishing()){
			return ;
		}
        super.dismiss();
    }

    @Override
    public void show() {
    	if(context == null || ((Activity)context).isFinishing()){
			return ;
		}
        super.show();
    }
}
