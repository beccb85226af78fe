package example;

import app.mobile.microedition.lcdui.Brightness;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the backlight screen, which nothing in the program opens: its two gauges move together
 * and set the display light's level.
 */
public class BrightnessExample extends MIDlet {

  protected void startApp() {
    Display.getDisplay(this).setCurrent(new Brightness("Brightness"));
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
