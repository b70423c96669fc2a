/*
 * Builds the rows of the feedback list: author, creation time, content, a read-count label from
 * readCount and totalCount, and a grid of image thumbnails. It reads the caller's list by
 * reference, so in-place changes show after notifyDataSetChanged. Tapping a thumbnail opens
 * BxGallery with the row's image URLs and the index that was tapped.
 */
package org.alrenor.ui.school.hw4feedback;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.model.FileBean;
import org.alrenor.model.server.HWFeedbackData;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.view.NoScrollGridView;

public class HWFeedbackListAdapter extends BaseAdapter{
	private Activity context;
	private List<HWFeedbackData> data;
	private int columnCount = 2;

	public HWFeedbackListAdapter(Activity context,
			List<HWFeedbackData> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return getFeedback(position);
	}
	
	public HWFeedbackData getFeedback(int position){
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position; callers read the feedback id from the data instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// A new row is inflated and its child views looked up once, with the holder stored in the
		// tag; recycled rows reuse the holder.
		if (convertView == null) {
			vh = new ViewHolder();
			// Passing the parent with false gives the row the parent's layout params without
			// attaching it; the ListView adds the row itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.hw_feedback_list_item,
					parent,false);

			vh.imageGrid = (NoScrollGridView) convertView.findViewById(R.id.grid);
			vh.author = (TextView) convertView.findViewById(R.id.tv_author);
			vh.time = (TextView) convertView.findViewById(R.id.tv_time);
			vh.readCount = (TextView) convertView.findViewById(R.id.tv_read);
			vh.content = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		HWFeedbackData model = getFeedback(position);
		vh.author.setText(model.fullName);
		vh.time.setText(model.createTime);
		vh.content.setText(model.content);
		vh.readCount.setText("已读"+model.readCount+"/"+model.totalCount);
		final List<FileBean> list = model.fileList;
		
		// Both branches set the visibility because a recycled row may come from an entry with or
		// without files.
		if (list != null && list.size() > 0) {
			vh.imageGrid.setVisibility(View.VISIBLE);
			final ArrayList<String> urls = new ArrayList<>() ;
			for(FileBean file : list){
				// Only files whose category is "image" reach the grid, so an entry with only other
				// files shows a visible grid with no cells.
				if("image".equals(file.getCategory())){
					urls.add(file.getUrl());
				}
			}
			
			// A new adapter and listener are set on every bind so the captured urls belong to this
			// row and not to the one the view was recycled from.
			vh.imageGrid.setAdapter(new GridAdapter(context, urls));
			vh.imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) {
					Intent intent = new Intent(context,
							BxGallery.class);
					// The tapped position indexes urls directly, because the grid is built from
					// that list; the size extra is the 80dp dimension converted to pixels.
					intent.putExtra("org.boxiao.IMAGES",
							urls);
					intent.putExtra(
							"org.boxiao.IMAGE_POSITION",
							position);

					intent.putExtra(
							"org.boxiao.IMAGE_SIZE",
							context.getResources().getDimensionPixelSize(
									R.dimen.view_80dp));
					context.startActivity(intent);
				}
			});
		}else{
			vh.imageGrid.setVisibility(View.GONE);
		}

		return convertView;
	}

	public class ViewHolder {
		TextView author, time, readCount,content;
		NoScrollGridView imageGrid;
	}
}
