package app.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.Emulator;
import app.GameContext;
import app.Renderer;

import java.util.Vector;

import org.junit.Test;

/** sms: addresses opened in the running browser go to the modem stand-in through SmsSender. */
public class SmsSenderTest {

  private static final Vector sent = org.microemu.cldc.sms.Connection.sent;

  @Test
  public void sendsWithTheCleanedNumberAndReports() throws Exception {
    Emulator.start("browser.jad", "app.browser.Browser");
    Emulator.waitFor("the browser", 20000, () -> Browser.canvas != null
        && !Renderer.sessions.isEmpty() && Renderer.currentSession().page != null);

    send("sms:+1 (555) 010-99?body=hi%20there", 71);
    assertArrayEquals(new String[] {"sms://+155501099", "hi there"}, (Object[]) sent.lastElement());
    // a '+' after the first character is dropped with the rest
    send("sms: +1 555", 71);
    assertArrayEquals(new String[] {"sms://1555", ""}, (Object[]) sent.lastElement());
    // no number: the modem refuses, and the overlay reports the failure
    send("sms:?body=x", 55);
    assertEquals(2, sent.size());
  }

  /** Opens the address and waits for the "SMS" overlay with text n that SmsSender shows. */
  private static void send(String address, int n) throws Exception {
    GameContext before = Renderer.currentSession();
    Browser.canvas.openPage(address);
    Emulator.waitFor("the report of " + address, 10000, () -> {
      GameContext top = Renderer.currentSession();
      return top != before && top.isKind(4) && top.page != null;
    });
    Object[] text = (Object[]) Renderer.currentSession().page.items.elementAt(0);
    assertEquals(GameContext.internalUrl(70), Renderer.currentSession().page.url);
    assertEquals("SMS" + GameContext.getText(n), text[1]);
  }
}
