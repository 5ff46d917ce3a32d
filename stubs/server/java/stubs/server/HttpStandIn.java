/*
 * A stand-in for the app's HTTP servers, which can't be had here: the registration server
 * (register_url / rest_service_path), the update server (AppSettings.getServerBaseUrl), the web
 * cabinet with its news pages and log upload (the limetaxiPath of the server settings) and the
 * license page (license_url). Test and start-runner code only, never part of the app.
 *
 * It answers from the files of its data folder and from what the requests bring:
 *   register/interfacedescr.json      GET  /register/getinterfacedescr
 *   register/samples/<file>           GET  /register/samples/<file>  (sample images of LoadImage)
 *   register/submitted/<id>.json      POST /register/senddata stores the body by its requestId
 *   register/status/<id>.txt          GET  /register/getstatus?requestid=<id>: first line the code
 *                                     (1 pending, 2 needs correction, 3 success, 4 rejected), then
 *                                     one error a line, "<element id> <message>" ("-" for no id);
 *                                     no file = pending, a new submission removes it
 *   update/<name>                     GET  /taxiandroid/<name> (taxiandroid.ver: version line, then
 *                                     "name md5 size" lines)
 *   cabinet/users.txt                 "<callsign> <password>" lines for the digest auth of
 *                                     GET /autocabinet/...; the page names the path, query and user
 *                                     POST /autocabinet/uploadlog keeps the log batch (no auth)
 *   license.html                      GET  /license.html
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpStandIn {
    public static final int DEFAULT_PORT = 8089;
    public static final String REALM = "Contacts Realm via Digest Authentication";
    public static final int PENDING = 1, NEEDS_CORRECTION = 2, SUCCESS = 3, REJECTED = 4;

    /** One batch that RemoteLogAppender posted, with its L-Id, L-Pozyvnoi and L-FMDate headers */
    public static class LogUpload {
        public final String androidId, callsign, firstDate, text;

        LogUpload(String androidId, String callsign, String firstDate, String text) {
            this.androidId = androidId;
            this.callsign = callsign;
            this.firstDate = firstDate;
            this.text = text;
        }
    }

    private final int port;
    private final File data;
    private HttpServer server;
    private ExecutorService executor;
    private PrintStream trace;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<LogUpload> logUploads = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    /** port 0 takes a free port (see getPort after start) */
    public HttpStandIn(int port, File dataDir) {
        this.port = port;
        this.data = dataDir;
    }

    public synchronized HttpStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/register/", this::register);
        server.createContext("/taxiandroid/", ex -> file(ex, note(ex), new File(data, "update"), "/taxiandroid/", "application/octet-stream"));
        server.createContext("/autocabinet/", this::cabinet);
        server.createContext("/license.html", ex -> file(ex, note(ex), data, "/", "text/html; charset=utf-8"));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "http-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public File getDataDir() {
        return data;
    }

    /** Every request so far, as "METHOD /path?query" */
    public List<String> getRequests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    public List<LogUpload> getLogUploads() {
        synchronized (logUploads) { return new ArrayList<>(logUploads); }
    }

    /** Adds a cabinet login beside those of cabinet/users.txt */
    public void addCabinetUser(String callsign, String password) {
        users.put(callsign, password);
    }

    /** The JSON body last submitted under this request id, or null */
    public String getSubmitted(String requestId) throws IOException {
        File f = submittedFile(requestId);
        return f.isFile() ? read(f) : null;
    }

    /** Request ids of the stored submissions, oldest first */
    public List<String> getSubmittedIds() {
        File[] files = new File(data, "register/submitted").listFiles((d, n) -> n.endsWith(".json"));
        List<String> ids = new ArrayList<>();
        if (files == null) return ids;
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : files) ids.add(f.getName().substring(0, f.getName().length() - 5));
        return ids;
    }

    /** Writes register/status/<id>.txt; errors map element id (null or "" for none) to message */
    public void setStatus(String requestId, int code, Map<String, String> errors) throws IOException {
        StringBuilder sb = new StringBuilder().append(code).append('\n');
        if (errors != null) for (Map.Entry<String, String> e : errors.entrySet()) {
            String id = e.getKey() == null || e.getKey().isEmpty() ? "-" : e.getKey();
            sb.append(id).append(' ').append(e.getValue()).append('\n');
        }
        File f = statusFile(requestId);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes update/taxiandroid.ver for this version and the given files, and the files themselves */
    public void setUpdate(String version, Map<String, byte[]> files) throws IOException {
        File dir = new File(data, "update");
        StringBuilder ver = new StringBuilder(version).append('\n');
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            File f = new File(dir, e.getKey());
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), e.getValue());
            ver.append(e.getKey()).append(' ').append(md5(e.getValue())).append(' ').append(e.getValue().length).append('\n');
        }
        dir.mkdirs();
        Files.write(new File(dir, "taxiandroid.ver").toPath(), ver.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- registration

    private void register(HttpExchange ex) throws IOException {
        String path = note(ex);
        String method = ex.getRequestMethod();
        if (path.equals("/register/getinterfacedescr") && method.equals("GET")) {
            File f = new File(data, "register/interfacedescr.json");
            if (f.isFile()) send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(f.toPath()));
            else send(ex, 404, "text/plain; charset=utf-8", "no form description");
        } else if (path.equals("/register/senddata") && method.equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"requestId\"\\s*:\\s*\"([A-Za-z0-9_-]+)\"").matcher(body);
            if (!m.find()) {
                send(ex, 400, "text/plain; charset=utf-8", "no requestId");
                return;
            }
            File f = submittedFile(m.group(1));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
            Files.deleteIfExists(statusFile(m.group(1)).toPath());
            send(ex, 200, "application/json; charset=utf-8", status(PENDING, f.lastModified(), new ArrayList<>()));
        } else if (path.equals("/register/getstatus") && method.equals("GET")) {
            String id = query(ex).get("requestid");
            if (id == null || !id.matches("[A-Za-z0-9_-]+")) id = "";
            File submitted = submittedFile(id), status = statusFile(id);
            if (!submitted.isFile() && !status.isFile()) {
                send(ex, 404, "text/plain; charset=utf-8", "unknown requestid");
                return;
            }
            long date = (submitted.isFile() ? submitted : status).lastModified();
            if (!status.isFile()) {
                send(ex, 200, "application/json; charset=utf-8", status(PENDING, date, new ArrayList<>()));
                return;
            }
            List<String> lines = Files.readAllLines(status.toPath(), StandardCharsets.UTF_8);
            send(ex, 200, "application/json; charset=utf-8",
                    status(Integer.parseInt(lines.get(0).trim()), date, lines.subList(1, lines.size())));
        } else if (path.startsWith("/register/samples/")) {
            file(ex, path, new File(data, "register/samples"), "/register/samples/", "image/jpeg");
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "not found");
        }
    }

    private File submittedFile(String id) {
        return new File(data, "register/submitted/" + id + ".json");
    }

    private File statusFile(String id) {
        return new File(data, "register/status/" + id + ".txt");
    }

    private static String status(int code, long date, List<String> errorLines) {
        StringBuilder sb = new StringBuilder("{\"code\":").append(code).append(",\"date\":").append(date).append(",\"errors\":[");
        String sep = "";
        for (String line : errorLines) {
            if (line.trim().isEmpty()) continue;
            String[] parts = line.trim().split(" ", 2);
            String id = parts[0].equals("-") ? "null" : "\"" + json(parts[0]) + "\"";
            sb.append(sep).append("{\"id\":").append(id).append(",\"msg\":\"").append(json(parts.length > 1 ? parts[1] : "")).append("\"}");
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    // ---- web cabinet and log upload

    private void cabinet(HttpExchange ex) throws IOException {
        String path = note(ex);
        if (path.equals("/autocabinet/uploadlog") && ex.getRequestMethod().equals("POST")) {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            logUploads.add(new LogUpload(ex.getRequestHeaders().getFirst("L-Id"),
                    ex.getRequestHeaders().getFirst("L-Pozyvnoi"), ex.getRequestHeaders().getFirst("L-FMDate"), text));
            if (trace != null) trace.print(text);
            send(ex, 200, "text/plain; charset=utf-8", "OK");
            return;
        }
        String user = digestUser(ex);
        if (user == null) {
            String nonce = UUID.randomUUID().toString().replace("-", "");
            nonces.add(nonce);
            ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
            send(ex, 401, "text/html; charset=utf-8", "<html><body>401 Unauthorized</body></html>");
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        send(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>" + html(path) + "</title></head><body>"
                + "<h1>" + html(path) + "</h1><p>query: " + html(query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8))
                + "</p><p>user: " + html(user) + "</p></body></html>");
    }

    /** The callsign whose digest answer is right, else null */
    private String digestUser(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Digest ")) return null;
        Map<String, String> a = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
        while (m.find()) a.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String password = cabinetUsers().get(a.get("username"));
        if (password == null || !REALM.equals(a.get("realm")) || !nonces.contains(a.get("nonce"))) return null;
        String ha1 = md5(a.get("username") + ":" + REALM + ":" + password);
        String ha2 = md5(ex.getRequestMethod() + ":" + a.get("uri"));
        String expected = a.get("qop") == null ? md5(ha1 + ":" + a.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + a.get("nonce") + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + a.get("qop") + ":" + ha2);
        return expected.equalsIgnoreCase(a.get("response")) ? a.get("username") : null;
    }

    private Map<String, String> cabinetUsers() throws IOException {
        Map<String, String> all = new HashMap<>();
        File f = new File(data, "cabinet/users.txt");
        if (f.isFile()) for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2) all.put(parts[0], parts[1]);
        }
        all.putAll(users);
        return all;
    }

    // ---- plumbing

    /** Serves, to a GET, the file under dir named by the path after prefix */
    private void file(HttpExchange ex, String path, File dir, String prefix, String type) throws IOException {
        String name = path.substring(Math.min(prefix.length(), path.length()));
        File f = new File(dir, name);
        if (!ex.getRequestMethod().equals("GET")) send(ex, 405, "text/plain; charset=utf-8", "method not allowed");
        else if (name.isEmpty() || Arrays.asList(name.split("[/\\\\]")).contains("..") || !f.isFile())
            send(ex, 404, "text/plain; charset=utf-8", "not found");
        else send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private String note(HttpExchange ex) {
        String line = ex.getRequestMethod() + " " + ex.getRequestURI();
        requests.add(line);
        if (trace != null) trace.println(line);
        return ex.getRequestURI().getPath();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (var out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** java stubs.server.HttpStandIn [port] [data folder]; prints each request, runs until killed */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        HttpStandIn standIn = new HttpStandIn(port, dir);
        standIn.trace = System.out;
        standIn.start();
        System.out.println("HTTP stand-in on 127.0.0.1:" + standIn.getPort() + ", data " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }
}
