/*
 * Stand-in for the phone's SMS modem behind Connector.open("sms://NUMBER"). MicroEmulator opens a
 * scheme through the class org.microemu.cldc.<scheme>.Connection, and this one, ahead of the
 * microemu-jsr-120 jar on the class path, takes the place of that jar's connection, which does
 * nothing. Instead of sending, it records each message: in sent, and as a line "address<TAB>text"
 * appended to the file named by the system property sms.log, if set. A message with no number
 * fails as on a phone.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

  /** The messages sent in this VM, each {address, text}. */
  public static final Vector sent = new Vector();

  private String address;

  public javax.microedition.io.Connection open(String name) throws IOException {
    Connection connection = new Connection();
    connection.address = name;
    return connection;
  }

  public Message newMessage(String type) {
    return newMessage(type, address);
  }

  public Message newMessage(String type, String to) {
    Text message = new Text();
    message.setAddress(to);
    return message;
  }

  public int numberOfSegments(Message message) {
    return 1;
  }

  public Message receive() throws IOException {
    throw new IOException("the modem stand-in receives nothing");
  }

  public void send(Message message) throws IOException {
    String to = message.getAddress();
    if (to == null || !to.startsWith("sms://") || to.length() == 6) {
      throw new IOException("no number: " + to);
    }
    String text = ((TextMessage) message).getPayloadText();
    synchronized (sent) {
      sent.addElement(new String[] {to, text});
      String log = System.getProperty("sms.log");
      if (log != null) {
        Writer out = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
        out.write(to + "\t" + text + "\n");
        out.close();
      }
    }
  }

  public void setMessageListener(MessageListener listener) {
  }

  public void close() {
  }

  private static final class Text implements TextMessage {

    private String address;
    private String text;

    public String getAddress() {
      return address;
    }

    public void setAddress(String address) {
      this.address = address;
    }

    public Date getTimestamp() {
      return null;
    }

    public String getPayloadText() {
      return text;
    }

    public void setPayloadText(String text) {
      this.text = text;
    }
  }
}
