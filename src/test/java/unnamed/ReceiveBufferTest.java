package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.jcraft.jzlib.GZIPOutputStream;

public class ReceiveBufferTest {

    private static byte[] gzip(byte[] plain) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(plain);
        gz.close();
        return out.toByteArray();
    }

    /** A gzip'd body read through DecodingStream into the request's receive buffer in chunks. */
    @Test
    public void gzipBodyIsDecodedIntoTheReceiveBuffer() throws Exception {
        StringBuffer page = new StringBuffer();
        for (int i = 0; i < 400; i++) page.append("<p>line ").append(i).append("</p>\n");
        byte[] plain = page.toString().getBytes("UTF-8");

        DecodingStream in = new DecodingStream(new ByteArrayInputStream(gzip(plain)), 1024, 1, true);
        HttpRequest req = new HttpRequest("http://127.0.0.1/page.wml");
        byte[] chunk = new byte[700];
        ByteArrayOutputStream drained = new ByteArrayOutputStream();
        int n;
        while ((n = in.read(chunk, 0, chunk.length)) >= 0) {
            req.append(chunk, 0, n, true);
            byte[] got = req.getResponse();
            drained.write(got, 0, got.length);
            assertEquals(0, req.getResponse().length);
        }
        req.append(null, 0, 0, false);
        req.getResponse();
        assertFalse("ready is false once the stream has ended", req.ready);
        assertArrayEquals(plain, drained.toByteArray());
        assertEquals(plain.length, in.getTotal());
    }

    /** A plain body (identity encoding) passes through unchanged. */
    @Test
    public void identityBodyPassesThrough() throws Exception {
        byte[] plain = "<wml><card><p>hi</p></card></wml>".getBytes("UTF-8");
        DecodingStream in = new DecodingStream(new ByteArrayInputStream(plain), 1024, 1, true);
        byte[] out = new byte[100];
        int n = 0, r;
        while ((r = in.read(out, n, out.length - n)) > 0) n += r;
        assertEquals(new String(plain, "UTF-8"), new String(out, 0, n, "UTF-8"));
    }
}
