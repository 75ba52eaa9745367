/*
 * Chronometer that pauses instead of restarting: stop records the elapsed time, and start moves
 * the base back by that amount so counting resumes where it stopped. Every state change holds one
 * lock.
 */
package com.fendenia.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

public class FendeniaChronometer extends Chronometer {

	private long accumulatedTime;
	private Object lock = new Object();
	private boolean running = false;

	public FendeniaChronometer(Context context) {
		this(context, null);
	}

	public FendeniaChronometer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FendeniaChronometer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		reset(false);
	}
	
	@Override
	public void start() {
		synchronized(lock) {
			// For example, with 30000 ms accumulated the base becomes now minus 30000, so the
			// display resumes at 00:30.
			setBase(SystemClock.elapsedRealtime() - accumulatedTime);
			super.start();
			running = true;
		}
	}

	public void reset(boolean start) {
		synchronized (lock) {
			stop();
			accumulatedTime = 0;
			// A new base shows the zero at once, even when the chronometer is not started again.
			setBase(SystemClock.elapsedRealtime());
			if (start)
				start();
		}
	}
	
	@Override
	public void stop() {
		synchronized (lock) {
			// Without the running check, a second stop would overwrite the saved time.
			if (running)
				accumulatedTime = SystemClock.elapsedRealtime() - getBase();
			super.stop();
			running = false;
		}
	}
	
	public long stopAndReturnEclipsedTime() {
		stop();
		return accumulatedTime;
	}
	

}
