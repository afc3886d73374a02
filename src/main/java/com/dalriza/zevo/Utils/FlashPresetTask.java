/*
 * Plays one round of the flash preset on a Timer thread: each "r;g;b" option is sent to
 * PresetUtils and held for delay ms. The round ends early once flash mode is off or
 * PresetUtils.timer has been replaced since the task was made.
 */
package com.dalriza.zevo.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One round of the flash preset: each "r;g;b" option in turn, held for delay ms.
 */
public class FlashPresetTask extends TimerTask {
    /**
     * Captured at construction; when PresetUtils.timer later points at another Timer, run returns
     * at the next option.
     */
    private final Timer startedOn = PresetUtils.timer;
    private final PresetUtils presetUtils;
    private final String[] colorOptions;
    private final int delay;

    public FlashPresetTask(PresetUtils presetUtils, String[] colorOptions, int delay) {
        this.presetUtils = presetUtils;
        this.colorOptions = colorOptions;
        // Object.wait(0) would wait forever.
        this.delay = Math.max(1, delay);
    }

    @Override
    public void run() {
        for (String option : colorOptions) {
            if (!presetUtils.isFlash() || PresetUtils.timer != startedOn) return;
            String[] rgb = option.split(";");
            // Values from 128 to 255 wrap to negative bytes but keep the same eight bits.
            presetUtils.sendData(new byte[]{(byte) Integer.parseInt(rgb[0]), (byte) Integer.parseInt(rgb[1]), (byte) Integer.parseInt(rgb[2])});
            synchronized (this) {
                try {
                    // A timed wait works as a pause of delay ms unless the task is notified.
                    wait(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
