/*
 * Lists the mail boxes, each row with a label, an icon and an unread count. Each box's fixed name,
 * "inbox", "draft", "sendbox" or "trash", is mapped to a localized label and a drawable. The count
 * badge appears only when the unread number is positive, and row views are recycled through a
 * tagged ViewHolder.
 */
package org.alrenor.ui.school.mail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.school.mail.model.MailBoxModel;

public class MailAdapter extends BaseAdapter {

    @Override
    public Object getItem(int position) {
        return this.getMailBox(position);
    }


    private List<MailBoxModel> boxes;
    private Context context;

    public MailAdapter(Context cxt, List<MailBoxModel> data) {
        boxes = data;
        context = cxt;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, giving zero rows.
        return boxes == null ? 0 : boxes.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.mail_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        MailBoxModel mailBox = this.getMailBox(pos);
        // A count of zero or less hides the badge with INVISIBLE, which keeps its space; a count
        // of 3 shows "3".
        if (mailBox.getUnread() > 0) {
            holder.count.setText(String.valueOf(mailBox.getUnread()));
            holder.count.setVisibility(View.VISIBLE);
        } else {
            holder.count.setVisibility(View.INVISIBLE);
        }

        // The four checks are independent, so at most one matches. A name outside them sets
        // neither the text nor the icon, leaving whatever the reused view held.
        String boxName = mailBox.getName();
        if ("inbox".equals(boxName)) {
            holder.name.setText(R.string.inbox);
            holder.icon.setBackgroundResource(R.drawable.inbox);
        }
        if ("draft".equals(boxName)) {
            holder.name.setText(R.string.draftbox);
            holder.icon.setBackgroundResource(R.drawable.draftbox);
        }
        if ("sendbox".equals(boxName)) {
            holder.name.setText(R.string.sendbox);
            holder.icon.setBackgroundResource(R.drawable.sendbox);
        }
        if ("trash".equals(boxName)) {
            holder.name.setText(R.string.deletebox);
            holder.icon.setBackgroundResource(R.drawable.deletebox);
        }
        return convertView;
    }

    public MailBoxModel getMailBox(int position) {
        // Returns null only when no list was given; an out-of-range position throws from List.get.
        return boxes == null ? null : boxes.get(position);
    }


    private static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView count;
    }
}
