/*
 * Stand-in for the maker's backend: the estate web service the app and its SDK call over HTTP
 * (registration by SMS one-time PIN, enrolment, client config, maintenance message, server logs,
 * visitor PINs, deliveries, support tickets, assets and photos). A plain JDK HTTP server bound to
 * 127.0.0.1 that keeps what is posted in memory and answers from it; JSON replies carry
 * "ReturnCode" (200 = success) and "Message" with HTTP status 200, as the callers read the body.
 * Paths match ignoring case and extra slashes; query, form and JSON body values are parameters
 * (names ignore case), plus the SDK's default headers. The URLs, parameters and reply fields are
 * listed atop ContactsApi, BookingApi, SupportApi, AssetApi and WorkItemApi. Routes bound to a
 * session answer 702 once a test expires it.
 * Start: java -cp target/classes backend.BackendServer [port]  (0 or none = any free port).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** A non-JSON reply (image, PDF). */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** One request: its path, its parameters from query, form or JSON body, and the JSON body. */
    public static final class Call {
        public final String path;
        public final Map<String, String> params;
        public final Object json;

        Call(String path, Map<String, String> params, Object json) {
            this.path = path;
            this.params = params;
            this.json = json;
        }

        /** The first non-empty parameter among the names, or "". */
        public String param(String... names) {
            for (String n : names) {
                String v = params.get(n);
                if (v != null && !v.isEmpty()) return v;
            }
            return "";
        }
    }

    static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Handler> mRoutes = new HashMap<>();
    private final Set<String> mSessionRoutes = new HashSet<>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer mHttp;
    private ExecutorService mExecutor;

    public final ContactsApi contacts;
    public final BookingApi bookings;
    public final SupportApi support;
    public final AssetApi assets;
    public final WorkItemApi workItems;

    public BackendServer() {
        workItems = new WorkItemApi();
        contacts = new ContactsApi(this);
        bookings = new BookingApi(this);
        support = new SupportApi(this);
        assets = new AssetApi(this);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.listen(port);
        return server;
    }

    private void listen(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        mExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "backend-" + port);
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::dispatch);
        mHttp.start();
    }

    public void stop() {
        if (mHttp != null) mHttp.stop(0);
        if (mExecutor != null) mExecutor.shutdownNow();
    }

    public int getPort() { return mHttp.getAddress().getPort(); }

    /** "http://127.0.0.1:<port>/" (the app's base URL and maintenance base URL). */
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    /** The last one-time PIN sent by SMS. */
    public String lastPin() { return contacts.lastPin(); }

    /** "METHOD /path?query" of every request received, in order. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    void route(String path, boolean session, Handler handler) {
        mRoutes.put(normalize(path), handler);
        if (session) mSessionRoutes.add(normalize(path));
    }

    static String normalize(String path) {
        String p = path.replaceAll("/+", "/").toLowerCase(Locale.ROOT);
        if (p.startsWith("/")) p = p.substring(1);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    static Map<String, Object> result(int code, String message) {
        return Json.obj("ReturnCode", code, "Message", message == null ? "" : message);
    }

    static String newGuid() { return java.util.UUID.randomUUID().toString(); }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Object out;
        int status = 200;
        // The request line as sent: "//Contacts/..." would otherwise parse as an authority.
        String raw = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
        String query = null;
        int q = raw.indexOf('?');
        if (q >= 0) {
            query = raw.substring(q + 1);
            raw = raw.substring(0, q);
        }
        mRequests.add(ex.getRequestMethod() + " " + raw + (query == null ? "" : "?" + query));
        try {
            byte[] bytes = ex.getRequestBody().readAllBytes();
            String body = new String(bytes, StandardCharsets.UTF_8).trim();
            Map<String, String> params = Json.form(query, new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
            Object json = null;
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
            if (type.contains("json") || body.startsWith("{") || body.startsWith("[")) {
                if (!body.isEmpty()) json = Json.parse(body);
                if (json instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                        Object v = e.getValue();
                        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean)
                            params.put(String.valueOf(e.getKey()), v == null ? "" : String.valueOf(v));
                    }
                }
            } else {
                Json.form(body, params);
            }
            // The SDK also sends its default parameters as headers.
            for (String h : new String[]{"membershipNumber", "DeviceToken", "AppVersion", "Platform"}) {
                String v = ex.getRequestHeaders().getFirst(h);
                if (v != null && !params.containsKey(h)) params.put(h, v);
            }
            Call call = new Call(normalize(raw), params, json);
            synchronized (this) {
                Handler handler = mRoutes.get(call.path);
                if (handler == null) {
                    out = result(status = 404, "No such URL: " + raw);
                } else if (mSessionRoutes.contains(call.path) && contacts.current(call).expired) {
                    out = result(702, "Your session has expired. Please register this device again.");
                } else {
                    out = handler.handle(call);
                }
            }
        } catch (Exception e) {
            out = result(status = 500, "Server error: " + e);
        }
        Reply reply = out instanceof Reply ? (Reply) out
                : new Reply(status, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in listening at " + server.getBaseUrl());
        System.out.println("Registered resident: " + server.contacts.resident().number()
                + " (register with this number; the one-time PIN is printed as the SMS)");
        Thread.currentThread().join();
    }
}
