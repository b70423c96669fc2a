package org.alrenor.ui.school.homework.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.utils.FileDownloader;
import org.alrenor.utils.FileUtils;
import org.alrenor.utils.MIMEUtils;

public class NoScrollListAdapter extends BaseAdapter{
    /**
     * Caller's list, not copied; null counts as empty.
     */
    List<String> urls;
    private Activity context;
    /**
     * Cached singleton used to pick an icon from a file name.
     */
    private MIMEUtils mimeUtils;

    @Override
    public Object getItem(int i) {
        return getUrl(i);
    }

    public NoScrollListAdapter(Activity cxt, List<String> data){
        this.urls = data;
        this.context = cxt;
        this.mimeUtils = MIMEUtils.getInstance();
    }


    @Override
    public int getCount() {
        return urls == null ? 0 : urls.size();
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
            view = LayoutInflater.from(context).inflate(R.layout.homework_noscroll_item, null);
            holder.fileName = (TextView)view.findViewById(R.id.fileName);
            holder.iconType = (ImageView)view.findViewById(R.id.icon_type);
            holder.download=view.findViewById(R.id.download);
            holder.loaded=view.findViewById(R.id.loaded);
            holder.body=view.findViewById(R.id.body);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        holder.iconType.setVisibility(View.VISIBLE);

        try {
            final String url = getUrl(pos);
            if (!url.startsWith("http://")) {

                holder.fileName.setText(url);
                holder.iconType.setBackgroundResource(mimeUtils.getFileIconResId(url));

            }else{

                // the file name is everything after the "?fname=" parameter
                final String fileName=url.substring(url.indexOf("?fname=")+7, url.length());
                holder.fileName.setText(URLDecoder.decode(fileName, "UTF-8"));
                // The icon, the local path and the download all use the still-encoded name; only
                // the displayed text is decoded.
                holder.iconType.setBackgroundResource(mimeUtils.getFileIconResId(fileName));



                StringBuilder filePath=new StringBuilder();
                filePath.append(FileUtils.getDownloadDir())
                        .append(File.separator)
                        .append(fileName);


                File file=new File(filePath.toString());

                // Canonical paths resolve segments such as "..", so a name that would point
                // outside the download directory hides both indicators and removes the click
                // handler. getCanonicalPath can throw IOException, which the outer catch handles.
                if (!isInsideDir(new File(String.valueOf(FileUtils.getDownloadDir())), file)) {
                    holder.download.setVisibility(View.GONE);
                    holder.loaded.setVisibility(View.GONE);
                    holder.body.setOnClickListener(null);
                    return view;
                }

                // An existing local file shows the loaded indicator; otherwise the row offers a
                // download.
                if(file!=null&&file.exists()){
                    holder.download.setVisibility(View.GONE);
                    holder.loaded.setVisibility(View.VISIBLE);
                }else{
                    holder.download.setVisibility(View.VISIBLE);
                    holder.loaded.setVisibility(View.GONE);
                }

                // A final copy of the holder so the anonymous listeners can capture it.
                final  ViewHolder holder1=holder;
                holder.body.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Disabling the row blocks repeated taps until the download listener
                        // reports success or failure.
                        holder1.body.setClickable(false);
                          final FileDownloader.FileDownLoadListener listener=new FileDownloader.FileDownLoadListener(){
                            @Override
                            public void onSuccess(String localUrl) {
                                // Both callbacks post their view changes through runOnUiThread, so
                                // views are touched on the UI thread whichever thread reports the
                                // result.
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder1.body.setClickable(true);
                                        holder1.download.setVisibility(View.GONE);
                                        holder1.loaded.setVisibility(View.VISIBLE);
                                    }
                                });

                            }
                            @Override
                            public void onError() {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder1.body.setClickable(true);
                                    }
                                });

                            }
                        };
                        // The background task posts straight back to the UI thread, so
                        // FileDownloader is created and started on the UI thread.
                        BxApplication.getInstance().runOnBackground(new Runnable() {
                            @Override
                            public void run() {


                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileDownloader loader=new FileDownloader(context);
                                        loader.setFileDownLoadListener(listener);
                                        loader.downloadToDefaultDir(url, fileName);
                                    }
                                });

                            }
                        });

                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Returns null only when the list is null; an out-of-range index throws from List.get.
     */
    public String getUrl(int pos) {
        return urls == null ? null : urls.get(pos);
    }

    /**
     * Appending a separator to the base path keeps sibling directories from matching. Example:
     * with base "/dl", the path "/dl2/x" is rejected while "/dl/x" is accepted.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private static class ViewHolder {
        public TextView fileName;
        public ImageView iconType;
        public View download;
        public View loaded;
        public View  body;
    }
}
