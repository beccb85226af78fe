package app.browser;

import app.GameContext;

import java.io.IOException;
import java.io.InputStream;

public final class StreamReader extends InputStream {

  public GameContext context;

  // Flag if Input stream is closed
  public boolean closed;

  public boolean finished;

  public boolean failed;

  // Handle passed on when the stream is released
  public int handle;

  // Buffer receiving the read data
  public byte[] buffer;

  public int position;

  // Number of bytes to read
  public int length;

  public int state;
  // offset within the buffer where to store the read data
  public int offset;
  /**
   * Single byte temp array to receive a single byte read.
   */
  private byte singleByte[] = new byte[1];

  public final int getState( )
  {
    // Bit 16 is added while GameContext.debugMode is set; for example, state 32 reads back as 48.
    return ( (state ) | ( GameContext.debugMode ? 16 : 0 ) );
  }

  public final void closeAndReset() throws IOException
  {
     this.close();
    // If close throws, state keeps its old value and resetState is not called.
    this.state = 32;
    GameContext.resetState(true);
  }

  /*
   * @see java.io.InputStream#read()
   */
  public final int read() throws IOException
  {
    // At the end of the stream this is -1; otherwise the mask keeps the byte in 0..255 instead of
    // sign-extending.
    return this.read(singleByte, 0, 1) < 0 ? -1 : singleByte[0] & 0xff;
  }

  /*
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public final int read(byte[] data, int offset, int length) throws IOException
  {
    // These fields are set before startRead so the request is visible to it.
    this.offset = offset;
    this.length = length;
    this.buffer = data;

    GameContext.startRead(this);

    // The loop returns length once buffer has been cleared. It throws only when closed is set
    // while a buffer is still pending. Otherwise it asks the context to fill the buffer and waits
    // up to 1000 ms per round.
    while( !(this.closed && this.buffer != null ) ) {
    if ( this.buffer == null ) {
    return this.length;
    }

    context.readInto(this);
      GameContext.waitFor(this, 1000);
    }

    throw new IOException();
  }

  /*
   * @see java.io.InputStream#close()
   */
  public final void close() throws IOException
  {
    this.context.release(this.handle, 6);
  }

  public final void markClosed(boolean alsoClose) throws IOException
  {
        // closed is set before close() so a read loop sees it even if close throws.
        this.closed = true;
    if ( alsoClose ) {
    this.close();
    }
  }

  public final void flush()
  {
    context.sync();
  }

  public final String getPageTitle()
  {
    return context.pageTitle;
  }

  public final boolean isStreaming()
  {
       return context.streaming;
  }

}
