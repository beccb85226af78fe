package lib;

import java.util.Vector;

/**
 * Holds the indexes that classes registered while loading; reset() returns each registered
 * class's statics to their start values.
 */
public abstract class Stack {

  private final Vector indexes;

  protected Stack(Vector indexes) {
    this.indexes = indexes;
  }

  public abstract void cinitclones(int i);

  public abstract void clears(int i);

  public final void reset() {
    for (int i = 0; i < indexes.size(); i++) {
      int index = ((Integer) indexes.elementAt(i)).intValue();
      clears(index);
      cinitclones(index);
    }
  }
}
