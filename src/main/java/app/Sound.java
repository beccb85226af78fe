package app;

import app.browser.Browser;
import app.browser.Static;

import java.util.TimerTask;

/**
 * The canvas's timed and background jobs; the number it is made with picks the job: 0 key repeat,
 * 1 load progress, 2 the clock, 3 a timed repaint, 4 the end of a speed-dial prefix, 6 opening
 * url in the current session, 24 the end of the speed-dial hint.
 */
public final class Sound extends TimerTask {

  /** A timed repaint is waiting. */
  public static boolean busy;

  static {
    Static.regClass(12);
    cinitclone();
  }

  public static void cinitclone() {
  }

  private final int job;
  public String url;

  public Sound(int job) {
    this.job = job;
  }

  public static void requestFrame() {
    if (!busy) {
      busy = true;
      Browser.canvas.timer.schedule(new Sound(3), 20);
    }
  }

  public static void pageChanged(Page page) {
    if (page != null) {
      page.lastUsed = System.currentTimeMillis();
    }
  }

  public final void run() {
    Renderer canvas = Browser.canvas;
    switch (job) {
      case 0:
        canvas.keyRepeatTick();
        break;
      case 1:
        GameContext session = Renderer.currentSession();
        if (session == null || session.loadingPage() == null) {
          canvas.stopProgressTimer();
        }
        canvas.repaintDirtyArea();
        break;
      case 2:
        canvas.refreshClock();
        canvas.repaintDirtyArea();
        break;
      case 3:
        busy = false;
        canvas.repaint();
        break;
      case 4:
        canvas.speedDialPrefix = 0;
        canvas.speedDialPrefixTask = null;
        canvas.repaintDirtyArea();
        break;
      case 6:
        Renderer.currentSession().load(url, null, null);
        break;
      case 24:
        Renderer.speedDialHintDue = true;
        Renderer.speedDialHintTask = null;
        canvas.repaintDirtyArea();
        break;
      default:
        break;
    }
  }
}
