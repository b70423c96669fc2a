/*
 * Binds one class's NoticeBean2 entries to qz_notice_item2 rows: title, creation time, content,
 * author, read and reply tallies, attachment marker, an image grid that opens a gallery, and a
 * reply-status icon. The class's role decides which reply flag drives that icon. Rows are recycled
 * through a ViewHolder, so most views have their visibility set in both branches.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.FileBean;
import org.alrenor.model.NoticeBean2;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.school.homework.view.NoScrollGridView;

public class QZNoticeAdapter2 extends BaseAdapter {
	private List<NoticeBean2> notices;
	private Context context;
	/**
	 * Its getRoleInClazz value picks which reply flag is checked for each row.
	 */
	private ClazzBean clazz;

	@Override
	public Object getItem(int position) {
		// Unlike QZNoticeAdapter, this returns the notice itself.
		return getNoticeAt(position);
	}

	public QZNoticeAdapter2(List<NoticeBean2> data, Context cxt, ClazzBean bean) {
		this.notices = data;
		this.context = cxt;
		this.clazz = bean;

	}

	@Override
	public int getCount() {
		return notices == null ? 0 : notices.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.qz_notice_item2, null);

			holder.titleText = (TextView) view.findViewById(R.id.tv_title);
			holder.timeText = (TextView) view.findViewById(R.id.tv_time);
			holder.contentText = (TextView) view
					.findViewById(R.id.tv_content);
			holder.readText = (TextView) view.findViewById(R.id.tv_read);
			holder.replyText = (TextView) view.findViewById(R.id.tv_reply);
			holder.nameText = (TextView) view.findViewById(R.id.tv_name);
			holder.attachIcon = view.findViewById(R.id.img_attach);
			holder.flagIcon = (ImageView) view.findViewById(R.id.img_flag);
			holder.imageGrid = (NoScrollGridView) view
					.findViewById(R.id.grid);
			holder.replyStatusIcon = (ImageView) view
					.findViewById(R.id.notice_reply_status);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		NoticeBean2 bean = notices.get(pos);

		holder.titleText.setText(bean.getTitle());
		holder.timeText.setText(bean.getCreateTime());
		holder.contentText.setText(bean.getContent());
		// The total is unread plus read, each parsed from a string. For example, read "12" and
		// unread "8" shows the read label followed by "12/20". Integer.valueOf throws
		// NumberFormatException for a null or non-numeric count.
		holder.readText.setText(context.getString(R.string.read)
				+ " "
				+ bean.getReadCount()
				+ "/"
				+ (Integer.valueOf(bean.getUnReadCount()) + Integer.valueOf(bean
						.getReadCount())));
		String needReplyStu = bean.getNeedReplyStu();
		String needReplyPar = bean.getNeedReplyPar();

		// The reply tally is hidden only when both flags equal "0"; a null flag does not equal
		// "0", so the tally shows. For example, 3 replied and 5 not replied shows "3/8".
		if ("0".equals(needReplyStu) && "0".equals(needReplyPar)) {
			holder.replyText.setVisibility(View.GONE);
		} else {
			holder.replyText.setVisibility(View.VISIBLE);
			holder.replyText.setText(context.getString(R.string.replyList)
					+ " "
					+ bean.getReplyCount()
					+ "/"
					+ (Integer.valueOf(bean.getUnReplyCount()) + Integer
							.valueOf(bean.getReplyCount())));
		}

		holder.nameText.setText(bean.getFullName());

		List<FileBean> fileList = bean.getFileList();
		if (fileList == null || fileList.size() == 0) {
			holder.attachIcon.setVisibility(View.GONE);
		} else {
			holder.attachIcon.setVisibility(View.VISIBLE);
		}
		final ArrayList<String> list = bean.getImageAttachment();
		// getImageAttachment must return a non-null list here, since size() is called on it
		// directly.
		if (list.size() > 0) {
			holder.imageGrid.setVisibility(View.VISIBLE);
			// A new GridAdapter and click listener are built on every bind, so a recycled grid
			// shows this row's images. The listener captures this row's list.
			GridAdapter adapter = new GridAdapter(context, list);
			holder.imageGrid.setAdapter(adapter);
			holder.imageGrid
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							// The gallery receives the whole image list, the tapped index, and the
							// 80dp dimension converted to pixels.
							Intent i = new Intent(context, BxGallery.class);
							i.putExtra("org.boxiao.IMAGES", list);
							i.putExtra("org.boxiao.IMAGE_POSITION", pos);
							int size = context.getResources()
									.getDimensionPixelSize(R.dimen.view_80dp);
							i.putExtra("org.boxiao.IMAGE_SIZE", size);
							context.startActivity(i);
						}
					});
		} else {
			holder.imageGrid.setVisibility(View.GONE);
		}

		// Only "1" and "0" set the flag. Any other value leaves whatever icon the recycled view
		// had.
		if ("1".equals(bean.getIsRead())) {
			holder.flagIcon.setImageResource(R.drawable.notice_read);
		} else if ("0".equals(bean.getIsRead())) {
			holder.flagIcon.setImageResource(R.drawable.notice_unread);
		}

		// Role "3" checks getNeedReplyPar and role "4" checks getNeedReplyStu. When the chosen
		// flag is "1", the icon shows replied or not-replied from getIsReplied. Any other role or
		// flag value hides the icon.
		if ("3".equals(clazz.getRoleInClazz())) {
			if ("1".equals(bean.getNeedReplyPar())) {
				holder.replyStatusIcon.setVisibility(View.VISIBLE);
				if ("1".equals(bean.getIsReplied())) {
					holder.replyStatusIcon
							.setBackgroundResource(R.drawable.notice_replyed);
				} else {
					holder.replyStatusIcon
							.setBackgroundResource(R.drawable.notice_not_reply);
				}
			} else {
				holder.replyStatusIcon.setVisibility(View.GONE);
			}

		} else if ("4".equals(clazz.getRoleInClazz())) {
			if ("1".equals(bean.getNeedReplyStu())) {
				holder.replyStatusIcon.setVisibility(View.VISIBLE);
				if ("1".equals(bean.getIsReplied())) {
					holder.replyStatusIcon
							.setBackgroundResource(R.drawable.notice_replyed);
				} else {
					holder.replyStatusIcon
							.setBackgroundResource(R.drawable.notice_not_reply);
				}
			} else {
				holder.replyStatusIcon.setVisibility(View.GONE);
			}
		} else {
			holder.replyStatusIcon.setVisibility(View.GONE);
		}

		return view;
	}

	class ViewHolder {
		public TextView titleText;
		public TextView timeText;
		public TextView contentText;
		public TextView readText;
		public TextView replyText;
		public TextView nameText;
		public View attachIcon;
		public ImageView flagIcon;
		public NoScrollGridView imageGrid;
		public ImageView replyStatusIcon;
	}

	public NoticeBean2 getNoticeAt(int position) {
		// Indexes the backing list directly, with no bounds check.
		return notices.get(position);
	}
}
