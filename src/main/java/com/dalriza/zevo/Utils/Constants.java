/*
 * Defines two key strings for shared preferences and the preset colours, each a
 * semicolon-separated red;green;blue string of values from 0 to 255, grouped into one colour list
 * per preset name.
 */
package com.dalriza.zevo.Utils;

public class Constants {

    public static final String KEY_SHARED_PREFRENCE = "com.dalriza.zevo.devicelist";
    public static final String KEY_DEVICES_SET = "devices";

    public static class Colors {
        public static final String RED = "255;0;0";
        public static final String GREEN = "0;255;0";
        public static final String BLUE = "0;0;255";
        public static final String MAGENTA = "255;0;255";
        public static final String TURQUISE = "64;224;208";
        public static final String YELLOW = "255;255;0";
        public static final String WHITE = "255;255;255";
        /**
         * Order here is the order handed to the flash task; final fixes only the array reference,
         * not its elements.
         */
        public static final String [] flashColorOptions = {RED,GREEN,WHITE,BLUE,YELLOW,TURQUISE,MAGENTA};
        public static final String [] fadeColorOptions = {RED,GREEN,BLUE,MAGENTA};
        public static final String [] smoothColorOptions = {RED,GREEN,BLUE};
        public static final String [] strobeColorOptions = {RED,GREEN,BLUE};
    }
}
