/*
 * Shows the device's phone contacts as candidates for friend requests. onCreate reads every
 * phone-number row from the contacts provider into MyContact objects marked STRANGER, removes the
 * excluded entries and binds the rest to AddFriendFromContactAdapter.
 */
package org.alrenor.ui.im.roster;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;

public class AddFriendFromContacts extends BaseActivity implements AdapterView.OnItemClickListener{
	
	private List<MyContact> contacts;
	private ListView listView;
	private AddFriendFromContactAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addfriend_from_contact);
		TextView title = (TextView)findViewById(R.id.left_title);
		title.setText(getString(R.string.addFriendFromContact));
		listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		loadContacts();
	}

	public void onClick(View v) {
		if(v.getId() == R.id.goback) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, final View view, final int arg2,
			long arg3) {
	}
	
	private void loadContacts() {
		contacts = readPhoneContacts();
		// removeAll matches entries with MyContact.equals.
		contacts.removeAll(getExcludedContacts());
		adapter = new AddFriendFromContactAdapter(contacts, this);
		listView.setAdapter(adapter);
	}
	
	private List<MyContact> readPhoneContacts() {
		List<MyContact> result = new ArrayList<MyContact>();
		ContentResolver cr = getContentResolver();
		// The Phone table has one row per number, so a contact with two numbers becomes two
		// entries; in this table data1 holds the number.
		Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"data1", "display_name"}, null, null, null);
		// A null cursor leaves the list empty instead of failing.
		if(c != null) {
			while(c.moveToNext()) {
				MyContact contact = new MyContact();
				contact.setNumber(c.getString(c.getColumnIndex("data1")));
				contact.setDisplayName(c.getString(c.getColumnIndex("display_name")));
				contact.setState(MyContact.State.STRANGER);
				result.add(contact);
			}
			c.close();
		}
		return result;
	}
	
	private List<MyContact> getExcludedContacts() {
		List<MyContact> result = new ArrayList<MyContact>();
		// Returns a new empty list, so loadContacts removes nothing.
		return result;
	}
	

}
