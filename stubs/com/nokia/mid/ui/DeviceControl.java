/*
 * Stand-in for the Nokia UI API's DeviceControl, which MicroEmulator lacks. The emulated phone
 * has no backlight to drive, so it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
