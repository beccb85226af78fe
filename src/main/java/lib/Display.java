package lib;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

/**
 * Wraps the platform Display of one MIDlet.
 */
public class Display {

  private final javax.microedition.lcdui.Display display;

  private Display(javax.microedition.lcdui.Display display) {
    this.display = display;
  }

  public static Display getDisplay(javax.microedition.midlet.MIDlet midlet) {
    return new Display(javax.microedition.lcdui.Display.getDisplay(midlet));
  }

  public void setCurrent(Displayable next) {
    display.setCurrent(next);
  }

  public void setCurrent(Alert alert, Displayable next) {
    display.setCurrent(alert, next);
  }

  public Displayable getCurrent() {
    return display.getCurrent();
  }

  public int numAlphaLevels() {
    return display.numAlphaLevels();
  }

  public int numColors() {
    return display.numColors();
  }

  public boolean vibrate(int duration) {
    return display.vibrate(duration);
  }
}
