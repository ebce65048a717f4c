// Stand-in for the app's template server, which can't be had: settings, categories, pages of
// templates (sorted, filtered by category) and the view/download/share counters, from the data file
// templates.json beside this file. The templates' preview mp4s, thumbnails and zips (holding
// overlay.webm) are plain solid-colour placeholders that ffmpeg makes at start-up.
// Start: mvn -B -q compile exec:java -Dexec.mainClass=com.galdavex.templateserver.TemplateServer
package com.galdavex.templateserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TemplateServer {

    static final String[] COLOURS = {"red", "green", "blue", "orange", "purple", "teal"};
    /** The settings answer; package_name is the package the app should live under. */
    public final JsonObject settings;
    final JsonArray categories;
    public final List<JsonObject> templates = new ArrayList<>();
    final File media = new File(System.getProperty("java.io.tmpdir"), "templateserver-media");
    final HttpServer http;

    /** Port 0 takes a free one. */
    public TemplateServer(int port) throws IOException, InterruptedException {
        JsonObject data = new JsonParser().parse(new InputStreamReader(
                new java.io.FileInputStream("stubs/com/galdavex/templateserver/templates.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        settings = data.getAsJsonObject("settings");
        categories = data.getAsJsonArray("categories");
        data.getAsJsonArray("templates").forEach(t -> templates.add(t.getAsJsonObject()));
        makeMedia();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The template's current counter, as the server reports it. */
    public synchronized int count(int videoId, String action) {
        return find(videoId).get(action).getAsInt();
    }

    public static void main(String[] args) throws Exception {
        TemplateServer server = new TemplateServer(Integer.getInteger("templateserver.port", 8085));
        System.out.println("Template server on http://127.0.0.1:" + server.port() + "/");
    }

    void makeMedia() throws IOException, InterruptedException {
        media.mkdirs();
        Set<String> names = new LinkedHashSet<>(List.of("overlay.webm"));
        for (JsonObject t : templates) {
            names.add(t.get("url").getAsString());
            names.add(t.get("zip_url").getAsString());
            names.add(t.getAsJsonObject("media_table").get("url").getAsString());
        }
        categories.forEach(c -> names.add(c.getAsJsonObject().getAsJsonObject("media_table").get("url").getAsString()));
        for (String name : names) {
            File file = new File(media, name);
            // Made under a name of this process's own, then moved in whole: servers may share the folder.
            File part = new File(media, ProcessHandle.current().pid() + "-" + name);
            String colour = COLOURS[Math.abs(name.hashCode()) % COLOURS.length];
            if (file.exists()) {
                continue;
            } else if (name.endsWith(".webm")) {
                ffmpeg("black", "-t", "2", "-c:v", "libvpx", part);
            } else if (name.endsWith(".mp4")) {
                ffmpeg(colour, "-t", "2", "-pix_fmt", "yuv420p", part);
            } else if (name.endsWith(".zip")) {
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part))) {
                    zip.putNextEntry(new ZipEntry("overlay.webm"));
                    zip.write(Files.readAllBytes(new File(media, "overlay.webm").toPath()));
                }
            } else {
                ffmpeg(colour, "-frames:v", "1", "-an", "-sn", part);
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void ffmpeg(String colour, String a, String b, String c, String d, File out) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "color=c=" + colour + ":s=320x180:r=10", a, b, c, d, out.getPath()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("ffmpeg failed for " + out);
        }
    }

    JsonObject find(int id) {
        return templates.stream().filter(t -> t.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            query.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (path.startsWith("/media/") && new File(media, path.substring(7)).isFile()) {
            send(ex, 200, Files.readAllBytes(new File(media, path.substring(7)).toPath()), "application/octet-stream");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        synchronized (this) {
            if (path.equals("/settings")) {
                JsonObject s = settings.deepCopy();
                String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/media/";
                s.addProperty("imagePath", base);
                s.addProperty("videoPath", base);
                s.addProperty("zipPath", base);
                answer.add("data", s);
            } else if (path.equals("/categories")) {
                answer.add("data", categories);
            } else if (path.equals("/videos")) {
                answer.add("data", page(query));
                answer.addProperty("page", Integer.parseInt(query.getOrDefault("page", "1")));
            } else if (path.equals("/count") && find(Integer.parseInt(query.get("video_id"))) != null
                    && List.of("views", "downloads", "share").contains(query.get("action"))) {
                JsonObject t = find(Integer.parseInt(query.get("video_id")));
                t.addProperty(query.get("action"), t.get(query.get("action")).getAsInt() + Integer.parseInt(query.getOrDefault("count", "1")));
            } else {
                send(ex, 404, "{\"success\":false}".getBytes(StandardCharsets.UTF_8), "application/json");
                return;
            }
        }
        send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** sort 1 old first, 2 latest (the default), 3 most viewed; search names a category or language. */
    JsonArray page(Map<String, String> query) {
        String search = query.get("search");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : templates) {
            if ("1".equals(query.get("enabled")) && t.get("enabled").getAsInt() != 1) {
                continue;
            }
            if (search == null || inGroup(t, "videos_categories", "category_table", search)
                    || inGroup(t, "videos_languages", "language_table", search)) {
                list.add(t);
            }
        }
        Comparator<JsonObject> created = Comparator.comparing(t -> t.get("created").getAsString());
        String sort = query.getOrDefault("sort", "2");
        list.sort(sort.equals("1") ? created : sort.equals("3")
                ? Comparator.comparing((JsonObject t) -> t.get("views").getAsInt()).reversed() : created.reversed());
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "10"));
        int from = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * perPage;
        JsonArray out = new JsonArray();
        list.subList(Math.min(from, list.size()), Math.min(from + perPage, list.size())).forEach(out::add);
        return out;
    }

    static boolean inGroup(JsonObject t, String group, String table, String title) {
        for (JsonElement e : t.getAsJsonArray(group)) {
            if (e.getAsJsonObject().getAsJsonObject(table).get("title").getAsString().equalsIgnoreCase(title)) {
                return true;
            }
        }
        return false;
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
