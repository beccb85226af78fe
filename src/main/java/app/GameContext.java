/*
 * The browser engine's shared state and helpers, plus one browsing layer per instance. A call to
 * load either opens a layer, builds an internal about: page, sends an SMS, or starts a Page on its
 * own thread. That Page calls connect and readInto on this session, then reports back through
 * loaded or failed. Only the Page still held in loading is accepted, so stopped or replaced loads
 * are ignored. showPage pushes the page it replaces onto history, lays out the new one and
 * repaints. The static fields are shared by every session, and cinitclone gives them their
 * starting values.
 */
package app;

import app.browser.Browser;
import app.browser.SmsSender;
import app.browser.Static;
import app.browser.StreamReader;
import app.browser.UA;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The browser engine. Its statics are the settings, device flags and the text, graphics, record
 * store and resource helpers; an instance is a session: one window layer (the main window, a menu,
 * a dialog or an overlay) with its page and history.
 */
public final class GameContext {

  // ----- settings and device flags ------------------------------------------------------------
  public static boolean addExitCommand, alphaSupported, altIconSet, animations, avoidSprites,
      blackBerry, bookmarksImported, cancelAsItem, carrierQuirk, clampRotatedWidth, clearKeyBack,
      clock24h, closedFlag, commandsInTitleBar, communicator, compactLayout, compactMode,
      confirmInput, debugMode, duplicatesFixed, fileApi, firstRunDone, fontQuirk, fullKeyboard,
      fullRepaint, hasPointer, hasPointerMotion, highMemory, ignoreFirstCommand, imageQuirk,
      inputQuirk, intentJte, jbedDevice, keyOnRelease, keypadQuirk, landscapeDevice,
      limitedIcons, locked, manualDoubleBuffer, modelQuirk, narrowScreen, nativeCommands,
      nativeKeyRepeat, noFullScreen, nokia6680Quirk, nokiaImageQuirk, optionalApiPresent,
      paintQuirk, palmQuirk, pdaDevice, placeholderImages, progressReset, qwertyKeypad,
      recreateInputBox, resetSearchEngines, rotated, samsungDevice, samsungQuirk,
      samsungSmallScreen, samsungTouch, scrollQuirk, showClock, skipBenchmark, skipImageCheck,
      skipSpriteTest, slowDevice, slowGraphics, smallFonts, smallScreen, smsSupported,
      softKeyDebounce, startPageLoaded, startupDone, swapSoftKeys, textInputUsed, timerRepaint,
      toggleFullScreen, warmUpImage, warnWideContent;

  public static int activeTabIndex, benchmarkScore, benchmarkThreshold, blitScore, deviceProfile,
      downloadDone, downloadTotal, fileReadPermission, fileWritePermission, inputMode,
      loadProgress, lockProgress, maxTextLength, motorolaLimit, palmTimeout, pointerMode,
      repeatDelay, searchEngineIndex, touchMargin, transferProgress, transferTotal, vendor,
      zoomHint, inputSource;

  /**
   * recordInput mixes into inputSeed, and newId seeds its Random with it. markActivity sets
   * lastActivity and measureMemory sets freeMemory.
   */
  public static long freeMemory, imageMemory, lastActivity, inputSeed;

  public static String buildTag, homeUrl, keyMapFrom, keyMapTo, launchUrl, operetteUa,
      productName, versionTag;

  /**
   * Eight entries each, one per font index. measureGlyphs only ever raises them, to the largest
   * descent seen.
   */
  public static byte[] baseFontOffsets, fontOffsets;

  /**
   * The font numbers passed to fontHeight, lineHeight, textWidth, drawText and measureGlyphs index
   * this array without a check, so it must be filled before any of them runs.
   */
  public static Font[] fonts;

  /**
   * drawHighlight reads entries 24 and 25 and fillTitleBackground reads 34 and 35, so palette
   * needs at least 36 entries before either is used.
   */
  public static int[] palette, startupSteps;

  /**
   * Lists of entry arrays laid out as newEntry makes them. lookupSpeedDial reads speedDials and
   * bookmarks and treats null as empty.
   */
  public static Vector bookmarks, searchEngines, speedDials;

  /**
   * sync flushes this stream when it is set and ignores a flush error.
   */
  public static DataOutputStream output;

  /** Language entries read from the text resource. */
  private static String[] texts;

  /** Loaded numbered images, until flushCache. */
  private static Hashtable images;

  /** The record store each saved list belongs to, by identity: {list, name} pairs. */
  private static Vector listNames;

  /**
   * The settings store holds a single record. saveSettings rewrites the store whole, so
   * loadSettings can rely on record ID 1.
   */
  private static final String SETTINGS = "s1";

  static {
    Static.regClass(8);
    cinitclone();
  }

  /**
   * Called from the static initializer. Calling it again replaces images and listNames with empty
   * collections, which drops cached images and the list-to-store links that saveList needs.
   */
  public static void cinitclone() {
    vendor = -1;
    benchmarkScore = -1;
    blitScore = -1;
    benchmarkThreshold = 3;
    transferProgress = -1;
    downloadDone = -1;
    loadProgress = -1;
    activeTabIndex = -1;
    repeatDelay = 400;
    animations = true;
    fontOffsets = new byte[8];
    baseFontOffsets = new byte[8];
    startupSteps = new int[4];
    images = new Hashtable();
    listNames = new Vector();
    buildTag = "";
    versionTag = "";
    productName = "";
    // homeUrl becomes "about:65", an internal address that load builds locally instead of asking
    // the server.
    homeUrl = internalUrl(65);
  }

