package app;

import app.browser.Browser;
import app.browser.Static;
import app.browser.StreamReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A document in a session: its address, title and items, and while it loads, its load state. The
 * page server's reply is read by run(): its length (4 bytes), a status byte (0 a page, 1 an error with its reason), the
 * final address and title, then items until type 0: 1 text, 2 link (address, text), 3 text field
 * of a form (form action, name, value), 4 line break.
 */
public final class Page implements Runnable {

  public static Image[] stateIcons;
  public static Image[] typeIcons;
  public static Page modalDialog;
  public static int lineSpacing;

  static {
    Static.regClass(11);
    cinitclone();
  }

  public static void cinitclone() {
    lineSpacing = 2;
  }

  public GameContext owner;
  public String url;
  public String title;
  /** Items: {Integer type, String a, String b, String c} as in the reply format. */
  public Vector items = new Vector();
  public String referrer;
  public String postData;
  /** 1 connecting, 2 waiting for the reply, 3 reading it, 0 once done. */
  public int loadState;
  public boolean done;
  public long lastUsed;
  public int leftCommand = 0;
  public int rightCommand = 4;
  public int savedLeftCommand;
  public int savedRightCommand;
  public int inputType;
  public int securityLevel;
  public boolean wrapped = true;
  public int layoutWidth;
  public int selected = -1;
  /** The item whose text field the text input screen is editing. */
  public int editing = -1;
  /** Laid-out runs: {String text, int[] {item, x, y, width}}. */
  public Vector lines;
  public int height;
  public int lineHeight;
  private StreamReader reader;
  /** The length of the reply, once it is known. */
  private int total;

  Page(GameContext owner, String url, String referrer, String postData) {
    this.owner = owner;
    this.url = url;
    this.title = url;
    this.referrer = referrer;
    this.postData = postData;
  }

  Page(GameContext owner, String url, String title, Vector items) {
    this(owner, url, null, (String) null);
    this.title = title;
    this.items = items;
    this.done = true;
  }

  /** Asks the page server for the page and reads its reply. */
  public final void run() {
    try {
      loadState = 1;
      owner.connect(url, referrer, postData);
      loadState = 2;
      reader = new StreamReader();
      reader.context = owner;
      DataInputStream in = new DataInputStream(reader);
      total = in.readInt();
      int status = in.readUnsignedByte();
      loadState = 3;
      if (status != 0) {
        throw new IOException(in.readUTF());
      }
      url = in.readUTF();
      title = in.readUTF();
      owner.pageTitle = title;
      for (int type; (type = in.readUnsignedByte()) != 0 && !done;) {
        String a = type == 4 ? null : in.readUTF();
        String b = type == 2 || type == 3 ? in.readUTF() : null;
        String c = type == 3 ? in.readUTF() : null;
        items.addElement(new Object[] {new Integer(type), a, b, c});
      }
      // a stopped page has released the session's connection already, which may be the next page's now
      if (!done) {
        reader.close();
        done = true;
        loadState = 0;
        owner.loaded(this);
      }
    } catch (Throwable e) {
      if (!done) {
        owner.release(0, 6);
        done = true;
        loadState = 0;
        owner.failed(this, e.getMessage() == null ? e.toString() : e.getMessage());
      }
    }
  }

  /** Stops this page's load, or the form this page is posting. */
  public final void stopLoading() {
    if (!done) {
      done = true;
      loadState = 0;
      owner.release(0, 6);
    } else if (owner.submitPending) {
      owner.submitPending = false;
      owner.stopLoading();
    }
  }

  public final int progress() {
    return (int) bytesLoaded();
  }

  public final long bytesLoaded() {
    return reader == null ? 0 : Math.max(0, reader.position - 4);
  }

  public final int totalSize() {
    return total;
  }

  public final String sourceUrl() {
    return url;
  }

  public final void setState(int state) {
    loadState = state;
  }

  public final boolean isEditable() {
    return editing != -1;
  }

  public final boolean hasAlternate() {
    return false;
  }

