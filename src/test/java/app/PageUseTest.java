package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.browser.Browser;
import app.mobile.microedition.lcdui.TB;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Using a page: keys, links, Back, forms, taps and the menu. */
public class PageUseTest {

  private static Page page() {
    return Renderer.findSession(1).page;
  }

  /** The index of the item whose second field (link address or field name) ends with end. */
  private static int item(String end) {
    for (int i = 0; i < page().items.size(); i++) {
      Object item = ((Object[]) page().items.elementAt(i))[1];
      if (item != null && ((String) item).endsWith(end)) {
        return i;
      }
    }
    return -1;
  }

  @Test
  public void keysLinksBackFormsTapsAndMenus() throws Exception {
    Pages.startBrowser();
    String a = Pages.site + "a.html";
    Pages.open(a);

    // Down walks the links and the form field, up walks back, fire opens the selected link.
    assertEquals(item("b.html"), page().selected);
    Pages.press(-2);
    assertEquals(item("c.html"), page().selected);
    Pages.press(-1);
    Pages.press(-5);
    Pages.waitForPage(Pages.site + "b.html");

    // Back (the right soft key) returns to the page before, kept in the history.
    Pages.press(-7);
    Pages.waitForPage(a);

    // A text field takes the typed text and posts its form; the reply shows what was posted.
    Pages.press(-2);
    Pages.press(-2);
    Pages.press(-5);
    Emulator.waitFor("the text input", 5000,
        () -> Display.getDisplay(Browser.instance).getCurrent() instanceof TB);
    TB editor = (TB) Display.getDisplay(Browser.instance).getCurrent();
    editor.setString("typed words");
    Browser.canvas.commandAction(Renderer.commands[9], editor);
    Pages.waitForPage(Pages.site + "echo");
    assertEquals("posted q=typed+words", ((Object[]) page().items.lastElement())[1]);

    // A tap on a link opens it.
    Pages.open(a);
    int[] place = null;
    for (int i = 0; place == null; i++) {
      int[] run = (int[]) ((Object[]) page().lines.elementAt(i))[1];
      place = run[0] == item("c.html") ? run : null;
    }
    int x = 2 + place[1] + 1;
    int y = Renderer.titleBarHeight + 4 + place[2] + 2;
    Browser.canvas.pointerPressed(x, y);
    Browser.canvas.pointerReleased(x, y);
    Pages.waitForPage(Pages.site + "c.html");

    // The left soft key opens the menu; Back closes it.
    Pages.press(-6);
    Emulator.waitFor("the menu", 5000, () -> Renderer.currentSession().isKind(8));
    assertEquals(GameContext.internalUrl(66), Renderer.currentSession().page.url);
    Pages.press(-7);
    Emulator.waitFor("the menu to close", 5000, () -> Renderer.sessions.size() == 1);
  }
}
