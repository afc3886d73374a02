/*
 * Finds lights with a BLE scan limited to one service and lists each found or saved light once in
 * the app-wide list held by BLE_Manager, which is also the list the rows are drawn from. Each
 * light gets one record in SharedPreferences, "address;name;" followed by its colour code, written
 * when it is first found and deleted when it is removed. Scan results and connection events are
 * posted to the main thread before they touch the list or the rows. Other code calls sendData to
 * fan r, g, b bytes out to every connected light that is switched on.
 */
package com.dalriza.zevo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.dalriza.zevo.Utils.Constants;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The device list: finds the lights, keeps the saved ones, and shows a row for each with its
 * state, an on/off toggle and, under a swipe, a Remove button.
 */
public class ListViewAdapter extends BaseSwipeAdapter {
    /**
     * Passed to startLeScan as a filter, so only lights that advertise this service are reported.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("00002220-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds a scan runs before scanBLE stops it.
     */
    private static final long SCAN_PERIOD = 5000;
    /**
     * Colour part of a new light's record; by the layout documented on loadExistingDevices it is
     * r, g, b 255 (white), x and y 0, color 0 and brightness 100.
     */
    private static final String DEFAULT_COLOR_CODE = "255;255;255;0;0;0;100";

    private final MainActivity mActivity;
    private final BLE_Manager mManager;
    /**
     * Bound to the main looper, so everything posted from the scan and connection callbacks runs
     * on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until initBLE runs and also when there is no BluetoothManager; isReady treats
     * null as not ready.
     */
    private BluetoothAdapter mBluetoothAdapter;

