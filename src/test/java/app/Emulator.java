package app;

import java.util.concurrent.Callable;

/** Starts a MIDlet in MicroEmulator without a window, in this test JVM. */
public final class Emulator {

  private Emulator() {
  }

  /** Starts the MIDlet class with the app properties of the .jad file (relative to the project). */
  public static void start(String jad, String midlet) {
    Thread thread = new Thread(() -> org.microemu.app.Headless.main(new String[] {
        "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, midlet}));
    thread.setDaemon(true);
    thread.start();
  }

  /** Waits up to millis for the condition, and fails the test when it stays false. */
  public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!Boolean.TRUE.equals(condition.call())) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(50);
    }
  }
}
