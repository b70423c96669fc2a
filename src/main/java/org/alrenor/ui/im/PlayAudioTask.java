/*
 * Plays a message's audio file and reports start and stop to a listener that gets the message and
 * its ImageView. onPreExecute sets up and starts MediaPlayer on the UI thread. doInBackground
 * sleeps in 1 ms steps until the playing flag is cleared by the completion listener, stopPlayback,
 * markStopped or a failed start. onPostExecute then stops and releases the player, plays a
 * completion sound and notifies the listener. The message's audioPlayState is PLAYING from
 * construction until STOP is set in stopPlayback or cleanup.
 */
package org.alrenor.ui.im;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import org.alrenor.controller.MediaPlayManager;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.utils.LogUtils;

/**
 * An AsyncTask that uses MediaPlayer to play a specified audio file.
 */
public class PlayAudioTask extends AsyncTask<Void, Void, Void> {
    private IMMessage message;
    ImageView targetView;
    private AudioPlayListener listener;
    MediaPlayer player;
    /**
     * Shared between the UI thread and the background wait loop; clearing it is the only way to
     * end the wait.
     */
    boolean playing;

    public PlayAudioTask(IMMessage msg, AudioPlayListener listener,
                         ImageView target) {
        message = msg;
        targetView = target;
        this.listener = listener;
        // The state is set at construction, before execute() and before playback actually starts.
        message.audioPlayState = IMMessage.AudioPlayState.PLAYING;
        player = new MediaPlayer();
    }

    public IMMessage getMessage() {
        return message;
    }

    protected Void waitForPlayback(Void... params) {

        // Polls every 1 ms and returns as soon as playing is false; an interrupt also ends the
        // wait.
        while (playing) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                LogUtils.debug("PlayAudioTask", Log.getStackTraceString(e));
                playing = false;
            }
        }
        return null;
    }

    /**
     * Runs after every wait, including after a failed start or a manual stop. stop() throws
     * IllegalStateException when the player never reached a started state, so that is caught and
     * release() still runs.
     */
    protected void finishPlayback(Void result) {
        super.onPostExecute(result);
        message.audioPlayState = IMMessage.AudioPlayState.STOP;
        playing = false;
        try {
            player.stop();
        } catch (IllegalStateException e) {
            LogUtils.debug("PlayAudioTask", Log.getStackTraceString(e));
        }
        player.release();
        player = null;
        MediaPlayManager.getInstance().playCompletedSound();
        if (listener != null) {
            // After stopPlayback the listener gets onPlayStop twice: once there and once here.
            listener.onPlayStop(message, targetView);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // Set before setup so a failure in the catch can reset it. doInBackground then returns
            // at once and cleanup still runs.
            playing = true;
            player.setDataSource(message.bxFile.getFilePath());
            player.prepare();
            player.start();
            // Completion only clears the flag; release and notification happen later in
            // onPostExecute on the UI thread.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playing = false;
                }
            });
            if (listener != null) {
                listener.onPlayStart(message, targetView);
            }
        } catch (Exception e) {
            LogUtils.debug("PlayAudioTask", Log.getStackTraceString(e));
            playing = false;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return waitForPlayback(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishPlayback(result);
    }

    /**
     * Ends the wait loop and notifies at once. The player is still stopped and released later in
     * onPostExecute.
     */
    public void stopPlayback() {
        playing = false;
        message.audioPlayState = IMMessage.AudioPlayState.STOP;
        if (listener != null) {
            listener.onPlayStop(message, targetView);
        }
    }

    /**
     * Only ends the wait loop, with no state change or callback here; onPostExecute does the full
     * cleanup.
     */
    public void markStopped() {
        this.playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public interface AudioPlayListener {
        void onPlayStart(IMMessage message, ImageView imageView);

        void onPlayStop(IMMessage message, ImageView imageView);
    }
}
