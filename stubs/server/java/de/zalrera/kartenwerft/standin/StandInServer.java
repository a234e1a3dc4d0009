/*
 * Stand-in for the maker's servers, which cannot be reached here: the Kartenwerft API2
 * (index.php?id=..&q=...), the revier hint / notice photo folders, the charterer API with its icons
 * and images, the fair framework (app.php, fairs.php, index.php?q=banner, banner images) and the FTP
 * server holding the map zips in /SQLite_Dateien (user FTP_USER / password FTP_PASSWORD, the
 * placeholders of DownloadKartenwerftMapFtpTaskSQLite).
 *
 * HTTP runs on 127.0.0.1 on a free port whose number contains neither "82" nor "149" (the app
 * rewrites the fair Location with replace("82","149")); FTP runs on 127.0.0.1:21 (system property
 * standin.ftp.port to change it). Every answer is built per request from the JSON files in
 * stubs/server/data (system property standin.data to change it) and from what earlier calls
 * stored in this instance: registered users/devices, profiles, the corrected state of notices.
 *
 * As a licence server it always refuses: product keys (activation), service keys and key purchases
 * get refusing codes; only the demo atlas can be downloaded without a key. A test that needs an
 * activated atlas or a running service puts that into the data itself through the plain Java
 * setters (setAtlasKeyForUser, setServiceValidTo); nothing over HTTP can do that.
 *
 * The map zips each hold one entry "<name>.encrypted", which is a plain (unencrypted) osmdroid
 * SQLite tile archive: the app opens it through its net.sqlcipher stand-in, which ignores keys.
 */
package de.zalrera.kartenwerft.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.zalrera.kartenwerft.server_api.DownloadKartenwerftMapFtpTaskSQLite;
import de.zalrera.kartenwerft.server_api.Web2DatabaseBridge;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Serves a local HTTP API and an FTP folder, built from JSON files loaded once plus state held in
 * this instance. start() stops any earlier instance, loads the data folder, binds HTTP and then
 * FTP, and records the instance as current; pointAppAt() then sends the app's static URLs here.
 * Each request's query is parsed by params and dispatched under the instance lock to one JSON
 * builder; if none matches, an image file is tried. The JSON is encoded by ascii before send.
 * versionCounter is shared by atlases, grants, profiles and corrections, so a "version" parameter
 * returns only entries changed after it. Map zips reach the FTP folder only through stage.
 */
public final class StandInServer {

    public static final String FTP_USER = "FTP_USER";
    public static final String FTP_PASSWORD = "FTP_PASSWORD";
    /**
     * Names both the folder under the FTP home and the data subfolder the zips are copied from;
     * stage, size and ftpFolder all resolve it.
     */
    public static final String FTP_DIR = "SQLite_Dateien";

    /** Refusing codes (see the report / dialogs): getAtlas, extendService/releaseServiceKey, acquire*. */
    public static final int CODE_KEY_INVALID = 11, CODE_SERVICEKEY_INVALID = 111, CODE_NO_KEY_AVAILABLE = 316;

    private static final Pattern MAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * file() accepts only names made of these characters, so any name containing '/', a space or
     * '%' gives null.
     */
    private static final Pattern FILE_NAME = Pattern.compile("^[A-Za-z0-9._-]+$");
    /**
     * disableHtmlEscaping keeps '=', '&', '<' and '>' in URLs literal instead of Gson's default
     * unicode escapes; the non-ASCII characters are escaped afterwards by ascii().
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The instance start() last started; start, current, stopCurrent and stop read or write it
     * under the class lock.
     */
    private static StandInServer current;
    /**
     * Set on the first start so that only one shutdown hook is ever registered, however often
     * start runs.
     */
    private static boolean hook;

    /**
     * Folder of the JSON files and of the images and zips; load and file() resolve names against
     * it.
     */
    private final Path data;
    private HttpServer http;
    private ExecutorService pool;
    /**
     * Stays null when the FTP server failed to start; HTTP keeps serving either way.
     */
    private FtpServer ftp;
    private Path ftpHome;
    private int port;

    /**
     * Loaded once by load; the handlers copy (deepCopy, subst) before changing anything, so these
     * values stay as loaded for the instance's life.
     */
    private JsonObject app, fairs, banners, atlasDoc, charterer;
    private final List<JsonObject> atlases = new ArrayList<>(), hints = new ArrayList<>(), notices = new ArrayList<>();
    /**
     * Starts at the highest "version" in the atlas, hint and notice files and is incremented for
     * each grant, profile change and correction, so new state always gets a version above loaded
     * data.
     */
    private long versionCounter;

    // state of this instance
    private final Map<String, Set<String>> devicesByMail = new LinkedHashMap<>();
    /**
     * Keyed by lower-cased mail; an entry is created on the first successful regUser for that
     * mail.
     */
    private final Map<String, JsonObject> profiles = new HashMap<>();
    /**
     * Notice uid to 1 or 0 as set over HTTP; overrides the "corrected" value in the notice file.
     */
    private final Map<Integer, Integer> corrected = new HashMap<>();
    /**
     * Version given to a notice by its last correction; revierMeldungen uses it instead of the
     * file's version.
     */
    private final Map<Integer, Long> noticeVersion = new HashMap<>();
    /**
     * Keyed by grantKey; a "*" entry applies to every mail that has no grant of its own for that
     * atlas.
     */
    private final Map<String, Grant> grants = new HashMap<>();

    /**
     * Times are seconds since 1970. validTo 0 means no service end; a validityPeriod above 0 makes
     * getAtlas refuse once validTo has passed; version feeds atlasMeta's change filter.
     */
    private static final class Grant {
        String key; long validFrom, validTo; int validityPeriod; long version;
    }

    // ------------------------------------------------------------------ life cycle

