/*
 * Drives the colour panel of MainActivity and checks the bytes the fake light receives and the
 * records saved in preferences. Lights starts the app, reports and connects the light and advances
 * the looper, touch and pick turn a view position or wheel angle into a held tap, and savedRecord
 * reads the one saved light back through DevicesTest.
 */
package com.dalriza.zevo;

import static com.dalriza.zevo.Lights.A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.dalriza.zevo.view.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ColourTest {

    /**
     * Down and up share the down time, and the up is stamped holdMs later. The looper is idled in
     * between so delayed callbacks can fire, such as the long press behind the 2000 ms hold on a
     * favourite. It is idled 100 ms after the up so that work posted by the up runs.
     */
    static void touch(View view, float x, float y, long holdMs) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Lights.idle(holdMs);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        Lights.idle(100);
    }

    static void pick(MainActivity activity, int angle) {
        ColorPickerView wheel = (ColorPickerView) activity.findViewById(R.id.colorPicker);
        touch(wheel, wheel.calculateXCordinate(angle), wheel.calculateYCordinate(angle), 10);
    }

    /**
     * The order matters: connect only works once the light has been found, and the hue button
     * opens the panel that holds the wheel and the brightness bar.
     */
    static BluetoothGatt connectedWithHuePanel(MainActivity activity) {
        Lights.found(A, "Desk");
        BluetoothGatt gatt = Lights.connect(A);
        Lights.click(activity, R.id.button_hue);
        return gatt;
    }

    /**
     * Takes the first record of the sorted set, so it suits only tests with one saved light.
     */
    static String savedRecord() {
        return DevicesTest.saved().iterator().next();
    }

    @Test
    public void theWheelSendsThePickedColourAndSavesItForTheLight() {
        MainActivity activity = Lights.start();
        BluetoothGatt gatt = connectedWithHuePanel(activity);
        // A panel top above the footer's top means the hue panel is open.
        assertTrue(activity.findViewById(R.id.pannel_hue).getY() < activity.findViewById(R.id.main_footer).getTop());
        pick(activity, 120);
        assertEquals("0,255,0", Lights.received(gatt));
        // The record fields are address, name, red, green, blue, thumb x, thumb y, thumb colour
        // int and brightness, as the last test reads them back.
        assertTrue(savedRecord(), savedRecord().matches(A + ";Desk;0;255;0;[\\d.]+;[\\d.]+;-16711936;100"));
    }

    @Test
    public void theBrightnessBarOffAndOnScaleWhatIsSent() {
        MainActivity activity = Lights.start();
        BluetoothGatt gatt = connectedWithHuePanel(activity);
        ((SeekBar) activity.findViewById(R.id.seekbar_brightness)).setProgress(50);
        // 255 at 50 percent is 127.5, sent as 127.
        assertEquals("127,127,127", Lights.received(gatt));
        Lights.click(activity, R.id.off_button);
        assertEquals("0,0,0", Lights.received(gatt));
        Lights.click(activity, R.id.on_button);
        // 178 matches 255 at 70 percent (178.5), rounded down.
        assertEquals("178,178,178", Lights.received(gatt));
    }

    @Test
    public void aHeldFavouriteSavesTheColourAndATapRecallsIt() {
        MainActivity activity = Lights.start();
        BluetoothGatt gatt = connectedWithHuePanel(activity);
        pick(activity, 120);
        ((SeekBar) activity.findViewById(R.id.seekbar_brightness)).setProgress(80);
        touch(activity.findViewById(R.id.fav3), 5, 5, 2000);
        String favourites = activity.getSharedPreferences("com.dalriza.zevo.devicelist", 0).getString("favorites", "");
        // The third slot of the semicolon list is fav3, stored as red, green, blue, brightness and
        // more.
        assertTrue(favourites, favourites.split(";")[2].startsWith("0,255,0,80,"));

        pick(activity, 0);
        // Red at the bar's 80 gives 255 * 80 / 100 = 204.
        assertEquals("204,0,0", Lights.received(gatt));
        touch(activity.findViewById(R.id.fav3), 5, 5, 10);
        assertEquals("0,204,0", Lights.received(gatt));
        assertEquals(80, ((SeekBar) activity.findViewById(R.id.seekbar_brightness)).getProgress());
        assertTrue(savedRecord(), savedRecord().matches(A + ";Desk;0;255;0;.*;80"));
    }

    @Test
    public void aLightWithASavedColourMovesTheBarAtOnceAndTheThumbOnTheNextOpening() {
        DevicesTest.save(A + ";Desk;255;0;0;50.0;60.0;-65536;40");
        MainActivity activity = Lights.start();
        BluetoothGatt gatt = Lights.connect(A);
        // The saved 255,0,0 at brightness 40 arrives on connect as 255 * 40 / 100 = 102, before
        // the hue panel has been opened.
        assertEquals("102,0,0", Lights.received(gatt));
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.seekbar_brightness)).getProgress());

        Lights.click(activity, R.id.button_hue);
        View wheel = activity.findViewById(R.id.colorPicker);
        // The thumb fields, read reflectively after the panel opens, match fields 6 to 8 of the
        // saved record.
        assertEquals(50f, (float) ReflectionHelpers.getField(wheel, "mThumbX"), 0);
        assertEquals(60f, (float) ReflectionHelpers.getField(wheel, "mThumbY"), 0);
        assertEquals(-65536, (int) ReflectionHelpers.getField(wheel, "mThumbColor"));
    }
}
