package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.browser.Browser;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Speed dial, search, rotation and memory pressure on the running browser. */
public class PageToolsTest {

  private static Page page() {
    return Renderer.findSession(1).page;
  }

  @Test
  public void speedDialSearchRotationAndMemoryPressure() throws Exception {
    Pages.startBrowser();
    // # then 1 opens the first speed dial.
    GameContext.speedDials.setElementAt(new Object[] {Pages.site + "b.html", "B", null, null, null,
        new Integer(83), new Integer(1), new byte[0], null}, 0);
    Pages.press('#');
    Pages.press('1');
    Pages.waitForPage(Pages.site + "b.html");

    // The search page sends the typed words to the chosen search engine.
    GameContext.searchEngines.addElement(new Object[] {Pages.site + "echo?q=", "Echo", null, null, null,
        null, null, null, null});
    Pages.open(GameContext.internalUrl(109));
    Pages.press(-5);
    Renderer canvas = Browser.canvas;
    Emulator.waitFor("the address box", 5000, () -> Display.getDisplay(Browser.instance).getCurrent() == canvas.inputBox);
    canvas.inputBox.setString("two words");
    canvas.commandAction(Renderer.commands[9], canvas.inputBox);
    Pages.waitForPage(Pages.site + "echo?q=two+words");

    // Turned sideways, the screen's sides swap and the page is laid out again to the new width.
    int width = Renderer.screenWidth;
    canvas.applyOrientation(true);
    assertEquals(Renderer.canvasHeight, Renderer.screenWidth);
    canvas.PAINT(javax.microedition.lcdui.Image.createImage(Renderer.canvasWidth, Renderer.canvasHeight).getGraphics());
    assertTrue(Renderer.offscreenImage != null && page().layoutWidth != width - 4);
    canvas.applyOrientation(false);

    // Under memory pressure the pages kept in the history are let go.
    assertTrue(((Object[]) Renderer.findSession(1).history.lastElement())[8] != null);
    Renderer.recoverFromError(2);
    assertNull(((Object[]) Renderer.findSession(1).history.lastElement())[8]);

    // A portrait screen twice as high as wide, turned with the width clamped, is painted in strips.
    DeviceDisplayImpl device = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
    device.setDisplayRectangle(new Rectangle(0, 0, 120, 240));
    device.setDisplayPaintable(new Rectangle(0, 0, 120, 240));
    MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    GameContext.clampRotatedWidth = true;
    canvas.applyOrientation(true);
    Thread paint = new Thread(() -> canvas.PAINT(Image.createImage(120, 240).getGraphics()));
    paint.start();
    paint.join(5000);
    assertFalse("the strips end", paint.isAlive());
    assertEquals(120, Renderer.offscreenImage.getWidth());
  }
}
