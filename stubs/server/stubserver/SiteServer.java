// Stand-in for the app's site servers and for Google's reverse-geocoding web API, which cannot be
// had here: one process on 127.0.0.1:8765 answering what the app sends, computed from the data
// file beside it (sites.json) and from a store file of submitted cases, crash reports and token
// changes that it reads on each request (so a status changed there is what the next reply says).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SiteServer {
    public static final int PORT = 8765;
    private static final double NEAR_METERS = 2000;
    private final JSONObject data;
    private final File store;
    private HttpServer server;

    public SiteServer(File dataFile, File storeFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        store = storeFile;
    }

    /** The server on its port with the data beside it and the store under target/, as the tests use it. */
    public static void main(String[] args) throws Exception {
        new SiteServer(new File("stubs/server/sites.json"), new File("target/stub-server/store.json")).listen();
        System.out.println("Stand-in site server on http://127.0.0.1:" + PORT + "/ (store: target/stub-server/store.json)");
    }

    public SiteServer listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            String[] p = path.split("/");
            if (path.equals("/getsite")) {
                send(ex, "application/json", (first(q, "cmd").equals("changetoken") ? changeToken(q) : siteForLocation(q, host)).toString());
            } else if (path.equals("/maps/api/geocode/json")) {
                // Only latlng is read: Google's Geocoding API also requires a key and answers
                // REQUEST_DENIED without one, while this ignores it. A missing latlng fails
                // parsing here and gets a 500, where Google answers INVALID_REQUEST.
                send(ex, "application/json", googleReverse(first(q, "latlng")).toString());
            } else if (path.equals("/androidcrash")) {
                JSONObject crash = new JSONObject();
                for (Map.Entry<String, Part> e : multipart(ex).entrySet()) {
                    crash.put(e.getKey(), e.getValue().text());
                }
                update("crashes", crash);
                send(ex, "application/json", "{}");
            } else if (p.length >= 4 && p[1].equals("sites") && site(p[2]) != null) {
                JSONObject site = site(p[2]);
                String base = host + "/sites/" + p[2];
                if (p[3].equals("api")) {
                    JSONObject r = ex.getRequestMethod().equals("POST") ? newCase(site, base, multipart(ex)) : siteCommand(site, q);
                    send(ex, "application/json", r.toString());
                } else if (p[3].equals("case") && p.length == 5) {
                    JSONObject c = findCase(p[2], p[4]);
                    send(ex, "text/html", "<html><body><h1>Issue " + p[4] + "</h1><p>" + c.optString("topic") + "</p><p>"
                            + c.optString("location") + "</p><p>Status: " + c.optString("status") + "</p></body></html>");
                } else if (p[3].equals("page") && p.length == 5) {
                    send(ex, "text/html", topicSet(site).getJSONObject("pages").getString(p[4]));
                } else {
                    notFound(ex);
                }
            } else if (p.length == 3 && (p[1].equals("icons") || p[1].equals("images"))) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                byte[] png = placeholder(p[2]);
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.close();
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    // Site choice: the site of the access key; else selectSite, when it serves the sent place, no
    // place was sent, or it is not the site shown now (curCity names that one: a pick from the
    // list); else the one site serving the city (or the county, for a county site) in that state.
    // Several or none: the list to pick from.
    private JSONObject siteForLocation(Map<String, List<String>> q, String host) throws JSONException, IOException {
        JSONObject site = null;
        JSONArray sites = data.getJSONArray("sites");
        for (int i = 0; i < sites.length() && !first(q, "key").isEmpty(); i++) {
            if (sites.getJSONObject(i).optString("key").equals(first(q, "key"))) {
                site = sites.getJSONObject(i);
            }
        }
        JSONObject selected = site(first(q, "selectSite"));
        if (site == null && selected != null && (serves(selected, q) || first(q, "city").isEmpty() && first(q, "county").isEmpty()
                || !selected.getString("name").equals(first(q, "curCity")))) {
            site = selected;
        }
        if (site == null) {
            JSONArray matches = new JSONArray();
            for (int i = 0; i < sites.length(); i++) {
                JSONObject s = sites.getJSONObject(i);
                if (s.optString("key").isEmpty() && serves(s, q)) {
                    matches.put(s);
                }
            }
            if (matches.length() != 1) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < matches.length(); i++) {
                    list.put(new JSONObject().put("name", matches.getJSONObject(i).getString("name")).put("site", matches.getJSONObject(i).getString("site")));
                }
                return new JSONObject().put("multipleSites", list);
            }
            site = matches.getJSONObject(0);
        }
        if (site.has("errorMsg")) {
            return new JSONObject().put("errorMsg", site.getString("errorMsg"));
        }
        String code = site.getString("site");
        JSONObject reply = new JSONObject();
        for (Iterator<String> it = site.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.matches("city|county|state|key|topicSet")) {
                reply.put(k, site.get(k));
            }
        }
        reply.put("url", host + "/sites/" + code + "/api");
        reply.put("logo", host + "/images/" + site.getString("logo"));
        JSONArray buttons = new JSONArray(site.getJSONArray("buttons").toString());
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject b = buttons.getJSONObject(i);
            b.put("action", b.getString("action").replace("{base}", host + "/sites/" + code));
        }
        reply.put("buttons", buttons);
        JSONObject set = topicSet(site);
        String hash = Integer.toHexString((set.getJSONObject("topics").toString() + set.getJSONArray("topicGroups")).hashCode());
        if (hash.equals(first(q, "hash"))) {
            reply.put("count", 0);
        } else {
            reply.put("count", set.getJSONObject("topics").length());
            reply.put("topics", set.getJSONObject("topics"));
            reply.put("topicHash", hash);
            reply.put("topicGroups", set.getJSONArray("topicGroups"));
        }
        JSONArray requests = new JSONArray();
        Matcher m = Pattern.compile("requests\\[(\\d+)\\]\\[site\\]").matcher("");
        for (String k : q.keySet()) {
            if (m.reset(k).matches()) {
                String s = first(q, k), id = first(q, "requests[" + m.group(1) + "][id]");
                JSONObject c = findCase(s, id);
                if (c.length() > 0) {
                    requests.put(new JSONObject().put("site", s).put("id", id).put("status", c.getString("status")));
                }
            }
        }
        reply.put("requests", requests);
        return reply;
    }

    private static boolean serves(JSONObject s, Map<String, List<String>> q) throws JSONException {
        boolean place = s.getString("city").isEmpty() ? s.getString("county").equals(first(q, "county")) : s.getString("city").equals(first(q, "city"));
        return place && s.getString("state").equals(first(q, "state"));
    }

    private JSONObject changeToken(Map<String, List<String>> q) throws JSONException, IOException {
        update("tokenChanges", new JSONObject().put("old", first(q, "old")).put("new", first(q, "new")).put("deviceId", first(q, "deviceId")));
        return new JSONObject().put("status", "OK");
    }

    private JSONObject siteCommand(JSONObject site, Map<String, List<String>> q) throws JSONException, IOException {
        JSONObject set = topicSet(site);
        JSONObject r = new JSONObject();
        switch (first(q, "cmd")) {
            case "picklist":
                for (String name : q.getOrDefault("name[]", new ArrayList<String>())) {
                    r.put(name, set.getJSONObject("pickLists").getJSONArray(name));
                }
                return r;
            case "samerequests": {
                JSONArray results = new JSONArray();
                JSONArray cases = readStore().getJSONArray("cases");
                for (int i = 0; i < cases.length(); i++) {
                    JSONObject c = cases.getJSONObject(i);
                    String[] coord = c.optString("locationCoord").split(",");
                    if (c.getString("site").equals(site.getString("site")) && c.getString("topic").equals(first(q, "classificationText")) && coord.length > 1) {
                        results.put(new JSONObject().put("location", c.optString("location")).put("locationCoord", coord[0] + "," + coord[1]));
                    }
                }
                return r.put("results", results);
            }
            case "searchtopics": {
                JSONArray results = new JSONArray();
                JSONObject topics = set.getJSONObject("topics");
                String term = first(q, "term").toLowerCase();
                for (Iterator<String> it = topics.keys(); it.hasNext(); ) {
                    String name = it.next();
                    String description = topics.getJSONObject(name).getString("d");
                    if (!term.isEmpty() && (name + " " + description).toLowerCase().contains(term)) {
                        results.put(new JSONObject().put("label", name).put("description", description));
                    }
                }
                return r.put("results", results);
            }
            case "geocode": {
                String typed = first(q, "location").toLowerCase();
                JSONArray addresses = data.getJSONArray("addresses");
                for (int i = 0; i < addresses.length() && !typed.isEmpty(); i++) {
                    JSONObject a = addresses.getJSONObject(i);
                    String line = a.getString("addressline").toLowerCase();
                    if (typed.startsWith(line) || line.contains(typed)) {
                        return r.put("status", "").put("latitude", a.getDouble("lat")).put("longitude", a.getDouble("lng")).put("addressline", a.getString("addressline"));
                    }
                }
                return r.put("status", "NOT_FOUND");
            }
            case "reverseGeocode": {
                JSONObject a = nearest(Double.parseDouble(first(q, "lat")), Double.parseDouble(first(q, "lng")));
                if (a == null) {
                    return r.put("status", "ZERO_RESULTS");
                }
                return r.put("status", "OK").put("country", a.getString("country")).put("locality", a.getString("locality"))
                        .put("subadminarea", a.getString("subadminarea")).put("adminarea", a.getString("adminarea")).put("addressline", a.getString("addressline"));
            }
            default:
                return r.put("error", 1).put("errorStr", "Unknown command");
        }
    }

    private JSONObject newCase(JSONObject site, String base, Map<String, Part> parts) throws JSONException, IOException {
        String topic = parts.containsKey("classificationText") ? parts.get("classificationText").text() : "";
        if (!parts.containsKey("cmd") || !parts.get("cmd").text().equals("newcase") || !topicSet(site).getJSONObject("topics").has(topic)) {
            return new JSONObject().put("error", 1).put("errorStr", "Unknown issue type: " + topic);
        }
        JSONObject fields = new JSONObject();
        for (Map.Entry<String, Part> e : parts.entrySet()) {
            if (e.getValue().filename == null) {
                fields.put(e.getKey(), e.getValue().text());
            }
        }
        String id;
        synchronized (this) {
            id = String.valueOf(1001 + readStore().getJSONArray("cases").length());
            String photo = "";
            Part file = parts.get("attachments[100][name]");
            if (file != null) {
                photo = site.getString("site") + "-" + id + ".jpg";
                Files.write(new File(store.getParentFile(), photo).toPath(), file.data);
            }
            update("cases", new JSONObject().put("site", site.getString("site")).put("displayId", id).put("topic", topic).put("status", "Open")
                    .put("location", fields.optString("location")).put("locationCoord", fields.optString("locationCoord")).put("photo", photo).put("fields", fields));
        }
        return new JSONObject().put("error", 0).put("displayId", id).put("url", base + "/case/" + id).put("site", site.getString("site")).put("status", "Open").put("msg", "");
    }

    // Google's answer: the components of the nearest known address, or ZERO_RESULTS.
    private JSONObject googleReverse(String latlng) throws JSONException {
        String[] ll = latlng.split(",");
        // Any point more than 2000 m from every listed address gets ZERO_RESULTS here, whereas
        // Google's reverse geocoding also returns coarser results, such as the locality or county,
        // when no street address is near.
        JSONObject a = nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
        if (a == null) {
            return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
        }
        // Every component here, street_number and route too, carries the political type; Google
        // gives that type to areas such as locality, the administrative levels and country, and
        // not to street numbers or routes.
        JSONArray components = new JSONArray()
                .put(component(a.getString("number"), a.getString("number"), "street_number"))
                .put(component(a.getString("route"), a.getString("route"), "route"))
                .put(component(a.getString("locality"), a.getString("locality"), "locality"))
                .put(component(a.getString("subadminarea"), a.getString("subadminarea"), "administrative_area_level_2"))
                .put(component(a.getString("adminarea"), a.getString("adminshort"), "administrative_area_level_1"))
                .put(component(a.getString("country"), a.getString("country"), "country"));
        // One result holding only address_components: Google's results also carry
        // formatted_address, geometry, place_id and types, and there are usually several of them,
        // from the street address out to the country.
        return new JSONObject().put("status", "OK").put("results", new JSONArray().put(new JSONObject().put("address_components", components)));
    }

    private static JSONObject component(String longName, String shortName, String type) throws JSONException {
        return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", new JSONArray().put(type).put("political"));
    }

    private JSONObject nearest(double lat, double lng) throws JSONException {
        JSONArray addresses = data.getJSONArray("addresses");
        JSONObject best = null;
        double bestMeters = NEAR_METERS;
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject a = addresses.getJSONObject(i);
            double dLat = Math.toRadians(a.getDouble("lat") - lat);
            double dLng = Math.toRadians(a.getDouble("lng") - lng) * Math.cos(Math.toRadians(lat));
            double meters = 6371000 * Math.sqrt(dLat * dLat + dLng * dLng);
            if (meters < bestMeters) {
                best = a;
                bestMeters = meters;
            }
        }
        return best;
    }

    private JSONObject site(String code) throws JSONException {
        JSONArray sites = data.getJSONArray("sites");
        for (int i = 0; i < sites.length(); i++) {
            if (sites.getJSONObject(i).getString("site").equals(code)) {
                return sites.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject topicSet(JSONObject site) throws JSONException {
        return data.getJSONObject("topicSets").getJSONObject(site.getString("topicSet"));
    }

    private JSONObject findCase(String site, String id) throws JSONException, IOException {
        JSONArray cases = readStore().getJSONArray("cases");
        for (int i = 0; i < cases.length(); i++) {
            if (cases.getJSONObject(i).getString("site").equals(site) && cases.getJSONObject(i).getString("displayId").equals(id)) {
                return cases.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    /** The store as it is on disk now: {cases: [], crashes: [], tokenChanges: []}. */
    public synchronized JSONObject readStore() throws IOException, JSONException {
        JSONObject s = store.exists() ? new JSONObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        for (String list : new String[] {"cases", "crashes", "tokenChanges"}) {
            if (!s.has(list)) {
                s.put(list, new JSONArray());
            }
        }
        return s;
    }

    public synchronized void writeStore(JSONObject s) throws IOException, JSONException {
        store.getParentFile().mkdirs();
        Files.write(store.toPath(), s.toString(1).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void update(String list, JSONObject entry) throws IOException, JSONException {
        JSONObject s = readStore();
        s.getJSONArray(list).put(entry);
        writeStore(s);
    }

    private static Map<String, List<String>> query(String raw) throws IOException {
        Map<String, List<String>> q = new LinkedHashMap<String, List<String>>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String k = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                    q.computeIfAbsent(k, x -> new ArrayList<String>()).add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null ? "" : v.get(0);
    }

    private static class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        for (String chunk : body.split(Pattern.quote(boundary))) {
            int end = chunk.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String headers = chunk.substring(0, end);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                Part part = new Part();
                part.filename = filename.find() ? filename.group(1) : null;
                part.data = chunk.substring(end + 4, chunk.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), part);
            }
        }
        return parts;
    }

    // A placeholder image: one solid square whose colour comes from the name.
    private static byte[] placeholder(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.7f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void notFound(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }
}
