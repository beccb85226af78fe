package app.mobile.microedition.lcdui;

/**
 * Deflate state of a GameContext stream: turns the last inputRemaining bytes of the stream's input
 * into a zlib stream of stored blocks, queued in buffer until copyToOutput moves it.
 */
public final class Renderer {

  byte[] buffer = new byte[65535 + 5 + 6];
  int readPos;
  int available;
  /** 0 before the header, 1 while blocks are written, 2 once the trailer is queued. */
  private int state;

  public Renderer(GameContext stream) {
    stream.source = this;
    stream.checksum = GameContext.adler32(0, null, 0, 0);
  }

  /** mode 4 finishes the stream; returns 1 once all of it is in the output, else 0. */
  int deflate(GameContext stream, int mode) {
    for (;;) {
      stream.copyToOutput();
      if (available > 0) {
        return 0;
      }
      if (state == 2) {
        return 1;
      }
      int start = readPos + available;
      if (state == 0) {
        buffer[start++] = 0x78;
        buffer[start++] = 0x01;
        state = 1;
      }
      int length = Math.min(stream.inputRemaining, 65535);
      boolean last = mode == 4 && length == stream.inputRemaining;
      if (length == 0 && !last) {
        available = start - readPos;
        return 0;
      }
      int from = stream.input == null ? 0 : stream.input.length - stream.inputRemaining;
      buffer[start++] = (byte) (last ? 1 : 0);
      buffer[start++] = (byte) length;
      buffer[start++] = (byte) (length >> 8);
      buffer[start++] = (byte) ~length;
      buffer[start++] = (byte) (~length >> 8);
      if (length > 0) {
        System.arraycopy(stream.input, from, buffer, start, length);
        stream.checksum = GameContext.adler32(stream.checksum, stream.input, from, length);
      }
      start += length;
      stream.inputRemaining -= length;
      stream.bytesRead += length;
      if (last) {
        for (int shift = 24; shift >= 0; shift -= 8) {
          buffer[start++] = (byte) (stream.checksum >> shift);
        }
        state = 2;
      }
      available = start - readPos;
    }
  }
}
