/*
 * Shows one system message passed as a serialized SysMsgBean in the "bean" extra: its text and its
 * creation time formatted to the minute. Without the extra the activity finishes before any view
 * is filled.
 */
package org.alrenor.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.model.SysMsgBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.utils.TimeUtils;

public class SysMsgDetail extends BaseActivity implements OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_msg_detail);
		initViews();	
	}
	
	private void initViews() {
		Intent intent = getIntent();
		SysMsgBean bean = (SysMsgBean) intent.getSerializableExtra("bean");
		// finish only schedules closing, so the else branch is needed to keep null from reaching
		// the views.
		if(bean == null){
			finish();
		}
		else {
			TextView title = (TextView) findViewById(R.id.title);
			TextView info = (TextView) findViewById(R.id.tv_info);
			TextView crtTime = (TextView)findViewById(R.id.crtTime);
			info.setText(bean.getMsg());
			title.setText(R.string.sysMsgDetil);
			// TimeUtils.formatDateMinute turns the bean's crtTime into a date shown to the minute.
			crtTime.setText(TimeUtils.formatDateMinute(bean.getCrtTime()));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		
		default:
			break;
		}
	}
}
