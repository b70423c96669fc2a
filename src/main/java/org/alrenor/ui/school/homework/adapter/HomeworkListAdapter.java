/*
 * Shows a list of homework items, each row with a course badge, the teacher, the times, a reply
 * count, the content, image previews and, depending on the view type, a submission status. The
 * constructor pairs the course_bg_keys string array with the fixed drawable array by index into
 * courseBgMap, which getView uses to choose the subject badge background. getView recycles rows
 * through ViewHolder, splits each model's semicolon-separated file URLs into preview and full-size
 * image lists, and sends taps to the gallery and to the discussion screen for that homework.
 */
package org.alrenor.ui.school.homework.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.R;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.school.homework.HomeworkDiscussList;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.MIMEUtils;
import org.alrenor.utils.TimeUtils;

public class HomeworkListAdapter extends BaseAdapter {

	/**
	 * When this is 2 the status view is left untouched; any other value fills in the submission
	 * state.
	 */
	private int viewType = 2;
	private List<HomeworkListModel> models;
	private Activity activity;

	// 预设课程背景图片ID
	int[] courseBgResIds = {
			R.drawable.course_bg_1,
			R.drawable.course_bg_2,
			R.drawable.course_bg_3,
			R.drawable.course_bg_4,
			R.drawable.course_bg_5,
			R.drawable.course_bg_6,
			R.drawable.course_bg_7,
			R.drawable.course_bg_8,
			R.drawable.course_bg_9,
			R.drawable.course_bg_10,
			R.drawable.course_bg_11,
			R.drawable.course_bg_12,
			R.drawable.course_bg_13,
			R.drawable.course_bg_14,
			R.drawable.course_bg_15 };

	/**
	 * Course names from resources, matched by index to courseBgResIds.
	 */
	String[] courseBgKeys;
	/**
	 * Maps a full course name to its badge drawable; built once in the constructor.
	 */
	Map<String, Integer> courseBgMap;

	@Override
	public Object getItem(int position) {
		return getModel(position);
	}

	public HomeworkListAdapter(Activity _context, List<HomeworkListModel> data,
			int type) {
		activity = _context;
		models = data;
		viewType = type;
		// 处理背景图片
		courseBgKeys = _context.getResources().getStringArray(
				R.array.course_bg_keys);
		// The keys array must not be longer than the 15 drawables, or buildCourseBgMap throws.
		courseBgMap = buildCourseBgMap(courseBgKeys, courseBgResIds);
	}

	@Override
	public int getCount() {
		return models == null ? 0 : models.size();
	}