  // ----- session ------------------------------------------------------------------------------
  /** Kind bits: 1 main window, 2 dialog, 4 overlay, 8 menu, 16 inline editor. */
  public int kind;
  /**
   * Set by the constructor. A non-main layer that already shows a page hands addresses it is asked
   * to load up to this parent.
   */
  public GameContext parent;
  public Page page;
  /** Visited entries, newest last; slot 8 of an entry caches its Page. */
  public Vector history = new Vector();
  /** 0 new, 1 loading its first page, 2 showing a page. */
  public int mode;
  public boolean closed;
  public boolean needsReflow;
  public boolean submitPending;
  public boolean suspended;
  /**
   * Starts at -1.
   */
  public int pendingAction = -1;
  /**
   * ARGB colour that drawOverlay lays over the view, or null for none. showPage clears it.
   */
  public Integer overlay;
  public Page editor;
  public String pageTitle;
  public boolean streaming;
  /** The page being loaded, shown once it arrives. */
  private Page loading;
  /**
   * Opened by connect and closed and cleared by release.
   */
  private StreamConnection connection;
  /**
   * The server reply stream that readInto reads. connect sets it and release closes it and sets it
   * to null.
   */
  InputStream input;
  /**
   * Pixels the page is scrolled down. scroll keeps it between 0 and page.height minus the view
   * height, and resetView puts it back to 0.
   */
  private int scroll;
  /**
   * Y of the last pointer event that counted toward a drag.
   */
  private int dragY;
  /**
   * Item under the pointer at pointerDown, or -1. A drag clears it, and pointerUp activates the
   * item only when the release lands on this same item.
   */
  private int pressedItem = -1;

  /**
   * kind may combine bits, and isKind tests them. parent may be null.
   */
  public GameContext(int kind, GameContext parent) {
    this.kind = kind;
    this.parent = parent;
  }

  /** A text layer over the page: the text the user typed on page 60, shown as its own page. */
  public GameContext(Renderer renderer, String text) {
    // Kind 4 makes an overlay layer whose parent is the session Renderer.currentSession() returns.
    this(4, Renderer.currentSession());
    Vector items = new Vector();
    // The page's only item: type 1 holding the text, with its last two slots empty.
    items.addElement(new Object[] {new Integer(1), text, null, null});
    // page is still null here, so showPage pushes nothing onto this layer's history.
    showPage(new Page(this, internalUrl(60), getText(60), items));
  }

  /**
   * Appends to the shared Renderer.sessions list and asks the canvas to repaint.
   */
  public static void show(GameContext session) {
    Renderer.sessions.addElement(session);
    Browser.canvas.repaint();
  }

  private void showPage(Page shown) {
    // The old page goes onto history only when it differs from the new one by identity and by
    // address, and the new address is not about:81. Slot 8 keeps the Page object itself, so back
    // can restore it without a reload.
    if (page != null && page != shown && !page.url.equals(shown.url) && internalPageId(shown.url) != 81) {
      Object[] entry = newEntry();
      entry[0] = page.url;
      entry[1] = page.title;
      entry[8] = page;
      history.addElement(entry);
    }
    // Setting owner sends the page's later callbacks to this session.
    shown.owner = this;
    page = shown;
    mode = 2;
    overlay = null;
    suspended = false;
    // resetView puts scroll at the top and selects the first focusable item, and then layout fits
    // the page to the current screen width.
    resetView();
    layout();
    Sound.pageChanged(page);
    // The canvas check lets a page be shown before the canvas exists.
    if (Browser.canvas != null) {
      Browser.canvas.repaintDirtyArea();
      Browser.canvas.repaint();
    }
  }

  /**
   * True when kind shares any bit with mask. For example, isKind(1 | 8) holds for both the main
   * window and menus.
   */
  public final boolean isKind(int mask) {
    return (kind & mask) != 0;
  }

  /**
   * Opens an address in this session: menu:, dialog: and overlay: addresses open a layer of that
   * kind, internal pages are built here, sms: hands the message to SmsSender, and everything else
   * is asked of the page server on a worker thread.
   */
  public final void load(String url, String referrer, String postData) {
    // A null address is ignored.
    if (url == null) {
      return;
    }
    // Layer addresses pass the text after their first colon to pushSession. "dialog:about:5" gives
    // layer 2 and the text "about:5".
    int layer = url.startsWith("menu:") ? 8 : url.startsWith("dialog:") ? 2 : url.startsWith("overlay:") ? 4 : 0;
    if (layer != 0) {
      Browser.canvas.pushSession(url.substring(url.indexOf(':') + 1), postData, layer, this);
      return;
    }
    // internalPageId gives -1 for any address that is not about: followed by a number.
    int id = internalPageId(url);
    // about:81 and about:110 are handled before the hand-off to the parent, so they act on this
    // layer itself.
    if (id == 81) {
      back();
      return;
    }
    if (id == 110) {
      submitPending = false;
      stopLoading();
      return;
    }
    // A menu, dialog or overlay that already shows a page closes, and its parent loads the address
    // in its place.
    if (!isKind(1) && page != null && parent != null) {
      Browser.canvas.closeSession(this);
      parent.load(url, referrer, postData);
      return;
    }
    // Other internal pages are built on this thread by Page.internal, with no network.
    if (id != -1) {
      showPage(Page.internal(this, id, postData));
      return;
    }
    if (startsWithIgnoreCase(url, "sms:")) {
      int body = url.indexOf('?');
      // The text is what follows the first '=' after the '?', URL-decoded.
      // "sms:12345?body=hi%20there" sends "hi there" to "12345". With no '?' the whole rest is the
      // number and the text is empty.
      String text = body < 0 ? "" : urlDecode(url.substring(url.indexOf('=', body) + 1));
      new SmsSender(url.substring(4, body < 0 ? url.length() : body), text).send();
      return;
    }
    // The earlier load is stopped first. Once loading points to the new Page, the earlier one's
    // loaded or failed calls are ignored.
    stopLoading();
    loading = new Page(this, url, referrer, postData);
    // mode becomes 1 only when nothing is shown yet. Otherwise the current page stays visible
    // while the new one loads.
    if (page == null) {
      mode = 1;
    }
    if (Browser.canvas != null) {
      Browser.canvas.startProgressTimer();
    }
    // The Page runs as its own thread and reports back through loaded or failed.
    runTask(loading);
  }

  /** Called by a Page when its reply has been read. */
  final void loaded(Page done) {
    // A Page that was stopped or replaced is not shown.
    if (done != loading) {
      return;
    }
    loading = null;
    streaming = false;
    submitPending = false;
    showPage(done);
    // Only http and file addresses go into the global Renderer.historyEntries. Older entries with
    // the same address are removed first, so each address appears once, newest last. When a 31st
    // entry is added, element 0 is dropped to keep 30.
    if (done.url.startsWith("http") || done.url.startsWith("file")) {
      Vector entries = Renderer.historyEntries;
      for (int i = entries.size() - 1; i >= 0; i--) {
        if (done.url.equals(((Object[]) entries.elementAt(i))[0])) {
          entries.removeElementAt(i);
        }
      }
      Object[] entry = newEntry();
      entry[0] = done.url;
      entry[1] = done.title;
      entries.addElement(entry);
      if (entries.size() > 30) {
        entries.removeElementAt(0);
      }
    }
  }

