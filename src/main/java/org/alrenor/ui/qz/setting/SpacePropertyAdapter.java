/*
 * Fills SpacePropertyActivity's list with one row per property, showing the property's value and
 * marking the selected one with a visible check image and red text. The adapter keeps a reference
 * to the caller's list, not a copy, so the caller changes that list in place and then calls
 * notifyDataSetChanged. The selection is set from outside through setSelectedItem and is compared
 * by property key in getView.
 */
package org.alrenor.ui.qz.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.SpaceProperty;

public class SpacePropertyAdapter extends BaseAdapter {
    private Context context;
    private List<SpaceProperty> items;
    private SpaceProperty selectedProperty;

    public SpacePropertyAdapter(Context context, List<SpaceProperty> properties) {
        this.context = context;
        items = properties;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled. A new row is inflated and its holder stored in the view's tag only
        // when no old row is passed in; otherwise the holder in the tag is reused.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.activity_space_property_item, null, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        SpaceProperty spaceProperty = (SpaceProperty) getItem(position);
        holder.content.setText(spaceProperty.getPropertyValue());
        // Every branch sets both visibility and color, because a recycled row may still show the
        // mark from the item it last displayed.
        if (selectedProperty != null) {
            if (spaceProperty.getPropertyKey().equals(selectedProperty.getPropertyKey())) {
                holder.selected.setVisibility(View.VISIBLE);
                holder.content.setTextColor(context.getResources().getColor(R.color.red4));
            } else {
                holder.selected.setVisibility(View.GONE);
                holder.content.setTextColor(context.getResources().getColor(R.color.black));
            }
        } else {
            holder.selected.setVisibility(View.GONE);
            holder.content.setTextColor(context.getResources().getColor(R.color.black));
        }
        return view;
    }

    public void setSelectedItem(SpaceProperty property) {
        selectedProperty = property;
    }

    static class ViewHolder {
        @InjectView(R.id.content)
        TextView content;
        @InjectView(R.id.property_selected)
        ImageView selected;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
