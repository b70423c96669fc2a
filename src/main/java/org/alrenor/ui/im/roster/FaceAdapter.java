/*
 * Fills one page of a face picker grid: a fixed number of face cells followed by one delete cell.
 * Face drawable ids are copied once from FaceManager's face map, in that map's iteration order. A
 * cell on page n at position p shows the id at index maxCacheSize*n + p. Cells whose index is 107
 * or more are left blank.
 */
package org.alrenor.ui.im.roster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.alrenor.R;
import org.alrenor.ui.common.gif.FaceManager;

public class FaceAdapter extends BaseAdapter {

	public static class ViewHolder {
		ImageView faceImage;
	}

	private LayoutInflater inflater;
	private Map<String, Integer> faces;
	/**
	 * 当前页码
	 */
	private int currentPage = 0;
	/**
	 * Filled in the face map's iteration order, so which face lands in which cell depends on that
	 * map's ordering.
	 */
	private List<Integer> faceIds = new ArrayList<Integer>();

	public FaceAdapter(Context context,int currentPage) {
		inflater = LayoutInflater.from(context);
		this.currentPage=currentPage;
		faces = FaceManager.getInstance().getGifFaceMap();

		loadFaceIds();
	}

	private void loadFaceIds() {
		for (Map.Entry<String, Integer> entry : faces.entrySet()) {
			faceIds.add(entry.getValue());
		}
	}

	@Override
	public int getCount() {
		// The extra cell is the delete button, which sits at position maxCacheSize.
		return FaceManager.maxCacheSize+1;
	}

	@Override
	public Object getItem(int position) {
		return faceIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.face, null, false);
			viewHolder.faceImage = (ImageView) convertView.findViewById(R.id.face_iv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// 最后一格为删除按钮
		if(position==FaceManager.maxCacheSize){
			viewHolder.faceImage.setImageResource(R.drawable.emotion_del_selector);
			// Clears any background left on a recycled cell.
			viewHolder.faceImage.setBackgroundDrawable(null);
			viewHolder.faceImage.setVisibility(View.VISIBLE);
		}else{
			// For example, page 2 at position 3 uses index 2*maxCacheSize+3.
			int count=FaceManager.maxCacheSize*currentPage+position;
			if(count<107){
				viewHolder.faceImage.setImageResource(faceIds.get(count));
			    viewHolder.faceImage.setBackgroundDrawable(null);
			    viewHolder.faceImage.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE, so the empty cell keeps its place in the grid.
				viewHolder.faceImage.setImageDrawable(null);
			    viewHolder.faceImage.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
}
