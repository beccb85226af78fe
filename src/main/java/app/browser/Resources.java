package app.browser;

/**
 * The class that Static resets at index 10; it holds no statics of its own.
 */
public final class Resources {

  public static void cinitclone() {
  }
}
