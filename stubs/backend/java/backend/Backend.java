/*
 * Stand-in for the app's backend server, which can't be had here. A small working HTTP server on
 * the JDK's own HttpServer: it loads stubs/backend/data/seed.json and answers every URL the app's
 * UrlBuilder builds from that data, keeping the changes the app asks for in memory. It also takes
 * the app's Mixpanel events (the manifest points Mixpanel at /track) and, for a JVM whose
 * http.proxyHost points at it, PubNub's publish and subscribe calls, and it logs each validation
 * code it would send by SMS.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.Backend
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one JSON tree, loaded from seed.json, as the whole state and turns each request into a
 * read or a change of it. handle merges the query and form-body parameters into one map, with body
 * values replacing query values of the same name. It answers PubNub subscribe polls itself and
 * passes every other request to dispatch while holding the class lock, so the tree, the users'
 * validation codes and the event lists change one request at a time. dispatch picks a handler by
 * path segments, and route builds each route on every request by expanding its stored stops,
 * images and dish orders into the shape the app reads. Each start call reloads the seed and clears
 * both logs but binds the port only the first time, so a later base URL is ignored.
 */
public class Backend {
    private static final File DATA = new File(System.getProperty("backend.data", "stubs/backend/data"));
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static JSONObject data;
    /** Mixpanel events received, and PubNub messages published, in arrival order. */
    public static final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    public static final List<JSONObject> published = Collections.synchronizedList(new ArrayList<JSONObject>());

