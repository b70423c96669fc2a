/*
 * Base for mail screens, holding shared request and result codes for activity results.
 */
package org.alrenor.ui.school.mail;

import android.widget.Button;

import org.alrenor.support.BaseActivity;

public class MailBaseActivity extends BaseActivity {
	public Button leftButton, rightButton;
	public final int resultCode = 15;
	public final int requestCode = 1;
}
