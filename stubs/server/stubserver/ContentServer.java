package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the maker's content server (patch/catalogue server and file host), the stats
 * server and the like counter, JDK only.
 * Serves, from stubs/server/data (relative to the project directory, or the folder in the
 * system property "stubserver.data"):
 *   GET  /catalogue?app=..&platform=..   the catalogue JSON (data/catalogue.json), with "{base}"
 *                                        replaced by this server's base URL
 *                                        (gzip-encoded when the client accepts gzip)
 *   GET  /{path}                         the files under data/files, never encoded, with exact
 *                                        Content-Length and single "Range: bytes=N-[M]"
 *                                        requests (206); setFileHost makes it a plainer host
 *                                        that ignores "Range" or sends no Content-Length
 *   GET  /coupon?code=X                  {"result":"ok","item_id":N} for a code listed in
 *                                        data/coupons.json, else {"result":"fail"}
 *   POST /q.php, /stats                  stats posts, counted and kept (getStatsPosts)
 * and, over https on the next port (port + 1), the like counter of the package preview:
 *   GET  /counter/{key}                  {"value":N} for a key listed in data/counters.json, else 404
 * Its key for 127.0.0.1 is stubs/server/counter.p12 (password "stubserver", made with keytool
 * -genkeypair -keyalg RSA -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -storetype PKCS12); the JVM
 * that runs the tests and the start trusts it (javax.net.ssl.trustStore in pom.xml).
 * Every request path is recorded (getRequests).
 */
public class ContentServer {
    private final HttpServer server;
    private final HttpsServer counter;
    private final File dataDir;
    private final String base;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> statsPosts = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean ranges = true;
    private volatile boolean lengths = true;

    private ContentServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        SSLContext ssl = sslContext(new File("stubs/server/counter.p12"));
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
        try {
            counter = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port + 1), 0);
        } catch (IOException e) {
            server.stop(0);
            throw e;
        }
        counter.setHttpsConfigurator(new HttpsConfigurator(ssl));
        counter.createContext("/counter/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    String key = ex.getRequestURI().getPath().substring("/counter/".length());
                    requests.add("GET https /counter/" + key);
                    String count = listed("counters.json", key);
                    if (count != null) {
                        sendJson(ex, 200, "{\"value\":" + count + "}");
                    } else {
                        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    }
                } finally {
                    ex.close();
                }
            }
        });
        counter.setExecutor(server.getExecutor());
    }

    private static SSLContext sslContext(File keyStore) throws IOException {
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "stubserver".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "stubserver".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static ContentServer start(int port) throws IOException {
        String dir = System.getProperty("stubserver.data", "stubs/server/data");
        ContentServer s = new ContentServer(port, new File(dir));
        s.server.start();
        s.counter.start();
        return s;
    }

    public void stop() {
        counter.stop(0);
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

    /** Files: without ranges "Range" is ignored (200, the whole file); without lengths they go chunked. */
    public void setFileHost(boolean ranges, boolean lengths) {
        this.ranges = ranges;
        this.lengths = lengths;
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
        String range = ranges ? ex.getRequestHeaders().getFirst("Range") : null;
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
        if (ranges) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        }
        if (!lengths && !"HEAD".equals(method)) {
            ex.getResponseHeaders().set("Content-Type", contentType(path));
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
            return;
        }
        send(ex, 200, contentType(path), data);
    }

    private String coupon(String code) throws IOException {
        String itemId = code == null ? null : listed("coupons.json", code.trim().toUpperCase());
        return itemId != null ? "{\"result\":\"ok\",\"item_id\":" + itemId + "}" : "{\"result\":\"fail\"}";
    }

    /** The number under key in the JSON object of the data file name, or null. */
    private String listed(String name, String key) throws IOException {
        File f = new File(dataDir, name);
        if (!f.isFile()) {
            return null;
        }
        String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? m.group(1) : null;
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
        if (path.endsWith(".mp4")) return "video/mp4";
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
