package app.mobile.microedition.lcdui;

/**
 * The class that Static resets at index 5; it holds no statics of its own.
 */
public final class Painter {

  public static void cinitclone() {
  }
}
