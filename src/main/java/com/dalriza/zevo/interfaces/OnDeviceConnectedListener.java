package com.dalriza.zevo.interfaces;

/**
 * Told by a BLE_Device that has connected which colour, picker position and brightness it had
 * saved.
 */
public interface OnDeviceConnectedListener {

    void setCrossHairAndBrightnessPosition(float xValue, float yValue, int color, int r, int g,
            int b, int brightness);
}