  public final boolean isSpeedDialable() {
    return GameContext.internalPageId(url) == -1;
  }

  public final String dialUrl() {
    return url;
  }

  public final Image favicon() {
    return null;
  }

  public final void release(int level) {
    lines = null;
  }

  public final void relayout() {
    lines = null;
  }

  public final void close() {
    stopLoading();
  }

  // ----- internal pages -----------------------------------------------------------------------
  /**
   * A page the client builds from its own data: 65 the start page (an address field, the speed
   * dials and bookmarks), 66 the menu, 70 the overlay message from the escaped text it is given,
   * 109 the search page.
   */
  static Page internal(GameContext owner, int id, String postData) {
    String url = GameContext.internalUrl(id);
    Vector items = new Vector();
    Page page = new Page(owner, url, GameContext.productName, items);
    switch (id) {
      case 65:
        GameContext.startPageLoaded = true;
        items.addElement(new Object[] {new Integer(3), "", "", ""});
        addLinks(items, GameContext.speedDials);
        addLinks(items, GameContext.bookmarks);
        page.rightCommand = 14;
        break;
      case 66:
        addLink(items, GameContext.internalUrl(65), GameContext.getText(104));
        addLink(items, GameContext.internalUrl(109), GameContext.getText(109));
        addLink(items, GameContext.internalUrl(81), GameContext.getText(4));
        break;
      case 70:
        items.addElement(new Object[] {new Integer(1), GameContext.urlDecode(postData == null ? "" : postData), null, null});
        break;
      case 109:
        items.addElement(new Object[] {new Integer(3), "", "", ""});
        for (int i = 0; i < GameContext.searchEngines.size(); i++) {
          items.addElement(new Object[] {new Integer(1), GameContext.entryAt(GameContext.searchEngines, i)[1], null, null});
        }
        break;
      default:
        break;
    }
    return page;
  }

  private static void addLinks(Vector items, Vector entries) {
    for (int i = 0; entries != null && i < entries.size(); i++) {
      Object[] entry = GameContext.entryAt(entries, i);
      if (((String) entry[0]).length() > 0) {
        addLink(items, (String) entry[0], (String) entry[1]);
      }
    }
  }

  private static void addLink(Vector items, String href, String text) {
    items.addElement(new Object[] {new Integer(2), href, text, null});
    items.addElement(new Object[] {new Integer(4), null, null, null});
  }

  private int type(int item) {
    return ((Integer) ((Object[]) items.elementAt(item))[0]).intValue();
  }

  private String field(int item, int index) {
    return (String) ((Object[]) items.elementAt(item))[index];
  }

  // ----- using the page -----------------------------------------------------------------------
  /** The next link or text field after item in direction (1 or -1), or -1. */
  public final int nextFocusable(int item, int direction) {
    for (int i = item + direction; i >= 0 && i < items.size(); i += direction) {
      if (type(i) == 2 || type(i) == 3) {
        return i;
      }
    }
    return -1;
  }

  /** Opens a link, or the text input for a text field. */
  public final void activate(int item) {
    if (item < 0 || item >= items.size()) {
      return;
    }
    if (type(item) == 2) {
      Browser.canvas.openUrl(field(item, 1), GameContext.internalPageId(url) == -1 ? url : null, null);
    } else if (type(item) == 3) {
      editing = item;
      if (GameContext.internalPageId(url) == -1) {
        Renderer.showTextInput(field(item, 2), field(item, 3), 0, false);
      } else {
        Browser.canvas.showInputScreen(field(item, 3));
      }
    }
  }

  /**
   * The text typed into the field being edited: a page's form is posted with it. On an internal
   * page the text is not handled here, so the caller opens it as an address.
   */
  public final boolean handleInput(String text, boolean submitted) {
    if (editing == -1 || GameContext.internalPageId(url) != -1) {
      return false;
    }
    ((Object[]) items.elementAt(editing))[3] = text;
    submit(text);
    return true;
  }

