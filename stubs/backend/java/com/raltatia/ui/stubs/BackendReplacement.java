// Replacement for the app's backend, which can't be had here: a small HTTP server on loopback that
// serves the catalogue in catalogue.json. Everything is computed from the catalogue: the video and
// recording JSON, the HLS playlists (a master playlist with two variants and the item's subtitles,
// media playlists of 10 s segments, subtitle playlists) and each item's trick play BIF file (a
// solid-coloured JPEG every 10 s, its colour following the time). It keeps the playback error
// reports it gets and lists them on a GET. Start it alone (on port 8080, or -Dport=N) with:
//   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.raltatia.ui.stubs.BackendReplacement
package com.raltatia.ui.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Routes each request by its path through handle: the first segment and the segment count choose
 * among the api items, playback-errors, hls and trickplay; find looks the id up in the catalogue's
 * videos or recordings array, and media picks the fields a playlist or BIF is built from. The item
 * JSON that videoJson builds carries URLs back to this same server, so a client following them
 * lands in answerPlaylist and answerBif. The BIF that answerBif lays out matches what
 * TrickPlayHelper.readBif reads: the count at byte 12, a multiplier of 1000 at byte 16, (seconds,
 * offset) pairs from byte 64, and a closing pair whose offset ends the last image. A non-numeric
 * id in the path, a missing JSON field or another runtime failure is answered with 500 and the
 * exception's text. The report list is touched only under the instance's lock, and getReports
 * hands out a copy.
 */
public final class BackendReplacement {
    private static final int SEGMENT_SECONDS = 10;
    private static final int THUMB_SECONDS = 10;

    private final JSONObject catalogue;
    private final HttpServer server;
    private final String baseUrl;
    private final List<JSONObject> reports = new ArrayList<>();

