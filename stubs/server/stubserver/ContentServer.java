package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's content server (patch/catalogue server and file host), JDK only.
 * Serves, from stubs/server/data (relative to the project directory, or the folder in the
 * system property "stubserver.data"):
 *   GET  /catalogue?app=..&platform=..   the catalogue JSON (data/catalogue.json), with "{base}"
 *                                        replaced by this server's base URL
 *                                        (gzip-encoded when the client accepts gzip)
 *   GET  /{path}                         the files under data/files, never encoded, with exact
 *                                        Content-Length and single "Range: bytes=N-[M]"
 *                                        requests (206)
 *   GET  /coupon?code=X                  {"result":"ok","item_id":N} for a code listed in
 *                                        data/coupons.json, else {"result":"fail"}
 *   POST /q.php, /stats                  stats posts, counted and kept (getStatsPosts)
 * Every request path is recorded (getRequests).
 */
public class ContentServer {
    private final HttpServer server;
    private final File dataDir;
    private final String base;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> statsPosts = Collections.synchronizedList(new ArrayList<String>());

    private ContentServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (RuntimeException e) {
                    send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
    }

    public static ContentServer start(int port) throws IOException {
        String dir = System.getProperty("stubserver.data", "stubs/server/data");
        ContentServer s = new ContentServer(port, new File(dir));
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return base;
    }

    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public List<String> getStatsPosts() {
        return new ArrayList<String>(statsPosts);
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));

        if ("POST".equals(method) && (path.equals("/q.php") || path.equals("/stats"))) {
            statsPosts.add(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            sendJson(ex, 200, "{\"result\":\"ok\"}");
            return;
        }
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        if (path.equals("/catalogue")) {
            String json = new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()), StandardCharsets.UTF_8);
            sendBody(ex, "application/json", json.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/coupon")) {
            sendJson(ex, 200, coupon(param(query, "code")));
            return;
        }
        File file = new File(new File(dataDir, "files"), path.substring(1)).getCanonicalFile();
        if (!file.getPath().startsWith(new File(dataDir, "files").getCanonicalPath()) || !file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
            if (!m.matches() || Long.parseLong(m.group(1)) >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            send(ex, 206, contentType(path), part);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, 200, contentType(path), data);
    }

    private String coupon(String code) throws IOException {
        File f = new File(dataDir, "coupons.json");
        if (code != null && f.isFile()) {
            String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"" + Pattern.quote(code.trim().toUpperCase()) + "\"\\s*:\\s*(\\d+)").matcher(json);
            if (m.find()) {
                return "{\"result\":\"ok\",\"item_id\":" + m.group(1) + "}";
            }
        }
        return "{\"result\":\"fail\"}";
    }

    /** Sends a whole body, gzip-encoded when the client asks for it. */
    private void sendBody(HttpExchange ex, String type, byte[] data) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(buf)) {
                gz.write(data);
            }
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            data = buf.toByteArray();
        }
        send(ex, 200, type, data);
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        ContentServer s = start(port);
        System.out.println("content server stand-in at " + s.getBaseUrl() + " (data: " + s.dataDir.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}
