/*
 * Shows a single-choice list built from the "datas" string array in the starting Intent. A "flag"
 * of 3 shows the role-choosing title; any other value shows a generic prompt. Tapping a row
 * returns result code 15 carrying the tapped position, the same flag and the array, then closes.
 */
package org.alrenor.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.alrenor.R;

public class SelectItem extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	String[] datas;
	int flag = -1;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.layout_select_list);
		 
		 initViews();
	 }

	private void initViews() {
		TextView title = (TextView)findViewById(R.id.title);
		ListView listview = (ListView)findViewById(R.id.listView);
		
		Intent i = getIntent();
		// "datas" must be present; ArrayAdapter builds its list from this array.
		datas = i.getStringArrayExtra("datas");
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.layout_select_list_item,R.id.name,datas);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		
		// A missing flag defaults to -1 and gets the generic title.
		flag = i.getIntExtra("flag", -1);
		switch (flag) {
		case 3:
			title.setText(R.string.tip_chooseRole_2);
			break;
		default:
			title.setText(R.string.pleaseChoose);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent i = new Intent();
		i.putExtra("pos", pos);
		i.putExtra("flag", flag);
		i.putExtra("datas", datas);
		// Result code 15 is used rather than RESULT_OK, so callers must compare against 15.
		setResult(15, i);
		finish();
	}
}
