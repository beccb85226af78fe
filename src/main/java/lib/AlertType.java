package lib;

/**
 * Gives the platform's alert types (ERROR, INFO, ...) under the program's own name.
 */
public class AlertType extends javax.microedition.lcdui.AlertType {

  protected AlertType() {
  }
}
