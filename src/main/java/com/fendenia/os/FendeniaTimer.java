/*
 * Wraps an Android CountDownTimer so a countdown can be paused, resumed and lengthened, which a
 * built platform timer cannot do. The inner counter writes each tick into deadline, so deadline
 * holds the time left as of the last tick. pause cancels the counter, and resume or addTime build
 * a fresh one from that remaining time. state records whether the countdown is idle, paused or
 * running.
 */
package com.fendenia.os;

import android.os.CountDownTimer;

public abstract class FendeniaTimer {

    private enum TimerState {
        IDLE, PAUSED, RUNNING;
    };

    private class TickCounter extends CountDownTimer {

        public TickCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            FendeniaTimer.this.onFinish();
            FendeniaTimer.this.state = TimerState.IDLE;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Keeping the remaining time here is what lets resume and addTime continue from where
            // the countdown stood.
            FendeniaTimer.this.deadline = millisUntilFinished;
            FendeniaTimer.this.onTick(millisUntilFinished);
        }
    }

    private TimerState state;
    private long deadline;
    private long interval;
    private TickCounter timer;
    private Object lock = new Object();

    public FendeniaTimer(long deadline, long interval) {
        this.deadline = deadline;
        this.interval = interval;
        this.timer = new TickCounter(deadline, interval);
        this.state = TimerState.IDLE;
    }

    public void start() {
        synchronized (lock) {
            timer.start();
            state = TimerState.RUNNING;
        }
    }

    public void cancel() {
        synchronized (lock) {
            timer.cancel();
            state = TimerState.IDLE;
        }
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public boolean isRunning() {
        return state == TimerState.RUNNING;
    }

    /**
     * Restarts the current counter from the full length it was built with, and only while running;
     * an idle or paused timer is just cancelled.
     */
    public void reset() {
        synchronized (lock) {
            timer.cancel();
            if (state == TimerState.RUNNING) {
                timer.start();
            }
        }
    }

    /**
     * Example: built with 10000 ms and last ticked at 7000 ms, addTime(5000) makes a new 12000 ms
     * counter, which starts at once only if the timer was running. A negative value shortens it.
     */
    public void addTime(final int millis) {
        if (millis == 0)
            return;
        synchronized (lock) {
            timer.cancel();
            deadline += millis;
            timer = new TickCounter(deadline, interval);
            if (state == TimerState.RUNNING) {
                timer.start();
            }
        }
    }

    public void pause() {
        synchronized (lock) {
            if (state == TimerState.RUNNING) {
                timer.cancel();
                state = TimerState.PAUSED;
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            if (state == TimerState.PAUSED) {
                timer = new TickCounter(deadline, interval);
                timer.start();
                state = TimerState.RUNNING;
            }
        }
    }

    public void resumeOrStart() {
        resume();
        if (!isRunning())
            start();
    }
}
