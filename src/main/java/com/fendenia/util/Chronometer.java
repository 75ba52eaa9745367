package com.fendenia.util;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Reports the uptime milliseconds elapsed since startTime to a listener about once a second,
 * driven by a Runnable that reposts itself on a Handler made by the constructor.
 */
public class Chronometer {
	private Handler handler;
	private long startTime;
	private TimerListener listener;

	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			long start = startTime;
			long millis = SystemClock.uptimeMillis() - start;
			if (listener != null)
				listener.onTimer(millis);
			// start + millis is the current uptime, so the next tick comes one second after this
			// one.
			handler.postAtTime(this, start + millis + 1000);
		}
	};

	public Chronometer() {
		handler = new Handler();
	}

	public void setTimerListener(TimerListener listener) {
		this.listener = listener;
	}

	/**
	 * Without reset the time goes on from the last start; the first start always sets it.
	 */
	public void start(boolean reset) {
		// Clearing pending ticks first keeps repeated starts from running parallel tick chains;
		// the first tick follows after 100 ms.
		handler.removeCallbacks(tickRunnable);
		handler.postDelayed(tickRunnable, 100);
		if (reset || startTime == 0)
			startTime = SystemClock.uptimeMillis();
	}

	public void stop() {
		handler.removeCallbacks(tickRunnable);
	}

	public interface TimerListener {
		void onTimer(long millis);
	}
}
