/*
 * MIDlet base that stores itself and its Display in static fields on construction, so other
 * classes can reach them without a reference.
 */
package app.mobile.microedition.lcdui;

import app.browser.Static;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class MIDhalk extends MIDlet
{
    static
    {
        Static.regClass(3);
        cinitclone();
    }

    public MIDhalk()
    {
        m = this;
        d = Display.getDisplay(this);
    }

    public static void cinitclone() {}
    
    public static MIDhalk m;
    public static Display d;
}
