/*
 * Stand-in for every host the app reaches over the network: the RalriRio web service and its web
 * pages (Service), its image/video CDN hosts (here), the alternate site and the redirect-type video
 * pages (Sites). One HTTPS server on 127.0.0.1:443 answers for all of them, told apart by the Host
 * header; stubs/api/hosts maps the names to 127.0.0.1 and the build makes its certificate.
 *
 * System properties: stubs.api.keystore (default target/stubs-api.jks), stubs.api.storepass
 * (default changeit), stubs.api.port (default 443), stubs.api.dir (default stubs/api: catalogue.json
 * and media/). The media/*.mp4 clips were made once with
 *   ffmpeg -f lavfi -i color=c=0x3366cc:s=96x54:r=5:d=3 -c:v libx264 -preset veryslow -crf 40
 *     -pix_fmt yuv420p -tune stillimage -bsf:v filter_units=remove_types=6 -movflags +faststart
 *     -map_metadata -1 -fflags +bitexact -flags:v +bitexact clip-a.mp4   (clip-b: 4 s, clip-c: 5 s)
 */
package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    static final Set<String> SERVICE_HOSTS = Set.of("media-app.example", "media-portal.example",
            "ralririo.mx", "service.example", "media-site.example");
    static final Set<String> CDN_HOSTS = Set.of("cdn.service.example", "cdn.media-site.example");
    static final Set<String> ALT_HOSTS = Set.of("jkanime.net");
    static final Set<String> REDIRECT_HOSTS = Set.of("sendvid.com");

    static final File DIR = new File(System.getProperty("stubs.api.dir", "stubs/api"));

    private static HttpsServer server;
    private static boolean running;

    private ApiServer() {}

    /**
     * Starts the server once per JVM. Idempotent; when the port is already bound (another class
     * loader's copy of this class, or an earlier run) the server is taken as running.
     */
    public static synchronized void start() {
        if (running) return;
        int port = Integer.getInteger("stubs.api.port", 443);
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubs-api");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", ApiServer::handle);
            // The dispatcher thread inherits the daemon flag of the thread that starts it, so a
            // test JVM is not kept alive by it.
            Thread starter = new Thread(s::start, "stubs-api-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            // already served on this port
        } catch (Exception e) {
            throw new IllegalStateException("stubs.api: cannot start on 127.0.0.1:" + port + ": " + e, e);
        }
        running = true;
    }

    /** Stops serving, so the app finds the service unreachable until start() serves again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        running = false;
    }

    /** Starts the server and keeps serving until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stubs.api serving on 127.0.0.1:" + Integer.getInteger("stubs.api.port", 443)
                + (server == null ? " (already bound by another process)" : ""));
        new CountDownLatch(1).await();
    }

    private static SSLContext sslContext() throws Exception {
        File ks = new File(System.getProperty("stubs.api.keystore", "target/stubs-api.jks"));
        char[] pass = System.getProperty("stubs.api.storepass", "changeit").toCharArray();
        if (!ks.isFile()) {
            throw new IllegalStateException("keystore " + ks.getAbsolutePath() + " missing (made by keytool at build time)");
        }
        KeyStore store = KeyStore.getInstance(ks, pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        // Conscrypt when it is on the class path (Robolectric's): Robolectric installs it ahead of the
        // JDK's providers before each test, and the JDK's own TLS classes, if first used after
        // that, fail to initialize (they get Conscrypt's EC parameters). Else the JDK's.
        SSLContext ctx;
        try {
            Provider conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
            ctx = SSLContext.getInstance("TLS", conscrypt);
        } catch (ReflectiveOperationException | LinkageError e) {
            ctx = SSLContext.getInstance("TLS");
        }
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
            if (host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
            if (host.startsWith("www.")) host = host.substring(4);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/assets/images/")) {
                image(ex, path);
            } else if (CDN_HOSTS.contains(host) && path.startsWith("/videos/")) {
                video(ex, path.substring("/videos/".length()));
            } else if (SERVICE_HOSTS.contains(host) && path.startsWith("/api/v1/")) {
                Service.api(ex, path.substring("/api/v1/".length()).replace("/", ""));
            } else if (SERVICE_HOSTS.contains(host)) {
                Service.page(ex, path);
            } else if (ALT_HOSTS.contains(host)) {
                Sites.alternate(ex, path);
            } else if (REDIRECT_HOSTS.contains(host)) {
                Sites.redirectPage(ex, path);
            } else {
                send(ex, 404, "text/plain", "no such host here: " + host);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(t));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ---- replies ----

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", ascii(body, type.contains("json")).getBytes(StandardCharsets.US_ASCII));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The API's reply: {"message": X} with X a JSON array, object or string. */
    static void message(HttpExchange ex, int code, Object message) throws IOException, JSONException {
        send(ex, code, "application/json", new JSONObject().put("message", message).toString());
    }

    static void html(HttpExchange ex, int code, String title, String body) throws IOException {
        send(ex, code, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head>\n<body><h1>" + title + "</h1>\n" + body + "\n</body></html>\n");
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    /** Non-ASCII characters as JSON escapes or HTML entities, so any client charset reads them. */
    private static String ascii(String s, boolean json) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x80) sb.append(c);
            else if (json) sb.append(String.format("\\u%04x", (int) c));
            else sb.append("&#").append((int) c).append(';');
        }
        return sb.toString();
    }

    /** Form fields of the body (application/x-www-form-urlencoded) and of the query string. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            f.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    // ---- CDN: images and videos ----

    /** Any image path gets a solid-colour PNG, its colour taken from the path, its size from the folder. */
    private static void image(HttpExchange ex, String path) throws IOException {
        int w = 64, h = 64;
        if (path.contains("/animes/")) { w = 150; h = 212; }
        else if (path.contains("/videos/")) { w = 160; h = 90; }
        else if (path.contains("/genres/")) { w = 120; h = 120; }
        else if (path.contains("-cover")) { w = 320; h = 120; }
        int rgb = (path.hashCode() & 0x7f7f7f) + 0x303030;
        ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
        send(ex, 200, "image/png", png(w, h, rgb));
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) raw.write(row);
        Deflater def = new Deflater(9);
        def.setInput(raw.toByteArray());
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished()) z.write(buf, 0, def.deflate(buf));
        def.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int n = data.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(t);
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** A shipped clip from media/, with byte ranges (206 + Content-Range) as a video host serves them. */
    private static void video(HttpExchange ex, String name) throws IOException {
        File f = new File(new File(DIR, "media"), name);
        if (!name.matches("[a-z0-9-]+\\.mp4") || !f.isFile()) {
            send(ex, 404, "text/plain", "no such video");
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        long total = data.length, start = 0, end = total - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 0) {
            String spec = range.substring(6).split(",")[0].trim();
            String a = spec.substring(0, spec.indexOf('-')).trim(), b = spec.substring(spec.indexOf('-') + 1).trim();
            try {
                if (a.isEmpty()) start = Math.max(0, total - Long.parseLong(b));
                else {
                    start = Long.parseLong(a);
                    if (!b.isEmpty()) end = Math.min(Long.parseLong(b), total - 1);
                }
            } catch (NumberFormatException e) {
                start = total;
            }
            if (start >= total || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        send(ex, code, "video/mp4", part);
    }
}
