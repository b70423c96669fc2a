/*
 * Shows a fixed remote page in the shared link web view layout, with a progress dialog over it
 * until the page finishes loading. onCreate builds the views and shows the dialog in initViews
 * before loadPage starts the request, so the dialog is already up when the client's callbacks
 * arrive. A load error swaps the web view for the reload panel. A reload click, or a back press
 * during loading, moves between those two states, and whether the dialog is still showing is how
 * onKeyDown tells that a load is pending.
 */
package org.alrenor.ui.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.LogUtils;

public class About extends BaseActivity implements OnClickListener{	
	
	/**
	 * Tag passed to LogUtils for this screen's debug lines.
	 */
	String tag = "About";
	WebView webView = null;
	TextView titleView;	
	Button reloadButton;
	/**
	 * Panel shown in place of the web view after a load error or an aborted load, and hidden again
	 * by a reload.
	 */
	LinearLayout reloadLayout; //"断开连接控件"	
	BXProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.link_webview);
		initViews();
		loadPage();
	}
	
	
	@SuppressWarnings("deprecation")
	private void loadPage() {			
		//加载一个网页
	    webView.loadUrl("http://support.school-app.example:18082/support/about.html");
	    	    
	    // The client only cancels the dialog and switches visibility; link handling and script
	    // settings are left at the WebView defaults.
	    webView.setWebViewClient(new WebViewClient() {
	    	
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogUtils.debug(tag, "onPageFinished");
				if(progressDialog != null){
					progressDialog.cancel();
				}
			}
			
			@Override
			public void onReceivedError(WebView view,int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				LogUtils.debug(tag,"onReceivedError errorCode=" + errorCode + " description=" + description);
				// The web view is made invisible rather than removed, so a reload can show the
				// same instance again.
				webView.setVisibility(View.INVISIBLE);
				reloadLayout.setVisibility(View.VISIBLE);					
			}
		});
	}
	

	private void initViews() {
		findViewById(R.id.llo_title).setVisibility(View.VISIBLE);
		reloadLayout = (LinearLayout) findViewById(R.id.llo_reload);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.about));		
		reloadButton = (Button) findViewById(R.id.reload);	
		BxApplication app = BxApplication.getInstance();
		progressDialog = app.createProgressDialog(About.this, getString(R.string.loadingmore));
		progressDialog.show();	
		webView = (WebView) findViewById(R.id.webview_link);					
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case  R.id.goback:
				finish();
				break;
			case  R.id.reload:{
				// Shows the dialog again, clears and reloads the page, then puts the web view back
				// over the reload panel; onPageFinished cancels the dialog when the reload
				// completes.
				progressDialog.show();
				webView.clearView();
			    webView.reload();
			    webView.setVisibility(View.VISIBLE);
			    reloadLayout.setVisibility(View.INVISIBLE);
			}
		}
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The dialog is only still showing while a load has not finished, so back during
			// loading stops it and shows the reload panel; super still gets the key afterwards, so
			// the default back handling runs as well.
			if(progressDialog != null && progressDialog.isShowing()) {
				webView.stopLoading();
				webView.setVisibility(View.INVISIBLE);
				reloadLayout.setVisibility(View.VISIBLE);
			}			
		}
		return super.onKeyDown(keyCode, event);
	}
}
