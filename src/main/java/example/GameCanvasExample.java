/*
 * A MIDlet that puts one Board on the display in startApp and then draws it once. No key or timer
 * code redraws the board, so the picture stays as drawn until startApp runs again.
 */
package example;

import app.mobile.microedition.lcdui.game.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the program's GameCanvas at work: the picture is drawn through its getGraphics() and put on
 * the screen with flushGraphics().
 */
public class GameCanvasExample extends MIDlet {

  public final Board board = new Board();

  protected void startApp() {
    Display.getDisplay(this).setCurrent(board);
    board.draw();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  public static final class Board extends GameCanvas {

    Board() {
      super(false);
    }

    void draw() {
      Graphics g = getGraphics();
      int w = getWidth();
      int h = getHeight();
      g.setColor(0x000080);
      g.fillRect(0, 0, w, h);
      g.setColor(0xFFCC00);
      // The bounding box is w/2 by w/2, so the result is a circle even on a tall screen. On a
      // 240×320 screen it sits at (60, 80) with a diameter of 120.
      g.fillArc(w / 4, h / 4, w / 2, w / 2, 0, 360);
      g.setColor(0xFFFFFF);
      // The text is anchored at its bottom centre, 4 pixels above the bottom edge.
      g.drawString("GameCanvas", w / 2, h - 4, Graphics.HCENTER | Graphics.BOTTOM);
      flushGraphics();
    }
  }
}
