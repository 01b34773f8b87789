/*
 * Stand-in for the firmware-update server (the code's getOtaInfo URL, AppConstants.otaServerUrl), run
 * on 127.0.0.1 at a free port with the JDK's HttpServer. It serves, from what it is given:
 *   GET .../getOtaInfo/AD_OTA_AVAILABLE/<model>   {"code","message","data":{"version":"enable","url": the block list, ...}},
 *                                                 "version":"disable" when the folder holds no package for the model
 *   GET .../getOtaInfo/<product>/<model>          {"code","message","data":{"version": newest, "url": its package, ...}},
 *                                                 "data": null when the folder holds no package for it
 *   GET /files/firmware_update_not_allow_devices.json  {"firmware_update_not_allow_devices":[{manufacturer,brand,model}]}
 *   GET /files/<product>/<model>/<version>.zip    the package's bytes (404 when it is not there)
 * Packages are read from a folder laid out as <product>/<model>/<version>.zip, so adding or removing a
 * file changes what is offered.
 */
package fake;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirmwareServer implements AutoCloseable {
    public static final String OTA_PATH = "/tomcat/ota/product/public/getOtaInfo";
    private static final String BLOCK_LIST = "firmware_update_not_allow_devices.json";

    private final File packages;
    private final List<Map<String, String>> notAllowed = new ArrayList<>();
    private final HttpServer server;
    private final Gson gson = new Gson();

    /** Each not-allowed device is {manufacturer, brand, model}. */
    public FirmwareServer(File packages, List<String[]> notAllowedDevices) throws IOException {
        this.packages = packages;
        for (String[] d : notAllowedDevices) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("manufacturer", d[0]);
            m.put("brand", d[1]);
            m.put("model", d[2]);
            notAllowed.add(m);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(OTA_PATH + "/", this::otaInfo);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value for AppConstants.otaServerUrl. */
    public String otaUrl() {
        return baseUrl() + OTA_PATH;
    }

    private void otaInfo(HttpExchange ex) throws IOException {
        String[] seg = ex.getRequestURI().getPath().substring(OTA_PATH.length() + 1).split("/");
        if (seg.length != 2) {
            send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> data = null;
        if (seg[0].equals("AD_OTA_AVAILABLE")) {
            File[] products = packages.listFiles();
            boolean held = products != null && Arrays.stream(products).anyMatch(p -> zips(new File(p, seg[1])).length > 0);
            data = info(seg[1], held ? "enable" : "disable", baseUrl() + "/files/" + BLOCK_LIST);
        } else {
            File[] zips = zips(new File(packages, seg[0] + "/" + seg[1]));
            if (zips.length > 0) {
                File newest = Arrays.stream(zips).max(Comparator.comparing(FirmwareServer::version, FirmwareServer::compareVersions)).get();
                data = info(seg[1], version(newest), baseUrl() + "/files/" + seg[0] + "/" + seg[1] + "/" + newest.getName());
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", data == null ? "404" : "200");
        body.put("message", data == null ? "No such product" : "OK");
        body.put("data", data);
        send(ex, 200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> info(String model, String version, String url) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("brand", "ACME");
        m.put("version", version);
        m.put("model", model);
        m.put("url", url);
        m.put("regionCode", "");
        m.put("timeout", 30000);
        return m;
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        if (name.equals(BLOCK_LIST)) {
            send(ex, 200, "application/json", gson.toJson(Map.of("firmware_update_not_allow_devices", notAllowed)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File f = new File(packages, name);
        if (name.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "application/zip", Files.readAllBytes(f.toPath()));
        }
    }

    private static File[] zips(File dir) {
        File[] zips = dir.listFiles((d, n) -> n.endsWith(".zip"));
        return zips == null ? new File[0] : zips;
    }

    private static String version(File zip) {
        return zip.getName().substring(0, zip.getName().length() - ".zip".length());
    }

    /** Dotted versions compare segment by segment as numbers, so 5.10 is newer than 5.9. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
