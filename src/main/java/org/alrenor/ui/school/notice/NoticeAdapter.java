/*
 * Binds a list of notices to list rows for the school notice screen. Each row shows the title, a
 * relative release time, an attachment icon and a read or unread flag icon. The adapter keeps the
 * caller's list reference rather than a copy, so the owner's additions and clears appear after
 * notifyDataSetChanged. Row views are reused through a ViewHolder stored in the view's tag.
 */
package org.alrenor.ui.school.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.NoticeBean;
import org.alrenor.utils.TimeUtils;

public class NoticeAdapter extends BaseAdapter {

    /**
     * This is the owner's live list; getCount and getView read it on every layout pass.
     */
    private List<NoticeBean> notices;

    private Context context;

    @Override
    public Object getItem(int position) {
        return null;
    }

    public NoticeAdapter(List<NoticeBean> data, Context cxt) {
        this.notices = data;
        this.context = cxt;
    }

    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflating with a null parent means the layout's own root layout parameters are not
            // applied from a parent.
            view = LayoutInflater.from(context).inflate(R.layout.qz_notice_item, null);
            holder.title = (TextView) view.findViewById(R.id.tv_title);
            holder.time = (TextView) view.findViewById(R.id.tv_time);
            holder.attachIcon = (ImageView) view.findViewById(R.id.img_attach);
            holder.flagIcon = (ImageView) view.findViewById(R.id.img_flag);
            view.setTag(holder);
        } else {
            // A recycled view already carries its holder, so findViewById runs only once per
            // inflated row.
            holder = (ViewHolder) view.getTag();
        }
        NoticeBean bean = notices.get(pos);
        holder.title.setText(bean.title);
        holder.time.setText(TimeUtils.formatRelativeTime(bean.releaseDate));
        // accessoriesList is JSON array text, and the empty array "[]" is exactly 2 characters, so
        // only a longer string shows the paperclip icon.
        if (bean.accessoriesList.length() > 2) {
            holder.attachIcon.setVisibility(View.VISIBLE);
        } else {
            holder.attachIcon.setVisibility(View.GONE);
        }
        // The flag icon is reset on both branches, so a recycled row never keeps a stale read
        // state.
        if (bean.viewFlag) {
            holder.flagIcon.setImageResource(R.drawable.icon_notice_school_read);
        } else {
            holder.flagIcon.setImageResource(R.drawable.icon_notice_school);
        }
        return view;
    }

    class ViewHolder {
        public TextView title;
        public TextView time;
        public ImageView attachIcon;
        public ImageView flagIcon;
    }
}
