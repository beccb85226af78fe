/*
 * Maps each small integer index to one class's static state. cinitclones(i) calls that class's
 * cinitclone hook, and clears(i) puts that class's static fields back to zero, false or null.
 * Classes register their index with regClass from their static initializers, as Browser does with
 * 9. Each registered index goes into one shared vector, which every Static passes to its
 * superclass on construction.
 */
package app.browser;

import app.Config;
import app.GameContext;
import app.Page;
import app.Renderer;
import app.Sound;
import app.mobile.microedition.lcdui.Brightness;
import app.mobile.microedition.lcdui.Canvas;
import app.mobile.microedition.lcdui.MB;
import app.mobile.microedition.lcdui.MIDhalk;
import app.mobile.microedition.lcdui.Fader;
import app.mobile.microedition.lcdui.Painter;
import app.mobile.microedition.lcdui.TB;

import java.util.Vector;

import lib.Stack;

/**
 * Each registered index selects one class in cinitclones and clears. Index 8 is GameContext, 9 is
 * Browser, 11 is Page and 13 is Renderer.
 */
public final class Static extends Stack {

  /**
   * Holds the registered indices in the order they were added, as Integer objects. Duplicates are
   * not filtered, so registering 9 twice stores two entries.
   */
  private static Vector staticvector = new Vector();

  /**
   * Indices outside 0..15 match no case and do nothing, with no error.
   */
  public final void cinitclones(int i) {
    switch(i) {
    case 0: Brightness.cinitclone(); return;
    case 1: Canvas.cinitclone(); return;
    case 2: MB.cinitclone(); return;
    case 3: MIDhalk.cinitclone(); return;
    case 4: Fader.cinitclone(); return;
    case 5: Painter.cinitclone(); return;
    case 6: TB.cinitclone(); return;
    case 7: app.mobile.microedition.lcdui.Cache.cinitclone(); return;
    case 8: GameContext.cinitclone(); return;
    case 9: Browser.cinitclone(); return;
    case 10: Resources.cinitclone(); return;
    case 11: Page.cinitclone(); return;
    case 12: Sound.cinitclone(); return;
    case 13: Renderer.cinitclone(); return;
    case 14: UA.cinitclone(); return;
    case 15: Config.cinitclone(); return;
    }
  }

  /**
   * Indices 5, 6, 7, 10 and 15 match a case but clear nothing, and indices outside 0..15 do
   * nothing. Each other case sets its class's listed statics to 0, 0L, false or null.
   */
  public final void clears(int i) {
    switch(i) {
    case 0: Brightness.iLight = 0;
      return;
    case 1: Canvas.SaveImage = null;
      Canvas.jiekey = 0;
      Canvas.setkey = 0;
      Canvas.repeatDelay = 0L;
      return;
    // MB is Browser's superclass, and its own display and m fields are cleared here apart from
    // Browser's, which case 9 clears.
    case 2: MB.m = null;
      MB.display = null;
      return;
    case 3: MIDhalk.m = null;
      MIDhalk.d = null;
      return;
    case 4: Fader.fadeActive = false;
      return;
    case 5:
      return;
    case 6:
      return;
    case 7:
      return;
    case 8: GameContext.bookmarks = null;
      // With closedFlag false, a later destroyApp will cancel the canvas timer.
      GameContext.closedFlag = false;
      GameContext.output = null;
      GameContext.debugMode = false;
      GameContext.activeTabIndex = 0;
      return;
    // With started and destroyed both false and canvas null, the next startApp that is not
    // resuming builds a new Renderer.
    case 9: Browser.canvas = null;
      Browser.instance = null;
      Browser.started = false;
      Browser.destroyed = false;
      Browser.display = null;
      return;
    case 10:
      return;
    case 11: Page.stateIcons = null;
      Page.typeIcons = null;
      Page.modalDialog = null;
      return;
    case 12: Sound.busy = false;
      return;
    // Clears Renderer's cached sizes, command indices, icons, graphics and flags, so a new
    // Renderer built after a reset starts with none of the previous session's values.
    case 13: Renderer.progressStartTime = 0L;
      Renderer.lastSampleTime = 0L;
      Renderer.speedDialHintTask = null;
      Renderer.fontHeightCache = 0;
      Renderer.fontStyleCache = 0;
      Renderer.speedDialHintDue = false;
      Renderer.lastDrawTime = 0;
      Renderer.shownLeftCommandIndex = 0;
      Renderer.userAgent = null;
      Renderer.minFontSize = 0;
      Renderer.lastKeyReleaseTime = 0L;
      Renderer.zeroString = null;
      Renderer.menuHidden = false;
      Renderer.offscreenImage = null;
      Renderer.longPressEnabled = false;
      Renderer.keyboardShown = false;
      Renderer.scrollLocked = false;
      Renderer.leftCommandIndex = 0;
      Renderer.rightCommandIndex = 0;
      Renderer.centerCommandIndex = 0;
      Renderer.shownRightCommandIndex = 0;
      Renderer.shownCenterCommandIndex = 0;
      Renderer.hideSoftKeys = false;
      Renderer.mainGraphics = null;
      Renderer.softKeyBounced = false;
      Renderer.lastLoadProgress = 0;
      Renderer.toolbarHeight = 0;
      Renderer.titleBarHeight = 0;
      Renderer.toolbarIconSize = 0;
      Renderer.screenWidth = 0;
      Renderer.screenHeight = 0;
      Renderer.canvasWidth = 0;
      Renderer.canvasHeight = 0;
      Renderer.firstRun = false;
      Renderer.iconBack = null;
      Renderer.iconSeparator = null;
      Renderer.iconMenu = null;
      Renderer.iconCursorA = null;
      Renderer.iconCursorB = null;
      Renderer.repaintRequested = false;
      Renderer.animating = false;
      Renderer.recentInputs = null;
      // destroyApp saves this under "h1" and needs it before the reset; a save after this point
      // saves nothing.
      Renderer.historyEntries = null;
      return;
    // Resets UA's change flag and drops its phone string, streams and random source.
    case 14: UA.bchangeInfo = false;
      UA.sphone = null;
      UA.err = null;
      UA.out = null;
      UA.rnd = null;
      return;
    case 15:
      return;
    }
  }

  /**
   * Hands the one static vector to the superclass, so every instance gets the same registered
   * indices.
   */
  public Static() {
    super(staticvector);
  }

  /**
   * Boxes the index because Vector stores only objects; Browser's static initializer calls this
   * with 9.
   */
  public static void regClass(int i) {
    staticvector.addElement(new Integer(i));
  }

}
