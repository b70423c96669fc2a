/*
 * Renders the activity's list of role headers and members as two row types and opens the member
 * picker from a header. It reads the activity's own listItems, so it shows whatever the activity
 * last put there once notifyDataSetChanged is called. getItemViewType tells headers (0) from
 * members (1), getView inflates or recycles a row of that type, and bindView fills it. Check mode
 * is a flag set by the activity and applied to member rows on the next redraw.
 */
package org.alrenor.ui.qz.setting;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.model.SpaceMember;
import org.alrenor.model.SpaceMemberHeader;

public class SpaceMemberAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and, when the add link is tapped, to read the activity's clazz and
     * memberIds.
     */
    private SpaceMemberActivity activity;
    /**
     * The activity's listItems instance, never copied here.
     */
    private List<Object> datas;
    /**
     * Whether member rows show their checkbox; a change takes effect only after
     * notifyDataSetChanged.
     */
    private boolean checkVisible;

    public SpaceMemberAdapter(SpaceMemberActivity activity, List<Object> datas) {
        this.activity = activity;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas == null ? null : datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder headerViewHolder = null;
        ViewHolder holder = null;
        final int type = getItemViewType(position);
        // Because getViewTypeCount returns 2, the list hands back only a recycled row of the same
        // type, so the tag casts below match.
        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.activity_space_member_title_item, null);
                    headerViewHolder = new HeaderViewHolder(convertView);
                    convertView.setTag(headerViewHolder);
                    break;
                case 1:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.activity_space_member_content_item, null);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    headerViewHolder = (HeaderViewHolder) convertView.getTag();
                    break;
                case 1:
                    holder = (ViewHolder) convertView.getTag();
                    break;
            }
        }
        bindView(headerViewHolder, holder, type, position);
        return convertView;
    }

    private void bindView(HeaderViewHolder headerViewHolder, ViewHolder holder, int type, final int position) {
        Object item = getItem(position);
        switch (type) {
            case 0:
                SpaceMemberHeader header = (SpaceMemberHeader) item;
                headerViewHolder.spaceRole.setText(header.getRoleInClazzName());
                // A count of 3 is shown as "(3)人".
                headerViewHolder.spaceMemberCount.setText("(" + header.getCount() + ")人");
                // isAdd was decided by buildListItems from the user's role.
                headerViewHolder.spaceMemberAdd.setVisibility(header.isAdd() ? View.VISIBLE : View.GONE);
                // The listener is set again on every bind, so a recycled header opens the picker
                // for the role at its current position.
                headerViewHolder.spaceMemberAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //空间选择成员的界面
                        Intent intent = new Intent(activity, SelectUserActivity.class);
                        intent.putExtra("bean", activity.clazz);
                        SpaceMemberHeader item = (SpaceMemberHeader) getItem(position);
                        intent.putExtra("roleInClazz", item.getRoleInClazz());
                        ArrayList<String> memberIds = activity.memberIds;
                        intent.putStringArrayListExtra("memberIds", memberIds);
                        // Request code 256 sends the picker's result to the activity's
                        // onActivityResult, which reloads on result code 257 or appends on 258.
                        activity.startActivityForResult(intent, 256);
                    }
                });

                break;
            case 1:
                SpaceMember spaceMember = (SpaceMember) item;
                // Checkbox visibility and state are both set on every bind, so a recycled row
                // never keeps another member's check.
                holder.checkMember.setVisibility(checkVisible ? View.VISIBLE : View.GONE);
                holder.checkMember.setChecked(spaceMember.isChecked());

                ImageLoader.getInstance().displayImage(spaceMember.getAvatar(), holder.memberAvatar);
                holder.memberName.setText(spaceMember.getFullName());
                break;
        }
    }

    /**
     * Callers must call notifyDataSetChanged afterwards for visible rows to change.
     */
    public void setCheckVisible(boolean isVisible) {
        checkVisible = isVisible;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // Anything that is not a SpaceMemberHeader is treated as a member row.
        return item instanceof SpaceMemberHeader ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Keeps a member row's views. The constructor binds them through ButterKnife, and storing the
     * holder as the row's tag lets recycled rows skip the lookups.
     */
    static class ViewHolder {
        @InjectView(R.id.check_member)
        CheckBox checkMember;
        @InjectView(R.id.member_avatar)
        ImageView memberAvatar;
        @InjectView(R.id.member_name)
        TextView memberName;
        @InjectView(R.id.is_online)
        TextView isOnLine;

        @InjectView(R.id.rlo_space_member_content)
        RelativeLayout rloSpaceMemberContent;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Keeps a header row's views, bound once in the constructor and reused through the row's tag.
     */
    static class HeaderViewHolder {

        @InjectView(R.id.space_role)
        TextView spaceRole;
        @InjectView(R.id.space_member_count)
        TextView spaceMemberCount;
        @InjectView(R.id.space_member_add)
        TextView spaceMemberAdd;

        public HeaderViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
