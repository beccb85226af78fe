/*
 * Game canvas whose subclasses draw in PAINT and take keys in KeyPressed and KeyReleased, except
 * for the two key codes setkey and jiekey. Pressing either one renders the current frame into the
 * shared SaveImage and starts a Cache thread on it. Until release interrupts that thread, paint
 * defers to it.
 */
package app.mobile.microedition.lcdui;

import app.browser.Static;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Canvas extends GameCanvas
{
    private Cache heldKeyThread;
    public static Image SaveImage;
    public static long repeatDelay;
    public static int setkey;
    public static int jiekey;

    static
    {
        Static.regClass(1);
        cinitclone();
    }
    
    protected Canvas()
    {
        super(false);
        createSaveImage();
    }

    protected Canvas(boolean suppressKeyEvents){
        super(suppressKeyEvents);
        createSaveImage();
    }
    
    public void keyPressed(int code)
    {
        if(code != jiekey && code != setkey)
        {
            KeyPressed(code);
            return;
        }
        // heldKeyThread still holds its old value here, so with no thread running the snapshot
        // comes from PAINT.
        paint(SaveImage.getGraphics());
        heldKeyThread = new Cache(SaveImage,this,code);
        heldKeyThread.start();
    }
    /**
     * While the held-key thread runs, the screen shows the frame it started from.
     */
    public void paint(Graphics g)
    {
        Cache held = heldKeyThread;
        if(held != null)
        {
            held.show(g);
            return;
        }
        PAINT(g);
    }
    public void PAINT(Graphics g){}
    protected void KeyPressed(int code){}
    protected void KeyReleased(int code){}
    
    protected void keyReleased(int code)
    {
        // A special key released with no thread running goes to KeyReleased like any other key.
        if((code == jiekey || code == setkey) && heldKeyThread != null) 
        {
            heldKeyThread.interrupt();
            heldKeyThread = null;
        }else
        KeyReleased(code);
    }
    
    private void createSaveImage()
    {
        // SaveImage is static, so only the first canvas creates it, sized to the full-screen width
        // and height.
        if(SaveImage == null)
        {
            Fader.prepare();
            super.setFullScreenMode(true);
            SaveImage = Image.createImage(super.getWidth(),super.getHeight());
            super.setFullScreenMode(false);
            Fader.fadeActive = false;
        }
    }

    public static void cinitclone() {}
}
