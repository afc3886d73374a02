/*
 * Keeps one Bluetooth LE peripheral connected and writes a three-byte color to it. The constructor
 * starts a retry loop on the main looper that, every 3 seconds while the status is 0, opens or
 * reconnects the GATT link. The GATT callback then discovers services, stores the TX
 * characteristic, sets the status to 1 and sends the color saved for this address. A disconnect
 * puts the status back to 0 and restarts the loop, while dispose sets it to -1 so the loop stops.
 * The connection listener gets the status after each disconnect and each discovery result.
 */
package com.dalriza.zevo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalriza.zevo.Utils.Constants;
import com.dalriza.zevo.interfaces.OnDeviceConnectedListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BLE_Device {
    /**
     * Holds 0 while not connected or not yet discovered, 1 once the TX characteristic is ready,
     * and -1 after dispose; the retry loop only keeps running while this is 0.
     */
    private int deviceStatus=0; //0->disconnected, 1->connected
    private String deviceName="";
    private BluetoothDevice bluetoothDevice;
    private boolean isActive=true;
    /**
     * Makes sure only one retry loop runs at a time; the loop clears it when it sees a status
     * other than 0.
     */
    private boolean connectionTimerRunning=false;
    private ConnectionListener mConnectionListener;
    private Context mContext=null;
    private static final UUID UART_UUID = UUID.fromString("00002220-0000-1000-8000-00805f9b34fb");
    private static final UUID TX_UUID = UUID.fromString("00002222-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic bluetoothGattCharacteristic_tx;
    private BluetoothGatt bluetoothGatt;
    private OnDeviceConnectedListener mListner;

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // The device counts as connected only once services are discovered and the TX
            // characteristic is set. Until then it stays 0; a disposed device stays -1.
            synchronized (BLE_Device.this) {
                if (deviceStatus != -1) {
                    deviceStatus = 0;
                }
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
            else {
                // Restarts the retry loop; if a loop is already pending, this call does nothing.
                connectDevice();
                if(mConnectionListener!=null){
                    mConnectionListener.onEvent(deviceStatus);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                bluetoothGattCharacteristic_tx = gatt.getService(UART_UUID).getCharacteristic(TX_UUID);
                bluetoothGattCharacteristic_tx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // Turns off local notifications for the characteristic, because the device is only
                // written to.
                bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic_tx, false);
                deviceStatus = 1;
                Logger.i(MainActivity.TAG + MainActivity.EMPTY, "Device: " + getAddress() + " connected");
                sendColorToDevice();
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                Logger.i(MainActivity.TAG + MainActivity.EMPTY, "Device: " + getAddress() + " connection failed");
            }
            else if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                Logger.i(MainActivity.TAG + MainActivity.EMPTY, "Device: " + getAddress() + " connection failed due to congestion.");
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Drops the link, so that the retry loop connects again and discovery runs anew.
                gatt.disconnect();
            }

            if(mConnectionListener!=null){
                mConnectionListener.onEvent(deviceStatus);
            }
        }
    };

    /**
     * Uses the given name unless it is null or empty, and falls back to the device's own name; the
     * first connection attempt runs 3 seconds after construction.
     */
    public BLE_Device(BluetoothDevice device, Context context, String _name){
        mContext=context;
        bluetoothDevice=device;

        if(!TextUtils.isEmpty(_name)){
            deviceName=_name;
        }
        else{
            deviceName=device.getName();
        }

        connectDevice();
    }

    public void connectDevice(){
        if(connectionTimerRunning==false){
            connectionTimerRunning=true;
            final Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // On each tick it reuses an existing GATT client with connect() and only
                    // creates one the first time, then schedules itself again 3000 ms later.
                    if(deviceStatus==0){
                        System.out.println("bluetoothDevice.getAddress()   -   "+bluetoothDevice.getAddress());
                        if(bluetoothGatt!=null){
                            bluetoothGatt.connect();
                        }
                        else{
                            // Passes false for autoConnect, so this is a direct attempt; the
                            // 3-second loop does the retrying.
                            bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, bluetoothGattCallback);
                        }
                        h.postDelayed(this, 3000);
                    }
                    else{
                        connectionTimerRunning=false;
                    }
                }
            }, 3000);
        }
    }

    public static interface ConnectionListener{
        void onEvent(int state);    //state -> 0->disconnect, 1->connected
    }


    public void setConnectionListener(ConnectionListener listener){
        mConnectionListener = listener;
    }

    public boolean getIsActive(){
        return isActive;
    }

    public void setIsActive(boolean state){
        isActive = state;
    }

    public int getDeviceStatus(){
        return deviceStatus;
    }

    public String getDeviceName(){
        return deviceName;
    }

    public void setDeviceName(String _name){
        deviceName = _name;
    }

    public  String getAddress(){
        return bluetoothDevice.getAddress();
    }

    /**
     * Releases the GATT client but, unlike dispose, leaves the status and isActive as they are.
     */
    public void close(){
        if(bluetoothGatt!=null){
            bluetoothGatt.close();
        }
    }

    /**
     * Synchronized on the same object as the block in onConnectionStateChange, so a callback can't
     * replace -1 with 0 between its check and its write.
     */
    public synchronized void dispose(){
        isActive = false;
        deviceStatus = -1;

        if(bluetoothGatt!=null){
            bluetoothGatt.close();
        }
    }

    /**
     * Saved entries are strings split on ";". Field 0 is matched against this device's address.
     * Fields 2 to 4 are red, green and blue, fields 5 and 6 are floats, field 7 is an int, and
     * field 8 is the brightness. Only the first matching entry is used, and the context must
     * implement OnDeviceConnectedListener for the cast to work.
     */
    private void sendColorToDevice(){
        SharedPreferences settings = mContext.getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, Context.MODE_PRIVATE);

        //----------- get saved device list -----------
        Set<String> allDevices = settings.getStringSet(Constants.KEY_DEVICES_SET, new HashSet<String>());
        String[] tempArr;
        for (String strDevice: allDevices){
            tempArr = strDevice.split(";");
            if(tempArr[0].equals(bluetoothDevice.getAddress())){

                mListner = (OnDeviceConnectedListener) mContext;
                // The arguments go in this order: fields 5, 6, 7, then 2, 3, 4, then 8.
                mListner.setCrossHairAndBrightnessPosition(Float.parseFloat(tempArr[5]),Float.parseFloat(tempArr[6]),Integer.parseInt(tempArr[7]),
                        Integer.parseInt(tempArr[2]),Integer.parseInt(tempArr[3]),Integer.parseInt(tempArr[4]),
                        Integer.parseInt(tempArr[8]));
                setColorChanges(Integer.parseInt(tempArr[2]),Integer.parseInt(tempArr[3]),Integer.parseInt(tempArr[4]),Integer.parseInt(tempArr[8]));
                break;
            }
        }
    }

    /**
     * RGB transformation.
     *
     */
    private void setColorChanges(int red, int green, int blue, int brightness){

        // The value is truncated toward zero, so 255 at brightness 50 gives 127.
        red = (int) ((red*brightness)/100.0);
        green = (int)((green*brightness)/100.0);
        blue = (int)((blue*brightness)/100.0);

        double limit=765.0;
        limit = limit * 0.7;

        double sum=red+green+blue;

        //calculate overdrive
        double over=sum-limit;
        if(over>0){
            //find the share that is over
            double ratio=(over/sum);
            red = (int)(red-red*ratio);
            green = (int)(green-green*ratio);
            blue = (int)(blue-blue*ratio);
        }

        // Values 128–255 become negative Java bytes, but they keep the same unsigned bit pattern
        // when sent.
        sendData(new byte[]{(byte)red, (byte)green, (byte)blue});
    }

    /**
     * Does nothing until service discovery has stored the characteristic; the write type was set
     * to the default (acknowledged) write.
     */
    public void sendData(byte[] _rgb) {
        if(bluetoothGattCharacteristic_tx!=null){
            bluetoothGattCharacteristic_tx.setValue(_rgb);
            bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic_tx);
        }
    }
}
