/*
 * Stand-in for the two outside sites the app reads, built from catalogue.json:
 * - the alternate site (jkanime.net): /doc/ani/<source>/ -> {"id": jkid}, /doc/episodes/<jkid>/ ->
 *   [{title, number}], /doc/source/<source>/<n>/?a=1 -> {title, image, src: [{stream}]}, and
 *   /<stream> (stream/<jkid>/<n>/) -> 302 with the video's Location;
 * - the redirect-type video pages (sendvid.com/<source>-<n>): an HTML page whose
 *   <source src="..." type="video/mp4" id="video_source"/> names the video.
 */
package stubs.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Sites {
    static final String ALT_VIDEO = Service.CDN + "/videos/clip-c.mp4";
    static final String PAGE_VIDEO = Service.CDN + "/videos/clip-b.mp4";

    private Sites() {}

    static void alternate(HttpExchange ex, String path) throws IOException, JSONException {
        String[] s = path.replaceAll("^/+|/+$", "").split("/");
        if (s.length == 3 && s[0].equals("doc") && s[1].equals("ani")) {
            JSONObject a = Service.bySource(s[2]);
            if (a != null && a.has("alt")) {
                ApiServer.send(ex, 200, "application/json", new JSONObject().put("id", a.getJSONObject("alt").getInt("jkid")).toString());
                return;
            }
        } else if (s.length == 3 && s[0].equals("doc") && s[1].equals("episodes") && s[2].matches("\\d{1,9}")) {
            JSONObject a = Service.byJkId(Integer.parseInt(s[2]));
            if (a != null) {
                JSONArray out = new JSONArray();
                for (int n = 1; n <= a.getJSONObject("alt").getInt("episodes"); n++) {
                    out.put(new JSONObject().put("title", Service.episodeTitle(a, n)).put("number", n));
                }
                ApiServer.send(ex, 200, "application/json", out.toString());
                return;
            }
        } else if (s.length == 4 && s[0].equals("doc") && s[1].equals("source")) {
            JSONObject a = Service.bySource(s[2]);
            int n = episode(a, s[3]);
            if (n > 0) {
                JSONArray src = new JSONArray().put(new JSONObject()
                        .put("stream", "stream/" + a.getJSONObject("alt").getInt("jkid") + "/" + n + "/"));
                ApiServer.send(ex, 200, "application/json", new JSONObject().put("title", Service.episodeTitle(a, n))
                        .put("image", Service.episodeImage(a, n)).put("src", src).toString());
                return;
            }
        } else if (s.length == 3 && s[0].equals("stream") && s[1].matches("\\d{1,9}")) {
            if (episode(Service.byJkId(Integer.parseInt(s[1])), s[2]) > 0) {
                ApiServer.redirect(ex, ALT_VIDEO);
                return;
            }
        }
        ApiServer.send(ex, 404, "text/plain", "Not found");
    }

    /** The episode number if the alternate site has that episode of the anime, else 0. */
    private static int episode(JSONObject a, String number) throws JSONException {
        if (a == null || !a.has("alt") || !number.matches("\\d{1,6}")) return 0;
        int n = Integer.parseInt(number);
        return n >= 1 && n <= a.getJSONObject("alt").getInt("episodes") ? n : 0;
    }

    /** sendvid.com/<source>-<n>: a page for each released episode of an anime with a redirect-type server. */
    static void redirectPage(HttpExchange ex, String path) throws IOException, JSONException {
        String id = path.replaceAll("^/+|/+$", "");
        int dash = id.lastIndexOf('-');
        JSONObject a = dash > 0 ? Service.bySource(id.substring(0, dash)) : null;
        String number = dash > 0 ? id.substring(dash + 1) : "";
        boolean redirectServer = false;
        if (a != null) {
            JSONArray servers = a.getJSONArray("servers");
            for (int i = 0; i < servers.length(); i++) redirectServer |= servers.getJSONObject(i).getInt("urltype") == 2;
        }
        if (!redirectServer || !number.matches("\\d{1,6}") || Integer.parseInt(number) < 1 || Integer.parseInt(number) > Service.released(a)) {
            ApiServer.html(ex, 404, "Video not found", "<p>This video does not exist.</p>");
            return;
        }
        ApiServer.html(ex, 200, Service.esc(Service.episodeTitle(a, Integer.parseInt(number))),
                "<video controls width=\"640\">\n<source src=\"" + PAGE_VIDEO + "\" type=\"video/mp4\" id=\"video_source\"/>\n</video>");
    }
}
