/*
 * Holds the output buffer and counters of a compression-style stream, plus an Adler-32 checksum
 * helper. readOutput hands the context to its Renderer's deflate. copyToOutput moves bytes the
 * Renderer has pending into output, advancing the positions and counts on both sides.
 */
package app.mobile.microedition.lcdui;

import app.browser.UA;

public final class GameContext
{
    public GameContext()
    {
    }

    /**
     * Standard Adler-32: a null array gives the initial value 1, and updating 1 with the byte a
     * (97) gives s1 = 98, s2 = 98, result 0x00620062.
     */
    static final long adler32(long adler, byte[] data, int offset, int length)
    {
        if (data == null) {
            return 1L;
        }
        long s1 = adler & 0xffff;
        long s2 = adler >> 16 & 0xffff;

        while (length > 0) {
            // Both sums are reduced modulo 65521, the largest prime below 65536, after at most
            // 5552 bytes, the usual bound that keeps them small.
            int k = length < 5552 ? length : 5552;
            length -= k;
            for (;k >= 16; k -= 16)
            {
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
                s1 += data[offset++]&0xff;s2+=s1;
            }
            if (k != 0)
                for (;;) {
                    s1 += data[offset++]&0xff;
                    s2 += s1;
                    if (--k == 0) break;
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }
        return (s2 << 16 | s1);
    }

    public final int readOutput(int mode)
    {
        if (source == null) {
            // With no Renderer attached, -2 is returned and the buffers are left untouched.
            return -2;
        }
        return source.deflate(this, mode);
    }

    // Moves as many pending bytes of the source as fit into the output buffer.
    final void copyToOutput()
    {
        // With 10 bytes pending and 4 bytes of room, 4 are copied and 6 stay pending; this method
        // assumes a Renderer is attached.
        int len = source.available;if(len > outputRemaining)len=outputRemaining;if(len==0)return;
        UA.arraycopy(source.buffer, source.readPos,
                         output, outputPos, len);
        outputPos += len;
        source.readPos += len;
        bytesWritten += len;
        outputRemaining -= len;
        source.available -= len;
        // A drained source restarts at the front of its buffer.
        if (source.available == 0) source.readPos = 0;
    }

    public int outputRemaining;
    public int outputPos;
    public byte[] output;
    public int inputRemaining;
    public int flags;
    public long checksum;
    Renderer source;
    public byte[] input;
    public long bytesRead;
    public long bytesWritten;
}
