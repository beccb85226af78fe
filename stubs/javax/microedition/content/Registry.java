/*
 * Stand-in for the JSR-211 content handler registry (javax.microedition.content): handlers
 * registered by class name and ID in this VM, and invoke() to hand one of them a URL as another
 * application would. A request for an ID no handler has registered yet waits, as the platform
 * would start that application, and reaches the handler when it registers.
 */
package javax.microedition.content;

import java.util.Hashtable;
import java.util.Vector;

public class Registry {

  private static final Hashtable servers = new Hashtable();
  private static final Hashtable waiting = new Hashtable();

  private Registry() {
  }

  public static Registry getRegistry(String classname) {
    return new Registry();
  }

  public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
    ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
    if (server == null) {
      throw new ContentHandlerException("not registered: " + classname);
    }
    return server;
  }

  public ContentHandler forID(String id, boolean exact) {
    java.util.Enumeration e = servers.elements();
    while (e.hasMoreElements()) {
      ContentHandlerServer server = (ContentHandlerServer) e.nextElement();
      if (exact ? server.getID().equals(id) : server.getID().startsWith(id)) {
        return server;
      }
    }
    return null;
  }

  public ContentHandlerServer register(String classname, String[] types, String[] suffixes,
      String[] actions, Object[] actionnames, String id, String[] accessAllowed) {
    ContentHandlerServer server = new ContentHandlerServer(id);
    synchronized (waiting) {
      servers.put(classname, server);
      Vector requests = (Vector) waiting.remove(id);
      for (int i = 0; requests != null && i < requests.size(); i++) {
        server.deliver((Invocation) requests.elementAt(i));
      }
    }
    return server;
  }

  /**
   * Hands the URL to the handler registered under this ID, as another application would, or keeps
   * it for the handler that registers the ID later. The Invocation shows how the handler finished.
   */
  public static Invocation invoke(String id, String url) {
    Invocation invocation = new Invocation(url);
    ContentHandler handler;
    synchronized (waiting) {
      if ((handler = new Registry().forID(id, true)) == null) {
        Vector requests = (Vector) waiting.get(id);
        if (requests == null) {
          waiting.put(id, requests = new Vector());
        }
        requests.addElement(invocation);
        return invocation;
      }
    }
    ((ContentHandlerServer) handler).deliver(invocation);
    return invocation;
  }
}
