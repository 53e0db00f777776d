/*
 * Stand-in for the vendor's broker (the proxy every page request and message poll goes through).
 * It reads the envelopes that unnamed.Broker writes and answers in the form unnamed.BrokerParser
 * reads:
 *   "Simplified" kind 0  fetches the target URL (method, body, Referer, cookies as sent; redirects
 *                        are passed back for the client to follow), answers a page with the page
 *                        part and one part per <img src> of it, anything else with a download
 *                        offer (kind 54); no answer from the target gives 502, another status is
 *                        passed back as it is.
 *   "Simplified" kind 1  a script event: fetches the page URL with jsnode, jsevent and f<node> =
 *                        value of each changed field as query parameters.
 *   "Simplified" kind 2  an upload streamed after the body: kept in uploads, answered with a page
 *                        that shows its name and size.
 *   "SPush"              a message poll: status 0 and the counts per msid, read at each poll from
 *                        stubs/update/messages.txt.
 * A gzip'd target page gives a gzip'd reply (Content-Encoding: gzip).
 */
package unnamed.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class BrokerEndpoint implements HttpHandler {

    private static final Pattern LINK = Pattern.compile("(\\s(?:href|src|action|ontimer|onenterforward|onenterbackward)\\s*=\\s*)([\"'])([^\"'#][^\"']*)\\2", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMG = Pattern.compile("<img\\s[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final StandInServer server;
    private final AtomicInteger sessions = new AtomicInteger();

    BrokerEndpoint(StandInServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] envelope = exchange.getRequestBody().readAllBytes();
            int end = indexOf(envelope, "\n\n".getBytes(), 0);
            String[] lines = new String(envelope, 0, end, StandardCharsets.UTF_8).split("\n");
            Map<String, String> f = new LinkedHashMap<>();
            List<String> fields = new ArrayList<>();
            List<String> msids = new ArrayList<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                String name = lines[i].substring(0, colon);
                String value = lines[i].substring(colon + 1).trim();
                if (name.equals("field")) {
                    fields.add(value);
                } else if (name.equals("msid")) {
                    msids.add(value);
                } else {
                    f.put(name, value);
                }
            }
            int length = Integer.parseInt(f.getOrDefault("length", "0"));
            byte[] body = java.util.Arrays.copyOfRange(envelope, end + 2, end + 2 + length);
            byte[] rest = java.util.Arrays.copyOfRange(envelope, end + 2 + length, envelope.length);
            if (lines[0].equals("SPush")) {
                push(exchange, msids);
            } else if ("2".equals(f.get("kind"))) {
                upload(exchange, f, rest);
            } else {
                page(exchange, f, fields, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private void push(HttpExchange exchange, List<String> msids) throws IOException {
        int offline = 0;
        int mentioned = 0;
        for (String line : Files.readAllLines(server.updateFile("messages.txt").toPath())) {
            String[] counts = line.split(" \\| ");
            if (msids.contains(counts[0])) {
                offline += Integer.parseInt(counts[1]);
                mentioned += Integer.parseInt(counts[2]);
            }
        }
        String reply = "status: 0\nentry: 0 OffLineMsgNum=" + offline + "\nentry: 0 newMentionedNum=" + mentioned + "\n";
        send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8), false);
    }

    private void upload(HttpExchange exchange, Map<String, String> f, byte[] file) throws IOException {
        String[] nameSize = f.get("file").split(" ");
        server.uploads.put(nameSize[0], file);
        String page = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<wml><card id=\"up\" title=\"Upload\"><p>Received "
                + nameSize[0] + ", " + file.length + " bytes.</p></card></wml>";
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        header(reply, f, new ArrayList<>());
        part(reply, 55, f.get("url"), "text/vnd.wap.wml; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        send(exchange, 200, reply.toByteArray(), false);
    }

    private void page(HttpExchange exchange, Map<String, String> f, List<String> fields, byte[] body) throws IOException {
        String url = f.get("url");
        String method = f.getOrDefault("method", "GET");
        if ("1".equals(f.get("kind"))) {
            StringBuilder q = new StringBuilder(url.contains("?") ? "&" : "?");
            q.append("jsnode=").append(f.get("node")).append("&jsevent=").append(f.get("event"));
            for (String field : fields) {
                String[] nodeValue = field.split(" ", 2);
                String value = URLDecoder.decode(nodeValue.length > 1 ? nodeValue[1] : "", StandardCharsets.UTF_8);
                q.append("&f").append(nodeValue[0]).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
            url += q;
            method = "GET";
            body = new byte[0];
        }
        HttpURLConnection target;
        int status;
        try {
            target = open(url, f.get("cookie"), f.get("referer"));
            target.setRequestMethod(method);
            if (method.equals("POST")) {
                target.setDoOutput(true);
                if (f.get("content-type") != null) {
                    target.setRequestProperty("Content-Type", f.get("content-type"));
                }
                target.getOutputStream().write(body);
            }
            status = target.getResponseCode();
        } catch (IOException e) {
            send(exchange, 502, new byte[0], false);
            return;
        }
        List<String> cookies = new ArrayList<>();
        target.getHeaderFields().forEach((name, values) -> {
            if ("Set-Cookie".equalsIgnoreCase(name)) {
                cookies.addAll(values);
            }
        });
        if (status == 301 || status == 302) {
            if (!cookies.isEmpty()) {
                exchange.getResponseHeaders().put("Set-Cookie", cookies);
            }
            exchange.getResponseHeaders().set("Location", target.getHeaderField("Location"));
            send(exchange, status, new byte[0], false);
            return;
        }
        if (status != 200) {
            send(exchange, status, new byte[0], false);
            return;
        }
        String type = target.getContentType() == null ? "" : target.getContentType();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        header(reply, f, cookies);
        boolean gzip = "gzip".equalsIgnoreCase(target.getContentEncoding());
        if (!(type.contains("wml") || type.contains("html") || type.contains("xml") || type.startsWith("text/"))) {
            target.disconnect();
            String head = "kind: 54\nurl: " + url + "\ntype: " + type
                    + (target.getHeaderField("Content-Disposition") == null ? "" : "\ndisposition: " + target.getHeaderField("Content-Disposition"))
                    + "\nsize: " + target.getContentLengthLong() + "\nreferer: " + f.getOrDefault("referer", "") + "\nlength: 0\n\n";
            reply.write(head.getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, reply.toByteArray(), false);
            return;
        }
        InputStream in = target.getInputStream();
        byte[] page = absolute((gzip ? new GZIPInputStream(in) : in).readAllBytes(), url);
        part(reply, 55, url, type, page);
        Matcher m = IMG.matcher(new String(page, StandardCharsets.UTF_8));
        while (m.find()) {
            String src = URI.create(url).resolve(m.group(1).replace("&amp;", "&")).toString();
            try {
                HttpURLConnection image = open(src, f.get("cookie"), url);
                if (image.getResponseCode() == 200) {
                    part(reply, 52, src, image.getContentType(), image.getInputStream().readAllBytes());
                }
            } catch (IOException e) {
                // an image nobody answers for is left out
            }
        }
        send(exchange, 200, reply.toByteArray(), gzip);
    }

    /**
     * The page with its link, image, form and task addresses made absolute against url, as a
     * transcoding proxy hands pages on (bytes other than those addresses are kept as they are).
     */
    private static byte[] absolute(byte[] page, String url) {
        Matcher m = LINK.matcher(new String(page, StandardCharsets.ISO_8859_1));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String target = m.group(3);
            try {
                target = URI.create(url).resolve(target.replace("&amp;", "&")).toString().replace("&", "&amp;");
            } catch (IllegalArgumentException e) {
                // an address URI cannot read (e.g. with $(var) in it) is left as it is
            }
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + m.group(2) + target + m.group(2)));
        }
        m.appendTail(out);
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static HttpURLConnection open(String url, String cookie, String referer) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        if (cookie != null && cookie.length() > 0) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (referer != null) {
            c.setRequestProperty("Referer", referer);
        }
        return c;
    }

    private void header(ByteArrayOutputStream reply, Map<String, String> f, List<String> cookies) throws IOException {
        String session = f.get("session");
        StringBuilder sb = new StringBuilder("session: ")
                .append(session != null ? session : "s" + sessions.incrementAndGet())
                .append("\ntoken: ").append(f.getOrDefault("token", "")).append('\n');
        for (String cookie : cookies) {
            sb.append("cookie: ").append(cookie).append('\n');
        }
        reply.write(sb.append('\n').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void part(ByteArrayOutputStream reply, int kind, String url, String type, byte[] body) throws IOException {
        String head = "kind: " + kind + "\nurl: " + url + "\ntype: " + type + "\nlength: " + body.length + "\n\n";
        reply.write(head.getBytes(StandardCharsets.UTF_8));
        reply.write(body);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = from; i + what.length <= data.length; i++) {
            if (java.util.Arrays.equals(data, i, i + what.length, what, 0, what.length)) {
                return i;
            }
        }
        return data.length;
    }
}
