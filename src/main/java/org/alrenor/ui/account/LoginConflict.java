/*
 * Forces the user out after a sign-on conflict: it shows the "warn_info" Intent text or a default
 * warning and clears the stored account info, password and "login" flag. Whichever way the screen
 * is destroyed, onDestroy starts Login and then finishes every activity through AppManager, so the
 * user always ends on a fresh login screen.
 */
package org.alrenor.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.alrenor.AppManager;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.support.BaseActivity;

public class LoginConflict extends BaseActivity {
    TextView warnInfoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sso);
        warnInfoView = (TextView) findViewById(R.id.warn_info);
        Intent intent = this.getIntent();
        // An empty or missing "warn_info" falls back to the ssoWarn string resource.
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("warn_info"))) {

            warnInfoView.setText(intent.getStringExtra("warn_info"));

        } else {
            warnInfoView.setText(getString(R.string.ssoWarn));
        }
        BxPreferences.putGlobalString(this,"myAccNoInfo","");
    	BxPreferences.putGlobalString(this,"userPwd","");
		BxPreferences.putGlobalBoolean(this,"login",false);
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login:
                // Only finishes; the redirect to Login happens in onDestroy, which also covers
                // leaving by the back key.
                finish();
                break;

        }
    }

    private void goToLogin() {
        startActivity(new Intent(this, Login.class));
        // Login is started before the stack is cleared.
        AppManager.getInstance().finishAllActivities((Context) this);
    }

    @Override
    protected void onDestroy() {
        goToLogin();
        super.onDestroy();
    }
}
