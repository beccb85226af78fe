package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.browser.Browser;

import java.util.Vector;

import org.junit.Test;

/** The browser's start, its lists in the record stores, and its exit. */
public class BrowserTest {

  @Test
  public void startsOnTheStartPageAndExitSavesForTheNextStart() throws Exception {
    Pages.startBrowser();
    GameContext main = Renderer.currentSession();
    assertEquals(GameContext.internalUrl(65), main.page.url);
    assertTrue("the start page offers the address field", main.page.nextFocusable(-1, 1) == 0);
    assertEquals(9, GameContext.speedDials.size());

    listsSurviveTheRecordStore();
    Pages.open(Pages.site + "b.html");
    // the page is shown just before its history entry is added
    Emulator.waitFor("the history entry", 5000, () -> !Renderer.historyEntries.isEmpty()
        && (Pages.site + "b.html").equals(GameContext.entryAt(Renderer.historyEntries, Renderer.historyEntries.size() - 1)[0]));
    Browser.Exit();
    assertNull("the statics are reset", Browser.canvas);
    assertTrue(Renderer.sessions.isEmpty());
    Vector saved = GameContext.loadList(true, "h1", 0);
    assertEquals(Pages.site + "b.html", GameContext.entryAt(saved, saved.size() - 1)[0]);

    // The next start's settings read what this one saved.
    GameContext.firstRunDone = false;
    GameContext.loadSettings();
    assertTrue(GameContext.firstRunDone);

    // After the reset a second start in this VM begins afresh (each emulator has its own stores).
    Emulator.start("target/test-browser.jad", "app.browser.Browser");
    Emulator.waitFor("the second start", 20000, () -> Browser.canvas != null && !Renderer.firstRun
        && !Renderer.sessions.isEmpty() && Renderer.currentSession().page != null);
    assertEquals(GameContext.internalUrl(65), Renderer.currentSession().page.url);
  }

  /** Entries written to a record store read back the same; run while the browser is up. */
  private static void listsSurviveTheRecordStore() {
    Vector list = new Vector();
    Object[] entry = GameContext.newEntry();
    entry[0] = "http://example.invalid/x";
    entry[1] = "X";
    entry[5] = new Integer(83);
    entry[6] = new Integer(2);
    list.addElement(entry);
    GameContext.saveListAs("b1", list);
    Vector loaded = GameContext.loadList(true, "b1", 0);
    Object[] back = GameContext.entryAt(loaded, 0);
    assertEquals("http://example.invalid/x", back[0]);
    assertEquals("X", back[1]);
    assertTrue(GameContext.isDialEntry(back, 1));
    assertTrue(GameContext.sameBytes((byte[]) entry[7], (byte[]) back[7]));

    // saveList writes a loaded list back to its own store; a store that isn't there reads as null.
    GameContext.entryAt(loaded, 0)[1] = "Y";
    GameContext.saveList(loaded, false);
    assertEquals("Y", GameContext.entryAt(GameContext.loadList(true, "b1", 0), 0)[1]);
    assertNull(GameContext.loadList(true, "none", 0));
  }
}
