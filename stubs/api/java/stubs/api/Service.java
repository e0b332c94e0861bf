/*
 * Stand-in for the RalriRio web service: the /api/v1/<Name>/ calls the app makes at
 * media-app.example, media-portal.example, ralririo.mx and service.example (one service), and its
 * plain web pages (donations, downloads, share links) at those hosts and media-site.example.
 * Users, tokens, favourites with their add/remove times, ratings and the version answer are kept
 * here and computed from the requests; animes, episodes, servers, genres and the latest version
 * come from catalogue.json. Every reply is {"message": X} with a status code; error codes
 * "150"/"151"/"110" come with 404, an unknown or missing token with 403.
 */
package stubs.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Service {
    static final String CDN = "https://cdn.service.example";
    static final JSONObject CAT;
    static final List<JSONObject> ANIMES = new ArrayList<>();

    static {
        try {
            CAT = new JSONObject(new String(Files.readAllBytes(
                    new java.io.File(ApiServer.DIR, "catalogue.json").toPath()), StandardCharsets.UTF_8));
            JSONArray a = CAT.getJSONArray("animes");
            for (int i = 0; i < a.length(); i++) ANIMES.add(a.getJSONObject(i));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs.api: cannot read catalogue.json in " + ApiServer.DIR.getAbsolutePath(), e);
        }
    }

    /** Calls that need a signed-in user; the others take an optional token. */
    private static final Set<String> USER_CALLS = Set.of("GetAnime", "GetEpisodes", "GetLite", "UserRate", "SyncFavorites");

    private record Reply(int code, Object message) {}

    private static final class User {
        final String email, password, name, token;
        /** animeid -> {1 favourite or 0 removed, time of that change in seconds}. */
        final Map<Integer, long[]> favorites = new TreeMap<>();

        User(String email, String password, String name, String token) {
            this.email = email; this.password = password; this.name = name; this.token = token;
        }
    }

    private static final Map<String, User> USERS = new HashMap<>(), TOKENS = new HashMap<>();
    /** animeid -> user email -> rate (1..5). */
    private static final Map<Integer, Map<String, Integer>> RATES = new HashMap<>();
    /** animeid -> time (s) of the last rating change, which is part of the anime's last_update. */
    private static final Map<Integer, Long> CHANGED = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Service() {}

    static long now() {
        return new Date().getTime() / 1000;
    }

    // ---- the API ----

    static void api(HttpExchange ex, String name) throws IOException, JSONException {
        Map<String, String> f = ApiServer.form(ex);
        String token = ex.getRequestHeaders().getFirst("X-AuthToken");
        Reply r;
        synchronized (Service.class) {
            User u = token == null || token.isEmpty() ? null : TOKENS.get(token);
            if (!name.equals("GoogleLogin") && u == null && (token != null && !token.isEmpty() || USER_CALLS.contains(name))) {
                r = new Reply(403, token == null || token.isEmpty() ? "Login required" : "Invalid token");
            } else {
                try {
                    r = switch (name) {
                        case "GoogleLogin" -> googleLogin(f);
                        case "GetVersion" -> version(f);
                        case "GetLite" -> lite(f);
                        case "GetAnime" -> anime(f, u);
                        case "GetEpisodes" -> episodes(f);
                        case "UserRate" -> rate(f, u);
                        case "SyncFavorites" -> syncFavorites(f, u);
                        case "GetRecents" -> recents();
                        case "GetWeeklyTop" -> weeklyTop();
                        case "GetCovers" -> covers();
                        case "GetGenres" -> genres();
                        case "Search" -> search(f);
                        default -> new Reply(404, "Unknown call " + name);
                    };
                } catch (NumberFormatException | JSONException e) {
                    r = new Reply(400, "Bad request: " + e.getMessage());
                }
            }
        }
        ApiServer.message(ex, r.code, r.message);
    }

    private static Reply googleLogin(Map<String, String> f) throws JSONException {
        String email = f.getOrDefault("Email", "").trim().toLowerCase(Locale.ROOT);
        String password = f.getOrDefault("Password", "");
        if (email.isEmpty() || !email.contains("@") || password.isEmpty()) return new Reply(400, "Missing credentials");
        User u = USERS.get(email);
        if (u == null) {
            u = new User(email, password, email.substring(0, email.indexOf('@')), String.format("%032x", new java.math.BigInteger(128, RANDOM)));
            USERS.put(email, u);
            TOKENS.put(u.token, u);
        } else if (!u.password.equals(password)) {
            return new Reply(401, "Invalid credentials");
        }
        return new Reply(200, new JSONObject()
                .put("username", u.name)
                .put("usericon", CDN + "/assets/images/users/" + u.name + "-icon.png")
                .put("usercover", CDN + "/assets/images/users/" + u.name + "-cover.png")
                .put("token", u.token));
    }

    /** status 0 up to date, 1 update available, 2 forced (record forced, or Current below its minimum). */
    private static Reply version(Map<String, String> f) throws JSONException {
        long current = Long.parseLong(f.getOrDefault("Current", "").trim());
        JSONObject v = CAT.getJSONObject("version");
        long latest = v.getLong("current");
        int status = current >= latest ? 0 : v.optBoolean("forced") || current < v.optLong("minimum", 0) ? 2 : 1;
        return new Reply(200, new JSONObject().put("status", status).put("current", latest)
                .put("name", v.getString("name")).put("link", v.getString("link")).put("changelog", v.getString("changelog")));
    }

    private static Reply lite(Map<String, String> f) throws JSONException {
        JSONObject a = bySource(f.get("Source"));
        if (a == null) return new Reply(404, "Not found");
        if (!onService(a)) return new Reply(404, "151");
        if (!f.containsKey("Number")) {
            return new Reply(200, new JSONObject().put("id", a.getInt("id")).put("title", a.getString("title"))
                    .put("image", image(a)).put("synopsis", a.getString("synopsis")).put("status", a.getString("status")));
        }
        int n = Integer.parseInt(f.get("Number").trim());
        int count = "151".equals(a.optString("list")) ? a.getJSONObject("alt").getInt("episodes") : released(a);
        if (n < 1 || n > count) return new Reply(404, "Not found");
        return new Reply(200, new JSONObject().put("title", episodeTitle(a, n)).put("image", episodeImage(a, n)));
    }

    private static Reply anime(Map<String, String> f, User u) throws JSONException {
        JSONObject a = bySource(f.get("Source"));
        if (a == null) return new Reply(404, "Not found");
        if (!onService(a)) return new Reply(404, "151");
        long stamp = lastUpdate(a);
        String last = f.get("LastUpdate");
        if (last != null && !last.isBlank() && Long.parseLong(last.trim()) >= stamp) return new Reply(200, "userdata_is_updated");
        int id = a.getInt("id");
        JSONObject o = new JSONObject()
                .put("id", id).put("title", a.getString("title")).put("synopsis", a.getString("synopsis"))
                .put("image", image(a)).put("type", a.getString("type")).put("status", a.getString("status"))
                .put("episodes", a.getInt("episodes")).put("duration", a.getInt("duration"))
                .put("genre", a.getString("genre")).put("premiere", a.getString("premiere")).put("ending", a.getString("ending"))
                .put("myRate", RATES.getOrDefault(id, Map.of()).getOrDefault(u.email, 0))
                .put("last_update", stamp)
                .put("rating", score(a).toPlainString());
        return new Reply(200, new JSONArray().put(o));
    }

    private static Reply episodes(Map<String, String> f) throws JSONException {
        JSONObject a = bySource(f.get("Source"));
        if (a == null) return new Reply(404, "Not found");
        String list = onService(a) ? a.optString("list") : "151";
        if (!f.containsKey("Number")) {
            if (!list.isEmpty()) return new Reply(404, list);
            JSONArray out = new JSONArray();
            for (int n = 1; n <= released(a); n++) {
                out.put(new JSONObject().put("title", episodeTitle(a, n)).put("number", n).put("image", episodeImage(a, n)));
            }
            return new Reply(200, out);
        }
        int n = Integer.parseInt(f.get("Number").trim());
        if (list.equals("151")) return new Reply(404, "150"); // its episodes are on the alternate site
        if (!list.isEmpty()) return new Reply(404, list);
        if (n < 1 || n > released(a)) return new Reply(404, "Not found");
        if (contains(a.optJSONArray("noVideo"), n)) return new Reply(404, "150");
        JSONArray src = new JSONArray();
        JSONArray servers = a.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.getJSONObject(i);
            if (s.has("only") && !contains(s.getJSONArray("only"), n)) continue;
            src.put(new JSONObject().put("server", s.getString("server")).put("quality", s.getString("quality"))
                    .put("stream", s.getString("stream").replace("{source}", a.getString("source")).replace("{n}", String.valueOf(n)))
                    .put("urltype", s.getInt("urltype")));
        }
        return new Reply(200, new JSONArray().put(new JSONObject()
                .put("title", episodeTitle(a, n)).put("image", episodeImage(a, n)).put("src", src)));
    }

    /** status 1 with the new mean when stored; status 0 with the unchanged mean for a rate outside 1..5. */
    private static Reply rate(Map<String, String> f, User u) throws JSONException {
        JSONObject a = byId(Integer.parseInt(f.getOrDefault("AnimeID", "").trim()));
        if (a == null || !onService(a)) return new Reply(404, "Not found");
        int rate = Integer.parseInt(f.getOrDefault("Rate", "0").trim());
        if (rate < 1 || rate > 5) return new Reply(200, new JSONObject().put("status", 0).put("animescore", score(a).doubleValue()));
        int id = a.getInt("id");
        RATES.computeIfAbsent(id, k -> new HashMap<>()).put(u.email, rate);
        CHANGED.put(id, Math.max(now(), lastUpdate(a) + 1));
        return new Reply(200, new JSONObject().put("status", 1).put("animescore", score(a).doubleValue()));
    }

    /**
     * Applies this device's Added/Deleted ({animeid} arrays) and answers the changes made since
     * LastSync by other syncs: favourites now set in "added", now removed in "deleted" (with
     * LastSync 0, every favourite in "added" and nothing in "deleted").
     */
    private static Reply syncFavorites(Map<String, String> f, User u) throws JSONException {
        JSONArray added = new JSONArray(f.getOrDefault("Added", "[]")), deleted = new JSONArray(f.getOrDefault("Deleted", "[]"));
        long last = Long.parseLong(f.getOrDefault("LastSync", "0").trim()), now = now();
        Set<Integer> mine = new HashSet<>();
        for (int pass = 0; pass < 2; pass++) {
            JSONArray list = pass == 0 ? added : deleted;
            for (int i = 0; i < list.length(); i++) {
                int id = list.getJSONObject(i).getInt("animeid");
                if (byId(id) == null) continue;
                mine.add(id);
                long[] e = u.favorites.get(id);
                boolean fav = e != null && e[0] == 1;
                if (pass == 0 && !fav) u.favorites.put(id, new long[] {1, now});
                if (pass == 1 && fav) u.favorites.put(id, new long[] {0, now});
            }
        }
        JSONArray outAdded = new JSONArray(), outDeleted = new JSONArray();
        for (Map.Entry<Integer, long[]> e : u.favorites.entrySet()) {
            if (mine.contains(e.getKey())) continue;
            boolean fav = e.getValue()[0] == 1;
            if (last == 0 ? fav : e.getValue()[1] >= last) (fav ? outAdded : outDeleted).put(summary(byId(e.getKey())));
        }
        return new Reply(200, new JSONObject().put("added", outAdded).put("deleted", outDeleted));
    }

    /** The newest released episodes of the service's animes. */
    private static Reply recents() throws JSONException {
        List<Object[]> eps = new ArrayList<>();
        for (JSONObject a : listed()) for (int n = 1; n <= released(a); n++) eps.add(new Object[] {a, n});
        eps.sort(Comparator.comparing((Object[] e) -> episodeDate((JSONObject) e[0], (Integer) e[1])).reversed()
                .thenComparing(e -> ((JSONObject) e[0]).optInt("id")));
        JSONArray out = new JSONArray();
        for (Object[] e : eps.subList(0, Math.min(eps.size(), CAT.optInt("recentsCount", 20)))) {
            out.put(episodeItem((JSONObject) e[0], (Integer) e[1]));
        }
        return new Reply(200, out);
    }

    /** The latest episode of each listed anime, best score (mean rating) first, then newest. */
    private static Reply weeklyTop() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : listed()) if (released(a) > 0) list.add(a);
        list.sort(Comparator.comparing(Service::score).reversed()
                .thenComparing(Comparator.comparing((JSONObject a) -> episodeDate(a, released(a))).reversed()));
        JSONArray out = new JSONArray();
        for (JSONObject a : list.subList(0, Math.min(list.size(), CAT.optInt("weeklyTopCount", 10)))) {
            out.put(episodeItem(a, released(a)));
        }
        return new Reply(200, out);
    }

    private static Reply covers() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject a : ANIMES) if (onService(a)) out.put(summary(a));
        return new Reply(200, out);
    }

    private static Reply genres() throws JSONException {
        JSONArray out = new JSONArray(), genres = CAT.getJSONArray("genres");
        for (int i = 0; i < genres.length(); i++) {
            JSONObject g = genres.getJSONObject(i);
            int count = 0;
            for (JSONObject a : ANIMES) if (onService(a) && hasGenre(a, g.getInt("id"))) count++;
            out.put(new JSONObject().put("id", g.getInt("id")).put("titulo", g.getString("titulo")).put("source", g.getString("source"))
                    .put("animes", count).put("image", CDN + "/assets/images/genres/" + g.getString("source") + ".png"));
        }
        return new Reply(200, out);
    }

    /** Query (text in the title or source) and/or Genre (id, source or name); Page from 1, fixed page size. */
    private static Reply search(Map<String, String> f) throws JSONException {
        String q = norm(f.getOrDefault("Query", "")), g = norm(f.getOrDefault("Genre", ""));
        int page = Math.max(1, Integer.parseInt(f.getOrDefault("Page", "1").trim()));
        int size = CAT.optInt("searchPageSize", 4);
        int genre = -1;
        JSONArray genres = CAT.getJSONArray("genres");
        for (int i = 0; i < genres.length(); i++) {
            JSONObject x = genres.getJSONObject(i);
            if (g.equals(String.valueOf(x.getInt("id"))) || g.equals(norm(x.getString("source"))) || g.equals(norm(x.getString("titulo")))) genre = x.getInt("id");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : ANIMES) {
            if (!onService(a)) continue;
            if (!q.isEmpty() && !norm(a.getString("title")).contains(q) && !a.getString("source").contains(q.replace(' ', '-'))) continue;
            if (!g.isEmpty() && !hasGenre(a, genre)) continue;
            found.add(a);
        }
        found.sort(Comparator.comparing((JSONObject a) -> norm(a.optString("title"))));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) items.put(summary(found.get(i)));
        return new Reply(200, new JSONObject().put("total_count", found.size()).put("items", items));
    }

    // ---- web pages ----

    /** /donate/<method>/, /download/<file>, /<source>/[<n>/] (share links) and / as plain HTML pages. */
    static void page(HttpExchange ex, String path) throws IOException, JSONException {
        String[] seg = path.replaceAll("^/+|/+$", "").split("/");
        if (seg[0].isEmpty()) {
            StringBuilder sb = new StringBuilder("<ul>\n");
            for (JSONObject a : ANIMES) if (onService(a)) sb.append("<li><a href=\"/").append(a.getString("source")).append("/\">")
                    .append(a.getString("title")).append("</a></li>\n");
            ApiServer.html(ex, 200, "RalriRio", sb.append("</ul>").toString());
        } else if (seg[0].equals("donate")) {
            String method = seg.length > 1 ? seg[1] : "";
            ApiServer.html(ex, 200, "Donativos", "<p id=\"method\">Método: " + esc(method) + "</p>\n"
                    + "<p>Gracias por apoyar a RalriRio. Esta página de prueba no cobra nada.</p>\n"
                    + "<form action=\"/donate/" + esc(method) + "/\" method=\"get\"><input name=\"amount\" value=\"5\"/>"
                    + "<button type=\"submit\">Donar</button></form>");
        } else if (seg[0].equals("download")) {
            JSONObject v = CAT.getJSONObject("version");
            ApiServer.html(ex, 200, "Descarga", "<p>Versión " + esc(v.getString("name")) + "</p>\n<pre>" + esc(v.getString("changelog")) + "</pre>");
        } else {
            JSONObject a = bySource(seg[0]);
            int n = seg.length > 1 && seg[1].matches("\\d{1,6}") ? Integer.parseInt(seg[1]) : 0;
            if (a == null || !onService(a) || seg.length > 2 || seg.length == 2 && (n < 1 || n > released(a))) {
                ApiServer.html(ex, 404, "No encontrado", "<p>" + esc(path) + "</p>");
            } else {
                ApiServer.html(ex, 200, n > 0 ? episodeTitle(a, n) : a.getString("title"),
                        "<img src=\"" + (n > 0 ? episodeImage(a, n) : image(a)) + "\"/>\n<p>" + esc(a.getString("synopsis")) + "</p>");
            }
        }
    }

    // ---- catalogue helpers (also used by Sites) ----

    static JSONObject bySource(String source) throws JSONException {
        if (source == null) return null;
        for (JSONObject a : ANIMES) if (a.getString("source").equals(source.trim())) return a;
        return null;
    }

    static JSONObject byId(int id) throws JSONException {
        for (JSONObject a : ANIMES) if (a.getInt("id") == id) return a;
        return null;
    }

    static JSONObject byJkId(int jkid) throws JSONException {
        for (JSONObject a : ANIMES) if (a.has("alt") && a.getJSONObject("alt").getInt("jkid") == jkid) return a;
        return null;
    }

    static boolean onService(JSONObject a) {
        return a.optBoolean("onService", true);
    }

    /** Animes whose episode list the service itself serves. */
    private static List<JSONObject> listed() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : ANIMES) if (onService(a) && a.optString("list").isEmpty()) out.add(a);
        return out;
    }

    static int released(JSONObject a) {
        return a.optInt("released", a.optInt("episodes"));
    }

    static String image(JSONObject a) throws JSONException {
        return CDN + "/assets/images/animes/" + a.getString("source") + ".jpg";
    }

    static String episodeImage(JSONObject a, int n) throws JSONException {
        return CDN + "/assets/images/videos/" + a.getString("source") + "-" + n + ".jpg";
    }

    static String episodeTitle(JSONObject a, int n) throws JSONException {
        return a.getString("title") + " - " + n;
    }

    static String episodeDate(JSONObject a, int n) {
        return LocalDate.parse(a.optString("premiere")).plusWeeks(n - 1).toString();
    }

    private static JSONObject episodeItem(JSONObject a, int n) throws JSONException {
        return new JSONObject().put("t", episodeTitle(a, n)).put("n", n).put("i", episodeImage(a, n))
                .put("sl", a.getString("source")).put("ts", episodeDate(a, n)).put("ty", a.getString("type"));
    }

    private static JSONObject summary(JSONObject a) throws JSONException {
        return new JSONObject().put("id", a.getInt("id")).put("title", a.getString("title")).put("image", image(a))
                .put("source", a.getString("source")).put("synopsis", a.getString("synopsis")).put("status", a.getString("status"));
    }

    /** The mean of the users' ratings of the anime, 2 decimals at most; 0 when nobody rated it. */
    private static BigDecimal score(JSONObject a) {
        Map<String, Integer> r = RATES.getOrDefault(a.optInt("id"), Map.of());
        if (r.isEmpty()) return BigDecimal.ZERO;
        double sum = 0;
        for (int v : r.values()) sum += v;
        return BigDecimal.valueOf(sum / r.size()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static long lastUpdate(JSONObject a) throws JSONException {
        return Math.max(a.getLong("updated"), CHANGED.getOrDefault(a.getInt("id"), 0L));
    }

    private static boolean hasGenre(JSONObject a, int id) throws JSONException {
        for (String g : a.getString("genre").split(",")) if (g.trim().equals(String.valueOf(id))) return true;
        return false;
    }

    private static boolean contains(JSONArray list, int n) throws JSONException {
        if (list != null) for (int i = 0; i < list.length(); i++) if (list.getInt(i) == n) return true;
        return false;
    }

    private static String norm(String s) {
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
