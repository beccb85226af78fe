/*
 * Stand-in for the phone's backlight control (com.nokia.mid.ui.DeviceControl), which no served
 * jar carries. It keeps the level it was last given instead of driving a light.
 */
package com.nokia.mid.ui;

public class DeviceControl {

  /** The level the light was last set to, per light number (0 is the display). */
  public static final int[] levels = new int[8];

  public static void setLights(int num, int level) {
    levels[num] = level;
  }
}
