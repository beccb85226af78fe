package app.browser;

import app.GameContext;
import app.Renderer;
import app.mobile.microedition.lcdui.MB;

import java.io.IOException;

import javax.microedition.lcdui.Display;

/**
 * Main MIDlet Class for the Browser
 *
 */
public class Browser extends MB {

  public static Display display;
  public static Renderer canvas;
  public static boolean started;
  public static boolean destroyed;
  public static Browser instance;
  private boolean paused;

  static
  {
    // Adds 9 to the shared list that every Static instance is built on, during class
    // initialisation.
    Static.regClass(9);
    cinitclone();
  }

  /**
   * Destroys the Browser and notifies that it has been destroyed.
   */
  public static void Exit()
  {
    // destroyApp runs before notifyDestroyed so the session and history are saved before the
    // platform drops the MIDlet.
    instance.destroyApp(false);
    instance.notifyDestroyed();
    // The registered classes' statics start afresh, so a later start in this VM begins anew.
    new Static().reset();
  }

  /**
   * Called when MIDlet is started. Checks whether the MIDlet has been already
   * started and initialize/starts or resumes the MIDlet.
   */
  @Override
  public void startApp()
  {
    // Exit relies on this; it fails with a null instance if called before the first startApp.
    instance = this;
    display = Display.getDisplay(this);

    //If Browser paused, just resume.
    if (paused) {
      paused = false;
    //If Browser not started yet, initialize & start.
    } else if (!started) {
      started = true;
      new Renderer();
    }
  }

  /**
   * Called when MIDlet has been paused.
   */
  @Override
  public void pauseApp()
  {
    paused = true;
  }

  /**
   * Called to signal the MIDlet to terminate.
   */
  @Override
  public void destroyApp(boolean unconditional)
  {
    destroyed = true;

    if (canvas != null)
    {
      if ( GameContext.debugMode ) {
        // In debug mode, the active tab is set to -1 before saveSession runs.
        GameContext.activeTabIndex = - 1;
      }

      GameContext.saveSession(true);
      GameContext.saveListAs("h1", Renderer.historyEntries);

      if ( !GameContext.closedFlag ) {
        canvas.timer.cancel();
      }

      if ( GameContext.output != null ) {
        try {
          // A failed close is ignored so started is still reset below.
          GameContext.output.close();
        } catch (IOException e) {
        }
      }

    }

    started = false;
  }

  public static void cinitclone()
  {
  }

}
