/*
 * Renders mail attachments as rows in one of two modes chosen at construction. In send mode each
 * row shows a delete button that passes its position back to the hosting SendMail activity.
 * Otherwise each row shows a download marker or a downloaded marker, depending on whether a file
 * with the attachment's base name exists in the download directory. In both modes, tapping the
 * file name starts a download through FileDownloader, whose listener updates the row's markers and
 * restores clickability on the UI thread. Row views are recycled through a ViewHolder kept in each
 * view's tag.
 */
package org.alrenor.ui.school.mail.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.ui.school.mail.SendMail;
import org.alrenor.ui.school.mail.model.Attachment;
import org.alrenor.utils.FileDownloader;
import org.alrenor.utils.FileUtils;
import org.alrenor.utils.MIMEUtils;

public class AttachListAdapter extends BaseAdapter {
    /**
     * Shared MIMEUtils instance, used only to pick the icon that matches a file name's type.
     */
    private MIMEUtils mimeUtils;

    @Override
    public Object getItem(int position) {
        return this.getAttachment(position);
    }


    List<Attachment> attachments;
    private Activity activity;
    /**
     * True puts every row into delete mode, and the hosting activity must then be a SendMail
     * because the delete click casts it to one.
     */
    private boolean isSend=false;

    public AttachListAdapter(Activity cxt, List<Attachment> data, boolean isSend) {
        attachments = data;
        activity = cxt;
        mimeUtils = MIMEUtils.getInstance();
        this.isSend=isSend;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
        return attachments == null ? 0 : attachments.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.homework_noscroll_item, null);
            holder.fileName = (TextView)convertView.findViewById(R.id.fileName);
            holder.icon=(ImageView)convertView.findViewById(R.id.icon_type);
            holder.delete=(ImageView)convertView.findViewById(R.id.delete);
            holder.download=convertView.findViewById(R.id.download);
            holder.loaded=convertView.findViewById(R.id.loaded);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        holder.icon.setVisibility(View.VISIBLE);
        // Any exception while binding, such as a bad position or a null attachment, is printed,
        // and the partly bound view is still returned.
        try {
            final ViewHolder clickHolder = holder;
            Attachment attach = this.getAttachment(pos);
            final String fileName = attach.getFileName();
            final String url=attach.getUrl();
            // The on-disk name is the last path segment, so the existence check below and the
            // download both target the same file.
            final String localName = localFileName(fileName);
            holder.fileName.setText(fileName);
            holder.icon.setBackgroundResource(mimeUtils.getFileIconResId(fileName));
            //已下载
            StringBuilder localUrl=new StringBuilder();
            // For example, a download directory "/d" and a local name "report.pdf" give the path
            // "/d/report.pdf".
            localUrl.append(FileUtils.getDownloadDir()).append(File.separator).append(localName);
            File file=new File(localUrl.toString());
            if(isSend) {
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast assumes a SendMail activity built this adapter in send mode,
                        // and pos is the row position captured when this view was bound.
                        SendMail send=(SendMail)activity;
                        send.removeAttachment(pos);
                    }
                });

            }else{
                if (file!=null&&file.exists()){
                    holder.download.setVisibility(View.GONE);
                    holder.loaded.setVisibility(View.VISIBLE);
                }else{
                    holder.download.setVisibility(View.VISIBLE);
                    holder.loaded.setVisibility(View.GONE);
                }
            }

            holder.fileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the name blocks repeat taps while a download is running; both
                    // listener callbacks turn it back on.
                    clickHolder.fileName.setClickable(false);
                    final FileDownloader.FileDownLoadListener listener = new FileDownloader.FileDownLoadListener() {
                        @Override
                        public void onSuccess(String filePath) {
                            // runOnUiThread runs the update at once when already on the UI thread
                            // and posts it otherwise, so a callback from any thread can touch the
                            // views.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    clickHolder.fileName.setClickable(true);
                                    clickHolder.download.setVisibility(View.GONE);
                                    clickHolder.loaded.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed download leaves the markers unchanged and only
                                    // re-enables the name.
                                    clickHolder.fileName.setClickable(true);
                                }
                            });

                        }
                    };
                    //下载附件
                    BxApplication.getInstance().runOnTaskExecutor(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The executor task only posts back to the UI thread, so the
                                    // FileDownloader is built and started on the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FileDownloader loader=new FileDownloader(activity);
                                            loader.setFileDownLoadListener(listener);
                                            loader.downloadToDefaultDir(url,localName);
                                        }
                                    });



                                }
                            }
                    );

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public Attachment getAttachment(int position) {
        // Returns null only when no list was given; an out-of-range position throws from List.get.
        return attachments == null ? null : attachments.get(position);
    }

    /**
     * Backslashes become slashes before the last segment is taken, so "docs\2\report.pdf" and
     * "docs/2/report.pdf" both give "report.pdf"; a null name gives null.
     */
    private static String localFileName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name.replace('\\', '/')).getName();
    }

    /**
     * Caches a row's child views so that rebinding a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        public TextView fileName;
        public ImageView icon;
        public ImageView delete;
        public View download;
        public View loaded;
    }
}
