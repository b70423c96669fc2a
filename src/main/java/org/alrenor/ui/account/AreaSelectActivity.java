/*
 * Lists the areas parsed from the caller's JSON and returns the one tapped. The level is only
 * passed through, so a caller can use this screen for each level and tell the answers apart.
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

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.model.AreaBean;
import org.alrenor.utils.JsonTools;

/**
 * Picks one province, city or district. Takes the areas as JSON in "data", the "level" and the
 * "title"; returns RESULT_OK with the same "level" and the chosen "areaBean".
 */
public class AreaSelectActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {

	private List<AreaBean> areas;
	private int level;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_select_list);

		Intent i = getIntent();
		// -1 when the caller gives no level; it is sent back unchanged.
		level = i.getIntExtra("level", -1);
		areas = JsonTools.jsonToAreaBeanList(i.getStringExtra("data"));
		// An empty list keeps the adapter and row lookups working when parsing gives null; the
		// list is then empty.
		if (areas == null) {
			areas = new ArrayList<AreaBean>();
		}

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(i.getStringExtra("title"));
		ListView listview = (ListView) findViewById(R.id.listView);
		// Each row's text is the AreaBean's toString, placed in the R.id.name view of the item
		// layout.
		listview.setAdapter(new ArrayAdapter<AreaBean>(this, R.layout.layout_select_list_item, R.id.name, areas));
		listview.setOnItemClickListener(this);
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
		i.putExtra("level", level);
		i.putExtra("areaBean", areas.get(pos));
		setResult(RESULT_OK, i);
		finish();
	}
}
