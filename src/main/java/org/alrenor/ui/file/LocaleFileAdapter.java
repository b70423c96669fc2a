/*
 * Fills a list with BXFile rows, each showing either a directory name or a file line with name,
 * size, date, icon and checkbox. Image files get a thumbnail from the shared ImageLoader, other
 * types an icon that BXFileManager picks by MIME type. The checkbox mirrors whether the file is in
 * the selected-files list taken from BXFileManager when the adapter is built. Rows are recycled
 * through a ViewHolder kept in each view's tag.
 */
package org.alrenor.ui.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.alrenor.R;

public class LocaleFileAdapter extends BaseAdapter {
    private List<BXFile> files;
    int thumbSize;
    private Context context;
    private List<BXFile> choosedFiles;
    private BXFileManager fileManager;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public LocaleFileAdapter(List<BXFile> data, Context cxt) {
        files = data;
        context = cxt;
        fileManager = BXFileManager.getInstance();
        choosedFiles = fileManager.getSelectedFiles();
        thumbSize = cxt.getResources().getDimensionPixelSize(R.dimen.view_36dp);
        imageLoader = ImageLoader.getInstance();

        // Thumbnails show a default picture while loading, for an empty URI and on failure;
        // RGB_565 uses 2 bytes per pixel instead of 4, and they are cached in memory only, never
        // on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.bxfile_file_default_pic)
                .showImageForEmptyUri(R.drawable.bxfile_file_default_pic)
                .showImageOnFail(R.drawable.bxfile_file_default_pic)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .build();
    }

    @Override
    public int getCount() {
        return files != null ? files.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        // Returns the position itself, not the BXFile; callers read the file list directly.
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view already carries its ViewHolder, so the view lookups run only once per
        // inflated row.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.locale_file_item, null);
            holder.dirLayout = view.findViewById(R.id.dirRl);
            holder.dirName = (TextView) view.findViewById(R.id.dirName);

            holder.fileLayout = view.findViewById(R.id.fileLl);
            holder.fileCheckBox = (CheckBox) view.findViewById(R.id.fileCheckBox);
            holder.fileType = (ImageView) view.findViewById(R.id.fileType);
            holder.fileName = (TextView) view.findViewById(R.id.fileName);
            holder.fileSize = (TextView) view.findViewById(R.id.fileSize);
            holder.fileModifyDate = (TextView) view.findViewById(R.id.fileModifyDate);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        BXFile bxFile = files.get(pos);
        // Both layouts live in one row view, so each branch sets both visibilities; a recycled row
        // would otherwise keep the other kind's layout showing.
        if (bxFile.isDirectory()) {
            holder.dirLayout.setVisibility(View.VISIBLE);
            holder.dirName.setText(bxFile.getFileName());
            holder.fileLayout.setVisibility(View.GONE);
        } else {
            holder.dirLayout.setVisibility(View.GONE);
            holder.fileLayout.setVisibility(View.VISIBLE);
            holder.fileName.setText(bxFile.getFileName());
            holder.fileSize.setText(bxFile.getSizeText());
            holder.fileModifyDate.setText(bxFile.getModifyDate());

            // Requires a non-null MIME type on every file row, since it is dereferenced here.
            if (bxFile.getMimeType().equals(BXFile.MimeType.IMAGE)) {
                imageLoader.displayImage(bxFile.getUri(),holder.fileType,displayOptions);
            } else {
                holder.fileType.setImageResource(fileManager.getIcon(bxFile.getMimeType()));
            }

            // Set on every bind so a recycled row does not keep the previous file's check state.
            holder.fileCheckBox.setChecked(choosedFiles.contains(bxFile));
        }

        return view;
    }

    class ViewHolder {
        View dirLayout;
        TextView dirName;
        View fileLayout;
        CheckBox fileCheckBox;
        ImageView fileType;
        TextView fileName;
        TextView fileSize;
        TextView fileModifyDate;
    }
}
