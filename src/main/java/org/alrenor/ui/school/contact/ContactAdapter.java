/*
 * Binds a list of contacts to rows showing an avatar, a name, an optional check box and a letter
 * header on the first row of each letter group. Check state is read from the check map of the org
 * that ContactChooseHelper marks as current. That map is fetched again on every
 * notifyDataSetChanged, so a change of current org is picked up. Sections are the character codes
 * of each contact's first sort letter, which drives both the header rule and section lookups.
 */
package org.alrenor.ui.school.contact;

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

import java.util.List;
import java.util.Map;

import org.alrenor.R;
import org.alrenor.model.BaseContact;
import org.alrenor.model.CheckableOrg;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {

    private List<BaseContact> contacts;
    private Context context;
    private boolean checkable;
    /**
     * Shared with the current CheckableOrg rather than copied; it stays null when no org is
     * current, and every box then shows unchecked.
     */
    private Map<BaseContact, Boolean> checkedMap;
    private ImageLoader imageLoader;

    public ContactAdapter(Context mContext, List<BaseContact> list, boolean checkable) {
        this.context = mContext;
        this.contacts = list;
        this.checkable = checkable;
        CheckableOrg org = ContactChooseHelper.getInstance().getCurrentOrg();
        if (org != null) {
            this.checkedMap = org.getCheckMap();
        }
        imageLoader = ImageLoader.getInstance();
    }

    public List<BaseContact> getContacts() {
        return contacts;
    }

    @Override
    public void notifyDataSetChanged() {
        CheckableOrg org = ContactChooseHelper.getInstance().getCurrentOrg();
        if (org != null) {
            this.checkedMap = org.getCheckMap();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {

        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(
                    R.layout.contact_item, null);
            viewHolder = new ViewHolder();
            viewHolder.catalogView = (TextView) view
                    .findViewById(R.id.contactitem_catalog);
            viewHolder.nickView = (TextView) view
                    .findViewById(R.id.contactitem_nick);
            viewHolder.checkBox = (CheckBox) view
                    .findViewById(R.id.checkBox);
            viewHolder.avatarView = (ImageView) view
                    .findViewById(R.id.avatar);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        BaseContact bean = contacts.get(position);
        // A row starts a group when it is the first position whose uppercased first sort letter
        // matches its section. For example, sort letters A, A, B give headers on rows 0 and 2.
        int section = getSectionForPosition(position);

        // 分组的第一项显示分类标题
        if (position == getPositionForSection(section)) {

            viewHolder.catalogView.setVisibility(View.VISIBLE);
            viewHolder.catalogView.setText(bean.getSortLetters());
        } else {

            viewHolder.catalogView.setVisibility(View.GONE);
        }

        viewHolder.catalogView.setTag(bean.getSortLetters());

        // When the adapter is not checkable, the box keeps whatever visibility the layout gives
        // it.
        if (checkable) {

            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // Missing or false entries mean unchecked. Rows are recycled, so both states are set
            // explicitly.
            if (checkedMap != null && checkedMap.containsKey(bean) && checkedMap.get(bean)) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        }

        viewHolder.nickView.setText(bean.getName());
        imageLoader.displayImage(bean.getAvatarUrlPre(),
                viewHolder.avatarView);
        return view;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Linear scan, so each call costs time in proportion to the list size; returns -1 when no
     * contact starts with that character.
     */
    @Override
    public int getPositionForSection(int section) {

        for (int i = 0; i < getCount(); i++) {

            String sortStr = contacts.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {

                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the character code of the first sort letter; for example, B gives 66.
     */
    @Override
    public int getSectionForPosition(int position) {
        return contacts.get(position).getSortLetters().charAt(0);
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {

        TextView catalogView;
        TextView nickView;
        CheckBox checkBox;
        ImageView avatarView;
    }
}
