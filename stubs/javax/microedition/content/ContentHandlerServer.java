/*
 * Stand-in for the JSR-211 content handler API (javax.microedition.content): the server side of
 * one registered handler. Requests wait in a queue until the handler takes them.
 */
package javax.microedition.content;

import java.util.Vector;

public class ContentHandlerServer implements ContentHandler {

  private final String id;
  private final Vector requests = new Vector();
  private RequestListener listener;

  ContentHandlerServer(String id) {
    this.id = id;
  }

  public String getID() {
    return id;
  }

  public void setListener(RequestListener listener) {
    this.listener = listener;
    if (listener != null && !requests.isEmpty()) {
      listener.invocationRequestNotify(this);
    }
  }

  public synchronized Invocation getRequest(boolean wait) {
    if (requests.isEmpty()) {
      return null;
    }
    Invocation request = (Invocation) requests.firstElement();
    requests.removeElementAt(0);
    return request;
  }

  public boolean finish(Invocation invocation, int status) {
    invocation.setStatus(status);
    return false;
  }

  /** Queues a request from another application and tells the listener, if one is set. */
  void deliver(Invocation invocation) {
    synchronized (this) {
      requests.addElement(invocation);
    }
    if (listener != null) {
      listener.invocationRequestNotify(this);
    }
  }
}
