/*
 * Plays short feedback sounds and a vibration through one shared instance created when the class
 * loads. The sound pool, vibrator and tone generator are built at that point from the
 * application's base context, so the application object must already exist.
 */
package org.alrenor.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Vibrator;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;

public class MediaPlayManager {

    private MediaPlayManager() {
    }

    private static MediaPlayManager instance = new MediaPlayManager();

    public static MediaPlayManager getInstance() {
        return instance;
    }

    private Context context = BxApplication.getInstance().getBaseContext();

    @SuppressWarnings("deprecation")
    private SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
    private int playCompletedSoundId = soundPool.load(context, R.raw.play_completed, 100);
    private int uploadSoundId = soundPool.load(context, R.raw.after_upload_voice,100);

    private Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    private ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

    /**
     * 播放录音完成的声音
     */
    public void playCompletedSound() {
        // Plays at full left and right volume, priority 0, no loop, normal rate; unlike the other
        // sounds, this one ignores the pushMsgSound preference.
        soundPool.play(playCompletedSoundId, 1, 1, 0, 0, 1);
    }
    
    /**
     * 发送咩咩后 的提示音
     */
    public void playUploadSound() {
    	boolean isSound = BxPreferences.getGlobalBoolean(context, "pushMsgSound", true);
		if(isSound){
    	soundPool.play(uploadSoundId, 1, 1, 0, 0, 1);
		}
    }
    /**
     * 播放声音和震动
     *
     */
    public void playPushNotification() {
        // Runs on the application's task executor; both preferences default to true, and the
        // vibration lasts 50 ms.
        BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                boolean isSound = BxPreferences.getGlobalBoolean(context, "pushMsgSound", true);
                boolean isVibro = BxPreferences.getGlobalBoolean(context, "pushMsgVibro", true);
                if (isSound) {
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                }
                if (isVibro) {
                    vibrator.vibrate(50);
                }
            }
        });
    }

}
