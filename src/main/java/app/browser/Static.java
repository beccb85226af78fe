package app.browser;

import app.mobile.microedition.lcdui.Brightness;
import app.mobile.microedition.lcdui.Canvas;
import app.mobile.microedition.lcdui.BufferBase;
import app.mobile.microedition.lcdui.MIDhalk;
import app.mobile.microedition.lcdui.Fader;
import app.mobile.microedition.lcdui.Painter;
import app.mobile.microedition.lcdui.Input;

import java.util.Vector;

import lib.Stack;

/**
 * Each registered index selects one class in cinitclones and clears. Index 8 is GameContext, 9 is
 * Browser, 11 is Session and 13 is BrowserCanvas.
 */
public final class Static extends Stack {

  /**
   * This list is shared by all instances and filled by regClass calls from static initialisers, so
   * its order follows class loading.
   */
  private static Vector staticvector = new Vector();

  /**
   * An index outside 0..15 does nothing.
   */
  public final void cinitclones(int i) {
    switch(i) {
    case 0: Brightness.cinitclone(); return;
    case 1: Canvas.cinitclone(); return;
    case 2: BufferBase.cinitclone(); return;
    case 3: MIDhalk.cinitclone(); return;
    case 4: Fader.cinitclone(); return;
    case 5: Painter.cinitclone(); return;
    case 6: Input.cinitclone(); return;
    case 7: app.mobile.microedition.lcdui.Cache.cinitclone(); return;
    case 8: GameContext.cinitclone(); return;
    case 9: Browser.cinitclone(); return;
    case 10: Resources.cinitclone(); return;
    case 11: Session.cinitclone(); return;
    case 12: BrowserTask.cinitclone(); return;
    case 13: BrowserCanvas.cinitclone(); return;
    case 14: UA.cinitclone(); return;
    case 15: Config.cinitclone(); return;
    }
  }

