/*
 * Records microphone audio as AMR-NB to a given file descriptor. Once startSampling is called, it
 * reads the peak amplitude every second on a Handler. It maps each reading to a level from 0 to 6
 * and passes it, with the elapsed milliseconds, to an optional listener. stopRecording stops the
 * recorder, releases it and cancels the sampling loop.
 */
package org.alrenor.ui.im;

import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.FileDescriptor;

import org.alrenor.utils.LogUtils;

/**
 * MediaRecorder扩展，用于计算声音采样
 */
public class BXMediaRecorder extends MediaRecorder {

    public interface VMChangeListener {
        void onAmplitudeChanged(int level, long millis);
    }

    private VMChangeListener listener;
    private long startTime;

    /**
     * The calls follow MediaRecorder's required order: source, then format, then encoder, then
     * output. The caller still has to call prepare() and start().
     */
    public BXMediaRecorder(final FileDescriptor fdws) {
        setAudioSource(MediaRecorder.AudioSource.MIC);
        setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        setAudioEncoder(AudioEncoder.AMR_NB);
        setOutputFile(fdws);
        // The Handler binds to the constructing thread's Looper, so samples and listener callbacks
        // run on that thread.
        handler = new Handler();
        sampleTask = new Runnable() {
            @Override
            public void run() {
                sampleAmplitude();
            }
        };
    }

    private Handler handler;
    private Runnable sampleTask;

    /**
     * Only starts the sampling loop and resets the elapsed-time origin; it does not start
     * recording.
     */
    public void startSampling() {
        startTime = System.currentTimeMillis();
        handler.post(sampleTask);
    }

    public void stopRecording() {
        try {
            // stop() throws a RuntimeException when no valid audio was captured, for example right
            // after start(). Catching it lets release() still run.
            stop();
        } catch (RuntimeException e) {
            LogUtils.debug("", Log.getStackTraceString(e));
        }
        release();
        handler.removeCallbacks(sampleTask);
        sampleTask = null;
        // Handler, task and listener are cleared, so the instance cannot be sampled again after
        // stopping.
        handler = null;
        listener = null;
    }

    public void setChangeListener(VMChangeListener changeListener) {
        listener = changeListener;
    }

    private void sampleAmplitude() {
        int n = 0;
        try {
            // On failure n stays 0, which gives level 0.
            n = getMaxAmplitude();
        } catch (Exception e) {
            LogUtils.debug("", Log.getStackTraceString(e));
        }
        // getMaxAmplitude returns up to 32767. For n=0, 6/10000=0. For n=5000, 30006/10000=3. For
        // n=9999 the result is already 6, and n=32767 gives 19, clamped to 6.
        int level = ((n + 1) * 6) / 10000;
        if (level > 6) {
            level = 6;
        }

        if (listener != null) {
            listener.onAmplitudeChanged(level, System.currentTimeMillis()
                    - startTime);
        }

        // The task reschedules itself each second until removeCallbacks in stopRecording breaks
        // the chain.
        handler.postDelayed(sampleTask, 1000);
    }
}
