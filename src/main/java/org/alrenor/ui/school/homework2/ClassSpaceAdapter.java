package org.alrenor.ui.school.homework2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.ClazzBean;

/**
 * Backs the class list on the copy-homework screen. The list is held by reference, so the activity
 * fills it and then calls notifyDataSetChanged.
 */
public class ClassSpaceAdapter extends BaseAdapter {

    private List<ClazzBean> classSpaces;
    private CopyHomeworkActivity activity;

    public ClassSpaceAdapter(CopyHomeworkActivity context, List<ClazzBean> datas) {
        this.activity = context;
        this.classSpaces = datas;
    }

    /**
     * Each row keeps this holder as its tag, and CopyHomeworkActivity reads it back in
     * onItemClick, so it must be set on every row.
     */
    class ViewHolder {
        public TextView clazzNameView;
        public CheckBox checkBox;
    }

    @Override
    public int getCount() {
        return classSpaces == null ? 0 : classSpaces.size();
    }

    @Override
    public Object getItem(int position) {
        return classSpaces == null ? null : classSpaces.get(position);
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
            convertView = LayoutInflater.from(activity).inflate(R.layout.copy_homework_item, null);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_copy_homework);
            holder.clazzNameView = (TextView) convertView.findViewById(R.id.classspace_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ClazzBean item = (ClazzBean) getItem(position);
        // Every bound row starts unchecked. The activity's item click listener toggles the box and
        // keeps track of the selected class ids itself.
        holder.checkBox.setChecked(false);
        holder.clazzNameView.setText(item.getClazzName());
        return convertView;
    }
}