  /** Called by a Page whose load failed: the overlay tells why. */
  final void failed(Page failed, String reason) {
    // Stale failures are ignored, as in loaded.
    if (failed != loading) {
      return;
    }
    loading = null;
    streaming = false;
    submitPending = false;
    // mode goes back to 0 only if no page was ever shown. Otherwise the current page stays.
    if (page == null) {
      mode = 0;
    }
    // The overlay takes its title from text 37 and its message from reason.
    Renderer.showOverlay(getText(37), reason);
  }

  /**
   * A non-main layer closes itself. The main window pops its newest history entry, and an empty
   * history does nothing.
   */
  private void back() {
    if (!isKind(1)) {
      Browser.canvas.closeSession(this);
      return;
    }
    if (history.isEmpty()) {
      return;
    }
    Object[] entry = (Object[]) history.lastElement();
    history.removeElementAt(history.size() - 1);
    Page cached = (Page) entry[8];
    if (cached != null) {
      // page is cleared so showPage does not push the current page back onto history. Without
      // this, back would bounce between the same two pages.
      page = null;
      showPage(cached);
    } else {
      // With no cached page, the address is loaded again. page stays null until it arrives, so
      // mode returns to 1.
      page = null;
      load((String) entry[0], null, null);
    }
  }

  /**
   * loading is cleared before Page.stopLoading runs, so any loaded or failed call the stop
   * triggers fails the identity check.
   */
  final void stopLoading() {
    if (loading != null) {
      Page stopped = loading;
      loading = null;
      stopped.stopLoading();
    }
  }

  public final Page loadingPage() {
    return loading;
  }

  public final void suspend() {
    suspended = true;
  }

  /**
   * Stops the canvas progress timer, then puts the soft keys back to the page's left and right
   * commands and centre command 23.
   */
  public final void stopProgress() {
    if (Browser.canvas != null) {
      Browser.canvas.stopProgressTimer();
    }
    if (page != null) {
      Renderer.leftCommandIndex = page.leftCommand;
      Renderer.rightCommandIndex = page.rightCommand;
      Renderer.centerCommandIndex = 23;
    }
  }

  public final void setInputText(String text) {
    if (page != null) {
      // The false flag is passed on unchanged to Page.handleInput.
      page.handleInput(text, false);
    }
  }

  public final void resetView() {
    scroll = 0;
    if (page != null) {
      // nextFocusable(-1, 1) searches forward from before the first item, so it finds the first
      // focusable one.
      page.selected = page.nextFocusable(-1, 1);
    }
  }

  public final void setOverlayColor(int color) {
    overlay = new Integer(color);
  }

  // ----- layout and drawing -------------------------------------------------------------------
  private int top() {
    // The main window starts 4 pixels below the title bar. Other layers start a third of the way
    // down, which is 80 on a 240-pixel-high screen.
    return isKind(1) ? Renderer.titleBarHeight + 4 : Renderer.screenHeight / 3;
  }

  /** Where the page's text starts: inside the frame of a menu, dialog or overlay. */
  private int left() {
    return isKind(1) ? 2 : 6;
  }

  /**
   * Every kind ends above the toolbar.
   */
  private int bottom() {
    return Renderer.screenHeight - Renderer.toolbarHeight;
  }

  /**
   * Lays the page out at the screen width minus both side margins. On a 240-pixel screen that is
   * 236 for the main window and 228 for other layers.
   */
  public final void layout() {
    if (page != null) {
      page.layout(Renderer.screenWidth - 2 * left());
    }
  }

  /**
   * Lays out only when needsReflow is set, and clears the flag first.
   */
  public final void reflow() {
    if (needsReflow) {
      needsReflow = false;
      layout();
    }
  }

  public final void draw(Graphics g) {
    int top = top();
    int bottom = bottom();
    int left = left();
    // The main window paints the whole screen white. Other layers paint a grey panel with a dark
    // border, starting 2 pixels above top() and inset 4 pixels from each side.
    if (isKind(1)) {
      fillRect(g, 0, 0, Renderer.screenWidth, Renderer.screenHeight, 0xffffff);
    } else {
      fillRect(g, 4, top - 2, Renderer.screenWidth - 8, bottom - top + 2, 0xf0f0f0);
      g.setColor(0x404040);
      g.drawRect(4, top - 2, Renderer.screenWidth - 9, bottom - top + 1);
    }
    if (page == null) {
      return;
    }
    // A page that has no lines yet is laid out here.
    if (page.lines == null) {
      layout();
    }
    // The clip keeps page lines inside the view, off the title bar and toolbar. The page is drawn
    // shifted up by scroll.
    g.setClip(0, top, Renderer.screenWidth, bottom - top);
    page.draw(g, left, top - scroll, top, bottom);
    // Later drawing gets the full canvas back.
    resetClip(g);
  }

  /**
   * Fills one screen-wide row with the overlay colour and draws it with alpha on every row of the
   * view. The colour's top byte sets how strong the shade is, so 0x80000000 darkens the view by
   * half.
   */
  public final void drawOverlay(Graphics g) {
    if (overlay != null) {
      int[] shade = new int[Renderer.screenWidth];
      for (int i = 0; i < shade.length; i++) {
        shade[i] = overlay.intValue();
      }
      for (int y = top(); y < bottom(); y++) {
        g.drawRGB(shade, 0, shade.length, 0, y, shade.length, 1, true);
      }
    }
  }

  public final void animate(boolean keyHeld) {
  }

  public final boolean contains(int x, int y) {
    // The main window takes every point above the toolbar. Other layers take only points inside
    // their frame, from top() minus 2 and inset 4 pixels from each side.
    return y >= (isKind(1) ? 0 : top() - 2) && y < bottom() && (isKind(1) || x >= 4 && x < Renderer.screenWidth - 4);
  }

  public final boolean covers(GameContext other) {
    // A full-screen layer covers any other. Non-main layers all share the same top(), so any one
    // of them covers any other non-main layer.
    return isFullScreen() || !other.isFullScreen() && top() <= other.top();
  }

  public final boolean isTransparent() {
    return !isFullScreen();
  }

