// Stand-in for the game's back-end servers (test and example use only, not product code).
package com.galvivo.stubs.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A plain HTTP/1.1 server on 127.0.0.1 standing in for every back-end server the protocol
 * request classes ({@code com.prilerex.hiveprotocol.**}) talk to. Answers are built from the
 * request and from simple in-memory state (see {@link Endpoints}).
 *
 * <p><b>Base-URL mapping.</b> Every {@code UrlManager.<Server>} object gets the base
 * {@code url() + "/" + <Server>}, where {@code <Server>} is the object's simple name, e.g.
 * {@code http://127.0.0.1:PORT/AuthV4}, {@code .../Provision}, {@code .../LoginCenter},
 * {@code .../ActiveUser}, {@code .../IapV2}, {@code .../IapV4}, {@code .../IapV4Verify},
 * {@code .../PromotionV2}, {@code .../Mercury}, {@code .../Push}, {@code .../PushV4},
 * {@code .../Analytics}, {@code .../DataStore}, {@code .../SocialApi}, {@code .../SocialFriendApi},
 * {@code .../SocialOtherApi}, {@code .../ProfileApi}, {@code .../Membership}, {@code .../AuthCP},
 * {@code .../AdultConfirm}, {@code .../Offerwall}, {@code .../IapV1}, {@code .../TimeZone},
 * {@code .../UserEngagement}, and the web-page servers ({@code ProfileWeb}, {@code SocialWeb},
 * {@code CustomerCenter}, {@code CommunityWeb}, {@code Chatbot}, {@code Terms}, {@code WithHive},
 * {@code SocialFriendWeb}, {@code LebiWeb}). The prefix is needed because several servers share
 * paths ({@code /api/call}, {@code /api/init}, {@code /video/end}, {@code /auth/idp}, {@code /}).
 * {@link #serverUrl(String)} gives that base and {@link #hexServerUrl(String)} the same text
 * hex-encoded, the form the {@code <Server>HexUrl} settings objects hold.
 *
 * <p><b>Bodies.</b> A request signed with {@code TIMESTAMP}/{@code SIGNATURE} (SHA-256: AuthV4,
 * Provision, Membership, ProfileApi), {@code Timestamp}/{@code Hash} (SHA-1: LoginCenter) or
 * {@code REQ-TIMESTAMP}/{@code REQ-AUTHKEY} (MD5: ActiveUser, SocialApi device/use_pgs) is
 * Base64 + AES/ECB/PKCS5Padding with the first 16 hex chars of the hash of the timestamp as key;
 * the answer goes back the same way with the same header names. Gzip bodies (Analytics) are
 * unpacked; Base64 RSA bodies (SocialApi/SocialOtherApi type 1) are opened with this server's key
 * pair, whose public half is handed out as {@code public_key} (guest/key) and as the
 * {@code data_store_key} metadata (Base64 X.509). Unknown paths answer 404 with a JSON error.
 *
 * <p>Own socket code rather than {@code com.sun.net.httpserver}: that server rewrites header names
 * ("TIMESTAMP" becomes "Timestamp"), and the SDK reads response headers case-sensitively.
 */
public final class BackendServer {
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });
    final KeyPair rsa;
    final Endpoints endpoints;

    private BackendServer(int port) throws IOException {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            rsa = g.generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        endpoints = new Endpoints(this);
        Thread accept = new Thread(this::acceptLoop, "backend-stand-in-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /** Base URL of the server, e.g. {@code http://127.0.0.1:12345}. */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Base URL for one {@code UrlManager} server object, e.g. {@code serverUrl("AuthV4")}. */
    public String serverUrl(String server) {
        return url() + "/" + server;
    }

    /** {@link #serverUrl(String)} as lower-case hex of its bytes, the form a {@code <Server>HexUrl} setting holds. */
    public String hexServerUrl(String server) {
        StringBuilder b = new StringBuilder();
        for (byte x : serverUrl(server).getBytes(StandardCharsets.UTF_8)) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** Public half of the server's RSA key, Base64 of its X.509 encoding. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
    }

    /** Sets a value the metadata endpoint (provision/metadata-init-interaction) returns, e.g. "data_store"; "agreement_show" / "adult_confirm" true make provision and ActiveUser get_agreement show the agreements / the adult check ask for confirmation. */
    public void setMetaData(String key, Object value) {
        endpoints.setMeta(key, value);
    }

    /** The code the last verification SMS (sms/send) carried, as the player reads it on the phone. */
    public String lastSmsCode() {
        return endpoints.lastSmsCode();
    }

    /** Sets the maintenance entries (a JSON array text) that provision answers carry; "[]" clears them. */
    public void setMaintenance(String jsonArray) {
        endpoints.setMaintenance((List<?>) Json.parse(jsonArray));
    }

    /** Sets the block (a JSON object text, e.g. block_category_title, block_msg) the AuthV4 blacklist check answers; "null" clears it. */
    public void setBlacklist(String jsonObject) {
        endpoints.setBlacklist(Json.parse(jsonObject));
    }

    /** Sets the policy types (e.g. "GDPR") player/get-policy finds every player under, so sign-in shows that policy's page; none by default. */
    public void setPolicyTypes(String... types) {
        endpoints.setPolicyTypes(types);
    }

    /** Sets the market pids the IAP market answers list for every market. */
    public void setMarketPids(String... pids) {
        endpoints.setMarketPids(pids);
    }

    /** Sets the pids the IAP v4 market answer lists for subscriptions (none by default). */
    public void setSubscriptionPids(String... pids) {
        endpoints.setSubscriptionPids(pids);
    }

    /** Sets the markets (IAPV4Type values) an IAP market answer lists when the request names none; 2 by default (the v2 answer adds Lebi, 3, to a non-empty list). */
    public void setMarketIds(long... ids) {
        endpoints.setMarketIds(ids);
    }

    /** Sets the receipt_level an IAP market answer gives a market (ONE store's 4 picks its v4 API); 0 by default. */
    public void setReceiptLevel(long marketId, int level) {
        endpoints.setReceiptLevel(marketId, level);
    }

    /** Sets the refunds the account owes (a JSON array text of refund_list entries); verify_repayment removes one. */
    public void setRefunds(String jsonArray) {
        endpoints.setRefunds((List<?>) Json.parse(jsonArray));
    }

    /** Sets the Lebi balance every LebiStore balance answer reports; a Lebi purchase (100 each) spends from it. */
    public void setLebiBalance(int balance) {
        endpoints.setLebiBalance(balance);
    }

    /** Makes the promotion review answer ask for the custom review popup (true) or the native one. */
    public void setCustomReview(boolean on) {
        endpoints.setCustomReview(on);
    }

    /** Sets the web views and image_list (a JSON object text {"webview": [...], "image_list": [...]}) the promotion init answer carries for one type_webview; "null": one campaign of that type. */
    @SuppressWarnings("unchecked")
    public void setPromotionInit(String type, String jsonObject) {
        endpoints.setPromotionInit(type, (Map<String, Object>) Json.parse(jsonObject));
    }

    /** What each call to an endpoint ("<Server>/<path>", e.g. "PushV4/push/2/tokens") carried, in order; its answer under "answer". */
    public List<Map<String, Object>> received(String endpoint) {
        return endpoints.received(endpoint);
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(Integer.getInteger("hive.backend.port", 0));
        System.out.println(server.url());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    // ---- HTTP ----

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = line(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // A repeated header keeps only its last value, since each put replaces the previous
            // one, whereas HTTP lets repeated fields be combined into one comma-separated value.
            for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
            }
            // Only Content-Length frames a body: a request sent with Transfer-Encoding: chunked is
            // read as having an empty body, while HTTP/1.1 servers must accept chunked bodies.
            int length = Integer.parseInt(headers.getOrDefault("Content-Length", "0"));
            byte[] body = in.readNBytes(length);
            Call call = new Call(parts[0], parts.length > 1 ? parts[1] : "/", headers, s.getInetAddress().getHostAddress());
            byte[] out = handle(call, body);
            // A request that cannot be read or parsed, such as one with a non-numeric
            // Content-Length, gets no reply at all, only a closed socket, where HTTP servers
            // normally answer with a 400 status.
            write(s.getOutputStream(), call, out);
        } catch (Exception ignored) {
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c = in.read();
        if (c == -1) return null;
        for (; c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream os, Call call, byte[] body) throws IOException {
        // Any status other than 200 and 404 carries the reason phrase "Error", so a 400 reads "400
        // Error" rather than the standard "Bad Request".
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(call.status)
                .append(call.status == 200 ? " OK" : call.status == 404 ? " Not Found" : " Error").append("\r\n");
        h.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        h.append("Content-Type: ").append(call.contentType).append("\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        // Every answer closes the connection and each connection serves one request, unlike
        // HTTP/1.1's default of persistent connections, so a client opens a new connection for
        // every call.
        h.append("Connection: close\r\n");
        call.replyHeaders.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
        os.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        os.write(body);
        os.flush();
    }

    /** Decodes the body, runs the endpoint, and encodes the answer the way the request came. */
    private byte[] handle(Call call, byte[] raw) {
        try {
            if ("gzip".equalsIgnoreCase(call.headers.get("Content-Encoding"))
                    || (raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)) {
                raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
            }
            call.body = raw;
            Envelope env = Envelope.of(call.headers);
            String text;
            if (env != null) {
                byte[] plain = env.open(call.headers.get(env.timeHeader), new String(raw, StandardCharsets.UTF_8));
                if (!env.digest(plain).equals(call.headers.get(env.hashHeader))) {
                    return fail(call, 400, "signature does not match the body");
                }
                text = new String(plain, StandardCharsets.UTF_8);
            } else {
                text = new String(raw, StandardCharsets.UTF_8).trim();
                if (!text.isEmpty() && !text.startsWith("{")) text = openRsa(text);
            }
            call.parseParams(text);
            Object answer = endpoints.dispatch(call);
            if (answer == null) return fail(call, 404, "no endpoint " + call.path);
            if (answer instanceof byte[] image) {
                call.contentType = "image/png";
                return image;
            }
            if (answer instanceof String html) {
                call.contentType = "text/html; charset=utf-8";
                return html.getBytes(StandardCharsets.UTF_8);
            }
            byte[] json = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            if (env == null) return json;
            String ts = String.valueOf(System.currentTimeMillis() / 1000);
            call.replyHeaders.put(env.timeHeader, ts);
            call.replyHeaders.put(env.hashHeader, env.digest(json));
            call.contentType = "text/plain; charset=utf-8";
            return env.seal(ts, json).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return fail(call, 400, "bad request: " + e);
        }
    }

    private static byte[] fail(Call call, int status, String message) {
        call.status = status;
        call.replyHeaders.clear();
        call.contentType = "application/json; charset=utf-8";
        return Json.write(Json.obj("error", message, "detail", message, "path", call.path)).getBytes(StandardCharsets.UTF_8);
    }

    private String openRsa(String base64) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            // The SDK enciphers long text block by block (256-byte blocks for this 2048-bit key) and joins them.
            byte[] data = Base64.getMimeDecoder().decode(base64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int off = 0; off < data.length; off += 256) out.write(c.doFinal(data, off, Math.min(256, data.length - off)));
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return base64;
        }
    }

    /** Opens the RSA "Signing" header of DataStore requests; null if it is not ours. */
    Map<String, Object> openSigning(String base64) {
        if (base64 == null) return null;
        try {
            return Json.parseObject(openRsa(base64));
        } catch (Exception e) {
            return null;
        }
    }

    static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The three signed-and-encrypted body schemes; the header names are the ones each parser reads. */
    enum Envelope {
        SHA256("TIMESTAMP", "SIGNATURE", "SHA-256"),
        SHA1("Timestamp", "Hash", "SHA-1"),
        MD5("REQ-TIMESTAMP", "REQ-AUTHKEY", "MD5");

        final String timeHeader, hashHeader, algorithm;

        Envelope(String timeHeader, String hashHeader, String algorithm) {
            this.timeHeader = timeHeader;
            this.hashHeader = hashHeader;
            this.algorithm = algorithm;
        }

        static Envelope of(Map<String, String> headers) {
            for (Envelope e : values()) {
                if (headers.containsKey(e.hashHeader) && headers.containsKey(e.timeHeader)) return e;
            }
            return null;
        }

        String digest(byte[] data) {
            return hex(algorithm, data);
        }

        private Cipher cipher(int mode, String timestamp) throws Exception {
            byte[] key = digest(timestamp.getBytes(StandardCharsets.UTF_8)).substring(0, 16).getBytes(StandardCharsets.UTF_8);
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            return c;
        }

        byte[] open(String timestamp, String base64) throws Exception {
            return cipher(Cipher.DECRYPT_MODE, timestamp).doFinal(Base64.getMimeDecoder().decode(base64.trim()));
        }

        String seal(String timestamp, byte[] plain) throws Exception {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, timestamp).doFinal(plain));
        }
    }

    /** One request: where it went, what it carried, and the reply's status and headers. */
    static final class Call {
        final String method, server, path, remote;
        final Map<String, String> headers;
        final Map<String, Object> params = new LinkedHashMap<>();
        final Map<String, String> replyHeaders = new LinkedHashMap<>();
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];

        Call(String method, String target, Map<String, String> headers, String remote) {
            this.method = method;
            this.headers = headers;
            this.remote = remote;
            int q = target.indexOf('?');
            String p = q < 0 ? target : target.substring(0, q);
            if (q >= 0) form(target.substring(q + 1));
            p = p.startsWith("/") ? p.substring(1) : p;
            int slash = p.indexOf('/');
            server = slash < 0 ? p : p.substring(0, slash);
            path = slash < 0 ? "" : p.substring(slash + 1);
        }

        void parseParams(String text) {
            if (text.startsWith("{")) params.putAll(Json.parseObject(text));
            else if (text.contains("=")) form(text);
        }

        private void form(String query) {
            for (String kv : query.split("&")) {
                if (kv.isEmpty()) continue;
                int e = kv.indexOf('=');
                String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8);
                params.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
            }
        }

        /** The value as text; "" when absent or null. Nested values come back as JSON text. */
        String str(String key) {
            Object v = params.get(key);
            return v == null ? "" : v instanceof String s ? s : v instanceof Map || v instanceof List ? Json.write(v) : String.valueOf(v);
        }

        /** First non-blank of the given keys, else the fallback. */
        String first(String fallback, String... keys) {
            for (String k : keys) if (!str(k).isBlank()) return str(k);
            return fallback;
        }

        long num(String key, long fallback) {
            try {
                return Long.parseLong(str(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        boolean flag(String key) {
            String v = str(key);
            return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("Y");
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map(String key) {
            Object v = params.get(key);
            if (v instanceof String s && s.trim().startsWith("{")) {
                try { v = Json.parseObject(s); } catch (Exception ignored) { }
            }
            return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
        }

        @SuppressWarnings("unchecked")
        List<Object> list(String key) {
            Object v = params.get(key);
            if (v instanceof String s && s.trim().startsWith("[")) {
                try { v = Json.parse(s); } catch (Exception ignored) { }
            }
            return v instanceof List ? (List<Object>) v : new java.util.ArrayList<>();
        }
    }
}
