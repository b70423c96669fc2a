/*
 * List adapter that shows each BaseContact as one row with its name, backed by the list given to
 * the constructor. getContacts returns that same list, and click handlers index it by position,
 * because getItem returns null and getItemId returns 0.
 */
package org.alrenor.ui.school.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.BaseContact;

public class UsualAdapter extends BaseAdapter {

    private List<BaseContact> contacts;
    private Context context;

    public UsualAdapter(Context context,
            List<BaseContact> contacts) {
        this.contacts = contacts;
        this.context = context;
    }

    public List<BaseContact> getContacts() {
        return contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView,
            ViewGroup parent) {

        ViewHolder holder;
        // A new row inflates the layout and stores its holder in the view's tag. A recycled row
        // reuses its holder's TextView, and only the name text is set again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.usualcontact_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.textView1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BaseContact bc = contacts.get(position);
        holder.nameView.setText(bc.getName());
        return convertView;
    }

    static class ViewHolder {
        TextView nameView;
    }

}
