/*
 * Supplies an AdapterView with one text row per CommentData entry, reusing recycled rows through a
 * ViewHolder kept in the row's tag. Each row is rendered from HTML: the commenter's full name in a
 * fixed font colour, then the comment text, with a reply form that also names the target user when
 * one is set.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.server.CommentData;

public class ExcellentWorktailDeCommentAdapter extends BaseAdapter {
	private Context context;
	private List<CommentData> comments;
	private String className = getClass().getName();

	@Override
	public Object getItem(int position) {

		return getComment(position);
	}

	public ExcellentWorktailDeCommentAdapter(Context context,
			List<CommentData> comment) {
		this.comments = comment;
		this.context = context;
	}

	@Override
	public int getCount() {
		return comments == null ? 0 : comments.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		@InjectView(R.id.content)
		TextView content;

		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}

	}

	@Override
	public View getView(int pos, View convertView, ViewGroup group) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.excellentwork_detail_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CommentData bean = getComment(pos);
		holder.content.setText(bean.content);
		String des;
		// equals is called on the literal, so a null targetUserId does not throw and falls into
		// the reply branch. E.g. fullName A and content hi give a coloured "A: " then hi; with
		// targetFullName B it becomes a coloured A, the reply word, a coloured "B: " and hi.
		if ("".equals(bean.targetUserId)) {
			des = "<font color=#587196>" + bean.fullName + ": </font>"
					+ bean.content;
			holder.content.setText(Html.fromHtml(des));
		} else {
			des = "<font color=#587196>" + bean.fullName + "</font> 回复 "
					+ "<font color=#587196>" + bean.targetFullName + ": </font>"
					+ bean.content;
			holder.content.setText(Html.fromHtml(des));
		}

		return convertView;
	}

	public CommentData getComment(int position) {
		return comments == null ? null : comments.get(position);
	}

}
