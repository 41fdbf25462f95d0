/*
 * Shows a year that runs from the current one toward a target over a set time. One
 * self-rescheduling tick on the main looper drives it, and setAnimationStage(0) stops it on the
 * target year.
 */
package com.evvovo.liraclass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Counts the years up from the current one while the render runs. Its calls may come from the
 * render's thread, so every update is posted to the UI thread.
 */
public class YearsCounterView extends TextView {
    private static final long FRAME_MILLIS = 40;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::showYear;
    /**
     * volatile because the render thread writes it while the UI-thread tick reads it.
     */
    private volatile int stage;
    private int startYear, targetYear;
    private long startTimeMillis, durationMillis;

    public YearsCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Counts from the current year up to targetYear over the given seconds, from startTimeMillis. */
    public void startCounting(int targetYear, long startTimeMillis, int seconds) {
        this.startYear = Calendar.getInstance().get(Calendar.YEAR);
        this.targetYear = targetYear;
        this.startTimeMillis = startTimeMillis;
        this.durationMillis = seconds * 1000L;
        // The render has begun: the count runs until its stage drops to 0.
        stage = -1;
        ui.post(tick);
    }

    /** The render's stage; at 0 the count stands on the target year. */
    public void setAnimationStage(int stage) {
        this.stage = stage;
        ui.post(tick);
    }

    private void showYear() {
        // Drops any queued tick first, so repeated posts from setAnimationStage never start a
        // second chain.
        ui.removeCallbacks(tick);
        if (stage == 0) {
            setText(String.valueOf(targetYear));
            return;
        }
        // Clamped at 1, so once the time is up the target stays shown and ticks go on until stage
        // 0. A target 30 years ahead over 10 s shows 15 years ahead at 5 s.
        float done = Math.min(1f, (System.currentTimeMillis() - startTimeMillis) / (float) durationMillis);
        setText(String.valueOf(startYear + Math.round((targetYear - startYear) * done)));
        ui.postDelayed(tick, FRAME_MILLIS);
    }
}
