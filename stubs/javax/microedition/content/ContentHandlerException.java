/*
 * Stand-in for the JSR-211 content handler API (javax.microedition.content): thrown when no
 * handler is registered for a class.
 */
package javax.microedition.content;

public class ContentHandlerException extends java.io.IOException {

  public ContentHandlerException(String reason) {
    super(reason);
  }
}
