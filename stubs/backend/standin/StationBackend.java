/*
 * Stand-in for the station's web backend (a WordPress site with the stream_srv plugin), which can't be reached here.
 * A small working replacement for the tests and the README's start: it listens on 127.0.0.1 port 80, where
 * stubs/hosts points the app's host names, and computes each answer from the request and its own data set,
 * stubs/backend/data.json, serving the images that the data names from stubs/backend/images.
 * Banner ads and pre-rolls are an ad service: here they are a plain stand-in.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationBackend {

    private static final String DIR = "stubs/backend/";
    private static final String PLUGIN = "/wp-content/plugins/stream_srv/stream_srv_src/";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static StationBackend running;

    private final JSONObject data;
    private final int pageSize;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<Integer, JSONObject> plays = new HashMap<Integer, JSONObject>();

    private StationBackend() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "data.json")), StandardCharsets.UTF_8));
        pageSize = data.getInt("page_size");
    }

    /** Starts the stand-in once in this JVM; later calls give the running one. */
    public static synchronized StationBackend start() throws IOException, JSONException {
        if (running == null) {
            StationBackend backend = new StationBackend();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", backend::handle);
            server.start();
            running = backend;
        }
        return running;
    }

    /** Every request so far, as host and request URI. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = null;
        String type = "application/json";
        try {
            Object answer;
            if (path.endsWith(".png")) {
                Path image = Paths.get(DIR + "images", Paths.get(path).getFileName().toString());
                body = Files.exists(image) ? Files.readAllBytes(image) : null;
                type = "image/png";
                answer = null;
            } else if (path.startsWith(PLUGIN)) {
                answer = plugin(path.substring(PLUGIN.length()), query);
            } else if (path.matches("/category/news/page/\\d+/")) {
                answer = recentPosts(Integer.parseInt(path.split("/")[4]));
            } else if (path.equals("/hosts/")) {
                answer = new JSONObject().put("page", new JSONObject().put("title", "Hosts").put("content", data.getString("hosts")));
            } else {
                answer = post(Paths.get(path).getFileName());
            }
            if (answer != null) {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            body = null;
        }
        if (body == null) {
            body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object plugin(String script, Map<String, String> query) throws JSONException {
        switch (script) {
            case "app_live_player_display_v3.php": {
                JSONObject answer = new JSONObject();
                JSONObject preRoll = nextPreRoll(query.get("pre_roll_cache"), answer);
                return answer.put("listen_live_player", player(preRoll, data.getString("live_stream")));
            }
            case "app_on_demand_s1.php": {
                JSONArray shows = new JSONArray();
                for (JSONObject show : list("shows")) {
                    shows.put(new JSONObject(show.toString()).put("icon_lg", data.getString("image_url") + show.getString("icon_lg")));
                }
                return shows;
            }
            case "app_on_demand_s2.php": {
                JSONArray page = new JSONArray();
                for (JSONObject recording : page(recordings(query.get("show_id"), true), parseInt(query.get("load_count")))) {
                    page.put(pick(recording, "recordingID", "title", "date"));
                }
                return page;
            }
            case "app_on_demand_s3.php":
                return recording(query);
            case "app_android_json_feed.php":
                return new JSONObject().put("locations", data.getJSONArray("locations"));
            case "app_get_banner_ad.php":
                return bannerAd(query);
            case "app_send_banner_ad_click.php":
                return click("clicks", query);
            case "app_send_media_ad_click.php":
                return click("media_clicks", query);
            default:
                return null;
        }
    }

    /** On Demand step 3: the recording's player, its neighbours in its show (wrapping round at either end) and notes. */
    private JSONObject recording(Map<String, String> query) throws JSONException {
        JSONObject current = null;
        for (JSONObject recording : list("recordings")) {
            if (recording.getString("recordingID").equals(query.get("recording_id"))) {
                current = recording;
            }
        }
        if (current == null) {
            return null;
        }
        List<JSONObject> show = recordings(current.getString("show_id"), false);
        int index = show.indexOf(current);
        JSONObject answer = new JSONObject();
        JSONObject preRoll = nextPreRoll(query.get("pre_roll_cache"), answer);
        return answer.put("player_display", player(preRoll, "recording-" + current.getString("recordingID") + ".mp3"))
                .put("rec_cur", new JSONObject().put("show_name", showName(current.getString("show_id")))
                        .put("recording_name", current.getString("title")))
                .put("rec_prev", neighbour(show.get((index + show.size() - 1) % show.size())))
                .put("rec_next", neighbour(show.get((index + 1) % show.size())))
                .put("rec_notes", current.getJSONArray("notes"));
    }

    private JSONObject neighbour(JSONObject recording) throws JSONException {
        String display = LocalDateTime.parse(recording.getString("date"), DATE)
                .format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US));
        return new JSONObject().put("recording_id", recording.getString("recordingID"))
                .put("recording_name", recording.getString("title")).put("datetimeDisplay", display);
    }

    /** The show's recordings by date, newest first or oldest first. */
    private List<JSONObject> recordings(String showId, boolean newestFirst) throws JSONException {
        List<JSONObject> show = new ArrayList<JSONObject>();
        for (JSONObject recording : list("recordings")) {
            if (recording.getString("show_id").equals(showId)) {
                show.add(recording);
            }
        }
        Comparator<JSONObject> byDate = Comparator.comparing(recording -> recording.optString("date"));
        show.sort(newestFirst ? byDate.reversed() : byDate);
        return show;
    }

    private String showName(String showId) throws JSONException {
        for (JSONObject show : list("shows")) {
            if (show.getString("show_id").equals(showId)) {
                return show.getString("show_name");
            }
        }
        return "";
    }

    /** WordPress JSON API: the newest posts, a page at a time. */
    private JSONObject recentPosts(int pageNumber) throws JSONException {
        List<JSONObject> posts = list("posts");
        posts.sort(Comparator.comparing((JSONObject post) -> post.optString("date")).reversed());
        JSONArray page = new JSONArray();
        for (JSONObject post : page(posts, pageNumber)) {
            page.put(pick(post, "title", "date").put("url", postUrl(post)));
        }
        return new JSONObject().put("count", page.length()).put("pages", (posts.size() + pageSize - 1) / pageSize).put("posts", page);
    }

    private String postUrl(JSONObject post) throws JSONException {
        return "http://www.media-portal.example/" + post.getString("date").substring(0, 7).replace('-', '/') + "/" + post.getString("slug") + "/";
    }

    /** One post, as WordPress JSON API gives it for its url + "?json=1". */
    private JSONObject post(Path slug) throws JSONException {
        for (JSONObject post : list("posts")) {
            if (slug != null && post.getString("slug").equals(slug.toString())) {
                // a post without an image has no thumbnail_images, and one without a video no custom_fields
                JSONObject answer = pick(post, "title", "content", "date").put("url", postUrl(post))
                        .put("author", new JSONObject().put("name", post.getString("author")));
                if (post.has("image")) {
                    answer.put("thumbnail_images", new JSONObject().put("full",
                            new JSONObject().put("url", data.getString("image_url") + post.getString("image"))));
                }
                if (post.has("video")) {
                    answer.put("custom_fields", new JSONObject().put("ag_video_url", new JSONArray().put(post.getString("video"))));
                }
                return new JSONObject().put("post", answer);
            }
        }
        return null;
    }

    /** The banner of the show where one is set, else of the page, else the first; each a new play. */
    private JSONObject bannerAd(Map<String, String> query) throws JSONException {
        JSONObject chosen = null;
        for (JSONObject ad : list("banner_ads")) {
            if (ad.optString("show_id").equals(query.get("show_id"))
                    || chosen == null && ad.optString("app_page_id").equals(query.get("app_page_id"))) {
                chosen = ad;
            }
        }
        if (chosen == null) {
            chosen = list("banner_ads").get(0);
        }
        synchronized (plays) {
            int playId = plays.size() + 1;
            plays.put(playId, new JSONObject().put("banner_ad_plays_id", playId).put("banner_ad_id", chosen.getInt("banner_ad_id")));
            return pick(chosen, "banner_ad_id", "banner_ad_name", "width", "height", "view_page", "media_ad", "click_url")
                    .put("banner_ad_plays_id", playId)
                    .put("banner_ad_url", data.getString("image_url") + chosen.getString("image"));
        }
    }

    /** Records a click against its play and answers the play with its clicks. */
    private JSONObject click(String kind, Map<String, String> query) throws JSONException {
        synchronized (plays) {
            JSONObject play = plays.get(parseInt(query.get("banner_ad_plays_id")));
            return play == null ? null : play.put(kind, play.optInt(kind) + 1);
        }
    }

    /** The first pre-roll not in the app's cache, put into the answer's cache; with all played, none and "". */
    private JSONObject nextPreRoll(String cache, JSONObject answer) throws JSONException {
        JSONArray played;
        try {
            played = new JSONArray(cache == null ? "[]" : cache);
        } catch (JSONException e) {
            played = new JSONArray();
        }
        List<String> playedIds = new ArrayList<String>();
        for (int i = 0; i < played.length(); i++) {
            playedIds.add(played.optString(i));
        }
        for (JSONObject preRoll : list("pre_rolls")) {
            if (!playedIds.contains(preRoll.getString("id"))) {
                answer.put("pre_roll_cache", played.put(preRoll.getInt("id")).toString());
                return preRoll;
            }
        }
        answer.put("pre_roll_cache", "");
        return null;
    }

    /** The player the app's scripts address as #jquery_jplayer_1: the pre-roll, where there is one, then the audio. */
    private String player(JSONObject preRoll, String audio) throws JSONException {
        String audioUrl = data.getString("audio_url");
        String preRollAttribute = preRoll == null ? "" : " data-pre-roll=\"" + audioUrl + preRoll.getString("audio") + "\"";
        return "<div id=\"jquery_jplayer_1\"" + preRollAttribute + "><audio controls src=\"" + audioUrl + audio + "\"></audio></div>";
    }

    /** WordPress paging: 0 and 1 both give the first page; past the end, none. */
    private <T> List<T> page(List<T> all, int pageNumber) {
        int from = Math.min((Math.max(pageNumber, 1) - 1) * pageSize, all.size());
        return all.subList(from, Math.min(from + pageSize, all.size()));
    }

    private List<JSONObject> list(String name) throws JSONException {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject pick(JSONObject from, String... names) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String name : names) {
            picked.put(name, from.get(name));
        }
        return picked;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
