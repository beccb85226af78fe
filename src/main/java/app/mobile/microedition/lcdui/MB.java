/*
 * Base MIDlet that publishes itself and its Display in static fields and keeps a clipboard of
 * strings in the record store Buf_rms. The whole clipboard lives in record 1 as back-to-back
 * writeUTF strings, newest first. loadBuffer fills a List from it, pushToBuffer prepends a string,
 * and replaceInBuffer rewrites or removes matching entries. Each reader loop ends when readUTF
 * runs past the data and throws, which is its normal way out.
 */
package app.mobile.microedition.lcdui;

import app.browser.Static;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public abstract class MB extends MIDhalk 
{
    static
    {
        Static.regClass(2);
        cinitclone();
    }

    protected MB()
    {
        // Sets MB.m after MIDhalk's constructor has set MIDhalk.m, so both point to this instance.
        m = this;
        display = Display.getDisplay(this);
    }
    
    static void loadBuffer(List list)
    {
        RecordStore rs = null;
        try
        {
            // If the store doesn't exist yet, the open throws and the list is left untouched.
            rs =  RecordStore.openRecordStore("Buf_rms", false);
            byte[] rec = rs.getRecord(1);
            if (rec != null)
            {
                DataInputStream bin = new DataInputStream(new ByteArrayInputStream(rec));
                // The list is cleared only once a record has been read, so a failure before this
                // point keeps the old entries.
                list.deleteAll();
                try {
                    for (;;)
                      {
                            list.append(bin.readUTF(), null);
                      }
                } catch (Exception e)
                {
                    bin.close();
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // A store that was opened is closed after a failure too.
            try { rs.closeRecordStore(); } catch (Exception ignored) {}
        }
    }
     
    static void pushToBuffer(String str)
    {
        if (str != null && str.length() > 0)
        {
            RecordStore rs = null;
            try
            {
                // Opening with create true makes the store on first use, and its first added
                // record gets id 1.
                rs = RecordStore.openRecordStore("Buf_rms", true);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                
                // The new string is written first and the old entries after it, so with b and c
                // stored, pushing a gives a, b, c.
                dout.writeUTF(str);
                
                // An existing store is taken to hold the clipboard in record 1, which is
                // overwritten.
                if (rs.getNumRecords() > 0)
                {
                    byte[] rec = rs.getRecord(1);
                    if (rec != null)
                    {
                        DataInputStream bin = new DataInputStream(new ByteArrayInputStream(rec));
                        try
                        {
                            for (;;)
                            {
                                dout.writeUTF(bin.readUTF());
                            }
                        } catch (Exception e) 
                        {
                                bin.close();
                        }
                    }
                    dout.flush();
                    dout.close();
                    rs.setRecord(1, bout.toByteArray(), 0, bout.size());
                } else 
                {
                    dout.flush();
                    dout.close();
                    rs.addRecord(bout.toByteArray(), 0, bout.size());
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                try { rs.closeRecordStore(); } catch (Exception ignored) {}
            }
        }
    }
    
    static void replaceInBuffer(String item, String replace)
    {
        if (item != null && item.length() > 0)
        {
            RecordStore rs = null;
            try 
            {
                rs =  RecordStore.openRecordStore("Buf_rms", false);
                if (rs.getNumRecords() > 0)
                {
                    byte[] rec = rs.getRecord(1);
                    if (rec == null)
                    {
                        rs.closeRecordStore();
                        return;
                    }
                    DataInputStream bin = new DataInputStream(new ByteArrayInputStream(rec));
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(bout);
                    try
                    {
                        for (;;)
                        {
                            String s = bin.readUTF();
                            // Every entry equal to item is replaced, or dropped when replace is
                            // null: a, b, a with a replaced by x gives x, b, x, and with null
                            // gives b.
                            if (!item.equals(s))
                            {
                                    dout.writeUTF(s);
                            }else if (replace != null) 
                            {
                                    dout.writeUTF(replace);
                            }
                        }
                    } catch (Exception e)
                    {
                        bin.close();
                        dout.close();
                        // The rewrite happens in the handler because the read loop only ever ends
                        // by throwing.
                        rs.setRecord(1, bout.toByteArray(), 0, bout.size());
                    }
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                try { rs.closeRecordStore(); } catch (Exception ignored) {}
            }
        }
    }

    public static void cinitclone() {}

    public static MB m;
    public static Display display;
}
