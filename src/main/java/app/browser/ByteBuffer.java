package app.browser;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream giving direct access to its internal buffer and count.
 */
public final class ByteBuffer extends ByteArrayOutputStream {

  public ByteBuffer()
  {
  }

  public ByteBuffer(int size)
  {
    super(size);
  }

  /**
   * This is the live array. It can be longer than count and is swapped for a new one when the
   * stream grows.
   */
  public final byte[] getBuffer()
  {
    return buf;
  }

  public final void setCount(int count)
  {
    // The new count becomes the size used by size(), toByteArray() and writeTo().
    this.count = count;
  }

}
