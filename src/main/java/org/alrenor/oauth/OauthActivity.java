/*
 * Reuses the whole Login screen and changes only what a successful login does: set RESULT_OK, then
 * close.
 */
package org.alrenor.oauth;

import org.alrenor.ui.account.Login;

/**
 * The login screen started by another app to sign in: once the log in succeeds, LoginTask calls
 * onLoginSuccess, which answers the caller with RESULT_OK.
 */
public class OauthActivity extends Login {

	public void onLoginSuccess() {
		setResult(RESULT_OK);
		finish();
	}
}
