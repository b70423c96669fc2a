/*
 * Binds each HomeworkUserwork to one list row: its avatar is loaded through the shared
 * ImageLoader, and its name and three status codes are shown as text, with a badge for excellent
 * work. The adapter keeps the list reference it was given, so the owner changes that list and
 * calls notifyDataSetChanged to redraw.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.R;
import org.alrenor.model.HomeworkUserwork;

public class HomeworkEvaluateOnLineAdapter extends BaseAdapter {
	private Context context;
	private List<HomeworkUserwork> datas;
	/**
	 * These static maps are shared by all instances and turn status codes "0" and "1" into labels.
	 * Any other code or a null code finds no entry, so the label is set to null and shows no text.
	 */
	private static Map<String, String> submitTexts = new HashMap<String, String>();
	private static Map<String, String> evaluateTexts = new HashMap<String, String>();
	private static Map<String, String> readTexts = new HashMap<String, String>();

	static {
		submitTexts.put("0", "未提交");
		submitTexts.put("1", "已提交");
		evaluateTexts.put("0", "未批复");
		evaluateTexts.put("1", "已批复");
		readTexts.put("0", "未读");
		readTexts.put("1", "已读");
	}

	public HomeworkEvaluateOnLineAdapter(Context context, List<HomeworkUserwork> datas) {
		super();
		this.context = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return datas == null ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas == null ? null : datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when no recycled view is offered; its child views are cached
		// in a ViewHolder kept as the view's tag.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.homework_evaluate_online_item, null);
			holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
			holder.fullNameView = (TextView) view.findViewById(R.id.fullname);
			holder.submitView = (TextView) view.findViewById(R.id.is_submit);
			holder.evaluateView = (TextView) view.findViewById(R.id.is_evaluate);
			holder.readView = (TextView) view.findViewById(R.id.is_read);
			holder.excellentView = (ImageView) view.findViewById(R.id.excellent);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		bindView(holder, position);
		return view;
	}

	private void bindView(ViewHolder holder, int position) {
		HomeworkUserwork item = (HomeworkUserwork) getItem(position);
		ImageLoader.getInstance().displayImage(item.getAvatar(), holder.avatarView);
		holder.fullNameView.setText(item.getFullName());
		holder.submitView.setText(submitTexts.get(item.getIsSubmit()));
		holder.evaluateView.setText(evaluateTexts.get(item.getIsEvaluate()));
		holder.readView.setText(readTexts.get(item.getIsRead()));
		// Only "1" shows the badge. The else branch hides it explicitly, because a recycled row
		// may still show the badge from the item it displayed before.
		if ("1".equals(item.getIsExcellent())) {
			holder.excellentView.setVisibility(View.VISIBLE);
		} else {
			holder.excellentView.setVisibility(View.GONE);
		}
	}

	private class ViewHolder {
		public ImageView avatarView;
		public TextView fullNameView, submitView, evaluateView, readView;
		public ImageView excellentView;
	}
}
