/*
 * Provides the shared state and touch handling for a screen that collects attachments and records
 * voice notes by pressing and holding a button. The touch listener set up by initRecordViews
 * decides on a press whether to start recording through recordController. While the finger moves,
 * it switches between the normal and cancel hints, and on release it either stops normally or
 * cancels. Subclasses must assign recordController and the progress views, implement
 * refreshAttachments to redraw after a removal, and implement onAudioRecorded to receive a
 * finished clip. getTotalBytes and progressListener together turn bytes sent into a percentage for
 * progressDialog.
 */
package org.alrenor.ui.school.homework;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.R;
import org.alrenor.net.BXMultiPartEntity;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.NoScrollListAdapter;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.MIMEUtils;

/**
 * Base screen for composing a homework entry with attachments and a hold-to-record voice button.
 * Subclasses supply refreshAttachments and onAudioRecorded.
 */
public abstract class RecordActivty extends BaseActivity {

    /**
     * Only the sizes of the values are read here, through getTotalBytes.
     */
    public Map<String, BXFile> files = new HashMap<String, BXFile>();
    /**
     * Holds every attachment path, and its size is checked against the limit of nine before a
     * recording may start. Removing an entry from pictures or otherFiles also removes the matching
     * path here.
     */
    public List<String> attachPaths = new ArrayList<String>();
    /**
     * The click listeners receive positions in pictures and otherFiles, so the grid and the list
     * must show these entries in the same order.
     */
    public ArrayList<String> pictures = new ArrayList<String>();
    public ArrayList<String> otherFiles = new ArrayList<String>();

    public View audioRecorderView;
    public View realContentView;
    public View cancelRecordView;
    public View normalRecordView;
    public View attRecordView;

    /**
     * Pixel size of the view_50dp dimension, subtracted from the record button's window position
     * in the press hit test.
     */
    public int recordOffsetPx;
    public ImageView voiceImage;
    /**
     * The subclass must assign this before the first touch, because the touch listener calls it
     * without a null check.
     */
    public RecordController recordController;

    /**
     * Must exist whenever progressListener receives a callback.
     */
    public BXProgressDialog progressDialog;
    public long totalBytes;

    public NoScrollGridView gridView;
    public NoScrollListView listView;

    public GridAdapter gridAdapter;
    public NoScrollListAdapter listAdapter;

    public BXMultiPartEntity.ProgressListener progressListener = new BXMultiPartEntity.ProgressListener() {
        @Override
        public void onProgress(long num) {
            // Example: 50 of 200 bytes sent gives 25. totalBytes must be set before sending
            // starts. A value from getTotalBytes is never below 100, so it is never zero.
            int percent = Math.round(100.0F * num / totalBytes);
            progressDialog.setProgress(percent);
        }
    };

    /**
     * Starts from a base of 100 and adds each file's size, so an empty map gives 100 and files of
     * 1000 and 500 bytes give 1600. The base keeps the divisor used in onProgress above zero.
     */
    public long getTotalBytes() {
        long bytes = 100;
        if (files.size() == 0) {
            return bytes;
        } else {
            for (String key : files.keySet()) {
                BXFile bxFile = files.get(key);
                bytes += bxFile.getFileSize();
            }
            return bytes;
        }
    }

    /**
     * 监听删除事件
     */
    AdapterView.OnItemClickListener pictureClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The removed picture path is then removed from attachPaths by value, which drops its
            // first equal entry, and the subclass rebuilds the views.
            String pic = pictures.remove(position);
            attachPaths.remove(pic);
            refreshAttachments();
        }
    };

    AdapterView.OnItemClickListener otherFileClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Works like the picture listener, using the position in otherFiles.
            String other = otherFiles.remove(position);
            attachPaths.remove(other);
            refreshAttachments();
        }
    };

    /**
     * Must run after the content view is set, since every lookup here goes through findViewById.
     */
    public void initRecordViews() {
        audioRecorderView = findViewById(R.id.audioRecorderView);
        realContentView = findViewById(R.id.realContent);
        normalRecordView = findViewById(R.id.normalRecord);
        cancelRecordView = findViewById(R.id.cancelRecord);
        attRecordView = findViewById(R.id.att_record);
        recordOffsetPx = getResources().getDimensionPixelSize(R.dimen.view_50dp);
        voiceImage = (ImageView) findViewById(R.id.voice);

        // Pressing the record button starts recording; releasing over the recording panel cancels it
        audioRecorderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] xy = new int[2];
                    attRecordView.getLocationInWindow(xy);

                    // A press counts only inside the record button's window rectangle shifted up
                    // by recordOffsetPx, with 25 extra pixels allowed above. With the button at
                    // window y 800, height 100 and an offset of 50, y must lie between 725 and
                    // 850.
                    if (x > xy[0]
                            && x < xy[0] + attRecordView.getWidth()
                            && y > xy[1] - 25 - recordOffsetPx
                            && y < xy[1] + attRecordView.getHeight() - recordOffsetPx) {
                        // At nine or more attachments, a toast shows the limit instead of starting
                        // a recording.
                        if (attachPaths.size() >= 9) {
                            Toast.makeText(
                                    RecordActivty.this,
                                    String.format(
                                            getString(R.string.homework_att_size),
                                            9),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            recordController.startRecording();
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // While the finger moves, the hint follows whether it is inside
                    // realContentView's bounds within its parent, and inside means the cancel hint
                    // is shown.
                    if (x > realContentView.getLeft()
                            && x < realContentView.getRight()
                            && y > realContentView.getTop()
                            && y < realContentView.getBottom()) {
                        cancelRecordView.setVisibility(View.VISIBLE);
                        normalRecordView.setVisibility(View.INVISIBLE);
                    } else {
                        cancelRecordView.setVisibility(View.INVISIBLE);
                        normalRecordView.setVisibility(View.VISIBLE);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (x > realContentView.getLeft()
                            && x < realContentView.getRight()
                            && y > realContentView.getTop()
                            && y < realContentView.getBottom()) {
                        cancelRecordView.setVisibility(View.VISIBLE);
                        normalRecordView.setVisibility(View.INVISIBLE);
                        // Marks the task as cancelled by the user so that a too-short clip shows
                        // no toast; stopRecording(true) then sets isCancelled, so the clip is
                        // deleted rather than delivered.
                        if (recordController.recordTask != null) {
                            recordController.recordTask.cancelled = true;
                        }
                        recordController.stopRecording(true);
                    } else {
                        cancelRecordView.setVisibility(View.INVISIBLE);
                        normalRecordView.setVisibility(View.VISIBLE);
                        // Releasing outside keeps the clip: stopRecording(false) only ends the
                        // polling loop, and the task then delivers the clip.
                        recordController.stopRecording(false);
                    }
                }
                // Consuming every event keeps the move and release events coming to this listener
                // after the press.
                return true;
            }
        });

    }

    /**
     * Looks the name up through MIMEUtils and tests the result for an image/ prefix.
     */
    public boolean isImageFile(String fName) {
        String mimeType = MIMEUtils.getInstance().getMimeType(fName);
        return mimeType.startsWith("image/");
    }

    /**
     * Called after an attachment is removed so the subclass can rebuild its grid and list.
     */
    public abstract void refreshAttachments();

    /**
     * Receives only a clip that lasted over one second and was not cancelled.
     */
    public abstract void onAudioRecorded(BXFile file);

}
