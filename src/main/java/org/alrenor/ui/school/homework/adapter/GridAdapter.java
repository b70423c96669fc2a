package org.alrenor.ui.school.homework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;

public class GridAdapter extends BaseAdapter {

    private Context context;
    private String[] urls;

    public GridAdapter(Context context, String[] urls) {
        this.urls = urls;
        this.context = context;
    }

    public GridAdapter(Context context, List<String> data) {

        // Copies the list into an array, so later changes to the list are not seen.
        urls = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            urls[i] = data.get(i);
        }
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null array counts as empty, and the array constructor stores whatever it is given.
        return urls == null ? 0 : urls.length;
    }

    @Override
    public Object getItem(int arg0) {
        return urls == null ? null : urls[arg0];
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup arg2) {
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.homework_detail_student2_grid,
                    null);
            holder.image = (ImageView) view.findViewById(R.id.img);
            holder.name = (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        String url = urls[pos];

        holder.name.setVisibility(View.GONE);
        if (url.startsWith("http://")) {
            String imageUrl = url.indexOf("?") == -1 ? url : url.substring(0, url.indexOf("?"))
                    + ".pre";
            ImageLoader.getInstance().displayImage(imageUrl, holder.image);
        } else {
            ImageLoader.getInstance().displayImage("file://" + url, holder.image);
        }

        return view;
    }

    private static class ViewHolder {
        public ImageView image;
        public TextView name;
    }
}
