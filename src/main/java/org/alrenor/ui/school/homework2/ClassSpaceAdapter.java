/*
 * Binds the list of classes to checkbox rows for choosing where a homework is copied, and
 * remembers which class beans are ticked so that recycled rows show the right state. getView
 * reuses rows through a ViewHolder stored as the row tag. The owning activity reads that holder on
 * item clicks and toggles its checkbox, which fires the listener installed here.
 */
package org.alrenor.ui.school.homework2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.alrenor.R;
import org.alrenor.model.ClazzBean;

public class ClassSpaceAdapter extends BaseAdapter {

    private List<ClazzBean> classSpaces;
    private CopyHomeworkActivity activity;
    /**
     * Membership is by object identity, not equals: a tick belongs to that exact bean instance, so
     * beans replaced by new instances after a reload start unticked.
     */
    private final Set<ClazzBean> checkedItems =
            Collections.newSetFromMap(new IdentityHashMap<ClazzBean, Boolean>());

    public ClassSpaceAdapter(CopyHomeworkActivity context, List<ClazzBean> datas) {
        this.activity = context;
        this.classSpaces = datas;
    }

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
        // Row ids are plain positions, so they change whenever the list contents change.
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
        final ClazzBean item = (ClazzBean) getItem(position);
        // Every bound row shows the box state last set for its class. The activity's item click
        // listener toggles the box and keeps track of the selected class ids itself.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedItems.contains(item));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkedItems.add(item);
                } else {
                    checkedItems.remove(item);
                }
            }
        });
        holder.clazzNameView.setText(item.getClazzName());
        return convertView;
    }
}
