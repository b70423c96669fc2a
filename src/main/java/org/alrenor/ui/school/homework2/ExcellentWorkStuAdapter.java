/*
 * Feeds ExcellentData2 records into an AdapterView, one row per record, showing avatar, full name
 * and score. getView reuses recycled rows through a ViewHolder kept as the row's tag, so child
 * views are looked up only when a row is first inflated.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.server.ExcellentData2;

public class ExcellentWorkStuAdapter extends BaseAdapter {
	private Context context;
	private List<ExcellentData2> items;
	private String className = getClass().getName();

	@Override
	public Object getItem(int position) {

		return getBean(position);
	}

	public ExcellentWorkStuAdapter(Context context, List<ExcellentData2> datas) {
		this.items = datas;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing on
		// items.size().
		return items == null ? 0 : items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		@InjectView(R.id.icon)
		ImageView icon;
		@InjectView(R.id.name)
		TextView name;

		@InjectView(R.id.score)
		TextView score;

		@InjectView(R.id.score_rating)
		RatingBar score_rating;

		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}

	}

	@Override
	public View getView(int pos, View convertView, ViewGroup group) {
		final ViewHolder holder;
		// The holder is created once per inflated row and stored as the tag; the else branch
		// relies on every recycled row having come from this method with that tag set.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.excellentwork_stu_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ExcellentData2 bean = getBean(pos);
		ImageLoader.getInstance().displayImage(bean.userAvatar, holder.icon);
		holder.name.setText(bean.fullName);
		// The first literal selects the rating bar, fed through Integer.parseInt, so score must
		// then be a decimal integer string, e.g. "4" gives four stars. The second literal shows
		// the score as text with a suffix character, and any other standard, including null, shows
		// the score unchanged.
		if ("五星制".equals(bean.standard)) {
			holder.score_rating.setVisibility(View.VISIBLE);
			holder.score_rating.setRating(Integer.parseInt(bean.score));
		} else if ("分值制".equals(bean.standard)) {
			holder.score.setVisibility(View.VISIBLE);
			holder.score.setText(bean.score+"分");
		}else {
			holder.score.setVisibility(View.VISIBLE);
			holder.score.setText(bean.score);
		} 
		return convertView;
	}

	public ExcellentData2 getBean(int position) {
		return items == null ? null : items.get(position);
	}

}
