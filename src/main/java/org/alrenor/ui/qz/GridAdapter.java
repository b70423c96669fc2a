/*
 * Shows a list of image URLs as grid cells. It reuses the homework grid cell layout with the name
 * text hidden and loads each image through ImageLoader into a view stretched to fit. Recycled
 * cells keep their looked-up views in a ViewHolder stored as the view tag.
 */
package org.alrenor.ui.qz;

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
	List<String> items;

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public GridAdapter(Context cxt, List<String> data) {
		items = data;
		context = cxt;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells.
		return items == null ? 0 : items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		View v;
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			v = LayoutInflater.from(context).inflate(R.layout.homework_detail_student2_grid, null);
			holder.imageView = (ImageView) v.findViewById(R.id.img);
			holder.nameView = (TextView) v.findViewById(R.id.name);
			v.setTag(holder);
		} else {
			v = view;
			holder = (ViewHolder) v.getTag();
		}

		// getView is only asked for positions below getCount, which is 0 for a null list, so items
		// is non-null here.
		String url = items.get(pos);
		holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		holder.nameView.setVisibility(View.GONE);

		ImageLoader.getInstance().displayImage(url, holder.imageView);
		return v;
	}

	public String getItemAt(int index) {
		// Returns null for a null list. Otherwise an out-of-range index is handled by the list's
		// own bounds check.
		return items == null ? null : items.get(index);
	}

	private static class ViewHolder {
		public ImageView imageView;
		public TextView nameView;
	}
}
