package unnamed.stubs;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class UpdateEndpoint implements HttpHandler {

    private final StandInServer server;

    UpdateEndpoint(StandInServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
