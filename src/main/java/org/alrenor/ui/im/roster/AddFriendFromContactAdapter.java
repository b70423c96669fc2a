/*
 * Binds phone contacts to list rows that show the display name and one of two action buttons,
 * picked by each contact's state, and reuses rows through a ViewHolder kept in the view tag.
 */
package org.alrenor.ui.im.roster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;

public class AddFriendFromContactAdapter extends BaseAdapter {
	
	private List<MyContact> contacts;
	private Context context;
	
	public AddFriendFromContactAdapter(List<MyContact> data , Context cxt) {
		contacts = data;
		context = cxt;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return contacts != null ? contacts.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.addfriend_fromcontact_item, null);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.btn1 = (TextView)convertView.findViewById(R.id.btn1);
			holder.btn2 = (TextView)convertView.findViewById(R.id.btn2);
			holder.btn1Icon = (ImageView)convertView.findViewById(R.id.btn1_icon);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		MyContact bean = contacts.get(position);
		holder.name.setText(bean.getDisplayName());
		// UNREGISTED shows btn2 alone and STRANGER shows btn1 with its icon; any other state
		// leaves the buttons as a recycled row last set them.
		if(bean.getState().equals(MyContact.State.UNREGISTED)) {
			holder.btn2.setVisibility(View.VISIBLE);
			holder.btn1.setVisibility(View.GONE);
			holder.btn1Icon.setVisibility(View.GONE);
		}else if(bean.getState().equals(MyContact.State.STRANGER)) {
			holder.btn1.setVisibility(View.VISIBLE);
			holder.btn2.setVisibility(View.GONE);
			holder.btn1Icon.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	/**
	 * Holds the row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView name;
		TextView btn1;
		TextView btn2;
		ImageView btn1Icon;
	}

}
