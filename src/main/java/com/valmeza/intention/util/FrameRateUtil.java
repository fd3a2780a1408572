/*
 * Counts calls to frameProcessed and, once at least a second has passed, logs the average rate
 * over that window and starts a new window.
 */
package com.valmeza.intention.util;

import android.os.SystemClock;

public class FrameRateUtil {
    private final String name;
    private int frames;
    private long start = SystemClock.elapsedRealtime();

    public FrameRateUtil(String name) {
        this.name = name;
    }

    public void frameProcessed() {
        frames++;
        long now = SystemClock.elapsedRealtime();
        if (now - start >= 1000) {
            // For example, 31 frames over 1033 ms logs about 30.0.
            MyLog.debug(name + " 帧率: " + frames * 1000f / (now - start));
            frames = 0;
            start = now;
        }
    }
}
