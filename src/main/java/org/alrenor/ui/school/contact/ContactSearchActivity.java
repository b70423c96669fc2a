/*
 * Searches the local contact database as the user types and lists the matching contacts. Every
 * text change calls search, which queries on a single-thread executor and hands the results back
 * on the UI thread. A result is used only if its key still matches the box; the handler then
 * creates the adapter on first use or refreshes it. Tapping a result loads that person's full
 * teacher or student record on the same executor and opens ContactDetail with it.
 */
package org.alrenor.ui.school.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.alrenor.R;
import org.alrenor.database.ContactDBController;
import org.alrenor.model.BaseContact;
import org.alrenor.support.BaseActivity;

/**
 * 通信录查询activity
 * 
 */
public class ContactSearchActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private EditText keyWordEdit;

	/**
	 * The adapter is built on this same list object, so clearing and refilling it followed by
	 * notifyDataSetChanged updates the screen.
	 */
	private List<BaseContact> results = new ArrayList<BaseContact>();

	private ListView resultList;

	/**
	 * Null until the first non-empty search result reaches the handler.
	 */
	private ContactSearchAdapter adapter;

	private ContactDBController contactDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_search);

		keyWordEdit = (EditText) findViewById(R.id.keyWord);

		resultList = (ListView) findViewById(R.id.listView);
		resultList.setOnItemClickListener(this);

		contactDb = new ContactDBController(this);

		keyWordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Every edit, including deletions, starts a new search with the box's full current
				// text.
				search(keyWordEdit.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void onClick(View v) {
		int id = v.getId();
		// Only the cancel view is handled here; any other view is ignored.
		if (id == R.id.cancel) {
			finish();
		}

	}

	/**
	 * An empty key clears the results at once without querying. Other keys query on the
	 * single-thread executor, so queries run one at a time in the order they were submitted. A
	 * result whose key is still the box's text replaces the list on the UI thread and is sorted by
	 * BaseContact's natural order.
	 */
	private void search(final String key) {
		if (key.length() == 0) {
			results.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		runInBackground(new Runnable() {
			@Override
			public void run() {
				final List<BaseContact> tmp = contactDb.searchContacts(key);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Example: with "ab" then "abc" typed, the "ab" query finishes while the
						// box shows "abc" and its results are dropped.
						if (!key.equals(keyWordEdit.getText().toString())) {
							return;
						}
						results.clear();
						if (tmp != null) {
							results.addAll(tmp);
						}
						Collections.sort(results);
						handler.sendEmptyMessage(updateMessageWhat);
					}
				});
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Guards against taps on positions past the current results, such as after the list was
		// cleared by emptying the box.
		if (position <= results.size() - 1) {
			final BaseContact picked = results.get(position);
			runInBackground(new Runnable() {

				@Override
				public void run() {
					BaseContact contact = picked;
					// The list entry is replaced by the full record from the teacher or student
					// table, looked up by scUserId, before ContactDetail opens.
					if (contact.isTeacher()) {
						contact = contactDb.getTeacher(contact.getScUserId());
					} else {
						contact = contactDb.getStudent(contact.getScUserId());
					}
					Intent intent = new Intent(ContactSearchActivity.this,
							ContactDetail.class);
					intent.putExtra("contact", contact);
					startActivity(intent);
				}
			});
		}
	}

	private final int updateMessageWhat = 1;
	/**
	 * The first update creates the adapter on the shared results list; later updates only notify
	 * it and scroll back to the top.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case updateMessageWhat:
				if (adapter == null) {
					adapter = new ContactSearchAdapter(
							ContactSearchActivity.this, results);
					resultList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
					resultList.setSelection(0);
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * A single thread keeps searches and item lookups in submission order, one at a time.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private void runInBackground(Runnable r) {
		executor.execute(r);
	}
}
