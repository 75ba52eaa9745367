package com.fendenia.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendenia.util.Chronometer;
import com.fendenia.widget.FendeniaChronometer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void timerPausesResumesAddsTimeAndResets() {
        final List<Long> ticks = new ArrayList<>();
        final boolean[] finished = {false};
        FendeniaTimer timer = new FendeniaTimer(10000, 1000) {
            public void onTick(long left) { ticks.add(left); }
            public void onFinish() { finished[0] = true; }
        };
        timer.start();
        idle(3000);
        timer.pause();
        idle(5000);
        assertEquals(Arrays.asList(10000L, 9000L, 8000L, 7000L), ticks);
        assertFalse(timer.isRunning());
        timer.resume();
        timer.addTime(2000);
        idle(0);
        assertEquals(Long.valueOf(9000), ticks.get(ticks.size() - 1));
        idle(4000);
        timer.reset();
        idle(8900);
        assertFalse(finished[0]);
        idle(200);
        assertTrue(finished[0]);
        assertFalse(timer.isRunning());
    }

    @Test
    public void chronometerTicksEverySecond() {
        final List<Long> ticks = new ArrayList<>();
        Chronometer chronometer = new Chronometer();
        chronometer.setTimerListener(new Chronometer.TimerListener() {
            public void onTimer(long millis) { ticks.add(millis); }
        });
        chronometer.start(true);
        idle(2500);
        assertEquals(Arrays.asList(100L, 1100L, 2100L), ticks);
        chronometer.start(false);
        idle(1000);
        assertEquals(Arrays.asList(100L, 1100L, 2100L, 2600L), ticks);
        chronometer.stop();
        idle(2000);
        assertEquals(4, ticks.size());
    }

    @Test
    public void chronometerKeepsTimeAcrossPause() {
        FendeniaChronometer chronometer = new FendeniaChronometer(RuntimeEnvironment.getApplication());
        chronometer.start();
        idle(3000);
        chronometer.stop();
        idle(5000);
        chronometer.start();
        idle(2000);
        assertEquals(5000, chronometer.stopAndReturnEclipsedTime());
        chronometer.reset(false);
        assertEquals("00:00", chronometer.getText().toString());
    }
}
