/*
 * Stand-in for the JSR-211 content handler API (javax.microedition.content): told when an
 * Invocation is waiting at a handler's server.
 */
package javax.microedition.content;

public interface RequestListener {

  void invocationRequestNotify(ContentHandlerServer server);
}
