/*
 * Backs a list of study-space courses: getView inflates or recycles a row, caches its child views
 * in a ViewHolder stored as the view tag, and fills it from the bean at that position. Tapping the
 * cover opens the course detail screen, and tapping either of the first two latest lessons opens
 * the lesson detail screen; both pass the activity's clazz and the course id.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.QZStudySpaceBean;
import org.alrenor.utils.TimeUtils;

public class QzStudySpaceAdapter extends BaseAdapter {

	/**
	 * Held by reference as passed to the constructor; a null list gives a count of zero.
	 */
	private List<QZStudySpaceBean> beanList;
	private String className = this.getClass().getName();
	private QZStudySpaceActivity activity;
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		public ImageView icon;
		public TextView courseText;
		public TextView lesson1Text;
		public TextView lesson2Text;
		public TextView ownerText;
		public TextView timeText;
		public View lesson1Layout;
		public View lesson2Layout;
		public View timeIcon;
	}
	
	@Override
	public Object getItem(int position) {
		return getBean(position);
	}
	
	public QzStudySpaceAdapter(QZStudySpaceActivity cxt,List<QZStudySpaceBean> data){
		beanList = data;
		activity = cxt;
	}
	
	@Override
	public int getCount() {
		return beanList == null ? 0 : beanList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if(view == null){
			holder = new ViewHolder();
			view = LayoutInflater.from(activity).inflate(R.layout.qz_study_space_item, null);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.courseText = (TextView) view.findViewById(R.id.tv_course);
			holder.lesson1Text = (TextView) view.findViewById(R.id.tv_lesson_1);
			holder.lesson2Text = (TextView) view.findViewById(R.id.tv_lesson_2);
			holder.ownerText = (TextView) view.findViewById(R.id.tv_owner);
			holder.timeText = (TextView) view.findViewById(R.id.tv_time);
			holder.lesson1Layout = view.findViewById(R.id.llo_lesson_1);
			holder.lesson2Layout = view.findViewById(R.id.llo_lesson_2);
			holder.timeIcon = view.findViewById(R.id.icon_tv_time);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		final QZStudySpaceBean bean = getBean(pos);
		
		// The large cover URL is the bean's cover URL with ".cover_lg.jpg" appended, e.g. base
		// "c1" becomes "c1.cover_lg.jpg".
		ImageLoader.getInstance().displayImage(bean.getCoverUrl()+".cover_lg.jpg", holder.icon);
		
		holder.courseText.setText(bean.getCourseName());
		holder.ownerText.setText(bean.getFullName());
		// An open time of 0 clears the text and shows the time icon, and any other value is
		// formatted to the minute and hides it. Both branches set visibility because a recycled
		// row may still carry the other state.
		if(0 != bean.getOpenTime()){
			holder.timeText.setText(TimeUtils.formatDateMinute(bean.getOpenTime()));
			holder.timeIcon.setVisibility(View.GONE);
		}else{
			holder.timeText.setText("");
			holder.timeIcon.setVisibility(View.VISIBLE);
		}
		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the bean from beanList at click time instead of using the bean captured
				// during binding.
				QZStudySpaceBean b = beanList.get(pos);
				Intent i = new Intent(activity, QZStudySpaceCourseDetailActivity.class);
				i.putExtra("bean", activity.clazz);
				i.putExtra("courseId", b.getId());
				activity.startActivity(i);
			}
		});
		
		// Only the first two lessons are shown. An empty list hides both lesson rows, so the
		// second check below only re-hides row two. The list is used without a null check.
		final List<QZStudySpaceBean.LessonBean> lessons = bean.getLatestLessons();
		if(lessons.size()>0){
			holder.lesson1Text.setText(lessons.get(0).getLessonName());
			holder.lesson1Text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(activity, QZStudySpaceLessonDetailActivity.class);
					i.putExtra("lesson", lessons.get(0));
					i.putExtra("bean", activity.clazz);
					i.putExtra("courseId", bean.getId());
					activity.startActivity(i);
				}
			});
			holder.lesson1Layout.setVisibility(View.VISIBLE);
		}else{
			holder.lesson1Layout.setVisibility(View.GONE);
			holder.lesson2Layout.setVisibility(View.GONE);
		}
		if(lessons.size()>1){
			holder.lesson2Text.setText(lessons.get(1).getLessonName());
			holder.lesson2Text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(activity, QZStudySpaceLessonDetailActivity.class);
					i.putExtra("lesson", lessons.get(1));
					i.putExtra("bean", activity.clazz);
					i.putExtra("courseId", bean.getId());
					activity.startActivity(i);
				}
			});
			holder.lesson2Layout.setVisibility(View.VISIBLE);
		}else{
			holder.lesson2Layout.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Returns null only when no list was given; an out-of-range position throws from List.get.
	 */
	public QZStudySpaceBean getBean(int position) {		
		return beanList == null ? null : beanList.get(position);
	}
}
