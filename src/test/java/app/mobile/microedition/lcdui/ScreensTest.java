package app.mobile.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Emulator;

import com.nokia.mid.ui.DeviceControl;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.TranslateServer;

/** The multi-buffer store, the translator and the backlight screen. */
public class ScreensTest {

  @BeforeClass
  public static void start() throws Exception {
    // translate.google.ru is this machine, whose stand-in's certificate is trusted.
    try (FileWriter hosts = new FileWriter("target/translate.hosts")) {
      hosts.write("127.0.0.1 translate.google.ru\n");
    }
    // The hosts file and trust store are read by the JDK, so they are set before anything resolves
    // a name or opens TLS.
    System.setProperty("jdk.net.hosts.file", "target/translate.hosts");
    System.setProperty("javax.net.ssl.trustStore", "target/translate.p12");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    Emulator.start("brightness.jad", "example.BrightnessExample");
    Emulator.waitFor("the emulator", 10000, () -> MIDletBridge.getCurrentMIDlet() != null);
  }

  @Test
  public void bufferKeepsEntriesNewestFirst() {
    List list = new List("", Choice.IMPLICIT);
    MB.loadBuffer(list);
    assertEquals("no store yet", 0, list.size());
    MB.pushToBuffer("a");
    MB.pushToBuffer("");
    // Pushing a, the empty string, б and a gives a|б|a|: newest first, the empty entry dropped,
    // the repeated a kept twice.
    MB.pushToBuffer("б");
    MB.pushToBuffer("a");
    assertEquals("a|б|a|", loaded(list));
    // Replacing changes every matching entry, and null removes each of them.
    MB.replaceInBuffer("a", "c");
    assertEquals("c|б|c|", loaded(list));
    MB.replaceInBuffer("б", null);
    assertEquals("c|c|", loaded(list));
  }

  /**
   * Reloads the buffer into the list and joins its entries with a trailing bar.
   */
  private static String loaded(List list) {
    MB.loadBuffer(list);
    String all = "";
    for (int i = 0; i < list.size(); i++) {
      all += list.getString(i) + "|";
    }
    return all;
  }

  @Test
  public void translateSendsTheTextAndReplaceTakesTheResult() throws Exception {
    assertTrue(InetAddress.getByName("translate.google.ru").isLoopbackAddress());
    GT gt = new GT("t", "", 100, 0);
    gt.commandAction(gt.ctrans, gt.trans);
    Thread.sleep(300);
    assertEquals("an empty field sends nothing", "---", gt.text.getLabel());

    // Port 443 on this machine is where translate.google.ru now resolves.
    HttpsServer server = TranslateServer.start(443, "target/translate.p12");
    gt.setString("Aб\nc");
    // With source index 3 and target index 2 the reply reads ru>en, and the newline of the text
    // comes back as a space.
    gt.sourceLangGroup.setSelectedIndex(3, true);
    gt.targetLangGroup.setSelectedIndex(2, true);
    translated(gt, "ru>en Aб c");
    // Paste puts the translation into GT's own text.
    gt.commandAction(gt.cpaste, gt.paste);
    assertEquals("ru>en Aб c", gt.getString());

    // With the server gone, the request fails and the label shows the network error text.
    server.stop(0);
    translated(gt, "ОШИБКА СЕТИ");
  }

  /**
   * The label is reset first so the wait cannot match a label left by the previous translation.
   */
  private static void translated(GT gt, String label) throws Exception {
    gt.text.setLabel("---");
    gt.commandAction(gt.ctrans, gt.trans);
    Emulator.waitFor(label, 10000, () -> label.equals(gt.text.getLabel()));
  }

  @Test
  public void aSearchReachingTheReplysEndFindsNothing() throws Exception {
    // bytesFind is private, so it is called by reflection; a reply that ends partway through the
    // search bytes must give -1.
    Method find = GT.class.getDeclaredMethod("bytesFind", byte[].class, byte[].class);
    find.setAccessible(true);
    assertEquals(-1, find.invoke(new GT("t", "", 100, 0), "text/html; ch".getBytes(), "charset=".getBytes()));
  }

  @Test
  public void eitherGaugeMovesTheOtherAndTheLight() {
    // Setting fine to 73 gives coarse 73 / 10 = 7 and a light of 73; setting coarse to 4 gives
    // fine 4 * 10 = 40 and a light of 40.
    Brightness screen = new Brightness("t");
    Gauge fine = (Gauge) screen.get(0);
    Gauge coarse = (Gauge) screen.get(1);
    fine.setValue(73);
    screen.itemStateChanged(fine);
    assertEquals(7, coarse.getValue());
    assertEquals(73, DeviceControl.levels[0]);
    coarse.setValue(4);
    screen.itemStateChanged(coarse);
    assertEquals(40, fine.getValue());
    assertEquals(40, DeviceControl.levels[0]);
  }
}
