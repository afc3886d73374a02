package com.dalriza.zevo.interfaces;

/**
 * Reports what the colour wheel picked: the thumb position, its angle and colour while the finger
 * moves, then onColorMoved when it lifts.
 */
public interface OnColorPositionChangedListener {

    void onColorSelected(int color);

    void onColorMoved(int color);

    void colorXCordinate(float xValue);

    void colorYCordinate(float yValue);

    void colorAngle(int angle);

    void colorValue(int colorValue);
}
