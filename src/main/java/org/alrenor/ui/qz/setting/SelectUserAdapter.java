/*
 * Feeds a ListView one text row per UserData, showing its label. The list belongs to the screen,
 * and the adapter only reads it. Rows are reused through a ViewHolder kept in the view's tag.
 */
package org.alrenor.ui.qz.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.UserData;

/**
 * Rows of the organizations a user can be picked from, each showing its path label. It shares the
 * screen's list, so changes show after notifyDataSetChanged.
 */
public class SelectUserAdapter extends BaseAdapter {

    private Context context;
    private List<UserData> users;

    public SelectUserAdapter(Context context, List<UserData> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        // A null list gives no rows.
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only when there is no list at all; a bad position on a real list still
        // throws.
        return users == null ? null : users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // A row is inflated only when the ListView has none to reuse; the holder saves a
            // findViewById on each later bind.
            convertView = LayoutInflater.from(context).inflate(R.layout.select_user_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only the label is shown; nothing else in UserData appears in the row.
        holder.name.setText(users.get(position).label);
        return convertView;
    }

    private class ViewHolder {
        private TextView name;
    }
}
