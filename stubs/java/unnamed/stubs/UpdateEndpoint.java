/*
 * Stand-in for the vendor's update server ("lite"), which can't be had. POST /lite takes the
 * packet UpdateManager sends (RpcBuffer "getLite" with "cb" = the UpdateRequest, encrypted with
 * AppState.requestKey), reads requestFlags and answers result 0 with an UpdateResponse ("stLiteRsp")
 * whose sections for those flags come from the small files in stubs/update (the folder beside the
 * pages folder), computed from the request: the offer from its buildNumber; quick links, hot words
 * and the notice only while the request's version of them differs from the file's; the links, like
 * the home content, each time; the pending pages whose names no request has handed back yet
 * (flag 16); the file list for the file names it carries. GET /lite/help serves the help page.
 * "${base}" in the files becomes this server's URL.
 */
package unnamed.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import unnamed.AppState;
import unnamed.DataStream;
import unnamed.Encryptor;
import unnamed.RpcBuffer;
import unnamed.UpdateResponse;

final class UpdateEndpoint implements HttpHandler {

    private final StandInServer server;
    /** The names of the pending pages requests have handed back (flag 16). */
    private final Vector handedBack = new Vector();

    UpdateEndpoint(StandInServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] reply;
            String type = "application/octet-stream";
            if ("GET".equals(exchange.getRequestMethod())) {
                reply = text("help.wml").getBytes(StandardCharsets.UTF_8);
                type = "text/vnd.wap.wml; charset=utf-8";
            } else {
                reply = answer(exchange.getRequestBody().readAllBytes());
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private byte[] answer(byte[] packet) throws IOException {
        RpcBuffer call = new RpcBuffer();
        call.decode(packet);
        byte[] sealed = (byte[]) call.get(new byte[0], "cb");
        byte[] plain = new byte[sealed.length - 8];
        Encryptor.crypt(sealed, 8, plain, 0, plain.length, sealed, AppState.requestKey);
        DataStream request = new DataStream(plain, 0);
        int flags = (int) request.readNumber(0, true);
        UpdateResponse r = new UpdateResponse();
        if ((flags & 1) != 0) {
            String[] account = lines("account.txt");
            r.accountInfo = account[0] + ";" + account[1];
            r.sessionIdBytes = ("S" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
            r.serverTime = System.currentTimeMillis() / 1000;
            r.liteServerUrl = server.base() + "lite";
            r.secondaryServerUrl = r.liteServerUrl;
            r.primaryToken = "t1".getBytes();
            r.secondaryToken = "t2".getBytes();
            r.tertiaryToken = "t3".getBytes();
            r.pendingPages = new Vector();
            for (String page : lines("pending.txt")) {
                // "name | url" goes as "name\nurl" until a request hands its name back
                byte[] bytes = page.replace(" | ", "\n").getBytes(StandardCharsets.UTF_8);
                if (!handedBack.contains(page.substring(0, page.indexOf(" | ")))) {
                    r.pendingPages.addElement(bytes);
                }
            }
        }
        if ((flags & 2) != 0) {
            String[] offer = lines("offer.txt");
            // UpdateRequest.buildNumber, tag 5
            r.updateType = request.readNumber(5, false) >= Integer.parseInt(offer[0]) ? 0 : Integer.parseInt(offer[1]);
            r.updateUrl = offer[2];
            r.updateMessage = offer[3];
        }
        if ((flags & 4) != 0) {
            // the request's versions: quick links tag 27, hot words 23
            String[] quick = lines("quicklinks.txt");
            if (Integer.parseInt(quick[0]) != request.readNumber(27, false)) {
                r.quickLinksVersion = Integer.parseInt(quick[0]);
                r.quickLinks = pairs(quick, 1, -1);
            }
            byte[] home = text("home.wml").getBytes(StandardCharsets.UTF_8);
            r.contentKey = "home" + Arrays.hashCode(home);
            r.contentData = home;
            String[] links = lines("links.txt");
            r.linksVersion = Integer.parseInt(links[0]);
            r.linkTitles = pairs(links, 1, 0);
            r.linkUrls = pairs(links, 1, 1);
            String[] hot = lines("hotwords.txt");
            if (Integer.parseInt(hot[0]) != request.readNumber(23, false)) {
                r.hotWordsVersion = Integer.parseInt(hot[0]);
                r.hotWords = pairs(hot, 1, -1);
            }
            String[] notice = lines("notice.txt");
            r.noticeVersion = Integer.parseInt(notice[1]);
            if (r.noticeVersion != request.readNumber(24, false)) {
                // a notice the client has not seen (UpdateRequest.noticeVersion, tag 24)
                r.noticeType = Integer.parseInt(notice[0]);
                r.noticeStamp = Integer.parseInt(notice[2]);
                r.noticeContent = notice[3];
            }
        }
        if ((flags & 8) != 0) {
            r.splashData = Files.readAllBytes(server.updateFile("splash.png").toPath());
            r.splashId = 1;
            r.splashVersion = Arrays.hashCode(r.splashData);
        }
        if ((flags & 16) != 0) {
            // the pending pages handed back by name (UpdateRequest.pageNames, tag 31), sent no more
            handedBack.addAll(request.readVector(31));
        }
        if ((flags & 64) != 0) {
            String[] sites = lines("sites.txt");
            r.siteListVersion = Integer.parseInt(sites[0]);
            r.sitePatterns = pairs(sites, 1, 0);
            r.siteReplacements = pairs(sites, 1, 1);
        }
        if ((flags & 128) != 0) {
            // the file names the request carries (UpdateRequest.fileNames, tag 33), in order
            String[] files = lines("files.txt");
            r.updateFileNames = request.readVector(33);
            r.updateFileUrls = pairs(files, 0, 0);
            r.updateFileInfo = pairs(files, 0, 1);
        }
        RpcBuffer reply = new RpcBuffer();
        reply.setFunctionName("getLite");
        reply.setServantName("lite");
        reply.put("", Integer.valueOf(0));
        reply.put("stLiteRsp", r);
        return reply.encode();
    }

    /** The file as text, "${base}" replaced by this server's URL. */
    private String text(String name) throws IOException {
        return new String(Files.readAllBytes(server.updateFile(name).toPath()), StandardCharsets.UTF_8).replace("${base}", server.base());
    }

    /** The lines of the file that are neither blank nor '#' comments. */
    private String[] lines(String name) throws IOException {
        return text(name).lines().filter(l -> !l.isBlank() && !l.startsWith("#")).toArray(String[]::new);
    }

    /**
     * From line `from` on, field `field` of each "a | b | c" line; field -1 gives every field of
     * every line in a row.
     */
    private static Vector pairs(String[] lines, int from, int field) {
        Vector v = new Vector();
        for (int i = from; i < lines.length; i++) {
            String[] parts = lines[i].split(" \\| ");
            if (field < 0) {
                for (String p : parts) {
                    v.addElement(p);
                }
            } else {
                v.addElement(parts[field]);
            }
        }
        return v;
    }
}
