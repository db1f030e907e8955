/*
 * Buffers writes to a file stream in a byte array borrowed from a pool. Bytes reach the file when
 * the buffer fills, on flush and on close. index counts the buffered bytes. close flushes, closes
 * the file, then returns the array to the pool and sets the field to null, so the stream must not
 * be written after close.
 */
package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class PooledBufferedOutputStream extends OutputStream {
    public final FileOutputStream out;
    public final BufferArrayPool pool;
    public byte[] buffer;
    public int index;

    public PooledBufferedOutputStream(final FileOutputStream out, final BufferArrayPool pool) {
        this.out = out;
        this.pool = pool;
        this.buffer = (byte[])pool.acquire(byte[].class, 65536);
    }

    @Override
    public final void close() throws IOException {
        final OutputStream z = this.out;
        try {
            // The file is closed in finally, so it is closed even when flushing throws.
            this.flush();
        }
        finally {
            z.close();
        }
        final byte[] c = this.buffer;
        // The null check keeps a second close from releasing the array twice.
        if (c != null) {
            this.pool.release(c);
            this.buffer = null;
        }
    }

    @Override
    public final void flush() throws IOException {
        final int d = this.index;
        final OutputStream z = this.out;
        if (d > 0) {
            // Only the filled prefix is written, and index is reset so the buffer is reused from
            // the start.
            z.write(this.buffer, 0, d);
            this.index = 0;
        }
        z.flush();
    }

    @Override
    public final void write(final byte[] b, final int offset, final int length) throws IOException {
        int n = 0;
        // A do-while loop, so a zero-length write runs once, copies nothing and returns.
        do {
            final int n2 = length - n;
            final int n3 = offset + n;
            final int d = this.index;
            final OutputStream z = this.out;
            // With an empty buffer and at least a buffer's worth of input left, the input goes
            // straight to the file without copying. Example with a 65536-byte buffer: 100 bytes
            // buffered and a write of 70000 copies 65436, fills and writes out the buffer, then
            // copies the remaining 4564 because 4564 is less than 65536.
            if (d == 0 && n2 >= this.buffer.length) {
                z.write(b, n3, n2);
                return;
            }
            final int count = Math.min(n2, this.buffer.length - d);
            System.arraycopy(b, n3, this.buffer, this.index, count);
            final int filled = this.index + count;
            this.index = filled;
            n += count;
            final byte[] c2 = this.buffer;
            // buffer.length, not the size requested from the pool, decides when the buffer counts
            // as full.
            if (filled == c2.length && filled > 0) {
                z.write(c2, 0, filled);
                this.index = 0;
            }
        } while (n < length);
    }

    @Override
    public final void write(final byte[] array) throws IOException {
        this.write(array, 0, array.length);
    }

    @Override
    public final void write(int d) throws IOException {
        final byte[] c = this.buffer;
        final int d2 = this.index;
        this.index = d2 + 1;
        // The byte cast keeps only the low 8 bits of d, as OutputStream.write(int) requires.
        c[d2] = (byte)d;
        d = this.index;
        if (d == c.length && d > 0) {
            this.out.write(c, 0, d);
            this.index = 0;
        }
    }
}