    private BackendReplacement(int port) throws IOException {
        try (InputStream in = BackendReplacement.class.getResourceAsStream("/catalogue.json")) {
            catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving on a loopback port; 0 takes a free one. */
    public static BackendReplacement start(int port) throws IOException {
        return new BackendReplacement(port);
    }

    public static void main(String[] args) throws IOException {
        BackendReplacement backend = start(Integer.getInteger("port", 8080));
        System.out.println("Backend replacement serving " + backend.getApiUrl() + " (Ctrl-C stops it)");
    }

    /** The base URL the app's api_url setting takes. */
    public String getApiUrl() {
        return baseUrl + "api/";
    }

    /** The URL of a path on this server. */
    public String getUrl(String path) {
        return baseUrl + path;
    }

    public synchronized List<JSONObject> getReports() {
        return new ArrayList<>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        try {
            if (path[0].equals("api") && path.length == 2 && path[1].equals("playback-errors")) {
                answerReports(exchange);
            } else if (path[0].equals("api") && path.length == 3) {
                answerItem(exchange, path[1], Integer.parseInt(path[2]));
            } else if (path[0].equals("hls") && path.length == 4) {
                answerPlaylist(exchange, find(path[1], Integer.parseInt(path[2])), path[3]);
            } else if (path[0].equals("trickplay") && path.length == 3) {
                answerBif(exchange, find(path[1], Integer.parseInt(path[2].replace(".bif", ""))));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerReports(HttpExchange exchange) throws IOException, JSONException {
        if (exchange.getRequestMethod().equals("POST")) {
            JSONObject report = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                reports.add(report);
            }
            sendJson(exchange, new JSONObject().put("status", 200));
        } else {
            sendJson(exchange, new JSONObject().put("status", 200).put("reports", new JSONArray(getReports())));
        }
    }

    /** GET api/videos/{id} and api/dvr/{id}; an unknown id answers a body status of 404. */
    private void answerItem(HttpExchange exchange, String kind, int id) throws IOException, JSONException {
        JSONObject item = find(kind, id);
        if (item == null) {
            sendJson(exchange, new JSONObject().put("status", 404).put("title", "Not Found")
                    .put("reason", "There is no " + kind + " item " + id));
            return;
        }
        JSONObject answer = new JSONObject().put("status", 200);
        if (kind.equals("videos")) {
            answer.put("video", videoJson(kind, item).put("ppv", item.optBoolean("ppv")).put("url", baseUrl + "videos/" + id));
        } else {
            JSONObject event = new JSONObject(item.getJSONObject("event").toString());
            event.put("start", System.currentTimeMillis() / 1000 + event.getLong("start_offset"));
            event.remove("start_offset");
            JSONObject dvr = new JSONObject().put("id", id).put("status", item.getString("status"))
                    .put("event", event).put("channel", item.getJSONObject("channel"));
            if (item.has("video")) {
                dvr.put("video", videoJson(kind, item));
            }
            answer.put("dvr", dvr);
        }
        sendJson(exchange, answer);
    }

    /** A video's fields as the catalogue has them, with its HLS source and trick play file. */
    private JSONObject videoJson(String kind, JSONObject item) throws JSONException {
        JSONObject video = new JSONObject(media(item).toString());
        String stream = (String) video.remove("stream");
        video.remove("subtitles");
        String streamPath = baseUrl + "hls/" + kind + "/" + item.getInt("id") + "/";
        video.put("sources", new JSONObject().put("hls", "none".equals(stream) ? ""
                : streamPath + ("missing".equals(stream) ? "missing.m3u8" : "master.m3u8")));
        if (video.optBoolean("trick_play", true)) {
            video.put("trick_play_url", baseUrl + "trickplay/" + kind + "/" + item.getInt("id") + ".bif");
        }
        video.remove("trick_play");
        return video;
    }

    private void answerPlaylist(HttpExchange exchange, JSONObject item, String name) throws IOException, JSONException {
        if (item == null || !media(item).has("duration") || name.equals("missing.m3u8")) {
            send(exchange, 404, "text/plain", "No such playlist".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int duration = media(item).getInt("duration");
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        if (name.equals("master.m3u8")) {
            JSONArray subtitles = media(item).optJSONArray("subtitles");
            for (int i = 0; subtitles != null && i < subtitles.length(); i++) {
                JSONObject subtitle = subtitles.getJSONObject(i);
                playlist.append(String.format(Locale.US, "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"%s\",LANGUAGE=\"%s\",URI=\"subs_%s.m3u8\"\n",
                        subtitle.getString("name"), subtitle.getString("language"), subtitle.getString("language")));
            }
            JSONArray variants = catalogue.getJSONArray("variants");
            for (int i = 0; i < variants.length(); i++) {
                playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(variants.getInt(i))
                        .append(subtitles != null ? ",SUBTITLES=\"subs\"" : "").append('\n')
                        .append('v').append(variants.getInt(i)).append(".m3u8\n");
            }
        } else {
            String segment = name.startsWith("subs_") ? name.replace(".m3u8", "_%d.vtt") : name.replace(".m3u8", "_%d.ts");
            playlist.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS)
                    .append("\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int start = 0, i = 0; start < duration; start += SEGMENT_SECONDS, i++) {
                playlist.append(String.format(Locale.US, "#EXTINF:%.3f,\n" + segment + "\n",
                        (double) Math.min(SEGMENT_SECONDS, duration - start), i));
            }
            playlist.append("#EXT-X-ENDLIST\n");
        }
        send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The item's BIF: a header, an index of (timestamp, offset) pairs and one JPEG every 10 s. */
    private void answerBif(HttpExchange exchange, JSONObject item) throws IOException, JSONException {
        if (item == null || !media(item).has("duration")) {
            send(exchange, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int duration = media(item).getInt("duration");
        List<byte[]> images = new ArrayList<>();
        for (int time = 0; time < duration; time += THUMB_SECONDS) {
            BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((float) time / duration, 0.8f, 0.9f);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            images.add(jpeg.toByteArray());
        }
        int indexSize = (images.size() + 1) * 8;
        int size = 64 + indexSize + images.stream().mapToInt(image -> image.length).sum();
        ByteBuffer bif = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        bif.put(new byte[]{(byte) 0x89, 0x42, 0x49, 0x46, 0x0D, 0x0A, 0x1A, 0x0A});
        bif.putInt(0).putInt(images.size()).putInt(1000).position(64);
        int offset = 64 + indexSize;
        for (int i = 0; i < images.size(); i++) {
            bif.putInt(i * THUMB_SECONDS).putInt(offset);
            offset += images.get(i).length;
        }
        bif.putInt(0xFFFFFFFF).putInt(offset);
        images.forEach(bif::put);
        send(exchange, 200, "application/octet-stream", bif.array());
    }

    private JSONObject find(String kind, int id) throws JSONException {
        JSONArray items = catalogue.getJSONArray(kind.equals("videos") ? "videos" : "recordings");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("id") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** A video's media fields are its own; a recording's are its video's. */
    private static JSONObject media(JSONObject item) throws JSONException {
        return item.has("video") ? item.getJSONObject("video") : item;
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
