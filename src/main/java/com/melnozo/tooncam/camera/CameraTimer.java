/*
 * Counts down once per second from a given delay on a java.util.Timer background thread and
 * reports the seconds left to a listener. start() reports the full delay at once; each later tick
 * reports delay minus ticks so far, and the task stops itself when the count reaches the delay.
 * isCounting() is true from start() until that stop or an explicit stop().
 */
package com.melnozo.tooncam.camera;

import java.util.Timer;
import java.util.TimerTask;

public class CameraTimer {
    private int mDelaySecond;
    private int mCountdown;
    private TimerTask mTask;
    private Timer mTimer;

    public interface CountListener {
        int onCountChanged(int count);
    }

    private CountListener mListener;

    public CameraTimer(CountListener listener) {
        mListener = listener;
        mDelaySecond = 0;
        mCountdown = 0;
    }

    public void start(int delay) {
        // Cancels any running countdown first, so starting again restarts from the new delay
        // instead of running two timers.
        stop();
        mDelaySecond = delay;
        mCountdown = 0;

        mTask = new TimerTask() {
            @Override
            public void run() {
                mCountdown++;

                mListener.onCountChanged( mDelaySecond - mCountdown );

                // For start(3): 3 immediately, then 2, 1 and 0 one second apart, then stop()
                // resets the state.
                if( mCountdown >= mDelaySecond ) {
                    stop();
                }
            }
        };

        mTimer = new Timer();
        mTimer.schedule(mTask, 1000L, 1000L);

        mListener.onCountChanged(mDelaySecond);
    }

    public void stop() {
        if( mTask != null ) {
            mTask.cancel();
            mTask = null;
        }

        if( mTimer != null ) {
            mTimer.cancel();
            mTimer = null;
        }

        mDelaySecond = 0;
        mCountdown = 0;
    }

    public boolean isCounting() {
        return mDelaySecond != 0;
    }

}