	public HomeworkListModel getModel(int position) {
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
			view = LayoutInflater.from(activity).inflate(
					R.layout.homework_list_teacher_item2, parent, false);
			holder.photoGrid = (NoScrollGridView) view
					.findViewById(R.id.grid);

			holder.subjectView = (TextView) view.findViewById(R.id.tv_subject);
			holder.authorView = (TextView) view.findViewById(R.id.tv_author);
			holder.timeView = (TextView) view.findViewById(R.id.tv_time);

			holder.statusView = (TextView) view.findViewById(R.id.tv_status);
			holder.revertCountView = (TextView) view.findViewById(R.id.tv_revert_count);
			holder.contentView = (TextView) view.findViewById(R.id.tv_content);
			holder.photoGrid = (NoScrollGridView) view.findViewById(R.id.grid);
			holder.startTimeView = (TextView) view.findViewById(R.id.tv_start_time);
			holder.endTimeView = (TextView) view.findViewById(R.id.tv_end_time);

			// Opens the discussion screen for the row's homework.
			holder.flagView = view.findViewById(R.id.flag);
			holder.replyList = (NoScrollListView) view
					.findViewById(R.id.listview_noscroll);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final HomeworkListModel model = getModel(position);

		// 课程简称
		if (model.getCircleCourse() != null
				&& !TextUtils.isEmpty(model.getCircleCourse().getShortName())) {
			// The badge text is the short name, while the background lookup below uses the full
			// course name, with course_bg_1 as the fallback for unmapped names.
			holder.subjectView.setText(model.getCircleCourse().getShortName());
			
			String courseName = model.getCircleCourse().getCourseName();
			if(courseBgMap.containsKey(courseName)){
				holder.subjectView.setBackgroundResource(courseBgMap.get(courseName).intValue());
			} else {
				holder.subjectView.setBackgroundResource(R.drawable.course_bg_1);
			}
		}
		// 老师姓名
		holder.authorView.setText(model.getTeacherName());
		// 用时
		holder.timeView.setText(model.getCostTime());
		// 回复数
		holder.revertCountView.setText(String.valueOf(model.getCountNum()));
		// 作业内容
		holder.contentView.setText(model.getContent());
		// 开始时间
		holder.startTimeView.setText(TimeUtils.formatDateMinute(model.getCrtTime()));
		// 截止时间
		holder.endTimeView.setText(TimeUtils.formatDateTime(model.getLastestFinish()));

		// States 0, 1 and 3 are shown in red; state 2 sets only the text.
		if (viewType != 2) {
			// 状态
			if (model.getState() == 0) {
				holder.statusView.setText(R.string.homework_submitState_0);
				holder.statusView.setTextColor(activity.getResources().getColor(R.color.bx_red));
			} else if (1 == model
					.getState()) {
				holder.statusView.setText(R.string.homework_submitState_1);
				holder.statusView.setTextColor(activity.getResources().getColor(R.color.bx_red));
			} else if (2 == model
					.getState()) {
				holder.statusView.setText(R.string.homework_submitState_2);
			} else if (3 == model.getState()) {
				holder.statusView.setText(R.string.homework_submitState_3);
				holder.statusView.setTextColor(activity.getResources().getColor(R.color.bx_red));
			}
		}

		// Clears any adapter left over from a recycled row before this model's images are decided.
		holder.photoGrid.setAdapter(null);
		if (models != null && models.size() > 0) {
			final ArrayList<String> pics_pre = new ArrayList<String>(); // 预览图
			final ArrayList<String> pics_view = new ArrayList<String>(); // 大图
			final ArrayList<String> others = new ArrayList<String>(); // 附件
			if (!TextUtils.isEmpty(model.getFileUrl())) {
				// Non-image entries go to others and are not shown in the grid.
				String[] urls = model.getFileUrl().split(";");
				for (int i = 0; i < urls.length; i++) {
					if (MIMEUtils.getInstance().isImage(urls[i])) {
						String url = urls[i];
						int cut = url.indexOf("?") < 0 ? url.length() : url.indexOf("?");
						// Each image URL is cut at its first '?': "p/a.jpg?t=1" gives
						// "p/a.jpg.view" and "p/a.jpg.pre". A URL without '?' is used whole.
						pics_view.add(url.substring(0, cut)
								+ ".view");
						String viewUrl = url.substring(0, cut)
								+ ".pre";
						pics_pre.add(viewUrl);
					} else {
						others.add(urls[i]);
					}
				}
				// The grid is shown only when at least one image URL was found.
				if (pics_pre.size() > 0) {
					holder.photoGrid.setVisibility(View.VISIBLE);
					holder.photoGrid.setAdapter(new GridAdapter(activity,
							pics_pre));
				} else{
					holder.photoGrid.setVisibility(View.GONE);
				}

				// pics_view and pics_pre are filled in the same order, so a tapped preview
				// position also selects the matching full-size image.
				holder.photoGrid
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int pos, long id) {
								Intent i = new Intent(activity, BxGallery.class);
								i.putExtra("org.boxiao.IMAGES", pics_view);
								i.putExtra("org.boxiao.IMAGE_POSITION", pos); // 当前点击位置
								i.putExtra("org.boxiao.IMAGE_SIZE",
										activity.getResources()
												.getDimensionPixelSize(R.dimen.view_80dp));
								activity.startActivity(i);
							}
						});
			}
		}

		holder.flagView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, HomeworkDiscussList.class);
				// putExtra accepts the model only as a Parcelable or Serializable type, and the
				// whole object is passed to the discussion screen.
				i.putExtra("model", model);
				activity.startActivity(i);

			}
		});

		return view;
	}

	/**
	 * 构建课程背景Map
	 */
	private Map<String, Integer> buildCourseBgMap(String[] keys, int[] values) {
		// Pairs keys[i] with values[i]; a repeated key keeps the last drawable.
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i], values[i]);
		}
		return map;
	}

	/**
	 * Caches the row's child views for reuse when rows are recycled; replyList is looked up but
	 * not bound in getView.
	 */
	public class ViewHolder {
		TextView authorView;
		TextView timeView;
		TextView contentView;
		TextView startTimeView;
		TextView endTimeView;
		TextView subjectView;
		TextView statusView;
		TextView revertCountView;
		NoScrollGridView photoGrid;
		View flagView;
		NoScrollListView replyList;
	}

}