  /** Posts the form of the field being edited; 0 when there is none. */
  public final int submit(String text) {
    if (editing == -1) {
      return 0;
    }
    String action = field(editing, 1);
    StringBuffer post = new StringBuffer();
    for (int i = 0; i < items.size(); i++) {
      if (type(i) == 3 && action.equals(field(i, 1))) {
        if (post.length() > 0) {
          post.append('&');
        }
        post.append(GameContext.urlEncode(field(i, 2), true)).append('=').append(GameContext.urlEncode(field(i, 3), true));
      }
    }
    owner.submitPending = true;
    owner.load(action.length() == 0 ? url : action, url, post.toString());
    return 1;
  }

  // ----- layout and drawing -------------------------------------------------------------------
  private static Font font() {
    return GameContext.fonts[2];
  }

  /** Lays the items out in lines width pixels wide. */
  public final void layout(int width) {
    Font font = font();
    lineHeight = font.getHeight() + lineSpacing;
    layoutWidth = width;
    Vector laid = new Vector();
    int x = 0;
    int y = 0;
    for (int i = 0; i < items.size(); i++) {
      int type = type(i);
      if (type == 4) {
        x = 0;
        y += lineHeight;
        continue;
      }
      if (type == 3) {
        if (x > 0) {
          y += lineHeight;
        }
        laid.addElement(new Object[] {field(i, 3), new int[] {i, 0, y, width - 2}});
        x = 0;
        y += lineHeight + 2;
        continue;
      }
      String text = type == 2 && field(i, 2).length() == 0 ? field(i, 1) : field(i, type == 2 ? 2 : 1);
      int start = 0;
      while (start < text.length()) {
        int end = text.indexOf(' ', start);
        end = end == -1 ? text.length() : end + 1;
        String word = text.substring(start, end);
        int wordWidth = font.stringWidth(word);
        if (x > 0 && x + wordWidth > width) {
          x = 0;
          y += lineHeight;
        }
        laid.addElement(new Object[] {word, new int[] {i, x, y, wordWidth}});
        x += wordWidth;
        start = end;
      }
    }
    height = y + lineHeight;
    lines = laid;
  }

  /** The top of the item's first run, or -1. */
  public final int itemTop(int item) {
    for (int i = 0; lines != null && i < lines.size(); i++) {
      int[] place = (int[]) ((Object[]) lines.elementAt(i))[1];
      if (place[0] == item) {
        return place[2];
      }
    }
    return -1;
  }

  /** The link or field at a point of the laid-out page, or -1. */
  public final int itemAt(int x, int y) {
    for (int i = 0; lines != null && i < lines.size(); i++) {
      int[] place = (int[]) ((Object[]) lines.elementAt(i))[1];
      int type = type(place[0]);
      if ((type == 2 || type == 3) && x >= place[1] && x < place[1] + place[3] && y >= place[2] && y < place[2] + lineHeight) {
        return place[0];
      }
    }
    return -1;
  }

  final void draw(Graphics g, int left, int top, int clipTop, int clipBottom) {
    g.setFont(font());
    for (int i = 0; i < lines.size(); i++) {
      Object[] run = (Object[]) lines.elementAt(i);
      int[] place = (int[]) run[1];
      int y = top + place[2];
      if (y + lineHeight < clipTop || y > clipBottom) {
        continue;
      }
      int type = type(place[0]);
      if (place[0] == selected) {
        GameContext.fillRect(g, left + place[1], y, place[3], lineHeight, 0xffcc66);
      }
      if (type == 3) {
        g.setColor(0x808080);
        g.drawRect(left + place[1], y, place[3], lineHeight);
      }
      g.setColor(type == 2 ? 0x0000cc : 0);
      g.drawString((String) run[0], left + place[1] + (type == 3 ? 2 : 0), y + 1, Graphics.TOP | Graphics.LEFT);
      if (type == 2) {
        g.drawLine(left + place[1], y + lineHeight - lineSpacing, left + place[1] + place[3] - 1, y + lineHeight - lineSpacing);
      }
    }
  }
}
