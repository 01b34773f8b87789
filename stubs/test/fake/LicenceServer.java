/*
 * Stand-in for the licence server (RetrofitService at NetworkModule's base URL,
 * AppConstants.licenseServerUrl), run on 127.0.0.1 at a free port with the JDK's HttpServer.
 * It ALWAYS REFUSES, whatever key or app name it is sent:
 *   POST /license/validate  200 {"is_available":false}
 *   POST /license/profile   404 {"message":"no licence profile for this key"}
 *   anything else           404
 * It keeps each request ("METHOD path body") so a caller can see what the app sent.
 */
package fake;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenceServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for AppConstants.licenseServerUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean post = ex.getRequestMethod().equals("POST");
        if (post && path.equals("/license/validate")) {
            FirmwareServer.send(ex, 200, "application/json", "{\"is_available\":false}".getBytes(StandardCharsets.UTF_8));
        } else {
            FirmwareServer.send(ex, 404, "application/json",
                    "{\"message\":\"no licence profile for this key\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
