/*
 * Shows the caller's department names as a plain list and returns the position of the tapped row.
 * The caller must start this screen for a result and map the index back onto the same list it
 * sent.
 */
package org.alrenor.ui.school.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.alrenor.R;

/**
 * Lists the department names passed in the "departments" extra and returns the tapped one's index
 * as "pos" with RESULT_OK, so the contact tab can jump to that department. Back returns no
 * result.
 */
public class ChangeChoosedDepartment extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_select_list);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.pleaseChoose);
		ArrayList<String> departments = getIntent().getStringArrayListExtra("departments");
		// A missing extra becomes an empty list, so the adapter never gets a null source and the
		// screen simply opens blank.
		if (departments == null) {
			departments = new ArrayList<String>();
		}
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_select_list_item,
				R.id.name, departments));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			// Finishing without setResult leaves the result as RESULT_CANCELED, so the caller sees
			// that no department was chosen.
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent();
		// The adapter shows the extra's list unchanged, so the row position is also the index into
		// that list. For example, tapping the third row returns 2.
		intent.putExtra("pos", pos);
		setResult(RESULT_OK, intent);
		finish();
	}
}
