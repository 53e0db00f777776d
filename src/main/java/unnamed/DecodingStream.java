/*
 * Decides on the first read whether to decompress the wrapped stream, then hands out either
 * inflated or unchanged bytes. start reads two bytes: a gzip magic or a valid zlib header creates
 * a JZlib Inflater that is fed from in through the input buffer. Any other start leaves the
 * sniffed bytes held in input, where passThrough hands them out before reading in directly. Every
 * read ends in read(byte[], int, int), which adds each positive count to total. close ends an
 * unfinished inflater and closes in only when closeInput is set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.GZIPException;
import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/**
 * Reads a response body that may be compressed. The first bytes decide: a gzip or a zlib header
 * is inflated, anything else (identity) is passed through unchanged. getTotal counts the bytes
 * handed out.
 */
public final class DecodingStream extends InputStream {

    private final InputStream in;
    private final byte[] input;
    private final boolean closeInput;
    private Inflater inflater;
    private boolean started;
    private boolean ended;
    private boolean inputEnded;
    /** Bytes of input already read but not yet handed out while passing through. */
    private int heldStart;
    private int heldEnd;
    private long total;

    /**
     * mode is 1, the only kind there is: the first bytes decide.
     */
    public DecodingStream(InputStream in, int bufferSize, int mode, boolean closeInput) {
        this.in = in;
        // At least two bytes, so the header sniff in start always fits.
        this.input = new byte[bufferSize < 2 ? 2 : bufferSize];
        this.closeInput = closeInput;
    }

    public final long getTotal() {
        return total;
    }

    public final int read() throws IOException {
        byte[] one = new byte[1];
        int n;
        while ((n = read(one, 0, 1)) == 0) {
        }
        return n < 0 ? -1 : one[0] & 0xff;
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }
        if (!started) {
            start();
        }
        int n = inflater == null ? passThrough(b, off, len) : inflate(b, off, len);
        if (n > 0) {
            total += n;
        }
        return n;
    }

    private void start() throws IOException {
        started = true;
        int n = 0;
        // in.read may return fewer bytes than asked, so this loops until two are read or the
        // stream ends; 0 or 1 bytes are then passed through unchanged.
        while (n < 2) {
            int r = in.read(input, n, 2 - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        heldEnd = n;
        if (n < 2) {
            return;
        }
        int first = input[0] & 0xff;
        int second = input[1] & 0xff;
        if (first == 0x1f && second == 0x8b) {
            inflater = newInflater(JZlib.W_GZIP);
        } else if ((first & 0x0f) == 8 && ((first << 8) | second) % 31 == 0) {
            inflater = newInflater(JZlib.W_ZLIB);
        }
        if (inflater != null) {
            // The sniffed bytes are the start of the compressed data, so they go to the inflater
            // and are no longer held.
            inflater.setInput(input, 0, n, true);
            heldEnd = 0;
        }
    }

    private static Inflater newInflater(JZlib.WrapperType wrapper) throws IOException {
        try {
            return new Inflater(wrapper);
        } catch (GZIPException e) {
            throw new IOException(e.getMessage());
        }
    }

    private int passThrough(byte[] b, int off, int len) throws IOException {
        if (heldStart < heldEnd) {
            int n = Math.min(len, heldEnd - heldStart);
            System.arraycopy(input, heldStart, b, off, n);
            heldStart += n;
            return n;
        }
        return in.read(b, off, len);
    }

    private int inflate(byte[] b, int off, int len) throws IOException {
        if (ended) {
            return -1;
        }
        while (true) {
            // Refills only after the inflater has used all its input; at the end of in, inputEnded
            // is set instead.
            if (inflater.avail_in == 0 && !inputEnded) {
                int r = in.read(input, 0, input.length);
                if (r < 0) {
                    inputEnded = true;
                } else {
                    inflater.setInput(input, 0, r, true);
                }
            }
            inflater.setOutput(b, off, len);
            int err = inflater.inflate(JZlib.Z_NO_FLUSH);
            // After setOutput, next_out_index starts at off, so this is the count produced by this
            // call.
            int n = inflater.next_out_index - off;
            if (err == JZlib.Z_STREAM_END) {
                ended = true;
                inflater.end();
                // Bytes produced in the final call are returned first; later calls see ended and
                // return -1.
                return n > 0 ? n : -1;
            }
            if (err != JZlib.Z_OK && err != JZlib.Z_BUF_ERROR) {
                throw new IOException("inflate error " + err + ": " + inflater.msg);
            }
            if (n > 0) {
                return n;
            }
            // No output and no more input before Z_STREAM_END means the compressed data was cut
            // short.
            if (inputEnded) {
                throw new IOException("compressed data ended early");
            }
            // A buffer error with input still unused and no output would repeat without end, so it
            // throws.
            if (err == JZlib.Z_BUF_ERROR && inflater.avail_in > 0) {
                throw new IOException("inflate made no progress");
            }
        }
    }

    public final int available() throws IOException {
        if (inflater == null) {
            return (heldEnd - heldStart) + (started ? in.available() : 0);
        }
        return 0;
    }

    public final void close() throws IOException {
        // ended stops end being called a second time after Z_STREAM_END.
        if (inflater != null && !ended) {
            inflater.end();
            ended = true;
        }
        if (closeInput) {
            in.close();
        }
    }
}
