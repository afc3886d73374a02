/*
 * Reads 16-bit mono samples at 8000 Hz from the microphone on a background thread and, for each
 * buffer read, sends the current colour scaled by the buffer's peak to the lights. start opens the
 * recorder and thread; stop must be called to join the thread and release the recorder.
 */
package com.dalriza.zevo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Listens to the microphone on a thread of its own and sets the lights to the current color at
 * the loudness of each buffer read.
 */
public class RecordAudio {
    private static final int SAMPLE_RATE = 8000;

    private final ListViewAdapter mAdapter;
    private AudioRecord mRecorder;
    private Thread mThread;
    private volatile boolean mRecording = false;

    public RecordAudio(ListViewAdapter adapter) {
        mAdapter = adapter;
    }

    public void start() {
        // The size is in bytes; the buffer below holds half as many shorts, one per 16-bit sample.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        mRecorder.startRecording();
        mRecording = true;

        final short[] buffer = new short[bufferSize / 2];
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRecording) {
                    // Blocks until samples arrive; only the first read entries of the buffer are
                    // new.
                    int read = mRecorder.read(buffer, 0, buffer.length);
                    // Zero or an error code sends nothing.
                    if (read > 0) {
                        mAdapter.sendData(AudioPlayer.colorAtLevel(level(buffer, read)));
                    }
                }
            }
        });
        mThread.start();
    }

    public void stop() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        try {
            // Joining first means the thread has left its loop before the recorder it reads from
            // is stopped and released.
            mThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        mThread = null;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /**
     * Peak of the first count 16-bit samples over 32767, as 0..100.
     */
    private static int level(short[] samples, int count) {
        int peak = 0;
        for (int i = 0; i < count; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        // 8192 gives 819200 / 32767 = 25; -32768 gives 100 after the cap, since its absolute value
        // is 32768.
        return Math.min(100, peak * 100 / 32767);
    }
}
