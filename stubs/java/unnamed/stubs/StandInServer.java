/*
 * Stand-in for the vendor's servers, which can't be had: one small HTTP server on 127.0.0.1.
 *   /broker  the page proxy (BrokerEndpoint)
 *   /lite    the update server (UpdateEndpoint)
 *   /        the web sites pages come from: the sample pages and files under stubs/pages
 *            (PageEndpoint)
 * The port is the first argument, else 8080; 0 picks a free port (tests). The program reaches it
 * through src/main/resources/settings.txt.
 */
package unnamed.stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

public final class StandInServer {

    private final HttpServer http;
    public final File pages;
    /** Files uploaded through the broker or posted as multipart to a page, by file name. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    private StandInServer(HttpServer http, File pages) {
        this.http = http;
        this.pages = pages;
    }

    public static StandInServer start(int port, File pages) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        StandInServer server = new StandInServer(http, pages);
        http.createContext("/broker", new BrokerEndpoint(server));
        http.createContext("/lite", new UpdateEndpoint(server));
        http.createContext("/", new PageEndpoint(server));
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL of this server, with a trailing slash. */
    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** A file of the update server's folder, stubs/update (the folder beside the pages folder). */
    File updateFile(String name) {
        return new File(new File(pages.getAbsoluteFile().getParentFile(), "update"), name);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = start(port, new File("stubs/pages"));
        System.out.println("stand-in server on " + server.base());
    }
}
