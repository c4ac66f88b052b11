/*
 * Stand-in for VK's API and its OAuth sign-in page, which can't be reached here. It answers the
 * calls that VKServer makes (form-encoded POST /method/<name> with v and access_token) from its own
 * catalogue (stubs/catalog.json), serves the track files and photos in stubs/media, and hands out a
 * user's token on its sign-in page. Not VK's code: written from the app's callers.
 *
 * Run: java -cp <classes>:<gson> vkstub.VKStub PORT [STUBS_DIR]
 */
package vkstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VKStub {
    final HttpServer server;
    final File dir;
    final JsonObject catalog;

    public VKStub(int port, File dir) throws IOException {
        this.dir = dir;
        catalog = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "catalog.json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/method/", this::method);
        server.createContext("/authorize", this::authorize);
        server.createContext("/media/", this::media);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        VKStub stub = new VKStub(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs"));
        System.out.println("VK stand-in on " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void method(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String name = ex.getRequestURI().getPath().substring("/method/".length());
        // Calls are accepted with only a catalogue token; the v parameter is read by no branch,
        // whereas VK's API rejects calls without a version.
        JsonObject user = find("users", "token", p.get("access_token"));
        JsonObject body = new JsonObject();
        if (user == null) {
            body.add("error", error(5, "User authorization failed: invalid access_token."));
        } else if (name.equals("audio.getLyrics")) {
            JsonElement text = catalog.getAsJsonObject("lyrics").get(String.valueOf(p.get("lyrics_id")));
            if (text == null) {
                body.add("error", error(15, "Access denied: lyrics not found."));
            } else {
                JsonObject lyrics = new JsonObject();
                lyrics.addProperty("lyrics_id", p.get("lyrics_id"));
                lyrics.add("text", text);
                body.add("response", lyrics);
            }
        } else if (name.equals("users.get")) {
            JsonObject info = new JsonObject();
            info.add("id", user.get("id"));
            info.add("first_name", user.get("first_name"));
            info.add("last_name", user.get("last_name"));
            info.addProperty("photo_200", url() + "/media/" + user.get("photo").getAsString());
            JsonArray users = new JsonArray();
            users.add(info);
            body.add("response", users);
        } else {
            List<JsonObject> tracks = new ArrayList<>();
            List<String> mine = new ArrayList<>();
            for (JsonElement id : user.getAsJsonArray("audio")) {
                mine.add(id.getAsString());
            }
            List<String> ids = p.containsKey("audio_ids") ? Arrays.asList(p.get("audio_ids").split(",")) : null;
            String q = String.valueOf(p.get("q")).toLowerCase(Locale.ROOT);
            for (JsonElement e : catalog.getAsJsonArray("tracks")) {
                JsonObject t = e.getAsJsonObject();
                String id = t.get("id").getAsString();
                boolean take;
                if (name.equals("audio.get")) {
                    take = ids != null ? ids.contains(id) : mine.contains(id);
                } else if (name.equals("audio.search")) {
                    take = (t.get("artist").getAsString() + " " + t.get("title").getAsString()).toLowerCase(Locale.ROOT).contains(q);
                } else if (name.equals("audio.getRecommendations")) {
                    take = !mine.contains(id);
                } else if (name.equals("audio.getPopular")) {
                    take = true;
                } else {
                    body.add("error", error(3, "Unknown method passed."));
                    break;
                }
                if (take) {
                    tracks.add(t);
                }
            }
            if (name.equals("audio.getPopular")) {
                tracks.sort((a, b) -> b.get("plays").getAsInt() - a.get("plays").getAsInt());
            }
            int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
            int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 100;
            JsonArray items = new JsonArray();
            for (JsonObject t : tracks.subList(Math.min(offset, tracks.size()), Math.min(offset + count, tracks.size()))) {
                JsonObject item = t.deepCopy();
                item.remove("file");
                item.remove("plays");
                item.addProperty("url", url() + "/media/" + t.get("file").getAsString());
                items.add(item);
            }
            if (name.equals("audio.getPopular")) {
                body.add("response", items);
            } else if (!body.has("error")) {
                JsonObject response = new JsonObject();
                response.addProperty("count", tracks.size());
                response.add("items", items);
                body.add("response", response);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * OAuth implicit flow: without a login the page is a form; a right login and password redirect
     * to redirect_uri#access_token=...&expires_in=0&user_id=...
     */
    void authorize(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        // client_id and scope are never checked, only carried through the form as hidden fields;
        // VK's sign-in refuses an unknown client_id.
        if (p.get("redirect_uri") == null || !"token".equals(p.get("response_type"))) {
            send(ex, 400, "text/plain; charset=utf-8", "redirect_uri and response_type=token are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject user = find("users", "login", p.get("login"));
        if (user != null && user.get("password").getAsString().equals(p.get("password"))) {
            ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "#access_token=" + user.get("token").getAsString()
                    + "&expires_in=0&user_id=" + user.get("id").getAsString());
            send(ex, 302, "text/plain", new byte[0]);
            return;
        }
        StringBuilder form = new StringBuilder("<html><body><form method=\"get\" action=\"/authorize\">");
        if (p.containsKey("login")) {
            form.append("<p>Wrong login or password</p>");
        }
        for (String key : new String[] {"client_id", "redirect_uri", "response_type", "scope", "display"}) {
            if (p.containsKey(key)) {
                form.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                        .append(p.get(key).replace("&", "&amp;").replace("\"", "&quot;")).append("\">");
            }
        }
        form.append("<input name=\"login\"><input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>");
        send(ex, 200, "text/html; charset=utf-8", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    void media(HttpExchange ex) throws IOException {
        File file = new File(dir, "media/" + new File(ex.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, file.getName().endsWith(".png") ? "image/png" : "audio/wav", Files.readAllBytes(file.toPath()));
        }
    }

    JsonObject find(String list, String key, String value) {
        for (JsonElement e : catalog.getAsJsonArray(list)) {
            if (value != null && e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_msg", message);
        return error;
    }

    /**
     * Query string and form-encoded body, merged.
     */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