    public StandInServer(Path dataDir) throws IOException {
        this.data = dataDir;
        // Throws IOException when any of the seven JSON files is missing, so a wrong data folder
        // fails construction before any port is bound.
        load();
    }

    /** Starts a new instance with the default data folder (stopping the previous one) and returns it. */
    public static synchronized StandInServer start() throws IOException {
        // Stopping first frees the earlier instance's ports and temp folder; stop also clears
        // current.
        if (current != null) current.stop();
        if (!hook) { hook = true; Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stopCurrent)); }
        StandInServer s = new StandInServer(findDataDir());
        // Servers start before current is set, so a failed start leaves current null (the earlier
        // instance is already stopped).
        s.startServers();
        current = s;
        return s;
    }

    public static synchronized StandInServer current() {
        return current;
    }

    /** Stops the current instance, if any. */
    public static synchronized void stopCurrent() {
        if (current != null) current.stop();
    }

    public synchronized void stop() {
        if (http != null) { http.stop(0); http = null; }
        if (pool != null) { pool.shutdownNow(); pool = null; }
        if (ftp != null) { ftp.stop(); ftp = null; }
        // Removes the temp FTP home with any staged zips; the data folder itself is not touched.
        if (ftpHome != null) { deleteTree(ftpHome.toFile()); ftpHome = null; }
        // Clears current only when it is this instance, so stopping an old instance leaves a newer
        // one registered.
        synchronized (StandInServer.class) { if (current == this) current = null; }
    }

    /** Points the app's base URLs (and the FTP host) at this instance. */
    public void pointAppAt() {
        // Writes the app's static fields; after a restart the port differs, so it has to be called
        // again for the new instance.
        Web2DatabaseBridge.KARTENWERFT_URL_API2 = apiUrl();
        Web2DatabaseBridge.KARTENWERFT_REVIERHINWEIS_IMAGES_URL = baseUrl() + "/uploads/tx_kwrevierhinweise/";
        Web2DatabaseBridge.KARTENWERFT_REVIERMELDUNG_IMAGES_URL = baseUrl() + "/uploads/pics/";
        Web2DatabaseBridge.CHARTERER_URL = baseUrl() + "/api/mapyard/charterer/revierhinweise?atlasid=";
        Web2DatabaseBridge.DIALOG_URL = baseUrl() + "/messe-framework/";
        DownloadKartenwerftMapFtpTaskSQLite.ftpHost = "127.0.0.1";
    }

    public int port() { return port; }
    public String baseUrl() { return "http://127.0.0.1:" + port; }
    /** The API2 URL as the app uses it after startup (the fair Location id=82 rewritten to 149). */
    public String apiUrl() { return baseUrl() + "/index.php?id=149"; }
    public String dialogUrl() { return baseUrl() + "/messe-framework/"; }
    public boolean ftpRunning() { return ftp != null && !ftp.isStopped(); }
    /** The FTP folder /SQLite_Dateien of this instance (a temp copy). */
    public Path ftpFolder() { return ftpHome == null ? null : ftpHome.resolve(FTP_DIR); }

    private void startServers() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port; a fixed standin.http.port that contains 82 or
        // 149 is refused at once, since retrying would bind the same number.
        int wanted = Integer.getInteger("standin.http.port", 0);
        // Up to 50 tries; e.g. port 38214 contains "82" and is closed, while 40311 is kept.
        for (int i = 0; i < 50 && http == null; i++) {
            HttpServer h = HttpServer.create(new InetSocketAddress(lo, wanted), 0);
            String p = String.valueOf(h.getAddress().getPort());
            if (p.contains("82") || p.contains("149")) { h.stop(0); if (wanted != 0) throw new IOException("port " + p + " contains 82/149"); continue; }
            http = h;
        }
        if (http == null) throw new IOException("no usable HTTP port");
        port = http.getAddress().getPort();
        // Any exception from a handler becomes a 500 whose body is the exception text as JSON; the
        // exchange is closed in every case.
        http.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "application/json; charset=utf-8", ascii("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
            } finally { ex.close(); }
        });
        // Four daemon threads serve requests; building JSON still runs one request at a time under
        // the instance lock, while image reads and sending run in parallel.
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.start();
        // FTP starts after HTTP, and a failure there is caught inside startFtp, so HTTP keeps
        // running without it.
        startFtp(lo);
    }

    private void startFtp(InetAddress lo) throws IOException {
        // A new temp home for each instance, so each start begins with only the demo atlas files.
        ftpHome = Files.createTempDirectory("standin-ftp");
        Files.createDirectories(ftpHome.resolve(FTP_DIR));
        for (JsonObject a : atlases)               // free files lie there from the start, others once getAtlas allows them
            if (bool(a, "demo")) { stage(a.getAsJsonObject("file")); for (JsonElement p : arr(a, "patches")) stage(p.getAsJsonObject()); }
        try {
            FtpServerFactory f = new FtpServerFactory();
            ListenerFactory lf = new ListenerFactory();
            lf.setServerAddress(lo.getHostAddress());
            lf.setPort(Integer.getInteger("standin.ftp.port", 21));
            DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
            dc.setPassiveAddress(lo.getHostAddress());
            dc.setPassiveExternalAddress(lo.getHostAddress());
            lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
            f.addListener("default", lf.createListener());
            PropertiesUserManagerFactory um = new PropertiesUserManagerFactory();
            // Passwords are stored and compared as plain text, so FTP_PASSWORD is the literal
            // login password.
            um.setPasswordEncryptor(new ClearTextPasswordEncryptor());
            UserManager users = um.createUserManager();
            BaseUser u = new BaseUser();
            u.setName(FTP_USER);
            u.setPassword(FTP_PASSWORD);
            u.setHomeDirectory(ftpHome.toString());
            u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));   // DELE after download
            users.save(u);
            f.setUserManager(users);
            ftp = f.createServer();
            ftp.start();
        } catch (Exception e) {
            // ftpRunning and main then report FTP as off.
            ftp = null;
            System.err.println("StandInServer: FTP server not started (port 21 needs root and must be free): " + e);
        }
    }

    /** Start command: java ... StandInServer [dataDir]; serves until killed. */
    public static void main(String[] args) throws Exception {
        // Sets the same property findDataDir reads first.
        if (args.length > 0) System.setProperty("standin.data", args[0]);
        StandInServer s = start();
        System.out.println("StandInServer API " + s.apiUrl() + "  dialog " + s.dialogUrl() + "  FTP " + (s.ftpRunning() ? "ftp://127.0.0.1/" + FTP_DIR : "off"));
        // Joining its own thread blocks forever; that keeps the JVM alive, since the HTTP threads
        // are daemons.
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ state for tests (not reachable over HTTP)

    /** Gives the user (googlemail; null = anyone) the product key of an atlas with a service until validTo (s since 1970; 0 = none). */
    public synchronized void setAtlasKeyForUser(String googlemail, int atlasId, String productKey, long validFromSec, long validToSec, int validityPeriod) {
        // Throws IllegalArgumentException for an atlas id not found in atlases.json.
        if (atlas(atlasId) == null) throw new IllegalArgumentException("unknown atlas " + atlasId);
        Grant g = new Grant();
        g.key = productKey; g.validFrom = validFromSec; g.validTo = validToSec; g.validityPeriod = validityPeriod;
        // A fresh version, so the next atlasMeta with an older version lists this atlas again.
        g.version = ++versionCounter;
        // Replaces any earlier grant for the same mail and atlas.
        grants.put(grantKey(googlemail, atlasId), g);
    }

    public void setAtlasKeyForUser(String googlemail, int atlasId, String productKey, long validToSec) {
        // validFrom is now only when a service end is given; e.g. validToSec 0 gives validFrom 0,
        // and validityPeriod 0 means getAtlas never checks expiry.
        setAtlasKeyForUser(googlemail, atlasId, productKey, validToSec > 0 ? System.currentTimeMillis() / 1000 : 0, validToSec, 0);
    }

    /** Same for every user and device. */
    public void setAtlasKeyForUser(int atlasId, String productKey, long validToSec) {
        // A null mail stores the grant under "*", which grantFor falls back to for every mail.
        setAtlasKeyForUser(null, atlasId, productKey, validToSec);
    }

    /** Sets the service end (s) of a key given before; for the demo atlas the demo key is used when none was given. */
    public synchronized void setServiceValidTo(String googlemail, int atlasId, long validToSec) {
        Grant g = grants.get(grantKey(googlemail, atlasId));
        if (g == null) {
            JsonObject a = atlas(atlasId);
            // Without an existing grant, only a demo atlas gets one, using demoKey from
            // atlases.json; any other atlas throws IllegalStateException.
            if (a == null || !bool(a, "demo")) throw new IllegalStateException("no key given for atlas " + atlasId);
            setAtlasKeyForUser(googlemail, atlasId, demoKey(), validToSec);
            return;
        }
        g.validTo = validToSec;
        // A new version, so atlasMeta reports the changed service end.
        g.version = ++versionCounter;
    }

    public synchronized void removeAtlasKey(String googlemail, int atlasId) {
        // A null mail removes the "*" grant; grants of single mails stay.
        grants.remove(grantKey(googlemail, atlasId));
    }

    /** Devices registered for a mail (empty if none). */
    public synchronized Set<String> registeredDevices(String googlemail) {
        // A null mail looks up "", which never has an entry because regUser rejects an empty mail.
        // The set is copied, so callers can't change server state.
        Set<String> d = devicesByMail.get(googlemail == null ? "" : googlemail.toLowerCase());
        return d == null ? Collections.<String>emptySet() : new LinkedHashSet<>(d);
    }

    /** A profile field as the server holds it for a mail (null if the mail is unknown). */
    public synchronized String profileField(String googlemail, String field) {
        // The mail is lower-cased the same way regUser keys profiles.
        JsonObject p = profiles.get(googlemail.toLowerCase());
        return p == null ? null : p.get(field).getAsString();
    }

    /** Corrected state of a notice as the server holds it: 1, 0, or -1 when it has none. */
    public synchronized int correctedState(int noticeUid) {
        // A correction made over HTTP wins; e.g. a notice with "corrected": 0 in the file reads 1
        // after setRevierMeldungKorrektur.
        if (corrected.containsKey(noticeUid)) return corrected.get(noticeUid);
        JsonObject n = notice(noticeUid);
        return n != null && n.has("corrected") ? n.get("corrected").getAsInt() : -1;
    }

    // ------------------------------------------------------------------ data

    private static Path findDataDir() {
        String p = System.getProperty("standin.data");
        if (p != null) return Paths.get(p);
        // Walks from the working directory up to the file system root and takes the first
        // stubs/server/data folder found.
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path c = d.resolve("stubs/server/data");
            if (Files.isDirectory(c)) return c;
        }
        throw new IllegalStateException("stubs/server/data not found (set -Dstandin.data)");
    }

    private JsonObject read(String name) throws IOException {
        // A missing file throws an IOException; a top-level JSON value that is not an object
        // throws IllegalStateException.
        try (Reader r = Files.newBufferedReader(data.resolve(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private void load() throws IOException {
        app = read("app.json");
        fairs = read("fairs.json");
        banners = read("banners.json");
        atlasDoc = read("atlases.json");
        charterer = read("charterer.json");
        // arr gives an empty array for a missing key, so a file without its array loads as an
        // empty list.
        for (JsonElement e : arr(atlasDoc, "atlases")) atlases.add(e.getAsJsonObject());
        for (JsonElement e : arr(read("revierhinweise.json"), "Revierhinweise")) hints.add(e.getAsJsonObject());
        for (JsonElement e : arr(read("reviermeldungen.json"), "messages")) notices.add(e.getAsJsonObject());
        List<JsonObject> all = new ArrayList<>(atlases);
        all.addAll(hints);
        all.addAll(notices);
        // Seeds versionCounter with the highest version among the loaded entries.
        for (JsonObject o : all) versionCounter = Math.max(versionCounter, lng(o, "version", 0));
    }

    private JsonObject atlas(int id) {
        // Linear search; with duplicate ids the first entry wins.
        for (JsonObject a : atlases) if (num(a, "atlasid") == id) return a;
        return null;
    }

    private JsonObject notice(int uid) {
        for (JsonObject n : notices) if (num(n, "uid") == uid) return n;
        return null;
    }

    private String demoKey() { return str(atlasDoc, "demoKey"); }

    private static String grantKey(String mail, int atlasId) {
        // The mail is lower-cased, so any spelling of one mail maps to one key; e.g. atlas 7 with
        // a null mail gives "*|7".
        return (mail == null ? "*" : mail.toLowerCase()) + "|" + atlasId;
    }

    private Grant grantFor(String mail, int atlasId) {
        // A null or empty mail skips the per-mail lookup; a grant of the mail itself wins over the
        // "*" grant.
        Grant g = mail == null || mail.isEmpty() ? null : grants.get(grantKey(mail, atlasId));
        return g != null ? g : grants.get(grantKey(null, atlasId));
    }

    private Path file(String folder, String name) {
        // Gives null for a refused name, for a missing file and for a directory.
        if (name == null || !FILE_NAME.matcher(name).matches()) return null;
        Path p = data.resolve(folder).resolve(name);
        return Files.isRegularFile(p) ? p : null;
    }

    private long size(String folder, String name) {
        // A missing or unreadable file counts as size 0, so a filesize of 0 in the answers means
        // the zip is absent from the data folder.
        try { Path p = file(folder, name); return p == null ? 0 : Files.size(p); } catch (IOException e) { return 0; }
    }

    /** Puts a map zip into the FTP folder (again: the app deletes it after each download). */
    private void stage(JsonObject file) {
        // Does nothing while FTP is not running, or when the named zip is not in the data folder.
        if (ftpHome == null || file == null) return;
        Path src = file(FTP_DIR, str(file, "Name"));
        if (src == null) return;
        // REPLACE_EXISTING lets the same zip be staged again on each allowed request, since the
        // app deletes it from the FTP folder after downloading.
        try { Files.copy(src, ftpHome.resolve(FTP_DIR).resolve(src.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING); }
        catch (IOException e) { System.err.println("StandInServer: cannot stage " + src + ": " + e); }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        // Only GET and HEAD are served; any other method gets an empty 405.
        if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", new byte[0]); return; }
        // The raw path keeps percent escapes; any '%' then makes FILE_NAME refuse the name.
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        JsonElement json = null;
        // One lock for all handlers, so registration, profile and correction state is never
        // changed by two requests at once.
        synchronized (this) {
            if (path.equals("/index.php")) json = api(q);
            else if (path.equals("/messe-framework/app.php")) json = appPhp(q);
            else if (path.equals("/messe-framework/fairs.php")) json = fairsPhp(q);
            else if (path.equals("/messe-framework/index.php") && "banner".equals(q.get("q"))) json = banner(q);
            else if (path.equals("/api/mapyard/charterer/revierhinweise")) json = chartererApi(q);
        }
        // null means no API route matched or chartererApi refused; the request then falls through
        // to the file routes and ends in 404 if none matches.
        if (json != null) {
            send(ex, 200, "application/json; charset=utf-8", ascii(GSON.toJson(json)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path img = null;
        // Each URL prefix maps to one images subfolder, and only the last path segment is used as
        // the file name.
        if (path.startsWith("/uploads/tx_kwrevierhinweise/")) img = file("images/revierhinweise", tail(path));
        else if (path.startsWith("/uploads/pics/")) img = file("images/reviermeldungen", tail(path));
        else if (path.startsWith("/api/mapyard/charterer/icons/") || path.startsWith("/api/mapyard/charterer/images/")) img = file("images/charterer", tail(path));
        else if (path.startsWith("/messe-framework/media/")) img = file("images/banner", tail(path));
        if (img != null) send(ex, 200, "application/octet-stream", Files.readAllBytes(img));   // not image/*: the app casts getContent() to InputStream
        else send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * E.g. "/uploads/pics/a.jpg" gives "a.jpg"; a path ending in '/' gives "", which file()
     * refuses.
     */
    private static String tail(String path) { return path.substring(path.lastIndexOf('/') + 1); }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        // For HEAD, length -1 sends the status and headers with no body.
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** The app does not URL-encode; decode like PHP, keep the raw text where that fails. The last value wins. */
    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            // URLDecoder turns '+' into a space and fails on a bad escape such as "%zz"; the value
            // then stays as sent.
            try { v = URLDecoder.decode(v, "UTF-8"); } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) { /* raw */ }
            m.put(k, v);
        }
        return m;
    }

    /** JSON with only ASCII (\\uXXXX), so the app's reader decodes it right whatever its default charset. */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length() + 64);
        for (char c : s.toCharArray()) {
            if (c < 0x7f) b.append(c);
            else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ API2 (index.php?id=..&q=..)

    private JsonObject api(Map<String, String> q) {
        // A missing q gives "", which reaches the default answer with Code 1.
        String what = q.getOrDefault("q", "");
        JsonObject r;
        switch (what) {
            case "regUser": r = regUser(q); break;
            case "setprofile": r = setProfile(q); break;
            case "setRevierMeldungKorrektur": r = correction(q, 1); break;
            case "unsetRevierMeldungKorrektur": r = correction(q, 0); break;
            case "getAtlasMeta": r = atlasMeta(q); break;
            case "getAtlas": r = getAtlas(q); break;
            case "getRevierHinweis": r = revierHinweise(q); break;
            case "getRevierMeldung": r = revierMeldungen(q); break;
            // The refusing answers do not depend on any parameter; extendService also reports
            // NewValidTo 0.
            case "extendService": r = code(CODE_SERVICEKEY_INVALID, "Der Servicekey ist ung\u00fcltig."); r.addProperty("NewValidTo", 0); break;
            case "releaseServiceKey": r = code(CODE_SERVICEKEY_INVALID, "Der Servicekey ist ung\u00fcltig."); break;
            case "acquireServiceKey": r = code(CODE_NO_KEY_AVAILABLE, "Zur Zeit ist kein Servicekey verf\u00fcgbar."); r.addProperty("ServiceKey", ""); break;
            case "acquireAtlasProductKey": r = code(CODE_NO_KEY_AVAILABLE, "Zur Zeit ist kein Produktschl\u00fcssel verf\u00fcgbar."); r.addProperty("ProductKey", ""); break;
            default: r = code(1, "Unbekannte Abfrage: " + what);
        }
        // Every API2 answer is wrapped as {"response": ...}.
        JsonObject o = new JsonObject();
        o.add("response", r);
        return o;
    }

    private static JsonObject code(int code, String text) {
        JsonObject r = new JsonObject();
        r.addProperty("Code", code);
        // A null text leaves CodeText out of the answer.
        if (text != null) r.addProperty("CodeText", text);
        return r;
    }

    private JsonObject regUser(Map<String, String> q) {
        String mail = q.getOrDefault("googlemail", "").trim();
        String device = q.getOrDefault("device_id", "");
        // Checks run before any state changes, so a refused call registers nothing.
        if (!MAIL.matcher(mail).matches()) return code(CODE_KEY_INVALID, "Die E-Mail-Adresse ist ung\u00fcltig.");
        if (device.isEmpty()) return code(CODE_KEY_INVALID, "Keine Ger\u00e4tekennung.");
        Set<String> devices = devicesByMail.computeIfAbsent(mail.toLowerCase(), k -> new LinkedHashSet<>());
        // add returns false for a device already in the set; e.g. device d1 first gets Code 10
        // with NumRegDevices 1, and a repeat gets 13 with the count still 1.
        boolean known = !devices.add(device);
        // The profile is created on the first registration and kept on later ones.
        profiles.computeIfAbsent(mail.toLowerCase(), k -> newProfile());
        JsonObject r = code(known ? 13 : 10, known ? "Ger\u00e4t ist bereits registriert." : "Ger\u00e4t wurde registriert.");
        JsonObject d = new JsonObject();
        d.addProperty("ShopUrl", str(atlasDoc, "shopUrl"));
        d.addProperty("AppIsRegistered", 1);
        d.addProperty("NumRegDevices", devices.size());
        JsonArray a = new JsonArray();
        a.add(d);
        r.add("data", a);
        return r;
    }

    /**
     * The fields setProfile copies from the query and atlasMeta returns in its User block.
     */
    private static final String[] PROFILE = {"vorname", "nachname", "schiffsname", "schiffstyp", "heimathafen", "telefon", "mobil", "strasse", "plz", "ort", "land"};

    private JsonObject newProfile() {
        JsonObject p = new JsonObject();
        p.addProperty("version", ++versionCounter);
        for (String f : PROFILE) p.addProperty(f, "");
        return p;
    }

    private JsonObject setProfile(Map<String, String> q) {
        // navpro=1 stores only the payload; otherwise only the PROFILE fields present in the query
        // are overwritten and the rest are kept.
        JsonObject p = profiles.get(q.getOrDefault("googlemail", "").toLowerCase());
        if (p == null) return code(CODE_KEY_INVALID, "Benutzer ist nicht registriert.");
        if ("1".equals(q.get("navpro"))) p.addProperty("navpro_payload", q.getOrDefault("payload", ""));
        else for (String f : PROFILE) if (q.containsKey(f)) p.addProperty(f, q.get(f));
        // The version is bumped in both cases, so the next atlasMeta with an older version
        // includes the User block.
        p.addProperty("version", ++versionCounter);
        return code(0, null);
    }

    private JsonObject correction(Map<String, String> q, int state) {
        // A missing or unparsable id becomes 0, so it matches only a notice with uid 0; deleted
        // notices are refused.
        JsonObject n = notice(intParam(q, "revier_meldung_id", 0));
        if (n == null || num(n, "deleted") == 1) return code(1, "Unbekannte Meldung.");
        corrected.put(num(n, "uid"), state);
        // A new version makes revierMeldungen list this notice again for clients whose version is
        // older.
        noticeVersion.put(num(n, "uid"), ++versionCounter);
        return code(0, null);
    }

    private JsonObject atlasMeta(Map<String, String> q) {
        // -1 (no version sent) returns every atlas; otherwise only those whose effective version
        // is above it.
        long since = longParam(q, "version", -1);
        String mail = q.getOrDefault("googlemail", "").toLowerCase();
        JsonArray mapinfo = new JsonArray();
        for (JsonObject a : atlases) {
            Grant g = grantFor(mail, num(a, "atlasid"));
            // Effective version is the larger of the atlas and grant versions; e.g. atlas 5, grant
            // 12, since 10 lists the atlas with version 12.
            long v = Math.max(lng(a, "version", 0), g == null ? 0 : g.version);
            if (since >= 0 && v <= since) continue;
            mapinfo.add(num(a, "deleted") == 1 ? deletedStub(a, "atlasid", "category_id") : mapInfo(a, g, v));
        }
        // A metadata answer has Code 23 and no CodeText.
        JsonObject r = code(23, null);
        r.add("mapinfo", mapinfo);
        JsonObject p = profiles.get(mail);
        // The User block appears only when the profile changed after the version sent, or when no
        // version was sent.
        if (p != null && (since < 0 || lng(p, "version", 0) > since)) {
            JsonObject u = new JsonObject();
            u.add("version", p.get("version"));
            for (String f : PROFILE) u.add(f, p.get(f));
            JsonArray ua = new JsonArray();
            ua.add(u);
            r.add("User", ua);
        }
        return r;
    }

    private JsonObject mapInfo(JsonObject a, Grant g, long version) {
        boolean demo = bool(a, "demo");
        // A demo atlas or any grant makes the file fields visible; otherwise filename is "",
        // filesize 0 and Files is left out.
        boolean mayDownload = demo || g != null;
        JsonObject file = a.getAsJsonObject("file");
        JsonObject m = new JsonObject();
        for (String k : new String[]{"atlasid", "category_id"}) m.add(k, a.get(k));
        m.addProperty("version", version);
        m.addProperty("deleted", 0);
        for (String k : new String[]{"name", "description", "shopurl", "extendserviceurl", "minzoomlevel", "maxzoomlevel", "laufnummer"}) m.add(k, a.get(k));
        // The grant's key first, then the demo key for a demo atlas, else "".
        m.addProperty("productkey", g != null ? g.key : demo ? demoKey() : "");
        m.addProperty("filename", mayDownload ? str(file, "Name") : "");
        m.addProperty("filesize", mayDownload ? size(FTP_DIR, str(file, "Name")) : 0);
        m.add("atlasversion", file.get("uid"));
        m.add("fileversion", file.get("Creation"));
        m.addProperty("valid_from", g == null ? 0 : g.validFrom);
        m.addProperty("valid_to", g == null ? 0 : g.validTo);
        // Without a grant the atlas's own validityperiod is sent; with one, the grant's value, 0
        // by default.
        m.addProperty("validityperiod", g == null ? num(a, "validityperiod") : g.validityPeriod);
        if (mayDownload) {
            JsonArray files = new JsonArray();
            // Only the "Atlas" entry carries the grant, so patches never get service dates.
            files.add(fileEntry("Atlas", file, g));
            for (JsonElement p : arr(a, "patches")) files.add(fileEntry("Patch", p.getAsJsonObject(), null));
            m.add("Files", files);
        }
        m.add("polypoints", polygon(a));
        JsonArray sections = new JsonArray();
        for (JsonElement se : arr(a, "revierabschnitte")) {
            JsonObject s = se.getAsJsonObject(), so = new JsonObject();
            for (String k : new String[]{"category_id", "name", "laufnummer"}) so.add(k, s.get(k));
            so.addProperty("deleted", num(s, "deleted"));
            JsonArray maps = new JsonArray();
            for (JsonElement me : arr(s, "maps")) {
                // Copied before polypoints is replaced, so the loaded atlas keeps its degree
                // pairs.
                JsonObject mp = me.getAsJsonObject().deepCopy();
                mp.add("polypoints", polygon(mp));
                if (!mp.has("deleted")) mp.addProperty("deleted", 0);
                maps.add(mp);
            }
            so.add("maps", maps);
            sections.add(so);
        }
        m.add("revierabschnitte", sections);
        return m;
    }

    private JsonObject fileEntry(String type, JsonObject f, Grant g) {
        JsonObject e = new JsonObject();
        e.addProperty("Type", type);
        e.add("uid", f.get("uid"));
        e.add("Name", f.get("Name"));
        e.addProperty("Size", size(FTP_DIR, str(f, "Name")));
        e.add("info", f.get("info"));
        e.add("Creation", f.get("Creation"));
        e.add("tstamp", f.get("tstamp"));
        if (g != null && g.validTo > 0) {       // an "Atlas" entry's dates overwrite the atlas' valid_from/valid_to in the app
            e.addProperty("valid_from", g.validFrom);
            e.addProperty("valid_to", g.validTo);
        }
        return e;
    }

    private JsonObject getAtlas(Map<String, String> q) {
        JsonObject a = atlas(intParam(q, "atlasid", 0));
        // An unknown or deleted atlas is refused with the same code as a wrong key.
        if (a == null || num(a, "deleted") == 1) return code(CODE_KEY_INVALID, "Unbekannter Atlas.");
        if (!"1".equals(q.get("download")))      // activation with a product key: never granted here
            return code(CODE_KEY_INVALID, "Der Produktschl\u00fcssel ist ung\u00fcltig.");
        Grant g = grantFor(q.getOrDefault("googlemail", ""), num(a, "atlasid"));
        // Allowed for a demo atlas, or when the grant's key equals productkey and is unexpired;
        // e.g. validityPeriod 1 and validTo 1000 expire once the clock passes 1,000,000 ms.
        boolean allowed = bool(a, "demo")
                || (g != null && g.key.equals(q.get("productkey"))
                    && !(g.validityPeriod > 0 && g.validTo * 1000 <= System.currentTimeMillis()));
        JsonObject file = a.getAsJsonObject("file");
        // A patch request: FileName is echoed even when refused, FileSize is 0 then, and the patch
        // is staged only when allowed.
        if (q.containsKey("patchuid")) {
            int uid = intParam(q, "patchuid", 0);
            for (JsonElement pe : arr(a, "patches")) {
                JsonObject p = pe.getAsJsonObject();
                if (num(p, "uid") != uid) continue;
                JsonObject r = allowed ? code(0, null) : code(CODE_KEY_INVALID, "Der Produktschl\u00fcssel ist ung\u00fcltig.");
                r.add("FileName", p.get("Name"));        // echoed always: the app writes it into the patch row
                r.addProperty("FileSize", allowed ? size(FTP_DIR, str(p, "Name")) : 0);
                if (allowed) stage(p);
                return r;
            }
            // A patchuid matching none of the atlas's patches.
            return code(CODE_KEY_INVALID, "Unbekanntes Update.");
        }
        if (!allowed) return code(CODE_KEY_INVALID, "Der Produktschl\u00fcssel ist ung\u00fcltig.");
        // A full atlas download answers Code 10 and stages the main zip.
        JsonObject r = code(10, null);
        r.add("FileName", file.get("Name"));
        r.addProperty("FileSize", size(FTP_DIR, str(file, "Name")));
        stage(file);
        return r;
    }

    private JsonObject revierHinweise(Map<String, String> q) {
        int atlasId = intParam(q, "atlasid", 0);
        long since = longParam(q, "version", -1);
        JsonObject a = atlas(atlasId);
        JsonArray out = new JsonArray();
        // An unknown atlas gives Code 11 with an empty list; otherwise hints of that atlas newer
        // than the version sent.
        if (a != null) for (JsonObject h : hints) {
            if (num(h, "atlasid") != atlasId || (since >= 0 && lng(h, "version", 0) <= since)) continue;
            if (num(h, "deleted") == 1) { out.add(deletedStub(h, "uid", "objid", "typ_id")); continue; }
            JsonObject o = h.deepCopy();
            o.remove("atlasid");
            // Degrees become E6 integers; e.g. lat 54.123456 gives 54123456, and a missing value
            // gives 0.
            o.addProperty("lat", e6(h, "lat"));
            o.addProperty("lon", e6(h, "lon"));
            if (h.has("polypoints")) o.add("polypoints", polygon(h));
            if (h.has("image")) o.addProperty("imagesize", size("images/revierhinweise", str(h, "image")));
            out.add(o);
        }
        JsonObject r = code(a == null ? CODE_KEY_INVALID : 10, a == null ? "Unbekannter Atlas." : null);
        r.add("Revierhinweise", out);
        return r;
    }

    private JsonObject revierMeldungen(Map<String, String> q) {
        // category_id = atlas category (G); H sends the category as uid
        int cat = intParam(q, "category_id", intParam(q, "uid", 0));
        long since = longParam(q, "version", -1);
        JsonArray out = new JsonArray();
        for (JsonObject n : notices) {
            int uid = num(n, "uid");
            // A correction's version replaces the file's version, both for filtering and in the
            // output.
            long v = noticeVersion.getOrDefault(uid, lng(n, "version", 0));
            if ((cat != 0 && num(n, "category_id") != cat) || (since >= 0 && v <= since)) continue;
            // A deleted notice is sent as a stub that carries the effective version.
            if (num(n, "deleted") == 1) { JsonObject s = deletedStub(n, "uid"); s.addProperty("version", v); out.add(s); continue; }
            JsonObject o = n.deepCopy();
            o.remove("category_id");
            o.addProperty("version", v);
            o.addProperty("lat", e6(n, "lat"));
            o.addProperty("long", e6(n, "long"));
            if (n.has("image")) o.addProperty("imagesize", size("images/reviermeldungen", str(n, "image")));
            // A correction replaces the "corrected" value copied from the file.
            if (corrected.containsKey(uid)) o.addProperty("corrected", corrected.get(uid));
            out.add(o);
        }
        JsonObject r = code(0, null);
        r.add("messages", out);
        return r;
    }

    /**
     * Keeps only the identifying keys, the version and deleted=1, so the client can drop its copy.
     */
    private static JsonObject deletedStub(JsonObject src, String... keys) {
        JsonObject s = new JsonObject();
        for (String k : keys) s.add(k, src.get(k));
        s.add("version", src.get("version"));
        s.addProperty("deleted", 1);
        return s;
    }

    /** [[lat,lon],...] in degrees → [{lat,lon,polyorder}] in E6. */
    private static JsonArray polygon(JsonObject o) {
        JsonArray out = new JsonArray();
        int i = 0;
        // A missing polypoints gives an empty array; e.g. [54.5, 10.25] gives lat 54500000, lon
        // 10250000, polyorder 0.
        for (JsonElement pe : arr(o, "polypoints")) {
            JsonArray p = pe.getAsJsonArray();
            JsonObject pt = new JsonObject();
            pt.addProperty("lat", Math.round(p.get(0).getAsDouble() * 1e6));
            pt.addProperty("lon", Math.round(p.get(1).getAsDouble() * 1e6));
            pt.addProperty("polyorder", i++);
            out.add(pt);
        }
        return out;
    }

    private static long e6(JsonObject o, String k) {
        // Rounds to the nearest millionth of a degree; a missing key gives 0.
        return o.has(k) ? Math.round(o.get(k).getAsDouble() * 1e6) : 0;
    }

    // ------------------------------------------------------------------ fair framework, banner, charterer

    private JsonObject appPhp(Map<String, String> q) {
        int idApp = intParam(q, "idApp", 0);
        long since = longParam(q, "version", -1);
        JsonArray apps = new JsonArray(), videos = new JsonArray();
        for (JsonElement e : arr(app, "App")) {
            JsonObject a = e.getAsJsonObject();
            // Only the app with the requested IdApp, and only when its "V" is newer than the
            // version sent.
            if (num(a, "IdApp") != idApp || (since >= 0 && lng(a, "V", 0) <= since)) continue;
            JsonObject o = a.deepCopy();
            if (o.has("SocialNetworks") && o.get("SocialNetworks").isJsonObject())     // sent as a JSON string
                o.addProperty("SocialNetworks", GSON.toJson(o.get("SocialNetworks")));
            apps.add(o);
        }
        for (JsonElement e : arr(app, "Videos")) {
            JsonObject v = e.getAsJsonObject();
            if (num(v, "IdApp") == idApp && (since < 0 || lng(v, "V", 0) > since)) {
                JsonObject o = new JsonObject();
                o.add("Title", v.get("Title"));
                o.add("Url", v.get("Url"));
                videos.add(o);
            }
        }
        JsonObject r = new JsonObject();
        r.add("App", apps);
        // Videos is left out entirely when none qualify.
        if (videos.size() > 0) r.add("Videos", videos);
        return r;
    }

    private JsonObject fairsPhp(Map<String, String> q) {
        int idApp = intParam(q, "idApp", 0);
        long since = longParam(q, "version", -1);
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(fairs, "Fairs")) {
            JsonObject f = e.getAsJsonObject();
            if (num(f, "IdApp") != idApp || (since >= 0 && lng(f, "V", 0) <= since)) continue;
            // subst puts in this server's base URL; IdApp is dropped from the copy.
            JsonObject o = subst(f).getAsJsonObject();
            o.remove("IdApp");
            list.add(o);
        }
        JsonObject r = new JsonObject();
        // Meta is returned whatever the version filter leaves.
        r.add("Meta", fairs.get("Meta"));
        r.add("Fairs", list);
        return r;
    }

    private JsonObject banner(Map<String, String> q) {
        int idFair = intParam(q, "idFair", 0);
        boolean wants = false;
        // Ads are sent only when some fair with that Id has WantBanner 1.
        for (JsonElement e : arr(fairs, "Fairs"))
            if (num(e.getAsJsonObject(), "Id") == idFair && num(e.getAsJsonObject(), "WantBanner") == 1) wants = true;
        JsonArray ads = new JsonArray();
        if (wants) for (JsonElement e : arr(banners, "Ads")) {
            JsonObject b = e.getAsJsonObject();
            Path img = file("images/banner", str(b, "Image"));
            // Ads of other fairs, and ads whose image file is missing, are skipped.
            if (num(b, "IdFair") != idFair || img == null) continue;
            JsonObject o = new JsonObject();
            o.add("Id", b.get("Id"));
            // Hash is the SHA-1 of the image bytes; Img points to /messe-framework/media/, which
            // handle serves from images/banner.
            o.addProperty("Hash", hash(img));
            o.addProperty("Img", baseUrl() + "/messe-framework/media/" + img.getFileName());
            o.add("Url", b.get("Url"));
            ads.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("Ads", ads);
        return r;
    }

    private JsonObject chartererApi(Map<String, String> q) {
        int atlasId = intParam(q, "atlasid", 0);
        JsonObject a = atlas(atlasId);
        // No answer when the atlas is unknown, lacks "charterer": true, or has no entry under its
        // id in charterer.json.
        if (a == null || !bool(a, "charterer") || !charterer.has(String.valueOf(atlasId))) return null;   // → 404
        JsonObject c = subst(charterer.get(String.valueOf(atlasId))).getAsJsonObject();
        JsonObject r = new JsonObject();
        // The hash covers the substituted object, so it changes with the data and also with the
        // port inside the base URL.
        r.addProperty("hash", hash(GSON.toJson(c).getBytes(StandardCharsets.UTF_8)));
        for (Map.Entry<String, JsonElement> e : c.entrySet()) r.add(e.getKey(), e.getValue());
        return r;
    }

    /** Deep copy with "{base}" replaced by this server's base URL. */
    private JsonElement subst(JsonElement e) {
        // E.g. "{base}/icons/a.png" becomes the base URL followed by "/icons/a.png"; non-string
        // primitives and JSON null are copied unchanged.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
            return new JsonPrimitive(e.getAsString().replace("{base}", baseUrl()));
        if (e.isJsonArray()) { JsonArray a = new JsonArray(); for (JsonElement x : e.getAsJsonArray()) a.add(subst(x)); return a; }
        if (e.isJsonObject()) { JsonObject o = new JsonObject(); for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), subst(x.getValue())); return o; }
        return e.deepCopy();
    }

    private static String hash(Path p) {
        // An unreadable file gives "".
        try { return hash(Files.readAllBytes(p)); } catch (IOException e) { return ""; }
    }

    private static String hash(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            // 20 digest bytes give 40 lowercase hex characters; %02x formats a negative byte as
            // its unsigned value, e.g. -1 gives "ff".
            for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { return ""; }
    }

    // ------------------------------------------------------------------ small helpers

    private static JsonArray arr(JsonObject o, String k) {
        // A missing key or a non-array value gives an empty array, so loops over it simply run
        // zero times.
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        // A missing key or JSON null gives "".
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * Truncates to int; lng already maps unreadable values to 0.
     */
    private static int num(JsonObject o, String k) {
        return (int) lng(o, k, 0);
    }

    private static long lng(JsonObject o, String k, long def) {
        // Values that can't be read as a number give def.
        try { return o != null && o.has(k) ? o.get(k).getAsLong() : def; } catch (RuntimeException e) { return def; }
    }

    private static boolean bool(JsonObject o, String k) {
        // A JSON number is not true here: getAsBoolean parses the text, so "demo": 1 reads as
        // false and only true, or the string "true", counts.
        return o != null && o.has(k) && o.get(k).getAsBoolean();
    }

    private static int intParam(Map<String, String> q, String k, int def) {
        return (int) longParam(q, k, def);
    }

    private static long longParam(Map<String, String> q, String k, long def) {
        // Surrounding spaces are trimmed; text that isn't a whole number, e.g. "abc", gives def.
        try { return q.containsKey(k) ? Long.parseLong(q.get(k).trim()) : def; } catch (NumberFormatException e) { return def; }
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // Deletes children first because File.delete fails on a non-empty directory; failed
        // deletes are ignored.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