  public final boolean isFullScreen() {
    return isKind(1);
  }

  /**
   * Drops the cached Page from all but the newest max(0, 3 - level) history entries. At level 1
   * the last two stay cached, and at level 3 or more none do. Those entries are loaded again when
   * reached with back.
   */
  public final void trimCache(int level) {
    for (int i = 0; i < history.size() - Math.max(0, 3 - level); i++) {
      ((Object[]) history.elementAt(i))[8] = null;
    }
  }

  // ----- keys and pointer ---------------------------------------------------------------------
  public final int selectedIndex() {
    return page == null ? -1 : page.selected;
  }

  /**
   * Keys 1 and 6 move focus up and down, 2 and 5 scroll by a page, and -5 activates the selected
   * item. Nothing happens before the page is laid out.
   */
  public final void handleKey(int key, int repeat) {
    if (page == null || page.lines == null) {
      return;
    }
    int view = bottom() - top();
    int step = page.lineHeight;
    switch (key) {
      case 1:
      case 6: {
        int direction = key == 6 ? 1 : -1;
        int next = page.nextFocusable(page.selected, direction);
        int y = next == -1 ? -1 : page.itemTop(next);
        // The next item is taken without scrolling when its top lies in the view or at most one
        // line above it. Otherwise the view scrolls by a page less one line, which is 180 for a
        // 200-pixel view and 20-pixel lines.
        if (next != -1 && y >= scroll - step && y < scroll + view) {
          page.selected = next;
        } else {
          scroll(direction * (view - step));
          // After that scroll, the item is selected only if its top is now in view. Otherwise the
          // selection stays where it was.
          if (next != -1 && y >= scroll && y < scroll + view) {
            page.selected = next;
          }
        }
        break;
      }
      case 2:
      case 5:
        scroll((key == 5 ? 1 : -1) * (view - step));
        break;
      case -5:
        page.activate(page.selected);
        break;
      default:
        break;
    }
  }

  private void scroll(int delta) {
    int view = bottom() - top();
    // A page shorter than the view gives an upper bound of 0, so it never scrolls.
    scroll = clamp(scroll + delta, 0, Math.max(0, page.height - view));
  }

  public final void pointerDown(int x, int y) {
    dragY = y;
    // Turns screen coordinates into page coordinates: x minus the left margin, and y minus top()
    // plus scroll.
    pressedItem = page == null ? -1 : page.itemAt(x - left(), y - top() + scroll);
    if (pressedItem != -1) {
      page.selected = pressedItem;
    }
  }

  public final void pointerDrag(int x, int y) {
    // Movements of 4 pixels or less are ignored. A larger move scrolls by the distance moved, so
    // dragging from 100 up to 90 scrolls down 10, and it cancels the press.
    if (page != null && Math.abs(y - dragY) > 4) {
      scroll(dragY - y);
      dragY = y;
      pressedItem = -1;
    }
  }

  public final void pointerUp(int x, int y) {
    // The item is activated only if the release lands on the item that was pressed and no drag
    // happened in between.
    if (pressedItem != -1 && page.itemAt(x - left(), y - top() + scroll) == pressedItem) {
      page.activate(pressedItem);
    }
    pressedItem = -1;
  }

  public final void longPress() {
    pressedItem = -1;
    // Opens internal page 66 as a menu layer.
    Browser.canvas.openPage("menu:" + internalUrl(66));
  }

  // ----- the page server's stream --------------------------------------------------------------
  /** Connects to the page server and sends the compressed request. */
  final void connect(String url, String referrer, String postData) throws IOException {
    // The server connection string comes from the descriptor property "host". A missing or empty
    // value fails before any connection is opened.
    String host = Browser.instance.getAppProperty("host");
    if (host == null || host.length() == 0) {
      throw new IOException("host");
    }
    ByteArrayOutputStream request = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(request);
    // The request is three UTF strings: address, referrer and post data, with null sent as an
    // empty string.
    out.writeUTF(url);
    out.writeUTF(referrer == null ? "" : referrer);
    out.writeUTF(postData == null ? "" : postData);
    byte[] packed = compress(request.toByteArray());
    connection = (StreamConnection) Connector.open(host);
    DataOutputStream send = connection.openDataOutputStream();
    // The compressed request goes out length-first as a four-byte int. The reply stream is kept in
    // input for readInto.
    send.writeInt(packed.length);
    send.write(packed);
    send.flush();
    input = connection.openInputStream();
    streaming = true;
  }

  /** A zlib stream of data, made by the program's own deflate stream. */
  public static byte[] compress(byte[] data) {
    app.mobile.microedition.lcdui.GameContext stream = new app.mobile.microedition.lcdui.GameContext();
    new app.mobile.microedition.lcdui.Renderer(stream);
    stream.input = data;
    stream.inputRemaining = data.length;
    // The buffer has room for data that does not shrink: the data length, plus 5 bytes for each
    // started 65535-byte block, plus 6. For 1000 bytes that is 1011.
    stream.output = new byte[data.length + (data.length / 65535 + 1) * 5 + 6];
    stream.outputRemaining = stream.output.length;
    stream.readOutput(4);
    // outputPos is the number of bytes the stream produced, so only that many are copied out.
    byte[] packed = new byte[stream.outputPos];
    UA.arraycopy(stream.output, 0, packed, 0, packed.length);
    return packed;
  }

  public static void startRead(StreamReader reader) {
    // Sets the reader's state to 1.
    reader.state = 1;
  }

  /** Fills the reader's pending buffer from the server, or marks it closed when that fails. */
  public final void readInto(StreamReader reader) {
    try {
      // Reads up to reader.length bytes at reader.offset. length then holds the count read, which
      // is -1 at end of stream, and that case sets finished.
      int count = input.read(reader.buffer, reader.offset, reader.length);
      reader.length = count;
      reader.finished = count < 0;
      if (count > 0) {
        reader.position += count;
      }
      // Clearing buffer marks the read done, which is what waitFor checks.
      reader.buffer = null;
    } catch (IOException e) {
      // On an IOException, buffer is left as it was. Setting closed still ends waitFor's wait.
      reader.failed = true;
      reader.closed = true;
    }
  }

