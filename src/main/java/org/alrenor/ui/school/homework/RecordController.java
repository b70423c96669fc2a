/*
 * Runs one voice recording at a time for a RecordActivty. startRecording creates an .amr temp file
 * and starts a RecordTask, whose setup on the UI thread starts the recorder and sets isRecording.
 * The background step then polls until isRecording turns false, which happens through
 * stopRecording, the 60-second cap or a failure. When the task finishes, it stops the recorder,
 * deletes a clip that was cancelled or lasted one second or less, and hands any other clip to the
 * activity's onAudioRecorded. isRecording and isCancelled are read by the background loop and set
 * from the UI thread.
 */
package org.alrenor.ui.school.homework;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.controller.MediaPlayManager;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.im.BXMediaRecorder;
import org.alrenor.utils.LogUtils;

public class RecordController {

    private RecordActivty activity;
    private String tag = RecordController.class.getSimpleName();

    public RecordController(RecordActivty activity) {
        this.activity = activity;
    }

    private File outputFile;
    public RecordTask recordTask;

    public boolean isRecording;
    public boolean isCancelled;

    public void startRecording() {

        // A second press while a task is still running only shows a toast, so at most one
        // recording is in progress.
        if (recordTask != null && recordTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            activity.showToast(R.string.pressToQuick);
        } else {
            try {
                File fpath = new File(Constants.audioRecordDir);
                fpath.mkdirs();
                // If the configured directory cannot be used, any exception falls through to the
                // app cache directory, and a second failure shows the recording error toast.
                outputFile = File.createTempFile("audio", ".amr", fpath);
                recordTask = new RecordTask();
                recordTask.execute();
            } catch (Exception e) {
                LogUtils.debug(tag, Log.getStackTraceString(e));
                try {
                    File fpath = new File(activity.getCacheDir().getAbsolutePath());
                    fpath.mkdirs();
                    outputFile = File.createTempFile("audio", ".amr", fpath);
                    recordTask = new RecordTask();
                    recordTask.execute();
                } catch (Exception e2) {
                    activity.showToast(R.string.audioRecordErr);
                    LogUtils.debug(tag, Log.getStackTraceString(e2));
                }
            }
        }

    }

    /**
     * Only ever sets isCancelled to true; the next task's setup resets it to false. Clearing
     * isRecording ends the background loop, after which the task finishes on the UI thread.
     */
    public void stopRecording(boolean deleteFile) {
        if (deleteFile) {
            isCancelled = deleteFile;
        }
        isRecording = false;
        activity.realContentView.setVisibility(View.GONE);
    }

    public class RecordTask extends AsyncTask<Void, Integer, Void> {
        BXMediaRecorder recorder;
        long duration;
        public boolean cancelled;
        boolean showedWarning;

        @Override
        protected void onPreExecute() {
            activity.cancelRecordView.setVisibility(View.INVISIBLE);
            activity.normalRecordView.setVisibility(View.VISIBLE);
            activity.realContentView.setVisibility(View.VISIBLE);
            try {
                MediaPlayManager.getInstance().playPushNotification();
                // Opens the output file and builds the recorder on it. Amplitude callbacks store
                // the elapsed time and publish the level, which reaches updateLevel on the UI
                // thread.
                recorder = new BXMediaRecorder(new FileOutputStream(outputFile.getAbsolutePath())
                        .getFD());
                recorder.setChangeListener(new BXMediaRecorder.VMChangeListener() {

                    @Override
                    public void onAmplitudeChanged(int level, long duration) {
                        RecordTask.this.duration = duration;
                        publishProgress(level);
                    }

                });
                isRecording = true;
                isCancelled = false;

                showedWarning = false;
                cancelled = false;
                recorder.prepare();
                recorder.start();
                recorder.startSampling();
            } catch (Exception e) {
                // On failure, isRecording is false, so doInBackground returns at once, and
                // isCancelled makes the finally block delete the file.
                isRecording = false;
                isCancelled = true;
                LogUtils.debug(tag, Log.getStackTraceString(e));
                activity.showToast(R.string.audioRecordErr);
            } finally {
                if (isCancelled && outputFile != null) {
                    outputFile.delete();
                    outputFile = null;
                    LogUtils.verbose(tag, "取消录音");
                }
                LogUtils.verbose(tag, "录音结束");
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Polls every 10 ms until another path clears isRecording. An exception here, such
                // as an interruption, counts as a cancel.
                while (isRecording) {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                isRecording = false;
                isCancelled = true;
                LogUtils.debug(tag, Log.getStackTraceString(e));
            } finally {
                // Deletes a cancelled recording on the background thread and clears outputFile, so
                // finishRecording has nothing to deliver.
                if (isCancelled && outputFile != null) {
                    outputFile.delete();
                    outputFile = null;
                    LogUtils.verbose(tag, "取消录音");
                }
                LogUtils.verbose(tag, "录音结束");
            }

            return null;
        }

        /**
         * Receives the level published from onAmplitudeChanged and ignores it once recording has
         * stopped or been cancelled.
         */
        protected void updateLevel(Integer... progress) {
            if (isRecording && !isCancelled) {
                activity.voiceImage.setImageLevel(progress[0]);

                // At 60000 ms recording ends and the clip is kept. The warning at 55000 ms shows
                // only once per task, through showedWarning.
                if (duration >= 60000L) {
                    isRecording = false;
                    LogUtils.verbose(tag, "录音达到最大时间，结束录音，发送");
                } else if (duration >= 55000L && !showedWarning) {
                    showedWarning = true;
                    LogUtils.verbose(tag, "show 录音 提示");
                    activity.showToast(R.string.audioRecordMaxLimitWarning);
                }
            }
        }

        /**
         * Runs on the UI thread after the polling loop ends, so the recorder is stopped only after
         * isRecording has been cleared.
         */
        protected void finishRecording(Void result) {
            super.onPostExecute(result);
            if (recorder != null)
                recorder.stopRecording();

            recorder = null;

            activity.realContentView.setVisibility(View.GONE);

            // A clip of 1000 ms or less is discarded. The toast is skipped when the user cancelled
            // by releasing over the panel, because cancelled is then true; for example, 800 ms
            // with cancelled false shows the too-short toast and deletes the file.
            if (duration <= 1000L) {
                if (!cancelled) {
                    activity.showToast(R.string.audioRecordTooShort);
                }
                isCancelled = true;
                if (outputFile != null) {
                    outputFile.delete();
                    outputFile = null;
                    LogUtils.verbose(tag, "时间太短，删除录音");
                }
            }

            // outputFile is non-null here, because every path that clears it also sets
            // isCancelled.
            if (!isCancelled) {
                BXFile.Builder builder = new BXFile.Builder(outputFile.getAbsolutePath());
                BXFile bxFile = builder.build();
                activity.onAudioRecorded(bxFile);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread for each publishProgress call.
            updateLevel(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishRecording(result);
        }

    }

}
