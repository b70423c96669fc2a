/*
 * Feeds the room member grid from a list whose first entry is the owner. For an owner it reports
 * two slots beyond the members, drawn as add and remove tiles, or as invisible cells in delete
 * mode, where every member but the first shows a delete icon. Non-owners see the members only.
 * getItem and getItemId carry nothing, so click handlers index their own copy of the list by
 * position.
 */
package org.alrenor.ui.qz;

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

public class QZMucMemberAdapter extends BaseAdapter {
    private List<IMFriendBean> members;
    private Context context;
    private ImageLoader imageLoader;
    private boolean isOwner;
    /**
     * Size cached by getCount and read by getView, which relies on getCount having run first.
     */
    private int memberCount;
    /**
     * Delete mode shows delete icons on members after the first and hides the two trailing tiles.
     */
    private boolean canDelete;

    public QZMucMemberAdapter(List<IMFriendBean> data, Context cxt, boolean isOwner, boolean canDelete) {
        members = data;
        context = cxt;
        this.isOwner = isOwner;
        this.canDelete = canDelete;
        imageLoader = ImageLoader.getInstance();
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
    public int getCount() {
        if (members == null || members.isEmpty())
            return 0;
        memberCount = members.size();
        if (!isOwner)
            return members.size();
        return members.size() + 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null)//为每一个条目设置布局
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.muc_member_item, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_ic);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(viewHolder);
        } else {
            // A recycled cell may come from any slot, so the owner branches below set all three
            // visibilities again.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Position 0 is the owner entry and never shows a delete icon.
        if (position == 0) {
            IMFriendBean bean = members.get(position);
            imageLoader.displayImage(bean.getAvatarUrlPre(), viewHolder.avatar);
            viewHolder.nameView.setText(bean.getName());
            viewHolder.avatar.setVisibility(View.VISIBLE);
            viewHolder.deleteIcon.setVisibility(View.GONE);
            viewHolder.nameView.setVisibility(View.VISIBLE);
        } else {
            if (isOwner) {
                if (canDelete) {
                    if (position < memberCount) {
                        IMFriendBean bean = members.get(position);
                        imageLoader.displayImage(bean.getAvatarUrlPre(), viewHolder.avatar);
                        viewHolder.nameView.setText(bean.getName());
                        viewHolder.avatar.setVisibility(View.VISIBLE);
                        viewHolder.deleteIcon.setVisibility(View.VISIBLE);
                        viewHolder.nameView.setVisibility(View.VISIBLE);
                    } else {
                        // The two trailing slots stay clickable while invisible; the activity uses
                        // a tap on them to leave delete mode.
                        if (position >= memberCount) {
                            viewHolder.avatar.setVisibility(View.INVISIBLE);
                            viewHolder.deleteIcon.setVisibility(View.INVISIBLE);
                            viewHolder.nameView.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    if (position < memberCount) {
                        IMFriendBean bean = members.get(position);
                        imageLoader.displayImage(bean.getAvatarUrlPre(), viewHolder.avatar);
                        viewHolder.nameView.setText(bean.getName());
                        viewHolder.avatar.setVisibility(View.VISIBLE);
                        viewHolder.deleteIcon.setVisibility(View.INVISIBLE);
                        viewHolder.nameView.setVisibility(View.VISIBLE);
                    } else {
                        // The add tile sits at memberCount and the remove tile at memberCount+1,
                        // so with 3 members at positions 3 and 4.
                        if (position == memberCount) {
                            viewHolder.avatar.setVisibility(View.VISIBLE);
                            viewHolder.avatar.setImageResource(R.drawable.muc_member_add_bg);
                            viewHolder.deleteIcon.setVisibility(View.INVISIBLE);
                            viewHolder.nameView.setVisibility(View.INVISIBLE);
                        } else if (position == memberCount + 1) {
                            viewHolder.avatar.setVisibility(View.VISIBLE);
                            viewHolder.avatar.setImageResource(R.drawable.muc_member_remove_bg);
                            viewHolder.deleteIcon.setVisibility(View.INVISIBLE);
                            viewHolder.nameView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                if (position < memberCount) {
                    IMFriendBean bean = members.get(position);
                    imageLoader.displayImage(bean.getAvatarUrlPre(), viewHolder.avatar);
                    viewHolder.nameView.setText(bean.getName());
                    viewHolder.nameView.setVisibility(View.VISIBLE);
                    viewHolder.deleteIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
        return convertView;
    }

    /**
     * Keeps a cell's views on its tag so recycled cells skip findViewById.
     */
    private static class ViewHolder {
        ImageView avatar;
        ImageView deleteIcon;
        TextView nameView;
    }
}
