/*
 * Shows two linked backlight gauges, a fine one from 0 to 100 and a coarse one from 0 to 10.
 * Moving either gauge updates the other and sets the light level through DeviceControl.
 */
package app.mobile.microedition.lcdui;

import app.browser.Static;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

//Яркость экрана
public class Brightness extends Form implements ItemStateListener
{
    /**
     * Current level from 0 to 100, shared by all instances and set to 100 by cinitclone.
     */
    public static int iLight;

    static
    {
        Static.regClass(0);
        cinitclone();
    }

    public static void cinitclone()
    {
        iLight = 100;
    }
    
    public void itemStateChanged(Item item)
    {
        try
        {
            Gauge gGauge = (Gauge) item;
            // The gauges are told apart by range: coarse 7 gives level 70, and fine 57 gives
            // coarse 5 by integer division.
            if (gGauge.getMaxValue() > 10) 
            {
                iLight = gGauge.getValue();
                ((Gauge) get(1)).setValue(iLight / 10);
            } else 
            {
                iLight = gGauge.getValue() * 10;
                ((Gauge) get(0)).setValue(iLight);
            }
            DeviceControl.setLights(0, iLight);
        } catch (Exception e) {}
    }
    public Brightness(String title)
    {
        super(title);
        Gauge g = new Gauge("ПОДСВЕТКА" , true , 100 , iLight);
        g.setLayout(Item.LAYOUT_CENTER); 
        this.append(g);
        Gauge g1 = new Gauge("ПОДСВЕТКА" , true , 10 , (iLight/10));
        g1.setLayout(Item.LAYOUT_CENTER); 
        this.append(g1);
        this.setItemStateListener(this);
    }
}
