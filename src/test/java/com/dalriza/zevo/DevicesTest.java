/*
 * Checks how MainActivity lists, saves, connects and forgets lights, with Lights reporting scan
 * results and connecting fake gatts. Saved lights live in the "devices" string set of the
 * devicelist preferences: save writes that set before the app starts, and saved reads it back
 * sorted. listed and row look through the ListView, whose first entry is not a light.
 */
package com.dalriza.zevo;

import static com.dalriza.zevo.Lights.A;
import static com.dalriza.zevo.Lights.B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    static Set<String> saved() {
        // A TreeSet copy sorts the records, so the order of toString is fixed and can be compared
        // as one string.
        return new TreeSet<String>(RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.dalriza.zevo.devicelist", 0).getStringSet("devices", new HashSet<String>()));
    }

    static void save(String... records) {
        // Replaces the whole set and commits at once, so the app sees it when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dalriza.zevo.devicelist", 0).edit()
                .putStringSet("devices", new HashSet<String>(Arrays.asList(records))).commit();
    }

    static int listed(MainActivity activity) {
        // The adapter counts one entry more than there are lights, so one is subtracted; with no
        // lights this gives 0.
        return ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount() - 1;
    }

    static View row(MainActivity activity, int index) {
        // Child 0 is skipped, and getChildAt only reaches rows that have been laid out.
        return ((ListView) activity.findViewById(R.id.listview)).getChildAt(index + 1);
    }

    @Test
    public void aScanListsAndSavesTheLightsItFinds() {
        MainActivity activity = Lights.start();
        Lights.found(A, "Desk");
        // After six seconds of looper time the scan must have stopped and left no LE callbacks. A
        // refresh is then fired straight through the swipe layout's listener to start a new scan.
        Lights.idle(6000);
        assertTrue(shadowOf(Lights.adapter()).getLeScanCallbacks().isEmpty());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                activity.findViewById(R.id.activity_main_swipe_refresh_layout), "mListener")).onRefresh();
        Lights.found(B, "Shelf");
        Lights.found(A, "Desk");
        // Desk is reported twice but gives only one row, and each new light is saved with the
        // defaults 255;255;255;0;0;0;100.
        assertEquals(2, listed(activity));
        assertEquals("[" + A + ";Desk;255;255;255;0;0;0;100, " + B + ";Shelf;255;255;255;0;0;0;100]", saved().toString());
    }

    @Test
    public void aConnectedLightIsCurrentAndGetsTheColour() {
        MainActivity activity = Lights.start();
        Lights.found(A, "Desk");
        BluetoothGatt gatt = Lights.connect(A);
        assertEquals("Connected", ((TextView) row(activity, 0).findViewById(R.id.device_status)).getText().toString());
        assertEquals(A + ";Desk", BLE_Manager.getInstance(activity).getCurrentDevice());

        Lights.click(activity, R.id.off_button);
        assertEquals("0,0,0", Lights.received(gatt));
        row(activity, 0).findViewById(R.id.device_toggle).performClick();
        Lights.click(activity, R.id.on_button);
        // With the row's toggle flipped, the on button leaves the latest written bytes at 0,0,0.
        assertEquals("0,0,0", Lights.received(gatt));
    }

    @Test
    public void aLongPressShowsRemoveWhichForgetsTheLight() {
        MainActivity activity = Lights.start();
        Lights.found(A, "Desk");
        Lights.found(B, "Shelf");
        View row = row(activity, 0);
        View remove = row.findViewById(R.id.remove_button);
        // VISIBLE is 0 and INVISIBLE is 4, so the OR is 4 when the button or its parent is
        // invisible and neither is GONE.
        assertEquals(View.INVISIBLE, remove.getVisibility() | ((View) remove.getParent()).getVisibility());

        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holding for a second of looper time lets the long-press callback run before the up
        // arrives.
        Lights.idle(1000);
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, ((View) remove.getParent()).getVisibility());

        remove.performClick();
        Lights.idle(100);
        assertEquals(1, listed(activity));
        assertEquals("[" + B + ";Shelf;255;255;255;0;0;0;100]", saved().toString());
    }

    @Test
    public void savedLightsComeBackConnectAndGetTheirOwnColour() {
        save(A + ";Desk;255;0;0;50.0;60.0;-65536;100", B + ";Shelf;0;0;255;70.0;80.0;-16776961;50");
        MainActivity activity = Lights.start();
        assertEquals(2, listed(activity));
        BluetoothGatt desk = Lights.connect(A);
        assertEquals("255,0,0", Lights.received(desk));
        BluetoothGatt shelf = Lights.connect(B);
        // Shelf's blue at brightness 50 arrives as 255 * 50 / 100 = 127, so each light gets the
        // colour from its own record.
        assertEquals("0,0,127", Lights.received(shelf));
    }

    @Test
    public void bluetoothComingOnReloadsTheSavedLights() {
        save(A + ";Desk;255;0;0;50.0;60.0;-65536;100");
        MainActivity activity = Lights.start(false);
        // With the adapter off at start, nothing is listed. The STATE_ON broadcast sent after
        // enabling the adapter loads the saved light.
        assertEquals(0, listed(activity));
        shadowOf(Lights.adapter()).setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Lights.idle(100);
        assertEquals(1, listed(activity));
        assertEquals("255,0,0", Lights.received(Lights.connect(A)));
    }
}
