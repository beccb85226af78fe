/*
 * Wraps several System methods as static delegates. The exception is getProperty, which returns an
 * entry from sphone for microedition.platform while bchangeInfo is true. The static initialiser
 * calls Static.regClass(14) and then cinitclone, which sets up the generator, the phone table and
 * the streams.
 */
package app.browser;

import java.io.PrintStream;
import java.util.Random;

public class UA {
    public static PrintStream err;
    public static PrintStream out;
    public static boolean bchangeInfo;
    static {
        Static.regClass(14);
        cinitclone();
    }
    public static String[] sphone;
    public static Random rnd;
    public static void cinitclone() {
        UA.rnd = new Random();
        UA.bchangeInfo = true;
        sphone = new String[8];
        sphone[0] = "Mozilla (iPad; U; Gecko Firefox";
        err = System.err;
        out = System.out;
    }
    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) { System.arraycopy(src, srcPos, dest, destPos, length); }
    public static long currentTimeMillis() { return System.currentTimeMillis(); }
    public static void exit(int status) { System.exit(status); }
    public static void gc() { System.gc(); }
    public static String getProperty(String key) {
        // Only sphone[0] is filled, and random(0, 0) returns 0, so this always answers with that
        // first entry.
        if (bchangeInfo && key.equals("microedition.platform")) {
            return sphone[random(0, 0)];
        }
        return System.getProperty(key);
    }
    public static int identityHashCode(Object x) { return System.identityHashCode(x); }
    public static int random(int i, int j) {
        // advances the generator but always returns the lower bound
        rnd.nextInt();
        return i;
    }
}
