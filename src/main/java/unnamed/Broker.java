package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * The vendor's proxy: page requests and polls are packed into envelopes and POSTed to it
 * (GlobalConfig.serverAddress), and its replies are read by a BrokerParser per load token.
 * <p>
 * An envelope is UTF-8 text lines: the type ("Simplified" or "SPush"), then "name: value" lines,
 * then an empty line, then the body ("length" bytes; an upload's file follows it). A script event
 * sends each changed field as "field: nodeId value", the value URL-encoded; a poll sends each
 * msid as "msid: n". The reply to a poll is "status: n" and one "entry: code Name=n" line per
 * counter; the reply to a page request is described at BrokerParser.
 */
public final class Broker {
    /** BrokerSession by session key (HttpRequest.message). */
    public final Hashtable sessions = new Hashtable();
    /** BrokerParser by load token (HttpRequest.contentType). */
    public final Hashtable parsers = new Hashtable();
    public final CookieStore cookieStore = CookieStore.getInstance();

    /**
     * Completes request from the page request before it is encoded: the URL (after redirects),
     * method, Referer, body type and the cookies held for the URL.
     */
    public final void prepare(BrokerRequest request, HttpRequest source, BrokerSession session) {
        request.url = source.baseUrl;
        request.method = source.method;
        request.referer = source.getHeader("Referer");
        request.contentType = source.getHeader("Content-Type");
        request.cookie = CookieStore.join(cookieStore.getCookies(source.baseUrl));
    }

    /**
     * Drops the parser of the load token.
     */
    public final void release(String token) {
        if (token != null) {
            parsers.remove(token);
        }
    }

    public static byte[] encodeRequest(String token, String type, BrokerRequest request) {
        StringBuffer sb = new StringBuffer(type).append('\n');
        line(sb, "token", token);
        line(sb, "kind", String.valueOf(request.kind));
        line(sb, "url", request.url);
        line(sb, "method", request.method);
        line(sb, "referer", request.referer);
        line(sb, "content-type", request.contentType);
        line(sb, "cookie", request.cookie);
        line(sb, "device", request.deviceId);
        line(sb, "version", request.version);
        line(sb, "message", String.valueOf(request.messageId));
        line(sb, "channel", String.valueOf(request.channel));
        line(sb, "session-token", request.sessionToken);
        line(sb, "protocol", String.valueOf(request.protocol));
        line(sb, "session", request.sessionId);
        if (request.kind == 1) {
            line(sb, "event", String.valueOf(request.jsEvent));
            line(sb, "node", String.valueOf(request.jsNode));
            for (int i = 0; request.eventTarget != null && i < request.eventTarget.length; i++) {
                String value = request.eventData == null || i >= request.eventData.length || request.eventData[i] == null
                        ? "" : ByteUtils.bytesToString(request.eventData[i], 0, request.eventData[i].length);
                line(sb, "field", request.eventTarget[i] + " " + WebResources.urlEncode(value, false));
            }
        }
        if (request.kind == 2) {
            line(sb, "file", ByteUtils.extractFileName(request.filePath) + " " + request.fileSize);
        }
        return withBody(sb, request.body);
    }

    public static byte[] encodePush(String token, String type, PushRequest request) {
        StringBuffer sb = new StringBuffer(type).append('\n');
        line(sb, "token", token);
        line(sb, "kind", String.valueOf(request.kind));
        line(sb, "device", request.deviceId);
        line(sb, "version", request.version);
        line(sb, "channel", String.valueOf(request.channel));
        line(sb, "session-token", request.sessionToken);
        line(sb, "extra", request.extra);
        line(sb, "cookie", request.cookie);
        line(sb, "target", String.valueOf(request.pushTarget));
        for (int i = 0; request.pushPayload != null && i < request.pushPayload.length; i++) {
            line(sb, "msid", String.valueOf(request.pushPayload[i]));
        }
        return withBody(sb, null);
    }

    private static void line(StringBuffer sb, String name, String value) {
        if (value != null) {
            sb.append(name).append(": ").append(value).append('\n');
        }
    }

    private static byte[] withBody(StringBuffer sb, byte[] body) {
        line(sb, "length", String.valueOf(body == null ? 0 : body.length));
        byte[] head = ByteUtils.toUtf8Bytes(sb.append('\n').toString());
        if (body == null || body.length == 0) {
            return head;
        }
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    /**
     * The request that carries envelope to the broker for source: a POST of the same kind that
     * keeps source's attached file.
     */
    public static HttpRequest wrap(HttpRequest source, byte[] envelope) {
        HttpRequest request = new HttpRequest(source.timeout, GlobalConfig.serverAddress, envelope);
        request.method = "POST";
        request.putHeader("Content-Type", "application/octet-stream");
        request.connection = source.connection;
        return request;
    }

    /**
     * Streams the attached file after the body; the bytes sent, 0 or less on failure.
     */
    public static int uploadFile(HttpRequest request, HttpCommunicator communicator) {
        BrokerRequest upload = (BrokerRequest) request.connection;
        InputStream in = null;
        int sent = 0;
        try {
            InputConnection file = (InputConnection) Connector.open(upload.filePath, Connector.READ);
            in = file.openInputStream();
            file.close();
            byte[] chunk = new byte[4096];
            int n;
            while (upload.bytesLeft > 0 && (n = in.read(chunk, 0, Math.min(chunk.length, upload.bytesLeft))) > 0) {
                communicator.outputStream.write(chunk, 0, n);
                upload.bytesLeft -= n;
                upload.chunkIndex++;
                sent += n;
            }
        } catch (Exception e) {
            sent = 0;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return sent;
    }

    /**
     * Reads a poll reply into request.quota.
     */
    public static void onPush(HttpRequest request) {
        byte[] data = request.buffer.toByteArray();
        String[] lines = ByteUtils.split(ByteUtils.bytesToString(data, 0, data.length), "\n");
        QuotaInfo info = new QuotaInfo();
        info.status = -1;
        info.entries = new Vector();
        Vector codes = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("status:")) {
                info.status = Integer.parseInt(line.substring(7).trim());
            } else if (line.startsWith("entry:")) {
                String entry = line.substring(6).trim();
                int blank = entry.indexOf(' ');
                codes.addElement(entry.substring(0, blank));
                info.entries.addElement(ByteUtils.toUtf8Bytes(entry.substring(blank + 1)));
            }
        }
        info.codes = new short[codes.size()];
        for (int i = 0; i < info.codes.length; i++) {
            info.codes[i] = Short.parseShort((String) codes.elementAt(i));
        }
        request.quota = info;
    }
}
