package lib;

/**
 * The program's MIDlet base: a MIDP MIDlet, so the platform starts, pauses and destroys it.
 */
public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
