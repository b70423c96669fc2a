/*
 * Feeds a list widget with one row per ExcellentData entry, showing title, people, counts, images
 * and a score. getView inflates the row layout only when no recycled view is offered, and keeps a
 * ViewHolder in the view's tag so later calls skip the lookups. Each call then rewrites every
 * field from the entry at that position. The entry's grading standard decides whether the score
 * appears as stars or as text. A null list counts as empty: getCount returns zero and
 * getExcellentData returns null.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.text.TextUtils;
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
import java.util.regex.Pattern;

import org.alrenor.R;
import org.alrenor.model.server.ExcellentData;

public class ExcellentWorkAdapter extends BaseAdapter {
	private Context context;
	private List<ExcellentData> data;
	private String className = getClass().getName();
	
	public ExcellentWorkAdapter(Context cxt, List<ExcellentData> data) {
		this.data = data;
		this.context = cxt;
	}
	
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return getExcellentData(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, so an id follows a position rather than a particular
		// entry.
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view already carries its holder in the tag, so only fresh views pay for
		// inflation and view lookup.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.excellentwork_list_item, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		ExcellentData bean = getExcellentData(pos);
		
		holder.title.setText(bean.title);
		// INVISIBLE rather than GONE keeps the attachment icon's space, so titles line up whether
		// or not a row has files.
		if (bean.fileList != null && bean.fileList.size() > 0) {
			holder.attachment.setVisibility(View.VISIBLE);
		} else {
			holder.attachment.setVisibility(View.INVISIBLE);
		}
		ImageLoader.getInstance().displayImage(bean.referrerAvatar, holder.icon);
		// The subject image address is the subject URL with a fixed size suffix appended.
		ImageLoader.getInstance().displayImage(bean.subjectUrl + ".subject_72.png", holder.subject);
		holder.author.setText(bean.fullName);
		holder.teacher.setText(bean.referrerName);
		holder.praise_count.setText(bean.praiseCount);
		holder.message_count.setText(bean.commentCount);
		holder.reason.setText(bean.reason);
		
		// Both views' visibility is set in every branch because a recycled row may still show the
		// other branch's view. Under "五星制" a score of "4" gives four stars, while an empty or
		// non-numeric score such as "4.5" gives zero.
		if ("五星制".equals(bean.standard)) {
			holder.score_rating.setVisibility(View.VISIBLE);
			holder.score.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(bean.score) && isNumeric(bean.score)) {
				holder.score_rating.setRating(Integer.parseInt(bean.score));
			} else {
				holder.score_rating.setRating(0);
			}
		} else if ("分值制".equals(bean.standard)) {
			holder.score.setVisibility(View.VISIBLE);
			holder.score.setText(bean.score + "分");
			holder.score_rating.setVisibility(View.GONE);
		} else {
			holder.score.setVisibility(View.VISIBLE);
			holder.score.setText(bean.score);
			holder.score_rating.setVisibility(View.GONE);
		}
		return view;
	}
	
	/**
	 * Accepts an optional sign followed by digits only, so "12" and "-3" pass while "4.5" fails.
	 */
	private boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
		return pattern.matcher(str).matches();
	}
	
	public ExcellentData getExcellentData(int position) {
		// For a non-null list, a position outside its range throws from List.get.
		return data == null ? null : data.get(position);
	}
	
	/**
	 * The fields are package-private so the injector class can assign them, and the constructor
	 * fills all of them from the row view.
	 */
	class ViewHolder {
		@InjectView(R.id.subject) ImageView subject;
		@InjectView(R.id.title) TextView title;
		@InjectView(R.id.attachment) ImageView attachment;
		@InjectView(R.id.icon) ImageView icon;
		@InjectView(R.id.author) TextView author;
		@InjectView(R.id.reason) TextView reason;
		@InjectView(R.id.teacher) TextView teacher;
		@InjectView(R.id.praise_count) TextView praise_count;
		@InjectView(R.id.message_count) TextView message_count;
		@InjectView(R.id.score) TextView score;
		@InjectView(R.id.score_rating) RatingBar score_rating;

		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}
}
