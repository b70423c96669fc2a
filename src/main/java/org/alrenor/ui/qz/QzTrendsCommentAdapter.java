/*
 * Renders each comment as one rich-text line: the author's name, then the reply word and the
 * target's name when a target is set, then a colon and the comment body. getView reuses rows
 * through a ViewHolder kept in the view tag and builds each line in buildContent from anchor
 * strings made by buildUserLink. It then lays a MyURLSpan over every range that Html.fromHtml
 * marked as a link, so names get their own color and lose the underline.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.server.CommentData;
import org.alrenor.ui.common.TextViewFixTouchConsume;
import org.alrenor.utils.LogUtils;

/**
 * 评论列表adapter
 */
public class QzTrendsCommentAdapter extends BaseAdapter {


    private List<CommentData> comments;
    private Context context;
    private String contextId;


    /**
     * The list is stored as passed in, not copied; a null list makes getCount report zero.
     */
    public QzTrendsCommentAdapter(Context cxt, List<CommentData> data, String contextId) {
        this.comments = data;
        context = cxt;
        this.contextId = contextId;
    }

    @Override
    public int getCount() {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public Object getItem(int index) {
        return getComment(index);
    }

    @Override
    public long getItemId(int arg0) {
        // The row position serves as the id.
        return arg0;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup arg2) {
        final ViewHolder holder;

        // Only a new row inflates the layout and caches the text view in its tag; a recycled row
        // reads the holder back and skips the lookup.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.homework_discussl_istview_item, null);
            holder.textContent = (TextViewFixTouchConsume) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CommentData reply = getComment(pos);
        SpannableStringBuilder ssb = buildContent(reply);
        holder.textContent.setText(ssb);

        // Html.fromHtml turns each anchor into a URLSpan; each such range also gets a MyURLSpan
        // over the same start and end, so a name shown as "Ann" carries both spans. A span whose
        // start or end is -1 is skipped.
        URLSpan[] urlSpans = ssb.getSpans(0, ssb.length(), URLSpan.class);
        if (urlSpans != null) {
            MyURLSpan myURLSpan = null;
            for (URLSpan url : urlSpans) {
                myURLSpan = new MyURLSpan(url.getURL());
                int spanStart = ssb.getSpanStart(url);
                int spanEnd = ssb.getSpanEnd(url);
                if (spanStart != -1 && spanEnd != -1)
                    ssb.setSpan(myURLSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The text is set again so the view takes up the spans added after the first setText.
            holder.textContent.setText(ssb);
        }


        return convertView;
    }

    /**
     * The author link always comes first. The reply word and the target link are added only when
     * targetFullName is non-empty.
     */
    private SpannableStringBuilder buildContent(CommentData tcBean) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        ssb.append(Html.fromHtml(buildUserLink(tcBean.fullName, tcBean.id)));

        String targetFullName = tcBean.targetFullName;
        if (!TextUtils.isEmpty(targetFullName))
            ssb.append(context.getString(R.string.reply)).append(Html.fromHtml(buildUserLink(tcBean.targetFullName, tcBean.id)));

        // The body is appended as plain text, not parsed as HTML.
        ssb.append(":").append(tcBean.content);
        return ssb;
    }

    /**
     * Returns null when the list is null; otherwise an out-of-range pos throws from List.get.
     */
    public CommentData getComment(int pos) {
        return comments == null ? null : comments.get(pos);
    }

    private String buildUserLink(String name, String id) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a href=\"")
                .append("alrenor://userid/")
                .append(id)
                .append("\">")
                .append(name)
                .append("</a> ");
        return sb.toString();
    }

    private static class ViewHolder {
        public TextViewFixTouchConsume textContent;
    }


    private class MyURLSpan extends ClickableSpan {
        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            if (!mUrl.startsWith("alrenor://userid/reply/")) {
                ds.setColor(Color.argb(0xff, 0x57, 0x6b, 0x95));
            }
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            LogUtils.debug("", "mUrl=" + mUrl);
        }
    }

}