  public static void waitFor(StreamReader reader, int millis) {
    synchronized (reader) {
      // Waits only while a read is pending on an open reader, and then for at most millis. It
      // returns without signalling whether the read finished, so callers must check the reader
      // again.
      if (reader.buffer != null && !reader.closed) {
        try {
          reader.wait(millis);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Closes the reply stream and the connection and ignores close errors. A second call finds both
   * null and only clears streaming.
   */
  public final void release(int handle, int reason) {
    streaming = false;
    if (input != null) {
      try {
        input.close();
      } catch (IOException e) {
      }
      input = null;
    }
    closeQuietly(connection);
    connection = null;
  }

  public final void sync() {
    if (output != null) {
      try {
        output.flush();
      } catch (IOException e) {
      }
    }
  }

  public static void resetState(boolean stopped) {
    // With stopped set, transferProgress goes back to -1. Otherwise nothing changes.
    if (stopped) {
      transferProgress = -1;
    }
  }

  public static void closeQuietly(Connection connection) {
    // A null connection is skipped and a close error is swallowed.
    if (connection != null) {
      try {
        connection.close();
      } catch (IOException e) {
      }
    }
  }

  public static void runTask(Runnable task) {
    // Each call starts a new thread.
    new Thread(task).start();
  }

  // ----- device probes ------------------------------------------------------------------------
  public static String getProperty(String key) {
    return UA.getProperty(key);
  }

  public static boolean classExists(String name) {
    try {
      // Any Throwable, including a linkage error, counts as the class being absent.
      Class.forName(name);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  public static boolean hasClass(char[] name) {
    // An empty name returns false without trying the lookup.
    return name.length > 0 && classExists(new String(name));
  }

  /**
   * Compares the version numbers after the first '/' of each string, part by part: "/6.03.40"
   * is less than "/6.10". Returns a negative, zero or positive number.
   */
  public static int compareVersion(String version, String other) {
    int[] a = versionParts(version);
    int[] b = versionParts(other);
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int difference = (i < a.length ? a[i] : 0) - (i < b.length ? b[i] : 0);
      if (difference != 0) {
        return difference;
      }
    }
    return 0;
  }

  private static int[] versionParts(String version) {
    Vector parts = new Vector();
    int value = -1;
    // Starts after the first '/', or at 0 when there is none. The loop runs one place past the end
    // and reads a '.' there, so the last number is still added.
    for (int i = version.indexOf('/') + 1; i <= version.length(); i++) {
      char c = i < version.length() ? version.charAt(i) : '.';
      if (c >= '0' && c <= '9') {
        // Each run of digits becomes one part and anything else separates parts. "1.2b03" gives
        // [1, 2, 3].
        value = Math.max(value, 0) * 10 + c - '0';
      } else if (value >= 0) {
        parts.addElement(new Integer(value));
        value = -1;
      }
    }
    int[] result = new int[parts.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((Integer) parts.elementAt(i)).intValue();
    }
    return result;
  }

  public static void applyDeviceSettings() {
    // These only turn things down or on and never undo earlier changes, so the device flags must
    // be set before this runs.
    if (slowDevice || slowGraphics) {
      animations = false;
    }
    if (nativeKeyRepeat) {
      repeatDelay = 0;
    }
    if (smallScreen) {
      compactMode = true;
    }
  }

  /** The values that name the program come from its descriptor. */
  public static void loadDefaults() {
    String name = Browser.instance.getAppProperty("MIDlet-Name");
    String version = Browser.instance.getAppProperty("MIDlet-Version");
    // A missing descriptor value becomes "".
    productName = name == null ? "" : name;
    versionTag = version == null ? "" : version;
  }

  public static void measureMemory() {
    // A garbage collection runs first, so the figure includes space just freed.
    UA.gc();
    freeMemory = Runtime.getRuntime().freeMemory();
  }

  public static void markActivity() {
    lastActivity = UA.currentTimeMillis();
  }

  public static void recordInput(int value) {
    // A running hash of the input, with overflow wrapping. From 0, input 5 then 2 gives 5, then
    // 157.
    inputSeed = inputSeed * 31 + value;
  }

  public static void setInputSource(int source) {
    inputSource = source;
  }

  /** The character a key types in an inline editor, or fallback when it types none. */
  public static int mapInputKey(int keyCode, int fallback, boolean shifted) {
    // Printable ASCII codes 32 to 126 are returned as they are, so 65 gives 'A'. Any other code
    // returns fallback.
    return keyCode >= 32 && keyCode < 127 ? keyCode : fallback;
  }

  // ----- record stores ------------------------------------------------------------------------
  public static void initRecordStore(String name) {
    try {
      // Creates the store if it is absent, then closes it. Errors are ignored.
      RecordStore.openRecordStore(name, true).closeRecordStore();
    } catch (Throwable e) {
    }
  }

  public static void loadSettings() {
    try {
      RecordStore store = RecordStore.openRecordStore(SETTINGS, false);
      DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
      // The store is closed before parsing because the record bytes are already copied out.
      store.closeRecordStore();
      // Fields are read in the same order saveSettings writes them. On a missing store or a short
      // record, the fields read before the failure keep their new values and the rest keep their
      // old ones.
      startPageLoaded = in.readBoolean();
      bookmarksImported = in.readBoolean();
      duplicatesFixed = in.readBoolean();
      textInputUsed = in.readBoolean();
      firstRunDone = in.readBoolean();
      showClock = in.readBoolean();
      clock24h = in.readBoolean();
      compactMode = in.readBoolean();
      rotated = in.readBoolean();
      searchEngineIndex = in.readInt();
    } catch (Throwable e) {
    }
  }

  public static void saveSettings(boolean now) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(startPageLoaded);
      out.writeBoolean(bookmarksImported);
      out.writeBoolean(duplicatesFixed);
      out.writeBoolean(textInputUsed);
      out.writeBoolean(firstRunDone);
      out.writeBoolean(showClock);
      out.writeBoolean(clock24h);
      out.writeBoolean(compactMode);
      out.writeBoolean(rotated);
      out.writeInt(searchEngineIndex);
      // Any failure here is swallowed, and the settings are then left unsaved.
      writeRecords(SETTINGS, new byte[][] {bytes.toByteArray()});
    } catch (Throwable e) {
    }
  }

  /** Saves the session's state: the settings, with what this start has done. */
  public static void saveSession(boolean closing) {
    // Once true, firstRunDone stays true, and closing sets it.
    firstRunDone = firstRunDone || closing;
    saveSettings(closing);
  }

  private static void writeRecords(String name, byte[][] records) throws Exception {
    try {
      // Deleting the whole store first, and ignoring the error when it is absent, means the new
      // records get IDs 1 to n in order.
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
    RecordStore store = RecordStore.openRecordStore(name, true);
    for (int i = 0; i < records.length; i++) {
      store.addRecord(records[i], 0, records[i].length);
    }
    store.closeRecordStore();
  }

  /**
   * Entries (url, title, type, slot, id) from the record store name, or null when it can't be
   * read; from the data resource number resource when fromStore is false, empty when it has none.
   */
  public static Vector loadList(boolean fromStore, String name, int resource) {
    // Returns a list of entry arrays, each read by readEntry.
    Vector list = new Vector();
    try {
      if (fromStore) {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // IDs run from 1 to getNextRecordID() minus 1, and deleted IDs are skipped.
        for (int id = 1; id < store.getNextRecordID(); id++) {
          try {
            list.addElement(readEntry(new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(id)))));
          } catch (javax.microedition.rms.InvalidRecordIDException e) {
          }
        }
        store.closeRecordStore();
        // Stores the list with its store name so that saveList can later find the store from this
        // same list object.
        listNames.addElement(new Object[] {list, name});
      } else {
        byte[] data = loadResource(resource);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data == null ? new byte[0] : data));
        // Resource entries are read back to back until the data ends. A missing resource gives an
        // empty list.
        while (in.available() > 0) {
          list.addElement(readEntry(in));
        }
      }
    } catch (Throwable e) {
      // A store failure returns null before the list is registered. A resource failure returns the
      // entries read so far.
      return fromStore ? null : list;
    }
    return list;
  }

