/*
 * Checks the request compressor and the reply reader separately from the browser. Compressed bytes
 * are inflated with the standard java.util.zip.Inflater and must equal the input. The stream that
 * the lcdui GameContext and Renderer build in small pieces must match GameContext.compress byte
 * for byte. StreamReader is read through a DataInputStream until the end and then after it is
 * closed.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.browser.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;

/** The request's deflate stream and the reply's StreamReader, on their own rules. */
public class DeflateTest {

  /**
   * The caller must know the uncompressed size. Exactly that many bytes must come out, and the
   * result is returned for comparison.
   */
  private static byte[] inflate(byte[] packed, int size) throws Exception {
    Inflater inflater = new Inflater();
    inflater.setInput(packed);
    byte[] out = new byte[size];
    assertEquals(size, inflater.inflate(out));
    assertEquals("a whole zlib stream, its adler32 trailer checked", true, inflater.finished());
    return out;
  }

  @Test
  public void compressMakesZlibStreamsOfAnySize() throws Exception {
    // Seeding Random with the size gives the same data on every run.
    for (int size : new int[] {0, 1, 65535, 65536 + 70000}) {
      byte[] data = new byte[size];
      new Random(size).nextBytes(data);
      assertArrayEquals(data, inflate(GameContext.compress(data), size));
    }
  }

  @Test
  public void aSmallOutputBufferTakesTheStreamInPieces() throws Exception {
    byte[] data = "url, referrer and post data".getBytes("UTF-8");
    app.mobile.microedition.lcdui.GameContext stream = new app.mobile.microedition.lcdui.GameContext();
    assertEquals("no source attached", -2, stream.readOutput(4));
    // The constructor attaches the Renderer to the stream as its source and starts the checksum.
    new app.mobile.microedition.lcdui.Renderer(stream);
    stream.input = data;
    stream.inputRemaining = data.length;
    java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
    int result;
    // The loop gives each pass a fresh 7-byte output and repeats while readOutput returns 0. For
    // these 27 bytes, Renderer queues a 2-byte header, a 5-byte block header, the 27 data bytes
    // and a 4-byte checksum, 38 bytes in all. That takes six passes.
    do {
      stream.output = new byte[7];
      stream.outputPos = 0;
      stream.outputRemaining = 7;
      result = stream.readOutput(4);
      packed.write(stream.output, 0, stream.outputPos);
    } while (result == 0);
    assertEquals(packed.size(), stream.bytesWritten);
    assertArrayEquals(GameContext.compress(data), packed.toByteArray());
  }

  @Test
  public void streamReaderReadsUntilTheEndAndFailsWhenClosed() throws Exception {
    GameContext session = new GameContext(1, null);
    // The value 200 checks the unsigned read, since a signed byte would read it back as -56.
    session.input = new ByteArrayInputStream(new byte[] {0, (byte) 200, 3});
    StreamReader reader = new StreamReader();
    reader.context = session;
    DataInputStream in = new DataInputStream(reader);
    assertEquals(0, in.readUnsignedByte());
    assertEquals(200, in.readUnsignedByte());
    // A plain read reports the end as -1, while the DataInputStream read below turns the end into
    // EOFException.
    assertEquals(3, reader.read());
    assertEquals(-1, reader.read());
    try {
      in.readUnsignedByte();
      fail("read past the end");
    } catch (EOFException e) {
    }
    // Once the reader is marked closed, any further read has to throw IOException.
    reader.markClosed(false);
    try {
      reader.read(new byte[1], 0, 1);
      fail("read on a closed reader");
    } catch (IOException e) {
    }
  }
}
