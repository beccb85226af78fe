package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.browser.Browser;
import app.browser.ConnectionTask;
import app.mobile.microedition.lcdui.TB;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Opening addresses: the address box, the page server, the page shown, and the error overlay. */
public class PageLoadTest {

  private static String text(Page page) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < page.items.size(); i++) {
      Object[] item = (Object[]) page.items.elementAt(i);
      text.append(item[1]).append('|');
    }
    return text.toString();
  }

  private static Object current() {
    return Display.getDisplay(Browser.instance).getCurrent();
  }

  @Test
  public void typedAddressesShowTheirPagesAndFailuresTheOverlay() throws Exception {
    Pages.startBrowser();
    Renderer canvas = Browser.canvas;

    // Fire on the start page's address field opens the address box; OK opens what was typed.
    Pages.press(-5);
    Emulator.waitFor("the address box", 5000, () -> current() == canvas.inputBox);
    canvas.inputBox.setString(Pages.site + "a.html");
    canvas.commandAction(Renderer.commands[9], canvas.inputBox);
    Pages.waitForPage(Pages.site + "a.html");
    Page page = Renderer.findSession(1).page;
    assertEquals("Page A", page.title);
    assertTrue(text(page).indexOf("Hello from A") >= 0);
    assertTrue(Renderer.recentInputs.contains(Pages.site + "a.html"));

    // A second address replaces the first.
    Pages.open(Pages.site + "b.html");
    assertEquals("Page b", Renderer.findSession(1).page.title);
    assertEquals(Pages.site + "a.html", ((Object[]) Renderer.findSession(1).history.lastElement())[0]);

    // A ConnectionTask of mode 0 loads its address in the session it is given.
    new ConnectionTask(Renderer.findSession(1), Pages.site + "c.html").start();
    Pages.waitForPage(Pages.site + "c.html");

    // The recent inputs list refills the box.
    canvas.commandAction(Renderer.commands[15], canvas.inputBox);
    Emulator.waitFor("the recent inputs", 5000, () -> current() instanceof List);
    List recent = (List) current();
    recent.setSelectedIndex(0, true);
    canvas.commandAction(Renderer.commands[9], recent);
    Emulator.waitFor("the address box", 5000, () -> current() == canvas.inputBox);
    assertEquals(Pages.site + "a.html", ((TB) current()).getString());

    // A URL the server can't fetch ends in the overlay with the reason, the page stays.
    canvas.openPage(Pages.site + "missing.html");
    Emulator.waitFor("the error overlay", 10000, () -> Renderer.currentSession().isKind(4));
    assertTrue(text(Renderer.currentSession().page).indexOf("missing.html") >= 0);
    assertEquals(Pages.site + "c.html", Renderer.findSession(1).page.url);
    Browser.canvas.openPage(GameContext.internalUrl(81));
    Emulator.waitFor("the overlay to close", 5000, () -> Renderer.sessions.size() == 1);

    // So does a server that can't be reached.
    Pages.pages.close();
    canvas.openPage(Pages.site + "a.html");
    Emulator.waitFor("the error overlay", 10000, () -> Renderer.currentSession().isKind(4));
  }
}
