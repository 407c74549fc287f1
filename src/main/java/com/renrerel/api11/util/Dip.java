/*
 * Scales values by a density factor stored through set; until set is called it is 0 and every
 * result is 0.
 */
package com.renrerel.api11.util;

public class Dip {
    private static float dip;

    public static void set(float value) {
        dip = value;
    }

    public static float getFloat(float value) {
        return dip * value;
    }

    /**
     * Truncates toward zero: factor 1.5 and value 3 give 4.5, then 4.
     */
    public static int getInt(float value) {
        return (int) (dip * value);
    }
}
