package lib;

import javax.microedition.lcdui.Graphics;

/**
 * The program's canvas base: routes the platform's paint and key callbacks to PAINT, leyPressed
 * and leyReleased.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

  protected GameCanvas(boolean suppressKeyEvents) {
    super(suppressKeyEvents);
  }

  public void paint(Graphics g) {
    PAINT(g);
  }

  protected void keyPressed(int keyCode) {
    leyPressed(keyCode);
  }

  protected void keyReleased(int keyCode) {
    leyReleased(keyCode);
  }

  public void PAINT(Graphics g) {
  }

  public void leyPressed(int keyCode) {
  }

  protected void leyReleased(int keyCode) {
  }
}
