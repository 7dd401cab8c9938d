/*
 * The app catalogue of the stub server (see StubServer): app list and app detail XML per
 * language, keyword search over the catalogue, the settings file, icons and screenshots, all from
 * data/apps.service.example/catalogue.json and the images beside it.
 */
package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests are routed by matching the path against the list and detail patterns and the search
 * path, and any other path falls through to a plain file lookup under the host. The catalogue JSON
 * is reread through server.file on every call, so a change to that file shows in the next answer.
 * Each text lookup falls back to the "en" entry when the language is missing, so an unknown lang
 * gives English. A blank or absent keyword gives an empty id list, and an unknown id in the detail
 * path gives 404.
 */
final class Catalogue {
    private static final String HOST = "apps.service.example";
    private static final Pattern LIST = Pattern.compile("/api/apps_list/style/2/type/0/device_id/3/lang/(\\w+)/");
    private static final Pattern VIEW = Pattern.compile("/api/apps_view/style/2/apps_id/(\\w+)/lang/(\\w+)/");

    private final StubServer server;

    Catalogue(StubServer server) {
        this.server = server;
    }

    private JSONObject data() throws JSONException {
        return new JSONObject(new String(server.file(HOST + "/catalogue.json"), StandardCharsets.UTF_8));
    }

    StubServer.Response handle(StubServer.Request r) throws JSONException {
        Matcher m;
        if ((m = LIST.matcher(r.path)).matches()) {
            return xml(list(m.group(1)));
        } else if ((m = VIEW.matcher(r.path)).matches()) {
            String detail = detail(m.group(1), m.group(2));
            return detail == null ? StubServer.Response.status(404) : xml(detail);
        } else if (r.path.equals("/api/search/style/2/")) {
            // the app sends "lang=<code>/"
            String lang = r.query.getOrDefault("lang", "en").replace("/", "");
            return StubServer.Response.text(200, "text/plain; charset=utf-8", search(r.query.get("keyword"), lang));
        }
        return server.file(r, HOST + r.path);
    }

    /** The catalogue as the app-list XML in one language (en, tc or zh). */
    String list(String lang) throws JSONException {
        JSONObject data = data();
        JSONArray apps = data.getJSONArray("apps");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result>\n");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            sb.append("<item>");
            tag(sb, "apps_id", app.getString("id"));
            tag(sb, "icon", "https://" + HOST + "/images/" + app.getString("icon"));
            tag(sb, "dept_id", app.getString("dept"));
            tag(sb, "subtitle", text(data.getJSONObject("departments").getJSONObject(app.getString("dept")), lang));
            tag(sb, "category_id", app.getString("category"));
            tag(sb, "category_name", text(data.getJSONObject("categories").getJSONObject(app.getString("category")), lang));
            tag(sb, "is_new", String.valueOf(app.getInt("new")));
            tag(sb, "is_recommend", String.valueOf(app.getInt("recommend")));
            tag(sb, "title", text(app.getJSONObject("title"), lang));
            tag(sb, "url", app.getString("url"));
            sb.append("</item>\n");
        }
        return sb.append("</result>\n").toString();
    }

    /** One app's detail XML, or null for an unknown id. */
    String detail(String id, String lang) throws JSONException {
        JSONObject app = find(id);
        if (app == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result>");
        tag(sb, "url", app.getString("url"));
        tag(sb, "share_url", app.getString("share"));
        tag(sb, "description", text(app.getJSONObject("description"), lang));
        JSONArray shots = app.getJSONArray("screenshots");
        for (int i = 0; i < shots.length(); i++) {
            tag(sb, "image", "https://" + HOST + "/images/" + shots.getString(i));
        }
        return sb.append("</result>\n").toString();
    }

    /** Ids of the apps whose title or description holds the keyword, comma-separated. */
    String search(String keyword, String lang) throws JSONException {
        StringBuilder ids = new StringBuilder();
        String word = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        JSONArray apps = data().getJSONArray("apps");
        for (int i = 0; i < apps.length() && !word.isEmpty(); i++) {
            JSONObject app = apps.getJSONObject(i);
            String haystack = (text(app.getJSONObject("title"), lang) + " "
                    + text(app.getJSONObject("description"), lang)).toLowerCase(Locale.ROOT);
            if (haystack.contains(word)) {
                ids.append(ids.length() == 0 ? "" : ",").append(app.getString("id"));
            }
        }
        return ids.toString();
    }

    private JSONObject find(String id) throws JSONException {
        JSONArray apps = data().getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("id").equals(id)) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    private static String text(JSONObject texts, String lang) {
        return texts.optString(lang, texts.optString("en"));
    }

    private static void tag(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }

    private static StubServer.Response xml(String body) {
        return StubServer.Response.text(200, "text/xml; charset=utf-8", body);
    }
}
