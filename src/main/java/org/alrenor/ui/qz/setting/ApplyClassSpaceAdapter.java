/*
 * Adapter that draws each class space as a row with a cover image, name and description. It keeps
 * the list passed to its constructor by reference, so the owning activity edits that list and then
 * calls notifyDataSetChanged. getView reuses recycled rows through a ViewHolder stored in the
 * row's tag.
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

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.SpaceBean;

public class ApplyClassSpaceAdapter extends BaseAdapter {
    private Context context;
    private List<SpaceBean> data;

    public ApplyClassSpaceAdapter(Context context, List<SpaceBean> datas) {
        this.context = context;
        this.data = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list shows nothing.
        return (data == null) ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list; otherwise a position outside the list throws from
        // List.get.
        return (data == null) ? data : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row gets a new holder; a recycled row already carries its holder
        // in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.activity_apply_space_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The cast holds because getItem returns an element of a List of SpaceBean.
        final SpaceBean bean = (SpaceBean) getItem(position);
        ImageLoader.getInstance().displayImage(bean.getCoverUrl(), holder.classSpaceImage);
        holder.classSpaceName.setText(bean.getClazzName());
        holder.classSpaceDescription.setText(bean.getDescription());
        return convertView;
    }

    static class ViewHolder {
        @InjectView(R.id.classspace_image)
        ImageView classSpaceImage;
        @InjectView(R.id.classspace_name)
        TextView classSpaceName;
        @InjectView(R.id.classspace_description)
        TextView classSpaceDescription;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
