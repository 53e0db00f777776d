package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.GZIPException;
import com.jcraft.jzlib.JZlib;

/**
 * Compresses everything written to it into zlib format (RFC 1950) on out, at the given level
 * (1 fastest ... 9 smallest). close finishes the stream and closes out.
 */
public final class DeflateOutputStream extends OutputStream {

    private final OutputStream out;
    private final Deflater deflater;
    private final byte[] buffer = new byte[1024];
    private boolean finished;

    public DeflateOutputStream(OutputStream out, int level) throws IOException {
        this.out = out;
        try {
            this.deflater = new Deflater(level);
        } catch (GZIPException e) {
            throw new IOException(e.getMessage());
        }
    }

    public final void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        if (finished) {
            throw new IOException("stream finished");
        }
        if (len <= 0) {
            return;
        }
        deflater.setInput(b, off, len, true);
        while (deflater.avail_in > 0) {
            deflate(JZlib.Z_NO_FLUSH);
        }
    }

    /**
     * Runs the deflater once with flush and writes what it produced.
     */
    private int deflate(int flush) throws IOException {
        deflater.setOutput(buffer, 0, buffer.length);
        int err = deflater.deflate(flush);
        if (err != JZlib.Z_OK && err != JZlib.Z_STREAM_END && err != JZlib.Z_BUF_ERROR) {
            throw new IOException("deflate error " + err);
        }
        int n = buffer.length - deflater.avail_out;
        if (n > 0) {
            out.write(buffer, 0, n);
        }
        return err;
    }

    /**
     * Writes out all data written so far (a sync flush) and flushes out.
     */
    public final void flush() throws IOException {
        if (!finished) {
            int err;
            do {
                err = deflate(JZlib.Z_SYNC_FLUSH);
            } while (deflater.avail_out == 0 && err != JZlib.Z_BUF_ERROR);
        }
        out.flush();
    }

    public final void close() throws IOException {
        if (!finished) {
            finished = true;
            while (deflate(JZlib.Z_FINISH) != JZlib.Z_STREAM_END) {
            }
            deflater.end();
        }
        out.close();
    }
}
