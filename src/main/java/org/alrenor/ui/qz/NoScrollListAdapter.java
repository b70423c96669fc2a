/*
 * Lists attached files, each row showing the decoded file name, a type icon from MIMEUtils, and
 * either a download button or a downloaded indicator depending on whether a local copy exists. The
 * local copy is looked up at Constants.downloadDir followed by the MD5 of the file URL, an
 * underscore and the raw file name. Tapping a row passes the file, a new progress dialog and both
 * indicator views to the hosting BaseActivity's openOrDownloadFile.
 */
package org.alrenor.ui.qz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.model.FileBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BxProgressDialogWithRate;
import org.alrenor.utils.MIMEUtils;
import org.alrenor.utils.Utils;

public class NoScrollListAdapter extends BaseAdapter {

    List<FileBean> files;
    private BaseActivity activity;
    private MIMEUtils mimeUtils;

    @Override
    public Object getItem(int i) {
        // Goes through getFile, so a null list gives a null item.
        return getFile(i);
    }

    public NoScrollListAdapter(BaseActivity activity_, List<FileBean> data) {
        files = data;
        activity = activity_;
        mimeUtils = MIMEUtils.getInstance();
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public long getItemId(int arg0) {
        // The position itself serves as the row id.
        return arg0;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        final ViewHolder holder;
        if (null == view) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.homework_noscroll_item, null);
            holder.fileName = (TextView) view.findViewById(R.id.fileName);
            holder.typeIcon = (ImageView) view.findViewById(R.id.icon_type);
            holder.downloadButton = view.findViewById(R.id.download);
            holder.loadedIndicator = view.findViewById(R.id.loaded);
            holder.container = view.findViewById(R.id.body);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Reset on every bind so a recycled row starts with the type icon visible.
        holder.typeIcon.setVisibility(View.VISIBLE);

        try {
            final FileBean bean = getFile(position);
            // Only the shown text is URL-decoded as UTF-8, so "a%20b.pdf" appears as "a b.pdf",
            // while the icon lookup and local path below use the raw name.
            holder.fileName.setText(URLDecoder.decode(bean.getName(), "UTF-8"));
            String path = bean.getName();
            holder.typeIcon.setBackgroundResource(mimeUtils.getFileIconResId(path));
            // Prefixing with the MD5 of the URL keeps same-named files from different URLs apart
            // in the download folder.
            String md5 = Utils.getMd5(bean.getUrl());
            File destFile = new File(Constants.downloadDir + md5 + "_" + bean.getName());
            // The indicators are chosen anew on each bind, so a recycled row never keeps the state
            // of another file.
            if (destFile != null && destFile.exists()) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.loadedIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.loadedIndicator.setVisibility(View.GONE);
            }
            // The listener is replaced on each bind and captures this row's bean and holder, so a
            // tap acts on the file now shown.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh progress dialog is made for each tap.
                    BxProgressDialogWithRate dialog = new BxProgressDialogWithRate(
                            activity);
                    activity.openOrDownloadFile(bean, dialog, holder.downloadButton,holder.loadedIndicator);
                }
            });
        } catch (Exception e) {
            // Any failure while binding, such as a decoding error or a null bean, is printed and
            // the row is returned with whatever was set so far.
            e.printStackTrace();
        }
        return view;
    }

    public FileBean getFile(int position) {
        // Returns null when there is no list; a position outside the list still throws from
        // List.get.
        return files == null ? null : files.get(position);
    }

    private static class ViewHolder {
        public View container;
        public TextView fileName;
        public ImageView typeIcon;
        public View downloadButton;
        public View loadedIndicator;
    }
}
