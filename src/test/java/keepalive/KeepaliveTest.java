/*
 * Runs Keepalive three times in one emulator to check that its two auto options survive an exit
 * and act at the next start. The first run saves both options on destroyApp. The second shows the
 * failed auto connect and checks that Connect returns at once while the peer's accept queue is
 * full. The third starts against KeepalivePeer, connects by itself and then minimizes. The helper
 * shown() waits for the MIDlet's own display before reading its current screen.
 */
package keepalive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.Emulator;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.KeepalivePeer;

/** Keepalive's auto options: saved on exit, applied at the next start; Connect off the UI thread. */
public class KeepaliveTest {

  @Test
  public void autoOptionsSavedOnExitConnectAndMinimizeAtTheNextStart() throws Exception {
    Emulator.start("keepalive.jad", "keepalive.Keepalive");
    Emulator.waitFor("Keepalive", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Keepalive);
    Keepalive first = (Keepalive) MIDletBridge.getCurrentMIDlet();
    Form form = shown(first, Form.class);
    assertEquals("nothing saved: no connect", "", ((StringItem) form.get(0)).getText());
    ((ChoiceGroup) form.get(1)).setSelectedFlags(new boolean[] {true, true});
    // destroyApp is where the selected options are saved.
    first.destroyApp(false);

    // No peer listens yet: the auto connect fails with the error alert.
    Keepalive second = new Keepalive();
    // The failing auto connect shows its alert before startApp is even called.
    shown(second, Alert.class);
    second.startApp();
    form = shown(second, Form.class);
    StringItem status = (StringItem) form.get(0);
    assertEquals(" ошибка", status.getText());
    boolean[] flags = new boolean[2];
    ((ChoiceGroup) form.get(1)).getSelectedFlags(flags);
    // Both auto options are restored as saved.
    assertArrayEquals(new boolean[] {true, true}, flags);

    // Connect returns at once while the peer's queue is full; the connection follows its accept.
    ServerSocket slow = new ServerSocket(18081, 1);
    Socket[] queued = {new Socket("127.0.0.1", 18081), new Socket("127.0.0.1", 18081)};
    Field connect = Keepalive.class.getDeclaredField("connectCommand");
    connect.setAccessible(true);
    Command command = (Command) connect.get(second);
    // The command runs on its own thread, so a blocking connect would keep that thread alive past
    // the 1 s join.
    Thread press = new Thread(() -> second.commandAction(command, null));
    press.start();
    press.join(1000);
    assertFalse("the press waits for no connection", press.isAlive());
    // Accepting both queued sockets frees the queue, and the pending connection then completes.
    slow.accept();
    slow.accept();
    Emulator.waitFor("the connection", 10000, () -> status.getText().equals(" подключено"));
    // The port is freed so the peer below can listen on it.
    slow.close();

    Thread peer = new Thread(() -> {
      try {
        KeepalivePeer.main(new String[] {"18081"});
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    peer.setDaemon(true);
    peer.start();
    // The pause gives the peer time to start listening before the third run connects.
    Thread.sleep(300);
    boolean[] paused = {false};
    // pauseApp is overridden to record the auto minimize instead of pausing.
    Keepalive third = new Keepalive() {
      public void pauseApp() {
        paused[0] = true;
      }
    };
    third.startApp();
    assertEquals(" подключено", ((StringItem) shown(third, Form.class).get(0)).getText());
    Emulator.waitFor("the auto minimize", 3000, () -> paused[0]);
  }

  private static <T> T shown(Keepalive midlet, Class<T> type) throws Exception {
    // the MIDlet makes its display first: Display.getDisplay before that would make another
    Emulator.waitFor("the display", 5000, () -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null);
    Display display = Display.getDisplay(midlet);
    // Waits until the current screen is of the wanted type, then returns it cast.
    Emulator.waitFor(type.getSimpleName(), 5000, () -> type.isInstance(display.getCurrent()));
    return type.cast(display.getCurrent());
  }
}
