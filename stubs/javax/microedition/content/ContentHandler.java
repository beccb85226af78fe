/*
 * Stand-in for the JSR-211 content handler API (javax.microedition.content), which no served jar
 * carries: a handler known to the stand-in Registry.
 */
package javax.microedition.content;

public interface ContentHandler {

  String getID();
}
