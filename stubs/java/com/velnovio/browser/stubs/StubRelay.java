/*
 * STAND-IN for the Velnovio relay, a server this machine lacks. A small HTTPS server on localhost
 * with a self-signed certificate made at start (keytool), trusted by this JVM only: start()
 * installs a default SSLContext that adds the certificate to the JDK's trust anchors. It serves
 * exactly the calls the app makes, for real: sign-up/sign-in/sign-out (accounts in memory, tokens
 * issued), the opaque sync blob, recovery code, account delete, debug reports (kept), the version
 * document and the APK and its chunks from a given file (hashed, Range support), and live
 * monitoring (events kept, rules/pins/rotated token set for a run, 401 for an expired token).
 * The app reaches it only through its own relay setting (the sign-in dialog's relay field).
 */
package com.velnovio.browser.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubRelay {
    private static final char[] PASS = "stub-relay".toCharArray();
    private static KeyStore keys;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer server;
    private final Map<String, String[]> accounts = new HashMap<>(); // email -> {uid, password}
    private final Map<String, String> tokens = new HashMap<>();     // token -> uid
    private final Set<String> expired = new HashSet<>();
    private final Map<String, String> blobs = new HashMap<>();      // uid -> blob
    private final Map<String, Integer> blobVersions = new HashMap<>();
    private final List<JSONObject> debugReports = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private JSONObject version;
    private File apk;
    private long[] chunkStarts;
    private JSONObject rules;
    private int rulesVersion;
    private List<String> pins;
    private boolean rotateToken;

    private StubRelay(int port) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys(), PASS);
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-relay");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a relay on localhost (port 0 = any free port) and makes this JVM trust it. */
    public static synchronized StubRelay start(int port) throws Exception {
        StubRelay relay = new StubRelay(port);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        TrustManagerFactory jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        jdk.init((KeyStore) null);
        int i = 0;
        for (X509Certificate ca : ((X509TrustManager) jdk.getTrustManagers()[0]).getAcceptedIssuers()) {
            trust.setCertificateEntry("ca" + i++, ca);
        }
        trust.setCertificateEntry("stub-relay", keys().getCertificate("relay"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return relay;
    }

    /** Key pair and self-signed certificate for localhost, made once per JVM by keytool. */
    private static synchronized KeyStore keys() throws Exception {
        if (keys != null) return keys;
        File store = File.createTempFile("stub-relay", ".p12");
        store.delete();
        store.deleteOnExit();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASS), "-keypass", new String(PASS))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(store)) {
            ks.load(in, PASS);
        }
        return keys = ks;
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- what a run or test can set and read --------------------------------

    /** Publishes {@code file} as the given version; chunkBytes > 0 gives a chunked (format 2) document. */
    public synchronized void publish(File file, int versionCode, String versionName, int chunkBytes) throws Exception {
        JSONObject doc = new JSONObject().put("version_code", versionCode).put("version_name", versionName)
                .put("abi", "universal").put("size_bytes", file.length()).put("sha256", sha256(file, 0, file.length()));
        List<Long> starts = new ArrayList<>();
        if (chunkBytes > 0) {
            JSONArray chunks = new JSONArray();
            for (long off = 0; off < file.length(); off += chunkBytes) {
                long n = Math.min(chunkBytes, file.length() - off);
                chunks.put(new JSONObject().put("index", starts.size()).put("size_bytes", n)
                        .put("sha256", sha256(file, off, n)));
                starts.add(off);
            }
            doc.put("format", 2).put("chunks", chunks);
        } else {
            doc.put("format", 1);
        }
        chunkStarts = starts.stream().mapToLong(Long::longValue).toArray();
        apk = file;
        version = doc;
    }

    /** Rules, pins and (once) a rotated token for the next live-monitoring runs. */
    public synchronized void setRules(int version, JSONObject rules, List<String> pins, boolean rotateToken) {
        this.rulesVersion = version;
        this.rules = rules;
        this.pins = pins;
        this.rotateToken = rotateToken;
    }

    /** Every token issued so far stops working (401). */
    public synchronized void expireTokens() {
        expired.addAll(tokens.keySet());
        tokens.clear();
    }

    public synchronized List<JSONObject> debugReports() {
        return new ArrayList<>(debugReports);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized boolean hasAccount(String email) {
        return accounts.containsKey(email);
    }

    public synchronized String blob(String email) {
        String[] a = accounts.get(email);
        return a == null ? null : blobs.get(a[0]);
    }

    // ---- the wire ----------------------------------------------------------

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.equals("/app/apk")) {
                serveFile(ex, 0, -1);
            } else if (method.equals("GET") && path.startsWith("/app/chunk/")) {
                serveChunk(ex, path);
            } else {
                Object[] r;
                synchronized (this) {
                    r = route(method, path, new String(in, StandardCharsets.UTF_8), ex);
                }
                send(ex, (Integer) r[0], String.valueOf(r[1]).getBytes(StandardCharsets.UTF_8), "application/json");
            }
        } catch (Exception e) {
            try {
                send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private Object[] route(String method, String path, String body, HttpExchange ex) throws Exception {
        JSONObject req = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        String uid = uidFor(ex);
        boolean authed = uid != null;
        if (!method.equals("POST") && !(method.equals("GET") && (path.equals("/sync") || path.equals("/app/version")))) {
            return status(405, "method");
        }
        switch (path) {
            case "/auth/signup": {
                String email = req.optString("email").trim();
                String password = req.optString("password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 8) return status(400, "invalid");
                if (accounts.containsKey(email)) return status(409, "exists");
                accounts.put(email, new String[] {"u" + (accounts.size() + 1) + "-" + newToken().substring(0, 6), password});
                return new Object[] {201, session(email)};
            }
            case "/auth/signin": {
                String[] a = accounts.get(req.optString("email").trim());
                if (a == null || !a[1].equals(req.optString("password"))) return status(401, "no match");
                return new Object[] {200, session(req.optString("email").trim())};
            }
            case "/auth/signout":
                tokens.remove(bearer(ex));
                return new Object[] {200, "{}"};
            case "/debug-report":
                debugReports.add(req.put("uid", authed ? uid : JSONObject.NULL));
                return new Object[] {200, "{}"};
            case "/app/version":
                return version == null ? status(404, "nothing published") : new Object[] {200, version};
            default:
                break;
        }
        if (!authed) return status(401, "sign in");
        switch (path) {
            case "/sync":
                if (method.equals("GET")) return new Object[] {200, new JSONObject().put("blob", blobs.containsKey(uid) ? blobs.get(uid) : JSONObject.NULL)};
                blobs.put(uid, req.getString("blob"));
                blobVersions.merge(uid, 1, Integer::sum);
                return new Object[] {200, new JSONObject().put("version", blobVersions.get(uid))};
            case "/auth/recovery-code":
                return new Object[] {200, new JSONObject().put("code",
                        newToken().substring(0, 16).toUpperCase().replaceAll("(.{4})(?!$)", "$1-"))};
            case "/auth/delete": {
                String email = emailOf(uid);
                if (!accounts.get(email)[1].equals(req.optString("password"))) return status(403, "wrong password");
                accounts.remove(email);
                tokens.values().removeIf(uid::equals);
                blobs.remove(uid);
                return new Object[] {200, "{}"};
            }
            case "/firewall/events": {
                JSONArray got = req.optJSONArray("events");
                for (int i = 0; got != null && i < got.length(); i++) events.add(got.getJSONObject(i).put("uid", uid));
                JSONObject out = new JSONObject();
                if (rules != null) out.put("version", rulesVersion).put("rules", rules);
                if (pins != null) out.put("pins", new JSONArray(pins));
                if (rotateToken) {
                    rotateToken = false;
                    tokens.remove(bearer(ex));
                    String token = newToken();
                    tokens.put(token, uid);
                    out.put("token", token);
                }
                return new Object[] {200, out};
            }
            default:
                return status(404, "no such call");
        }
    }

    private JSONObject session(String email) throws Exception {
        String token = newToken();
        tokens.put(token, accounts.get(email)[0]);
        return new JSONObject().put("uid", accounts.get(email)[0]).put("token", token).put("email", email);
    }

    private String emailOf(String uid) {
        for (Map.Entry<String, String[]> a : accounts.entrySet()) if (a.getValue()[0].equals(uid)) return a.getKey();
        return null;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : null;
    }

    private String uidFor(HttpExchange ex) {
        String token = bearer(ex);
        return token == null || expired.contains(token) ? null : tokens.get(token);
    }

    /** 32 random bytes, URL-safe base64 without padding: 43 characters. */
    private static String newToken() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Object[] status(int code, String error) throws Exception {
        return new Object[] {code, new JSONObject().put("error", error)};
    }

    private void serveChunk(HttpExchange ex, String path) throws Exception {
        String[] parts = path.split("/"); // "", app, chunk, <sha>, <index>
        File file;
        long[] starts;
        String sha;
        synchronized (this) {
            file = apk;
            starts = chunkStarts;
            sha = version == null ? null : version.optString("sha256");
        }
        int index = parts.length == 5 ? Integer.parseInt(parts[4]) : -1;
        if (file == null || !parts[3].equals(sha) || index < 0 || index >= starts.length) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        long end = index + 1 < starts.length ? starts[index + 1] : file.length();
        serveFile(ex, starts[index], end - starts[index]);
    }

    /** Bytes [offset, offset+length) of the published file (length -1 = to the end), honouring "Range: bytes=n-". */
    private void serveFile(HttpExchange ex, long offset, long length) throws Exception {
        File file;
        synchronized (this) {
            file = apk;
        }
        if (file == null) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        long total = length < 0 ? file.length() - offset : Math.min(length, Math.max(0, file.length() - offset));
        long from = 0;
        long to = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(ex, 416, new byte[0], "text/plain");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        byte[] out = new byte[(int) (to - from + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset + from);
            raf.readFully(out);
        }
        send(ex, partial ? 206 : 200, out, "application/vnd.android.package-archive");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String sha256(File file, long offset, long length) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            byte[] buf = new byte[1 << 16];
            for (long left = length; left > 0; ) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                digest.update(buf, 0, n);
                left -= n;
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
