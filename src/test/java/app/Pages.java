package app;

import app.browser.Browser;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Runs the page server stand-in and a small web site on this machine, and the browser pointed at
 * them. /a.html links to /b.html and /c.html and has a form posting to /echo, which shows what
 * was posted.
 */
public final class Pages {

  public static String site;
  public static ServerSocket pages;

  private Pages() {
  }

  public static void startBrowser() throws Exception {
    pages = new ServerSocket(0);
    Thread server = new Thread(() -> {
      try {
        for (;;) {
          standin.PageServer.serve(pages.accept());
        }
      } catch (Exception e) {
      }
    });
    server.setDaemon(true);
    server.start();
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      ByteArrayOutputStream posted = new ByteArrayOutputStream();
      InputStream in = exchange.getRequestBody();
      for (int c; (c = in.read()) != -1;) {
        posted.write(c);
      }
      String body = path.equals("/a.html")
          ? "<title>Page A</title><p>Hello from A</p><a href=\"b.html\">to B</a> <a href=\"c.html\">to C</a>"
            + "<form action=\"/echo\"><input name=\"q\" value=\"x\"></form>"
          : path.equals("/echo") ? "<title>Echo</title>posted " + posted.toString("UTF-8")
          : "<title>Page " + path.charAt(1) + "</title>This is " + path;
      byte[] bytes = body.getBytes("UTF-8");
      exchange.sendResponseHeaders(path.equals("/missing.html") ? 404 : 200, bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
    });
    http.start();
    site = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    String jad = "target/test-browser.jad";
    FileWriter writer = new FileWriter(jad);
    writer.write("MIDlet-Name: Browser\nMIDlet-Version: 1.0\nMIDlet-Vendor: app\n"
        + "MIDlet-1: Browser,,app.browser.Browser\nhost: socket://127.0.0.1:" + pages.getLocalPort() + "\n");
    writer.close();
    Emulator.start(jad, "app.browser.Browser");
    Emulator.waitFor("the start page", 20000, () -> Browser.canvas != null && !Renderer.sessions.isEmpty()
        && Renderer.currentSession().page != null && !Renderer.firstRun);
  }

  /** Opens the address as the address box does, and waits for the main window to show it. */
  public static void open(String url) throws Exception {
    Browser.canvas.openPage(url);
    waitForPage(url);
  }

  public static void waitForPage(String url) throws Exception {
    Emulator.waitFor(url, 10000, () -> {
      GameContext main = Renderer.findSession(1);
      return main.page != null && main.page.url.equals(url) && main.loadingPage() == null;
    });
  }

  /** Presses and releases a key on the canvas, as the phone does. */
  public static void press(int keyCode) {
    Browser.canvas.KeyPressed(keyCode);
    Browser.canvas.KeyReleased(keyCode);
  }
}