  /**
   * Record layout: UTF url, UTF title, int type, int slot, an unsigned byte length and then that
   * many id bytes. This matches saveListAs. Slots not read keep their newEntry defaults.
   */
  private static Object[] readEntry(DataInputStream in) throws IOException {
    Object[] entry = newEntry();
    entry[0] = in.readUTF();
    entry[1] = in.readUTF();
    entry[5] = new Integer(in.readInt());
    entry[6] = new Integer(in.readInt());
    byte[] id = new byte[in.readUnsignedByte()];
    in.readFully(id);
    entry[7] = id;
    return entry;
  }

  /** Saves the list to the record store it was loaded from; a list from no store is not saved. */
  public static void saveList(Vector list, boolean now) {
    // Lists are matched by identity, so a copy with the same entries is not saved.
    for (int i = 0; i < listNames.size(); i++) {
      Object[] pair = (Object[]) listNames.elementAt(i);
      if (pair[0] == list) {
        saveListAs((String) pair[1], list);
        return;
      }
    }
  }

  public static void saveListAs(String name, Vector list) {
    try {
      byte[][] records = new byte[list.size()][];
      for (int i = 0; i < records.length; i++) {
        Object[] entry = (Object[]) list.elementAt(i);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A null url or title is written as "", a missing int as 0 and a missing id as an empty
        // array. Errors are swallowed.
        out.writeUTF(entry[0] == null ? "" : (String) entry[0]);
        out.writeUTF(entry[1] == null ? "" : (String) entry[1]);
        out.writeInt(intAt(entry, 5));
        out.writeInt(intAt(entry, 6));
        byte[] id = entry[7] == null ? new byte[0] : (byte[]) entry[7];
        out.writeByte(id.length);
        out.write(id);
        records[i] = bytes.toByteArray();
      }
      writeRecords(name, records);
    } catch (Throwable e) {
    }
  }

  /** A new list entry: 0 url, 1 title, 5 type, 6 speed-dial slot, 7 id, 8 cached page. */
  public static Object[] newEntry() {
    // Slots 2 to 4 and 8 start null, type starts at 65 and slot at 0.
    Object[] entry = new Object[9];
    entry[0] = "";
    entry[1] = "";
    entry[5] = new Integer(65);
    entry[6] = new Integer(0);
    entry[7] = newId();
    return entry;
  }

  public static byte[] newId() {
    byte[] id = new byte[8];
    // Eight random bytes. The seed mixes inputSeed, the time and the identity hash of the new
    // array, so two ids made in the same millisecond still get different seeds.
    new Random(inputSeed ^ UA.currentTimeMillis() ^ UA.identityHashCode(id)).nextBytes(id);
    return id;
  }

