/*
 * Stand-in for the Capture REST service that the app talks to: the real server can't be had here,
 * so this one serves the data in stubs/capture-data.json and keeps tokens and tag status changes
 * in memory while it runs. It needs only the JDK and Gson.
 *
 * Start it from the project root (README): mvn -q compile exec:java -Dexec.args="8080 stubs/capture-data.json"
 * Defaults: port 8080, data file stubs/capture-data.json. It listens on 127.0.0.1 only.
 */
package captureserver;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CaptureServer {

    private static final int TOKEN_LIFETIME_SECONDS = 3600;

    // ---- shapes of the data file ----

    record User(String id, String email, String password, String firstName, String lastName) { }

    /** A product; {@code items} is empty in the data file and filled in for the details call. */
    record Product(String id, String extProductId, String name, String description,
                   long lastModifiedDate, List<Inventory> items) { }

    record Inventory(String id, String productId, String lotSerial, String location, String reference,
                     int quantity, int externalQuantity, String warehouseName) { }

    static class Tag {
        String id;
        String productId;
        String inventoryId;
        String lotSerial;
        String location;
        volatile String status; // the only thing that changes, through PUT /capture/edgehub/tag
        int quantity;
        String warehouseName;
        String hubId;
    }

    record Data(String clientId, List<User> users, List<String> hubs, List<Product> products,
                List<Inventory> inventory, List<Tag> tags) { }

    // ---- shapes of requests and answers ----

    record Token(@SerializedName("access_token") String accessToken,
                 @SerializedName("refresh_token") String refreshToken,
                 @SerializedName("expires_in") int expiresIn,
                 @SerializedName("token_type") String tokenType) { }

    record UserView(String id, String email, String firstName, String lastName) { }

    record ProductSummary(String productId, String extProductId, String name, int quantity, int externalQuantity) { }

    record Location(String location, int tagCount) { }

    record KeywordRequest(String keyword, int page, int resultsPerPage) { }

    record LocationRequest(String keyword, int page, int recordsPerPage, String hubId) { }

    record StatusUpdate(String id, String status) { }

    record SearchResults(boolean hasNext, boolean hasPrevious, String keyword, int page, int pages,
                         int resultsPerPage, List<?> results, int totalResults) { }

    record Session(String userId, long expiresAt) { }

    /** Ends a request with the given HTTP status. */
    static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Data data;
    private final Map<String, User> users;
    private final Map<String, Product> products;      // by external product id
    private final Map<String, Inventory> inventory;
    private final Map<String, Tag> tags;
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh token -> user id

    private CaptureServer(HttpServer server, ExecutorService executor, Data data) {
        this.server = server;
        this.executor = executor;
        this.data = data;
        this.users = index(data.users(), User::id);
        this.products = index(data.products(), Product::extProductId);
        this.inventory = index(data.inventory(), Inventory::id);
        this.tags = index(data.tags(), t -> t.id);
    }

    public static CaptureServer start(int port, String dataFile) throws IOException {
        Data data = new Gson().fromJson(Files.readString(Path.of(dataFile), UTF_8), Data.class);
        if (data == null || data.users() == null || data.users().isEmpty()) {
            throw new IOException("no users in " + dataFile);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(8);
        CaptureServer capture = new CaptureServer(http, executor, data);
        http.createContext("/", capture::handle);
        http.setExecutor(executor);
        http.start();
        return capture;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dataFile = args.length > 1 ? args[1] : "stubs/capture-data.json";
        CaptureServer capture = start(port, dataFile);
        User first = capture.data.users().get(0);
        System.out.println("Capture stub serving http://127.0.0.1:" + capture.getPort() + "/ - sign in as "
                + first.email() + " / " + first.password());
        // the server's threads keep the JVM running until it is killed
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
        } catch (HttpError e) {
            send(ex, e.status, Map.of("error", e.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, Map.of("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException {
        if (method.equals("GET") && path.equals("/")) {
            ex.sendResponseHeaders(200, -1); // host probe: empty answer, no token needed
            return;
        }
        if (method.equals("POST") && path.equals("/capture/oauth/token")) {
            send(ex, 200, token(ex));
            return;
        }
        if (!path.startsWith("/capture/")) {
            throw new HttpError(404, "not found");
        }
        User user = authenticate(ex);
        Object answer = switch (method + " " + path) {
            case "GET /capture/user/current" -> view(user);
            case "POST /capture/inventory/search" -> searchProducts(read(ex, KeywordRequest.class));
            case "POST /capture/edgehub/tag/keyword" -> searchTags(read(ex, KeywordRequest.class));
            case "POST /capture/edgehub/location/keyword" -> searchLocations(read(ex, LocationRequest.class));
            case "PUT /capture/edgehub/tag" -> updateStatus(read(ex, StatusUpdate.class));
            case "GET /capture/edgehub/missing" -> {
                String hubId = form(ex.getRequestURI().getRawQuery()).get("hubId");
                yield locations(t -> inHub(t, hubId) && "MISSING".equals(t.status));
            }
            case "GET /capture/edgehub" -> data.hubs();
            default -> {
                // the calls ending in an id: split off the last path segment
                int slash = path.lastIndexOf('/');
                yield byId(method + " " + path.substring(0, slash + 1), path.substring(slash + 1));
            }
        };
        send(ex, 200, answer);
    }

    private Object byId(String route, String id) {
        if (id.isEmpty()) {
            throw new HttpError(404, "not found");
        }
        return switch (route) {
            case "GET /capture/user/" -> view(find(users, id));
            case "GET /capture/inventory/product/" -> {
                Product p = find(products, id);
                yield new Product(p.id(), p.extProductId(), p.name(), p.description(), p.lastModifiedDate(), itemsOf(p));
            }
            case "GET /capture/inventory/" -> find(inventory, id);
            case "GET /capture/edgehub/tag/" -> find(tags, id);
            case "GET /capture/edgehub/inventory/" -> {
                find(inventory, id);
                yield tags.values().stream().filter(t -> id.equals(t.inventoryId)).toList();
            }
            case "GET /capture/edgehub/location/" -> {
                List<Tag> here = tags.values().stream().filter(t -> id.equals(t.location)).toList();
                if (here.isEmpty()) {
                    throw new HttpError(404, "no tag at " + id);
                }
                yield here;
            }
            default -> throw new HttpError(404, "not found");
        };
    }

    // ---- sign-in ----

    private Token token(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String client = null;
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                client = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8);
            } catch (IllegalArgumentException notBase64) {
                // stays null: rejected below
            }
        }
        if (!data.clientId().equals(client)) {
            throw new HttpError(401, "unknown client");
        }
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        String grantType = String.valueOf(form.get("grant_type"));
        if (grantType.equals("password")) {
            String email = form.get("username");
            String password = form.get("password");
            User user = users.values().stream()
                    .filter(u -> u.email().equalsIgnoreCase(email) && u.password().equals(password))
                    .findFirst()
                    .orElseThrow(() -> new HttpError(400, "invalid_grant"));
            return issueToken(user.id());
        }
        if (grantType.equals("refresh_token")) {
            String refreshToken = form.get("refresh_token");
            String userId = refreshToken == null ? null : refreshTokens.remove(refreshToken);
            if (userId == null) {
                throw new HttpError(400, "invalid_grant");
            }
            return issueToken(userId);
        }
        throw new HttpError(400, "unsupported_grant_type");
    }

    private Token issueToken(String userId) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Session(userId, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L));
        refreshTokens.put(refresh, userId);
        return new Token(access, refresh, TOKEN_LIFETIME_SECONDS, "bearer");
    }

    private User authenticate(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            String token = auth.substring(7).trim();
            Session session = accessTokens.get(token);
            if (session != null && session.expiresAt() > System.currentTimeMillis()) {
                return users.get(session.userId());
            }
            accessTokens.remove(token); // expired (or unknown)
        }
        throw new HttpError(401, "missing, unknown or expired access token");
    }

    // ---- searches and updates ----

    private SearchResults searchProducts(KeywordRequest request) {
        List<ProductSummary> hits = new ArrayList<>();
        for (Product p : products.values()) {
            if (matches(request.keyword(), p.id(), p.extProductId(), p.name())) {
                List<Inventory> items = itemsOf(p);
                hits.add(new ProductSummary(p.id(), p.extProductId(), p.name(),
                        items.stream().mapToInt(Inventory::quantity).sum(),
                        items.stream().mapToInt(Inventory::externalQuantity).sum()));
            }
        }
        return results(hits, request.keyword(), request.page(), request.resultsPerPage());
    }

    private SearchResults searchTags(KeywordRequest request) {
        List<Tag> hits = tags.values().stream()
                .filter(t -> matches(request.keyword(), t.id, t.lotSerial, t.location))
                .toList();
        return results(hits, request.keyword(), request.page(), request.resultsPerPage());
    }

    private List<Location> searchLocations(LocationRequest request) {
        List<Location> hits = locations(t -> inHub(t, request.hubId()) && matches(request.keyword(), t.location));
        return slice(hits, request.page(), request.recordsPerPage());
    }

    private Tag updateStatus(StatusUpdate update) {
        if (update.id() == null || !List.of("ACTIVE", "MISSING").contains(update.status())) {
            throw new HttpError(400, "needs an id and a status of ACTIVE or MISSING");
        }
        Tag tag = find(tags, update.id());
        tag.status = update.status();
        return tag;
    }

    // ---- helpers ----

    /** The distinct locations of the tags that pass the filter, sorted, each with how many of them are there. */
    private List<Location> locations(Predicate<Tag> filter) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Tag t : tags.values()) {
            if (filter.test(t)) {
                counts.merge(t.location, 1, Integer::sum);
            }
        }
        return counts.entrySet().stream().map(e -> new Location(e.getKey(), e.getValue())).toList();
    }

    private List<Inventory> itemsOf(Product p) {
        return inventory.values().stream().filter(i -> p.id().equals(i.productId())).toList();
    }

    private static boolean inHub(Tag t, String hubId) {
        return hubId == null || hubId.isEmpty() || hubId.equals(t.hubId);
    }

    /** Whether any of the texts contains the keyword, ignoring case; no keyword matches everything. */
    private static boolean matches(String keyword, String... texts) {
        String wanted = keyword == null ? "" : keyword.toUpperCase(Locale.ROOT);
        for (String text : texts) {
            if (text != null && text.toUpperCase(Locale.ROOT).contains(wanted)) {
                return true;
            }
        }
        return false;
    }

    private static SearchResults results(List<?> hits, String keyword, int page, int perPage) {
        List<?> results = slice(hits, page, perPage);
        int pages = (hits.size() + perPage - 1) / perPage;
        return new SearchResults(page < pages - 1, page > 0, keyword, page, pages, perPage, results, hits.size());
    }

    private static <T> List<T> slice(List<T> all, int page, int perPage) {
        if (page < 0 || perPage < 1) {
            throw new HttpError(400, "page must be 0 or more and the page size 1 or more");
        }
        int from = (int) Math.min((long) page * perPage, all.size());
        return all.subList(from, (int) Math.min((long) from + perPage, all.size()));
    }

    private static <T> T find(Map<String, T> map, String id) {
        T value = map.get(id);
        if (value == null) {
            throw new HttpError(404, "not found: " + id);
        }
        return value;
    }

    private static <T> Map<String, T> index(List<T> list, Function<T, String> key) {
        Map<String, T> map = new LinkedHashMap<>();
        for (T item : list) {
            map.put(key.apply(item), item);
        }
        return map;
    }

    private static UserView view(User u) {
        return new UserView(u.id(), u.email(), u.firstName(), u.lastName());
    }

    private <T> T read(HttpExchange ex, Class<T> type) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        T value;
        try {
            value = gson.fromJson(body, type);
        } catch (RuntimeException e) {
            throw new HttpError(400, "malformed body: " + e.getMessage());
        }
        if (value == null) {
            throw new HttpError(400, "empty body");
        }
        return value;
    }

    /** Decodes application/x-www-form-urlencoded text (a form body or a query string). */
    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    values.put(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
                } catch (IllegalArgumentException e) {
                    throw new HttpError(400, "malformed form field: " + pair);
                }
            }
        }
        return values;
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
