/*
 * Form that translates the text in its field through the Google Translate mobile page. A translate
 * link starts a background thread that builds the request from the two language pickers, downloads
 * the page, cuts the result out of its HTML and shows it as the label of a result item. A replace
 * link copies that label back into the text field. The remaining public methods forward to the
 * text field, so the form can be used in place of a text box.
 */
package app.mobile.microedition.lcdui;

import app.browser.UA;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class GT extends Form implements Runnable, ItemCommandListener 
{
    Command ctrans;
    Command cpaste;
    TextField textField;
    ChoiceGroup sourceLangGroup;
    ChoiceGroup targetLangGroup;
    Item paste;
    /**
     * Result item whose label holds the translation, a progress note or an error, and starts as
     * ---.
     */
    Item text;
    Item trans;
    
    /**
     * Replace copies whatever the result label currently says into the field, including progress
     * or error text.
     */
    public void commandAction(Command c, Item item)
    {
        if (c == cpaste) 
        {
            textField.setString(this.text.getLabel());
        } else if (c == ctrans) 
        {
            // An empty field sends no request; otherwise the fetch runs on its own thread so the
            // command callback returns at once.
            if (textField.size() == 0) 
            {
                return;
            }
            (new Thread(this)).start();
        }
    }
    
    /**
     * Codes indexed in the source picker's order: Auto 0, English 1, Chinese 2, Russian 3.
     */
    String[] lang = { "auto", "en", "cn", "ru" };
    
    public void run()
    {
        text.setLabel("Перевод...");
        // The target picker lists the same languages in reverse order and without Auto, so index 0
        // Russian maps to lang[3] ru and index 2 English maps to lang[1] en.
        String tl = lang[3 - targetLangGroup.getSelectedIndex()];
        String sl = lang[sourceLangGroup.getSelectedIndex()];
        text.setLabel(GoogleTranslate(sl, tl, textField.getString()));
        UA.gc();
    }
    
    private String GoogleTranslate(String sl, String tl, String q)
    {
        String sUrl = "https://translate.google.ru/m?hl=ru&sl=" + sl + "&tl=" + tl + "&ie=UTF-8&prev=_m&q=" + urlEncode(q);
        String s = fetchPage(sUrl);
        // The translation is the text between the first div carrying this marker and the next
        // closing div; an error string from fetchPage lacks the marker and so ends as the network
        // error message.
        int begin = s.indexOf("<div dir=\"ltr\" class=\"t0\">");
        if (begin != -1) 
        {
            int end = s.indexOf("</div>", begin);
            if (end != -1) 
            {
                return s.substring(begin + "<div dir=\"ltr\" class=\"t0\">".length(), end);
            }
        }
        return "ОШИБКА СЕТИ";
    }
    
    private String urlEncode(String s)
    {
        byte[] b;
        try
        {
            // Newlines become spaces before UTF-8 encoding; if UTF-8 is unsupported, the text is
            // returned unencoded.
            b = s.replace('\n', ' ').getBytes("utf-8");
        } catch (UnsupportedEncodingException e) 
        {
            return s;
        }
        String hexChars = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        // Every byte is escaped, letters included, so a becomes %61 and a Cyrillic letter takes
        // two escapes of two hex digits each.
        for (int i = 0; i < b.length; i++) 
        {
            sb.append('%');
            sb.append(hexChars.charAt((b[i] & 0xF0) >> 4));
            sb.append(hexChars.charAt((b[i] & 0x0F)));
        }
        return sb.toString();
    }

    private String fetchPage(String url)
    {
        HttpConnection c = null;
        DataInputStream is = null;
        try 
        {
            c = (HttpConnection) Connector.open(url);
            is = c.openDataInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int rd;
            // The whole response is read byte by byte into memory before any decoding.
            while ((rd = is.read()) != -1)
                baos.write(rd);
            byte[] b = baos.toByteArray();
            baos.close();
            is.close();
            c.close();
            // The page's charset is the text after the first charset= and before the next double
            // quote, so charset=utf-8" yields utf-8; without a charset the platform default
            // encoding is used.
            byte[] bb = "charset=".getBytes();
            int i = bytesFind(b, bb);
            if (i != -1) 
            {
                int j = bytesFind(b, "\"".getBytes(), i);
                if (j != -1) 
                {
                    i += bb.length;
                    byte[] bm = new byte[j - i];
                    UA.arraycopy(b, i, bm, 0, bm.length);
                    try
                    {
                            // An encoding name the platform doesn't support returns a message
                            // ending with that name instead of the page.
                            return new String(b, new String(bm));
                    } catch (UnsupportedEncodingException e) 
                    {
                            return "Кодирование не поддерживается" + new String(bm);
                    }
                }
            }
            return new String(b);
        } catch (Exception e)
        {
            // A failed open or read still closes what was opened.
            try { is.close(); } catch (Exception ignored) {}
            try { c.close(); } catch (Exception ignored) {}
            return e.toString();
        }
    }
    
    private int bytesFind(byte[] b, byte[] src)
    {
        return bytesFind(b, src, 0);
    }
    
    /**
     * Naive search for src in b starting at index i, returning the first match position or -1.
     * Searching ab in xab from 0 fails at 0 and returns 1, and a src longer than b gives -1.
     */
    private int bytesFind(byte[] b, byte[] src, int i)
    {
        int comparelen = src.length;
        int len = b.length;
        loop: 
        {
            if (len < comparelen)
                break loop;
            if (len >= comparelen) 
            {
                while (i <= len - comparelen)
                {
                    boolean notEqual = false;
                    for (int j = 0; j < comparelen; j++)
                    {
                        if (b[i + j] != src[j])
                        {
                            notEqual = true;
                            break;
                        }
                    }
                    if (notEqual)
                    {
                            i++;
                    } else 
                    {
                            return i;
                    }
                }
            } else 
            {
                break loop;
            }
                return -1;
            }
        return -1;
    }
        public GT (String title, String initialText, int maxSize, int constraints) 
        {
            super(title);
            this.append(textField = new TextField(title, initialText, 65536, constraints));
            this.append(sourceLangGroup = new ChoiceGroup("Язык", Choice.POPUP, new String[] {"Авто", "Английский", "Китайский", "Русский"}, null));
            this.append(targetLangGroup = new ChoiceGroup("Перевести на", Choice.POPUP, new String[] {"Русский", "Китайский", "Английский"}, null));
            this.append(text = new StringItem("---",null,Item.HYPERLINK));
            this.append("\n");
            this.append(trans = new StringItem(null, "Перевести", Item.HYPERLINK));
            this.append(paste = new StringItem(null,"Заменить", Item.HYPERLINK));
            // Each link gets its own default command, so selecting it reaches commandAction with
            // cpaste or ctrans.
            this.paste.setDefaultCommand(cpaste = new Command("Заменить", Command.OK, 2));
            this.trans.setDefaultCommand(ctrans = new Command("Перевести", Command.OK, 2));
            this.paste.setItemCommandListener(this);
            this.trans.setItemCommandListener(this);
        }
    
   // ---------------------------------------------------------------------------
//                 Оболочки для всех не translate -методов класса TextBox.
//                                          Начало
// ---------------------------------------------------------------------------
        public String getString () 
        {
            // The forwarders let TB read, replace and insert into the text as though the form were
            // the text box itself.
            return this.textField.getString();
        }
        public int size () 
        {
            return this.textField.size();
        }
        public void setString (String value) 
        {
            this.textField.setString(value);
        }
        public void delete (int offset, int length) 
        {
            this.textField.delete(offset, length);
        }
        public int getCaretPosition () 
        {
            return this.textField.getCaretPosition();
        }
        public int getConstraints () 
        {
            return this.textField.getConstraints();
        }
        public int getMaxSize () 
        {
            return this.textField.getMaxSize();
        }
        public void insert (char[] data, int offset, int length, int position) 
        {
            this.textField.insert(data, offset, length, position);
        }
        public void insert (String src, int position) 
        {
            this.textField.insert(src, position);
        }
        public int setMaxSize (int maxSize) 
        {
            return this.textField.setMaxSize(maxSize);
        }
        public void setConstraints (int constraints) 
        {
            this.textField.setConstraints(constraints);
        }
        public void setChars (char[] data, int offset, int length) 
        {
            this.textField.setChars(data, offset, length);
        }
// ---------------------------------------------------------------------------
//                          Оболочки для всех не translate -метрдов класс TextBox
//                                             Конец
// ---------------------------------------------------------------------------
}
