/*
 * Opens a socket connection with TCP keepalive switched on and keeps the socket and its streams in
 * fields, showing the outcome in a status line on a form. The constructor restores two saved
 * checkbox flags from a record store. If they are set, it schedules a timer that sends the app to
 * the background and opens the connection at once. The connect command starts a thread that calls
 * connect, which first closes any earlier connection. destroyApp closes the connection and writes
 * the flags back as a two-byte record.
 */
package keepalive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Keepalive extends MIDlet implements CommandListener, Runnable {

  private Display display;
  private Displayable lastDisplayable;
  private Form form;

  private Command minimizeCommand = new Command("Свернуть", Command.BACK, 0);
  private Command exitCommand = new Command("Выход", Command.OK, 0);
  private Command connectCommand = new Command("Подключиться", Command.OK, 0);

  private StringItem status = new StringItem("Статус:", "");
  private ChoiceGroup autoOptions = new ChoiceGroup("Автоматически:", ChoiceGroup.MULTIPLE, new String[] {"сворачивать", "подключаться"}, null);

  private SocketConnection socket;
  private InputStream   input;
  private OutputStream  output;
  Timer minimizer;

  public Keepalive() {
    display = Display.getDisplay(this);

    byte[] settings;
    // Record 1 holds one byte per option, where 1 means selected; for example {1,0} selects
    // auto-minimize only.
    if((settings = loadSettings()) != null)
      autoOptions.setSelectedFlags(new boolean[] {settings[0] == 1, settings[1] == 1});

    form = new Form("Keepalive");
    form.setCommandListener(this);

    form.append(status);
    form.append(autoOptions);
    form.append("\r\n");
    try {
      form.append(Image.createImage("/splash.png"));
    } catch (IOException e) {

    }
    form.append("Keepalive 1.1\r\n" + "Петров П.П.\r\n" + "г. Примерск, 2009");
    form.addCommand(minimizeCommand);
    form.addCommand(exitCommand);
    form.addCommand(connectCommand);

    // The flags are read after any restore, so index 0 is auto-minimize and index 1 is
    // auto-connect.
    boolean[] autoOptions = new boolean[this.autoOptions.size()];
    this.autoOptions.getSelectedFlags(autoOptions);
    if(autoOptions[0])
    {
      minimizer = new Timer();
      // The task runs once, one second later, on the Timer's own thread, which it then ends.
      minimizer.schedule(new KeepaliveTask(this), 1000);
    }
    if(autoOptions[1])connect();
  }

  public void startApp() {
    // On the first start the form is shown; after a pause, the screen that was visible at pause
    // time is restored.
    if(lastDisplayable == null) display.setCurrent(form);
    else display.setCurrent(lastDisplayable);
  }

  public void pauseApp() {
    lastDisplayable = display.getCurrent();
  }

  public void destroyApp(boolean unconditional) {
    closeConnection();

    boolean[] autoOptions = new boolean[this.autoOptions.size()];
    this.autoOptions.getSelectedFlags(autoOptions);
    byte[] settings = new byte[] {autoOptions[0] ? (byte)1 : (byte)0, autoOptions[1] ? (byte)1 : (byte)0};
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("Keepalive", true);
      // An empty store gets its first record, which takes ID 1; later saves overwrite that same
      // ID, the one loadSettings reads.
      if(rs.getNumRecords() == 0)
        rs.addRecord(settings, 0, settings.length);
      else
        rs.setRecord(1, settings, 0, settings.length);
      rs.closeRecordStore();
    } catch (Exception e) {
      // A store that was opened is closed after a failed write too.
      try {rs.closeRecordStore();} catch (Exception ignored) {}
    }
  }

  public final void minimize()
  {
    // Saves the current screen so that startApp can restore it when the app is resumed.
    pauseApp();
    notifyPaused();
    // A null current screen asks the device to move the app to the background.
    display.setCurrent(null);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == minimizeCommand) minimize();
    else
    if (command == exitCommand)
    {
      // Settings are saved before the platform is told that the MIDlet has ended.
      destroyApp(false);
      notifyDestroyed();
    }
    else
    if(command == connectCommand)(new Thread(this)).start();
  }

  public void run() {
    // The press returns at once; the connection is opened on this thread, off the UI event thread.
    connect();
  }

  private void closeConnection()
  {
    // Each resource is closed and nulled on its own, so a failed close still lets the others
    // close, and a second call does nothing.
    if(output != null)
    {
      try {output.close();} catch (IOException e) {}
      output = null;
    }
    if(input != null)
    {
      try {input.close();} catch (IOException e) {}
      input = null;
    }
    if(socket != null)
    {
      try {socket.close();} catch (IOException e) {}
      socket = null;
    }
  }

  /**
   * Synchronized so that calls from the constructor and from repeated presses open one connection
   * at a time.
   */
  private synchronized void connect()
  {
    closeConnection();

    try {
      // An application property named "host" overrides the default socket URL.
      String address = this.getAppProperty("host");
      if(address == null || address.equals(""))
        address = "socket://server4.operamini.com:1080";
      socket = (SocketConnection)Connector.open(address);
      // A nonzero value enables TCP keepalive on the socket.
      socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
      input = socket.openInputStream();
      output = socket.openOutputStream();
      status.setText(" подключено");
    } catch (IOException e) {
      status.setText(" ошибка");
      Alert alert = new Alert("IOException");
      alert.setTimeout(Alert.FOREVER);
      alert.setType(AlertType.ERROR);
      // Prefixing "" turns a null message into the text "null".
      alert.setString("" + e.getMessage());
      display.setCurrent(alert);
    } catch (Exception e) {
      status.setText(" ошибка");
      Alert alert = new Alert("Exception");
      alert.setTimeout(Alert.FOREVER);
      alert.setType(AlertType.ERROR);
      alert.setString("" + e.getMessage());
      display.setCurrent(alert);
    }
  }

  private static byte[] loadSettings()
  {
    byte[] settings;
    RecordStore rs = null;
    try {
      // Passing false makes a missing store throw instead of being created, so settings stay null
      // and the constructor keeps the default flags.
      rs = RecordStore.openRecordStore("Keepalive", false);
      if(rs != null)
        settings = rs.getRecord(1);
      else
        settings = null;
      rs.closeRecordStore();
    } catch (Exception e) {
      settings = null;
      try {rs.closeRecordStore();} catch (Exception ignored) {}
    }
    return settings;
  }
}
