package app.mobile.microedition.lcdui;

import app.browser.Static;

/**
 * Marks that a screen change is under way while Canvas builds its full-screen SaveImage.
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
