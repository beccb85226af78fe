/*
 * Checks UA.getProperty: with bchangeInfo set, microedition.platform comes from sphone[0] while
 * other keys still come from the system; once cleared, the platform comes from the system too, and
 * a null key throws.
 */
package app.browser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UATest {

  @Test
  public void platformComesFromSphoneWhileChangeInfoIsSet() {
    System.setProperty("microedition.platform", "system");
    UA.bchangeInfo = true;
    assertEquals(UA.sphone[0], UA.getProperty("microedition.platform"));
    assertEquals(System.getProperty("java.version"), UA.getProperty("java.version"));
    UA.bchangeInfo = false;
    assertEquals("system", UA.getProperty("microedition.platform"));
  }

  @Test(expected = NullPointerException.class)
  public void nullKeyThrowsWhileChangeInfoIsSet() {
    UA.bchangeInfo = true;
    UA.getProperty(null);
  }
}
