/*
 * Runs the GameCanvas example in the emulator and reads what its canvas shows by painting it into
 * an offscreen image. It then drives a bare Canvas subclass through its public key methods: an
 * ordinary key gives one press and one release, while jiekey keeps producing presses on Canvas's
 * own thread until it is released. The static counters presses and releases are shared between
 * that anonymous canvas and the assertions.
 */
package app.mobile.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Emulator;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The example on the program's GameCanvas, and Canvas's held-key thread. */
public class CanvasTest {

  private static int presses;
  private static int releases;

  @Test
  public void exampleShowsItsDrawingAndHeldKeysRepeat() throws Exception {
    Emulator.start("browser.jad", "example.GameCanvasExample");
    // read through the display the MIDlet made: Display.getDisplay before startApp's would make another
    Emulator.waitFor("the example", 20000, () -> MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
        && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
    Displayable board = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    // what the example's canvas paints on the screen: its drawing, the circle in the middle
    Emulator.waitFor("the drawing", 5000,
        () -> pixel((Canvas) board, board.getWidth() / 2, board.getHeight() / 2) == 0xFFCC00);
    // The corner shows the example's background colour, and no fade is running.
    assertEquals(0x000080, pixel((Canvas) board, 1, 1));
    assertFalse(Fader.fadeActive);

    Canvas canvas = new Canvas() {
      protected void KeyPressed(int code) {
        presses++;
      }

      protected void KeyReleased(int code) {
        releases++;
      }
    };
    canvas.setFullScreenMode(true);
    // In full-screen mode SaveImage is as tall as the canvas.
    assertEquals(canvas.getHeight(), Canvas.SaveImage.getHeight());

    // jiekey + 1 is an ordinary key: each call reaches the override exactly once.
    canvas.keyPressed(Canvas.jiekey + 1);
    canvas.keyReleased(Canvas.jiekey + 1);
    assertEquals(1, presses);
    assertEquals(1, releases);

    // Holding jiekey repeats KeyPressed; at least three repeats must follow the first press.
    canvas.keyPressed(Canvas.jiekey);
    Emulator.waitFor("repeats", 5000, () -> presses >= 4);
    // while held, the screen shows the frame saved in SaveImage
    assertEquals(0xFFCC00, pixel(canvas, board.getWidth() / 2, board.getHeight() / 2));
    // The first release of jiekey stops the repeats without calling KeyReleased. The 200 ms wait
    // lets the repeats settle, the next 300 ms must add none, and the saved frame no longer shows.
    canvas.keyReleased(Canvas.jiekey);
    Thread.sleep(200);
    int stopped = presses;
    Thread.sleep(300);
    assertEquals(stopped, presses);
    assertEquals(1, releases);
    assertTrue(pixel(canvas, board.getWidth() / 2, board.getHeight() / 2) != 0xFFCC00);
    // A second release of the same key does reach KeyReleased.
    canvas.keyReleased(Canvas.jiekey);
    assertEquals(2, releases);
  }

  /**
   * Paints the canvas into a fresh image of its size and reads one pixel, with alpha masked off so
   * it compares as 0xRRGGBB.
   */
  private static int pixel(Canvas canvas, int x, int y) {
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }
}
