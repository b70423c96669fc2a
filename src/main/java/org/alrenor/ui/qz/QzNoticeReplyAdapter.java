/*
 * Binds a list of notice replies to rows showing the replier's avatar, name and reply time,
 * reusing recycled rows through a ViewHolder stored in each row's tag. The reply text row is shown
 * only when the adapter was built with showReplyContent set and the reply has text.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.QzNoticeReply;
import org.alrenor.utils.TimeUtils;

/**
 * <p> 圈子回复列表Adapter </p>
 */
public class QzNoticeReplyAdapter extends BaseAdapter {
    Context context;
    List<QzNoticeReply> replies;
    ImageLoader imageLoader;
    /**
     * When false, every row hides its reply text, whatever the data holds.
     */
    boolean showReplyContent;

    public QzNoticeReplyAdapter(List<QzNoticeReply> data, Context cxt, boolean showReplyContent) {
        this.replies = data;
        this.context = cxt;
        this.showReplyContent = showReplyContent;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list shows no rows instead of failing.
        return replies == null ? 0 : replies.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are looked up once; later recycled rows reuse
        // them from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.qz_notice_reply_item, null);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.replyName);
            holder.timeView = (TextView) convertView.findViewById(R.id.replyTime);
            holder.contentView = (TextView) convertView.findViewById(R.id.replyContent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        QzNoticeReply bean = replies.get(position);
        imageLoader.displayImage(bean.getAvatarUrlPre(), holder.avatarView);
        holder.nameView.setText(bean.getReplierName());
        holder.timeView.setText(TimeUtils.formatDateMinute(bean.getReplyTime()));
        // The text is cleared as well as hidden, so a recycled row never shows an earlier reply's
        // content.
        if (showReplyContent && !TextUtils.isEmpty(bean.getReplyContent())) {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(bean.getReplyContent());
        } else {
            holder.contentView.setVisibility(View.GONE);
            holder.contentView.setText("");
        }
        return convertView;
    }

    class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView timeView;
        TextView contentView;
    }
}
