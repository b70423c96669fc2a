/*
 * Supplies one row per reply from a list it holds by reference, so callers change that list and
 * then call notifyDataSetChanged. getView reuses a row's tagged ViewHolder and fills name,
 * content, time and avatar from the reply at that position.
 */
package org.alrenor.ui.school.hw4feedback;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.RepliesData;

public class HWFeedbackDetailTeaAdapter extends BaseAdapter {

    private Context context;
    private List<RepliesData> replies;

    @Override
    public Object getItem(int i) {
        return getReply(i);
    }

    public HWFeedbackDetailTeaAdapter(Context _context, List<RepliesData> data) {
        this.context = _context;
        this.replies = data;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return replies == null ? 0 : replies.size();
    }

    public RepliesData getReply(int position) {
        return replies == null ? null : replies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its ID.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and tagged; a recycled row already carries the holder from
        // its first use.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.hw_feedback_detail_tea_item, null);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        RepliesData model = getReply(position);
        // A null reply leaves the row as it was, so a recycled row may still show an earlier
        // reply.
        if (model == null) {
            return v;
        }
        holder.replyName.setText(model.fullName);
        holder.replyContent.setText(model.replyContent);
        holder.replyTime.setText(model.createTime);
        ImageLoader.getInstance().displayImage(model.userAvatar, holder.avatar);
        // A value of 2 replaces the content with a deleted notice in red. Other values restore the
        // default colors, because a recycled row may have turned red before.
        if (model.isReplied == 2) {
            holder.replyContent.setText("该回复已被删除");
            holder.replyContent.setTextColor(context.getResources().getColor(R.color.red3));
        } else {
            holder.replyContent.setTextColor(holder.defaultContentColors);
        }
        return v;
    }

    public class ViewHolder {
        @InjectView(R.id.avatar)
        ImageView avatar;

        @InjectView(R.id.replyName)
        TextView replyName;

        @InjectView(R.id.replyTime)
        TextView replyTime;

        @InjectView(R.id.replyContent)
        TextView replyContent;

        /**
         * Captured once per row, before anything recolors the text, for restoring after a deleted
         * reply.
         */
        ColorStateList defaultContentColors;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
            defaultContentColors = replyContent.getTextColors();
        }
    }
}