    public static void main(String[] args) throws Exception {
        String settings = new String(Files.readAllBytes(new File("src/main/res/values/settings.xml").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("name=\"server_url\"[^>]*>([^<]+)<").matcher(settings);
        m.find();
        start(args.length > 0 ? args[0] : m.group(1));
        System.out.println("Backend stand-in listening at " + m.group(1));
    }

    /** Starts the server at the given base URL once per process, and (re)loads the seed data. */
    public static synchronized void start(String serverUrl) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(DATA, "seed.json").toPath()), StandardCharsets.UTF_8));
        events.clear();
        published.clear();
        if (server == null) {
            URI uri = URI.create(serverUrl);
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** The live data: seed.json with the changes made since it was loaded. */
    public static JSONObject data() {
        return data;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                params.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            String[] p = ex.getRequestURI().getRawPath().substring(1).split("/");
            if (p[0].equals("subscribe") && p.length >= 5) {
                // /subscribe/<sub key>/<channel>/<callback>/<timetoken>: a long poll that ends with no messages
                if (!p[4].equals("0")) {
                    Thread.sleep(5000);
                }
                send(ex, 200, "application/json", "[[],\"" + timetoken() + "\"]");
            } else {
                synchronized (Backend.class) {
                    dispatch(ex, p, params, base);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
        ex.close();
    }

    private static void dispatch(HttpExchange ex, String[] p, Map<String, String> q, String base) throws Exception {
        String path = String.join("/", p);
        if (path.equals("api/validation_codes")) {
            JSONObject user = user(q.get("phone_number"));
            if (user == null) {
                send(ex, 404, "application/json", "{\"error\":\"unknown phone number\"}");
            } else {
                sendCode(user);
                send(ex, 200, "application/json", "{}");
            }
        } else if (path.equals("api/login")) {
            JSONObject user = user(q.get("identification"));
            if (user == null || !q.get("validation_code").equals(user.optString("validation_code", null))) {
                send(ex, 401, "application/json", "{\"error\":\"invalid login\"}");
            } else {
                send(ex, 200, "application/json", login(user).toString());
            }
        } else if (path.equals("api/accounts")) {
            if (user(q.get("phone_number")) != null) {
                send(ex, 409, "application/json", "{\"error\":\"phone number taken\"}");
            } else {
                JSONObject user = new JSONObject().put("phone_number", q.get("phone_number")).put("email", q.get("email"))
                        .put("memberships", new JSONArray().put(new JSONObject().put("restaurant_id", JSONObject.NULL).put("manager", false)));
                data.getJSONArray("users").put(user);
                sendCode(user);
                send(ex, 200, "application/json", "{}");
            }
        } else if (p.length == 4 && p[0].equals("api") && p[3].equals("routes")) {
            String key = p[1].equals("restaurants") ? "restaurant_id" : "delivery_service_id";
            JSONArray out = new JSONArray();
            for (JSONObject r : list(data, "routes")) {
                if (p[2].equals(r.optString(key))) {
                    out.put(route(r, base, "true".equals(q.get("delivery_info_updated"))));
                }
            }
            send(ex, 200, "application/json", out.toString());
        } else if (p.length == 4 && p[1].equals("delivery_services") && p[3].equals("acknowledge_deliveries")) {
            for (JSONObject r : list(data, "routes")) {
                if (p[2].equals(r.optString("delivery_service_id")) && r.getString("ds_status").equals("NONE")) {
                    r.put("ds_status", "DELIVERY_SERVICE_ACKNOWLEDGED");
                }
            }
            send(ex, 200, "application/json", "{}");
        } else if (p.length == 4 && p[1].equals("routes") && find(data, "routes", "id", p[2]) != null) {
            routeAction(ex, find(data, "routes", "id", p[2]), p[3], q);
        } else if (path.equals("api/locations/images")) {
            JSONArray out = new JSONArray();
            List<String> ids = List.of(q.getOrDefault("location_ids", "").split(","));
            for (JSONObject i : list(data, "images")) {
                if (ids.contains(i.getString("location_id"))) {
                    out.put(new JSONObject().put("id", i.getString("id")).put("name", i.getString("location_id") + "_" + i.getString("file"))
                            .put("priority", i.getString("priority")).put("image_type", i.getString("image_type"))
                            .put("url", base + "/images/" + i.getString("file")));
                }
            }
            send(ex, 200, "application/json", out.toString());
        } else if (p.length == 4 && p[1].equals("restaurants") && p[3].equals("reviews")) {
            send(ex, 200, "application/json", reviews(p[2], q.get("start_date"), q.get("end_date")).toString());
        } else if (p.length == 2 && p[0].equals("images") && new File(DATA, "images/" + p[1]).isFile()) {
            send(ex, 200, "image/png", Files.readAllBytes(new File(DATA, "images/" + p[1]).toPath()));
        } else if (p.length == 3 && (p[2].equals("weekly_menu") || p[2].equals("invoice"))) {
            send(ex, 200, "text/html", page(p[0].equals("restaurants") ? "restaurant_id" : "delivery_service_id", p[1], p[2]));
        } else if (path.equals("track")) {
            // Only the data parameter is read, as Base64 of a JSON array of events, and the events
            // are kept in memory, not passed on. Mixpanel answers 0 for a rejected batch, but here
            // the reply is always 1 once the events are stored, and a batch that fails to decode
            // gives a 500 from handle instead.
            JSONArray batch = new JSONArray(new String(Base64.getDecoder().decode(q.get("data")), StandardCharsets.UTF_8));
            for (int i = 0; i < batch.length(); i++) {
                events.add(batch.getJSONObject(i));
            }
            send(ex, 200, "text/plain", "1");
        } else if (p[0].equals("publish") && p.length >= 7) {
            // /publish/<pub key>/<sub key>/<signature>/<channel>/<callback>/<message>
            published.add(new JSONObject().put("channel", p[4]).put("message", new JSONObject(URLDecoder.decode(p[6], "UTF-8"))));
            // The publish and subscribe keys and the signature in the path are never checked, and
            // every publish answers Sent, where PubNub rejects unknown keys. The message is only
            // stored in published.
            send(ex, 200, "application/json", "[1,\"Sent\",\"" + timetoken() + "\"]");
        } else if (path.startsWith("v2/presence/")) {
            // Every presence request of any kind gets the same fixed OK body and changes no state,
            // unlike PubNub, which keeps and reports who is on each channel.
            send(ex, 200, "application/json", "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}");
        } else {
            send(ex, 404, "application/json", "{\"error\":\"not found\"}");
        }
    }

    private static void routeAction(HttpExchange ex, JSONObject route, String action, Map<String, String> q) throws Exception {
        if (action.equals("acknowledge_dishes")) {
            route.put("r_status", "RESTAURANT_ACKNOWLEDGED");
        } else if (action.equals("accept_orders")) {
            route.put("r_status", "ACCEPTED_ORDERS");
        } else if (action.equals("food_ready")) {
            route.put("r_status", "FOOD_PREPARED");
        } else if (action.equals("start_delivery")) {
            route.put("r_status", "DELIVERY_STARTED");
        } else if (action.equals("delivery_completed")) {
            JSONObject location = find(route, "locations", "id", q.get("location_id"));
            if (location == null) {
                send(ex, 404, "application/json", "{\"error\":\"no such location on this route\"}");
                return;
            }
            location.put("delivered", true);
            boolean finished = true;
            for (JSONObject l : list(route, "locations")) {
                finished &= l.optBoolean("delivered");
            }
            if (finished) {
                route.put("r_status", "FINISHED");
                if (!route.isNull("delivery_service_id")) {
                    route.put("ds_status", "FINISHED");
                }
            }
        } else if (action.equals("delivery_order")) {
            send(ex, 200, "application/json", deliveryOrder(route).toString());
            return;
        } else {
            send(ex, 404, "application/json", "{\"error\":\"not found\"}");
            return;
        }
        send(ex, 200, "application/json", "{}");
    }

    private static void sendCode(JSONObject user) throws JSONException {
        String code = String.format("%04d", RANDOM.nextInt(10000));
        user.put("validation_code", code);
        System.out.println("SMS to " + user.getString("phone_number") + ": your validation code is " + code);
    }

    private static JSONObject login(JSONObject user) throws JSONException {
        JSONArray restaurantUsers = new JSONArray();
        for (JSONObject m : list(user, "memberships")) {
            JSONObject restaurant = find(data, "restaurants", "id", m.optString("restaurant_id"));
            restaurantUsers.put(new JSONObject().put("restaurant_management_status", m.getBoolean("manager"))
                    .put("restaurant", restaurant == null ? JSONObject.NULL : restaurant));
        }
        JSONObject out = new JSONObject().put("email", user.getString("email")).put("restaurant_users", restaurantUsers);
        if (user.has("delivery_service_id")) {
            out.put("delivery_service_id", user.getInt("delivery_service_id"));
        }
        return out;
    }

    /** A route as the app reads it: times made today's dates, order counts summed from the stops' orders. */
    private static JSONObject route(JSONObject r, String base, boolean deliveryInfoUpdated) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[] {"id", "r_status", "ds_status", "has_custom_cutoff_time", "has_custom_delivery_time", "is_catering"}) {
            out.put(key, r.get(key));
        }
        for (String key : new String[] {"order_cutoff_time", "delivery_time", "delivery_window_start_time", "delivery_window_end_time", "pickup_time"}) {
            out.put(key, date(r.optString(key, null)));
        }
        JSONObject service = find(data, "delivery_services", "id", r.optString("delivery_service_id"));
        out.put("delivery_service_id", service == null ? JSONObject.NULL : service.get("id"));
        out.put("delivery_service_name", service == null ? JSONObject.NULL : service.get("name"));
        out.put("restaurant", find(data, "restaurants", "id", r.getString("restaurant_id")));

        Map<String, Integer> totals = new HashMap<String, Integer>();
        JSONArray locations = new JSONArray();
        for (JSONObject l : list(r, "locations")) {
            JSONObject lo = new JSONObject();
            for (String key : new String[] {"id", "name", "address", "parking_info", "delivery_info", "latitude", "longitude"}) {
                lo.put(key, l.get(key));
            }
            lo.put("parking_address", l.optString("parking_address", l.getString("address")));
            lo.put("delivery_time", date(l.optString("delivery_time", r.getString("delivery_time"))));
            lo.put("is_catering", l.optBoolean("is_catering"));
            lo.put("has_custom_delivery_time", l.optBoolean("has_custom_delivery_time"));
            lo.put("late", l.optBoolean("late"));
            lo.put("delivered", l.optBoolean("delivered"));
            lo.put("symbol_url", base + "/images/" + l.getString("symbol"));
            JSONArray parking = new JSONArray();
            JSONArray dropoff = new JSONArray();
            for (JSONObject i : list(data, "images")) {
                if (i.getString("location_id").equals(l.getString("id"))) {
                    (i.getString("image_type").equals("LP") ? parking : dropoff).put(base + "/images/" + i.getString("file"));
                }
            }
            lo.put("parking_image_urls", parking);
            lo.put("dropoff_image_urls", dropoff);
            if (deliveryInfoUpdated) {
                lo.put("delivery_info_updated", l.optBoolean("delivery_info_updated"));
            }
            JSONArray dishes = new JSONArray();
            JSONObject orders = l.getJSONObject("orders");
            for (String dishId : keys(orders)) {
                String names = orders.getString(dishId);
                int count = names.split(",").length;
                totals.merge(dishId, count, Integer::sum);
                dishes.put(dish(dishId, count, names, base));
            }
            lo.put("dishes", dishes);
            locations.put(lo);
        }
        out.put("locations", locations);
        JSONArray restaurantDishes = new JSONArray();
        JSONArray dishIds = r.getJSONArray("dish_ids");
        for (int i = 0; i < dishIds.length(); i++) {
            restaurantDishes.put(dish(dishIds.getString(i), totals.getOrDefault(dishIds.getString(i), 0), null, base));
        }
        out.put("restaurant_dishes", restaurantDishes);
        return out;
    }

    private static JSONObject dish(String id, int count, String names, String base) throws JSONException {
        JSONObject d = find(data, "dishes", "id", id);
        return new JSONObject().put("id", d.getInt("id")).put("restaurant_dish_id", d.getInt("id")).put("name", d.getString("name"))
                .put("description", d.getString("description")).put("dish_type", d.getString("type"))
                .put("image_url", d.has("image") ? base + "/images/" + d.getString("image") : JSONObject.NULL).put("order_count", count)
                .put("user_names", names == null ? JSONObject.NULL : names);
    }

    /** Stop id to position: nearest stop first, starting from the restaurant. */
    private static JSONObject deliveryOrder(JSONObject route) throws JSONException {
        JSONObject restaurant = find(data, "restaurants", "id", route.getString("restaurant_id"));
        double lat = restaurant.getDouble("latitude");
        double lng = restaurant.getDouble("longitude");
        List<JSONObject> left = list(route, "locations");
        JSONObject order = new JSONObject();
        for (int position = 1; !left.isEmpty(); position++) {
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JSONObject l : left) {
                double d = Math.pow(l.getDouble("latitude") - lat, 2) + Math.pow(l.getDouble("longitude") - lng, 2);
                if (d < best) {
                    best = d;
                    nearest = l;
                }
            }
            left.remove(nearest);
            order.put(nearest.getString("id"), position);
            lat = nearest.getDouble("latitude");
            lng = nearest.getDouble("longitude");
        }
        return order;
    }

    /** The restaurant's reviews grouped by location, between the dates when given. */
    private static JSONObject reviews(String restaurantId, String startDate, String endDate) throws JSONException {
        Map<String, JSONArray> byLocation = new LinkedHashMap<String, JSONArray>();
        int ratings = 0;
        int count = 0;
        for (JSONObject r : list(data, "reviews")) {
            String date = r.getString("date");
            if (r.getString("restaurant_id").equals(restaurantId)
                    && (startDate == null || date.compareTo(startDate) >= 0) && (endDate == null || date.compareTo(endDate) <= 0)) {
                byLocation.computeIfAbsent(r.getString("location_name"), k -> new JSONArray())
                        .put(new JSONObject().put("dish_name", r.getString("dish_name")).put("is_positive", r.getBoolean("is_positive"))
                                .put("review_text", r.getString("review_text")));
                ratings += r.getInt("rating");
                count++;
            }
        }
        JSONArray locations = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byLocation.entrySet()) {
            locations.put(new JSONObject().put("location_name", e.getKey()).put("reviews", e.getValue()));
        }
        return new JSONObject().put("avg_rating", String.format("%.1f", count == 0 ? 0.0 : (double) ratings / count)).put("locations", locations);
    }

    /** The weekly menu (dishes of the routes) or the invoice (orders per dish) of a restaurant or delivery service. */
    private static String page(String key, String id, String kind) throws JSONException {
        StringBuilder html = new StringBuilder("<html><body><h1>" + (kind.equals("invoice") ? "Invoice" : "Weekly menu") + "</h1>");
        for (JSONObject r : list(data, "routes")) {
            if (id.equals(r.optString(key))) {
                JSONObject route = route(r, "", false);
                html.append("<h2>").append(route.getJSONObject("restaurant").getString("name")).append(", route ").append(r.getString("id"))
                        .append(", ").append(route.getString("delivery_time")).append("</h2><ul>");
                for (JSONObject d : list(route, "restaurant_dishes")) {
                    html.append("<li>").append(d.getString("name")).append(" (").append(d.getString("dish_type")).append(")");
                    html.append(kind.equals("invoice") ? ": " + d.getInt("order_count") + " orders" : ": " + d.getString("description"));
                    html.append("</li>");
                }
                html.append("</ul>");
            }
        }
        return html.append("</body></html>").toString();
    }

    /** "HH:mm" is that time today; anything else is taken as a full date already. */
    private static Object date(String value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value.length() != 5) {
            return value;
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(value.substring(3)));
        c.set(Calendar.SECOND, 0);
        return new SimpleDateFormat(DATE_FORMAT).format(c.getTime());
    }

    private static String timetoken() {
        return String.valueOf(System.currentTimeMillis() * 10000);
    }

    private static JSONObject user(String phoneNumber) throws JSONException {
        return find(data, "users", "phone_number", phoneNumber);
    }

    private static JSONObject find(JSONObject parent, String array, String key, String value) throws JSONException {
        for (JSONObject o : list(parent, array)) {
            if (o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONObject parent, String array) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        JSONArray a = parent.getJSONArray(array);
        for (int i = 0; i < a.length(); i++) {
            items.add(a.getJSONObject(i));
        }
        return items;
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<String>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
