/*
 * Adapts a list of AreaBean entries for a school chooser owned by BindIdentity. Each row shows the
 * area name and a radio button that is checked when the bean equals the activity's schoolArea
 * field. setAreas swaps in a new list and calls notifyDataSetChanged so the list redraws.
 */
package org.alrenor.ui.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.AreaBean;

public class RegistPageSchoolAdapter extends BaseAdapter {
    private BindIdentity context;
    private List<AreaBean> areas = null;

    public RegistPageSchoolAdapter(BindIdentity mContext, List<AreaBean> list) {
        context = mContext;
        areas = list;
    }

    public void setAreas(List<AreaBean> areas) {
        this.areas = areas;
        notifyDataSetChanged();
    }

    public int getCount() {
        // areas must be non-null; a null list from the constructor makes this throw
        // NullPointerException.
        return areas.size();
    }

    public Object getItem(int position) {
        return areas.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setAreas.
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
        	viewHolder = new ViewHolder();
            // New rows are inflated only when no recycled view is offered; the holder stored as
            // the tag saves repeated findViewById calls on reuse.
            view = LayoutInflater.from(context).inflate(R.layout.item_choose_school, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.name);
            viewHolder.radioButton = (RadioButton) view.findViewById(R.id.btn);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        AreaBean areaBean = areas.get(position);
        viewHolder.nameView.setText(areaBean.getAreaName());
        // The checked state is set on every bind because a recycled row would otherwise keep the
        // previous row's state. Selection depends on AreaBean.equals against context.schoolArea.
        viewHolder.radioButton.setChecked(areaBean.equals(context.schoolArea));
        return view;
    }

    public List<AreaBean> getAreas() {
        return areas;
    }

    static class ViewHolder {
        TextView nameView;
        RadioButton radioButton;
    }

}
