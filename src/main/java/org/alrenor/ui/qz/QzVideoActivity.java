/*
 * Plays one video named by the "videoUri" extra. onResume loads that value with ".mp4" appended
 * into the VideoView and with ".thumbnail" appended into the thumbnail through ImageLoader, and
 * shows the delete icon only when "isDelete" is true. Playback starts only when the play button is
 * tapped, which also hides the thumbnail and the button. Confirming deletion stops playback and
 * finishes with result code 205.
 */
package org.alrenor.ui.qz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.DoubleButtonDialog;

public class QzVideoActivity extends BaseActivity {

    private VideoView videoView;
    private ImageView thumbView;
    private ImageView playButton;
    private Button backButton;
    private ImageView deleteView;
    private DoubleButtonDialog deleteDialog;
    /**
     * The activity reference is kept for the dialog and the media controller, which are created
     * inside anonymous listeners.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        activity = this;
        videoView = (VideoView) findViewById(R.id.video_view);
        thumbView = (ImageView) findViewById(R.id.video_thumb);
        playButton = (ImageView) findViewById(R.id.start_video);
        backButton = (Button) findViewById(R.id.back);
        deleteView = (ImageView) findViewById(R.id.delete);
    }

    @Override
    protected void onResume() {
        // This runs on every resume, so the video path, thumbnail and listeners are set again each
        // time the screen returns.
        super.onResume();
        Intent intent = getIntent();
        String videoUriPath = intent.getStringExtra("videoUri");
        boolean isDelete = intent.getBooleanExtra("isDelete", false);
        if (isDelete) {
            deleteView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.INVISIBLE);
        }
        videoView.setVideoPath(videoUriPath + ".mp4");
        videoUriPath = videoUriPath + ".thumbnail";
        ImageLoader.getInstance().displayImage(videoUriPath, thumbView);
        initListeners();
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.stopPlayback();
                finish();
            }
        });


        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.start();
                // The media controller is attached only once playback has been started.
                videoView.setMediaController(new MediaController(activity));
                playButton.setVisibility(View.GONE);
                thumbView.setVisibility(View.GONE);
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is kept in a field so both of its listeners can cancel it. The first
                // listener only closes it, and the second stops playback, closes it and finishes
                // with result 205.
                deleteDialog = createDoubleBtnDialog(activity, getString(R.string.is_delete_photo), R.drawable.ic_launcher, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.cancel();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoView.stopPlayback();
                        deleteDialog.cancel();
                        setResult(205);
                        finish();
                    }
                });

                deleteDialog.show();
            }
        });
    }


}
