package app;

import app.browser.Static;

/**
 * File transfers to the phone's file system: current and total are the bytes of the running
 * transfer, current -1 while none runs.
 */
public final class Config {

  public int current = -1;
  public int total;

  static {
    Static.regClass(15);
    cinitclone();
  }

  public static void cinitclone() {
  }

  public Config() {
    if (GameContext.getProperty("microedition.io.file.FileConnection.version") == null) {
      throw new IllegalStateException();
    }
  }

  /** Whether url lies under base. */
  public static boolean matches(String url, String base) {
    return url != null && base != null && url.startsWith(base);
  }
}
