package com.dalriza.zevo;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lights the app knows, one list for the whole app, and which of them is the current one.
 */
public class BLE_Manager {
    private static BLE_Manager instance;

    // Preset timers and audio threads read this list while the main thread changes it.
    public final List<BLE_Device> bleDevices = new CopyOnWriteArrayList<BLE_Device>();
    private BLE_Device currentDevice;

    private BLE_Manager() {
    }

    public static synchronized BLE_Manager getInstance(Context context) {
        if (instance == null) {
            instance = new BLE_Manager();
        }
        return instance;
    }

    /**
     * The current light as "address;name", or null while there is none.
     */
    public String getCurrentDevice() {
        if (currentDevice == null) {
            return null;
        }
        return currentDevice.getAddress() + ";" + currentDevice.getDeviceName();
    }

    public void setCurrentDevice(BLE_Device device) {
        currentDevice = device;
    }
}
