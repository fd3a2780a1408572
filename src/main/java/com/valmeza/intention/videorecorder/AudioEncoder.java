/*
 * A process-wide singleton that, between start and stop, reads microphone PCM on a background
 * thread. Each read goes to two places under the audioQueue lock: Base64 chunks in audioQueue, for
 * consumers to drain, and raw bytes accumulated for getAudioContent. start clears both, so every
 * recording begins empty. stop ends the loop and waits for the thread, which stops and releases
 * the AudioRecord itself.
 */
package com.valmeza.intention.videorecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** 录像时采集麦克风 PCM（16kHz 单声道 16 位），Base64 后放入 audioQueue，并保留整段录音 */
public class AudioEncoder {
    private static final int SAMPLE_RATE = 16000;
    private static AudioEncoder sInstance;

    /**
     * Public and shared with the reader thread; code that touches it must synchronize on this
     * list, the same lock the thread uses.
     */
    public final List<String> audioQueue = new ArrayList<>();
    private final ByteArrayOutputStream mRecorded = new ByteArrayOutputStream();
    private volatile boolean mRecording;
    private Thread mThread;

    public static synchronized AudioEncoder getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioEncoder();
        }
        return sInstance;
    }

    @SuppressLint("MissingPermission")
    public synchronized void start() {
        // A second start while the thread is running is ignored.
        if (mThread != null) {
            return;
        }
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        synchronized (audioQueue) {
            audioQueue.clear();
            mRecorded.reset();
        }
        // Set before the thread starts so its loop doesn't exit at once.
        mRecording = true;
        record.startRecording();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                while (mRecording) {
                    int read = record.read(buffer, 0, buffer.length);
                    // Reads that return zero or a negative error code are skipped, and the loop
                    // polls again.
                    if (read > 0) {
                        synchronized (audioQueue) {
                            audioQueue.add(Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP));
                            mRecorded.write(buffer, 0, read);
                        }
                    }
                }
                record.stop();
                record.release();
            }
        }, "AudioEncoder");
        mThread.start();
    }

    public synchronized void stop() {
        if (mThread == null) {
            return;
        }
        mRecording = false;
        try {
            // Joining guarantees that no chunk is appended after stop returns and that the
            // AudioRecord has been released.
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
    }

    /**
     * Encodes everything captured since the last start, including chunks already drained from
     * audioQueue; it stays available after stop until the next start.
     */
    public String getAudioContent() {
        synchronized (audioQueue) {
            return Base64.encodeToString(mRecorded.toByteArray(), Base64.NO_WRAP);
        }
    }
}
