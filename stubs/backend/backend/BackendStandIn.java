// Stand-in for the app's backend, for tests and tries on this machine (see the class comment).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A stand-in for the app's backend, for tests and tries on this machine.
 * Answers every host on path alone from a data file. Dates in the data are day offsets from
 * today; "{base}" in the data becomes this server's base URL.
 */
public class BackendStandIn {
    private static final int PAGE_SIZE = 5;
    private static final int SOON_DAYS = 3;
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final JsonObject data;
    private final int requestedPort;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<String> postedSettings = Collections.synchronizedList(new ArrayList<String>());
    private Integer minVersionCode;
    private HttpServer server;
    private ExecutorService executor;

    public BackendStandIn(File dataFile, int port) {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + dataFile, e);
        }
        requestedPort = port;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void setMinVersionCode(int minVersionCode) {
        this.minVersionCode = minVersionCode;
    }

    public List<String> getPostedSettings() {
        synchronized (postedSettings) {
            return new ArrayList<String>(postedSettings);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            if (path.equals("/backend/gcmregistrationid")) {
                register(ex);
            } else if (path.equals("/backend/offerlocations")) {
                json(ex, 200, data.get("retailers"));
            } else if (path.equals("/backend/supportedAppVersion")) {
                int min = minVersionCode != null ? minVersionCode : data.get("minVersionCode").getAsInt();
                send(ex, 200, "text/plain", String.valueOf(min).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/backend/message")) {
                json(ex, 200, newestMessage());
            } else if (path.equals("/backend/recipesWithOffers")) {
                JsonArray recipes = new JsonArray();
                for (JsonElement r : data.getAsJsonArray("recipes")) {
                    JsonObject recipe = buildRecipe(r.getAsJsonObject(), true);
                    if (recipe != null) {
                        recipes.add(recipe);
                    }
                }
                json(ex, 200, recipes);
            } else if (path.startsWith("/backend/recipe/")) {
                JsonObject recipe = findRecipe(URLDecoder.decode(path.substring("/backend/recipe/".length()), "UTF-8"));
                if (recipe == null) {
                    send(ex, 404, "text/plain", "unknown recipe".getBytes(StandardCharsets.UTF_8));
                } else {
                    JsonObject answer = new JsonObject();
                    answer.add("recipe", buildRecipe(recipe, false));
                    json(ex, 200, answer);
                }
            } else if (path.equals("/backend/genericproducts")) {
                json(ex, 200, genericProducts(param(query, "filter")));
            } else if (path.equals("/backend/recipesWithGenericproducts")) {
                String page = param(query, "page");
                json(ex, 200, recipesWithProducts(param(query, "genericproductId"), page == null ? 1 : Integer.parseInt(page)));
            } else if (path.equals("/appredirect/") || path.equals("/appredirect")) {
                String url = param(query, "url");
                if (url == null) {
                    send(ex, 400, "text/plain", "url missing".getBytes(StandardCharsets.UTF_8));
                } else {
                    ex.getResponseHeaders().set("Location", url);
                    send(ex, 302, "text/plain", new byte[0]);
                }
            } else if (path.endsWith(".png") || path.endsWith(".jpg")) {
                send(ex, 200, "image/png", placeholderPng(path, retailerName(path)));
            } else if (path.endsWith(".m3u8")) {
                String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.0,\nsegment0.ts\n#EXT-X-ENDLIST\n";
                send(ex, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.US_ASCII));
            } else if (path.endsWith(".ts")) {
                byte[] packet = new byte[188];
                packet[0] = 0x47;
                packet[1] = 0x1F;
                packet[2] = (byte) 0xFF;
                packet[3] = 0x10;
                send(ex, 200, "video/mp2t", packet);
            } else if (path.endsWith(".mp4")) {
                byte[] ftyp = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
                send(ex, 200, "video/mp4", ftyp);
            } else {
                send(ex, 404, "text/plain", ("no route for " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (NumberFormatException e) {
            send(ex, 400, "text/plain", ("bad number: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Keeps every body. */
    private void register(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonObject() || !parsed.getAsJsonObject().has("registrationId")) {
            send(ex, 400, "text/plain", "registrationId missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        postedSettings.add(body);
        System.out.println("BackendStandIn stored notification settings: " + body);
        send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement newestMessage() {
        JsonObject newest = null;
        for (JsonElement m : data.getAsJsonArray("messages")) {
            JsonObject message = m.getAsJsonObject();
            if (message.get("enabled").getAsBoolean() && (newest == null || message.get("created").getAsInt() > newest.get("created").getAsInt())) {
                newest = message;
            }
        }
        if (newest == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject answer = newest.deepCopy();
        answer.addProperty("created", date(newest.get("created").getAsInt()));
        return answer;
    }

    private JsonObject findRecipe(String key) {
        for (JsonElement r : data.getAsJsonArray("recipes")) {
            JsonObject recipe = r.getAsJsonObject();
            if (key.equals(recipe.get("id").getAsString()) || key.equals(recipe.get("textId").getAsString())) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * The recipe in the context of its retailer: each ingredient gets that retailer's offer (valid
     * now or starting within SOON_DAYS) and promotion for its generic product. The recipe's offer
     * window is the common period of its offers. Returns null when onlyWithOffers and none apply.
     */
    private JsonObject buildRecipe(JsonObject source, boolean onlyWithOffers) {
        JsonObject recipe = source.deepCopy();
        String retailerId = recipe.get("offerLocation").getAsString();
        int offerCount = 0;
        int windowStart = Integer.MIN_VALUE;
        int windowEnd = Integer.MAX_VALUE;
        for (JsonElement i : recipe.getAsJsonArray("ingredients")) {
            JsonObject ingredient = i.getAsJsonObject();
            int product = ingredient.remove("product").getAsInt();
            ingredient.addProperty("genericproductImage", "{base}/images/products/" + product + ".png");
            JsonObject offer = find("offers", retailerId, product);
            if (offer != null && offer.get("end").getAsInt() >= 0 && offer.get("start").getAsInt() <= SOON_DAYS) {
                windowStart = Math.max(windowStart, offer.get("start").getAsInt());
                windowEnd = Math.min(windowEnd, offer.get("end").getAsInt());
                ingredient.add("offer", offerJson(offer));
                offerCount++;
            }
            JsonObject promotion = find("promotions", retailerId, product);
            if (promotion != null) {
                JsonObject p = promotion.deepCopy();
                p.remove("retailer");
                p.remove("product");
                ingredient.add("promotion", p);
                offerCount++;
            }
        }
        if (onlyWithOffers && offerCount == 0) {
            return null;
        }
        if (windowStart == Integer.MIN_VALUE || windowStart > windowEnd) {
            windowStart = 0;
            windowEnd = 6;
        }
        recipe.addProperty("offerStart", date(windowStart));
        recipe.addProperty("offerValidity", date(windowEnd));
        recipe.addProperty("created", date(recipe.get("created").getAsInt()));
        JsonObject image = recipe.getAsJsonObject("image");
        image.addProperty("edited", date(image.get("edited").getAsInt()));
        recipe.add("user", data.getAsJsonObject("users").get(recipe.get("user").getAsString()));
        for (JsonElement r : data.getAsJsonArray("retailers")) {
            if (r.getAsJsonObject().get("id").getAsString().equals(retailerId)) {
                recipe.add("offerLocationV2", r);
            }
        }
        return recipe;
    }

    private JsonObject find(String list, String retailerId, int product) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("retailer").getAsString().equals(retailerId) && o.get("product").getAsInt() == product) {
                return o;
            }
        }
        return null;
    }

    private JsonObject offerJson(JsonObject source) {
        JsonObject offer = source.deepCopy();
        offer.remove("retailer");
        offer.remove("product");
        offer.addProperty("start", date(source.get("start").getAsInt()));
        offer.addProperty("end", date(source.get("end").getAsInt()));
        copyIfAbsent(offer, "fromPrice", "fromPriceHigh");
        copyIfAbsent(offer, "toPrice", "toPriceHigh");
        copyIfAbsent(offer, "fromPrice", "actualFromPrice");
        copyIfAbsent(offer, "toPrice", "actualToPrice");
        return offer;
    }

    private static void copyIfAbsent(JsonObject o, String from, String to) {
        if (!o.has(to)) {
            o.add(to, o.get(from));
        }
    }

    /** Products whose name holds the filter, those starting with it first. */
    private JsonArray genericProducts(String filter) {
        String q = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        JsonArray prefix = new JsonArray();
        JsonArray inside = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("genericProducts")) {
            String name = p.getAsJsonObject().get("singular").getAsString().toLowerCase(Locale.ROOT);
            if (name.startsWith(q)) {
                prefix.add(p);
            } else if (name.contains(q)) {
                inside.add(p);
            }
        }
        prefix.addAll(inside);
        return prefix;
    }

    /**
     * Recipes using any requested product, with matches in request order; more matches first,
     * identical match lists kept together, then paged.
     */
    @SuppressWarnings("unchecked")
    private JsonObject recipesWithProducts(String idList, int page) {
        List<Integer> requested = new ArrayList<Integer>();
        for (String id : (idList == null ? "" : idList).split(",")) {
            if (!id.trim().isEmpty()) {
                requested.add(Integer.parseInt(id.trim()));
            }
        }
        List<Object[]> found = new ArrayList<Object[]>();
        for (JsonElement r : data.getAsJsonArray("recipes")) {
            List<Integer> used = new ArrayList<Integer>();
            for (JsonElement i : r.getAsJsonObject().getAsJsonArray("ingredients")) {
                used.add(i.getAsJsonObject().get("product").getAsInt());
            }
            List<Integer> matchIndexes = new ArrayList<Integer>();
            for (int k = 0; k < requested.size(); k++) {
                if (used.contains(requested.get(k))) {
                    matchIndexes.add(k);
                }
            }
            if (!matchIndexes.isEmpty()) {
                found.add(new Object[]{r.getAsJsonObject(), matchIndexes});
            }
        }
        found.sort((a, b) -> compareMatches((List<Integer>) a[1], (List<Integer>) b[1]));
        JsonArray stubs = new JsonArray();
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        for (int k = from; k < Math.min(found.size(), from + PAGE_SIZE); k++) {
            JsonObject recipe = buildRecipe((JsonObject) found.get(k)[0], false);
            JsonObject stub = new JsonObject();
            stub.add("id", recipe.get("id"));
            stub.add("name", recipe.get("nickname"));
            stub.add("image", recipe.getAsJsonObject("image").get("url"));
            stub.add("offerStart", recipe.get("offerStart"));
            stub.add("offerValidity", recipe.get("offerValidity"));
            stub.add("offerLocation", recipe.get("offerLocation"));
            JsonArray matches = new JsonArray();
            for (int index : (List<Integer>) found.get(k)[1]) {
                matches.add(productName(requested.get(index)));
            }
            stub.add("matches", matches);
            stubs.add(stub);
        }
        JsonObject answer = new JsonObject();
        answer.add("recipes", stubs);
        answer.addProperty("hasMore", found.size() > from + PAGE_SIZE);
        return answer;
    }

    private static int compareMatches(List<Integer> a, List<Integer> b) {
        if (a.size() != b.size()) {
            return b.size() - a.size();
        }
        for (int k = 0; k < a.size(); k++) {
            if (!a.get(k).equals(b.get(k))) {
                return a.get(k) - b.get(k);
            }
        }
        return 0;
    }

    private String productName(int id) {
        for (JsonElement p : data.getAsJsonArray("genericProducts")) {
            if (p.getAsJsonObject().get("id").getAsInt() == id) {
                return p.getAsJsonObject().get("singular").getAsString();
            }
        }
        return String.valueOf(id);
    }

    /** Local midnight of today plus the offset, as a UTC date string the app parses. */
    private static String date(int offsetDays) {
        return DATE_FORMAT.format(LocalDate.now().plusDays(offsetDays).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static String param(String rawQuery, String name) throws IOException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    /** The name of the retailer whose logo the path names, or null. */
    private String retailerName(String path) {
        for (JsonElement retailer : data.getAsJsonArray("retailers")) {
            if (retailer.getAsJsonObject().get("image").getAsString().endsWith(path)) {
                return retailer.getAsJsonObject().get("name").getAsString();
            }
        }
        return null;
    }

    /** A small PNG of one colour, derived from the path so different images differ; a logo carries its retailer's name. */
    private static byte[] placeholderPng(String path, String label) throws IOException {
        BufferedImage image = new BufferedImage(label == null ? 64 : 128, label == null ? 48 : 128, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xFF) / 255f, 0.5f, 0.85f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        if (label != null) {
            java.awt.Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setColor(Color.WHITE);
            graphics.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 17));
            int width = graphics.getFontMetrics().stringWidth(label);
            graphics.drawString(label, Math.max(2, (image.getWidth() - width) / 2), 70);
            graphics.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        String text = gson.toJson(body).replace("{base}", getBaseUrl());
        send(ex, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) {
        BackendStandIn standIn = new BackendStandIn(new File(args.length > 0 ? args[0] : "stubs/backend/data.json"), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        standIn.start();
        System.out.println("BackendStandIn listening on " + standIn.getBaseUrl());
    }
}
