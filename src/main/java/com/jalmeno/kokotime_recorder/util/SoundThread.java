/*
 * Plays beeps and alarm ringtones on one background HandlerThread, so callers never wait out a
 * tone. initialize creates and starts the single instance, which keeps the context and a
 * SoundHandler bound to the thread's looper in static fields. The play and enable methods only
 * queue messages, and the handler works through them one at a time in order. shutdown detaches the
 * instance and queues a quit behind any pending sounds.
 */
package com.jalmeno.kokotime_recorder.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.jalmeno.kokotime_recorder.R;

public class SoundThread extends HandlerThread {
    private static SoundThread _instance = null;
    private static Handler mHandler = null;
    private static Context mContext = null;

    /**
     * A negative value picks the default alarm sound. If that is unset it falls back to the
     * default notification sound, and then to the default ringtone. A value of 0 or more is a
     * position in the device's full ringtone list.
     */
    private static Uri getUri(int value) {

        Uri defaultRingtoneUri = null;
        if (value < 0) {
            defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
                    mContext, RingtoneManager.TYPE_ALARM);
            if (null == defaultRingtoneUri) {
                defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
                        mContext, RingtoneManager.TYPE_NOTIFICATION);
                if (null == defaultRingtoneUri)
                    defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
                            mContext, RingtoneManager.TYPE_RINGTONE);

            }
        } else {
            RingtoneManager manager = new RingtoneManager(mContext);
            manager.setType(RingtoneManager.TYPE_ALL);
            defaultRingtoneUri = manager.getRingtoneUri(value);
        }
        return defaultRingtoneUri;
    }

    /**
     * Only the first call creates the thread. Later calls keep the existing one until shutdown,
     * even if they pass another context.
     */
    public static void initialize(Context context) {
        if (_instance == null) {
            _instance = new SoundThread("SoundTask");
            _instance.startSoundThread(context);
        }
    }

    public static void shutdown() {
        if (_instance != null) {
            final SoundThread thread = _instance;
            _instance = null;
            // Quitting through a posted message lets sounds already queued finish before the
            // looper stops.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    thread.quit();
                }
            });
        }
    }


    public static SoundThread getInstance() {
        return _instance;
    }

    public SoundThread(String name) {
        super(name);
    }

    public void playHighBeep() {
        Message message = Message.obtain();
        message.what = R.id.SOUNDTASK_BEEP;
        message.arg1 = 1;
        mHandler.sendMessage(message);
    }

    /**
     * start() must come before getLooper(), which waits until the new thread has prepared its
     * looper.
     */
    public void startSoundThread(Context context) {
        super.start();
        mContext = context;
        mHandler = new SoundHandler(getLooper());
    }

    public void setSoundEnabled(boolean enabled) {
        Message message = Message.obtain();
        message.what = R.id.SOUNDTASK_CONTROL;
        message.arg1 = enabled ? 1 : 0;
        mHandler.sendMessage(message);
    }

    public void playLowBeep() {
        Message message = Message.obtain();
        message.what = R.id.SOUNDTASK_BEEP;
        message.arg1 = 0;
        mHandler.sendMessage(message);
    }

    public void playMidBeep() {
        Message message = Message.obtain();
        message.what = R.id.SOUNDTASK_BEEP;
        message.arg1 = 2;
        mHandler.sendMessage(message);
    }

    /**
     * 音を鳴らすスレッドのハンドラー
     */
    static class SoundHandler extends Handler {
        /**
         * The flag lives in the handler, so sound is enabled again whenever initialize builds a
         * new handler.
         */
        private boolean enabled = true;

        public SoundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (R.id.SOUNDTASK_BEEP == msg.what) {
                AppUtil.logDebug("SoundTask", "TONE_PROP_BEEP");
                if (enabled) {
                    ToneGenerator toneGenerator = null;
                    try {
                        toneGenerator = new ToneGenerator(
                                AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                        // arg1 picks the tone: 0 is the low beep, 1 the high beep, and any other
                        // value the mid tone (playMidBeep sends 2).
                        if (msg.arg1 == 0) {
                            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                        } else if (1 == msg.arg1) {
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD);
                        } else {
                            toneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR);
                        }

                        // Sleeping holds the handler thread for 500 ms, so queued beeps play one
                        // after another. release in finally frees the generator even if starting
                        // the tone throws.
                        SystemClock.sleep(500);
                        toneGenerator.stopTone();

                    } catch (Exception e) {
                        AppUtil.logException(e);
                    } finally {
                        if (toneGenerator != null) {
                            toneGenerator.release();
                        }
                    }
                } else {
                    AppUtil.logDebug("SoundTask", "SKIP TONE_PROP_BEEP");
                }
            } else if (R.id.SOUNDTASK_ALARM == msg.what) {
                int soundType = msg.arg1;
                // arg2 is in seconds: arg2 = 5 plays the ringtone for 5000 ms before it is
                // stopped.
                int milliSecond = msg.arg2 * 1000;
                Uri uri = getUri(soundType);
                Ringtone ringTone = RingtoneManager.getRingtone(mContext, uri);
                ringTone.setStreamType(AudioManager.STREAM_ALARM);
                ringTone.play();
                SystemClock.sleep(milliSecond);
                ringTone.stop();

            } else if (R.id.SOUNDTASK_CONTROL == msg.what) {
                // An arg1 of 1 enables sound, and any other value disables it. Only beeps check
                // this flag; alarms play regardless.
                enabled = (1 == msg.arg1);
            }
        }
    }
}
