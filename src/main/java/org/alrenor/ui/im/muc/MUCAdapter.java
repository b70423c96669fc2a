/*
 * Renders a list of group chat rooms as rows showing a fixed group icon and the room name. Rows
 * are inflated once, and their views are cached in a ViewHolder tag so recycled rows skip
 * findViewById. The list is shown as given, and a null list counts as empty.
 */
package org.alrenor.ui.im.muc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.im.model.IMMUCBean;

public class MUCAdapter extends BaseAdapter {
    private List<IMMUCBean> mucs;
    private Context context;

    public MUCAdapter(List<IMMUCBean> data, Context cxt) {
        mucs = data;
        context = cxt;
    }

    @Override
    public int getCount() {
        return mucs == null ? 0 : mucs.size();
    }

    @Override
    public Object getItem(int position) {
        // Item and id lookups return placeholders; MUCList reads its own rooms list by the clicked
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;

        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.muc_item,
                    null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) v.findViewById(R.id.avatar);
            holder.name = (TextView) v.findViewById(R.id.mucitem_name);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        IMMUCBean bean = mucs.get(position);
        holder.name.setText(bean.getName());
        holder.name.setText(bean.getName());
        // Every room row uses the same default group avatar drawable rather than a per-room image.
        holder.avatar.setImageResource(R.drawable.list_grouphead_normal);

        return v;
    }

    class ViewHolder {
        ImageView avatar;
        TextView name;
    }
}
