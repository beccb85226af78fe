package app;

import static org.junit.Assert.assertEquals;

import app.browser.Browser;

import java.io.FileWriter;
import java.net.ServerSocket;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.Test;

/** URLs that other applications hand to the browser, before and after it has started. */
public class InvocationTest {

  private static final String ID = "com.example.browser";

  @Test
  public void opensTheUrlBeforeAndAfterStart() throws Exception {
    // a page server that takes each request and never answers, so a load stays under way
    ServerSocket server = new ServerSocket(0);
    FileWriter jad = new FileWriter("target/invocation.jad");
    jad.write("MIDlet-Name: Browser\nMIDlet-Version: 1.0\nMIDlet-Vendor: app\n"
        + "host: socket://127.0.0.1:" + server.getLocalPort() + "\n");
    jad.close();

    Invocation early = Registry.invoke(ID, "http://127.0.0.1/early");
    Emulator.start("target/invocation.jad", "app.browser.Browser");
    waitForLoad("http://127.0.0.1/early");
    assertEquals(Invocation.INITIATED, early.getStatus());
    // run() marks the canvas started only at its end, which can come after the splash ends.
    java.lang.reflect.Field started = Renderer.class.getDeclaredField("started");
    started.setAccessible(true);
    Emulator.waitFor("the start", 20000, () -> !Renderer.firstRun && started.getBoolean(Browser.canvas));

    Invocation late = Registry.invoke(ID, "http://127.0.0.1/late");
    waitForLoad("http://127.0.0.1/late");
    assertEquals(Invocation.INITIATED, late.getStatus());

    // internal pages are refused and nothing else is opened
    assertEquals(Invocation.ERROR, Registry.invoke(ID, GameContext.internalUrl(65)).getStatus());
    assertEquals("http://127.0.0.1/late", Renderer.findSession(1).loadingPage().url);
  }

  private static void waitForLoad(String url) throws Exception {
    Emulator.waitFor("the load of " + url, 20000, () -> Browser.canvas != null
        && !Renderer.sessions.isEmpty() && Renderer.findSession(1).loadingPage() != null
        && url.equals(Renderer.findSession(1).loadingPage().url));
  }
}
