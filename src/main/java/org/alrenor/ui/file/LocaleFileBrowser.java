/*
 * Lets the user walk directories from a start path and toggle files into the selection that
 * BXFileManager holds. loadDirectory lists one directory into a single files list shared with the
 * adapter, and onItemClick either descends into a directory or adds or removes a file, subject to
 * size and count limits, then refreshes the bottom bar. Back moves up one directory until the
 * start path is reached. Cancel finishes with result 1, and the bottom button, enabled only when
 * something is selected, finishes with result 2.
 */
package org.alrenor.ui.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.utils.FileUtils;

public class LocaleFileBrowser extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private List<BXFile> files;
    private TextView currentDirText;
    private TextView emptyView;
    private LocaleFileAdapter adapter;
    private BXFileManager fileManager;

    private TextView bottomInfoText;
    private TextView bottomButton;

    private File currentDir;
    private String startPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.localefile_browser);

        fileManager = BXFileManager.getInstance();
        // Must run before initData and refreshBottomInfo, since both use the views it looks
        // up.
        initViews();
        initData();
        refreshBottomInfo();
    }

    private void initData() {
        Intent intent = getIntent();
        TextView title = (TextView) findViewById(R.id.left_title);
        title.setText(intent.getStringExtra("title"));
        startPath = intent.getStringExtra("startPath");
        // A missing or non-directory start path falls back to the external storage root.
        if (!FileUtils.isDirectoryPath(startPath)) {
            startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        loadDirectory(startPath);
    }

    private void loadDirectory(String dirPath) {
        currentDirText.setText(dirPath);
        currentDir = new File(dirPath);
        File[] childs = currentDir.listFiles();
        // listFiles returns null when the path cannot be listed, which is handled like an empty
        // directory; the list and adapter keep their old contents and are only hidden.
        if (childs == null || childs.length == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // The list is cleared and refilled rather than replaced because the adapter holds this
            // same object; a new list would leave the adapter showing the old entries.
            if (files != null) {
                files.clear();
            } else {
                files = new ArrayList<>();
            }
            for (File child : childs) {
                BXFile.Builder builder = new BXFile.Builder(child.getAbsolutePath());
                BXFile bxfile = builder.build();
                // Children for which the builder returns null are left out of the list.
                if (bxfile != null) {
                    files.add(bxfile);
                }
            }
            // Ordering comes from BXFile's own compareTo.
            Collections.sort(files);

            if (adapter == null) {
                adapter = new LocaleFileAdapter(files, this);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
                // Scrolls back to the top so a newly opened directory does not start at the
                // previous scroll offset.
                listView.setSelection(0);
            }
        }
    }

    private void initViews() {
        TextView cancel = (TextView) findViewById(R.id.right_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(this);

        currentDirText = (TextView) findViewById(R.id.curDir);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // Image loading continues during a slow scroll and pauses only during a fling.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(),false,true);
        listView.setOnScrollListener(listener);
        emptyView = (TextView) findViewById(R.id.emptyView);

        bottomButton = (TextView) findViewById(R.id.localefile_bottom_btn);
        bottomButton.setOnClickListener(this);
        bottomInfoText = (TextView) findViewById(R.id.localefile_bottom_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_cancel:
                setResult(1);
                finish();
                break;
            case R.id.goback:
                onBackPressed();
                break;
            case R.id.localefile_bottom_btn:
                setResult(2);
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BXFile bxfile = files.get(position);
        if (bxfile.isDirectory()) {
            loadDirectory(bxfile.getFilePath());
        } else {
            if (bxfile.isSizeAllowed()) {
                List<BXFile> choosedFiles = fileManager.getSelectedFiles();
                // The tapped row's checkbox is set directly, so it changes without rebinding the
                // list.
                CheckBox fileCheckBox = (CheckBox) view.findViewById(R.id.fileCheckBox);
                // Deselecting is always allowed; only adding is refused when the selection is
                // full, and then the bottom bar is not refreshed since nothing changed.
                if (choosedFiles.contains(bxfile)) {
                    choosedFiles.remove(bxfile);
                    fileCheckBox.setChecked(false);
                } else {
                    if (fileManager.isSelectionFull()) {
                        showToast(R.string.maxFileCntWarn);
                        return;
                    } else {
                        choosedFiles.add(bxfile);
                        fileCheckBox.setChecked(true);
                    }
                }
                refreshBottomInfo();
            } else {
                showToast(R.string.maxFileSizeWarn);
            }
        }
    }

    private void refreshBottomInfo() {
        // Shows the selection's total size and count as BXFileManager reports them.
        bottomInfoText.setText(fileManager.getSelectedTotalSize());
        int cnt = fileManager.getSelectedCount();
        bottomButton.setText(String.format(getString(R.string.bxfile_choosedCnt), cnt));
        // The button stays disabled until at least one file is selected, so result 2 is never sent
        // with an empty selection.
        bottomButton.setEnabled(cnt > 0);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only when the shown directory is the start path; anywhere else
        // it loads the parent directory instead.
        if (startPath.equals(currentDir.getAbsolutePath())) {
            super.onBackPressed();
        } else {
            loadDirectory(currentDir.getParentFile().getAbsolutePath());
        }
    }

    @Override
    protected void onDestroy() {
        // Empties the list the adapter shares before dropping the adapter reference.
        if (files != null) {
            files.clear();
        }
        adapter = null;
        super.onDestroy();
    }

}
