/*
 * Stand-in for the device cloud: a small HTTP server on loopback that answers the SDK's calls in
 * the cloud's envelope {ok, code, msg, data} (ok 1 and code 200 on success). State lives in memory
 * (CloudState), seeded from stubs/server/cloud/seed.json. Tokens travel in the Authorization
 * header or, for the Retrofit calls, as "token" in the JSON body; a missing or unknown one gets
 * HTTP 401.
 *
 * Start by hand: java ... cloud.CloudServer [port] [seed file]   (port 8780, seed above by default)
 * The SDK reaches it through its stored hosts (pre_sever_url, pre_sever_open_api_url) or the hub's
 * answer (POST /service gives this server's own address for every host).
 *
 * To add endpoints: write a class with a register(CloudServer) method that calls route(...) for
 * each path, and add one line for it in the constructor below.
 */
package cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {

    public interface Handler {
        Object handle(Request request);
    }

    /**
     * A refused call: the envelope carries code and message, with the given HTTP status.
     */
    public static class Failure extends RuntimeException {
        final int code;
        final int status;

        public Failure(int code, String message) {
            this(code, message, 200);
        }

        Failure(int code, String message, int status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    public static class Request {
        public final JsonObject body;
        public final Matcher path;
        /**
         * The signed-in user, for routes that require one.
         */
        public int userId;

        Request(JsonObject body, Matcher path) {
            this.body = body;
            this.path = path;
        }

        public String text(String key) {
            JsonElement value = body.get(key);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        }

        public long number(String key, long fallback) {
            try {
                return Long.parseLong(text(key));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path);
            this.auth = auth;
            this.handler = handler;
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public final CloudState state;
    public final StorageRoutes storage = new StorageRoutes();
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    /**
     * The persistent-connection (socket.io) address the hub gives as "reg"; url() when null.
     */
    public volatile String reg;
    private final List<Runnable> stopHooks = new ArrayList<>();

    public CloudServer(int port, String seedFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        state = new CloudState(seedFile);
        new AccountRoutes().register(this);
        new MessageRoutes().register(this);
        new SharingRoutes().register(this);
        new DeviceRoutes().register(this);
        new BindingRoutes().register(this);
        new SocketRoutes().register(this);
        storage.register(this);
        new LogRoutes().register(this);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Starts a server on an ephemeral loopback port with the default seed.
     */
    public static CloudServer start() throws IOException {
        CloudServer cloud = new CloudServer(0, CloudState.DEFAULT_SEED);
        cloud.server.start();
        return cloud;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        CloudServer cloud = new CloudServer(port, args.length > 1 ? args[1] : CloudState.DEFAULT_SEED);
        cloud.server.start();
        System.out.println("[cloud] listening on " + cloud.url());
    }

    public void stop() {
        server.stop(0);
        stopHooks.forEach(Runnable::run);
    }

    public void onStop(Runnable hook) {
        stopHooks.add(hook);
    }

    /**
     * This server's base address, e.g. http://127.0.0.1:8780.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Routes are tried in the order they were added; a path is a regular expression whose groups
     * the handler reads from request.path.
     */
    public void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        JsonObject body = new JsonObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    body.addProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!text.isBlank()) {
            JsonElement json = JsonParser.parseString(text);
            if (json.isJsonObject()) {
                json.getAsJsonObject().entrySet().forEach(e -> body.add(e.getKey(), e.getValue()));
            }
        }
        return body;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        int status = 200;
        Map<String, Object> envelope = new LinkedHashMap<>();
        try {
            JsonObject body = readBody(exchange);
            Route found = null;
            Matcher matcher = null;
            for (Route route : routes) {
                matcher = route.pattern.matcher(path);
                if (route.method.equals(method) && matcher.matches()) {
                    found = route;
                    break;
                }
            }
            if (found == null) {
                throw new Failure(404, "no such endpoint: " + method + " " + path, 404);
            }
            Request request = new Request(body, matcher);
            if (found.auth) {
                String token = exchange.getRequestHeaders().getFirst("Authorization");
                if (token == null || token.isEmpty()) {
                    token = request.text("token");
                }
                Integer userId = state.userOfToken(token);
                if (userId == null) {
                    throw new Failure(401, "Unauthorized", 401);
                }
                request.userId = userId;
            }
            Object data;
            synchronized (state) {
                data = found.handler.handle(request);
            }
            envelope.put("ok", 1);
            envelope.put("code", 200);
            envelope.put("msg", "ok");
            envelope.put("data", data == null ? JsonNull.INSTANCE : GSON.toJsonTree(data));
        } catch (Failure failure) {
            status = failure.status;
            envelope.put("ok", 0);
            envelope.put("code", failure.code);
            envelope.put("msg", failure.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            envelope.put("ok", 0);
            envelope.put("code", 500);
            envelope.put("msg", String.valueOf(e));
        }
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers the exchange with the bytes, under the content type where one is given.
     */
    public static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A JSON object of the given keys and values, in order.
     */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
