/*
 * Resets the app's static state, starts MainActivity, moves the main looper's clock forward and
 * plays the light's side through Robolectric's Bluetooth shadows. A light is reported with found,
 * connected with connect and read with received. connect only works after the app has opened a
 * gatt for that address.
 */
package com.dalriza.zevo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.view.View;

import com.dalriza.zevo.Utils.PresetUtils;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;

/** Starts the app and plays the lights' part through Robolectric's Bluetooth shadows. */
class Lights {
    /**
     * Two fixed addresses, one for each fake light.
     */
    static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02";

    /** MainActivity from its start, with the app's static state as in a new process. */
    static MainActivity start() {
        return start(true);
    }

    static MainActivity start(boolean bluetoothOn) {
        // Set before the activity is built, because starting with false makes the app show its
        // Bluetooth alert.
        shadowOf(adapter()).setEnabled(bluetoothOn);
        BLE_Manager.getInstance(null).bleDevices.clear();
        BLE_Manager.getInstance(null).setCurrentDevice(null);
        // The colour statics go to 255 and brightness goes to 100, the same values as the
        // lastColorCode set below.
        for (String name : new String[]{"r", "g", "b", "brightness"}) {
            ReflectionHelpers.setStaticField(MainActivity.class, name, name.equals("brightness") ? 100 : 255);
        }
        ReflectionHelpers.setStaticField(MainActivity.class, "xCordPicker", 0f);
        ReflectionHelpers.setStaticField(MainActivity.class, "yCordPicker", 0f);
        MainActivity.lastColorCode = "255;255;255;0;0;0;100";
        // setup runs create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return activity;
    }

    static void idle(long ms) {
        // Moves the looper's fake clock forward and runs every task that falls due; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** The LE scan reports a light. */
    static BluetoothDevice found(String address, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Every registered scan callback gets the device with RSSI -40 and an empty scan record.
        // When no scan is running, nothing is reported.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -40, new byte[0]);
        }
        idle(10);
        return device;
    }

    /** Lets the light's connect loop reach it, then connects it with its 0x2220/0x2222 service. */
    static BluetoothGatt connect(String address) {
        idle(3100);
        BluetoothGatt gatt = gatt(address);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("00002220-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002222-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is added before the connection is reported, so a service discovery after
        // connecting can find the write characteristic.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(address);
        idle(10);
        return gatt;
    }

    static BluetoothGatt gatt(String address) {
        // Returns the first gatt opened for the device; if none has been opened yet, get(0)
        // throws.
        return shadowOf(adapter().getRemoteDevice(address)).getBluetoothGatts().get(0);
    }

    /** The last three bytes the light received, as 0..255, or null. */
    static String received(BluetoothGatt gatt) {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Only the first three bytes are read, and & 0xFF turns a signed byte such as -1 into 255.
        return bytes == null ? null : (bytes[0] & 0xFF) + "," + (bytes[1] & 0xFF) + "," + (bytes[2] & 0xFF);
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // A second of looper time lets panel animations and posted work finish.
        idle(1000);
    }

    static void stopPresets(MainActivity activity) {
        new PresetUtils(activity).stopPreset();
    }
}
