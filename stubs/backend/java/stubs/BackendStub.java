/*
 * Stand-in for the app's backend servers (api.example, recommend.example, avatar.example), which
 * can't be had. The JVM's http.proxyHost/http.proxyPort setting sends the app's requests here
 * unchanged; answers come from the data files beside this folder, computed from the request where
 * they depend on it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {
    private static final String OK = "100000";
    private static BackendStub sInstance;

    private final File mData = new File("stubs/backend/data");
    private final File mUploads;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> mAnswers = Collections.synchronizedMap(new HashMap<String, String>());
    private final Set<String> mEndedTokens = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> mSinaBindings = Collections.synchronizedMap(new HashMap<String, String>());

    /** The one server of this JVM, listening on the http.proxyPort setting. */
    public static synchronized BackendStub start() throws IOException {
        if (sInstance == null) {
            sInstance = new BackendStub(Integer.parseInt(System.getProperty("http.proxyPort")));
        }
        sInstance.mRequests.clear();
        sInstance.mAnswers.clear();
        return sInstance;
    }

    private BackendStub(int port) throws IOException {
        mUploads = new File("target/avatar-uploads");
        mUploads.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** Each request so far, as "METHOD url". */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    /** Lets a test replace the answer of one path (the body of a data file) until the next start(). */
    public void answer(String path, String body) {
        mAnswers.put(path, body);
    }

    public Map<String, String> sinaBindings() {
        return mSinaBindings;
    }

    public File uploads() {
        return mUploads;
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        URI uri = exchange.getRequestURI();
        String authority = uri.getAuthority() != null ? uri.getAuthority() : exchange.getRequestHeaders().getFirst("Host");
        String host = authority.split(":")[0];
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        mRequests.add(exchange.getRequestMethod() + " http://" + authority + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));

        if (mAnswers.containsKey(path)) {
            sendJson(exchange, mAnswers.get(path));
        } else if (host.startsWith("avatar")) {
            upload(exchange);
        } else if (host.startsWith("recommend") && path.startsWith("/icons/") || path.startsWith("/images/")) {
            send(exchange, 200, "image/png", Files.readAllBytes(dataFile(path).toPath()));
        } else if (host.startsWith("recommend")) {
            sendJson(exchange, read("recommend.json"));
        } else if (path.equals("/api/routermap")) {
            sendJson(exchange, read("routermap.json"));
        } else if (path.equals("/api/version/android")) {
            sendJson(exchange, read("version.json"));
        } else if (path.equals("/api/advertise")) {
            sendJson(exchange, read("advertise.json"));
        } else if (path.startsWith("/ads/") && path.endsWith(".zip")) {
            send(exchange, 200, "application/zip", zipFolder(dataFile(path.substring(0, path.length() - 4))));
        } else if (path.equals("/api/push/open_url")) {
            sendJson(exchange, new JSONObject().put("code", OK).put("url", "com.mm.ideat://" + query.get("page")
                    + "/" + URLEncoder.encode(query.get("page_value"), "UTF-8")).toString());
        } else if (path.equals("/api/user/logout")) {
            logout(exchange);
        } else if (path.equals("/api/user/bind_sina")) {
            bindSina(exchange, query);
        } else if (path.equals("/api/brands")) {
            sendJson(exchange, read("brands.json"));
        } else if (path.equals("/api/cities")) {
            sendJson(exchange, cities(query).toString());
        } else if (path.startsWith("/api/adcnt")) {
            sendJson(exchange, new JSONObject().put("code", OK).toString());
        } else {
            send(exchange, 404, "application/json",
                    new JSONObject().put("code", "404").put("msg", "not found").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void logout(HttpExchange exchange) throws IOException, JSONException {
        String token = cookie(exchange, "token");
        JSONObject answer = new JSONObject();
        if (token == null || token.isEmpty() || !mEndedTokens.add(token)) {
            answer.put("code", "200001").put("msg", "尚未登录");
        } else {
            answer.put("code", OK).put("msg", "已退出登录");
            exchange.getResponseHeaders().add("Set-Cookie", "token=; Path=/");
        }
        sendJson(exchange, answer.toString());
    }

    private void bindSina(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String sinaId = query.get("sinaid");
        JSONObject answer = new JSONObject();
        if (sinaId == null || sinaId.isEmpty() || "null".equals(sinaId)) {
            answer.put("code", "200002").put("msg", "缺少微博账号");
        } else {
            mSinaBindings.put(sinaId, query.get("username") + "/" + query.get("nickname"));
            answer.put("code", OK).put("msg", "微博账号已绑定");
        }
        sendJson(exchange, answer.toString());
    }

    /**
     * The city list; with lng and lat, current_city is the listed city nearest to them.
     */
    private JSONObject cities(Map<String, String> query) throws IOException, JSONException {
        JSONObject data = new JSONObject(read("cities.json"));
        JSONObject coordinates = data.getJSONObject("coordinates");
        JSONObject answer = new JSONObject()
                .put("address_url", data.getString("address_url"))
                .put("hasHotCity", true).put("hot_city", data.getJSONObject("hot_city"))
                .put("hasCity", true);
        TreeMap<String, JSONArray> groups = new TreeMap<String, JSONArray>();
        String nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (java.util.Iterator<String> names = coordinates.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject city = coordinates.getJSONObject(name);
            String letter = city.getString("letter");
            if (!groups.containsKey(letter)) {
                groups.put(letter, new JSONArray());
            }
            groups.get(letter).put(name);
            if (query.containsKey("lng") && query.containsKey("lat")) {
                double dx = city.getDouble("lng") - Double.parseDouble(query.get("lng"));
                double dy = city.getDouble("lat") - Double.parseDouble(query.get("lat"));
                if (dx * dx + dy * dy < nearestDistance) {
                    nearestDistance = dx * dx + dy * dy;
                    nearest = name;
                }
            }
        }
        answer.put("city", new JSONObject(groups));
        if (nearest != null) {
            answer.put("current_city", new JSONObject().put("name", nearest)
                    .put("url", data.getString("address_url") + nearest));
        }
        return answer;
    }

    /** Stores the posted image and answers where it now is. */
    private void upload(HttpExchange exchange) throws IOException, JSONException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n", text.indexOf("filename="));
        int end = text.lastIndexOf("\r\n--");
        JSONObject answer = new JSONObject();
        if (text.indexOf("filename=") < 0 || headerEnd < 0 || end <= headerEnd + 4) {
            answer.put("status", "failed");
        } else {
            File stored = new File(mUploads, System.nanoTime() + ".png");
            Files.write(stored.toPath(), java.util.Arrays.copyOfRange(body, headerEnd + 4, end));
            String url = "http://avatar.example/avatars/" + stored.getName();
            answer.put("status", "success").put("url", url).put("avatar", url);
        }
        sendJson(exchange, answer.toString());
    }

    private static byte[] zipFolder(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : folder.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts[0].equals(name) && parts.length == 2) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private File dataFile(String path) {
        return new File(mData, path.substring(1));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(mData, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
