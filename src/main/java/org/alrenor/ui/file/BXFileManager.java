/*
 * Holds shared state for choosing files: an extension-to-type table, a type-to-icon table, a
 * selected list, a transferred list, two selection limits and a thread pool. getInstance always
 * hands back the same object, so every caller sees the same lists and limits. Files are added
 * through the live list from getSelectedFiles, checked against the count limit with
 * isSelectionFull, and later moved in bulk to the transferred list. queryFiles and countFiles read
 * file paths from a media content URI through cursors managed by the Activity.
 */
package org.alrenor.ui.file;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.alrenor.R;
import org.alrenor.ui.file.BXFile.MimeType;
import org.alrenor.utils.FileUtils;

public class BXFileManager {

    private static BXFileManager instance;

    private int maxChoosedCount = 9;
    /**
     * 10485760 is 10 × 1024 × 1024; resetLimits restores this and the count above, and this class
     * only returns it through getMaxFileSize.
     */
    private long maxFileSize = 10485760L;

    public static BXFileManager getInstance() {
        if (instance == null) instance = new BXFileManager();
        return instance;
    }

    // public

    public void resetLimits() {
        maxChoosedCount = 9;
        maxFileSize = 10485760L;
    }

    /**
     * Zero or negative arguments are ignored, so setLimits(0, 5000) changes only the size limit.
     */
    public void setLimits(int maxChoosedCnt, long maxFileSize) {
        if (maxChoosedCnt > 0) this.maxChoosedCount = maxChoosedCnt;
        if (maxFileSize > 0) this.maxFileSize = maxFileSize;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * The cached pool creates threads as needed and reuses idle ones.
     */
    public void execute(Runnable r) {
        executor.execute(r);
    }

    /**
     * Keys include the leading dot and lookup lowercases first, so ".JPG" finds IMAGE; an
     * unregistered extension gives null rather than UNKNOWN, and a null argument throws
     * NullPointerException.
     */
    public MimeType getMimeType(String extension) {
        return extensionMimeTypes.get(extension.toLowerCase());
    }

    /**
     * Every type the extension table can return has an icon, plus UNKNOWN; any other key gives
     * null.
     */
    public Integer getIcon(MimeType type) {
        return mimeTypeIcons.get(type);
    }

    /**
     * Returns the live list, not a copy; being copy-on-write, iterating it while another thread
     * changes it does not throw.
     */
    public List<BXFile> getSelectedFiles() {
        return selectedFiles;
    }

    public List<BXFile> getTransferredFiles() {
        return transferredFiles;
    }

    /**
     * Appends after any files already transferred, then empties the selection.
     */
    public void moveSelectedToTransferred() {
        transferredFiles.addAll(selectedFiles);
        selectedFiles.clear();
    }

    /**
     * An empty selection formats a sum of 0.
     */
    public String getSelectedTotalSize() {
        long sum = 0;
        for (BXFile file : selectedFiles) {
            sum += file.getFileSize();
        }
        return FileUtils.formatFileSize(sum);
    }

    public int getSelectedCount() {
        return selectedFiles.size();
    }

    /**
     * With the default limit of 9, this becomes true once the ninth file is selected.
     */
    public boolean isSelectionFull() {
        return getSelectedCount() >= maxChoosedCount;
    }

    public void clearSelected() {
        selectedFiles.clear();
    }

    public void clearTransferred() {
        transferredFiles.clear();
    }

    /**
     * Reads only the DATA column, newest modification first; returns null, not an empty list, when
     * there is no cursor or no rows.
     */
    @SuppressWarnings("deprecation")
	public synchronized List<BXFile> queryFiles(
            Activity cxt, Uri uri) {
        List<BXFile> data = null;
        Cursor mCursor = cxt.managedQuery(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null,
                " date_modified desc");

        if (mCursor != null) {
			int count;

			// The Activity owns the cursor's lifecycle from here; it is not closed in this method.
			cxt.startManagingCursor(mCursor);
			count = mCursor.getCount();
			if (count > 0) {
                data = new ArrayList<BXFile>();
                if (mCursor.moveToFirst()) {
                    do {
						BXFile bxfile;
						BXFile.Builder builder;

						builder = new BXFile.Builder(mCursor.getString(0));
						bxfile = builder.build();
						// Paths the builder rejects come back as null and are skipped, so the list
						// can be shorter than count.
						if (bxfile != null) {
                            data.add(bxfile);
                        }
					} while (mCursor.moveToNext());
                }
            }
        }
        return data;
    }

    @SuppressWarnings("deprecation")
	public synchronized int countFiles(Activity cxt, Uri uri) {
		int i = 0;
		Cursor mCursor = cxt.managedQuery(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);

		if (mCursor != null) {
			cxt.startManagingCursor(mCursor);
			i = mCursor.getCount();
		}
		return i;
	}

    // private

    private BXFileManager() {
        // mimeType
        extensionMimeTypes.put(".mp3", MimeType.MUSIC);
        extensionMimeTypes.put(".3gp", MimeType.VIDEO);
        extensionMimeTypes.put(".apk", MimeType.APK);
        extensionMimeTypes.put(".bmp", MimeType.IMAGE);
        extensionMimeTypes.put(".gif", MimeType.IMAGE);
        extensionMimeTypes.put(".jpeg", MimeType.IMAGE);
        extensionMimeTypes.put(".jpg", MimeType.IMAGE);
        extensionMimeTypes.put(".png", MimeType.IMAGE);
        extensionMimeTypes.put(".rmvb", MimeType.VIDEO);
        extensionMimeTypes.put(".wmv", MimeType.VIDEO);
        extensionMimeTypes.put(".doc", MimeType.DOC);
        extensionMimeTypes.put(".docx", MimeType.DOC);
        extensionMimeTypes.put(".xls", MimeType.XLS);
        extensionMimeTypes.put(".xlsx", MimeType.XLS);
        extensionMimeTypes.put(".ppt", MimeType.PPT);
        extensionMimeTypes.put(".pptx", MimeType.PPT);
        extensionMimeTypes.put(".txt", MimeType.TXT);
        extensionMimeTypes.put(".amr", MimeType.AUDIO);
        extensionMimeTypes.put(".pdf", MimeType.PDF);
        extensionMimeTypes.put(".avi", MimeType.VIDEO);
        extensionMimeTypes.put(".mpeg", MimeType.VIDEO);
        extensionMimeTypes.put(".mpg", MimeType.VIDEO);
        // zip, rar, tar, gz, gtar and jar all map to RAR and so share the zip icon.
        extensionMimeTypes.put(".zip", MimeType.RAR);
        extensionMimeTypes.put(".rar", MimeType.RAR);
        extensionMimeTypes.put(".html", MimeType.HTML);
        extensionMimeTypes.put(".htm", MimeType.HTML);
        extensionMimeTypes.put(".m4a", MimeType.MUSIC);
        extensionMimeTypes.put(".ogg", MimeType.MUSIC);
        extensionMimeTypes.put(".wav", MimeType.MUSIC);
        extensionMimeTypes.put(".rtf", MimeType.DOC);
        extensionMimeTypes.put(".wps", MimeType.DOC);
        extensionMimeTypes.put(".mp4", MimeType.VIDEO);
        extensionMimeTypes.put(".asf", MimeType.VIDEO);
        extensionMimeTypes.put(".tar", MimeType.RAR);
        extensionMimeTypes.put(".gz", MimeType.RAR);
        extensionMimeTypes.put(".xml", MimeType.TXT);
        extensionMimeTypes.put(".log", MimeType.TXT);
        extensionMimeTypes.put(".java", MimeType.TXT);
        extensionMimeTypes.put(".gtar", MimeType.RAR);
        extensionMimeTypes.put(".jar", MimeType.RAR);
        extensionMimeTypes.put(".xhtml", MimeType.HTML);

        // mimeTypeIcons
        mimeTypeIcons = new HashMap<BXFile.MimeType, Integer>();
        mimeTypeIcons.put(MimeType.APK, R.drawable.bxfile_file_apk);
        mimeTypeIcons.put(MimeType.DOC, R.drawable.bxfile_file_doc);
        mimeTypeIcons.put(MimeType.HTML, R.drawable.bxfile_file_html);
        mimeTypeIcons.put(MimeType.IMAGE, R.drawable.bxfile_file_picture);
        mimeTypeIcons.put(MimeType.AUDIO, R.drawable.bxfile_file_mp3);
        mimeTypeIcons.put(MimeType.MUSIC, R.drawable.bxfile_file_mp3);
        mimeTypeIcons.put(MimeType.VIDEO, R.drawable.bxfile_file_video);
        mimeTypeIcons.put(MimeType.PDF, R.drawable.bxfile_file_pdf);
        mimeTypeIcons.put(MimeType.PPT, R.drawable.bxfile_file_ppt);
        mimeTypeIcons.put(MimeType.RAR, R.drawable.bxfile_file_zip);
        mimeTypeIcons.put(MimeType.TXT, R.drawable.bxfile_file_txt);
        mimeTypeIcons.put(MimeType.XLS, R.drawable.bxfile_file_xls);
        mimeTypeIcons.put(MimeType.UNKNOWN, R.drawable.bxfile_file_unknow);

        // lists
        selectedFiles = new CopyOnWriteArrayList<BXFile>();
        transferredFiles = new CopyOnWriteArrayList<BXFile>();

        // thread pool
        executor = Executors.newCachedThreadPool();
    }

    /**
     * This initializer runs before the constructor body, so the map exists when the puts run.
     */
    private final Map<String, MimeType> extensionMimeTypes = new HashMap<String, MimeType>();
    private final Map<MimeType, Integer> mimeTypeIcons;

    private final CopyOnWriteArrayList<BXFile> selectedFiles;
    private final CopyOnWriteArrayList<BXFile> transferredFiles;

    private ExecutorService executor;

}
