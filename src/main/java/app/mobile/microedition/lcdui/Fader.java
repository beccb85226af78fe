package app.mobile.microedition.lcdui;

import app.browser.Static;

/**
 * Marks that a screen change is under way while Canvas builds its full-screen SaveImage; Canvas
 * clears the mark once the image is built.
 */
public final class Fader {

  public static boolean fadeActive;

  static {
    Static.regClass(4);
    cinitclone();
  }

  public static void cinitclone() {
  }

  public static void prepare() {
    fadeActive = true;
  }
}
