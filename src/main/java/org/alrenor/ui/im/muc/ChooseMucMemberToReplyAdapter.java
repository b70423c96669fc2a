/*
 * Renders group members as avatar and name rows for the member picker list. The adapter keeps the
 * list it is given by reference, so row positions are indexes into the caller's list. getView
 * inflates a row only when no recycled view is offered, caches the row's child views in a
 * ViewHolder tag, and reuses them afterwards.
 */
package org.alrenor.ui.im.muc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.im.model.IMFriendBean;

public class ChooseMucMemberToReplyAdapter extends BaseAdapter {
    private List<IMFriendBean> members;
    private Context context;
    private ImageLoader imageLoader;

    public ChooseMucMemberToReplyAdapter(List<IMFriendBean> data, Context cxt) {
        members = data;
        context = cxt;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        // A null list is shown as zero rows.
        return members != null ? members.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId carry no data; the picker's click handler reads the caller's list
        // by position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only new rows are inflated and tagged. A recycled view already carries its ViewHolder,
        // which saves repeated findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.choose_muc_member_to_reply_item, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        IMFriendBean bean = members.get(position);
        // The image loader fills the reused ImageView asynchronously from the avatar URL.
        imageLoader.displayImage(bean.getAvatarUrlPre(), holder.avatar);
        holder.name.setText(bean.getName());

        return convertView;
    }

    /**
     * Per-row cache of child views, stored as the row view's tag.
     */
    class ViewHolder {
        ImageView avatar;
        TextView name;
    }
}
