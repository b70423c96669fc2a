/*
 * Shows class members as rows with an avatar, full name and optional checkbox, plus a letter
 * header on the first member of each letter group. Sectioning works on character codes:
 * getSectionForPosition gives the code of a member's first sort letter, and getPositionForSection
 * finds the first index starting with that letter. getView compares the two to decide whether to
 * show the header. Tick state is kept as user ids in a set that the adapter only reads; callers
 * fill it through getCheckedUserIds.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alrenor.R;
import org.alrenor.model.ClassUser;

public class ClassUserAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    private List<ClassUser> users;
    /**
     * Keyed by user id, so a tick follows the member rather than the row position.
     */
    private Set<String> checkedUserIds = new HashSet<String>();
    private int checkBoxVisibility = View.VISIBLE;

    class ViewHolder {
        public TextView catalogView;
        public TextView nickView;
        public CheckBox checkBox;
        public ImageView avatarView;
    }

    public ClassUserAdapter(Context context, List<ClassUser> datas) {
        this.context = context;
        this.users = datas;
    }

    /**
     * The value is only stored; rows already on screen keep their old visibility until they are
     * bound again.
     */
    public void setCheckBoxVisibility(int visibility) {
        checkBoxVisibility = visibility;
    }

    @Override
    public int getCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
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
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_item, null);
            holder.catalogView = (TextView) convertView.findViewById(R.id.contactitem_catalog);
            holder.nickView = (TextView) convertView.findViewById(R.id.contactitem_nick);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ClassUser item = (ClassUser) getItem(position);
        holder.nickView.setText(item.getFullName());
        ImageLoader.getInstance().displayImage(item.getAvatar(), holder.avatarView);
        holder.checkBox.setVisibility(checkBoxVisibility);

        //如果是第一个字母,才显示,否则隐藏textview
        int section = getSectionForPosition(position);
        // Example with sort letters A, A, B: position 1 has section 65, whose first index is 0, so
        // its header is hidden. Position 2 has section 66 and first index 2, so "B" is shown.
        if (position == getPositionForSection(section)) {
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText(item.getSortLetters());
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }
        holder.catalogView.setTag(item.getSortLetters());

        if (checkedUserIds.contains(item.getUserId())) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Scans from the start, so the list must be ordered by sort letter for the first match to
        // be the group head. Each member needs a non-empty sort string, and the method returns -1
        // when no member starts with that code.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = users.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return users.get(position).getSortLetters().charAt(0);
    }

    public Set<String> getCheckedUserIds() {
        return checkedUserIds;
    }
}
