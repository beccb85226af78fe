/*
 * Game drawing goes to an off-screen image via getGraphics, and each flush or PAINT copies that
 * whole image at the origin onto the real surface.
 */
package app.mobile.microedition.lcdui.game;

import app.mobile.microedition.lcdui.Canvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{
  protected GameCanvas(boolean suppressKeyEvents){
    super(suppressKeyEvents);
  }

  public void flushGraphics(){
    // The off-screen image is copied onto the screen graphics before each flush.
    super.getGraphics().drawImage(SaveImage,0,0,Graphics.TOP | Graphics.LEFT);
    super.flushGraphics();
  }

  public void flushGraphics(int x, int y, int width, int height){
    // The whole image is copied, not just the given region; only the flush is limited to that
    // rectangle.
    super.getGraphics().drawImage(SaveImage,0,0,Graphics.TOP | Graphics.LEFT);
    super.flushGraphics(x,y,width,height);
  }

  public void PAINT(Graphics g) {
    g.drawImage(SaveImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Callers draw into SaveImage instead of the screen, so nothing shows until a flush or PAINT.
   */
  protected Graphics getGraphics(){
    return SaveImage.getGraphics();
  }

}
