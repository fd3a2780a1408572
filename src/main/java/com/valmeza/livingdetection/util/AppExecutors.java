/*
 * Lazily created singleton that provides an Executor posting each Runnable to the main looper, so
 * the work runs later on the UI thread rather than inline.
 */
package com.valmeza.livingdetection.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class AppExecutors {
    private static AppExecutors sInstance;

    private final Executor mainThread = new Executor() {
        @Override
        public void execute(Runnable command) {
            // A new Handler is created per call; commands still run in the order they were posted
            // to the main looper.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static synchronized AppExecutors getInstance() {
        if (sInstance == null) {
            sInstance = new AppExecutors();
        }
        return sInstance;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
