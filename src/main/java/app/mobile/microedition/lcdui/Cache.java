package app.mobile.microedition.lcdui;

import app.browser.Static;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The held-key thread of Canvas: while the key stays down it passes it on to the canvas again every
 * Canvas.repeatDelay milliseconds, showing the frame saved in SaveImage in between.
 */
public final class Cache extends Thread {

  private final Image frame;
  private final Canvas canvas;
  private final int code;

  static {
    Static.regClass(7);
    cinitclone();
  }

  public static void cinitclone() {
  }

  public Cache(Image frame, Canvas canvas, int code) {
    this.frame = frame;
    this.canvas = canvas;
    this.code = code;
  }

  /** Canvas paints the saved frame through this while the key is held. */
  void show(Graphics g) {
    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public void run() {
    while (!isInterrupted()) {
      canvas.KeyPressed(code);
      canvas.repaint();
      try {
        // repeatDelay starts at 0; a pause of at least 50 ms keeps the repeat from spinning
        sleep(Math.max(Canvas.repeatDelay, 50L));
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
