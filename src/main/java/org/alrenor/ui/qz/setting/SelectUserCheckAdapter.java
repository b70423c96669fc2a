/*
 * Feeds SelectUserCheckActivity's list: one row per user, showing fullLabel, or label when
 * fullLabel is empty, next to a check box. The users and selectedUsers lists are the activity's
 * own, so its edits appear after notifyDataSetChanged. Each getView pass rewrites the user's
 * isChecked from whether selectedUsers contains it, which makes that list the source of truth.
 * Users whose param is in memberIds get a grey background and are reported disabled.
 */
package org.alrenor.ui.qz.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.UserData;

public class SelectUserCheckAdapter extends BaseAdapter {
    Context context;
    List<UserData> users;
    List<UserData> selectedUsers;
    List<String> memberIds;

    public SelectUserCheckAdapter(Context context,  List<UserData> data, List<String> memberIds,List<UserData> selectedUsers) {
        this.context = context;
        this.users = data;
        this.memberIds = memberIds;
        this.selectedUsers = selectedUsers;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return getUserAt(position);
    }

    public UserData getUserAt(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: a new view is inflated and its holder stored as the tag only when no
        // old view is offered; otherwise the stored holder is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.select_user_check_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        UserData data = users.get(position);
        String fullLabel = data.fullLabel;

        holder.name.setText(TextUtils.isEmpty(fullLabel) ? data.label : fullLabel);
        // With a non-empty memberIds, members are checked on grey and everyone else gets white
        // with their own flag; the white reset matters because a recycled view may still be grey.
        if (memberIds != null && memberIds.size() != 0) {
            if (memberIds != null && memberIds.size() > 0) {
                if (memberIds.contains(data.param)) {//已经是成员的人
                    holder.lloUserCheckItem.setBackgroundColor(context.getResources().getColor(R.color.gray));
                    holder.checkBox.setChecked(true);
                } else {
                    holder.lloUserCheckItem.setBackgroundColor(context.getResources().getColor(R.color.white));
                    holder.checkBox.setChecked(data.isChecked);
                }
            }
        } else {
            holder.checkBox.setChecked(data.isChecked);
        }

        // Runs after the block above and overrides its check state: with no selection every box is
        // cleared, members included; otherwise a box is checked only if selectedUsers contains the
        // user. For example, a member missing from selectedUsers ends up grey but unchecked.
        if (selectedUsers == null || selectedUsers.size() <= 0) {//所有的人都不选中
            data.isChecked = false;
            holder.checkBox.setChecked(data.isChecked);
        } else {
            if (selectedUsers.contains(data)) {
                data.isChecked = true;
                holder.checkBox.setChecked(true);
            } else {
                data.isChecked = false;
                holder.checkBox.setChecked(data.isChecked);
            }
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is disabled only when memberIds is non-empty and holds the user's param, and the
        // list ignores taps on disabled rows.
        if (memberIds != null && memberIds.size() != 0) {
            UserData data = users.get(position);
            if (memberIds.contains(data.param)) {
                //已经是成员的人
                return false;
            }
        }
        return true;
    }

    class ViewHolder {
        @InjectView(R.id.llo_user_check_item)
        LinearLayout lloUserCheckItem;

        @InjectView(R.id.name)
        TextView name;

        @InjectView(R.id.checkBox)
        CheckBox checkBox;

        /**
         * Fills the three fields from the row view through ButterKnife.
         */
        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