  public static boolean sameBytes(byte[] a, byte[] b) {
    // When either array is null or the lengths differ, the result is a == b: true for two nulls,
    // false otherwise.
    if (a == null || b == null || a.length != b.length) {
      return a == b;
    }
    for (int i = 0; i < a.length; i++) {
      if (a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  public static int intAt(Object[] entry, int index) {
    // A null slot counts as 0. A slot that holds anything but an Integer throws
    // ClassCastException.
    return entry[index] == null ? 0 : ((Integer) entry[index]).intValue();
  }

  /** A speed-dial entry (type 83) filling a slot numbered first or above. */
  public static boolean isDialEntry(Object[] entry, int first) {
    return intAt(entry, 5) == 83 && intAt(entry, 6) >= first;
  }

  public static Object[] entryAt(Vector list, int index) {
    return (Object[]) list.elementAt(index);
  }

  /** The address under a speed-dial key: # then 1-9 picks a speed dial, * then 1-9 a bookmark. */
  public static String lookupSpeedDial(int prefix, int key, boolean any) {
    // '#' picks speedDials and any other prefix picks bookmarks. The key '1' to '9' gives index 0
    // to 8, so '#','3' returns speedDials element 2.
    Vector list = prefix == '#' ? speedDials : bookmarks;
    int index = key - '1';
    if (list == null || index < 0 || index >= list.size()) {
      return null;
    }
    String url = (String) entryAt(list, index)[0];
    // An empty address counts as none.
    return url == null || url.length() == 0 ? null : url;
  }

  // ----- text and addresses -------------------------------------------------------------------
  public static String getText(int n) {
    // On first use, /text.txt is read once and split at each '\n', with each line decoded as
    // UTF-8. Bytes after the last newline are not kept, and a '\r' stays part of its line.
    if (texts == null) {
      Vector lines = new Vector();
      try {
        InputStream in = GameContext.class.getResourceAsStream("/text.txt");
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
          if (c == '\n') {
            lines.addElement(new String(line.toByteArray(), "UTF-8"));
            line.reset();
          } else {
            line.write(c);
          }
        }
        in.close();
      } catch (Throwable e) {
      }
      // If the resource can't be read, the table stays empty and is not read again, so every
      // lookup gives "".
      texts = new String[lines.size()];
      lines.copyInto(texts);
    }
    // An out-of-range number gives "".
    return n >= 0 && n < texts.length ? texts[n] : "";
  }

  public static String getStatusText(int n) {
    return getText(n);
  }

  /** Internal pages have the address about:n. */
  public static String internalUrl(int n) {
    return "about:" + n;
  }

  /**
   * "about:12" gives 12. "about:home" and "about:" give -1, because parseInt fails.
   */
  public static int internalPageId(String url) {
    if (url == null || !url.startsWith("about:")) {
      return -1;
    }
    try {
      return Integer.parseInt(url.substring(6));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /** An address as typed, with http:// added where it names no scheme. */
  public static String normalizeUrl(String url) {
    url = url.trim();
    if (url.indexOf(':') == -1 || url.indexOf(':') > url.indexOf('.') && url.indexOf('.') != -1 && url.indexOf("//") == -1) {
      return "http://" + url;
    }
    return url;
  }

  /** The address without its scheme, "www." and trailing slash, for spotting duplicates. */
  public static String stripUrl(String url) {
    String stripped = url.toLowerCase();
    int scheme = stripped.indexOf("://");
    if (scheme != -1) {
      stripped = stripped.substring(scheme + 3);
    }
    if (stripped.startsWith("www.")) {
      stripped = stripped.substring(4);
    }
    return stripped.endsWith("/") ? stripped.substring(0, stripped.length() - 1) : stripped;
  }

  /**
   * Encodes the UTF-8 bytes, keeping letters, digits and -_.~ and writing others as %XX in upper
   * case. Space becomes '+' when plusForSpace is set. "a b/é" gives "a+b%2F%C3%A9".
   */
  public static String urlEncode(String text, boolean plusForSpace) {
    StringBuffer out = new StringBuffer();
    byte[] bytes;
    try {
      bytes = text.getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      bytes = text.getBytes();
    }
    for (int i = 0; i < bytes.length; i++) {
      int c = bytes[i] & 0xff;
      if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) != -1) {
        out.append((char) c);
      } else if (c == ' ' && plusForSpace) {
        out.append('+');
      } else {
        out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
      }
    }
    return out.toString();
  }

  public static String urlDecode(String text) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // A '%' followed by two characters is read as a hex byte, and bad hex throws
      // NumberFormatException. A '%' too near the end is kept as it is.
      if (c == '%' && i + 2 < text.length()) {
        out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        // '+' becomes a space. Any other character is written as its low eight bits, so
        // "hi%20there+x" gives "hi there x".
        out.write(c == '+' ? ' ' : c);
      }
    }
    try {
      return new String(out.toByteArray(), "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      return new String(out.toByteArray());
    }
  }

  public static void appendEscaped(StringBuffer buffer, String text) {
    // Spaces become %20 here.
    buffer.append(urlEncode(text, false));
  }

  /** Puts the query where the url holds the marker, or after the url when it holds none. */
  public static String buildUrl(String url, String marker, String query) {
    int at = marker.length() == 0 ? -1 : url.indexOf(marker);
    if (at == -1) {
      return url + query;
    }
    return url.substring(0, at) + query + url.substring(at + marker.length());
  }

  /** Replaces every character from with to; to 0 removes them. */
  public static void replaceChar(StringBuffer buffer, int from, int to) {
    // Walks backwards so deleting a character does not shift the ones still to check.
    for (int i = buffer.length() - 1; i >= 0; i--) {
      if (buffer.charAt(i) == from) {
        if (to == 0) {
          buffer.deleteCharAt(i);
        } else {
          buffer.setCharAt(i, (char) to);
        }
      }
    }
  }

  public static boolean startsWithIgnoreCase(String text, String prefix) {
    // A null text, or a prefix longer than the text, gives false.
    return text != null && text.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  public static int clamp(int value, int low, int high) {
    return value < low ? low : value > high ? high : value;
  }

  public static Calendar currentTime(boolean utc, boolean local) {
    // Uses the device's default zone only when utc is false and local is true. Every other case
    // uses GMT.
    return Calendar.getInstance(utc || !local ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
  }

  // ----- fonts and drawing --------------------------------------------------------------------
  public static int fontIndex(int font) {
    return font;
  }

  /** Keeps the largest space below the baseline that the font gives the text's glyphs. */
  public static void measureGlyphs(int font, String text) {
    // Descent is font height minus baseline: a height of 16 with a baseline at 13 gives 3. The
    // text is not used.
    byte below = (byte) (fonts[font].getHeight() - fonts[font].getBaselinePosition());
    if (fontOffsets[font] < below) {
      fontOffsets[font] = below;
    }
    if (baseFontOffsets[font] < below) {
      baseFontOffsets[font] = below;
    }
  }

  public static int fontHeight(int font) {
    return fonts[font].getHeight();
  }

  public static int lineHeight(int font) {
    // One pixel of gap is added below each line.
    return fonts[font].getHeight() + 1;
  }

  public static void initLayout() {
    Page.lineSpacing = 2;
  }

  public static int textWidth(int font, String text) {
    return fonts[font].stringWidth(text);
  }

  public static void drawText(Graphics g, int font, String text, int x, int y, int anchor) {
    g.setFont(fonts[font]);
    g.drawString(text, x, y, anchor);
  }

  /** The text cut to fit width, ending with ellipsis when it was cut. */
  public static String truncate(int font, String text, int width, String ellipsis) {
    // Text that fits is returned unchanged with no ellipsis. Otherwise characters are dropped from
    // the end until the text plus the ellipsis fits, down to the ellipsis alone.
    if (textWidth(font, text) <= width) {
      return text;
    }
    String end = ellipsis == null ? "" : ellipsis;
    int length = text.length();
    while (length > 0 && textWidth(font, text.substring(0, length) + end) > width) {
      length--;
    }
    return text.substring(0, length) + end;
  }

  public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
    g.setColor(color);
    g.fillRect(x, y, width, height);
  }

  /**
   * Each row mixes the blue, green and red bytes in a straight line from from to to, and alpha is
   * dropped. Three rows from 0x000000 to 0x0000ff give 0, 127 and 255. A single row gets from.
   */
  public static void fillGradient(Graphics g, int x, int y, int width, int height, int from, int to) {
    for (int i = 0; i < height; i++) {
      int color = 0;
      for (int shift = 0; shift <= 16; shift += 8) {
        int a = from >> shift & 0xff;
        int b = to >> shift & 0xff;
        color |= (a + (b - a) * i / Math.max(1, height - 1)) << shift;
      }
      g.setColor(color);
      g.drawLine(x, y + i, x + width - 1, y + i);
    }
  }

  public static void drawHighlight(Graphics g, int x, int y, int width, int height) {
    // Palette entries 24 and 25 set the gradient's colours.
    fillGradient(g, x, y, width, height, palette[24], palette[25]);
  }

  public static void fillTitleBackground(Graphics g, int x, int y, int width, int height) {
    fillGradient(g, x, y, width, height, palette[34], palette[35]);
  }

  public static void resetClip(Graphics g) {
    // The clip goes back to the whole canvas, not just the screen area.
    g.setClip(0, 0, Renderer.canvasWidth, Renderer.canvasHeight);
  }

  // ----- images and resources -----------------------------------------------------------------
  public static Image loadPng(String path) {
    try {
      // Any failure, including a missing resource, gives null.
      return Image.createImage(path);
    } catch (Throwable e) {
      return null;
    }
  }

  public static Image loadImage(int n) {
    Integer key = new Integer(n);
    Image image = (Image) images.get(key);
    // Images are read from "/n.png" and cached by number. A missing image is not cached, so each
    // call tries again.
    if (image == null && (image = loadPng("/" + n + ".png")) != null) {
      images.put(key, image);
    }
    return image;
  }

  /**
   * A null key clears everything. Otherwise the key must be the Integer image number that
   * loadImage used.
   */
  public static void flushCache(Object key) {
    if (key == null) {
      images.clear();
    } else {
      images.remove(key);
    }
  }

  public static byte[] loadResource(int n) {
    try {
      // A missing resource makes the read fail, and the method returns null. Found resources are
      // copied out in 1024-byte chunks.
      InputStream in = GameContext.class.getResourceAsStream("/" + n + ".bin");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int count; (count = in.read(buffer)) != -1;) {
        out.write(buffer, 0, count);
      }
      in.close();
      return out.toByteArray();
    } catch (Throwable e) {
      return null;
    }
  }

  /** Decodes image data into out: 0 its ARGB pixels, 1 width, 2 height; at most max pixels wide. */
  public static void decodeImage(byte[] data, int offset, int length, int max, Object[] out) {
    // Errors from decoding propagate to the caller.
    Image image = Image.createImage(data, offset, length);
    if (image.getWidth() > max) {
      // An image wider than max is scaled to width max, keeping its proportions. A 400 by 300
      // image with max 200 becomes 200 by 150.
      image = scaleImage(image, 1, image.getHeight() * max / image.getWidth(), 1, true);
    }
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    out[0] = pixels;
    out[1] = new Integer(image.getWidth());
    out[2] = new Integer(image.getHeight());
  }

  /** Scales ARGB pixels to the given height, keeping their proportions. */
  public static int[] scaleRgb(int[] pixels, int width, int height, int newHeight, int mode, boolean alpha) {
    // Nearest-neighbour scaling: the width follows the height ratio, and each pixel takes the
    // source pixel at the matching position. A 100 by 50 image scaled to height 25 is 50 by 25,
    // with pixel (x, y) taken from (2x, 2y). Without alpha, every pixel is made opaque.
    int newWidth = Math.max(1, width * newHeight / Math.max(1, height));
    int[] scaled = new int[newWidth * newHeight];
    for (int y = 0; y < newHeight; y++) {
      for (int x = 0; x < newWidth; x++) {
        int pixel = pixels[y * height / newHeight * width + x * width / newWidth];
        scaled[y * newWidth + x] = alpha ? pixel : pixel | 0xff000000;
      }
    }
    return scaled;
  }

  /** Scales an image: mode 0 to a size-by-size square, mode 1 to height size in proportion. */
  public static Image scaleImage(Image image, int mode, int size, int quality, boolean alpha) {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] pixels = new int[width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    // Mode 0 scales to height size in proportion, then takes size evenly spaced columns. A 200 by
    // 100 image with size 50 becomes 100 by 50, then every second column.
    int newWidth = mode == 0 ? size : Math.max(1, width * size / Math.max(1, height));
    int[] scaled = scaleRgb(pixels, width, height, size, quality, alpha);
    if (mode == 0) {
      int[] square = new int[size * size];
      int scaledWidth = scaled.length / size;
      for (int y = 0; y < size; y++) {
        for (int x = 0; x < size; x++) {
          square[y * size + x] = scaled[y * scaledWidth + x * scaledWidth / size];
        }
      }
      scaled = square;
    }
    return Image.createRGBImage(scaled, newWidth, size, alpha);
  }

  /** The icon laid over the toolbar's colours, starting offset rows into them. */
  public static Image tintIcon(Object[] icon, int[] colors, int offset) {
    int[] pixels = (int[]) icon[0];
    int width = ((Integer) icon[1]).intValue();
    int[] tinted = new int[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      // Each pixel is blended over the colour of its row: row i / width plus offset, held within
      // the colors array. The blend is background + (icon - background) * alpha / 255, so alpha
      // 128 puts red 255 over black at 128, and alpha 0 shows only the background. The result is
      // opaque.
      int background = colors[clamp(i / width + offset, 0, colors.length - 1)];
      int alpha = pixels[i] >>> 24;
      int color = 0xff000000;
      for (int shift = 0; shift <= 16; shift += 8) {
        int a = pixels[i] >> shift & 0xff;
        int b = background >> shift & 0xff;
        color |= (b + (a - b) * alpha / 255) << shift;
      }
      tinted[i] = color;
    }
    return Image.createRGBImage(tinted, width, ((Integer) icon[2]).intValue(), false);
  }

  public static Image cropImage(Image image, int x, int y, int width, int height, int transform) {
    // transform takes the MIDP Sprite transform values, and 0 copies the region unchanged.
    return Image.createImage(image, x, y, width, height, transform);
  }
}
