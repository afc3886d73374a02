/*
 * Plays one round of the smooth preset on a Timer thread: for each "r;g;b" option it sends STEPS
 * blended colours toward the next option, pausing about delay / STEPS ms between them. The last
 * option blends back to the first, and the round stops early once smooth mode is off or
 * PresetUtils.timer has been replaced.
 */
package com.dalriza.zevo.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One round of the smooth preset: from each "r;g;b" option to the next, blended in even steps
 * over delay ms.
 */
public class SmoothPresetTask extends TimerTask {
    private static final int STEPS = 50;
    private final Timer startedOn = PresetUtils.timer;
    private final PresetUtils presetUtils;
    private final String[] colorOptions;
    private final int stepDelay;

    public SmoothPresetTask(PresetUtils presetUtils, String[] colorOptions, int delay) {
        this.presetUtils = presetUtils;
        this.colorOptions = colorOptions;
        // Object.wait(0) would wait forever.
        this.stepDelay = Math.max(1, delay / STEPS);
    }

    @Override
    public void run() {
        for (int i = 0; i < colorOptions.length; i++) {
            String[] from = colorOptions[i].split(";");
            // The modulo wraps the last option round to the first; with one option it blends to
            // itself.
            String[] to = colorOptions[(i + 1) % colorOptions.length].split(";");
            for (int step = 0; step < STEPS; step++) {
                // Checked before every step, so switching mode or timer ends the round within one
                // step.
                if (!presetUtils.isSmooth() || PresetUtils.timer != startedOn) return;
                byte[] data = new byte[3];
                for (int c = 0; c < 3; c++) {
                    int start = Integer.parseInt(from[c]);
                    // Integer division truncates toward zero: 255 to 0 at step 25 gives 255 +
                    // (-255 × 25) / 50 = 255 - 127 = 128; step 50 is never reached, as the target
                    // is the next pair's start.
                    data[c] = (byte) (start + (Integer.parseInt(to[c]) - start) * step / STEPS);
                }
                presetUtils.sendData(data);
                synchronized (this) {
                    try {
                        wait(stepDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
