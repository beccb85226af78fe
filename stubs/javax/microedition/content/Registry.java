/*
 * Stand-in for the JSR-211 content handler registry (javax.microedition.content): handlers
 * registered by class name and ID in this VM, and invoke() to hand one of them a URL as another
 * application would.
 */
package javax.microedition.content;

import java.util.Hashtable;

public class Registry {

  private static final Hashtable servers = new Hashtable();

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
    servers.put(classname, server);
    return server;
  }

  /** Hands the URL to the handler registered under this ID, as another application would. */
  public static boolean invoke(String id, String url) {
    ContentHandler handler = new Registry().forID(id, true);
    if (handler == null) {
      return false;
    }
    ((ContentHandlerServer) handler).deliver(new Invocation(url));
    return true;
  }
}
