/*
 * Runs colour light presets on the connected devices by sending three-byte red, green, blue
 * commands from a java.util.Timer thread. Each apply method calls stopPreset, sets its own static
 * flag and clears the other three, then stores a new Timer in the shared timer field and schedules
 * a task that first runs after 10 ms and then every period ms. The fade and strobe tasks pause
 * delay ms between sends and return once their flag is false or the field no longer holds their
 * timer. Every send goes through sendData, which drops non-zero colours once no preset is on.
 */
package com.dalriza.zevo.Utils;

import android.content.Context;

import com.dalriza.zevo.BLE_Device;
import com.dalriza.zevo.BLE_Manager;
import com.dalriza.zevo.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PresetUtils {

    /**
     * Static and volatile, so all instances share one preset state and the timer thread sees
     * changes at once; each apply method leaves exactly one flag true.
     */
    private static volatile boolean smooth,strobe, fade, flash;
    private BLE_Manager bleManager;
    // Shared like the flags, so that stopPreset also stops a timer that another instance started.
    // Timer.cancel does not end a run in progress: a run also ends once its timer is replaced.
    static volatile Timer timer = new Timer();

    public PresetUtils(Context context) {
        bleManager = BLE_Manager.getInstance(context);
    }

    public boolean isSmooth() {
        return PresetUtils.smooth;
    }

    public void setSmooth(boolean smooth) {
        PresetUtils.smooth = smooth;
    }

    public boolean isStrobe() {
        return PresetUtils.strobe;
    }

    public void setStrobe(boolean strobe) {
        PresetUtils.strobe = strobe;
    }

    public boolean isFade() {
        return PresetUtils.fade;
    }

    public void setFade(boolean fade) {
        PresetUtils.fade = fade;
    }

    public boolean isFlash() {
        return PresetUtils.flash;
    }

    public void setFlash(boolean flash) {
        PresetUtils.flash = flash;
    }

    public void applyFlash(int delay, int period){
        stopPreset();
        this.setFlash(true);
        this.setStrobe(false);
        this.setSmooth(false);
        this.setFade(false);
        this.startTimerForFlash(Constants.Colors.flashColorOptions,delay,period);
    }

    public void applyFade(int delay, int period){
        // A delay of 0 becomes 1 because Object.wait(0) waits with no time limit instead of not at
        // all.
        fade((delay==0)?1:delay,period);
    }

    private void fade(final int delay, int period){
        stopPreset();
        this.setFade(true);
        this.setFlash(false);
        this.setSmooth(false);
        this.setStrobe(false);
        timer = new Timer();
        // One run is five ramps of 256 steps, so it lasts at least 5 × 256 × delay ms, 12.8 s for
        // delay 10; if that exceeds period, fixed-rate scheduling starts the next run straight
        // after on the Timer's single thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            // Built after the new Timer is stored in the field, so it holds the timer this task
            // runs on.
            private final Timer startedOn = timer;

            @Override
            public void run() {

                // k picks the ramp while i falls from 255 to 0: red (255,0,0) to green, green to
                // blue, blue to magenta (255,0,255), magenta to white, white back to red, so each
                // ramp ends where the next begins.
                for(int k = 1;k<=5;k++){
                    for(int i = 255; i >=0;i--){
                        // Checked before every step, so a stop or a newer preset ends this run
                        // within about one delay.
                        if(isFade() == false || timer != startedOn) return;
                        switch (k) {
                            case 1:
                                sendData(new byte[]{(byte) i, (byte) (255 - i), (byte) 0});
                                // wait needs this task's monitor and acts as a pause of delay ms;
                                // an interrupt is printed and the ramp continues.
                                synchronized (this) {
                                    try {
                                        wait(delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case 2:
                                sendData(new byte[]{(byte) 0, (byte) i, (byte) (255 - i)});
                                synchronized (this) {
                                    try {
                                        wait(delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case 3:
                                sendData(new byte[]{(byte) (255 - i), (byte) 0, (byte) 255});
                                synchronized (this) {
                                    try {
                                        wait(delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case 4:
                                sendData(new byte[]{(byte) 255, (byte) (255 - i), (byte) 255});
                                synchronized (this) {
                                    try {
                                        wait(delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case 5:
                                sendData(new byte[]{(byte) 255, (byte) i, (byte) i});
                                synchronized (this) {
                                    try {
                                        wait(delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }, 10, period);
    }

    public void applyStrobe(int delay, int period){
        // Same zero-delay clamp as applyFade; it matters only for the rising half, the one that
        // pauses for delay.
        strobe((delay==0)?1:delay,period);
    }

    private void strobe(final int delay, int period){
        stopPreset();
        this.setStrobe(true);
        this.setFlash(false);
        this.setFade(false);
        this.setSmooth(false);
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            private final Timer startedOn = timer;

            @Override
            public void run() {
                // Read once per run, so a new lastColorCode shows on the next run; it needs at
                // least three semicolon-separated integers, else the parse throws and, as with any
                // uncaught exception in a TimerTask, the Timer thread ends.
                String[] temp = MainActivity.lastColorCode.split(";");
                int i=0;
                // Brightness rises from 0 to 100 percent with delay ms per step, then the next
                // loop falls back to 0 in 10 ms steps: about 101 × delay + 1010 ms per run.
                for(i=0;i<=100;i++){
                    if(isStrobe()==false || timer != startedOn) return;
                    applyPresetMode(Integer.valueOf(temp[0]),Integer.valueOf(temp[1]),Integer.valueOf(temp[2]),i);
                    synchronized(this){
                        try {
                            wait(delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                for(i=100;i >=0;i--){
                    if(isStrobe()==false || timer != startedOn) return;
                    applyPresetMode(Integer.valueOf(temp[0]),Integer.valueOf(temp[1]),Integer.valueOf(temp[2]),i);
                    synchronized(this){
                        try {
                            wait(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 10, period);
    }

    public void applySmooth(int delay, int period){
        stopPreset();
        this.setSmooth(true);
        this.setFade(false);
        this.setFlash(false);
        this.setStrobe(false);
        this.startTimerForSmooth(Constants.Colors.smoothColorOptions,delay,period);
    }


    /**
     * progress is a percent from 0 to 100 and integer division truncates: red 200 at progress 37
     * gives 7400 / 100 = 74.
     */
    private void applyPresetMode(int red, int green, int blue,int progress) {
        red *= progress;
        red /= 100;
        green *= progress;
        green /= 100;
        blue *= progress;
        blue /= 100;
        double max = 3 * 255;
        double limit = max * 0.7;
        // Scale the channels down so their sum stays within 70% of full output
        double total = red + green + blue;
        // White at full brightness: total 765, limit 535.5, over 229.5, percentOver 0.3, each
        // channel (int) 178.5 = 178, sum 534; red alone at 255 is under the limit and goes out
        // unchanged.
        double over = total - limit;
        if (over > 0) {
            double percentOver = over / total;
            red = (int) (red - red * percentOver);
            green = (int) (green - green * percentOver);
            blue = (int) (blue - blue * percentOver);
        }
        sendData(new byte[]{(byte) red, (byte) green, (byte) blue});
    }

    private void startTimerForSmooth(String [] colorOptions,int delay, int period) {
        timer = new Timer();
        timer.scheduleAtFixedRate(new SmoothPresetTask(PresetUtils.this,colorOptions,delay), 10, period);
    }

    private void startTimerForFlash(String [] colorOptions, int delay, int period){
        timer = new Timer();
        timer.scheduleAtFixedRate(new FlashPresetTask(PresetUtils.this,colorOptions,delay), 10, period);

    }

    /**
     * Flags are cleared before the cancel so a task mid-run fails its next check; purge drops
     * cancelled tasks from the queue, and the closing (0,0,0) passes the sendData gate.
     */
    public void stopPreset() {
        this.setFade(false);
        this.setSmooth(false);
        this.setStrobe(false);
        this.setFlash(false);
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        sendData(new byte[]{0, 0, 0});
    }

    public void sendData(byte[] data) {
        // A task may check its flag just before stopPreset clears it. Checked again under one
        // lock, so that once no preset is on only the off command (0, 0, 0) goes out.
        synchronized (PresetUtils.class) {
            // data needs at least three bytes; with every flag false {0,0,0} passes because the OR
            // is 0, while {10,0,0} is dropped.
            if (!(smooth || strobe || fade || flash) && (data[0] | data[1] | data[2]) != 0) {
                return;
            }
            // Sent only to devices with status 1 that are active, inside the class lock, so sends
            // through this method from different threads never interleave.
            for (BLE_Device deviceTemp :bleManager.bleDevices) {
                if (deviceTemp.getDeviceStatus() == 1 && deviceTemp.getIsActive()) {
                    deviceTemp.sendData(data);
                }
            }
        }
    }

}
