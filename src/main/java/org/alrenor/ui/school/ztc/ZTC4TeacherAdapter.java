/*
 * Binds each record in the given list to a row that shows time, reply state, subject, publisher
 * name and avatar. It keeps a reference to the activity's list, not a copy, so getCount and
 * getView see whatever the activity has added or cleared once notifyDataSetChanged is called.
 */
package org.alrenor.ui.school.ztc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.ZTCRecord;
import org.alrenor.utils.TimeUtils;

public class ZTC4TeacherAdapter extends BaseAdapter {

    private ZTC4Teacher context;
    private List<ZTCRecord> records;
    /**
     * Both labels are read once in the constructor instead of for each row.
     */
    private String toReplyText;
    private String hasReplyText;
    private ImageLoader avatarLoader;

    public ZTC4TeacherAdapter(List<ZTCRecord> records, ZTC4Teacher context) {
        this.records = records;
        this.context = context;
        this.hasReplyText = context.getString(R.string.hasReply);
        this.toReplyText = context.getString(R.string.toReply);
        this.avatarLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return records.size();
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
    public View getView(int position, View convertView, ViewGroup arg2) {
        ViewHolder holder = null;
        // A row is inflated only when no recycled view is passed in; its child views are looked up
        // once and cached in a holder stored as the tag, and later binds read it back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ztc4teacher_item, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.ztcitem_title);
            holder.publisherView = (TextView) convertView.findViewById(R.id.ztcitem_publisher);
            holder.stateView = (TextView) convertView.findViewById(R.id.ztcitem_state);
            holder.timeView = (TextView) convertView.findViewById(R.id.ztcitem_time);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ZTCRecord item = records.get(position);
        // Every field is set on every bind, so a recycled row never keeps text or colour from a
        // record it showed before.
        holder.timeView.setText(TimeUtils.formatListTime(item.publishDate));
        // A true state shows the replied label in gray with the view enabled; a false state shows
        // the to-reply label in red with the view disabled.
        holder.stateView.setText(item.state ? hasReplyText : toReplyText);
        holder.stateView.setTextColor(item.state ? context.getResources().getColor(R.color.gray2) : context.getResources().getColor(
                R.color.red2));
        holder.stateView.setEnabled(item.state);
        holder.titleView.setText(item.subject);
        holder.publisherView.setText(item.publisherName);
        avatarLoader.displayImage(item.getPublisherAvatarUrlPre(), holder.avatarView);
        return convertView;
    }

    public class ViewHolder {
        public TextView titleView, publisherView, stateView, timeView;
        public ImageView avatarView;
    }

}
