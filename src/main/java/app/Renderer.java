/*
 * Drives the browser's whole canvas. The constructor probes the device and sets quirk flags in
 * GameContext, then starts a thread whose run() builds commands, toolbar metrics, icons and stored
 * lists before opening the first page. Pages live in GameContext sessions kept as a stack in
 * sessions, and the last element is the top session that receives keys, pointer events and loads.
 * Key and pointer callbacks are normalized by mapKeyCode and translateKey, then routed by
 * handleKey either to soft-key commands or to the top session. PAINT draws a splash until startup
 * finishes, then draws sessions, toolbar and title bar, through an offscreen image when double
 * buffering or rotation requires it.
 */
package app;

import app.browser.Browser;
import app.browser.BrowserCanvasRepaintTask;
import app.browser.Static;
import app.browser.UA;
import app.mobile.microedition.lcdui.Canvas;
import app.mobile.microedition.lcdui.TB;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Acts as canvas, command listener, startup Runnable and invocation listener at once. Most of its
 * state is static, so static helpers such as requestRepaint, easeOffset and showTextInput work
 * without an instance reference.
 */
public final class Renderer extends Canvas implements CommandListener, Runnable, RequestListener {
    public static Vector pendingTasks;

    /**
     * Set when startProgressTimer starts the task. drawToolbar shifts the time since then right by
     * 9, so the animated dots change every 512 ms.
     */
    public static long progressStartTime;

    /**
     * Time the splash last saw GameContext.loadProgress change. While the value stays the same,
     * PAINT moves the bar forward based on how long ago this was.
     */
    public static long lastSampleTime;

    /**
     * Earliest time keyRepeatTick may emit the next repeat. KeyPressed sets it to now plus
     * GameContext.repeatDelay, and each emitted repeat moves it 40 ms on.
     */
    public long nextRepeatTime;

    public static Sound sound;

    /**
     * Target of the current pointer press: a soft-key Command, a GameContext session, or null. Key
     * presses, key releases and platform repeats are ignored while it is non-null.
     */
    private Object pressedItem;

    /**
     * One-shot task armed 1500 ms after '#' or '*' starts a speed-dial pair. dismissMenu cancels
     * it, and while it is set translateKey leaves digit keys unrotated.
     */
    public Sound speedDialPrefixTask;

    /**
     * Forty-three command slots addressed by fixed index. The soft-key index fields select entries
     * of this array, and run() fills most of them once the text table is available.
     */
    public static Command[] commands;

    public static byte[] iconData;

    /**
     * Pending one-shot task that drawToolbar schedules 1500 ms ahead to announce a speed-dial
     * pair. handleKey cancels it on every handled key.
     */
    public static Sound speedDialHintTask;

    /**
     * Forty-two colors read from one pixel row of the skin image. drawToolbar and PAINT pick fixed
     * entries of it for lines, text, highlights and gradients.
     */
    public static int[] toolbarPalette;

    /**
     * Toolbar visibility used by the previous PAINT pass. When isToolbarShown disagrees, PAINT
     * flips it and lays out every session again, because the usable height changed.
     */
    private boolean toolbarShown;

    private Image benchmarkImage;

    public static int fontHeightCache;

    public static int fontStyleCache;

    public static Class browserClass;

    /**
     * Counts finished startup phases in run(), from 0 to 3. Each phase adds 256 of the splash
     * bar's 1280 base units.
     */
    public int startupStage;

    /**
     * Read by drawToolbar. While it is false and the top session is of kind 2, a found speed-dial
     * pair is announced by a delayed task instead of being drawn. openUrl clears it when internal
     * page 66 opens.
     */
    public static boolean speedDialHintDue;

    /**
     * Set at the end of run(). Until then PAINT draws the splash, handleKey ignores keys, and
     * invocationRequestNotify stores the URL in pendingUrl instead of opening it.
     */
    private boolean started;

    /**
     * Time stamp of the current PAINT pass, truncated to int. easeOffset measures animation
     * progress against it, so all animations in one frame share the same time.
     */
    public static int lastDrawTime;

    /**
     * Soft-key indices last pushed to the device as native commands. drawToolbar rebuilds the
     * device command set only when the current indices differ from these.
     */
    public static int shownLeftCommandIndex;

    public static String displayName;

    public static String userAgent;

    public static int minFontSize;

    public static boolean idleFlag;

    /**
     * With soft-key debouncing on, the time the left soft key was last released, or -1. A left
     * soft press less than 100 ms after this is treated as a bounce.
     */
    public static long lastKeyReleaseTime;

    public static String emptyString;

    public static String blankString;

    public static String zeroString;

    public static int dialogSlot;

    public static boolean menuHidden;

    private long lastPressTime;

    /**
     * Offscreen buffer, used when manual double buffering or rotation is on. PAINT creates it
     * lazily, and sizeChanged drops it when its size no longer matches the logical screen.
     */
    public static Image offscreenImage;

    public static boolean longPressEnabled;

    public static boolean keyboardShown;

    public static boolean scrollLocked;

    /**
     * Command index on the left soft key. drawToolbar resets both side indices to 23 at the start
     * of every call and then chooses them, so they always reflect the latest state.
     */
    public static int leftCommandIndex;

    public static int rightCommandIndex;

    public Sound keyRepeatTask;

    public static int centerCommandIndex;

    /**
     * When true, the next commandAction call is dropped and the flag is cleared. It is set after a
     * clear-key back command on some devices, and when an editor opens on devices with
     * ignoreFirstCommand.
     */
    public boolean suppressCommand;

    public static int shownRightCommandIndex;

    public static int shownCenterCommandIndex;

    public static boolean hideSoftKeys;

    /**
     * Key codes that repeat while held and that still get through while GameContext.locked is set.
     * isGameKey searches it linearly.
     */
    private static int[] gameKeyCodes;

    /**
     * Set by keyRepeatTick or keyRepeated. The next PAINT consumes it by sending heldKeyCode to
     * handleKey with an incremented repeat count, so repeats run at most once per frame.
     */
    private boolean repeatDue;

    /**
     * Raw code of the last pressed key. A release counts only when it matches, and it is then set
     * to Integer.MAX_VALUE so that a second release of the same key is ignored.
     */
    private int lastKeyCode;

    public int heldKeyCode;

    public static Graphics mainGraphics;

    private static int[] cheatSequence;

    /**
     * Repeat count of the held key, or -1 when no key repeats. Key and pointer presses, a matching
     * key release, showNotify and hideNotify reset it.
     */
    public int repeatCounter = -1;

    /**
     * True after pointer input and false after key input. While it is true, isInputIdle reports
     * idle and PAINT leaves out the top session's overlay.
     */
    public boolean usingPointer;

    /**
     * Sliding window of the most recent mapped key codes, as long as cheatSequence. It relies on
     * the static initializer having set cheatSequence before the first instance is built.
     */
    private int[] cheatBuffer = new int[Renderer.cheatSequence.length];

    /**
     * Key code of '#' or '*' while a two-key speed dial is being typed, otherwise 0. dismissMenu
     * resets it.
     */
    public int speedDialPrefix = 0;

    /**
     * One color per title-bar row, sampled from the first column of the scaled skin strip.
     * drawToolbar and PAINT use it to paint both the toolbar and the title bar backgrounds.
     */
    public int[] toolbarColors;

    public static boolean softKeyBounced;

    /**
     * Incremented on every pointer press. A long-press timer stores a snapshot of it and fires
     * only if no newer press has happened in the meantime.
     */
    private int pressCount;

    public static int lastLoadProgress;

    /**
     * Stack of GameContext sessions. The last element is the top session that currentSession
     * returns, and closeSession never removes the final remaining one.
     */
    public static Vector sessions;

    /**
     * Height of the bottom toolbar band in pixels, computed in initToolbar from font line heights.
     * itemAt, repaintDirtyArea, drawToolbar and PAINT all use this band.
     */
    public static int toolbarHeight;

    /**
     * Title bar height, computed in initToolbar; toolbarColors has one entry per row of it.
     */
    public static int titleBarHeight;

    public static int toolbarIconSize;

    public Image bottomShadowImage;

    /**
     * Logical screen width. It equals canvasWidth normally and canvasHeight when
     * GameContext.rotated is set; layout and hit testing use the logical size.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Physical canvas size as reported by getWidth and getHeight; 0 before run() stores it, which
     * makes sizeChanged ignore early calls.
     */
    public static int canvasWidth;

    public static int canvasHeight;

    public Config config;

    public Image splashImage;

    public static boolean firstRun;

    private int frameDelay;

    public Image tabIcon;

    public Image softKeyBackground;

    public Image securityIcon;

    public Image secureIcon;

    public Image progressIcon;

    public Image progressBarImage;

    /**
     * Vertical offset that centers the progress icon in the toolbar, computed in loadIcons and
     * used to place both icon variants.
     */
    public int toolbarOffset;

    public Image topShadowImage;

    public static Image iconBack;

    public static Image iconSeparator;

    public static Image iconMenu;

    public static Image iconCursorA;

    public static Image iconCursorB;

    /**
     * Repeating 500 ms task started by startProgressTimer; stopProgressTimer cancels and clears
     * it.
     */
    private TimerTask progressTask;

    /**
     * One pending task that cancelDeferredTask cancels on every key and pointer press, together
     * with clearing menuReady.
     */
    private Sound deferredTask;

    /**
     * Minute timer created in run() when the clock is on. It is cancelled, and the toolbar
     * repainted, when the clock is turned off.
     */
    public TimerTask clockTask;

    /**
     * Clock text drawn in the toolbar center when neither progress nor a center command uses that
     * space.
     */
    private String clockText;

    public boolean menuReady;

    /**
     * Coalesces repaint requests: requestRepaint triggers a repaint only while it is false. PAINT
     * clears it once nothing is animating any more.
     */
    public static boolean repaintRequested;

    /**
     * Cleared at the start of each PAINT pass and set by requestRepaint or easeOffset. If it is
     * set after drawing, PAINT schedules the next frame at once.
     */
    public static boolean animating;

    public static Graphics offscreenGraphics;

    public static Sprite offscreenSprite;

    /**
     * Recently entered texts, oldest first, capped at 31 by addToRecentInput. The recent-input
     * list shows them newest first.
     */
    public static Vector recentInputs;

    /**
     * Shared address-entry editor. showInputScreen reuses it, or builds a new one each time when
     * GameContext.recreateInputBox is set.
     */
    public TB inputBox = null;

    /**
     * Global history entries as Object arrays. Slot 8 holds the cached Page or null, and
     * trimHistory and clearCachedEntries clear it to free memory.
     */
    public static Vector historyEntries;

    /**
     * One java.util.Timer runs the clock, key repeat, long press, speed-dial and progress tasks on
     * a single background thread, so their run methods never overlap each other.
     */
    public Timer timer;

    /**
     * URL delivered by an invocation before startup finished, or read from a launch property in
     * run(). openUrl loads it on top of the start page and then clears it.
     */
    public String pendingUrl;

    static {
        Static.regClass(13);
        // cinitclone must run here, before any instance exists, because the cheatBuffer field
        // initializer reads cheatSequence.length.
        cinitclone();
    }

