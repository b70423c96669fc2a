/*
 * Lists submitted homework entries. Each row shows the receiver name, the creation time to the
 * minute, the text and a grid of picture thumbnails. The entry's fileUrl is split on semicolons:
 * image addresses become .pre thumbnails for a GridAdapter and .view addresses for the gallery,
 * and tapping a thumbnail opens BxGallery at that position. Rows are recycled through ViewHolder,
 * so every branch sets the grid's visibility.
 */
package org.alrenor.ui.school.homework.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.school.homework.model.DoneHomeworkListModel;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.utils.MIMEUtils;
import org.alrenor.utils.TimeUtils;

public class HomeworkComprehensiveAdapter extends BaseAdapter {

    private Context context;
    private List<DoneHomeworkListModel> models;

    @Override
    public Object getItem(int i) {
        return getModel(i);
    }

    public HomeworkComprehensiveAdapter(Context context, List<DoneHomeworkListModel> models) {
        this.context = context;
        this.models = models;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return models == null ? 0 : models.size();
    }


    public DoneHomeworkListModel getModel(int position) {
        return models == null ? null : models.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflating against the parent without attaching gives the row the parent's layout
            // parameters.
            view = LayoutInflater.from(context).inflate(R.layout.homework_comprehensive_detail_item, parent, false);
            holder.gridView = (NoScrollGridView) view.findViewById(R.id.grid);
            holder.authorView = (TextView) view.findViewById(R.id.tv_author);
            holder.timeView = (TextView) view.findViewById(R.id.tv_time);
            holder.contentView = (TextView) view.findViewById(R.id.tv_content);
            holder.gridView = (NoScrollGridView) view.findViewById(R.id.grid);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        DoneHomeworkListModel model = getModel(position);

        holder.authorView.setText(model.getReceiverName());
        holder.timeView.setText(TimeUtils.formatDateMinute(model.getCrtTime()));
        holder.contentView.setText(model.getContent());

        if (!TextUtils.isEmpty(model.getFileUrl())) {

            ArrayList<String> others = new ArrayList<String>();
            ArrayList<String> pics_pre = new ArrayList<String>();
            final ArrayList<String> pics_view = new ArrayList<String>();

            String[] urls = model.getFileUrl().split(";");
            for (int i = 0; i < urls.length; i++) {
                if (MIMEUtils.getInstance().isImage(urls[i])) {
                    String url =  urls[i];
                    int query = url.indexOf("?");
                    // The query, if any, is dropped before a suffix is added, so both picture
                    // lists share the same base.
                    String base = query < 0 ? url : url.substring(0, query);
                    String viewUrl = base + ".pre";
                    pics_view.add(base + ".view");
                    pics_pre.add(viewUrl);
                } else {
                    others.add(urls[i]);
                }
            }

            if (pics_pre.size() > 0) {

                holder.gridView.setVisibility(View.VISIBLE);
                holder.gridView.setAdapter(new GridAdapter(context, pics_pre));

            } else {

                holder.gridView.setVisibility(View.GONE);

            }

            // The listener is set whether or not a picture was found. pics_view is built fresh for
            // each row in the same loop as pics_pre, so grid positions match gallery positions.
            holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    Intent i = new Intent(context,
                            BxGallery.class);
                    i.putExtra("org.boxiao.IMAGES", pics_view);
                    i.putExtra("org.boxiao.IMAGE_POSITION", pos);
                    // The 80dp dimension, converted to pixels, is passed as the gallery's image
                    // size.
                    i.putExtra("org.boxiao.IMAGE_SIZE",
                            context.getResources().getDimensionPixelSize(R.dimen.view_80dp));
                    context.startActivity(i);
                }
            });

        } else {
            // A recycled row may still show the previous item's pictures
            holder.gridView.setVisibility(View.GONE);
        }
        return view;
    }


    public class ViewHolder {


        NoScrollGridView gridView;
        TextView authorView;
        TextView contentView;
        TextView timeView;


    }
}
