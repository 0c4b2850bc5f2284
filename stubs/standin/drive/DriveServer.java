// Plain stand-in for the Google Drive server (REST v3), for runs and tests on this machine: a small
// working server on 127.0.0.1 that answers the requests the app's Drive client sends (files list, folder
// create, resumable upload) and keeps what it receives in memory. The app's client reaches it when the
// setting "settings_drive_rooturl" holds rootUrl().
package standin.drive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class DriveServer {

    /** A file or folder as Drive keeps it. */
    public static final class StoredFile {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final String name;
        public final String mimeType;
        public final List<String> parents;
        public final ByteArrayOutputStream content = new ByteArrayOutputStream();
        long expectedLength = -1;

        StoredFile(JsonObject metadata, String mediaType) {
            name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
            mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString()
                    : mediaType != null ? mediaType : "application/octet-stream";
            parents = new ArrayList<>();
            // Parent ids are kept as given and never checked; Drive answers 404 for a parent it
            // cannot find.
            if (metadata.has("parents")) metadata.getAsJsonArray("parents").forEach(p -> parents.add(p.getAsString()));
        }

        /**
         * Only these four fields are returned, whatever the request's fields parameter asks for,
         * and parents are never sent back; Drive returns the fields requested.
         */
        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("kind", "drive#file");
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("mimeType", mimeType);
            return json;
        }
    }

    private final HttpServer server;
    private final List<StoredFile> files = new ArrayList<>();
    private final Map<String, StoredFile> uploads = new HashMap<>();
    /** When not 0, every request is answered with this HTTP status, as Drive does when it fails. */
    public volatile int failWith = 0;
    /** How many files one files.list page holds (Drive's default is 100). */
    public volatile int pageSize = 100;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** What the server holds: folders and uploaded files, oldest first. */
    public synchronized List<StoredFile> files() {
        return new ArrayList<>(files);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String method = exchange.getRequestMethod();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (failWith != 0) {
                error(exchange, failWith, "backendError");
            } else if (auth == null || !auth.startsWith("Bearer ")) {
                error(exchange, 401, "authError");
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                // files.list: a page of pageSize files; the page token is where the next page starts
                JsonObject list = new JsonObject();
                list.addProperty("kind", "drive#fileList");
                list.addProperty("incompleteSearch", false);
                JsonArray array = new JsonArray();
                List<StoredFile> all = files();
                // The page token is a plain decimal start index, and the query's q, fields,
                // orderBy and pageSize are ignored, so every stored file and folder is listed;
                // Drive's tokens are opaque and it filters by q.
                int from = query.contains("pageToken=") ? Integer.parseInt(query.replaceAll(".*pageToken=(\\d+).*", "$1")) : 0;
                for (StoredFile f : all.subList(from, Math.min(from + pageSize, all.size()))) array.add(f.toJson());
                if (from + pageSize < all.size()) list.addProperty("nextPageToken", String.valueOf(from + pageSize));
                list.add("files", array);
                reply(exchange, 200, list);
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                // files.create without content (a folder)
                StoredFile f = new StoredFile(metadata(body), null);
                synchronized (this) {
                    files.add(f);
                }
                reply(exchange, 200, f.toJson());
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST") && query.contains("uploadType=resumable")) {
                // files.create with content, step 1: open an upload session for the metadata
                StoredFile f = new StoredFile(metadata(body), exchange.getRequestHeaders().getFirst("X-Upload-Content-Type"));
                String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
                if (length != null) f.expectedLength = Long.parseLong(length);
                synchronized (this) {
                    uploads.put(f.id, f);
                }
                exchange.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + f.id);
                reply(exchange, 200, new JsonObject());
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && query.contains("upload_id=")) {
                // step 2: the content, in one or more chunks ("Content-Range: bytes a-b/total")
                StoredFile f;
                synchronized (this) {
                    f = uploads.get(query.substring(query.indexOf("upload_id=") + 10));
                }
                if (f == null) {
                    error(exchange, 404, "notFound");
                    return;
                }
                // Each chunk is appended whatever start offset its Content-Range names; Drive
                // places the bytes at that offset.
                f.content.write(body);
                String range = exchange.getRequestHeaders().getFirst("Content-Range");
                if (range != null && !range.endsWith("/*")) f.expectedLength = Long.parseLong(range.substring(range.indexOf('/') + 1));
                if (f.expectedLength >= 0 && f.content.size() < f.expectedLength) {
                    exchange.getResponseHeaders().add("Range", "bytes=0-" + (f.content.size() - 1));
                    exchange.sendResponseHeaders(308, -1);
                    return;
                }
                synchronized (this) {
                    uploads.remove(f.id);
                    files.add(f);
                }
                reply(exchange, 200, f.toJson());
            } else {
                error(exchange, 404, "notFound");
            }
        }
    }

    private static JsonObject metadata(byte[] body) {
        if (body.length == 0) return new JsonObject();
        return new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static void error(HttpExchange exchange, int status, String reason) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("reason", reason);
        detail.addProperty("message", "HTTP " + status);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", "HTTP " + status);
        error.add("errors", errors);
        JsonObject json = new JsonObject();
        json.add("error", error);
        reply(exchange, status, json);
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
