/*
 * Shows a discussion's replies, with each row giving the replier's name as a link followed by the
 * reply text. setHtmlText parses the link markup and swaps every URLSpan for a MyURLSpan over the
 * same range. MyURLSpan sets the link colour and underline, and it logs the address when tapped.
 * Rows reuse their inflated view through ViewHolder.
 */
package org.alrenor.ui.school.homework.adapter;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.common.TextViewFixTouchConsume;
import org.alrenor.ui.school.homework.BbsBase;
import org.alrenor.ui.school.homework.model.Reply;
import org.alrenor.utils.LogUtils;

public class DiscussListviewItemAdapter extends BaseAdapter {

    private static class ViewHolder {
        public TextViewFixTouchConsume contentView;
    }

    private BbsBase bbsBase;

    private List<Reply> replies;
    private String bbsId;

    @Override
    public Object getItem(int i) {
        return getReply(i);
    }

    public DiscussListviewItemAdapter(BbsBase bbsBase, List<Reply> replies, String bbsId) {

        this.replies = replies;
        this.bbsBase = bbsBase;
        this.bbsId = bbsId;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return replies == null ? 0 : replies.size();
    }


    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup arg2) {
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();

            // bbsBase serves as the Context for inflation.
            view = LayoutInflater.from(bbsBase).inflate(R.layout.homework_discussl_istview_item,
                    null);
            holder.contentView = (TextViewFixTouchConsume) view.findViewById(R.id.content);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        Reply reply = getReply(pos);

        // The name link is set first and the reply text appended after it, so only the name
        // carries a span. The movement method set next replaces the LinkMovementMethod set inside
        // setHtmlText.
        setHtmlText(holder.contentView, buildUserLink(reply.getF(), reply.getI()));
        holder.contentView.append(reply.getC());
        holder.contentView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());

        return view;
    }


    public Reply getReply(int pos) {
        // Returns null for a null list; otherwise, an out-of-range position throws from the list.
        return replies == null ? null : replies.get(pos);
    }


    private String buildUserLink(String name, String id) {
        return "<a href=\"alrenor://userid/" + id + "\">" + name + "</a> ";
    }

    private void setHtmlText(TextView tv, String htmlText) {
        tv.setText(Html.fromHtml(htmlText));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = tv.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) tv.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            // The copy keeps the text but has its spans cleared, so only the replacement spans
            // remain. Their start and end are read from the original spannable sp.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();// should clear old spans
            for (URLSpan url : urls) {
                MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tv.setText(style);
        }
    }

    /**
     * Re-composes the raw html text URL.
     */
    private class MyURLSpan extends ClickableSpan {
        private String url;

        MyURLSpan(String url) {
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            if (!url.startsWith("alrenor://userid/reply/")) {
                ds.setColor(ds.linkColor);
            }
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {

            // A tap only logs the address.
            LogUtils.debug("", "mUrl=" + url);

        }

    }

}
