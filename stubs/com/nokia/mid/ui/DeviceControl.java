/*
 * Stand-in for the Nokia UI API (no registry serves it): the phone's lights and vibrator are devices this host
 * does not have, so both calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
