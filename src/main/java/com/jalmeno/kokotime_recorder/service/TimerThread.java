/*
 * Runs one background Looper thread that ticks about once a second and reports minute changes and
 * due one-shot timers to a single TimerListener. launch creates and starts the shared instance,
 * and start attaches a TimerHandler to its looper. setTimerHandler and setTimeDiff post messages,
 * so the listener and clock offset change only on that thread. State lives in static fields,
 * giving one handler, listener, offset and timer table per process. launch must run before
 * getInstance, shutdown or the setters are used.
 */
package com.jalmeno.kokotime_recorder.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.Calendar;
import java.util.LinkedList;

public class TimerThread extends HandlerThread {
    public static final String TAG = TimerThread.class.getSimpleName();
    private static TimerThread instance = null;
    private static Handler handler = null;
    public TimerThread(String name) {
        super(name);
    }

    // スレッドの終了処理
    public static void shutdown() {
        // Ends the looper; messages still queued, including the next tick, are dropped.
        instance.quit();
    }

    public static void launch() {
        instance = new TimerThread("ServiceHandlerThread");
        instance.start();
    }

    public static TimerThread getInstance() {
        return instance;
    }

    public void setTimerHandler(TimerListener listener) {
        Message msg = Message.obtain();
        msg.what = R.id.SET_TIMERHANDLER;
        msg.obj = listener;
        handler.sendMessage(msg);
    }

    public void setTimeDiff(Long diffMs) {
        Message msg = Message.obtain();
        msg.what = R.id.ON_CHANGE_TIME_DIFFS;
        msg.obj = diffMs;
        handler.sendMessage(msg);
    }

    // スレッドを開始し、タイマー用ハンドラを登録する
    @Override
    public void start() {
        super.start();
        // getLooper blocks until the thread has its looper, so the handler can be created right
        // after super.start.
        handler = new TimerThread.TimerHandler(getLooper());
        handler.sendEmptyMessageDelayed(R.id.ON_TIMER, 999);
    }

    static class TimerHandler extends Handler {
        private static TimerListener listener;
        private static Calendar calendar;
        /**
         * Milliseconds added to System.currentTimeMillis; set through ON_CHANGE_TIME_DIFFS.
         */
        private static long offsetMillis;
        private static final LinkedList<Integer> pendingTimers = new LinkedList<Integer>();
        /**
         * Maps a timer id to its absolute due time in ms on the offset clock; a SET_TIMER message
         * with a null or 0 timeout only clears that id.
         */
        private static final SparseArray<Long> timers = new SparseArray<>();

        public TimerHandler(Looper looper){
            super(looper);
            this.calendar = Calendar.getInstance();
            this.offsetMillis = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            int msgId = msg.what;

            if(R.id.ON_TIMER == msgId){
                // Reposts the tick before doing the work, so the next tick is queued 999 ms from
                // now however long this one takes.
                handler.sendEmptyMessageDelayed(R.id.ON_TIMER, 999);
                long nowTime = System.currentTimeMillis() + offsetMillis;
                // The minute is read before the calendar moves to now, so a minute change since
                // the last tick queues ON_MINUTE; for example, 10:04:59.6 then 10:05:00.6 compares
                // 4 with 5.
                int minute = this.calendar.get(Calendar.MINUTE);
                this.calendar.setTimeInMillis(nowTime);

                // With no listener, nothing is queued, and due timers stay in the table until a
                // listener is set.
                if(listener != null) {
                    if(minute != this.calendar.get(Calendar.MINUTE)) {
                        pendingTimers.push(R.id.ON_MINUTE);
                    }

                    // Due timers are queued here and removed below, so each fires once; ON_MINUTE
                    // has no entry in the table and is only passed on.
                    for(int i = 0; i < timers.size(); ++i) {
                        if(timers.valueAt(i).longValue() <= nowTime) {
                            pendingTimers.push(timers.keyAt(i));
                        }
                    }

                    // push adds at the front and poll takes from the front, so the id pushed last
                    // is delivered first.
                    while(!pendingTimers.isEmpty()) {
                        int removeId = pendingTimers.poll().intValue();
                        if(timers.get(removeId) != null){
                            AppUtil.logDebug(TAG, "up timer:" + removeId);
                            timers.remove(removeId);
                        }
                        listener.onTimer(removeId, nowTime);
                    }
                }

            } else if(R.id.SET_TIMER == msgId){
                Long timeout = (Long)msg.obj;
                int timerId = msg.arg1;
                if(timers.get(timerId) != null){
                    AppUtil.logDebug(TAG, "clear timer:" + timerId);
                    timers.remove(timerId);
                }

                if(timeout != null && timeout.longValue() != 0L) {
                    AppUtil.logDebug(TAG, "set timer:" + timerId);
                    timers.put(timerId, timeout);
                }

            } else if(R.id.SET_TIMERHANDLER == msgId){
                listener = (TimerListener)msg.obj;

            } else if(R.id.ON_CHANGE_TIME_DIFFS == msgId){
                offsetMillis = (Long)msg.obj;
            }
        }
    }

    // インタフェース：タイマー通知を受け取る
    public interface TimerListener {
        void onTimer(int timerId, long nowTime);
    }
}