    // Found lights may be reported off the main thread: the list changes on the main thread.
    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A light reported several times during one scan, or already loaded from the
                    // saved records, is added only once.
                    if (!isListed(device.getAddress())) {
                        BLE_Device bleDevice = addDevice(device, device.getName());
                        Set<String> records = savedDevices();
                        // A record is written only when none is stored for this address, so the
                        // colour saved for a known light is not replaced by the default.
                        if (savedRecord(records, bleDevice.getAddress()) == null) {
                            records.add(bleDevice.getAddress() + ";" + bleDevice.getDeviceName() + ";" + DEFAULT_COLOR_CODE);
                            saveDevices(records);
                        }
                    }
                }
            });
        }
    };

    public ListViewAdapter(MainActivity activity) {
        mActivity = activity;
        mManager = BLE_Manager.getInstance(activity);
    }

    /**
     * False when the phone has no Bluetooth adapter or it is off.
     */
    public boolean initBLE() {
        // A null manager is handled here so that a phone without Bluetooth makes initBLE return
        // false instead of failing.
        BluetoothManager bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return isReady();
    }

    private boolean isReady() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void scanBLE() {
        if (!isReady()) {
            return;
        }
        // Does nothing unless initBLE has found an enabled adapter.
        mBluetoothAdapter.startLeScan(new UUID[]{SERVICE_UUID}, mScanCallback);
        // Each call schedules its own stop, SCAN_PERIOD ms later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.stopLeScan(mScanCallback);
            }
        }, SCAN_PERIOD);
    }

    /**
     * Lists each saved light ("address;name;r;g;b;x;y;color;brightness") that isn't listed yet;
     * its BLE_Device then connects and restores the saved colour.
     */
    public void loadExistingDevices() {
        if (!isReady()) {
            return;
        }
        // fields[0] is the address and fields[1] the name; getRemoteDevice builds the device from
        // the stored address, so saved lights are listed without being found by a scan.
        for (String record : savedDevices()) {
            String[] fields = record.split(";");
            if (!isListed(fields[0])) {
                addDevice(mBluetoothAdapter.getRemoteDevice(fields[0]), fields[1]);
            }
        }
    }

    private BLE_Device addDevice(BluetoothDevice device, String name) {
        final BLE_Device bleDevice = new BLE_Device(device, mActivity, name);
        // The listener may be called off the main thread, so its work is posted to mHandler.
        bleDevice.setConnectionListener(new BLE_Device.ConnectionListener() {
            @Override
            public void onEvent(final int state) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // State 1 counts as connected, the same value bindView shows as connected,
                        // and the light that connected last becomes the current one.
                        if (state == 1) {
                            mManager.setCurrentDevice(bleDevice);
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        });
        mManager.bleDevices.add(bleDevice);
        notifyDataSetChanged();
        return bleDevice;
    }

    /**
     * Compares the whole address string; this is a linear pass over the shared list.
     */
    private boolean isListed(String address) {
        for (BLE_Device bleDevice : mManager.bleDevices) {
            if (bleDevice.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    private void removeDevice(BLE_Device bleDevice) {
        // The light is disposed before it leaves the list, so nothing still listed refers to a
        // disposed light.
        bleDevice.dispose();
        mManager.bleDevices.remove(bleDevice);
        // getCurrentDevice returns "address;name", so the prefix "address;" matches only the light
        // being removed and leaves the current light alone in any other case.
        if (mManager.getCurrentDevice() != null && mManager.getCurrentDevice().startsWith(bleDevice.getAddress() + ";")) {
            mManager.setCurrentDevice(null);
        }
        Set<String> records = savedDevices();
        // Deleting the record keeps loadExistingDevices from listing the light again on the next
        // start.
        records.remove(savedRecord(records, bleDevice.getAddress()));
        saveDevices(records);
        // Swiped rows are closed because removing an item shifts the positions of the rows below
        // it.
        closeAllItems();
        notifyDataSetChanged();
    }

    /**
     * Returns the first record whose address field equals address, or null when none does; the
     * trailing ";" makes the whole first field match, not just a prefix of it.
     */
    private static String savedRecord(Set<String> records, String address) {
        for (String record : records) {
            if (record.startsWith(address + ";")) {
                return record;
            }
        }
        return null;
    }

    private void saveDevices(Set<String> records) {
        // commit writes synchronously, so the next savedDevices call reads the new set.
        preferences().edit().putStringSet(Constants.KEY_DEVICES_SET, records).commit();
    }

    // A copy: the set that SharedPreferences returns must not be changed.
    private Set<String> savedDevices() {
        return new HashSet<String>(preferences().getStringSet(Constants.KEY_DEVICES_SET, new HashSet<String>()));
    }

    private SharedPreferences preferences() {
        return mActivity.getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, Context.MODE_PRIVATE);
    }

    /**
     * Sends r, g, b to every connected light that is switched on.
     */
    public void sendData(byte[] data) {
        // Called from the visualizer callback and the microphone thread as well as from the main
        // thread; a light gets data only when its status is 1 and its toggle is on.
        for (BLE_Device bleDevice : mManager.bleDevices) {
            if (bleDevice.getDeviceStatus() == 1 && bleDevice.getIsActive()) {
                bleDevice.sendData(data);
            }
        }
    }

    public void closeGatt() {
        // Closes each light but keeps it in the list.
        for (BLE_Device bleDevice : mManager.bleDevices) {
            bleDevice.close();
        }
    }

    @Override
    public int getCount() {
        return mManager.bleDevices.size();
    }

    @Override
    public BLE_Device getItem(int position) {
        return mManager.bleDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change when a light is removed.
        return position;
    }

    @Override
    protected View newView(int position, ViewGroup parent) {
        // Inflated without attaching to parent, which is the adapter view's job.
        return mActivity.getLayoutInflater().inflate(R.layout.device_item, parent, false);
    }

    @Override
    protected void bindView(int position, View view) {
        final BLE_Device bleDevice = getItem(position);
        ((TextView) view.findViewById(R.id.device_name)).setText(bleDevice.getDeviceName());
        ((TextView) view.findViewById(R.id.device_status)).setText(
                bleDevice.getDeviceStatus() == 1 ? R.string.connected : R.string.disconnected);

        ToggleButton toggle = (ToggleButton) view.findViewById(R.id.device_toggle);
        // A recycled row still holds the previous light's listener; clearing it first keeps
        // setChecked from switching that light on or off.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(bleDevice.getIsActive());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bleDevice.setIsActive(isChecked);
            }
        });

        // Set on every bind so a recycled row's Remove button acts on the light now shown.
        view.findViewById(R.id.remove_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDevice(bleDevice);
            }
        });
    }
}
