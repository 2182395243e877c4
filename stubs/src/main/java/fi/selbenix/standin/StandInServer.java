/*
 * Stand-in for the servers the app and the SDK talk to (the maker's app config, catalog, edition, ads, news,
 * entitlement and analytics backends). It is not any of them: it serves what a run or a test hands it, at the
 * paths the code asks for, and keeps every request it is sent so that a run or a test can read them back.
 * Base URLs reach it through settings; the hosts written in the code are never called.
 *
 *   java -cp <test classpath> fi.selbenix.standin.StandInServer <folder> [port]
 * serves the files of <folder> at their relative paths (a "path?query" file name matches that query).
 */
package fi.selbenix.standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

public final class StandInServer extends NanoHTTPD {

    /** What is served at one path. */
    public static final class Content {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers;

        public Content(int status, String contentType, byte[] body, Map<String, String> headers) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.headers = headers;
        }
    }

    /** One request as the server received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;

        Received(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private final Map<String, Content> content = new ConcurrentHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Runnable> onReceived = new ConcurrentHashMap<>();
    private final File folder;

    public StandInServer() {
        this(null, 0);
    }

    public StandInServer(File folder, int port) {
        super("127.0.0.1", port);
        this.folder = folder;
    }

    /** Starts the server and returns its base URL, e.g. http://127.0.0.1:40123 */
    public String begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** Serves body at path ("/a/b", or "/a/b?x=1" to match only that query). */
    public StandInServer put(String path, String contentType, byte[] body) {
        return put(path, 200, contentType, body, Collections.emptyMap());
    }

    public StandInServer put(String path, String contentType, String body) {
        return put(path, contentType, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public StandInServer put(String path, int status, String contentType, byte[] body, Map<String, String> headers) {
        content.put(path, new Content(status, contentType, body, headers));
        return this;
    }

    /** Runs action when a request to path arrives, before it is answered: what that request changes on the server. */
    public StandInServer onReceived(String path, Runnable action) {
        onReceived.put(path, action);
        return this;
    }

    public StandInServer remove(String path) {
        content.remove(path);
        return this;
    }

    /** The requests received so far, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public List<Received> received(String path) {
        List<Received> out = new ArrayList<>();
        for (Received r : received()) {
            if (r.path.equals(path)) out.add(r);
        }
        return out;
    }

    @Override
    public Response serve(IHTTPSession session) {
        byte[] body = new byte[0];
        try {
            Map<String, String> headers = session.getHeaders();
            String length = headers.get("content-length");
            if (length != null && Integer.parseInt(length) > 0) {
                body = new byte[Integer.parseInt(length)];
                int read = 0;
                while (read < body.length) {
                    int n = session.getInputStream().read(body, read, body.length - read);
                    if (n < 0) break;
                    read += n;
                }
            }
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
        String path = session.getUri();
        // NanoHTTPD keeps the last query on a kept-alive connection when the URL has none; its parameters are the request's own
        String query = session.getParameters().isEmpty() ? null : session.getQueryParameterString();
        received.add(new Received(session.getMethod().name(), path, query, new HashMap<>(session.getHeaders()), body));
        Runnable action = onReceived.get(path);
        if (action != null) action.run();

        Content found = query != null ? content.get(path + "?" + query) : null;
        if (found == null) found = content.get(path);
        if (found == null) found = fromFolder(path, query);
        if (found == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found: " + path);
        }
        Response.IStatus status = Response.Status.lookup(found.status);
        Response response = newFixedLengthResponse(status != null ? status : Response.Status.OK,
                found.contentType, new java.io.ByteArrayInputStream(found.body), found.body.length);
        for (Map.Entry<String, String> header : found.headers.entrySet()) {
            response.addHeader(header.getKey(), header.getValue());
        }
        return response;
    }

    private Content fromFolder(String path, String query) {
        if (folder == null) return null;
        File file = query != null ? new File(folder, path + "?" + query) : null;
        if (file == null || !file.isFile()) file = new File(folder, path);
        try {
            if (!file.isFile() || !file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath())) return null;
            return new Content(200, mimeType(file.getName()), Files.readAllBytes(file.toPath()), Collections.emptyMap());
        } catch (IOException e) {
            return null;
        }
    }

    static String mimeType(String name) {
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".xml")) return "application/xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".sqlite") || lower.endsWith(".db")) return "application/vnd.sqlite3";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer server = new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.begin());
        Thread.currentThread().join();
    }
}
