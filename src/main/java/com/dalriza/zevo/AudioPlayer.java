package com.dalriza.zevo;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the picked songs one after another while the lights follow the loudness of the music.
 */
public class AudioPlayer {
    private final ListViewAdapter mAdapter;
    private ArrayList<Music> mSongs;
    private MediaPlayer mPlayer;
    private Visualizer mVisualizer;

    public AudioPlayer(Context context, ListViewAdapter adapter) {
        mAdapter = adapter;
    }

    public void start(ArrayList<Music> songs) {
        mSongs = songs;
        play(0);
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public void stop() {
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Turns a sound level (0..100) into the r, g, b bytes of the current color, with the same
     * 70 % cap as MainActivity.setColorWithBrightness.
     */
    static byte[] colorAtLevel(int level) {
        String[] fields = MainActivity.lastColorCode.split(";");
        int[] rgb = new int[3];
        int total = 0;
        for (int i = 0; i < 3; i++) {
            rgb[i] = (int) (Integer.parseInt(fields[i]) * level / 100.0);
            total += rgb[i];
        }

        // Above the cap the same fraction comes off each channel, so the hue is kept.
        double over = total - 765 * 0.7;
        byte[] data = new byte[3];
        for (int i = 0; i < 3; i++) {
            if (over > 0) {
                double percentOver = over / total;
                rgb[i] = (int) (rgb[i] - rgb[i] * percentOver);
            }
            data[i] = (byte) rgb[i];
        }
        return data;
    }

    private void play(final int index) {
        stop();
        if (index >= mSongs.size()) {
            return;
        }

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mSongs.get(index).getPath());
            mPlayer.prepare();
        } catch (IOException e) {
            // An unreadable song is skipped.
            mPlayer.release();
            mPlayer = null;
            play(index + 1);
            return;
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play(index + 1);
            }
        });
        mPlayer.start();
        startVisualizer(mPlayer.getAudioSessionId());
    }

    private void startVisualizer(int audioSession) {
        mVisualizer = new Visualizer(audioSession);
        // The range is null where the native audio layer is missing (Robolectric); 1024 is the
        // platform's largest capture size.
        int[] range = Visualizer.getCaptureSizeRange();
        mVisualizer.setCaptureSize(range != null ? range[1] : 1024);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                mAdapter.sendData(colorAtLevel(waveformLevel(waveform)));
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        mVisualizer.setEnabled(true);
    }

    /**
     * Peak of the 8-bit unsigned samples around 128, as 0..100.
     */
    private static int waveformLevel(byte[] waveform) {
        int peak = 0;
        for (byte sample : waveform) {
            peak = Math.max(peak, Math.abs((sample & 0xFF) - 128));
        }
        return peak * 100 / 128;
    }
}