  /**
   * Every case writes the value a freshly loaded class field already has: null, 0, 0L or false. An
   * index outside 0..15 leaves everything unchanged.
   */
  public final void clears(int i) {
    switch(i) {
    case 0: Brightness.iLight = 0;
      return;
    case 1: Canvas.SaveImage = null;
      Canvas.jiekey = 0;
      Canvas.setkey = 0;
      Canvas.wait = 0L;
      return;
    // Both the application instance and the display reference are dropped together.
    case 2: BufferBase.appInstance = null;
      BufferBase.display = null;
      return;
    case 3: MIDhalk.midletInstance = null;
      MIDhalk.midletDisplay = null;
      return;
    case 4: Fader.fadeActive = false;
      return;
    case 5: Painter.cachedImage = null;
      Painter.cachedClip = null;
      Painter.cachedGraphics = null;
      return;
    case 6: Input.pendingKey = null;
      return;
    case 7: app.mobile.microedition.lcdui.Cache.entries = null;
      app.mobile.microedition.lcdui.Cache.entryCount = 0;
      app.mobile.microedition.lcdui.Cache.index = null;
      app.mobile.microedition.lcdui.Cache.lastEntry = null;
      app.mobile.microedition.lcdui.Cache.table = null;
      return;
    // Every listed GameContext static is reset. Resetting here does not close or save anything.
    case 8: GameContext.pageCache = null;
      GameContext.historyStack = null;
      GameContext.currentPage = null;
      GameContext.scrollOffset = 0;
      GameContext.titleText = null;
      GameContext.urlBuffer = null;
      GameContext.formBuffer = null;
      GameContext.pendingLoad = null;
      GameContext.cursorPos = 0;
      GameContext.statusText = null;
      GameContext.isLoading = false;
      GameContext.retryCount = 0;
      GameContext.lineCount = 0;
      GameContext.linkIndex = 0;
      GameContext.hasSelection = false;
      GameContext.dataBuffer = null;
      GameContext.headers = null;
      GameContext.fontSize = 0;
      GameContext.pageWidth = 0;
      GameContext.pageHeight = 0;
      GameContext.showImages = false;
      GameContext.cookieStore = null;
      GameContext.cookiesEnabled = false;
      GameContext.proxyHost = null;
      GameContext.proxyPort = 0;
      GameContext.bufferedBytes = 0;
      GameContext.readBytes = 0;
      GameContext.requestHeaders = null;
      GameContext.responseText = null;
      GameContext.historyLoaded = false;
      GameContext.cacheEntries = null;
      GameContext.cacheExpiry = 0L;
      GameContext.bookmarks = null;
      GameContext.searchText = null;
      GameContext.lastSearchTime = 0L;
      GameContext.searchActive = false;
      GameContext.downloadQueue = null;
      GameContext.downloadPaused = false;
      GameContext.sslEnabled = false;
      GameContext.forceReload = false;
      GameContext.tabsEnabled = false;
      GameContext.fullScreen = false;
      GameContext.lastPingTime = 0L;
      GameContext.networkReady = false;
      GameContext.dirtyFlag = false;
      GameContext.hasFocus = false;
      GameContext.reloadPending = false;
      GameContext.inputLocked = false;
      GameContext.wrapText = false;
      GameContext.imagesLoaded = false;
      GameContext.viewportY = 0;
      GameContext.tooltipShown = false;
      GameContext.scrollbarVisible = false;
      GameContext.zoomEnabled = false;
      GameContext.toolbarVisible = false;
      GameContext.menuOpen = false;
      GameContext.colorMode = false;
      GameContext.keysLocked = false;
      GameContext.autoRefresh = false;
      GameContext.frameCounter = 0;
      GameContext.strictMode = false;
      GameContext.dialogOpen = false;
      GameContext.cacheOnly = false;
      GameContext.redirectFollowed = false;
      GameContext.cookieFlag = false;
      GameContext.secureOnly = false;
      GameContext.fontLoaded = false;
      GameContext.skipHeaders = false;
      GameContext.proxyEnabled = false;
      GameContext.tabSwitching = false;
      GameContext.pageVisible = false;
      GameContext.tabIndex = 0;
      GameContext.tabCount = 0;
      GameContext.isTyping = false;
      GameContext.clickHandled = false;
      GameContext.pendingClose = false;
      GameContext.mouseDown = false;
      GameContext.currentUrl = null;
      GameContext.baseUrl = null;
      GameContext.encodingUtf8 = false;
      GameContext.charOffset = 0;
      GameContext.wideMode = false;
      GameContext.narrowMode = false;
      GameContext.historyEnabled = false;
      GameContext.bookmarkMode = false;
      GameContext.columnCount = 0;
      GameContext.rowCount = 0;
      GameContext.selectionStart = 0;
      GameContext.selectionActive = false;
      GameContext.imageDecode = false;
      GameContext.gzipEnabled = false;
      GameContext.chunked = false;
      GameContext.keepAlive = false;
      GameContext.retryDelay = 0;
      GameContext.timeoutMs = 0;
      GameContext.followRedirects = false;
      GameContext.autoLogin = false;
      GameContext.sessionIndex = 0;
      GameContext.sessionValid = false;
      GameContext.cookieSent = false;
      GameContext.connected = false;
      GameContext.bytesSent = 0;
      GameContext.bytesReceived = 0;
      GameContext.headerParsed = false;
      GameContext.bodyParsed = false;
      GameContext.chunkedDone = false;
      GameContext.contentDone = false;
      GameContext.errorFlag = false;
      GameContext.aborted = false;
      GameContext.deferredLoad = false;
      GameContext.suspended = false;
      GameContext.resumable = false;
      GameContext.canCancel = false;
      GameContext.lastStatusCode = 0;
      GameContext.contentLength = 0;
      // With closedFlag false, a later destroyApp will cancel the canvas stop task.
      GameContext.closedFlag = false;
      GameContext.pendingBytes = 0;
      GameContext.pendingChunks = 0;
      GameContext.fileMode = false;
      GameContext.memoryMode = false;
      GameContext.diskMode = false;
      GameContext.tempFileReady = false;
      GameContext.tempFileOpen = false;
      GameContext.writeLocked = false;
      GameContext.readLocked = false;
      GameContext.lockCount = 0;
      GameContext.syncFlag = false;
      GameContext.asyncFlag = false;
      GameContext.threadSafe = false;
      GameContext.stopRequested = false;
      GameContext.stopped = false;
      GameContext.resumed = false;
      GameContext.finishedFlag = false;
      GameContext.maxBytes = 0;
      GameContext.maxChunks = 0;
      GameContext.flushPending = false;
      GameContext.flushed = false;
      GameContext.queueLength = 0;
      GameContext.queueCapacity = 0;
      GameContext.drainPending = false;
      GameContext.drained = false;
      GameContext.cancelled = false;
      GameContext.closing = false;
      GameContext.userAgent = null;
      GameContext.startedAt = 0L;
      GameContext.proxyUser = null;
      GameContext.proxyPassword = null;
      GameContext.authRealm = null;
      GameContext.authAttempts = 0;
      GameContext.authToken = null;
      GameContext.authExpiry = 0L;
      GameContext.authRequired = false;
      GameContext.certificate = null;
      GameContext.keystore = null;
      GameContext.trustStore = null;
      GameContext.clientCert = null;
      GameContext.cipherSuites = null;
      GameContext.secureSession = false;
      GameContext.sslContext = null;
      GameContext.sslSocket = null;
      GameContext.sslError = null;
      GameContext.sslRetry = 0;
      GameContext.httpConnection = null;
      GameContext.httpStatus = 0;
      GameContext.connection = null;
      GameContext.streamBuffer = null;
      GameContext.writer = null;
      GameContext.writeOffset = 0;
      GameContext.reader = null;
      GameContext.inputBuffer = null;
      GameContext.outputBuffer = null;
      GameContext.chunkBuffer = null;
      GameContext.headerBuffer = null;
      GameContext.headerLength = 0;
      GameContext.bodyLength = 0;
      GameContext.bodyBuffer = null;
      GameContext.responseBuffer = null;
      GameContext.requestBuffer = null;
      GameContext.readOffset = 0;
      GameContext.readLength = 0;
      GameContext.writeLength = 0;
      GameContext.flushCount = 0;
      // output is dropped without being closed. After this, destroyApp finds it null and skips the
      // close.
      GameContext.output = null;
      GameContext.pageCount = 0;
      GameContext.lineNumber = 0;
      GameContext.charCount = 0;
      // With debugMode false, StreamReader.getState no longer adds bit 16, and destroyApp leaves
      // activeTabIndex alone.
      GameContext.debugMode = false;
      GameContext.readOnly = false;
      GameContext.storedIndex = 0;
      // This resets to 0, not to the -1 that destroyApp sets in debug mode.
      GameContext.activeTabIndex = 0;
      GameContext.savedPosition = 0;
      GameContext.lastCommand = 0;
      GameContext.needsRepaint = false;
      GameContext.menuItems = null;
      GameContext.menuLabel = null;
      GameContext.iconPath = null;
      GameContext.iconTimestamp = 0L;
      GameContext.imageCache = null;
      GameContext.fontCache = null;
      GameContext.sourceText = null;
      GameContext.scrollPos = 0;
      GameContext.scrollMax = 0;
      GameContext.layoutCache = null;
      GameContext.shapeCache = null;
      GameContext.clipBuffer = null;
      GameContext.textBuffer = null;
      GameContext.nameBuffer = null;
      GameContext.valueBuffer = null;
      GameContext.attrBuffer = null;
      GameContext.entityBuffer = null;
      GameContext.tagBuffer = null;
      GameContext.stackBuffer = null;
      GameContext.tokenBuffer = null;
      return;
    // With started and destroyed both false and canvas null, the next startApp that is not
    // resuming builds a new BrowserCanvas.
    case 9: Browser.canvas = null;
      Browser.instance = null;
      Browser.started = false;
      Browser.destroyed = false;
      Browser.display = null;
      return;
    case 10: Resources.strings = null;
      Resources.images = null;
      Resources.sounds = null;
      Resources.fonts = null;
      Resources.layouts = null;
      return;
    // Only the static Session fields are reset. The navigator, homeUrl, baseUrl and loading used
    // by ConnectionTask are not touched.
    case 11: Session.history = null;
      Session.pages = null;
      Session.loader = null;
      Session.pendingCount = 0;
      Session.cookieJar = null;
      Session.proxy = null;
      Session.timer = null;
      Session.queue = null;
      Session.flags = 0;
      Session.refreshTask = null;
      Session.maxRetries = 0;
      Session.bookmarkList = null;
      Session.buffer = null;
      Session.footerBuffer = null;
      Session.currentIndex = 0;
      return;
    case 12: BrowserTask.runner = null;
      BrowserTask.running = false;
      BrowserTask.cancelled = false;
      BrowserTask.done = false;
      BrowserTask.stopped = false;
      BrowserTask.lastResult = null;
      BrowserTask.listener = null;
      return;
    case 13: BrowserCanvas.overlayImage = null;
      BrowserCanvas.progressStartTime = 0L;
      BrowserCanvas.lastSampleTime = 0L;
      BrowserCanvas.headerText = null;
      BrowserCanvas.pageQueue = null;
      BrowserCanvas.cancelTask = null;
      BrowserCanvas.statusBar = null;
      BrowserCanvas.fontHeightCache = 0;
      BrowserCanvas.fontStyleCache = 0;
      BrowserCanvas.softKeyLabels = null;
      BrowserCanvas.sessionClosing = false;
      BrowserCanvas.lastDrawTime = 0;
      BrowserCanvas.lastCommandKind = 0;
      BrowserCanvas.clipRegion = null;
      BrowserCanvas.userAgent = null;
      BrowserCanvas.minFontSize = 0;
      BrowserCanvas.useCustomFont = false;
      BrowserCanvas.lastKeyReleaseTime = 0L;
      BrowserCanvas.tabTitles = null;
      BrowserCanvas.historyBuffer = null;
      BrowserCanvas.zeroString = null;
      BrowserCanvas.cheatIndex = 0;
      BrowserCanvas.menuHidden = false;
      BrowserCanvas.offscreenImage = null;
      BrowserCanvas.longPressEnabled = false;
      BrowserCanvas.keyboardShown = false;
      BrowserCanvas.scrollLocked = false;
      BrowserCanvas.leftCommandIndex = 0;
      BrowserCanvas.rightCommandIndex = 0;
      BrowserCanvas.centerCommandIndex = 0;
      BrowserCanvas.labelSlot = 0;
      BrowserCanvas.pointerCommandIndex = 0;
      BrowserCanvas.hideSoftKeys = false;
      BrowserCanvas.mainGraphics = null;
      BrowserCanvas.alphaBlendEnabled = false;
      BrowserCanvas.lastOverlayHash = 0;
      BrowserCanvas.inputBuffer = null;
      BrowserCanvas.toolbarHeight = 0;
      BrowserCanvas.toolbarTextHeight = 0;
      BrowserCanvas.toolbarIconSize = 0;
      BrowserCanvas.screenWidth = 0;
      BrowserCanvas.screenHeight = 0;
      BrowserCanvas.canvasWidth = 0;
      BrowserCanvas.canvasHeight = 0;
      BrowserCanvas.firstRun = false;
      BrowserCanvas.iconBack = null;
      BrowserCanvas.iconSeparator = null;
      BrowserCanvas.iconMenu = null;
      BrowserCanvas.iconCursor = null;
      BrowserCanvas.iconPointer = null;
      BrowserCanvas.repaintRequested = false;
      BrowserCanvas.animating = false;
      BrowserCanvas.scrollBuffer = null;
      BrowserCanvas.dirtyRegion = null;
      BrowserCanvas.recentInputs = null;
      // destroyApp saves this under "h1" and needs it before the reset; a save after this point
      // writes null.
      BrowserCanvas.historyEntries = null;
      return;
    case 14: UA.bchangeInfo = false;
      UA.sphone = null;
      UA.err = null;
      UA.out = null;
      UA.rnd = null;
      return;
    // Config.failed returns to false and errorText to null, so a previous error no longer shows.
    case 15: Config.url = null;
      Config.destination = null;
      Config.bytesDone = null;
      Config.completed = null;
      Config.total = null;
      Config.listener = null;
      Config.failed = false;
      Config.errorText = null;
      return;
    }
  }

  /**
   * Each Static is built on the same shared list, so it sees every index registered up to that
   * moment.
   */
  public Static() {
    super(staticvector);
  }

  public static void regClass(int i) {
    // Duplicates are kept; a class that registers twice appears twice.
    staticvector.addElement(new Integer(i));
  }

}

;
