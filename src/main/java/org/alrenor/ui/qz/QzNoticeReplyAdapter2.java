package org.alrenor.ui.qz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.NoticeBean2;
import org.alrenor.model.RepliesData;

public class QzNoticeReplyAdapter2 extends BaseAdapter {
	private List<RepliesData>	replies;
	private QzNoticeDetail				activity;
	private ClazzBean					clazz;
	private NoticeBean2				notice;
	private ImageLoader				imageLoader;

	public QzNoticeReplyAdapter2(List<RepliesData> replies,
			QzNoticeDetail activity, ClazzBean clazz, NoticeBean2 clazzNotice) {
		this.replies = replies;
		this.activity = activity;
		this.clazz = clazz;
		this.notice = clazzNotice;
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return replies == null ? 0 : replies.size();
	}

	@Override
	public Object getItem(int position) {
		return getReply(position);
	}

	public RepliesData getReply(int position) {
		return replies == null ? null : replies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.qz_notice_reply_item, null);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.avatar);
			holder.replyName = (TextView) convertView
					.findViewById(R.id.replyName);
			holder.replyTime = (TextView) convertView
					.findViewById(R.id.replyTime);
			holder.replyContent = (TextView) convertView
					.findViewById(R.id.replyContent);
			holder.replyDelete = (TextView) convertView
					.findViewById(R.id.reply_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// set on every bind so a recycled row deletes its current reply
		holder.replyDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RepliesData nrb = getReply(position);
				activity.deleteReply(nrb.id);
			}

		});
		RepliesData bean = replies.get(position);
		holder.replyName.setText(bean.fullName);
		holder.replyTime.setText(bean.createTime);
		holder.replyContent.setVisibility(View.VISIBLE);
		String isReplied = String.valueOf(bean.isReplied);
		if ("3".equals(clazz.getRoleInClazz())) {// it's a parent
			if ("0".equals(isReplied)) {// has'nt replied
				holder.replyContent.setText("");
				if ("1".equals(notice.getNeedReplyPar())) {// need reply
					activity.replyEditLayout.setVisibility(View.VISIBLE);
				} else {
					activity.replyEditLayout.setVisibility(View.GONE);
				}
			} else if ("1".equals(isReplied)) {// replied
				holder.replyContent.setText(bean.replyContent);
				holder.replyContent
						.setTextColor(activity.getResources().getColor(R.color.black));
				activity.replyEditLayout.setVisibility(View.GONE);
			} else if ("2".equals(isReplied)) {// delete
				holder.replyContent.setText(R.string.reply_has_delete);
				holder.replyContent
						.setTextColor(activity.getResources().getColor(R.color.red3));
				if ("1".equals(notice.getNeedReplyPar())) {// need reply
					activity.replyEditLayout.setVisibility(View.VISIBLE);
				} else {
					activity.replyEditLayout.setVisibility(View.GONE);
				}
			}
			holder.replyDelete.setVisibility(View.INVISIBLE);
		} else if ("4".equals(clazz.getRoleInClazz())) {// it's a student
			if ("0".equals(isReplied)) {// has'nt replied
				holder.replyContent.setText("");
				if ("1".equals(notice.getNeedReplyStu())) {// need reply
					activity.replyEditLayout.setVisibility(View.VISIBLE);
				} else {
					activity.replyEditLayout.setVisibility(View.GONE);
				}
			} else if ("1".equals(isReplied)) {// replied
				holder.replyContent.setText(bean.replyContent);
				holder.replyContent
						.setTextColor(activity.getResources().getColor(R.color.black));
				activity.replyEditLayout.setVisibility(View.GONE);
			} else if ("2".equals(isReplied)) {// delete
				holder.replyContent.setText(R.string.reply_has_delete);
				holder.replyContent
						.setTextColor(activity.getResources().getColor(R.color.red3));
				if ("1".equals(notice.getNeedReplyStu())) {// need reply
					activity.replyEditLayout.setVisibility(View.VISIBLE);
				} else {
					activity.replyEditLayout.setVisibility(View.GONE);
				}
			}
			holder.replyDelete.setVisibility(View.INVISIBLE);
		} else if ("6".equals(clazz.getRoleInClazz())) {
			activity.replyEditLayout.setVisibility(View.GONE);
			if (!"2".equals(isReplied)) {// delete or not
				holder.replyDelete.setVisibility(View.VISIBLE);
			} else {
				holder.replyDelete.setVisibility(View.INVISIBLE);
			}

			if ("0".equals(isReplied)) {// has'nt replied
				holder.replyContent.setText("");
			} else if ("1".equals(isReplied)) {// replied
				holder.replyContent.setText(bean.replyContent);
				holder.replyContent
						.setTextColor(activity.getResources().getColor(R.color.black));
			} else if ("2".equals(isReplied)) {// delete
				holder.replyContent.setText(R.string.reply_has_delete);
				holder.replyContent
						.setTextColor(activity.getResources().getColor(R.color.red3));
			}

		} else if ("1".equals(clazz.getRoleInClazz())) {
			activity.replyEditLayout.setVisibility(View.GONE);
			if (clazz.getUserId().equals(notice.getUserId())
					&& !"2".equals(isReplied)) {// show delete button
				holder.replyDelete.setVisibility(View.VISIBLE);
			} else {
				holder.replyDelete.setVisibility(View.INVISIBLE);
			}
			if ("0".equals(isReplied)) {// has'nt replied
				holder.replyContent.setText("");
			} else if ("1".equals(isReplied)) {// replied
				holder.replyContent.setText(bean.replyContent);
				holder.replyContent
						.setTextColor(activity.getResources().getColor(R.color.black));
			} else if ("2".equals(isReplied)) {// delete
				holder.replyContent.setText(R.string.reply_has_delete);
				holder.replyContent
						.setTextColor(activity.getResources().getColor(R.color.red3));
			}
		}
		return convertView;
	}

	class ViewHolder {
		TextView	replyName;
		TextView	replyTime;
		TextView	replyContent;
		TextView	replyDelete;
		ImageView	avatar;
	}
}
