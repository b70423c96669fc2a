/*
 * Binds mail summaries to rows for the Inbox activity, which it also reads while binding. In edit
 * mode a row shows a checkbox; clicking it flips the check flag on the Inbox's mailList entry at
 * the same position and has the Inbox refresh its select-all state. The Inbox's box name decides
 * whether the unread marker is updated and whether the name column shows recipients or the sender.
 * Rows are recycled through a ViewHolder stored as each view's tag.
 */
package org.alrenor.ui.school.mail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.school.mail.Inbox;
import org.alrenor.ui.school.mail.model.InboxModel;
import org.alrenor.utils.TimeUtils;

public class InboxAdapter extends BaseAdapter {

    @Override
    public Object getItem(int position) {
        return this.getInboxModel(position);
    }

    private List<InboxModel> models;
    /**
     * The hosting activity supplies the inflater context, and its mailList, boxName and
     * refreshSelectAllState are used during binding.
     */
    private Inbox inbox;

    public InboxAdapter(Inbox cxt, ArrayList<InboxModel> data) {
        models = data;
        inbox = cxt;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, giving zero rows.
        return models == null ? 0 : models.size();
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
            convertView = LayoutInflater.from(inbox).inflate(R.layout.mail_inbox_item, null);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.unreadIcon = (ImageView) convertView.findViewById(R.id.icon_unread);
            holder.sender = (TextView) convertView.findViewById(R.id.sender);
            holder.attachIcon = (ImageView) convertView.findViewById(R.id.attach);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.checkItem = convertView.findViewById(R.id.check_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        InboxModel model = this.getInboxModel(pos);
        holder.time.setText(TimeUtils.formatDateMinute(model.getSendTime()));
        holder.title.setText(model.getTitle());
        holder.content.setText(model.getContent());
        // The checkbox's checked state is set on both branches because a recycled row may arrive
        // in the other state.
        if (model.isEdit()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (model.isCheck()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // This reads and writes the Inbox's mailList, not this adapter's list, so the
                    // shown model changes only when both lists hold the same objects.
                    boolean isCheck = inbox.mailList.get(pos).isCheck();
                    inbox.mailList.get(pos).setCheck(!isCheck);
                    inbox.refreshSelectAllState();
                }
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
        }
        // Draft rows leave the unread marker as it is. Other boxes hide it for read mail, and
        // INVISIBLE keeps its space so the row layout does not shift.
        if (!"draft".equals(inbox.boxName)) {
            if (model.isReaded()) {
                holder.unreadIcon.setVisibility(View.INVISIBLE);

            } else {
                holder.unreadIcon.setVisibility(View.VISIBLE);
            }
        }
        // The sent box shows the recipients' names, and every other box shows the sender.
        String theSenderOrReceiver = "";
        //发件箱
        if ("sendbox".equals(inbox.boxName)) {
            theSenderOrReceiver = model.getMailToNames();
            //收件箱
        } else {
            theSenderOrReceiver = model.getSender();
        }
        holder.sender.setText(theSenderOrReceiver);
        if (model.isHasAttach()) {
            holder.attachIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without
            // attachments line up.
            holder.attachIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public InboxModel getInboxModel(int position) {
        return models == null ? null : models.get(position);
    }

    private static class ViewHolder {
        public CheckBox checkBox;
        public ImageView unreadIcon;
        public TextView sender;
        public ImageView attachIcon;
        public TextView time;
        public TextView title;
        public TextView content;
        public View checkItem;
    }
}