    /**
     * True while the start page has not loaded yet and a launch URL with at least one character is
     * waiting. The splash text and the first page chosen in run() both depend on it.
     */
    private static boolean hasPendingLaunchUrl() {
        if (!GameContext.startPageLoaded && GameContext.launchUrl != null && GameContext.launchUrl.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * A top session of kind 16 counts as inline editing. Keys the input mapper accepts then pass
     * through mapKeyCode and translateKey unchanged, and isGameKey treats almost every key as
     * repeatable.
     */
    private static boolean isInlineEditing() {
        GameContext ctx;
        if ((ctx = Renderer.currentSession()) != null && ctx.isKind(16)) {
            return true;
        }
        return false;
    }

    /**
     * A second call finds progressTask null and does nothing.
     */
    public final void stopProgressTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * Runs at the start of every key and pointer press, so a deferred action never fires after
     * newer input.
     */
    private void cancelDeferredTask() {
        if (deferredTask != null) {
            deferredTask.cancel();
        }
        menuReady = false;
        deferredTask = null;
    }

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError, an unchecked Error, so
     * callers need no throws clause.
     */
    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * True when the kind-1 session shows a page whose source URL is null or lacks a fixed prefix.
     * drawToolbar and the title bar then blank the label of command 21.
     */
    private static boolean isNonMyOperaPage() {
        GameContext ctx;
        String url;
        if ((ctx = findSession(1)) != null && ctx.page != null
                && ((url = ctx.page.sourceUrl()) == null || !url.startsWith("myportal:///b/g/"))) {
            return true;
        }

        return false;
    }

    /**
     * Returns the page of the top session; at least one session must exist.
     */
    public static Page currentPage() {
        return Renderer.currentSession().page;
    }

    private void clearRepeatCounter() {
        repeatCounter = -1;
    }

    /**
     * Static bridge that lets the anonymous long-press TimerTask reach the private synchronized
     * pulseDelayed.
     */
    public static void pulseDelayed(Renderer renderer, int snapshot) {
        renderer.pulseDelayed(snapshot);
    }

    /**
     * Calling drawToolbar with null graphics only recomputes soft-key indices and native commands,
     * without drawing.
     */
    private void updateSoftKeys() {
        this.drawToolbar(null);
    }

    /**
     * Builds the translucent strips PAINT draws below the title bar (four rows) and above the
     * toolbar (one row), both as wide as the logical screen. When warmUpImage is set, a ten-row
     * image with every pixel set to -1 is created first and discarded.
     */
    private void createBlendImages() {
        int width = Renderer.screenWidth;
        if (GameContext.warmUpImage) {
            int count;
            int[] pixels = new int[count = width * 10];
            for (int i = 0; i < count; i++) {
                pixels[i] = -1;
            }
            Image.createRGBImage(pixels, width, 10, false);
        }

        // width << 2 holds four rows of width pixels. Row r starts at r * width, and each row uses
        // a single ARGB value across its whole width.
        int[] shadow = new int[width << 2];
        for (int i = 0; i < width; i++) {
            shadow[i] = -1291845632;
            shadow[i + width] = 1929379840;
            shadow[i + 2 * width] = 855638016;
            shadow[i + 3 * width] = 436207616;
        }
        this.bottomShadowImage = Image.createRGBImage(shadow, width, 4, true);

        int[] line = new int[width];
        for (int i = 0; i < width; i++) {
            line[i] = 1929379840;
        }

        this.topShadowImage = Image.createRGBImage(line, width, 1, true);
    }

    /**
     * Runs on the caller's thread. It registers for content-handler invocations, probes the device
     * to set GameContext flags, picks fonts, shows the canvas, and starts run() on a new thread
     * for the rest of startup.
     */
    public Renderer() {
        this.startupStage = 0;
        this.suppressCommand = false;
        this.frameDelay = 0;
        this.clockText = "";
        this.timer = new Timer();
        Browser.canvas = this;
        Class browser;
        try {
            // Caches the Class object so a later construction skips the lookup.
            if (Renderer.browserClass == null) {
                browser = Renderer.browserClass = classForName("app.browser.Browser");
            } else {
                browser = Renderer.browserClass;
            }

            String name;
            Registry registry;
            // Registers the browser class for the fixed handler ID only when no handler with that
            // ID exists yet, then listens for invocations. An Exception anywhere in this block is
            // ignored and the browser runs without invocations.
            if ((registry = Registry.getRegistry(name = browser.getName())).forID("com.example.browser", true) == null) {
                registry.register(name, null, null, null, null, "com.example.browser", null);
            }

            Registry.getServer(name).setListener(this);
        } catch (Exception e) {
            // content handler registration is optional
        }

        // Record stores are prepared before loadSettings reads the saved settings from them.
        GameContext.initRecordStore("eurls");
        GameContext.initRecordStore("");
        GameContext.initRecordStore("");
        GameContext.initRecordStore("");
        GameContext.loadSettings();
        GameContext.operetteUa = Browser.instance.getAppProperty("Operette-UA");
        String value;
        // Platform and model strings are lower-cased once, so every later prefix and substring
        // test is case-insensitive. A missing property becomes an empty string, so later tests
        // need no null checks.
        String platform = (value = GameContext.getProperty("microedition.platform")) == null ? "" : value.toLowerCase();
        String model = (value = GameContext.getProperty("device.model")) == null ? "" : value.toLowerCase();
        int alphaLevels;
        // More than two alpha levels means real translucency. The flag gates the shadow strips and
        // the small alpha icons later on.
        GameContext.alphaSupported = (alphaLevels = Browser.display.numAlphaLevels()) > 2;
        GameContext.altIconSet = false;
        GameContext.hasPointer = Browser.canvas.hasPointerEvents();
        GameContext.hasPointerMotion = Browser.canvas.hasPointerMotionEvents();
        GameContext.optionalApiPresent = GameContext.hasClass(new char[]{});
        if (!GameContext.optionalApiPresent) {
            GameContext.optionalApiPresent = GameContext.hasClass(new char[]{});
        }

        // The file API counts only when the optional package reports a version. Read and write
        // permissions are stored for a later vendor-specific check.
        GameContext.fileApi = UA.getProperty("microedition.io.file.FileConnection.version") != null;
        GameContext.fileReadPermission = Browser.instance.checkPermission("javax.microedition.io.Connector.file.read");
        GameContext.fileWritePermission = Browser.instance.checkPermission("javax.microedition.io.Connector.file.write");
        // A fixed marker in the application user agent selects vendor code 5 with swapped soft
        // keys.
        if (GameContext.operetteUa != null && GameContext.operetteUa.toLowerCase().indexOf("sagem") >= 0) {
            GameContext.vendor = 5;
            GameContext.swapSoftKeys = true;
        }

        if (platform.startsWith("")) {
            GameContext.vendor = 8;
        }

        // vendor detection from platform name and vendor specific classes
        if (platform.startsWith("rim wireless")) {
            // The first matching test of this chain wins. Later blocks still refine or override
            // the chosen vendor code.
            GameContext.vendor = 7;
        } else if (platform.indexOf("nokia") >= 0 || platform.equals("siemens_sx1") || platform.equals("sendo x") || platform.equals("panasonic x700")) {
            GameContext.vendor = 0;
        } else if (platform.indexOf("palm") >= 0 && !platform.startsWith("windows ce")) {
            GameContext.vendor = 6;
        } else if (GameContext.classExists("")) {
            GameContext.vendor = 2;
        } else if (!GameContext.classExists("com.motorola.phonebook.PhoneBookRecord") && !GameContext.classExists("com.motorola.Dialer") && !GameContext.classExists("com.motorola.phone.Dialer") && !GameContext.classExists("com.motorola.graphics.j3d.Light") && !GameContext.classExists("com.motorola.lwt.ComponentScreen") && !GameContext.classExists("com.motorola.game.GameScreen") && !GameContext.classExists("com.motorola.funlight.FunLight") && !GameContext.classExists("com.motorola.multimedia.Lighting") && !GameContext.classExists("com.motorola.io.ConnectorEvent") && !GameContext.classExists("com.motorola.extensions.ScalableJPGImage") && GameContext.getProperty("batterylevel") == null && GameContext.getProperty("BatteryLevel") == null) {
            // Reached only when none of the listed vendor classes or battery properties exist. If
            // any of them is present, the else branch below selects vendor code 1.
            if (platform.indexOf("sonyericsson") >= 0 || platform.equals("symbian os") || GameContext.getProperty("com.sonyericsson.IMEI") != null || GameContext.getProperty("com.sonyericsson.imei") != null) {
                GameContext.vendor = 3;
            } else if (GameContext.classExists("com.samsung.util.AudioClip") || GameContext.classExists("com.samsung.util.LCDLight") || GameContext.classExists("com.samsung.util.SM") || GameContext.classExists("com.samsung.util.SMS") || GameContext.classExists("com.samsung.util.Vibration") || model.startsWith("")) {
                GameContext.vendor = 4;
            } else if (platform.startsWith("sagem")) {
                GameContext.swapSoftKeys = false;
                GameContext.vendor = 5;
            }
        } else {
            GameContext.vendor = 1;
        }

        // This class marks a device family that later branches treat specially for pointer mode,
        // alpha, key maps and key-on-release.
        boolean jblend = GameContext.classExists("com.jblend.util.Case");
        String profiles = GameContext.getProperty("microedition.profiles");
        int width = Browser.canvas.getWidth();
        int height = Browser.canvas.getHeight();
        int numColors = Browser.display.numColors();
        value = GameContext.getProperty("microedition.configuration");
        boolean configMatch = value != null && value.indexOf("") >= 0;
        // Screens 128 pixels wide or narrower count as small, except for vendor code 3.
        if (width <= 128 && GameContext.vendor != 3) {
            GameContext.smallScreen = true;
        }

        boolean skipSmsCheck = false;
        // Assigns GameContext.deviceProfile and keyboard or pointer flags per vendor code. Case 5
        // shares its body with default, so every code without its own case lands there.
        switch (GameContext.vendor) {
            case 0:
                GameContext.deviceProfile = 4;
                if (platform.indexOf("") != -1 || platform.indexOf("") != -1 || platform.startsWith("nokia9300/") || platform.startsWith("") || platform.startsWith("nokia9500/")) {
                    GameContext.deviceProfile = 10;
                    GameContext.fullKeyboard = true;
                }

                if (platform.startsWith("nokian") || platform.startsWith("") || UA.getProperty("com.nokia.mid.countrycode") != null || platform.startsWith("nokia6124") || platform.startsWith("nokia6120") || platform.startsWith("nokia6121") || platform.startsWith("nokia5700") || platform.startsWith("nokia6110") || platform.startsWith("nokia5500")) {
                    GameContext.fullKeyboard = true;
                }

                if (platform.startsWith("")) {
                    GameContext.fullKeyboard = false;
                }

                // Pointer devices of this vendor use pointer mode 1.
                if (GameContext.hasPointer) {
                    GameContext.pointerMode = 1;
                }
                break;
            case 1:
                if (GameContext.classExists("com.mot.iden.multimedia.Lighting")) {
                    GameContext.deviceProfile = 6;
                } else {
                    GameContext.deviceProfile = 5;
                }

                if (GameContext.hasPointer) {
                    GameContext.pointerMode = 1;
                }
                break;
            case 2:
                GameContext.deviceProfile = 7;
                if (platform.startsWith("")) {
                    GameContext.deviceProfile = 0;
                }
                break;
            case 3:
                if (platform.indexOf("") == -1 && platform.indexOf("") == -1) {
                    GameContext.fullKeyboard = true;
                }

                GameContext.deviceProfile = 3;
                if (platform.indexOf("symbian") >= 0) {
                    GameContext.deviceProfile = 0;
                } else if (platform.indexOf("") >= 0) {
                    GameContext.deviceProfile = 0;
                } else if (platform.indexOf("") >= 0 || platform.indexOf("") >= 0 || platform.indexOf("") >= 0) {
                    GameContext.deviceProfile = 10;
                }
                break;
            case 4:
                GameContext.deviceProfile = 8;
                break;
            case 5:
            default:
                GameContext.deviceProfile = 2;
                // Pointer mode is enabled except on platforms whose name contains emulator.
                if (GameContext.hasPointer && platform.indexOf("emulator") == -1) {
                    GameContext.pointerMode = 1;
                }

                if (GameContext.vendor == 8 && platform.startsWith("")) {
                    break;
                }

                // These platforms repeat keys natively, so KeyPressed starts no timer-driven
                // repeat for them.
                if (platform.indexOf("motoq") >= 0) {
                    GameContext.fullKeyboard = false;
                    GameContext.deviceProfile = 10;
                    GameContext.pointerMode = 1;
                    GameContext.nativeKeyRepeat = true;
                } else if (platform.indexOf("palm treo 700w") >= 0) {
                    GameContext.fullKeyboard = true;
                    GameContext.deviceProfile = 10;
                    GameContext.nativeKeyRepeat = true;
                } else if (jblend || platform.equals("jbed-fastdac") || platform.indexOf("windows") >= 0 || platform.indexOf("intent") >= 0 || platform.equals("jbed") && height > 128 && width > 128) {
                    GameContext.pointerMode = 1;
                }
                break;
            case 6:
                GameContext.deviceProfile = 13;
                GameContext.fullKeyboard = true;
                break;
            case 7:
                GameContext.deviceProfile = 0;
                GameContext.fullKeyboard = true;
        }

        // A carrier class moves a device still on default profile 2 to profile 9 with a full
        // keyboard.
        if (GameContext.classExists("com.sprintpcs.util.System") && GameContext.deviceProfile == 2) {
            GameContext.deviceProfile = 9;
            GameContext.fullKeyboard = true;
        }

        String keyMapA = "";
        String keyMapB = "";
        // Per-model quirks for vendor code 0, keyed on exact model prefixes of the platform
        // string; several models share the same set of flags.
        if (GameContext.vendor == 0) {
            if (width < 176) {
                GameContext.narrowScreen = true;
            }

            // Screens exactly 176 pixels wide get high memory, a full keyboard and zoom hint 150.
            if (width == 176) {
                GameContext.highMemory = true;
                GameContext.fullKeyboard = true;
                GameContext.zoomHint = 150;
            }

            if (width == 240 && height == 248 && configMatch) {
                GameContext.skipImageCheck = true;
            }

            if (platform.indexOf("3220") >= 0) {
                GameContext.slowDevice = true;
            }

            if (platform.startsWith("") && GameContext.compareVersion(platform, "") <= 0 || platform.startsWith("") && GameContext.compareVersion(platform, "/04.60") <= 0 || platform.startsWith("") && GameContext.compareVersion(platform, "") <= 0 || platform.startsWith("") && GameContext.compareVersion(platform, "") <= 0) {
                GameContext.softKeyDebounce = true;
            }

            if (platform.startsWith("nokia3230/")) {
                GameContext.toggleFullScreen = true;
            }

            if (platform.startsWith("nokia6260/")) {
                GameContext.limitedIcons = true;
                GameContext.skipBenchmark = true;
            }

            if (platform.startsWith("nokia6280/")) {
                GameContext.nokiaImageQuirk = true;
            }

            if (platform.startsWith("nokia6600/")) {
                GameContext.toggleFullScreen = true;
                GameContext.recreateInputBox = true;
                GameContext.limitedIcons = true;
                GameContext.skipBenchmark = true;
            }

            if (platform.startsWith("nokia6620/")) {
                GameContext.limitedIcons = true;
                GameContext.skipBenchmark = true;
            }

            if (platform.startsWith("nokia6630/")) {
                GameContext.confirmInput = true;
                GameContext.nokiaImageQuirk = true;
                // A compareVersion result below zero for this model turns the file API off.
                if (GameContext.compareVersion(platform, "/6.03.40") < 0) {
                    GameContext.fileApi = false;
                }
            }

            if (platform.startsWith("nokia6670/")) {
                GameContext.limitedIcons = true;
                GameContext.skipBenchmark = true;
            }

            if (platform.startsWith("nokia6680/")) {
                GameContext.nokia6680Quirk = true;
            }

            if (platform.startsWith("nokia7610/")) {
                GameContext.toggleFullScreen = true;
                GameContext.limitedIcons = true;
                GameContext.skipBenchmark = true;
            }

            if (platform.startsWith("nokia7710/")) {
                GameContext.toggleFullScreen = true;
                GameContext.limitedIcons = true;
                GameContext.skipBenchmark = true;
            }

            if (platform.startsWith("nokia9300/") || platform.startsWith("")) {
                GameContext.limitedIcons = true;
                GameContext.skipBenchmark = true;
                GameContext.communicator = true;
            }

            if (platform.startsWith("nokia9500/")) {
                GameContext.limitedIcons = true;
                GameContext.skipBenchmark = true;
                GameContext.communicator = true;
            }

            if (platform.startsWith("")) {
                GameContext.communicator = true;
            }

            GameContext.keyMapFrom = "";
            GameContext.keyMapTo = keyMapA;
        }

        // Quirks for vendor code 3: narrow screens up to 176 pixels, exit commands and skipped
        // benchmarks on some platforms, and a text length cap.
        if (GameContext.vendor == 3) {
            if (width <= 176) {
                GameContext.narrowScreen = true;
            }

            if (platform.indexOf("") >= 0 || platform.indexOf("") >= 0 || platform.indexOf("") >= 0) {
                GameContext.clearKeyBack = true;
                if (platform.indexOf("") < 0) {
                    GameContext.cancelAsItem = true;
                }
            }

            if (platform.indexOf("") >= 0) {
                GameContext.noFullScreen = true;
                GameContext.addExitCommand = true;
                GameContext.skipBenchmark = true;
            }

            if (platform.indexOf("symbian") >= 0) {
                GameContext.addExitCommand = true;
                GameContext.skipBenchmark = true;
            }

            // Text is capped at 2475 characters when the multipart messaging class exists without
            // the advanced multimedia manager class.
            if (GameContext.classExists("javax.wireless.messaging.MultipartMessage") && !GameContext.classExists("javax.microedition.amms.GlobalManager")) {
                GameContext.maxTextLength = 2475;
            }

            if (platform.startsWith("sonyericssonp1") || platform.startsWith("sonyericssonm600")) {
                GameContext.keyMapFrom = "";
                GameContext.keyMapTo = keyMapB;
            }

            if (width <= 176) {
                GameContext.warmUpImage = true;
            }
        }

        // For vendor code 1 the file API also needs non-zero read and write permissions, keys act
        // on release, and text is capped at 1024 characters.
        if (GameContext.vendor == 1) {
            GameContext.fileApi = GameContext.fileApi && GameContext.fileReadPermission != 0 && GameContext.fileWritePermission != 0;
            GameContext.keyOnRelease = true;
            GameContext.maxTextLength = 1024;
            GameContext.motorolaLimit = 290;
            if (width <= 176) {
                GameContext.compactLayout = true;
            }

            if (width >= 240) {
                GameContext.clampRotatedWidth = true;
            }

            if (platform.indexOf("symbian") >= 0) {
                GameContext.addExitCommand = true;
                GameContext.skipBenchmark = true;
            }

            if (jblend) {
                GameContext.alphaSupported = false;
                GameContext.altIconSet = false;
                GameContext.keyMapFrom = "";
                GameContext.keyMapTo = keyMapA;
            }

            // This class marks a model that needs the full set of font, image, graphics, scroll,
            // paint and input workarounds.
            if (GameContext.classExists("com.mot.iden.multimedia.Lighting")) {
                GameContext.fontQuirk = true;
                GameContext.imageQuirk = true;
                GameContext.skipBenchmark = true;
                GameContext.slowGraphics = true;
                GameContext.scrollQuirk = true;
                GameContext.smallFonts = true;
                GameContext.paintQuirk = true;
                GameContext.inputQuirk = true;
            }
        }

        // Quirks for vendor code 4, mostly keyed on exact screen size, color count and alpha
        // levels.
        if (GameContext.vendor == 4) {
            if (model.startsWith("")) {
                GameContext.qwertyKeypad = true;
                GameContext.inputMode = 2;
            }

            if (platform.equals("") && alphaLevels == 2 && configMatch && width == 240 && height == 286 && numColors == 65536) {
                GameContext.samsungQuirk = true;
                GameContext.maxTextLength = 256;
            }

            if (width == 240 && height == 279 && numColors == 65536 && alphaLevels == 256 && configMatch) {
                GameContext.samsungTouch = true;
            }

            if (width <= 176 && alphaLevels == 2) {
                GameContext.samsungSmallScreen = true;
            }

            GameContext.samsungDevice = true;
            // Exactly 320 by 186 with 65536 colors and 65536 alpha levels marks a landscape
            // device.
            if (width == 320 && height == 186 && numColors == 65536 && alphaLevels == 65536) {
                GameContext.landscapeDevice = true;
            }

            GameContext.imageQuirk = true;
            if (width == 128 && height == 144 || width == 176 && height == 204 || width == 220 && height == 160) {
                GameContext.fontQuirk = true;
            }

            GameContext.clampRotatedWidth = true;
            if (platform.startsWith("") || GameContext.operetteUa != null && GameContext.operetteUa.indexOf("") != -1 || GameContext.operetteUa.indexOf("") != -1) {
                GameContext.fileApi = false;
            }
        }

        if (platform.indexOf("") < 0 && platform.indexOf("") < 0) {
            if (GameContext.vendor == 2) {
                GameContext.keypadQuirk = true;
                GameContext.scrollQuirk = true;
                GameContext.skipBenchmark = true;
                GameContext.nativeKeyRepeat = true;
                GameContext.manualDoubleBuffer = true;
                if (width < 176) {
                    GameContext.narrowScreen = true;
                }

                if (platform.indexOf("") >= 0) {
                    GameContext.fullRepaint = true;
                }

                if (platform.indexOf("") >= 0 || platform.indexOf("") >= 0) {
                    GameContext.modelQuirk = true;
                }

                if (platform.indexOf("") >= 0 || platform.indexOf("") >= 0 || platform.indexOf("") >= 0 || platform.indexOf("") >= 0) {
                    GameContext.avoidSprites = true;
                }
            }
        } else {
            GameContext.skipImageCheck = true;
            GameContext.vendor = 2;
        }

        if (GameContext.vendor == 8 && platform.startsWith("")) {
            GameContext.keyOnRelease = true;
            GameContext.nativeCommands = true;
        }

        // Vendor code 6 repaints from a timer, uses its own key repeat, and falls back to manual
        // double buffering when the canvas is not double buffered.
        if (GameContext.vendor == 6) {
            GameContext.nativeKeyRepeat = true;
            GameContext.pdaDevice = true;
            GameContext.timerRepaint = true;
            GameContext.palmTimeout = 2000;
            GameContext.landscapeDevice = true;
            GameContext.avoidSprites = true;
            GameContext.compactLayout = true;
            GameContext.palmQuirk = true;
            GameContext.slowDevice = true;
            GameContext.zoomHint = 79;
            if (!Browser.canvas.isDoubleBuffered()) {
                GameContext.manualDoubleBuffer = true;
            }
        }

        if (GameContext.vendor == 7) {
            GameContext.keyMapFrom = "";
            GameContext.keyMapTo = keyMapA;
            GameContext.blackBerry = true;
            GameContext.nativeCommands = true;
            GameContext.timerRepaint = true;
            GameContext.avoidSprites = true;
            skipSmsCheck = true;
        }

        // Quirks for vendor code -1, chosen by exact platform names and screen sizes.
        if (GameContext.vendor == -1) {
            if (platform.startsWith("")) {
                GameContext.nativeCommands = true;
            }

            if (platform.startsWith("windows ce")) {
                GameContext.skipImageCheck = true;
                if (!Browser.canvas.hasPointerEvents() || platform.indexOf("palm treo 700w") >= 0) {
                    GameContext.nativeCommands = true;
                }

                GameContext.pdaDevice = true;
            }

            if (jblend) {
                GameContext.keyOnRelease = true;
                if (platform.equals("") && width == 320 && height == 186 || width == 240 && height == 268) {
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    if (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(GameContext.getText(7)) <= font.stringWidth(GameContext.getText(7))) {
                        GameContext.smallFonts = true;
                    }
                }
            } else if (platform.equals("")) {
                GameContext.skipImageCheck = true;
                if (width == 128 && height == 129) {
                    GameContext.ignoreFirstCommand = true;
                }
            }

            // This platform name also sets the carrier quirk; two 128-wide screen sizes
            // additionally ignore the first command after an editor opens.
            if (platform.equals("jbed")) {
                GameContext.jbedDevice = true;
                GameContext.carrierQuirk = true;
                if (width == 128 && (height == 110 || height == 142)) {
                    GameContext.ignoreFirstCommand = true;
                }
            }

            // This platform uses native commands, skips the image check and caps text at 260
            // characters.
            if (platform.equals("jbed-fastdac")) {
                GameContext.nativeCommands = true;
                GameContext.skipImageCheck = true;
                GameContext.maxTextLength = 260;
            }

            if (platform.equals("intent jte")) {
                if (!Browser.canvas.hasPointerEvents()) {
                    GameContext.nativeCommands = true;
                }

                GameContext.intentJte = true;
            }

            // Only this exact screen size, color count and alpha level combination gets pointer
            // input and input mode 2.
            if (platform.equals("jbed-fastbcc") && width == 240 && height == 325 && numColors == 65536 && alphaLevels == 256 && configMatch) {
                GameContext.inputMode = 2;
                GameContext.hasPointer = true;
                GameContext.hasPointerMotion = true;
            }

            if (GameContext.operetteUa != null && GameContext.operetteUa.toLowerCase().indexOf("") >= 0) {
                GameContext.clampRotatedWidth = false;
            } else {
                GameContext.clampRotatedWidth = true;
            }

            if (platform.startsWith("maui") || platform.startsWith("")) {
                GameContext.avoidSprites = true;
            }
        }

        // Carrier detection by class or profile name sets the carrier quirk, skips the SMS probe,
        // and for vendor code -1 adds size-specific key-on-release and repeat settings.
        if (GameContext.classExists("com.sprintpcs.util.System") || profiles != null && profiles.indexOf("SPRINTPCS-1.0") >= 0) {
            GameContext.carrierQuirk = true;
            skipSmsCheck = true;
            if (GameContext.vendor == -1) {
                if (width == 176 && (height == 177 || height == 182) || width == 128 && height == 136) {
                    GameContext.keyOnRelease = true;
                }

                if (width == 176 && height == 185 && numColors == 65536 && alphaLevels == 256) {
                    GameContext.altIconSet = false;
                }

                if (Browser.canvas.hasRepeatEvents() && alphaLevels == 256) {
                    GameContext.nativeKeyRepeat = true;
                }
            }
        }

        // SMS counts as supported only when both the message connection and text message classes
        // exist.
        if (!skipSmsCheck) {
            GameContext.smsSupported = GameContext.classExists("javax.wireless.messaging.MessageConnection") && GameContext.classExists("javax.wireless.messaging.TextMessage");
        }

        // These two user agents skip the sprite probe.
        if (GameContext.operetteUa != null && (GameContext.operetteUa.startsWith("Samsung-SPHA900") || GameContext.operetteUa.startsWith("Samsung-SPHA920"))) {
            GameContext.skipSpriteTest = true;
        } else {
            // checks whether rotated sprites are drawn correctly
            Image target;
            Graphics targetGraphics = (target = Image.createImage(10, 20)).getGraphics();
            Image source = Image.createImage(10, 10);
            Sprite sprite = new Sprite(source);
            Graphics sourceGraphics = source.getGraphics();
            sprite.setTransform(Sprite.TRANS_ROT90);
            sourceGraphics.setColor(0);
            sourceGraphics.fillRect(0, 0, 5, 5);
            sprite.setPosition(0, 0);
            sprite.paint(targetGraphics);
            sourceGraphics.setColor(15);
            sourceGraphics.fillRect(0, 0, 10, 10);
            sourceGraphics.setColor(0);
            sourceGraphics.fillRect(5, 0, 5, 5);
            sprite.setPosition(0, 10);
            sprite.paint(targetGraphics);
            int[] pixel = new int[1];
            target.getRGB(pixel, 0, 1, 9, 19, 1, 1);
            // With a clockwise quarter turn, the black square drawn at the top right of the second
            // source lands at the bottom right of the lower half, so pixel (9,19) should read
            // black. Any set bit in the low four bits means rotation came out differently, and
            // sprites are avoided.
            if ((pixel[0] & 0xf) != 0) {
                GameContext.avoidSprites = true;
            }
        }

        // Device settings and defaults are applied only after every flag above is final.
        GameContext.applyDeviceSettings();
        GameContext.loadDefaults();
        if (GameContext.fileApi) {
            try {
                // Any Throwable while creating Config, including a missing class, turns the file
                // API off, so drawToolbar never reads a null config.
                this.config = new Config();
            } catch (Throwable e) {
                GameContext.fileApi = false;
            }
        }

        // A space is inserted only before a version or build tag that has at least one character.
        Renderer.displayName = GameContext.productName + " hifi" + (GameContext.versionTag.length() > 0 ? " " : "") + GameContext.versionTag + (GameContext.buildTag.length() > 0 ? " " : "") + GameContext.buildTag + "";
        Renderer.userAgent = GameContext.productName + "/4.1.15231/hifi/" + GameContext.versionTag + "/" + GameContext.buildTag;
        usingPointer = GameContext.hasPointer;
        // The six font slots come in pairs of equal small, medium and large bold proportional
        // fonts.
        GameContext.fonts = new Font[6];
        GameContext.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        GameContext.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        GameContext.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        GameContext.fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        GameContext.fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        GameContext.fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Full screen is used unless the device forbids it or relies on native commands, which
        // need the platform's command area.
        if (!GameContext.noFullScreen && !GameContext.nativeCommands) {
            this.setFullScreenMode(true);
        }

        // The canvas is shown before run() starts, so the splash can paint while startup continues
        // on the new thread.
        Browser.display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Single entry point for commands from the canvas, editors and lists, and for soft keys that
     * handleKey and pointer releases route here. It is synchronized like the key and pointer
     * callbacks, so only one of them changes session state at a time.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        // A suppressed command is dropped once and the flag cleared, so only the very next command
        // is lost.
        if (this.suppressCommand) {
            this.suppressCommand = false;
            return;
        }

        // While a form submission is pending, the stop command aborts loading instead of
        // navigating.
        if (command == commands[3] && Renderer.currentSession().submitPending) {
            Renderer.currentPage().stopLoading();
            return;
        }

        // With clearKeyBack, a back command that arrives after key -11 sets suppressCommand, so
        // the command that follows it is dropped.
        if (GameContext.clearKeyBack && command == commands[4] && this.lastKeyCode == -11) {
            this.suppressCommand = true;
        }

        if (command == commands[14]) {
            Browser.Exit();
            return;
        }

        // An open menu session is closed first, and closing it consumes the command.
        if (this.dismissMenu()) {
            return;
        }

        // Commands on the canvas map to URLs. A command without one yields null, which loads
        // nothing unless pendingUrl is waiting.
        if (displayable == this) {
            this.openPage(commandUrl(command));
            return;
        }

        // next is the screen shown at the end. It stays the canvas for commands 4 and 10, and
        // becomes null when the current screen must stay or another screen was already shown.
        Displayable next = this;
        if (command != commands[4] && command != commands[10]) {
            if (command != commands[9] && command != List.SELECT_COMMAND && command != commands[19]) {
                next = null;
                // Command 15 builds a list of recent inputs, newest first, whose selection is
                // copied back into the input box.
                if (command == commands[15]) {
                    if (GameContext.toggleFullScreen) {
                        this.setFullScreenMode(false);
                    }

                    List list = new List(GameContext.getText(6), Choice.IMPLICIT);
                    for (int i = recentInputs.size() - 1; i >= 0; i--) {
                        list.append((String) recentInputs.elementAt(i), null);
                    }
                    list.setSelectCommand(commands[9]);
                    list.addCommand(commands[4]);
                    Renderer.addCloseCommand(list);
                    list.setCommandListener(this);
                    Browser.display.setCurrent(list);
                } else if (command == commands[18]) {
                    try {
                        GameContext session;
                        if (GameContext.internalPageId((session = Renderer.findSession(1)).page.url) == -1) {
                            this.inputBox.setString(session.page.url);
                        }
                    } catch (Throwable e) {
                        this.inputBox.setString("");
                    }
                } else if (command == commands[11] && this.inputBox != null && Browser.display.getCurrent() == this.inputBox) {
                    this.inputBox.setString("");
                }
            } else if (displayable instanceof List) {
                List list;
                int selectedIndex;
                if ((selectedIndex = (list = (List) displayable).getSelectedIndex()) >= 0) {
                    this.inputBox.setString(list.getString(selectedIndex));
                }

                next = this.inputBox;
            } else if (displayable instanceof TB) {
                String text = ((TB) displayable).getString();
                if (Renderer.currentPage() != null && Renderer.currentPage().inputType != 97 && text.indexOf(10) != -1 || text.indexOf(8232) != -1 || text.indexOf(8233) != -1) {
                    StringBuffer buffer;
                    GameContext.replaceChar(buffer = new StringBuffer(text), 8233, 10);
                    GameContext.replaceChar(buffer, 8232, 10);
                    if (Renderer.currentPage().inputType != 97) {
                        GameContext.replaceChar(buffer, 10, displayable == this.inputBox ? 0 : 32);
                    }

                    text = buffer.toString();
                }

                // The labeled block lets the submit branch leave early. The order decides which
                // consumer gets the text: submit command 19, the inline editor, search page 109,
                // pending action 127, page 60, then the page's own handler.
                handled:
                {
                    if (command == commands[19]) {
                        this.openPage(GameContext.internalUrl(47));
                    } else if (Renderer.currentSession().isKind(16)) {
                        Renderer.currentSession().setInputText(text);
                    } else if (GameContext.internalPageId(Renderer.currentPage().url) == 109) {
                        this.openSearch((String) GameContext.entryAt(GameContext.searchEngines, GameContext.searchEngineIndex)[0], text);
                    } else if (Renderer.currentSession().pendingAction == 127) {
                        Page page;
                        GameContext session;
                        try {
                            page = Renderer.currentPage();
                            session = Renderer.currentSession();
                            // A zero result from submit shows internal page 46 as an overlay and
                            // skips the pending-submit setup below; an exception skips it too.
                            if (page.submit(text) == 0) {
                                session.load("overlay:" + GameContext.internalUrl(46), null, null);
                                break handled;
                            }

                            page.setState(1);
                        } catch (Throwable e) {
                            break handled;
                        }
                        // Marks the submission pending and puts commands 24 and 3 on the soft
                        // keys, saving the previous ones in savedLeftCommand and
                        // savedRightCommand.
                        session.submitPending = true;
                        page.savedLeftCommand = page.leftCommand;
                        page.savedRightCommand = page.rightCommand;
                        page.leftCommand = 24;
                        page.rightCommand = 3;
                    } else if (GameContext.internalPageId(Renderer.currentPage().url) == 60) {
                        GameContext.show(new GameContext(this, text));
                    } else if (!Renderer.currentPage().handleInput(text, false)) {
                        this.addToRecentInput(text);
                    }
                }

                // With confirmInput a 50 ms alert appears and then returns to the canvas, so next
                // is cleared to avoid replacing the alert.
                if (GameContext.confirmInput) {
                    Alert alert;
                    (alert = new Alert(GameContext.productName, GameContext.getText(22), null, AlertType.INFO)).setTimeout(50);
                    Browser.display.setCurrent(alert, this);
                    next = null;
                }
            }
        } else if (displayable instanceof List) {
            next = this.inputBox;
        }

        // Full screen, left while an editor was open, is restored only when returning to the
        // canvas.
        if (GameContext.toggleFullScreen && next == this) {
            this.setFullScreenMode(true);
        }

        if (next != null) {
            Browser.display.setCurrent(next);
        }
    }

    /**
     * Loads url into the top session. A waiting pendingUrl takes precedence: the start page,
     * internal page 65, opens first through a nested call that finds pendingUrl already cleared,
     * and the pending URL then loads over it with a reset view and overlay color.
     */
    public final synchronized void openUrl(String url, String referrer, String postData) {
        if (this.pendingUrl != null) {
            url = this.pendingUrl;
            this.pendingUrl = null;
            this.openPage(GameContext.internalUrl(65));
            Renderer.currentSession().resetView();
            Renderer.currentSession().setOverlayColor(1728053247);
        }

        if (url != null) {
            String normalized;
            // Opening internal page 66 clears speedDialHintDue.
            if ((normalized = GameContext.normalizeUrl(url)).equals(GameContext.internalUrl(66))) {
                Renderer.speedDialHintDue = false;
            } else if (normalized.startsWith("") || url.startsWith("")) {
                Renderer.currentSession().suspend();
                Sound task;
                (task = new Sound(6)).url = url.startsWith("") ? url : normalized;
                GameContext.runTask(task);
                return;
            }

            // The first visit of the start page or home URL sets startPageLoaded and saves
            // settings, which ends the launch-URL mode of the splash.
            if (!GameContext.startPageLoaded && (url.equals(GameContext.internalUrl(65)) || url.equals(GameContext.homeUrl))) {
                GameContext.startPageLoaded = true;
                GameContext.saveSettings(false);
            }

            Renderer.currentSession().load(url, referrer, postData);
        }
    }

    /**
     * Pushes a new session of the given kind on top of the stack, so it becomes currentSession and
     * receives input. With timerRepaint the frame is requested through Sound.requestFrame instead
     * of repaint.
     */
    public final void pushSession(String url, String postData, int kind, GameContext parent) {
        GameContext session = new GameContext(kind, parent);
        Renderer.sessions.addElement(session);
        session.load(url, null, postData);
        session.layout();
        if (GameContext.timerRepaint) {
            Sound.requestFrame();
            return;
        }

        this.repaint();
    }

    /**
     * Frees cached pages. Mode 2 or above collects every cached history page not on screen and
     * releases each with level 2, dropping it from its entry. A negative mode does that only for
     * the five least recently used pages and releases the rest with level + 1. Modes 0 and 1 skip
     * collection. Sessions then trim their caches at level, and level 1 or more also flushes the
     * global cache. An OutOfMemoryError in any step jumps to a fallback that just drops every
     * non-current cached page.
     */
    private static void trimHistory(int mode, int level) {
        recovered:
        {
            outOfMemory:
            {
                if (mode >= 2 || mode < 0) {
                    Vector pages;
                    Vector entries;
                    int index;
                    try {
                        pages = new Vector();
                        entries = new Vector();
                        // Global history is collected before each session's history, both newest
                        // entry first.
                        for (int i = historyEntries.size() - 1; i >= 0; i--) {
                            Renderer.collectEntry(mode, pages, entries, (Object[]) historyEntries.elementAt(i));
                        }

                        for (int i = 0; i < Renderer.sessions.size(); i++) {
                            GameContext session = (GameContext) Renderer.sessions.elementAt(i);
                            for (int j = session.history.size() - 1; j >= 0; j--) {
                                Renderer.collectEntry(mode, pages, entries, (Object[]) session.history.elementAt(j));
                            }
                        }

                        index = entries.size() - 1;
                    } catch (OutOfMemoryError e) {
                        break outOfMemory;
                    }

                    try {
                        for (; index >= 0; index--) {
                            Object[] entry = (Object[]) entries.elementAt(index);
                            Page page = (Page) entry[8];
                            if (pages.contains(page)) {
                                page.release(2);
                                entry[8] = null;
                            } else {
                                page.release(level + 1);
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        break outOfMemory;
                    }
                }

                try {
                    int size = Renderer.sessions.size();
                    // size-- > 0 visits indexes size - 1 down to 0.
                    while (size-- > 0) {
                        ((GameContext) Renderer.sessions.elementAt(size)).trimCache(level);
                    }

                    if (level >= 1) {
                        GameContext.flushCache(null);
                    }
                    // Leaving through recovered skips the fallback below.
                    break recovered;
                } catch (OutOfMemoryError e) {
                }
            }

            // out of memory: drop every cached page that is not currently shown
            for (int i = 0; i < historyEntries.size(); i++) {
                Object[] entry;
                Page page;
                // page.owner.page != page keeps the page that its session currently shows.
                if ((page = (Page) (entry = (Object[]) historyEntries.elementAt(i))[8]) != null && page.owner.page != page) {
                    entry[8] = null;
                }
            }

            for (int i = 0; i < Renderer.sessions.size(); i++) {
                GameContext session = (GameContext) Renderer.sessions.elementAt(i);
                for (int j = 0; j < session.history.size(); j++) {
                    Object[] entry;
                    Page page;
                    if ((page = (Page) (entry = (Object[]) session.history.elementAt(j))[8]) != null && page.owner.page != page) {
                        entry[8] = null;
                    }
                }
            }
        }

        // Runs after both the normal path and the fallback.
        UA.gc();
    }

    /**
     * Shows the address editor with a fresh command set. When the box is reused, its commands are
     * removed first, so repeated calls do not leave duplicates.
     */
    public final void showInputScreen(String text) {
        if (GameContext.toggleFullScreen) {
            this.setFullScreenMode(false);
        }

        if (GameContext.recreateInputBox) {
            this.inputBox = createInputBox();
        } else {
            this.inputBox.removeCommand(commands[9]);
            this.inputBox.removeCommand(commands[10]);
            this.inputBox.removeCommand(commands[15]);
            this.inputBox.removeCommand(commands[18]);
            this.inputBox.removeCommand(commands[14]);
            this.inputBox.removeCommand(commands[11]);
        }

        this.inputBox.addCommand(commands[9]);
        this.inputBox.addCommand(commands[10]);
        this.inputBox.addCommand(commands[11]);
        // The recent-input command appears only when there is something to pick.
        if (Renderer.recentInputs.size() > 0) {
            this.inputBox.addCommand(commands[15]);
        }

        // The copy-URL command is offered only when the kind-1 session shows a non-internal page.
        if (GameContext.internalPageId(findSession(1).page.url) == -1) {
            this.inputBox.addCommand(commands[18]);
        }

        addCloseCommand(this.inputBox);
        this.inputBox.setCommandListener(this);
        if (text == null) {
            this.inputBox.setString("");
        } else {
            this.inputBox.setString(text);
        }

        Browser.display.setCurrent(this.inputBox);
    }

    /**
     * Adds an entry to entries once, when it holds a cached page that is not currently shown. With
     * mode 0 or above each such page joins pages; with a negative mode pages stays sorted by
     * lastUsed, oldest first, and is cut to five. Example: held values 1, 3, 5, 7, 9 and a page
     * used at 4 insert at position 2 and drop the page used at 9.
     */
    private static void collectEntry(int mode, Vector pages, Vector entries, Object[] entry) {
        Page page;
        if ((page = (Page) entry[8]) != null && !entries.contains(entry) && page.owner.page != page) {
            entries.addElement(entry);
            if (!pages.contains(page)) {
                if (mode >= 0) {
                    pages.addElement(page);
                } else {
                    // keep the five least recently used pages
                    int position;
                    // Finds the first page used later than this one; a page with an equal value
                    // goes after the existing ones.
                    for (position = 0; position < pages.size() && ((Page) pages.elementAt(position)).lastUsed <= page.lastUsed; ++position) {
                    }

                    pages.insertElementAt(page, position);
                    if (pages.size() > 5) {
                        pages.removeElementAt(pages.size() - 1);
                    }
                }
            }
        }

    }

    /**
     * Drops cached pages from global history and from the first session's history only; the pages
     * themselves are not released here.
     */
    public static void clearCachedEntries() {
        int i;
        for (i = 0; i < Renderer.historyEntries.size(); ++i) {
            ((Object[]) Renderer.historyEntries.elementAt(i))[8] = null;
        }

        GameContext first;
        for (i = 0; i < (first = (GameContext) Renderer.sessions.firstElement()).history.size(); ++i) {
            ((Object[]) first.history.elementAt(i))[8] = null;
        }

    }

    /**
     * Only devices that need an explicit exit get command 14 on their screens.
     */
    private static void addCloseCommand(Screen screen) {
        if (screen != null && GameContext.addExitCommand) {
            screen.addCommand(commands[14]);
        }

    }

    /**
     * Lays out every session; needed after toolbar, font, compact-mode or size changes.
     */
    private static void refreshSessions() {
        for (int i = 0; i < Renderer.sessions.size(); ++i) {
            ((GameContext) Renderer.sessions.elementAt(i)).layout();
        }

    }

    /**
     * Fires the long press only when no newer press happened (the snapshot equals pressCount) and
     * the press is still held. pressedItem is then expected to be a session.
     */
    private synchronized void pulseDelayed(int snapshot) {
        if (snapshot == this.pressCount && this.pressedItem != null) {
            ((GameContext) this.pressedItem).longPress();
        }

    }

    /**
     * Maps canvas commands to URLs. Several pairs share a target (9 and 36, 10 and 41, 1 and 29,
     * 12 and 38), and unknown commands yield null. pointerPressed fires commands whose result
     * starts with menu: at press time instead of on release.
     */
    private static String commandUrl(Command command) {
        if (command == commands[0]) {
            return "menu:" + GameContext.internalUrl(66);
        } else if (command == commands[11]) {
            return "dialog:" + GameContext.internalUrl(32);
        } else if (command == commands[2]) {
            return "menu:" + GameContext.internalUrl(68);
        } else if (command == commands[4]) {
            return GameContext.internalUrl(81);
        } else if (command == commands[3]) {
            return GameContext.internalUrl(110);
        } else if (command != commands[9] && command != commands[36]) {
            if (command != commands[10] && command != commands[41]) {
                if (command != commands[1] && command != commands[29]) {
                    if (command == commands[7]) {
                        return GameContext.internalUrl(116);
                    } else if (command == commands[5]) {
                        return GameContext.internalUrl(121);
                    } else if (command == commands[6]) {
                        return GameContext.internalUrl(122);
                    } else if (command != commands[12] && command != commands[38]) {
                        if (command == commands[13]) {
                            return GameContext.homeUrl;
                        } else if (command == commands[20]) {
                            return GameContext.internalUrl(92);
                        } else if (command == commands[22]) {
                            return GameContext.internalUrl(96);
                        } else if (command == commands[8]) {
                            return GameContext.internalUrl(93);
                        } else if (command == commands[21]) {
                            return GameContext.internalUrl(94);
                        } else if (command == commands[17]) {
                            return GameContext.internalUrl(83);
                        } else if (command == commands[37]) {
                            return "openp:http://www.browser.example/help/faq/#signed";
                        } else if (command == commands[27]) {
                            return GameContext.internalUrl(59);
                        } else if (command == commands[24]) {
                            return GameContext.internalUrl(51);
                        } else if (command == commands[25]) {
                            return "menu:" + GameContext.internalUrl(128);
                        } else {
                            return command == commands[26] ? GameContext.internalUrl(132) : null;
                        }
                    } else {
                        return GameContext.internalUrl(117);
                    }
                } else {
                    return GameContext.internalUrl(115);
                }
            } else {
                return GameContext.internalUrl(114);
            }
        } else {
            return GameContext.internalUrl(113);
        }
    }

    /**
     * Switches rotation and decides where soft-key labels go. sizeChanged(-1, -1) never matches
     * the stored size, so the logical dimensions are recomputed at once. Then the kind-1 page is
     * reflowed when it is wrapped at another width, or a warning overlay opens for content wider
     * than the screen.
     */
    public final void applyOrientation(boolean rotated) {
        if (rotated != GameContext.rotated) {
            GameContext.rotated = rotated;
            try {
                Browser.canvas.sizeChanged(-1, -1);
                GameContext session;
                if ((session = Renderer.findSession(1)) != null && session.page != null) {
                    if (session.page.wrapped) {
                        if (session.page.layoutWidth != Renderer.screenWidth) {
                            session.needsReflow = true;
                            session.reflow();
                        }
                    } else if (session.page.layoutWidth > Renderer.screenWidth && GameContext.warnWideContent) {
                        this.openPage("overlay:" + GameContext.internalUrl(126));
                    }
                }
            } catch (Throwable e) {
                // On failure the title-bar flag is still set the same way as below before the
                // error propagates.
                GameContext.commandsInTitleBar = (rotated && !GameContext.hasPointer) ^ (GameContext.communicator && Renderer.canvasWidth > 300);
                throw e;
            }
        }

        // Labels move to the title bar when rotated without a pointer; communicator screens wider
        // than 300 pixels invert that choice.
        boolean inTitleBar = rotated && !GameContext.hasPointer;
        if (GameContext.communicator && Renderer.canvasWidth > 300) {
            GameContext.commandsInTitleBar = !inTitleBar;
            return;
        }

        GameContext.commandsInTitleBar = inTitleBar;
    }

    /**
     * An existing equal entry moves to the end instead of appearing twice. The oldest entry is
     * dropped only when more than 30 are stored, so the list holds at most 31. Text that is blank
     * after trimming is ignored; otherwise it is also opened as a page.
     */
    public final void addToRecentInput(String text) {
        String trimmed = text.trim();
        if (!trimmed.equals("") && trimmed.length() > 0) {
            if (Renderer.recentInputs.contains(trimmed)) {
                Renderer.recentInputs.removeElement(trimmed);
            }

            if (Renderer.recentInputs.size() > 30) {
                Renderer.recentInputs.removeElement(Renderer.recentInputs.firstElement());
            }

            Renderer.recentInputs.addElement(trimmed);
            this.openPage("" + trimmed);
        }
    }

    /**
     * Top of the session stack, or null before the first session exists.
     */
    public static GameContext currentSession() {
        if (Renderer.sessions.isEmpty()) {
            return null;
        } else {
            return (GameContext) Renderer.sessions.lastElement();
        }
    }

    /**
     * A kind-16 session closes its editor first. The last remaining session is never removed, only
     * repainted, and each removal also closes any open menu.
     */
    public final void closeSession(GameContext session) {
        if (session.isKind(16)) {
            session.editor.close();
        }

        if (Renderer.sessions.size() > 1) {
            session.closed = true;
            Renderer.sessions.removeElement(session);
            dismissMenu();
        }

        this.repaint();
    }

    /**
     * Loads internal page 70 as an overlay in the top session, passing the escaped title and
     * optional message as post data.
     */
    public static void showOverlay(String title, String message) {
        StringBuffer buffer;
        GameContext.appendEscaped((buffer = new StringBuffer()).append(""), title);
        if (message != null) {
            GameContext.appendEscaped(buffer.append(""), message);
        }

        currentSession().load("overlay:" + GameContext.internalUrl(70), null, buffer.toString());
    }

    /**
     * Uses text 37 as the title.
     */
    public static void showOverlayMessage(String message) {
        showOverlay(GameContext.getText(37), message);
    }

    /**
     * Second half of startup, on its own thread: sizes, clock, benchmarks, commands, toolbar,
     * stored lists and icons, with startupStage raised and the splash repainted between phases. It
     * ends by opening the launch URL or the start page, setting started and saving settings.
     */
    public final void run() {
        this.setCommandListener(this);
        GameContext.markActivity();
        Renderer.screenWidth = Renderer.canvasWidth = this.getWidth();
        Renderer.screenHeight = Renderer.canvasHeight = this.getHeight();
        // Rotation swaps the logical screen size against the canvas size.
        if (GameContext.rotated) {
            Renderer.screenWidth = Renderer.canvasHeight;
            Renderer.screenHeight = Renderer.canvasWidth;
        }

        this.applyOrientation(GameContext.rotated);
        if (GameContext.showClock) {
            if (this.clockTask == null) {
                this.clockTask = new Sound(2);
                // The first tick lands one second past the next full minute, then one follows
                // every 60 s. At 15 seconds past the minute the delay is (61 - 15) * 1000 = 46000
                // ms.
                int seconds = Calendar.getInstance().get(Calendar.SECOND);
                this.timer.scheduleAtFixedRate(this.clockTask, (61 - seconds) * 1000, 60000L);
                this.refreshClock();
            }
        } else if (this.clockTask != null) {
            this.clockTask.cancel();
            this.clockTask = null;
            this.repaintDirtyArea();
        }

        // Stage 1: the splash bar grows, and the repaint task follows 3000 ms later.
        ++this.startupStage;
        this.timer.schedule(new BrowserCanvasRepaintTask(), 3000);
        // measure image scaling speed
        if (GameContext.benchmarkScore < 0) {
            this.benchmarkImage = Image.createImage(80, 80);
            if (!GameContext.skipBenchmark) {
                // Scales the image at most ten times within one second, shrinking the target by 2
                // pixels per round; the number of rounds becomes benchmarkScore. A score below
                // benchmarkThreshold turns on slowGraphics and turns animations off. When skipped,
                // the score is fixed at 3.
                long deadline = UA.currentTimeMillis() + 1000;
                do {
                    this.benchmarkImage = GameContext.scaleImage(this.benchmarkImage, 0, 80 - (GameContext.benchmarkScore << 1), 1, true);
                    GameContext.benchmarkScore++;
                } while (UA.currentTimeMillis() < deadline && GameContext.benchmarkScore < 10);
            } else {
                GameContext.benchmarkScore = 3;
            }

            if (GameContext.benchmarkScore < GameContext.benchmarkThreshold) {
                GameContext.slowGraphics = true;
                GameContext.animations = false;
            }
        }

        // measure full screen blit speed
        if (GameContext.blitScore < 0) {
            // Counts full-screen drawImage calls in 500 ms. Fewer than 10, or fewer than 87 on
            // vendor code 0, turn animations off.
            this.benchmarkImage = Image.createImage(Renderer.canvasWidth, Renderer.canvasHeight);
            Graphics graphics = Image.createImage(Renderer.canvasWidth, Renderer.canvasHeight).getGraphics();
            long deadline = UA.currentTimeMillis() + 500;
            do {
                GameContext.blitScore++;
                graphics.drawImage(this.benchmarkImage, 0, 0, 20);
            } while (UA.currentTimeMillis() < deadline);

            int minimum = 10;
            if (GameContext.vendor == 0) {
                minimum = 87;
            }

            if (GameContext.blitScore < minimum) {
                GameContext.animations = false;
            }
        }

        // Paints the splash now, so the bar shows the raised stage.
        this.repaint();
        this.serviceRepaints();
        if (GameContext.blackBerry) {
            if (commands[10] != null) {
                this.removeCommand(commands[10]);
            }

            if (commands[7] != null) {
                this.removeCommand(commands[7]);
            }
        }

        // Command types start from the standard values and are remapped by device flags. Later
        // rules override earlier ones, and qwertyKeypad is applied last.
        int okType = Command.OK;
        int cancelType = Command.CANCEL;
        int backType = Command.BACK;
        int stopType = Command.STOP;
        int clearType = Command.ITEM;
        switch (GameContext.vendor) {
            case 2:
                cancelType = Command.ITEM;
                break;
            case 3:
                cancelType = Command.BACK;
                break;
            default:
                break;
        }

        if (GameContext.nativeCommands) {
            clearType = Command.SCREEN;
            backType = Command.SCREEN;
            stopType = Command.SCREEN;
            cancelType = Command.SCREEN;
            okType = Command.ITEM;
        }

        if (GameContext.blackBerry) {
            stopType = Command.CANCEL;
            backType = Command.CANCEL;
            cancelType = Command.CANCEL;
        }

        if (GameContext.cancelAsItem) {
            cancelType = Command.ITEM;
        }

        if (GameContext.qwertyKeypad) {
            okType = Command.CANCEL;
            cancelType = Command.ITEM;
        }

        // Labels come from the text table. Indices are fixed and referenced throughout, for
        // example 14 is the exit command that commandAction handles first.
        Renderer.commands[0] = new Command(GameContext.getText(28), Command.SCREEN, 1);
        Renderer.commands[1] = new Command(GameContext.getText(43), Command.SCREEN, 1);
        Renderer.commands[2] = new Command(GameContext.getText(70), Command.SCREEN, 1);
        Renderer.commands[10] = new Command(GameContext.getText(1), cancelType, 10);
        Renderer.commands[3] = new Command(GameContext.getText(3), stopType, 20);
        Renderer.commands[15] = new Command(GameContext.getText(6), Command.ITEM, 20);
        Renderer.commands[18] = new Command(GameContext.getText(106), Command.ITEM, 20);
        Renderer.commands[11] = new Command(GameContext.getText(19), clearType, 20);
        Renderer.commands[17] = new Command(GameContext.getText(5), Command.SCREEN, 20);
        Renderer.commands[12] = new Command(GameContext.getText(4), backType, 10);
        Renderer.commands[14] = new Command(GameContext.getText(10), Command.EXIT, 10);
        Renderer.commands[4] = new Command(GameContext.getText(4), backType, 10);
        Renderer.commands[5] = new Command(GameContext.getText(11), okType, 1);
        Renderer.commands[6] = new Command(GameContext.getText(12), cancelType, 10);
        Renderer.commands[8] = new Command(GameContext.getText(62), Command.SCREEN, 1);
        Renderer.commands[9] = new Command(GameContext.getText(0), okType, 1);
        Renderer.commands[7] = new Command(GameContext.getText(17), Command.SCREEN, 1);
        Renderer.commands[16] = new Command(GameContext.getText(66), Command.SCREEN, 10);
        Renderer.commands[13] = new Command(GameContext.getText(104), Command.SCREEN, 1);
        Renderer.commands[19] = new Command(GameContext.getText(108), Command.ITEM, 20);
        Renderer.commands[20] = new Command(GameContext.getText(21), Command.SCREEN, 1);
        Renderer.commands[21] = new Command(GameContext.getText(109), Command.SCREEN, 1);
        Renderer.commands[22] = new Command(GameContext.getText(135), Command.SCREEN, 1);
        Renderer.commands[37] = new Command(GameContext.getText(35), Command.SCREEN, 1);
        Renderer.commands[38] = new Command(GameContext.getText(3), backType, 1);
        Renderer.commands[27] = new Command(GameContext.getText(170), Command.SCREEN, 1);
        Renderer.commands[28] = new Command("", Command.SCREEN, 1);
        Renderer.commands[39] = new Command("", Command.SCREEN, 1);
        Renderer.commands[29] = new Command(GameContext.getText(15), okType, 1);
        Renderer.commands[24] = new Command(GameContext.getText(138), Command.SCREEN, 1);
        Renderer.commands[25] = new Command(GameContext.getText(28), Command.SCREEN, 1);
        Renderer.commands[26] = new Command(GameContext.getText(14), cancelType, 10);
        Renderer.commands[36] = new Command(GameContext.getText(156), okType, 1);
        // Slot 23 is created only once. drawToolbar compares against this exact object, so it must
        // not be replaced later.
        if (Renderer.commands[23] == null) {
            Renderer.commands[23] = new Command("", Command.BACK, 1);
        }

        // Both soft keys start on slot 23 until drawToolbar chooses real commands.
        Renderer.leftCommandIndex = 23;
        Renderer.rightCommandIndex = 23;
        // The input box, toolbar metrics and layout must exist before the first session is created
        // below.
        this.inputBox = Renderer.createInputBox();
        this.initToolbar();
        GameContext.initLayout();
        if (GameContext.hasPointer) {
            // Touch margin is 1/26 of the shorter canvas side, but at least 6: 240 by 320 gives
            // 240 / 26 = 9.
            GameContext.touchMargin = Math.max(6, Math.min(Renderer.canvasWidth, Renderer.canvasHeight) / 26);
        }

        // The first session, of kind 1, sits at the bottom of the stack and is never removed.
        Renderer.sessions.addElement(new GameContext(1, null));
        Renderer.historyEntries = GameContext.loadList(true, "", 0);
        if (Renderer.historyEntries == null) {
            Renderer.historyEntries = new Vector(30);
        }

        GameContext.bookmarks = GameContext.loadList(true, "", 0);
        GameContext.speedDials = GameContext.loadList(true, "", 0);
        GameContext.searchEngines = GameContext.loadList(true, "", 0);
        if (GameContext.bookmarks == null) {
            GameContext.bookmarks = new Vector();
        }

        boolean freshDials = false;
        if (GameContext.speedDials == null) {
            GameContext.speedDials = new Vector();
            freshDials = true;
        }

        // Speed dials are padded to nine entries with new blank entries.
        while (GameContext.speedDials.size() < 9) {
            Object[] entry;
            (entry = GameContext.newEntry())[5] = new Integer(83);
            entry[6] = new Integer(0);
            GameContext.speedDials.addElement(entry);
        }

        // Without stored engines the defaults are loaded. With resetSearchEngines only the first
        // stored engine is replaced by the first default, and the list is saved.
        if (GameContext.searchEngines == null) {
            GameContext.searchEngines = GameContext.loadList(false, null, 66);
        } else if (GameContext.resetSearchEngines) {
            Vector defaults;
            if ((defaults = GameContext.loadList(false, null, 66)).size() > 0) {
                GameContext.searchEngines.setElementAt(defaults.elementAt(0), 0);
            }

            GameContext.saveList(GameContext.searchEngines, false);
        }

        // import default bookmarks once, skipping duplicates
        if (!GameContext.bookmarksImported) {
            // Internal pages and URLs already bookmarked (compared after stripUrl) are skipped.
            // Speed-dial entries fill dial slots from 0 only when the dial list was just created;
            // other entries are appended as bookmarks.
            Vector defaults = GameContext.loadList(false, null, 65);
            int dialIndex = 0;
            for (int i = 0; i < defaults.size(); ++i) {
                Object[] entry;
                if (GameContext.internalPageId((String) (entry = (Object[]) defaults.elementAt(i))[0]) == -1) {
                    String stripped = GameContext.stripUrl((String) entry[0]);
                    boolean found = false;
                    for (int j = 0; j < GameContext.bookmarks.size(); ++j) {
                        if (GameContext.stripUrl((String) ((Object[]) GameContext.bookmarks.elementAt(j))[0]).equals(stripped)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        if (GameContext.isDialEntry(entry, 1)) {
                            if (freshDials) {
                                GameContext.speedDials.setElementAt(entry, dialIndex++);
                            }
                        } else {
                            GameContext.bookmarks.addElement(entry);
                        }
                    }
                }
            }

            GameContext.saveList(GameContext.bookmarks, true);
            GameContext.saveList(GameContext.speedDials, true);
        }

        // Set even when the import block did not run, so the import happens at most once.
        GameContext.bookmarksImported = true;
        // give bookmarks with equal ids new ones
        if (!GameContext.duplicatesFixed) {
            // Compares every pair by the id in slot 7. On a match both get new ids, the first only
            // once per outer pass because first is then nulled, and slot 5 becomes 65 unless it
            // holds 97 or 82. If nothing matched, duplicatesFixed stays false and the scan runs
            // again at the next start.
            boolean changed = false;

            for (int i = 0; i < GameContext.bookmarks.size() - 1; ++i) {
                Object[] first;
                byte[] id = (byte[]) (first = (Object[]) GameContext.bookmarks.elementAt(i))[7];

                for (int j = i + 1; j < GameContext.bookmarks.size(); ++j) {
                    Object[] second = (Object[]) GameContext.bookmarks.elementAt(j);
                    if (GameContext.sameBytes(id, (byte[]) second[7])) {
                        changed = true;
                        if (first != null) {
                            if (GameContext.intAt(first, 5) != 97 && GameContext.intAt(first, 5) != 82) {
                                first[5] = new Integer(65);
                            }

                            first[7] = GameContext.newId();
                            first = null;
                        }

                        if (GameContext.intAt(second, 5) != 97 && GameContext.intAt(second, 5) != 82) {
                            second[5] = new Integer(65);
                        }

                        second[7] = GameContext.newId();
                    }
                }
            }

            if (changed) {
                GameContext.duplicatesFixed = true;
                GameContext.saveList(GameContext.bookmarks, false);
                GameContext.saveSettings(false);
            }
        }

        GameContext.measureMemory();
        // Above 200000 free bytes the device counts as high memory. Below four bytes per canvas
        // pixel plus 50000 (240 * 320 * 4 + 50000 = 357200), sprites are avoided.
        if (GameContext.freeMemory > 200000L) {
            GameContext.highMemory = true;
        }

        if (GameContext.freeMemory < (this.getWidth() * this.getHeight() << 2) + 50000) {
            GameContext.avoidSprites = true;
        }

        // Stage 2 of the splash.
        ++this.startupStage;
        this.repaint();
        this.serviceRepaints();
        if (!GameContext.skipImageCheck) {
            Image image;
            // placeholderImages is set when image 6 loads with a width of 1 pixel.
            GameContext.placeholderImages = (image = GameContext.loadImage(6)) != null && image.getWidth() == 1;
        }

        this.loadIcons();
        // Stage 3, the last step of the splash bar before the first page opens.
        ++this.startupStage;
        this.repaint();
        this.serviceRepaints();
        // Before the first run completes, loadProgress is reset once to -1; progressReset keeps
        // the reset from happening again.
        if (!GameContext.firstRunDone && !GameContext.progressReset) {
            GameContext.progressReset = true;
            GameContext.loadProgress = -1;
        }

        if (hasPendingLaunchUrl()) {
            this.openPage(GameContext.launchUrl);
        } else {
            // A URL from an earlier invocation wins over the launch property; the value
            // DefaultStartPage counts as none.
            if (this.pendingUrl == null) {
                this.pendingUrl = UA.getProperty("com.nokia.mid.impl.isa.launch_URI");
            }

            if (this.pendingUrl != null && this.pendingUrl.equals("DefaultStartPage")) {
                this.pendingUrl = null;
            }

            this.openPage(GameContext.internalUrl(65));
        }

        // From here PAINT leaves the splash and key handling starts, once the first key has
        // cleared firstRun.
        this.started = true;
        this.repaint();
        this.serviceRepaints();
        GameContext.saveSettings(false);
    }

    /**
     * Decodes the progress icon from resource 8 into pixels, width and height, shrinking it to 12
     * pixels high for toolbars under 18 pixels. State and type icons are loaded once into static
     * Page arrays, so later calls keep them.
     */
    public final void loadIcons() {
        byte[] data = GameContext.loadResource(8);
        Object[] decoded = new Object[3];
        GameContext.decodeImage(data, 0, data.length, 256, decoded);
        if (Renderer.toolbarHeight < 18) {
            decoded[0] = GameContext.scaleRgb((int[]) decoded[0], ((Integer) decoded[1]).intValue(), ((Integer) decoded[2]).intValue(), 12, 1, true);
            // The new width follows from the pixel count divided by the 12 rows.
            decoded[1] = new Integer(((int[]) decoded[0]).length / 12);
            decoded[2] = new Integer(12);
        }

        this.progressIcon = Image.createRGBImage((int[]) decoded[0], (Integer) decoded[1], (Integer) decoded[2], true);
        // Centers the icon: toolbar 18 and icon 12 give (18 - 12 >> 1) - 1 = 2.
        this.toolbarOffset = (Renderer.toolbarHeight - this.progressIcon.getHeight() >> 1) - 1;
        this.progressBarImage = GameContext.tintIcon(decoded, this.toolbarColors, -this.toolbarOffset);
        if (Page.stateIcons == null) {
            Page.stateIcons = new Image[4];
            Image strip;
            if ((strip = GameContext.loadImage(2)) != null) {
                // The strip holds four 11 by 10 state icons stacked vertically, followed by small
                // 4-pixel pieces at rows 40 and 44 that are cut only with alpha support.
                Page.stateIcons[0] = GameContext.cropImage(strip, 0, 0, 11, 10, 0);
                Page.stateIcons[1] = GameContext.cropImage(strip, 0, 10, 11, 10, 0);
                Page.stateIcons[2] = GameContext.cropImage(strip, 0, 20, 11, 10, 0);
                Page.stateIcons[3] = GameContext.cropImage(strip, 0, 30, 11, 10, 0);
                if (GameContext.alphaSupported) {
                    Renderer.iconBack = GameContext.cropImage(strip, 0, 40, 4, 4, 0);
                    Renderer.iconCursorB = GameContext.cropImage(strip, 4, 40, 4, 4, 0);
                    Renderer.iconMenu = GameContext.cropImage(strip, 0, 44, 4, 4, 0);
                    Renderer.iconCursorA = GameContext.cropImage(strip, 4, 44, 1, 4, 0);
                    Renderer.iconSeparator = GameContext.cropImage(strip, 4, 44, 1, 4, Sprite.TRANS_ROT270);
                }
            }
        }

        if (Page.typeIcons == null) {
            Page.typeIcons = new Image[6];
            if (GameContext.altIconSet) {
                // The alternative set loads six icons, or five when icons are limited or an exit
                // command is needed; the default set always loads five.
                for (int i = 0; !GameContext.limitedIcons && !GameContext.addExitCommand ? i < 6 : i < 5; i++) {
                    Page.typeIcons[i] = GameContext.loadImage(70 + i);
                }
            } else {
                for (int i = 0; i < 5; ++i) {
                    Page.typeIcons[i] = GameContext.loadImage(76 + i);
                }
            }
        }

        if (Renderer.iconData == null) {
            Renderer.iconData = GameContext.loadResource(3);
        }

    }

    /**
     * Centers text vertically in the toolbar, using the font height plus the toolbar offset stored
     * at fontOffsets[font + 6]. Screen height 320, toolbar 18, font height 12 and offset 0 give
     * 320 - 9 - 1 - 6 = 304.
     */
    private static void drawSoftKeyLabel(Graphics graphics, int font, String text, int x, int anchor) {
        GameContext.drawText(graphics, font, text, x, Renderer.screenHeight - (Renderer.toolbarHeight >> 1) - 1 - (GameContext.fontHeight(font) + GameContext.fontOffsets[font + 6] >> 1), anchor);
    }

    /**
     * Measures glyph offsets of both toolbar fonts over all soft-key labels and texts 20 to 23,
     * keeps them relative to the base measure in slots 6 and 7, then derives toolbar and title bar
     * heights and samples palette, icons and row colors from the skin. It reads commands 0 to 14,
     * so run() calls it after creating them.
     */
    public final void initToolbar() {
        // Offsets are reset to -128 before each round of measureGlyphs calls.
        GameContext.baseFontOffsets[GameContext.fontIndex(0)] = -128;
        GameContext.fontOffsets[GameContext.fontIndex(0)] = -128;
        GameContext.baseFontOffsets[GameContext.fontIndex(1)] = -128;
        GameContext.fontOffsets[GameContext.fontIndex(1)] = -128;

        int i;
        for (i = 0; i <= 14; ++i) {
            GameContext.measureGlyphs(GameContext.fontIndex(0), Renderer.commands[i].getLabel());
            GameContext.measureGlyphs(GameContext.fontIndex(1), Renderer.commands[i].getLabel());
        }

        for (i = 20; i <= 23; ++i) {
            GameContext.measureGlyphs(GameContext.fontIndex(0), GameContext.getText(i));
            GameContext.measureGlyphs(GameContext.fontIndex(1), GameContext.getText(i));
        }

        // Slots 6 and 7 first take the label measure, before the base fonts are measured again
        // over an empty string.
        GameContext.fontOffsets[6] = GameContext.baseFontOffsets[GameContext.fontIndex(0)];
        GameContext.fontOffsets[7] = GameContext.baseFontOffsets[GameContext.fontIndex(1)];
        GameContext.baseFontOffsets[6] = GameContext.baseFontOffsets[GameContext.fontIndex(0)];
        GameContext.baseFontOffsets[7] = GameContext.baseFontOffsets[GameContext.fontIndex(1)];

        for (i = 0; i < 6; ++i) {
            GameContext.baseFontOffsets[i] = -128;
            GameContext.fontOffsets[i] = -128;
            GameContext.measureGlyphs(i, "");
        }

        // Slots 6 and 7 end up as the label measure minus the base measure of the same font.
        GameContext.fontOffsets[6] -= GameContext.baseFontOffsets[GameContext.fontIndex(0)];
        GameContext.fontOffsets[7] -= GameContext.baseFontOffsets[GameContext.fontIndex(1)];
        GameContext.baseFontOffsets[6] -= GameContext.baseFontOffsets[GameContext.fontIndex(0)];
        GameContext.baseFontOffsets[7] -= GameContext.baseFontOffsets[GameContext.fontIndex(1)];
        // Line heights 12 and 15 give 18. Pointer devices other than vendor code 6 add 4, or 10
        // with qwertyKeypad. The floor is 14 below 16 pixels and 18 otherwise, so 13 becomes 14,
        // 15 stays, and 16 becomes 18.
        Renderer.toolbarHeight = Math.max(GameContext.lineHeight(0), GameContext.lineHeight(1)) + 3;
        // Title bar height is the font 1 height, at least 10, plus 3.
        Renderer.titleBarHeight = Math.max(10, GameContext.fontHeight(1)) + 3;
        if (GameContext.hasPointer && GameContext.vendor != 6) {
            Renderer.toolbarHeight += (GameContext.qwertyKeypad ? 1 : 0) * 6 + 4;
        }

        Renderer.toolbarHeight = Math.max(Renderer.toolbarHeight, Renderer.toolbarHeight < 16 ? 14 : 18);
        Renderer.toolbarPalette = new int[42];
        this.toolbarColors = new int[Renderer.titleBarHeight];
        Image skin;
        // A skin PNG in the resource root is preferred over built-in image 67.
        if ((skin = GameContext.loadPng("/s.png")) == null) {
            skin = GameContext.loadImage(67);
        }

        if (skin != null) {
            // The palette is the 42 pixels of row 21 of the skin.
            skin.getRGB(Renderer.toolbarPalette, 0, 42, 0, 21, 42, 1);

            for (i = 0; i < 42; ++i) {
                Renderer.toolbarPalette[i] = Renderer.toolbarPalette[i] & ~0;
            }

            // Security icons are optional and are cut only when the skin is wide enough to hold
            // them.
            if (skin.getWidth() > 62) {
                this.securityIcon = GameContext.scaleImage(Image.createImage(skin, 62, 0, 20, 22, 0), 1, Renderer.titleBarHeight, 1, false);
            }

            if (skin.getWidth() > 82) {
                this.secureIcon = GameContext.scaleImage(Image.createImage(skin, 82, 0, 20, 22, 0), 1, Renderer.titleBarHeight, 1, false);
            }

            this.softKeyBackground = GameContext.scaleImage(Image.createImage(skin, 42, 0, 20, 20, 0), 0, Renderer.toolbarHeight - 1, 1, false);
            // The first 42 by 22 pixels are scaled to the title-bar height. The first column of
            // that scaled strip gives one color per row in toolbarColors, and the strip itself
            // becomes tabIcon.
            Image.createImage(skin = GameContext.scaleImage(Image.createImage(skin, 0, 0, 42, 22, 0), 1, Renderer.titleBarHeight, 1, false), 0, 0, 1,
                    Renderer.titleBarHeight, 0).getRGB(this.toolbarColors, 0, 1, 0, 0, 1, Renderer.titleBarHeight);
        }

        this.tabIcon = skin;
        GameContext.palette = Renderer.toolbarPalette;
        // Favicon size is capped at 16 pixels and leaves 4 pixels of title-bar margin.
        Renderer.toolbarIconSize = Math.min(16, Renderer.titleBarHeight - 4);
        // Cached layouts depend on these metrics, so caches are flushed and every session is laid
        // out again.
        GameContext.flushCache(null);
        refreshSessions();
    }

    /**
     * Together with orientedOffset, maps a canvas point to logical coordinates. When rotated,
     * logical x is canvas y and logical y is canvasWidth - x, so on a 240-wide canvas (200, 50)
     * becomes (50, 40).
     */
    private static int selectByOrientation(int x, int y) {
        if (GameContext.rotated) {
            return y;
        }

        return x;
    }

    private static int orientedOffset(int x, int y) {
        if (GameContext.rotated) {
            return Renderer.canvasWidth - x;
        }

        return y;
    }

    /**
     * Normalizes device key codes to the browser's codes: -6 and -7 for the left and right soft
     * keys, -5 for select, 1, 2, 5 and 6 for the Canvas game actions up, left, right and down, and
     * the clear code chosen below. Rules apply in order: inline-editor keys, the configured key
     * map, vendor code 3 codes, key names, known raw codes, digits, '#' and '*', then
     * getGameAction.
     */
    private int mapKeyCode(int keyCode) {
        boolean busy;
        if ((busy = isInlineEditing()) && GameContext.mapInputKey(keyCode, -1, false) != -1) {
            return keyCode;
        }

        // The clear code is normally the right soft key, or the left one when rotated. While
        // command 2 is on the left key or an inline editor is active, it becomes -8. softKey keeps
        // the value before that change.
        int clearKey = -7;
        if (GameContext.rotated) {
            clearKey = -6;
        }

        int softKey = clearKey;
        if (Renderer.leftCommandIndex == 2 || busy) {
            clearKey = -8;
        }

        String keyName = null;
        try {
            // getKeyName throws for codes that are not valid keys, which leaves the name null and
            // skips the name rules.
            keyName = this.getKeyName(keyCode);
        } catch (Throwable e) {
        }

        int mapped;
        // The key map translates by position: the code found at index i of keyMapFrom becomes the
        // character at index i of keyMapTo.
        if (GameContext.keyMapFrom != null && (mapped = GameContext.keyMapFrom.indexOf((char) keyCode)) >= 0) {
            return GameContext.keyMapTo.charAt(mapped);
        }

        if (GameContext.vendor == 3) {
            if (keyCode == -14) {
                return -6;
            }

            if (keyCode == -13) {
                return -7;
            }

            if (keyCode == -20 || keyCode == -22) {
                return 0;
            }

            // Key -11 acts as a soft key, except on internal page 60, where it passes through
            // unchanged.
            if (keyCode == -11) {
                if (currentPage() != null && currentPage().url.equals(GameContext.internalUrl(60))) {
                    return keyCode;
                }

                return softKey;
            }
        }

        if (keyName != null) {
            String name;
            if ((name = keyName.toLowerCase()).equals("sk2(left)")) {
                return -6;
            }

            if (name.equals("sk1(right)")) {
                return -7;
            }

            // With swapSoftKeys the two raw soft-key codes trade places.
            if (GameContext.swapSoftKeys && keyCode == -7) {
                return -6;
            }

            if (GameContext.swapSoftKeys && keyCode == -6) {
                return -7;
            }

            if (keyCode == 105) {
                return -6;
            }

            if (keyCode == -20 && name.equals("symbol")) {
                return -11;
            }

            // Generic soft-key names: a trailing 1 or a left prefix means the left key; a trailing
            // 2 or 4 or a right prefix means the right key.
            if (name.indexOf("soft") >= 0) {
                if (name.charAt(name.length() - 1) == '1' || name.startsWith("left")) {
                    return -6;
                }

                if (name.charAt(name.length() - 1) == '2' || name.charAt(name.length() - 1) == '4' || name.startsWith("right")) {
                    return -7;
                }
            }

            if (name.equals("clear") || name.equals("backspace") || name.equals("back")) {
                return clearKey;
            }

            if (name.equals("select") || name.equals("") || name.equals("send") || name.equals("fire") || name.equals("navi-center") || name.equals("start") || name.equals("enter")) {
                return -5;
            }

            if (name.equals("") || name.equals("navi-up") || name.equals("up arrow")) {
                return 1;
            }

            if (name.equals("down") || name.equals("navi-down") || name.equals("down arrow")) {
                return 6;
            }

            if (name.equals("left") || name.equals("navi-left") || name.equals("left arrow")) {
                return 2;
            }

            if (name.equals("right") || name.equals("navi-right") || name.equals("right arrow")) {
                return 5;
            }

            if (name.equals("sidedown") || name.equals("")) {
                return -10;
            }

            if (name.equals("sideup") || name.equals("")) {
                return -9;
            }

            if (GameContext.blackBerry) {
                // Inside this flag's branch, 0 or space maps to 56, the '8' key code, unless a
                // speed-dial pair is being typed.
                if (this.speedDialPrefix == 0 && (name.equals("0") || name.equals("space"))) {
                    return 56;
                }

                if (name.equals("trackball")) {
                    return -5;
                }

                if (name.equals("escape")) {
                    return keyCode;
                }

                if (name.equals("backspace")) {
                    return clearKey;
                }
            }

            if (name.equals("") || name.equals("")) {
                return -6;
            }

            if (name.equals("") || name.equals("")) {
                return -7;
            }
        }

        if (keyCode == -11 && GameContext.vendor == 0) {
            return 0;
        }

        if (keyCode == -22 && GameContext.vendor == 2) {
            return 0;
        }

        // Known raw codes by role, written as nested negations: the first list gives the left soft
        // key, the second the right, the third select and the fourth the clear code. Digits, '#'
        // and '*' pass through, and other codes use getGameAction.
        if (keyCode != -6 && keyCode != -21 && keyCode != 21 && keyCode != 65 && keyCode != 66 && keyCode != -202 && keyCode != 113 && keyCode != 57345) {
            if (keyCode != -7 && keyCode != -22 && keyCode != 22 && keyCode != 67 && keyCode != 68 && keyCode != 106 && keyCode != -203 && keyCode != 112 && keyCode != 57346) {
                if (keyCode != -5 && keyCode != -10 && keyCode != -20 && keyCode != 20 && keyCode != 23 && keyCode != -14 && keyCode != -26 && keyCode != -200 && keyCode != 13) {
                    if (keyCode != -8 && keyCode != -11 && keyCode != -16 && keyCode != -19 && keyCode != -204) {
                        switch (keyCode) {
                            case 35:
                            case 42:
                            case 48:
                            case 49:
                            case 50:
                            case 51:
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                                return keyCode;
                            default:
                                int gameAction;
                                try {
                                    gameAction = this.getGameAction(keyCode);
                                } catch (Throwable e) {
                                    return keyCode;
                                }

                                if (gameAction != 0) {
                                    // Game action 8 is Canvas.FIRE and becomes select; other
                                    // actions keep their Canvas values.
                                    return gameAction == 8 ? -5 : gameAction;
                                }

                                return keyCode;
                        }
                    }
                    return clearKey;
                }
                return -5;
            }
            return -7;
        }
        return -6;
    }

    /**
     * Decides which keys repeat while held and still work while locked. In an inline editor that
     * is every key except select, the left soft key, and the right soft key unless command 26 is
     * on it. Otherwise the key must be listed in gameKeyCodes.
     */
    private static boolean isGameKey(int keyCode) {
        if (isInlineEditing()) {
            return keyCode != -5 && keyCode != -6 && (keyCode != -7 || Renderer.rightCommandIndex == 26);
        } else {
            int[] keys = Renderer.gameKeyCodes;

            for (int i = 0; i < keys.length; ++i) {
                if (keys[i] == keyCode) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Stops loading, then opens an editor titled with its maximum size. The size starts at the
     * larger of 5524 and the text length, or at GameContext.maxTextLength when that is set; text
     * longer than the size is cut.
     */
    public static void showTextInput(String title, String text, int constraints, boolean withSubmit) {
        Page page;
        if ((page = currentPage()) != null) {
            page.stopLoading();
        }

        int maxSize = Math.max(5524, text.length());
        if (GameContext.maxTextLength > 0) {
            maxSize = GameContext.maxTextLength;
        }

        TB editor = null;
        // shrink the size until the device accepts it
        while (maxSize > 255) {
            if (text.length() > maxSize) {
                text = text.substring(0, maxSize);
            }

            try {
                editor = new TB("", text, maxSize, constraints);
            } catch (Throwable e) {
                maxSize -= maxSize / 10;
                continue;
            }
            break;
        }

        if (editor != null) {
            if (title == null) {
                title = GameContext.getText(40);
            }

            // The title shows the size the editor really accepted, in parentheses.
            editor.setTitle(title + " (" + editor.getMaxSize() + ")");
            editor.addCommand(commands[9]);
            editor.addCommand(commands[10]);
            if (withSubmit) {
                editor.addCommand(commands[19]);
            }

            addCloseCommand(editor);
            // On devices with ignoreFirstCommand, the first command after opening is swallowed by
            // commandAction.
            Browser.canvas.suppressCommand = GameContext.ignoreFirstCommand;
            editor.setCommandListener(Browser.canvas);
            Browser.display.setCurrent(editor);
        }

        // Records the first use once and saves settings.
        if (!GameContext.textInputUsed) {
            GameContext.textInputUsed = true;
            GameContext.saveSettings(false);
        }
    }

    /**
     * Tries a 400-character box with the given constraints, falling back to 200 characters without
     * constraints when the device rejects them.
     */
    private static TB createInputBox() {
        try {
            return new TB(GameContext.getText(39), "", 400, 524292);
        } catch (IllegalArgumentException e) {
            return new TB(GameContext.getText(39), "", 200, 0);
        }
    }

    /**
     * showPage(0) passes mode -1, releasing only the five least recently used pages. showPage(1)
     * passes mode 0, which only trims session caches at level 1 and flushes the global cache.
     */
    public final void showPage(int level) {
        trimHistory(level - 1, level);
    }

    /**
     * Rotates navigation for landscape: up becomes left, left becomes down, right becomes up and
     * down becomes right. The digits 2, 4, 6 and 8 rotate the same way unless a speed-dial pair is
     * being typed, and the soft keys swap except on communicator screens wider than 300 pixels.
     */
    private int translateKey(int keyCode) {
        if (isInlineEditing() && GameContext.mapInputKey(keyCode, -1, false) != -1) {
            return keyCode;
        } else {
            if (GameContext.rotated) {
                switch (keyCode) {
                    case 1:
                        return 2;
                    case 2:
                        return 6;
                    case 5:
                        return 1;
                    case 6:
                        return 5;
                    default:
                        if (this.speedDialPrefixTask == null) {
                            switch (keyCode) {
                                case 50:
                                    return 52;
                                case 52:
                                    return 56;
                                case 54:
                                    return 50;
                                case 56:
                                    return 54;
                                default:
                                    break;
                            }
                        }

                        if (GameContext.communicator && Renderer.canvasWidth > 300) {
                            break;
                        }

                        if (keyCode == -6) {
                            return -7;
                        }

                        if (keyCode == -7) {
                            return -6;
                        }
                        break;
                }
            }

            return keyCode;
        }
    }

    /**
     * Shifts the newest key into the window and compares it with cheatSequence from the front. A
     * full match toggles debug mode, deletes a record store and vibrates for 500 ms. The length
     * check keeps the comparison loop from indexing an empty array.
     */
    private void checkSecretSequence(int keyCode) {
        if (this.cheatBuffer.length == 0) {
            return;
        }

        for (int i = 1; i < this.cheatBuffer.length; ++i) {
            this.cheatBuffer[i - 1] = this.cheatBuffer[i];
        }

        this.cheatBuffer[this.cheatBuffer.length - 1] = keyCode;

        // The loop stops at the first mismatch; only reaching the last index counts as a match.
        for (int i = 0; this.cheatBuffer[i] == Renderer.cheatSequence[i]; ++i) {
            if (i == this.cheatBuffer.length - 1) {
                if (!GameContext.debugMode) {
                    GameContext.debugMode = true;
                } else {
                    GameContext.debugMode = false;
                }

                try {
                    RecordStore.deleteRecordStore("");
                } catch (Throwable e) {
                }

                Browser.display.vibrate(500);
                break;
            }
        }

    }

    /**
     * Central dispatcher for mapped keys. It does nothing until started; the first key afterwards
     * clears firstRun and is then handled as well. Order: speed-dial pairs, soft keys, context
     * dialogs on -8, center-key commands, and finally the top session.
     */
    private void handleKey(int keyCode, int repeat) {
        if (this.started && Renderer.firstRun) {
            Renderer.firstRun = false;
        }

        if (this.started && !Renderer.firstRun) {
            this.updateSoftKeys();
            this.usingPointer = false;
            if (Renderer.speedDialHintTask != null) {
                Renderer.speedDialHintTask.cancel();
                Renderer.speedDialHintTask = null;
            }

            // Vendor code 3 turns key -11 into the back command.
            if (GameContext.vendor == 3 && keyCode == -11) {
                this.commandAction(Renderer.commands[4], this);
                return;
            }

            // Every key clears the top session's pending action before anything else.
            GameContext session;
            (session = Renderer.currentSession()).pendingAction = -1;
            speedDial:
            {
                // Speed dial applies on a kind-1 session, and on a kind-8 session for every key
                // except the four arrow codes.
                if (!session.isKind(1)) {
                    if (!session.isKind(8)) {
                        break speedDial;
                    }

                    if (keyCode == 1 || keyCode == 6 || keyCode == 2 || keyCode == 5) {
                        break speedDial;
                    }
                }

                int prefix = this.speedDialPrefix;
                if (GameContext.qwertyKeypad && "".indexOf(keyCode) != -1) {
                    switch (keyCode) {
                        case 115:
                            keyCode = 42;
                            break;
                        case 121:
                        case 122:
                            keyCode = 35;
                            break;
                        default:
                            break;
                    }
                }

                // Second key of a pair: the URL looked up for prefix and key opens once the start
                // page has loaded, and the key is consumed either way.
                if (prefix != 0) {
                    if (GameContext.startPageLoaded && !Renderer.firstRun) {
                        String url = GameContext.lookupSpeedDial(prefix, keyCode, false);
                        this.dismissMenu();
                        this.openPage(url);
                    }

                    return;
                }

                // '#' or '*' starts a pair only on a plain page: no progress, kind-1 top session,
                // and neither internal page 73 nor a server: URL. The prefix is shown in the
                // toolbar and speedDialPrefixTask runs after 1500 ms.
                if (keyCode == 35 || keyCode == 42) {
                    if (GameContext.startPageLoaded && !Renderer.firstRun && !this.drawToolbar(null) && session.isKind(1) && GameContext.internalPageId(Renderer.currentUrl()) != 73 && !Renderer.currentUrl().startsWith("server:")) {
                        this.speedDialPrefix = keyCode;
                        this.repaintDirtyArea();
                        this.speedDialPrefixTask = new Sound(4);
                        this.timer.schedule(this.speedDialPrefixTask, 1500);
                    }

                    return;
                }
            }

            // With native commands the device handles soft keys itself. Slot 39 on a soft key
            // hands the press to the center command, or turns it into select when there is none.
            if (keyCode == -6) {
                if (GameContext.nativeCommands) {
                    return;
                }

                if (Renderer.leftCommandIndex == 39) {
                    if (Renderer.centerCommandIndex > -1) {
                        this.commandAction(Renderer.commands[Renderer.centerCommandIndex], this);
                    } else {
                        keyCode = -5;
                    }
                } else {
                    this.commandAction(Renderer.commands[Renderer.leftCommandIndex], this);
                }
            } else if (keyCode == -7) {
                // A right-key press within 500 ms of the previous one is ignored while command 14
                // is on that key.
                if (UA.currentTimeMillis() - this.lastPressTime < 500L && Renderer.rightCommandIndex == 14) {
                    return;
                }

                this.lastPressTime = UA.currentTimeMillis();
                if (GameContext.nativeCommands) {
                    return;
                }

                if (Renderer.rightCommandIndex == 39) {
                    if (Renderer.centerCommandIndex > -1) {
                        this.commandAction(Renderer.commands[Renderer.centerCommandIndex], this);
                    } else {
                        keyCode = -5;
                    }
                } else {
                    this.commandAction(Renderer.commands[Renderer.rightCommandIndex], this);
                }
            } else if (keyCode == -8 && session != null && session.page != null && session.selectedIndex() != -1) {
                int pageId = GameContext.internalPageId(session.page.url);
                int dialog = -1;
                switch (pageId) {
                    case 90:
                        dialog = 99;
                        break;
                    case 91:
                        dialog = 50;
                        break;
                    case 109:
                        if (session.selectedIndex() > 0) {
                            dialog = 43;
                            break;
                        }
                        dialog = -1;
                        break;
                    case 136:
                        dialog = 139;
                        break;
                    default:
                        break;
                }

                if (dialog != -1) {
                    this.openPage("dialog:" + GameContext.internalUrl(dialog));
                }
            } else if (keyCode == -5 && Renderer.centerCommandIndex > 0 && Renderer.centerCommandIndex != 23 && Renderer.centerCommandIndex != 29 && Renderer.centerCommandIndex != 31) {
                if (Renderer.centerCommandIndex == 28 && Renderer.leftCommandIndex > -1) {
                    this.commandAction(Renderer.commands[Renderer.leftCommandIndex], this);
                    return;
                }

                this.commandAction(Renderer.commands[Renderer.centerCommandIndex], this);
                return;
            }

            // Anything not consumed goes to the top session with the repeat count, which is 0 for
            // the first press.
            session.handleKey(keyCode, repeat);
            if (GameContext.timerRepaint) {
                Sound.requestFrame();
                return;
            }

            this.repaint();
        }
    }

    /**
     * Showing soft keys removes command 1 unless it is on the left key; hiding adds it under the
     * listed conditions. The flag is stored either way.
     */
    public final void setHideSoftKeys(boolean hidden) {
        if (!hidden && Renderer.leftCommandIndex != 1) {
            this.removeCommand(Renderer.commands[1]);
        } else if (Renderer.leftCommandIndex != 36 && Renderer.centerCommandIndex == 23 && (!Renderer.currentSession().isKind(8) || Renderer.leftCommandIndex != 7)) {
            this.addCommand(Renderer.commands[1]);
        }

        Renderer.hideSoftKeys = hidden;
    }

    /**
     * Cancels a half-typed speed dial and closes the top session if it is the menu (kind 8 showing
     * internal page 76). The return value tells commandAction that the command was consumed.
     */
    private boolean dismissMenu() {
        boolean closed = false;
        this.speedDialPrefix = 0;
        if (this.speedDialPrefixTask != null) {
            this.speedDialPrefixTask.cancel();
            this.speedDialPrefixTask = null;
        }

        GameContext session = Renderer.currentSession();
        Page page = Renderer.currentPage();
        if (session != null && page != null && session.isKind(8) && page.url.equals(GameContext.internalUrl(76))) {
            this.closeSession(session);
            closed = true;
        }

        this.repaintDirtyArea();
        return closed;
    }

    /**
     * Keeps a 40 ms repeat cadence. When a repeat is due, the next one is set 40 ms later and a
     * repaint is requested; PAINT then performs it, so repeats never outrun drawing. Once no key
     * is held and 20 s have passed since the last due time, the task cancels itself.
     */
    public final synchronized void keyRepeatTick() {
        long now = UA.currentTimeMillis();
        if (this.repeatCounter < 0 || now < this.nextRepeatTime) {
            if (now >= this.nextRepeatTime + 20000L) {
                this.keyRepeatTask.cancel();
                this.keyRepeatTask = null;
            }
        } else {
            this.nextRepeatTime = now + 40L;
            this.repeatDue = true;
            requestRepaint();
        }

    }

    /**
     * Platform repeat events are used only with nativeKeyRepeat and only for game keys; they are
     * ignored while locked or during a pointer press.
     */
    public final synchronized void keyRepeated(int keyCode) {
        if (!GameContext.locked) {
            if (this.pressedItem != null) {
                return;
            }

            if (GameContext.nativeKeyRepeat && isGameKey(this.translateKey(this.mapKeyCode(keyCode)))) {
                this.repeatDue = true;
                requestRepaint();
            }

        }
    }

    /**
     * Sends the final position through pointerDragged first, then ends a drag on a mode-2 session,
     * or runs a soft-key command when the release is over the same command that was pressed.
     * pressedItem is cleared whenever input is not locked.
     */
    public final synchronized void pointerReleased(int x, int y) {
        GameContext.markActivity();
        GameContext.recordInput(x);
        GameContext.recordInput(y);
        GameContext.setInputSource(1);
        if (!GameContext.locked) {
            int px = selectByOrientation(x, y);
            int py = orientedOffset(x, y);
            this.pointerDragged(x, y);
            Object item = this.pressedItem;
            boolean dragTarget = item instanceof GameContext && ((GameContext) item).mode == 2;

            if (dragTarget) {
                ((GameContext) this.pressedItem).pointerUp(px, py);
            } else if (this.itemAt(px, py) == this.pressedItem && this.pressedItem instanceof Command) {
                this.commandAction((Command) this.pressedItem, this);
                this.repaintDirtyArea();
            }

            this.pressedItem = null;
        }
    }

    /**
     * Resolves the press target and prepares a long press. A soft key whose URL starts with menu:
     * fires at once through pointerReleased and then hands the press to the top session. A mode-2
     * session closes the sessions above it; if none were closed, or it is of kind 2, a 1 s
     * long-press timer is armed and pointerDown is called, otherwise the press is dropped.
     */
    public final synchronized void pointerPressed(int x, int y) {
        this.cancelDeferredTask();
        this.clearRepeatCounter();
        this.usingPointer = true;
        // Advancing pressCount invalidates any long-press timer armed by an earlier press.
        ++this.pressCount;
        GameContext.markActivity();
        GameContext.recordInput(x);
        GameContext.recordInput(y);
        GameContext.setInputSource(1);
        if (!GameContext.locked) {
            int px = selectByOrientation(x, y);
            int py = orientedOffset(x, y);
            this.pressedItem = this.itemAt(px, py);
            if (this.pressedItem instanceof Command) {
                if (GameContext.startsWithIgnoreCase(commandUrl((Command) this.pressedItem), "menu:")) {
                    this.pointerReleased(x, y);
                    this.pressedItem = Renderer.currentSession();
                }

                this.repaintDirtyArea();
            } else {
                Object item = this.pressedItem;
                boolean dragTarget = item instanceof GameContext && ((GameContext) item).mode == 2;

                if (dragTarget) {
                    if (!this.closeSessionsAbove((GameContext) this.pressedItem) || ((GameContext) this.pressedItem).isKind(2)) {
                        // long press fires if no other press happened within a second
                        this.timer.schedule(new TimerTask() {
                            public int pressSnapshot;
                            private final Renderer owner;

                            {
                                owner = Renderer.this;
                                // The snapshot is taken when the task is built, right after this
                                // press was counted.
                                pressSnapshot = Renderer.pressCount(owner);
                            }

                            public final void run() {
                                Renderer.pulseDelayed(owner, pressSnapshot);
                            }
                        }, 1000);
                        ((GameContext) this.pressedItem).pointerDown(px, py);
                        return;
                    }

                    this.pressedItem = null;
                }

            }
        }
    }

    /**
     * Completes a key press; only a release matching lastKeyCode counts. Devices with keyOnRelease
     * handle non-game keys here instead of on press, and soft-key debouncing swallows the release
     * that follows a bounced press.
     */
    public final synchronized void KeyReleased(int keyCode) {
        GameContext.markActivity();
        GameContext.recordInput(keyCode);
        GameContext.setInputSource(8);
        if (!GameContext.locked || isGameKey(this.mapKeyCode(keyCode))) {
            if (this.pressedItem != null) {
                return;
            }

            // The stamp is reset on every release and recorded only for a left soft key whose
            // press was not itself a bounce.
            if (GameContext.softKeyDebounce) {
                Renderer.lastKeyReleaseTime = -1L;
                if (keyCode == -6) {
                    if (Renderer.softKeyBounced) {
                        Renderer.softKeyBounced = false;
                        return;
                    }

                    Renderer.lastKeyReleaseTime = UA.currentTimeMillis();
                }

                Renderer.softKeyBounced = false;
            }

            if (keyCode == this.lastKeyCode) {
                this.lastKeyCode = Integer.MAX_VALUE;
                this.clearRepeatCounter();
                int mapped = this.translateKey(this.mapKeyCode(keyCode));
                if (GameContext.keyOnRelease && !isGameKey(mapped)) {
                    this.checkSecretSequence(mapped);
                    this.handleKey(mapped, 0);
                    // Vendor code 3 turns keyOnRelease back off after key -11; KeyPressed turned
                    // it on for that key.
                    if (mapped == -11 && GameContext.vendor == 3) {
                        GameContext.keyOnRelease = false;
                    }
                }

            }
        }
    }

    /**
     * Records the key, maps it, and handles it now unless the device acts on release; game keys
     * are always handled on press. Game keys also start the repeat: heldKeyCode is kept,
     * repeatCounter set to 0, and the first repeat comes after GameContext.repeatDelay. Any
     * Throwable trims memory through recoverFromError(2).
     */
    public final synchronized void KeyPressed(int keyCode) {
        try {
            GameContext.markActivity();
            GameContext.recordInput(keyCode);
            if (GameContext.locked && !isGameKey(this.mapKeyCode(keyCode))) {
                return;
            }

            if (this.pressedItem != null) {
                return;
            }

            // A left soft press less than 100 ms after its release counts as a bounce and is
            // swallowed together with its release.
            if (GameContext.softKeyDebounce && keyCode == -6 && Renderer.lastKeyReleaseTime + 100L > UA.currentTimeMillis()) {
                Renderer.softKeyBounced = true;
                return;
            }

            if (GameContext.vendor == -1 && keyCode == this.lastKeyCode + 100) {
                this.getKeyName(keyCode);
            }

            if (GameContext.intentJte && keyCode == 59440) {
                return;
            }

            this.lastKeyCode = keyCode;
            // Vendor code 3 handles key -11 on release; KeyReleased switches this back off.
            if (keyCode == -11 && GameContext.vendor == 3) {
                GameContext.keyOnRelease = true;
            }

            // Translation runs after mapping, so rotation works on normalized codes.
            keyCode = this.translateKey(this.mapKeyCode(keyCode));
            this.clearRepeatCounter();
            this.cancelDeferredTask();
            if (!GameContext.keyOnRelease || isGameKey(keyCode)) {
                this.checkSecretSequence(keyCode);
                this.handleKey(keyCode, 0);
                if (isGameKey(keyCode)) {
                    this.heldKeyCode = keyCode;
                    this.repeatCounter = 0;
                    this.nextRepeatTime = UA.currentTimeMillis() + GameContext.repeatDelay;
                    // A 40 ms timer task is created only when the platform does not repeat keys
                    // itself and no task is running yet.
                    if (!GameContext.nativeKeyRepeat && this.keyRepeatTask == null) {
                        this.keyRepeatTask = new Sound(0);
                        this.timer.schedule(this.keyRepeatTask, 40, 40);
                    }
                }
            }
        } catch (Throwable e) {
            recoverFromError(2);
        }
    }

    /**
     * Returns the topmost session containing the point, otherwise the soft-key command under it.
     * The left zone reaches the label width plus 4 but at least a third of the width; the right
     * zone starts at the right label edge, further left when command 12 shows the icon, but at
     * most at two thirds. Width 240 and labels 30 wide give x up to 79 left, 80 to 160 center,
     * above 160 right.
     */
    private Object itemAt(int x, int y) {
        int index = Renderer.sessions.size();

        while (index-- > 0) {
            GameContext session;
            if ((session = (GameContext) Renderer.sessions.elementAt(index)).contains(x, y)) {
                return session;
            }
        }

        // Soft-key indices are refreshed before the hit test, so the zones match what is drawn.
        this.updateSoftKeys();
        if (this.isToolbarShown() && y > Renderer.screenHeight - Renderer.toolbarHeight) {
            int leftEdge = GameContext.textWidth(1, Renderer.commands[Renderer.leftCommandIndex].getLabel()) + 4;
            int rightEdge = Renderer.rightCommandIndex == 12
                    ? Renderer.screenWidth - GameContext.textWidth(1, Renderer.commands[Renderer.rightCommandIndex].getLabel()) - this.progressIcon.getWidth() - 6
                    : Renderer.screenWidth - GameContext.textWidth(1, Renderer.commands[Renderer.rightCommandIndex].getLabel()) - 4;
            if (leftEdge < Renderer.screenWidth / 3) {
                leftEdge = Renderer.screenWidth / 3;
            }

            if (rightEdge > Renderer.screenWidth / 3 << 1) {
                rightEdge = Renderer.screenWidth / 3 << 1;
            }

            if (x < leftEdge) {
                return Renderer.commands[Renderer.leftCommandIndex];
            }

            if (x >= leftEdge && x <= rightEdge) {
                return Renderer.commands[Renderer.centerCommandIndex];
            }

            if (x > rightEdge) {
                return Renderer.commands[Renderer.rightCommandIndex];
            }
        }

        return null;
    }

    /**
     * Closes sessions from the top until target is on top and returns whether any closed; during a
     * transfer (transferProgress 0 or more) nothing is closed. The loop ends only when target is
     * on top, so target must be in the stack.
     */
    public final boolean closeSessionsAbove(GameContext target) {
        if (GameContext.transferProgress >= 0) {
            return false;
        } else {
            GameContext top;
            boolean closed;
            for (closed = false; (top = (GameContext) Renderer.sessions.elementAt(Renderer.sessions.size() - 1)) != target; closed = true) {
                this.closeSession(top);
            }

            return closed;
        }
    }

    public final void openPage(String url) {
        this.openUrl(url, null, null);
    }

    /**
     * During a drag on a mode-2 session, the target switches to another mode-2 session of kind 2
     * under the pointer, and the move goes to the current target. Otherwise moving off the pressed
     * item cancels the press and its highlight.
     */
    public final synchronized void pointerDragged(int x, int y) {
        GameContext.markActivity();
        GameContext.recordInput(x);
        GameContext.recordInput(y);
        GameContext.setInputSource(1);
        if (!GameContext.locked) {
            int px = selectByOrientation(x, y);
            int py = orientedOffset(x, y);
            Object item = this.pressedItem;
            boolean dragTarget = item instanceof GameContext && ((GameContext) item).mode == 2;

            if (dragTarget) {
                Object hit = this.itemAt(px, py);
                boolean hitTarget = hit instanceof GameContext && ((GameContext) hit).mode == 2;

                if (hitTarget && ((GameContext) hit).isKind(2)) {
                    this.pressedItem = hit;
                }

                ((GameContext) this.pressedItem).pointerDrag(px, py);
                return;
            }

            if (this.itemAt(px, py) != this.pressedItem) {
                this.pressedItem = null;
                this.repaintDirtyArea();
            }

        }
    }

    /**
     * Passing hour -1 makes formatTime take the hour from the calendar.
     */
    public final void refreshClock() {
        this.clockText = formatTime(-1, true, null);
    }

    /**
     * Accepts only invocations with a URL that is not an internal page. Before startup the URL
     * waits in pendingUrl, afterwards it opens at once. Each request is finished, with one status
     * for accepted requests and another for all others.
     */
    public final void invocationRequestNotify(ContentHandlerServer server) {
        Invocation request;
        if ((request = server.getRequest(false)) != null) {
            String url;
            if ((url = request.getURL()) != null && GameContext.internalPageId(url) == -1) {
                if (this.started) {
                    this.openPage(url);
                } else {
                    this.pendingUrl = url;
                }

                server.finish(request, 8);
                return;
            }

            server.finish(request, 7);
        }
    }

    /**
     * recoverFromError(2) passes mode 2 and level 1: every cached page not on screen is released
     * with level 2 and dropped, session caches are trimmed at level 1, and the global cache is
     * flushed.
     */
    public static void recoverFromError(int level) {
        trimHistory(level, level - 1);
    }

    /**
     * Searches from the top, so the most recent session of that kind wins.
     */
    public static GameContext findSession(int kind) {
        for (int i = Renderer.sessions.size(); i-- > 0; ) {
            GameContext session;
            if ((session = (GameContext) Renderer.sessions.elementAt(i)).isKind(kind)) {
                return session;
            }
        }

        return null;
    }

    public static GameContext findSessionByUrl(String url) {
        for (int i = Renderer.sessions.size(); i-- > 0; ) {
            GameContext session;
            if ((session = (GameContext) Renderer.sessions.elementAt(i)).page != null && url.equals(session.page.url)) {
                return session;
            }
        }

        return null;
    }

    /**
     * Reflows the session showing internal page pageId and returns true. A session with an overlay
     * is skipped unless force is set.
     */
    public static boolean activateSession(int pageId, boolean force) {
        GameContext session;
        if ((session = findSessionByUrl(GameContext.internalUrl(pageId))) != null && (force || session.overlay == null)) {
            session.needsReflow = true;
            session.reflow();
            return true;
        } else {
            return false;
        }
    }

    /**
     * URL of the top page, or null when the top session has no page.
     */
    private static String currentUrl() {
        Page page;
        return (page = currentPage()) != null ? page.url : null;
    }

    /**
     * True after pointer input or while the top session has no page; PAINT then leaves out the
     * session overlay.
     */
    public final boolean isInputIdle() {
        return this.usingPointer || Renderer.currentSession().page == null;
    }

    /**
     * Outside compact mode the title bar is always shown; in compact mode only when soft-key
     * labels live in it and the toolbar is visible.
     */
    public final boolean isTitleBarShown() {
        return !GameContext.compactMode || GameContext.commandsInTitleBar && this.isToolbarShown();
    }

    /**
     * Repaints only the toolbar band after soft-key changes. On a 240 by 320 screen with an
     * 18-pixel toolbar that is (0, 302, 240, 18). Rotated, the band lies along the canvas's left
     * edge, so logical 320 by 240 repaints (0, 0, 18, 320). Before startup ends, or with
     * fullRepaint, the whole canvas is repainted.
     */
    public final void repaintDirtyArea() {
        if (GameContext.fullRepaint) {
            this.repaint();
        } else {
            int top = Renderer.screenHeight - Renderer.toolbarHeight;
            int width = Renderer.screenWidth;
            int height = Renderer.toolbarHeight;
            if (GameContext.timerRepaint) {
                Sound.requestFrame();
            } else if (this.started && !Renderer.firstRun) {
                int left = Math.max(0, 0);
                int clippedTop = Math.max(top, 0);
                if (GameContext.rotated) {
                    this.repaint(left, 0, top + height - clippedTop, width - left);
                } else {
                    this.repaint(left, clippedTop, width - left, top + height - clippedTop);
                }
            } else {
                this.repaint();
            }

        }
    }

    /**
     * The toolbar is hidden only when no progress is showing and either native commands are used,
     * or compact mode is on with no inline editor and neither soft command set on the top page.
     * drawToolbar(null) also refreshes the soft-key state as a side effect.
     */
    public final boolean isToolbarShown() {
        if ((GameContext.compactMode && !isInlineEditing() && (Renderer.sessions.size() <= 0 || Renderer.currentPage().leftCommand <= 0 && Renderer.currentPage().rightCommand <= 0) || GameContext.nativeCommands) && !this.drawToolbar(null)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Computes soft-key indices and progress, and with non-null graphics also draws the toolbar.
     * The progress source is the first that applies: lock progress out of 160, a transfer with a
     * percentage, a file download or config transfer, then the loading page of the kind-1 or
     * kind-4 session. Returns whether a progress bar applies; without one, the clock or a
     * speed-dial pair fills the center.
     */
    private boolean drawToolbar(Graphics graphics) {
        boolean showProgress = true;
        int total = 0;
        int done = 0;
        StringBuffer status = new StringBuffer();
        int progressStyle = 0;
        // Reset on every call so stale commands never survive; only the loading branch also resets
        // the center key.
        Renderer.leftCommandIndex = 23;
        Renderer.rightCommandIndex = 23;
        if (GameContext.locked) {
            total = 160;
            done = GameContext.lockProgress;
        } else if (GameContext.transferProgress >= 0) {
            total = GameContext.transferTotal;
            done = GameContext.transferProgress;
            progressStyle = 2;
        } else if (GameContext.fileApi && (Browser.canvas.config.current >= 0 || GameContext.downloadDone >= 0)) {
            // Whichever is further along, download or config transfer, is the one shown.
            boolean download = GameContext.downloadDone > Browser.canvas.config.current;
            total = download ? GameContext.downloadTotal : Browser.canvas.config.total;
            done = download ? GameContext.downloadDone : Browser.canvas.config.current;
            Renderer.rightCommandIndex = 3;
            status.append(download ? GameContext.getText(168) : GameContext.getText(169)).append(" ").append(done / 1000).append('/')
                    .append(total / 1000).append("");
        } else {
            if (findSession(1) == null) {
                return false;
            }

            Page page;
            if ((page = findSession(1).loadingPage()) == null && findSession(4) != null) {
                page = findSession(4).loadingPage();
            }

            // A modal dialog or a finished page means no progress, and the top session's progress
            // state is stopped.
            if (page != null && Page.modalDialog == null && !page.done) {
                Renderer.centerCommandIndex = 23;
                GameContext menu;
                // While the menu is open, its page decides both soft keys. An editable page gets
                // command 38 on the right; otherwise command 3 goes on the right, and command 27
                // goes in the center when the page has an alternate.
                if ((menu = findSession(8)) != null && menu.page != null) {
                    Renderer.leftCommandIndex = menu.page.leftCommand;
                    Renderer.rightCommandIndex = menu.page.rightCommand;
                } else if (page != null && page.isEditable()) {
                    Renderer.rightCommandIndex = 38;
                } else {
                    Renderer.rightCommandIndex = 3;
                    if (page.hasAlternate()) {
                        Renderer.centerCommandIndex = 27;
                    }
                }

                total = page.totalSize();
                done = page.progress();
                // Load states 1 and 2 show animated dots; states 3 and 4 show kilobytes loaded out
                // of the total.
                switch (page.loadState) {
                    case 1:
                        status.append(GameContext.getText(20));
                        progressStyle = 1;
                        break;
                    case 2:
                        status.append(GameContext.getText(22));
                        progressStyle = 1;
                        break;
                    case 3:
                    case 4:
                        status.append(GameContext.getText(23));
                        status.append(' ').append(page.bytesLoaded() / 1000).append('/').append(total / 1000).append("");
                        break;
                    default:
                        break;
                }
            } else {
                showProgress = false;
                currentSession().stopProgress();
            }
        }

        // native command mode: keep the device commands in sync with the soft keys
        if (GameContext.nativeCommands) {
            // Native commands are rebuilt only when an index changed: every command except 23 and
            // 28 is removed, and those now on a soft key are added back, except the center one. In
            // the flagged branch command 1 instead sets hideSoftKeys, and exit is always added
            // back.
            if (Renderer.leftCommandIndex != Renderer.shownLeftCommandIndex || Renderer.rightCommandIndex != Renderer.shownRightCommandIndex || Renderer.centerCommandIndex != Renderer.shownCenterCommandIndex) {
                if (!Renderer.firstRun) {
                    if (GameContext.nativeCommands) {
                        for (int i = 0; i < Renderer.commands.length; ++i) {
                            if (Renderer.commands[i] != null && i != 23 && i != 28) {
                                this.removeCommand(Renderer.commands[i]);
                                if (Renderer.leftCommandIndex == i || Renderer.rightCommandIndex == i || Renderer.centerCommandIndex == i) {
                                    if (GameContext.blackBerry) {
                                        if (i == 1) {
                                            Renderer.hideSoftKeys = true;
                                        } else {
                                            this.addCommand(Renderer.commands[i]);
                                        }
                                    } else if (i != Renderer.centerCommandIndex) {
                                        this.addCommand(Renderer.commands[i]);
                                    }
                                }
                            }
                        }

                        Renderer.shownLeftCommandIndex = Renderer.leftCommandIndex;
                        Renderer.shownRightCommandIndex = Renderer.rightCommandIndex;
                        Renderer.shownCenterCommandIndex = Renderer.centerCommandIndex;
                    }

                    if (GameContext.blackBerry) {
                        this.addCommand(Renderer.commands[14]);
                        this.setHideSoftKeys(Renderer.hideSoftKeys);
                    }
                }
            }

            if (!showProgress) {
                return false;
            }
        }

        // Null graphics means state only; nothing below runs.
        if (graphics == null) {
            return showProgress;
        }

        int leftWidth = 0;
        int rightWidth = 0;
        int top = Renderer.screenHeight - Renderer.toolbarHeight;
        int width = Renderer.screenWidth;
        int height = Renderer.toolbarHeight;
        if (!GameContext.nativeCommands) {
            // Draws a separator line, fills any height beyond the title-bar gradient with its
            // first color, then draws one gradient row per title-bar row.
            graphics.setColor(Renderer.toolbarPalette[26]);
            graphics.drawLine(0, top, width - 1, top);
            int gap;
            if ((gap = Math.max(0, height - Renderer.titleBarHeight)) > 0) {
                GameContext.fillRect(graphics, 0, top + 1, Renderer.screenWidth, gap, this.toolbarColors[0]);
            }

            gap++;
            for (int i = 0; i < Renderer.titleBarHeight; i++) {
                graphics.setColor(this.toolbarColors[i]);
                graphics.drawLine(0, top + i + gap, width - 1, top + i + gap);
            }

            String leftLabel = Renderer.commands[Renderer.leftCommandIndex].getLabel();
            if (Renderer.leftCommandIndex == 21 && isNonMyOperaPage()) {
                leftLabel = "";
            }

            String rightLabel = Renderer.commands[Renderer.rightCommandIndex].getLabel();
            String centerLabel = Renderer.commands[Renderer.centerCommandIndex].getLabel();
            if (GameContext.commandsInTitleBar) {
                leftLabel = "";
            }

            // Soft-key widths include 4 pixels of padding when a command is present. If either
            // side would reach half of what the center label leaves, both side labels are
            // truncated to fit.
            leftWidth = GameContext.textWidth(0, leftLabel) + (Renderer.leftCommandIndex != 23 && !GameContext.commandsInTitleBar ? 4 : 0);
            int rightTextWidth = GameContext.textWidth(0, rightLabel);
            int rightDelta = Renderer.rightCommandIndex - 23;
            // adds 4 pixels of padding unless the slot is empty
            rightWidth = rightTextWidth + ((rightDelta | -rightDelta) >>> 31 << 2);
            int centerTextWidth = GameContext.textWidth(1, centerLabel);
            // The padding term is 4 for any index other than 23 and 0 for 23: delta 3 gives (3 |
            // -3) >>> 31 = 1, shifted to 4, while delta 0 gives 0.
            int centerDelta = Renderer.centerCommandIndex - 23;
            int centerWidth = centerTextWidth + ((centerDelta | -centerDelta) >>> 31 << 2);
            if (leftWidth >= width - centerWidth >> 1 || rightWidth >= width - centerWidth >> 1) {
                leftLabel = GameContext.truncate(0, leftLabel, (width - centerWidth >> 1) - 1, ".");
                leftWidth = GameContext.textWidth(0, leftLabel);
                rightLabel = GameContext.truncate(0, rightLabel, (width - centerWidth >> 1) - 1, ".");
                rightWidth = GameContext.textWidth(0, rightLabel);
            }

            // The progress icon goes beside the right label for commands 12 and 38, and for
            // command 3 while an editable page loads. It is kept only when icon, label and one
            // pixel fit within half of the width the center leaves.
            int withIcon = Renderer.rightCommandIndex != 12 && Renderer.rightCommandIndex != 38 && (Renderer.rightCommandIndex != 3 || currentSession().loadingPage() == null || !currentSession().loadingPage().isEditable()) ? 0
                    : 1;
            if (this.progressIcon != null) {
                int previous = withIcon;
                if (this.progressIcon.getWidth() + 1 + rightWidth < (width - centerWidth >> 1) - 1) {
                    withIcon = previous & 1;
                } else {
                    withIcon = previous & 0;
                }
            }

            if (withIcon != 0) {
                rightWidth += this.progressIcon.getWidth();
            }

            graphics.setColor(Renderer.toolbarPalette[1]);
            // A pressed soft key is highlighted and its label drawn in the highlight color; slot
            // 23 never highlights.
            if (this.pressedItem == Renderer.commands[Renderer.leftCommandIndex] && Renderer.commands[Renderer.leftCommandIndex] != Renderer.commands[23]) {
                GameContext.drawHighlight(graphics, 0, top, leftWidth, Renderer.toolbarHeight - 1);
                graphics.setColor(Renderer.toolbarPalette[2]);
            }

            drawSoftKeyLabel(graphics, 0, leftLabel, 2, 20);
            graphics.setColor(Renderer.toolbarPalette[1]);
            if (this.pressedItem == Renderer.commands[Renderer.rightCommandIndex] && Renderer.commands[Renderer.rightCommandIndex] != Renderer.commands[23]) {
                GameContext.drawHighlight(graphics, width - rightWidth, top, rightWidth, Renderer.toolbarHeight - 1);
                graphics.setColor(Renderer.toolbarPalette[2]);
                if (withIcon != 0) {
                    // A pressed right key shows the plain icon; otherwise the tinted
                    // progressBarImage is drawn.
                    graphics.drawImage(this.progressIcon, width - rightWidth + 1, Renderer.screenHeight - this.progressIcon.getHeight() - this.toolbarOffset, 20);
                }
            } else if (withIcon != 0) {
                graphics.drawImage(this.progressBarImage, width - rightWidth + 1, Renderer.screenHeight - this.progressIcon.getHeight() - this.toolbarOffset, 20);
            }

            drawSoftKeyLabel(graphics, 0, rightLabel, width - 2, 24);
            if (this.pressedItem == Renderer.commands[Renderer.centerCommandIndex] && Renderer.commands[Renderer.centerCommandIndex] != Renderer.commands[23]) {
                GameContext.drawHighlight(graphics, (width >> 1) - (centerWidth >> 1), top, centerWidth, Renderer.toolbarHeight - 1);
                graphics.setColor(Renderer.toolbarPalette[2]);
            }

            if (!GameContext.commandsInTitleBar) {
                drawSoftKeyLabel(graphics, 1, centerLabel, width >> 1, 17);
            }
        }

        if (showProgress) {
            int barTop = Renderer.screenHeight - Renderer.toolbarHeight;
            // The bar fills the space between the soft-key labels. With an inner width of 100 and
            // 20000 of 50000 done, 100 * 20000 / 50000 = 40 pixels are filled; a zero total fills
            // nothing. Up to three shaded lines mark the fill edge when room remains.
            int barWidth = Renderer.screenWidth - rightWidth - leftWidth;
            int barHeight = Renderer.toolbarHeight;
            int barX = leftWidth;
            int value = GameContext.clamp(done, 0, total);
            graphics.setColor(Renderer.toolbarPalette[26]);
            graphics.drawRect(barX, barTop, barWidth - 1, barHeight);
            barX++;
            barTop++;
            barWidth -= 2;
            int filled = total != 0 ? barWidth * value / total : 0;
            GameContext.fillGradient(graphics, barX, barTop, filled, barHeight, Renderer.toolbarPalette[38], Renderer.toolbarPalette[39]);
            int rest = barWidth - filled;
            GameContext.fillGradient(graphics, barX + filled, barTop, rest, barHeight, Renderer.toolbarPalette[29], Renderer.toolbarPalette[30]);
            if (rest >= 1) {
                graphics.setColor(Renderer.toolbarPalette[21]);
                graphics.drawLine(barX + filled, barTop, barX + filled, barTop + barHeight - 2);
            }

            if (rest >= 2) {
                graphics.setColor(Renderer.toolbarPalette[22]);
                graphics.drawLine(barX + 1 + filled, barTop, barX + 1 + filled, barTop + barHeight - 2);
                graphics.drawLine(barX + 1 + filled, barTop, barX + barWidth - 1, barTop);
            }

            if (rest >= 3) {
                graphics.setColor(Renderer.toolbarPalette[23]);
                graphics.drawLine(barX + 2 + filled, barTop + 1, barX + 2 + filled, barTop + barHeight - 2);
                graphics.drawLine(barX + 2 + filled, barTop + 1, barX + barWidth - 1, barTop + 1);
            }

            graphics.setColor(Renderer.toolbarPalette[28]);
            if (progressStyle == 2) {
                // Transfers append a percentage; Math.max keeps a zero total from dividing by
                // zero.
                status.append(' ').append(value * 100 / Math.max(total, 1)).append('%');
            }

            int length = status.length();
            int textWidth = GameContext.textWidth(0, status.toString());
            // The dots change every 512 ms and cycle through 0 to 3. length and textWidth are
            // taken before they are added, so centering ignores the dots and the text does not
            // jump.
            if (progressStyle == 1) {
                // animated dots
                status.append("...".substring(0, (int) (UA.currentTimeMillis() - Renderer.progressStartTime >> 9) & 3));
            }

            String text = status.toString();
            // When the text is too wide for the bar, status keeps only its trailing part, the dots
            // for style 1 or an ellipsis otherwise, which is passed to truncate.
            if ((barWidth - textWidth >> 1) + GameContext.textWidth(0, text) > barWidth) {
                status.delete(0, length);
                if (progressStyle != 1) {
                    status.insert(0, "...");
                }

                text = GameContext.truncate(0, text, barWidth, status.toString());
                textWidth = GameContext.textWidth(0, text);
            }

            drawSoftKeyLabel(graphics, 0, text, barX + (barWidth >> 1) - (textWidth >> 1), 20);
        } else if (Renderer.centerCommandIndex == 23) {
            int titleWidth = GameContext.textWidth(0, this.clockText);
            if (leftWidth + (titleWidth >> 1) + 1 < width >> 1 && rightWidth + (titleWidth >> 1) + 1 < width >> 1) {
                int prefix = this.speedDialPrefix;
                char second = ' ';
                Page page;
                String url;
                // show the speed dial keys of the current page
                if (prefix == 0 && (page = currentSession().page) != null && page.isSpeedDialable() && (url = currentSession().page.dialUrl()) != null) {
                    char[] keys = new char[2];
                    if (GameContext.startsWithIgnoreCase(url, "speeddial:")) {
                        url = url.substring(12);
                    }

                    search:
                    for (int i = 0; i < 2; i++) {
                        char first = "#*".charAt(i);
                        for (int j = 0; j < "".length(); j++) {
                            char key = "".charAt(j);
                            String target;
                            if ((target = GameContext.lookupSpeedDial(first, key, false)) != null && (target.equals(url)
                                    || target.equals("" + url)
                                    || target.equals("nint:" + url)
                                    || target.startsWith("feed:start") && url.startsWith("feed:start"))) {
                                keys[0] = first;
                                keys[1] = key;
                                break search;
                            }
                        }
                    }

                    // With a kind-2 top session and no hint due, a found pair is announced by a
                    // one-shot task after 1500 ms; otherwise the found pair is drawn in place like
                    // a typed prefix.
                    if (currentSession().isKind(2) && !Renderer.speedDialHintDue) {
                        if (keys[0] != '\0' && Renderer.speedDialHintTask == null) {
                            Renderer.speedDialHintTask = new Sound(24);
                            this.timer.schedule(Renderer.speedDialHintTask, 1500);
                        }
                    } else {
                        prefix = keys[0];
                        second = keys[1];
                    }
                }

                // A typed or found pair draws its two keys on background tiles on either side of
                // the center; otherwise the clock text is drawn.
                if (prefix != 0) {
                    graphics.drawImage(this.softKeyBackground, (width >> 1) - 1, top + 1, 24);
                    graphics.drawImage(this.softKeyBackground, width >> 1, top + 1, 20);
                    graphics.setColor(Renderer.toolbarPalette[31]);
                    drawSoftKeyLabel(graphics, 1, String.valueOf((char) prefix), (width - this.softKeyBackground.getWidth() >> 1) - 1, 17);
                    drawSoftKeyLabel(graphics, 1, String.valueOf(second), width + this.softKeyBackground.getWidth() >> 1, 17);
                } else {
                    graphics.setColor(Renderer.toolbarPalette[1]);
                    drawSoftKeyLabel(graphics, 0, this.clockText, width >> 1, 17);
                }
            }
        }

        return showProgress;
    }

    /**
     * Compact mode changes the usable height, so every session is laid out again.
     */
    public final void toggleStatusBar() {
        GameContext.compactMode = !GameContext.compactMode;
        refreshSessions();
        this.repaint();
    }

    /**
     * Ignored until run() has stored a size, and when nothing changed; applyOrientation passes -1,
     * -1 to force this path. It recomputes logical and canvas sizes, drops the shadow strips so
     * PAINT recreates them, lays out every page again, and frees an offscreen image of the wrong
     * size.
     */
    public final synchronized void sizeChanged(int newWidth, int newHeight) {
        if (Renderer.canvasWidth != 0 && Renderer.canvasHeight != 0 && (newWidth != Renderer.canvasWidth || newHeight != Renderer.canvasHeight)) {
            int width = this.getWidth();
            int height = this.getHeight();
            if (GameContext.rotated) {
                Renderer.screenWidth = height;
                Renderer.screenHeight = width;
            } else {
                Renderer.screenHeight = height;
                Renderer.screenWidth = width;
            }

            Renderer.canvasWidth = width;
            Renderer.canvasHeight = height;
            this.topShadowImage = null;
            this.bottomShadowImage = null;
            this.applyOrientation(GameContext.rotated);

            for (int i = 0; i < Renderer.sessions.size(); ++i) {
                GameContext session;
                if ((session = (GameContext) Renderer.sessions.elementAt(i)).page != null) {
                    session.page.relayout();
                }
            }

            refreshSessions();
            if (Renderer.offscreenImage != null && (Renderer.offscreenImage.getWidth() != Renderer.screenWidth || Renderer.offscreenImage.getHeight() != Renderer.screenHeight)) {
                // The estimate is 2 bytes per pixel, 4 above 65536 colors, the same amount PAINT
                // added to imageMemory.
                int size = Renderer.offscreenImage.getWidth() * Renderer.offscreenImage.getHeight() << 1;
                if (Browser.display.numColors() > 65536) {
                    size <<= 1;
                }

                GameContext.imageMemory -= size;
                Renderer.offscreenSprite = null;
                Renderer.offscreenImage = null;
            }

            this.repaint();
        }
    }

    /**
     * Draws one frame. Until startup finishes it draws the splash with a progress bar. Afterwards
     * it performs a due key repeat, paints the visible sessions from bottom to top with toolbar
     * and title bar after the status session, and copies the offscreen buffer to the screen when
     * one is used. Any Throwable ends in recoverFromError(2).
     */
    public final synchronized void PAINT(Graphics graphics) {
        if (!this.started || Renderer.firstRun) {
            // splash screen with startup progress
            try {
                GameContext.fillRect(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                        graphics.getClipHeight(), 15);
                if (this.splashImage == null) {
                    this.splashImage = GameContext.loadImage(68);
                }

                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, this.getWidth() >> 1,
                            this.getHeight() >> 1, 3);
                }

                // Progress counts 256 units per startup stage out of 1280, plus 512 per startup
                // step while a launch URL loads; the full bar spans 80% of the width. Width 240 at
                // stage 2 gives 240 * 8 * 768 / 12800 = 115 of 192 pixels.
                int steps = 1280;
                int progress = 256 * (1 + this.startupStage);
                StringBuffer text;
                if (hasPendingLaunchUrl()) {
                    text = new StringBuffer(GameContext.getStatusText(113));
                    steps = 1280 + 512 * GameContext.startupSteps.length;
                    if (GameContext.startupDone) {
                        progress += 512 * GameContext.startupSteps.length;
                    } else {
                        progress += 512 * Math.max(0, GameContext.loadProgress);
                        // While loadProgress stays unchanged, the bar creeps forward by up to one
                        // more step over the 30 s since it last changed.
                        if (GameContext.loadProgress == Renderer.lastLoadProgress && GameContext.loadProgress != -1) {
                            progress += 512 * GameContext.clamp((int) (UA.currentTimeMillis() - Renderer.lastSampleTime), 0, 30000) / 30000;
                        } else {
                            Renderer.lastSampleTime = UA.currentTimeMillis();
                            Renderer.lastLoadProgress = GameContext.loadProgress;
                        }
                    }
                } else {
                    text = new StringBuffer(GameContext.getStatusText(134));
                }

                int barTop = this.getHeight() - GameContext.fonts[0].getHeight() - 15;
                graphics.setColor(11277844);
                graphics.fillRect(this.getWidth() / 10, barTop,
                        (this.getWidth() << 3) * progress / (10 * steps), 10);
                graphics.setColor(0);
                graphics.drawRect(this.getWidth() / 10, barTop, (this.getWidth() << 3) / 10, 10);
                graphics.setColor(0);
                graphics.setFont(GameContext.fonts[0]);
                graphics.drawString(text.toString(), this.getWidth() >> 1,
                        this.getHeight() - 2, 33);
                // Returns after the splash; an exception while drawing it falls through to
                // recoverFromError(2).
                return;
            } catch (Throwable e) {
            }
        } else {
            this.splashImage = null;
            if (GameContext.manualDoubleBuffer || GameContext.rotated) {
                if (Renderer.offscreenImage == null) {
                    // Estimated at 2 bytes per pixel, doubled above 65536 colors; the amount is
                    // added to imageMemory only once the buffer exists.
                    int size = Renderer.canvasWidth * Renderer.canvasHeight << 1;
                    try {
                        if (Browser.display.numColors() > 65536) {
                            size <<= 1;
                        }

                        if (GameContext.rotated) {
                            // Rotated frames use an image as tall as the canvas is wide and as
                            // wide as the logical screen, capped at the shorter side with
                            // clampRotatedWidth. A sprite turned a quarter turn copies it to the
                            // canvas.
                            Renderer.offscreenImage = Image.createImage(GameContext.clampRotatedWidth ? Math.min(Renderer.canvasHeight, Renderer.canvasWidth) : Renderer.canvasHeight, Renderer.canvasWidth);
                            Renderer.offscreenSprite = new Sprite(Renderer.offscreenImage);
                            Renderer.offscreenSprite.setTransform(Sprite.TRANS_ROT90);
                            Renderer.offscreenSprite.setPosition(0, 0);
                        } else {
                            Renderer.offscreenImage = Image.createImage(Renderer.canvasWidth, Renderer.canvasHeight);
                        }

                        Renderer.offscreenGraphics = Renderer.offscreenImage.getGraphics();
                        GameContext.imageMemory += size;
                    } catch (Throwable e) {
                        recoverFromError(2);
                        return;
                    }
                }

                try {
                    // From here drawing goes to the offscreen graphics, and mainGraphics keeps the
                    // real target for the final copy.
                    Renderer.mainGraphics = graphics;
                    (graphics = Renderer.offscreenGraphics).setClip(0, 0, Renderer.offscreenImage.getWidth(), Renderer.offscreenImage.getHeight());
                } catch (Throwable e) {
                    recoverFromError(2);
                    return;
                }
            }

            try {
                Renderer.animating = false;
                // A due repeat is performed inside the paint, so it advances at most once per
                // frame.
                if (this.repeatDue && this.repeatCounter >= 0) {
                    this.handleKey(this.heldKeyCode, ++this.repeatCounter);
                }

                this.repeatDue = false;
                Renderer.lastDrawTime = (int) UA.currentTimeMillis();

                int stripWidth;
                // rotated screens are painted in strips as wide as the offscreen image
                for (int offset = 0; offset < Renderer.screenWidth; offset += stripWidth) {
                    if (GameContext.rotated) {
                        // The first strip takes the remainder: logical width 320 with a 240-pixel
                        // image gives strips of 80 and then 240. Drawing is translated by -offset
                        // and clipped to the strip.
                        stripWidth = offset == 0 && Renderer.screenWidth % Renderer.offscreenImage.getWidth() != 0 ? Renderer.screenWidth % Renderer.offscreenImage.getWidth() : Renderer.offscreenImage.getWidth();
                        graphics.translate(-offset - graphics.getTranslateX(), -graphics.getTranslateY());
                        graphics.setClip(-graphics.getTranslateX(), 0, stripWidth, Renderer.offscreenImage.getHeight());
                    } else {
                        stripWidth = Renderer.screenWidth;
                    }

                    // A change of toolbar visibility changes the layout height, so sessions are
                    // laid out again before drawing.
                    if (this.toolbarShown != this.isToolbarShown()) {
                        this.toolbarShown = !this.toolbarShown;
                        refreshSessions();
                    }

                    int statusIndex = -1;
                    int firstVisible = 0;
                    GameContext topmost = null;
                    // Walks down from the top. Every session animates, and firstVisible moves down
                    // while the session below does not cover the last accepted one or that one is
                    // transparent. The topmost kind-21 session marks where toolbar and title bar
                    // are drawn.
                    for (int i = Renderer.sessions.size() - 1; i >= 0; i--) {
                        GameContext session = (GameContext) Renderer.sessions.elementAt(i);
                        if (statusIndex < 0 && session.isKind(21)) {
                            statusIndex = i;
                        }

                        session.animate(this.repeatCounter >= 0);
                        if (topmost == null || !session.covers(topmost) || topmost.isTransparent()) {
                            firstVisible = i;
                            topmost = session;
                        }
                    }

                    // Sessions are drawn upward from firstVisible, so higher sessions paint over
                    // lower ones.
                    for (; firstVisible < Renderer.sessions.size(); firstVisible++) {
                        GameContext session;
                        (session = (GameContext) Renderer.sessions.elementAt(firstVisible)).draw(graphics);
                        if (statusIndex == firstVisible) {
                            if (this.toolbarShown) {
                                // Toolbar and shadow are drawn only when the clip reaches their
                                // band.
                                if (graphics.getClipY() + graphics.getClipHeight() > Renderer.screenHeight - Renderer.toolbarHeight) {
                                    this.drawToolbar(graphics);
                                }

                                if (!session.isFullScreen() && graphics.getClipY() + graphics.getClipHeight() > Renderer.screenHeight - Renderer.toolbarHeight - 1
                                        && GameContext.alphaSupported) {
                                    if (this.topShadowImage == null) {
                                        this.createBlendImages();
                                    }

                                    graphics.drawImage(this.topShadowImage, 0, Renderer.screenHeight - Renderer.toolbarHeight - 1, 20);
                                }
                            }

                            if (this.isTitleBarShown()) {
                                // title bar
                                if (graphics.getClipY() < Renderer.titleBarHeight) {
                                    Image favicon = null;
                                    String title = null;
                                    int inset = 0;
                                    int textX = 2;
                                    int security = 0;
                                    // The title, favicon and security level come from the topmost
                                    // kind-5 session.
                                    Page page = findSession(5).page;
                                    int right = Renderer.screenWidth;
                                    for (int i = 0; i < Renderer.titleBarHeight; i++) {
                                        graphics.setColor(this.toolbarColors[i]);
                                        graphics.drawLine(0, i, right, i);
                                    }

                                    // In title-bar mode, the left soft-key label is drawn at the
                                    // right end and narrows the space left for the title.
                                    if (GameContext.commandsInTitleBar && !GameContext.nativeCommands) {
                                        String label = Renderer.commands[Renderer.leftCommandIndex].getLabel();
                                        if (Renderer.leftCommandIndex == 21 && isNonMyOperaPage()) {
                                            label = "";
                                        }

                                        graphics.setColor(Renderer.toolbarPalette[1]);
                                        GameContext.drawText(graphics, 1, label, right - 2, 1, 24);
                                        right -= GameContext.textWidth(1, label) + 4;
                                    }

                                    if (page != null) {
                                        title = page.title;
                                        favicon = page.favicon();
                                        security = page.securityLevel;
                                        if (favicon != null) {
                                            textX = 2 + (4 + Renderer.toolbarIconSize);
                                        }
                                    }

                                    // On vendor code 0, unrotated screens of these heights reserve
                                    // a fixed left inset in the title bar.
                                    if (!GameContext.rotated && GameContext.vendor == 0) {
                                        switch (this.getHeight()) {
                                            case 160:
                                                inset = 13;
                                                break;
                                            case 208:
                                                inset = 17;
                                                break;
                                            case 320:
                                                inset = 22;
                                                break;
                                            case 416:
                                                inset = 28;
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    int textStart = textX + inset;
                                    if (this.tabIcon != null) {
                                        GameContext.fillTitleBackground(graphics, graphics.getClipX(), graphics.getClipY(),
                                                graphics.getClipWidth(), Renderer.titleBarHeight);
                                        graphics.drawImage(this.tabIcon, right, 0, 24);
                                        right -= this.tabIcon.getWidth();
                                        // A security level above 1 draws the security icon; below
                                        // 3, a slash is drawn across it.
                                        if (security > 1) {
                                            graphics.drawImage(this.securityIcon, right, Renderer.titleBarHeight - this.securityIcon.getHeight() >> 1, 24);
                                            if (security < 3) {
                                                graphics.setColor(0);
                                                graphics.drawLine(right - 1, 0, right - this.securityIcon.getWidth(),
                                                        this.securityIcon.getHeight() - 2);
                                                graphics.drawLine(right + 1, 0, right - this.securityIcon.getWidth() + 2,
                                                        this.securityIcon.getHeight() - 2);
                                                graphics.setColor(16776960);
                                                graphics.drawLine(right, 0, right - this.securityIcon.getWidth() + 1,
                                                        this.securityIcon.getHeight() - 2);
                                            }

                                            right -= this.securityIcon.getWidth();
                                        }

                                        GameContext.resetClip(graphics);
                                    }

                                    // The second skin icon is shown while the keyboard is shown or
                                    // scrolling is locked.
                                    if (Renderer.keyboardShown || Renderer.scrollLocked) {
                                        graphics.drawImage(this.secureIcon, right, Renderer.titleBarHeight - this.secureIcon.getHeight() >> 1, 24);
                                        right -= this.secureIcon.getWidth();
                                    }

                                    if (title != null) {
                                        String shown = GameContext.truncate(1, title, right - textStart, null);
                                        graphics.setColor(Renderer.toolbarPalette[0]);
                                        GameContext.drawText(graphics, 1, shown, textStart, 1, 20);
                                        int space;
                                        // On internal pages titled with the product name, the part
                                        // before the first space is drawn again in another palette
                                        // color.
                                        if (GameContext.internalPageId(page.url) != -1 && shown.equals(GameContext.productName)
                                                && (space = shown.indexOf(32)) != -1) {
                                            graphics.setColor(Renderer.toolbarPalette[37]);
                                            GameContext.drawText(graphics, 1, shown.substring(0, space), textStart, 1, 20);
                                        }
                                    }

                                    if (favicon != null) {
                                        graphics.drawImage(favicon, inset + 2, Renderer.titleBarHeight - Renderer.toolbarIconSize - 1 >> 1, 20);
                                    }
                                }

                                // The shadow below the title bar is drawn only when the clip
                                // reaches it and alpha is supported; the strips are recreated when
                                // sizeChanged dropped them.
                                if (graphics.getClipY() < Renderer.titleBarHeight + 4 && GameContext.alphaSupported) {
                                    if (this.bottomShadowImage == null) {
                                        this.createBlendImages();
                                    }

                                    graphics.drawImage(this.bottomShadowImage, 0, Renderer.titleBarHeight, 20);
                                }
                            }
                        }
                    }

                    if (!this.isInputIdle()) {
                        currentSession().drawOverlay(graphics);
                    }

                    // Copies the finished buffer: through the sprite at the strip offset when
                    // rotated, otherwise drawn at the origin.
                    if (GameContext.manualDoubleBuffer || GameContext.rotated) {
                        if (GameContext.rotated) {
                            Renderer.mainGraphics.setClip(0, 0, Renderer.canvasWidth, Renderer.canvasHeight);
                            Renderer.offscreenSprite.setPosition(0, offset);
                            Renderer.offscreenSprite.paint(Renderer.mainGraphics);
                        } else {
                            Renderer.mainGraphics.drawImage(Renderer.offscreenImage, 0, 0, 20);
                        }
                    }
                }

                // If anything animated, another frame follows at once. Otherwise a pending repaint
                // request is cleared, Sound.busy reset, and Sound told about the current page.
                if (Renderer.animating) {
                    if (GameContext.timerRepaint) {
                        Sound.requestFrame();
                        return;
                    }

                    this.repaint();
                    return;
                }

                if (Renderer.repaintRequested) {
                    Renderer.repaintRequested = false;
                    Sound.busy = false;
                    Sound.pageChanged(Renderer.currentPage());
                    return;
                }

                return;
            } catch (Throwable e) {
            }
        }

        recoverFromError(2);
    }

    /**
     * Starts a 500 ms repeating task once and records its start for the dot animation; calls while
     * it runs do nothing.
     */
    public final void startProgressTimer() {
        if (this.progressTask == null) {
            Renderer.progressStartTime = UA.currentTimeMillis();
            this.progressTask = new Sound(1);
            this.timer.schedule(this.progressTask, 0L, 500);
        }
    }

    /**
     * Any held-key repeat stops when the canvas is shown again, and hideNotify does the same when
     * it is hidden.
     */
    public final synchronized void showNotify() {
        this.clearRepeatCounter();
        this.repaint();
    }

    /**
     * Static defaults. commands gets 43 slots, and gameKeyCodes and cheatSequence are set here, so
     * all of them exist before any Renderer is built.
     */
    public static void cinitclone() {
        emptyString = "";
        blankString = "";
        zeroString = "0";
        fontStyleCache = 1;
        minFontSize = 3;
        pendingTasks = new Vector();
        commands = new Command[43];
        gameKeyCodes = new int[]{};
        cheatSequence = new int[]{};
        lastKeyReleaseTime = -1L;
        sessions = new Vector();
        firstRun = true;
        lastLoadProgress = -1;
        recentInputs = new Vector();
    }

    public final synchronized void hideNotify() {
        this.clearRepeatCounter();
    }

    /**
     * Only the first request triggers a repaint until PAINT clears the flag, and vendor code 6
     * services it at once. animating is set every time, so PAINT keeps producing frames.
     */
    public static void requestRepaint() {
        if (!repaintRequested) {
            repaintRequested = true;
            Browser.canvas.repaint();
            if (GameContext.vendor == 6) {
                Browser.canvas.serviceRepaints();
            }
        }

        animating = true;
    }

    /**
     * Eases from start toward target over 160 ms of draw time, using the factor e * (160 * (160 +
     * e) - e * e) / 4096000 for elapsed time e. For e = 80 that is 80 * 32000 / 4096000 = 0.625,
     * and for e = 160 it is 1. Without animations, at the target, or after 160 ms it returns
     * target; otherwise it requests another frame.
     */
    public static int easeOffset(int current, int target, int start, int startTime) {
        if (!GameContext.animations) {
            return target;
        } else {
            int elapsed = Math.max(0, Renderer.lastDrawTime - startTime);
            if (current == target || elapsed >= 160) {
                return target;
            } else {
                repaintRequested = true;
                animating = true;
                // The products are computed in long because distance times elapsed time times the
                // bracket can exceed the int range.
                return start + (int) ((long) (target - start) * (long) elapsed * (long) (160 * (160 + elapsed) - elapsed * elapsed) / 4096000L);
            }
        }
    }

    /**
     * For http URLs the query is URL-encoded before buildUrl inserts it.
     */
    public final void openSearch(String url, String query) {
        if (url.startsWith("http://")) {
            query = GameContext.urlEncode(query, true);
        }

        this.openPage("" + GameContext.buildUrl(url, "", query));
    }

    /**
     * Formats the hour and minute of the given calendar, or of GameContext.currentTime when it is
     * null; an hour outside 0 to 23 is taken from that calendar. The 24-hour form pads both parts
     * to two digits, so 9:05 becomes 09:05. The 12-hour form shows 0 and 12 as 12 and 13 as 1,
     * padding only the minutes.
     */
    public static String formatTime(int hour, boolean local, Calendar calendar) {
        Calendar time = calendar != null ? calendar : GameContext.currentTime(false, local);
        if (hour < 0 || hour > 23) {
            hour = time.get(Calendar.HOUR_OF_DAY);
        }

        int minute = time.get(Calendar.MINUTE);
        if (GameContext.clock24h) {
            return "" + (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
        }

        boolean morning = true;
        if (hour >= 12) {
            morning = false;
            hour -= 12;
        }

        return "" + (hour == 0 ? 12 : hour) + ":" + (minute < 10 ? "0" : "") + minute + (morning ? "" : "");
    }

    /**
     * Lets the anonymous timer task read the private counter.
     */
    public static int pressCount(Renderer renderer) {
        return renderer.pressCount;
    }
}
