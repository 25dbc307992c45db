/*
 * STAND-IN. This is a local stand-in for the outside servers the app talks to, which can't be had
 * here: the configuration service (endpoint discovery), the entity delivery service ("edge"), the
 * entitlement service, client-event logging, push registration and the preflight permissions
 * service. It is not the real service and only does what the app's own client classes ask of it.
 *
 * It works from its input: a content folder holding a publication as files (publication.json;
 * views/, layouts/, cardtemplates/, banners/ as NAME.json; articles/NAME/ and dynamicbanners/NAME/
 * with their metadata file and a contents/ folder; shared/NAME/ shared resources; images) and a
 * small config file, server.json, in that folder (signing keys, users, offers, metering, store
 * key, preflight accounts). The README and the sample in stubs/server/content show each file.
 * Versions, element pages, sort values, manifests, lengths, md5s, Last-Modified, downsampled
 * images, search hits and entitlement decisions are computed from that folder and from what the
 * clients send. Purchases, sign-ins, counted previews and logged events are written to
 * server-state.json in the same folder.
 *
 * It listens on the loopback interface only. JDK only, one file, so Java 17 can launch it as is:
 *
 *     java stubs/server/java/stubs/server/StandInServer.java --port 8080 --content stubs/server/content
 *
 * Tests start it in-process with StandInServer.start(port, contentFolder) (port 0 = a free one).
 */
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class StandInServer {

    static final String MIME_PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    static final String MIME_VIEW = "application/vnd.adobe.view+json; version=2";
    static final String MIME_VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
    static final String MIME_SEARCH = "application/vnd.adobe.search+json; version=2";
    static final String MIME_SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";
    static final String MIME_LAYOUT = "application/vnd.adobe.layout+json; version=1";
    static final String MIME_CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
    static final String MIME_ARTICLE = "application/vnd.adobe.article+json; version=2";
    static final String MIME_BANNER = "application/vnd.adobe.banner+json; version=1";
    static final String MIME_DYNAMIC_BANNER = "application/vnd.adobe.dynamicbanner+json; version=1";
    static final String MIME_PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
    static final String MIME_SYMLINK = "application/vnd.adobe.symboliclink+json";

    static final String TICKET_HEADER = "x-dps-access-ticket";
    static final String SIGNING_KEY_ID_HEADER = "x-dps-signing-key-id";
    static final String SIGNATURE_HEADER = "x-dps-signature";
    static final String TOKEN_HEADER = "x-dps-edgeauth-token";

    static final String STATE_FILE = "server-state.json";
    static final int[] DOWN_SAMPLE_SIZES = {256, 512, 1024};

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;
    private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    private final Path _content;
    private final HttpServer _server;
    private final ExecutorService _executor;
    private final SecureRandom _random = new SecureRandom();
    private final Object _stateLock = new Object();

    static {
        // Images are scaled without a display.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private StandInServer(Path content, int port) throws IOException {
        _content = content.toAbsolutePath().normalize();
        if (!Files.isRegularFile(_content.resolve("publication.json")) || !Files.isRegularFile(_content.resolve("server.json"))) {
            throw new IOException("No publication.json and server.json in " + _content);
        }
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _executor = Executors.newFixedThreadPool(8);
        _server.setExecutor(_executor);
        _server.createContext("/", this::handle);
    }

    /**
     * Starts the stand-in on the loopback interface.
     *
     * @param port    the port, or 0 for a free one
     * @param content the content folder
     */
    public static StandInServer start(int port, Path content) throws IOException {
        StandInServer server = new StandInServer(content, port);
        server._server.start();
        return server;
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /**
     * @return the configuration service URL to put in the app's settings
     */
    public String getConfigurationUrl() {
        return "http://localhost:" + getPort() + "/config";
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        Path content = Paths.get("stubs/server/content");
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--content".equals(args[i]) && i + 1 < args.length) {
                content = Paths.get(args[++i]);
            } else {
                System.err.println("Usage: StandInServer [--port N] [--content DIR]");
                System.exit(2);
            }
        }
        StandInServer server = start(port, content);
        System.out.println("Stand-in server (not the real services) on loopback port " + server.getPort()
                + "; configuration service " + server.getConfigurationUrl() + "; content " + server._content);
    }

    // ============================================================================================
    // Requests
    // --------------------------------------------------------------------------------------------

    /**
     * A failed request, answered with its status code.
     */
    static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * One request: method, path, query parameters, headers and body.
     */
    static final class Req {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, List<String>> query;
        final byte[] body;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase(Locale.US);
            path = exchange.getRequestURI().getRawPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = query.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /**
         * @return the scheme, host and port the client used, so links lead back here
         */
        String base() {
            String host = header("Host");
            if (host == null) {
                host = "localhost:" + exchange.getLocalAddress().getPort();
            }
            return "http://" + host;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> jsonBody() throws HttpError {
            try {
                Object value = Json.parse(new String(body, StandardCharsets.UTF_8));
                if (value instanceof Map) {
                    return (Map<String, Object>) value;
                }
            } catch (IllegalArgumentException e) {
                // answered below
            }
            throw new HttpError(400, "The body is not a JSON object");
        }
    }

    /**
     * An answer: status, headers and body.
     */
    static final class Reply {
        final int code;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        Reply(int code) {
            this.code = code;
        }

        static Reply json(int code, Object json, String contentType) {
            Reply reply = new Reply(code);
            reply.body = Json.write(json).getBytes(StandardCharsets.UTF_8);
            reply.headers.put("Content-Type", contentType);
            return reply;
        }

        static Reply bytes(byte[] body, String contentType) {
            Reply reply = new Reply(200);
            reply.body = body;
            reply.headers.put("Content-Type", contentType);
            return reply;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Req req = null;
        try {
            req = new Req(exchange);
            reply = route(req);
        } catch (HttpError e) {
            reply = Reply.json(e.code, map("error", e.getMessage()), "application/json");
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, map("error", String.valueOf(e)), "application/json");
        }
        try {
            Headers headers = exchange.getResponseHeaders();
            headers.set("Date", HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC)));
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                headers.set(header.getKey(), header.getValue());
            }
            boolean noBody = reply.code == 304 || reply.code == 204 || "HEAD".equals(exchange.getRequestMethod().toUpperCase(Locale.US));
            if (noBody) {
                if (reply.code != 304 && reply.code != 204) {
                    headers.set("Content-Length", Integer.toString(reply.body.length));
                }
                exchange.sendResponseHeaders(reply.code, -1);
            } else {
                exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(Req req) throws Exception {
        String path = req.path;
        if (path.equals("/config/1")) {
            return configuration(req);
        } else if (path.startsWith("/edge/")) {
            if (!req.method.equals("GET") && !req.method.equals("HEAD")) {
                throw new HttpError(405, "Only GET and HEAD");
            }
            return edge(req, path.substring("/edge".length()));
        } else if (path.startsWith("/entitlement/")) {
            return entitlement(req, path.substring("/entitlement".length()));
        } else if (path.equals("/logging/logClientEvent")) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("time", System.currentTimeMillis());
            for (Map.Entry<String, List<String>> param : req.query.entrySet()) {
                event.put(param.getKey(), param.getValue().get(0));
            }
            record("events", event);
            return new Reply(204);
        } else if (path.equals("/push/devices") && req.method.equals("POST")) {
            Map<String, List<String>> form = parseForm(new String(req.body, StandardCharsets.UTF_8));
            if (form.get("deviceToken") == null || !publicationId().equals(req.header("x-tenant-id"))) {
                throw new HttpError(400, "A device token for this publication is needed");
            }
            Map<String, Object> registration = new LinkedHashMap<>();
            registration.put("time", System.currentTimeMillis());
            for (Map.Entry<String, List<String>> field : form.entrySet()) {
                registration.put(field.getKey(), field.getValue().get(0));
            }
            record("pushRegistrations", registration);
            return new Reply(201);
        } else if (path.equals("/amas/permissions")) {
            return preflightPermissions(req);
        }
        throw new HttpError(404, "No such resource");
    }

    // ============================================================================================
    // Configuration service
    // --------------------------------------------------------------------------------------------

    private Reply configuration(Req req) throws HttpError {
        if (!"viewer".equals(req.param("role"))) {
            throw new HttpError(400, "Only the viewer role is served");
        }
        String base = req.base();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n  <endpoints>\n");
        String[][] endpoints = {{"edge", "/edge"}, {"preview_edge", "/edge"}, {"entitlement", "/entitlement"},
                {"logging", "/logging"}, {"amas", "/amas"}};
        for (String[] endpoint : endpoints) {
            xml.append("    <").append(endpoint[0]).append('>').append(xmlEscape(base + endpoint[1]))
                    .append("</").append(endpoint[0]).append(">\n");
        }
        xml.append("  </endpoints>\n</result>\n");
        return Reply.bytes(xml.toString().getBytes(StandardCharsets.UTF_8), "application/xml; charset=utf-8");
    }

    // ============================================================================================
    // Content folder
    // --------------------------------------------------------------------------------------------

    /**
     * An entity of the content folder: its type as written in hrefs (view, article, banner,
     * dynamicbanner, layout, cardtemplate), its name, its metadata file and, for articles and
     * dynamic banners, its folder of content files.
     */
    final class Ent {
        final String type;
        final String name;
        final Path metaFile;
        final Path contents;
        final Map<String, Object> meta;

        Ent(String type, String name, Path metaFile, Path contents) throws IOException {
            this.type = type;
            this.name = name;
            this.metaFile = metaFile;
            this.contents = contents;
            this.meta = readJsonObject(metaFile);
        }

        String entityId() {
            return "urn:" + publicationId() + ":" + type + ":" + name;
        }

        String jsonType() {
            switch (type) {
                case "cardtemplate":
                    return "cardTemplate";
                case "dynamicbanner":
                    return "dynamicBanner";
                default:
                    return type;
            }
        }

        String mime() {
            switch (type) {
                case "view":
                    return MIME_VIEW;
                case "article":
                    return MIME_ARTICLE;
                case "banner":
                    return MIME_BANNER;
                case "dynamicbanner":
                    return MIME_DYNAMIC_BANNER;
                case "layout":
                    return MIME_LAYOUT;
                default:
                    return MIME_CARD_TEMPLATE;
            }
        }

        /**
         * A number computed from everything the entity is made of, so it changes when they do.
         */
        String version() throws IOException {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(metaFile));
            if (contents != null) {
                for (Path file : listFiles(contents)) {
                    crc.update(relative(contents, file).getBytes(StandardCharsets.UTF_8));
                    crc.update(Files.readAllBytes(file));
                }
            }
            for (String image : new String[] {"thumbnail", "background", "socialSharing"}) {
                Path imageFile = imageFile(image);
                if (imageFile != null) {
                    crc.update(Files.readAllBytes(imageFile));
                }
            }
            if (type.equals("layout")) {
                for (String templateName : stringList(meta.get("cardTemplates"))) {
                    Ent template = load("cardtemplate", templateName);
                    if (template != null) {
                        crc.update(template.version().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            return Long.toString(crc.getValue() & 0x7fffffffL);
        }

        long lastModified() throws IOException {
            long modified = Files.getLastModifiedTime(metaFile).toMillis();
            if (contents != null) {
                for (Path file : listFiles(contents)) {
                    modified = Math.max(modified, Files.getLastModifiedTime(file).toMillis());
                }
            }
            return modified;
        }

        Path imageFile(String kind) throws IOException {
            Object value = meta.get(kind);
            return value instanceof String ? contentFile((String) value) : null;
        }

        List<String> productIds() {
            return stringList(meta.get("productIds"));
        }

        String accessState() {
            Object value = meta.get("accessState");
            return value instanceof String ? ((String) value).toLowerCase(Locale.US) : "free";
        }

        String path(String version) {
            return "/publication/" + enc(publicationId()) + "/" + type + "/" + enc(name) + (version == null ? "" : ";version=" + version);
        }
    }

    private String publicationId() {
        try {
            Object id = readJsonObject(_content.resolve("publication.json")).get("id");
            return id instanceof String ? (String) id : "localpub";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> publicationMeta() throws IOException {
        return readJsonObject(_content.resolve("publication.json"));
    }

    private Map<String, Object> config() throws IOException {
        return readJsonObject(_content.resolve("server.json"));
    }

    /**
     * @return the entity, or null when the folder has none of that type and name
     */
    Ent load(String type, String name) throws IOException {
        if (name == null || !name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*")) {
            return null;
        }
        type = type.toLowerCase(Locale.US);
        Path file;
        Path contents = null;
        switch (type) {
            case "view":
            case "collection":
                type = "view";
                file = _content.resolve("views").resolve(name + ".json");
                break;
            case "layout":
                file = _content.resolve("layouts").resolve(name + ".json");
                break;
            case "cardtemplate":
                file = _content.resolve("cardtemplates").resolve(name + ".json");
                break;
            case "banner":
                file = _content.resolve("banners").resolve(name + ".json");
                break;
            case "article":
                file = _content.resolve("articles").resolve(name).resolve("article.json");
                contents = _content.resolve("articles").resolve(name).resolve("contents");
                break;
            case "dynamicbanner":
                file = _content.resolve("dynamicbanners").resolve(name).resolve("dynamicbanner.json");
                contents = _content.resolve("dynamicbanners").resolve(name).resolve("contents");
                break;
            default:
                return null;
        }
        if (!Files.isRegularFile(file)) {
            return null;
        }
        return new Ent(type, name, file, contents != null && Files.isDirectory(contents) ? contents : null);
    }

    private List<Ent> loadAll(String type) throws IOException {
        Path folder;
        switch (type) {
            case "article":
                folder = _content.resolve("articles");
                break;
            case "cardtemplate":
                folder = _content.resolve("cardtemplates");
                break;
            default:
                throw new IllegalArgumentException(type);
        }
        List<Ent> entities = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> children = Files.list(folder)) {
                for (Path child : children.sorted().collect(Collectors.toList())) {
                    String name = child.getFileName().toString();
                    Ent entity = load(type, name.endsWith(".json") ? name.substring(0, name.length() - 5) : name);
                    if (entity != null) {
                        entities.add(entity);
                    }
                }
            }
        }
        return entities;
    }

    /**
     * @return a file of the content folder named relative to it, or null if there is none (or
     *         the name leads out of the folder)
     */
    private Path contentFile(String relativeName) {
        Path file = _content.resolve(relativeName).normalize();
        return file.startsWith(_content) && Files.isRegularFile(file) ? file : null;
    }

    private static List<Path> listFiles(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> !file.getFileName().toString().startsWith("."))
                    .sorted().collect(Collectors.toList());
        }
    }

    private static String relative(Path folder, Path file) {
        return folder.relativize(file).toString().replace('\\', '/');
    }

    // ============================================================================================
    // Delivery ("edge")
    // --------------------------------------------------------------------------------------------

    private Reply edge(Req req, String path) throws Exception {
        String[] raw = path.split("/", -1);
        List<String> segments = new ArrayList<>();
        for (int i = 1; i < raw.length; i++) {
            segments.add(URLDecoder.decode(raw[i].replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        String projectId = publicationId();
        if (segments.size() < 2 || !segments.get(0).equals("publication")) {
            throw new HttpError(404, "No such resource");
        }
        if (segments.size() == 3 && segments.get(2).equals("logo")) {
            return preflightLogo(req, segments.get(1));
        }
        if (!segments.get(1).equals(projectId)) {
            throw new HttpError(404, "No such publication");
        }
        String segment = req.param("deviceSegment") != null ? req.param("deviceSegment") : "phone_android";
        if (segments.size() == 2) {
            return publication(req, segment);
        }

        String kind = segments.get(2);
        if (kind.equals("images") && segments.size() >= 4 && segments.get(3).equals("logo")) {
            authorizeFile(req, null);
            Object logo = publicationMeta().get("logo");
            return image(logo instanceof String ? contentFile((String) logo) : null, segments, 4);
        } else if (kind.equals("search")) {
            Auth auth = authorizeMetadata(req);
            if (segments.size() == 3) {
                return withEdgeToken(search(req, segment), auth, null);
            } else if (segments.size() == 4 && segments.get(3).equals("elements")) {
                return withEdgeToken(searchElements(req, segment), auth, null);
            }
            throw new HttpError(404, "No such resource");
        } else if (kind.equals("symlink") && segments.size() == 4) {
            return symlink(segments.get(3));
        } else if (kind.equals("sharedResource") && segments.size() >= 4) {
            return sharedResource(req, segments);
        }
        if (segments.size() < 4) {
            throw new HttpError(404, "No such resource");
        }

        String[] nameAndVersion = segments.get(3).split(";version=", 2);
        String version = nameAndVersion.length > 1 ? nameAndVersion[1] : null;
        if (kind.equalsIgnoreCase("publication") && nameAndVersion[0].equals(projectId) && segments.size() == 4) {
            return publication(req, segment);
        }
        Ent entity = load(kind, nameAndVersion[0]);
        if (entity == null) {
            throw new HttpError(404, "No " + kind + " named " + nameAndVersion[0]);
        }
        if (version != null && !version.equals(entity.version())) {
            throw new HttpError(404, "Version " + version + " of " + entity.entityId() + " is not served; the latest is " + entity.version());
        }

        if (segments.size() == 4) {
            Auth auth = authorizeMetadata(req);
            return withEdgeToken(Reply.json(200, entityJson(entity, segment, req), entity.mime()), auth, entity);
        }
        String what = segments.get(4);
        if (what.equals("elements") && entity.type.equals("view") && segments.size() == 5) {
            Auth auth = authorizeMetadata(req);
            int page = parsePage(req.param("page"));
            return withEdgeToken(elementsPage(entity, page, segment, req), auth, entity);
        } else if (what.equals("findElement") && entity.type.equals("view") && segments.size() == 5) {
            Auth auth = authorizeMetadata(req);
            return withEdgeToken(findElement(req, entity, segment), auth, entity);
        } else if (what.equals("productIds") && entity.type.equals("article") && segments.size() == 5) {
            Auth auth = authorizeMetadata(req);
            return withEdgeToken(Reply.json(200, map("productIds", entity.productIds()), MIME_PRODUCT_IDS), auth, entity);
        } else if (what.equals("images") && segments.size() >= 6) {
            authorizeFile(req, null);
            return image(entity.imageFile(segments.get(5)), segments, 6);
        } else if (what.equals("contents") && entity.contents != null && segments.size() >= 6) {
            authorizeFile(req, entity);
            String file = String.join("/", segments.subList(5, segments.size()));
            return contents(entity, file);
        }
        throw new HttpError(404, "No such resource");
    }

    private static int parsePage(String page) throws HttpError {
        try {
            int value = page == null ? 0 : Integer.parseInt(page);
            if (value < 0) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Bad page " + page);
        }
    }

    private Reply publication(Req req, String segment) throws Exception {
        Auth auth = authorizeMetadata(req);
        Map<String, Object> meta = publicationMeta();
        String projectId = publicationId();
        String pub = "/publication/" + enc(projectId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("entityType", "publication");
        json.put("entityId", "urn:" + projectId);
        json.put("entityName", projectId);
        json.put("publicationId", projectId);
        json.put("modified", isoDate(Files.getLastModifiedTime(_content.resolve("publication.json")).toMillis()));
        copyMeta(meta, json, "id", "topLevelView", "logo", "searchCardTemplate", "searchLayout");
        json.putIfAbsent("productIds", new ArrayList<>());
        json.putIfAbsent("searchEnabled", false);
        json.putIfAbsent("searchProductionEnabled", json.get("searchEnabled"));
        json.putIfAbsent("searchPreflightEnabled", json.get("searchEnabled"));

        Map<String, Object> links = new LinkedHashMap<>();
        String self = pub + "?deviceSegment=" + enc(segment);
        links.put("self", map("href", self));
        links.put("latestVersion", map("href", self));
        links.put("getEntity", map("href", pub + "/{entityType}/{entityName}{?deviceSegment}"));
        links.put("search", map("href", pub + "/search{?q}"));
        links.put("registerDeviceForPushNotifications", map("href", req.base() + "/push/devices"));
        links.put("getArticleProductIds", map("href", pub + "/article/{entityName}/productIds"));
        Object logo = meta.get("logo");
        if (logo instanceof String && contentFile((String) logo) != null) {
            links.put("logo", imageLink(pub + "/images/logo", contentFile((String) logo)));
        }
        Ent top = load("view", (String) meta.get("topLevelView"));
        if (top == null) {
            throw new IOException("publication.json names no top level view that exists");
        }
        Map<String, Object> topLink = map("href", top.path(null) + "?deviceSegment=" + enc(segment));
        topLink.put("entityId", top.entityId());
        topLink.put("entityName", top.name);
        links.put("topLevelContentBrowsePage", topLink);
        json.put("_links", links);
        return withEdgeToken(Reply.json(200, json, MIME_PUBLICATION), auth, null);
    }

    /**
     * The JSON of an entity: the shared envelope, the metadata of its file, and its links.
     */
    private Map<String, Object> entityJson(Ent entity, String segment, Req req) throws IOException {
        String version = entity.version();
        String versioned = entity.path(version);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("entityType", entity.jsonType());
        json.put("entityId", entity.entityId());
        json.put("entityName", entity.name);
        json.put("version", version);
        json.put("publicationId", publicationId());
        String modified = isoDate(entity.lastModified());
        json.put("created", modified);
        json.put("modified", modified);
        json.put("published", modified);
        copyMeta(entity.meta, json, "elements", "layout", "pageSize", "thumbnail", "background", "socialSharing",
                "sharedResources", "cardTemplates", "index");
        if (!entity.type.equals("layout") && !entity.type.equals("cardtemplate")) {
            json.putIfAbsent("productIds", new ArrayList<>());
        }
        if (entity.type.equals("article")) {
            json.put("accessState", entity.accessState());
        }

        Map<String, Object> links = new LinkedHashMap<>();
        links.put("self", map("href", versioned + "?deviceSegment=" + enc(segment)));
        if (!entity.type.equals("layout") && !entity.type.equals("cardtemplate")) {
            links.put("latestVersion", map("href", entity.path(null) + "?deviceSegment=" + enc(segment)));
        }
        for (String image : new String[] {"thumbnail", "background", "socialSharing"}) {
            Path file = entity.imageFile(image);
            if (file != null) {
                links.put(image, imageLink(versioned + "/images/" + image, file));
            }
        }
        if (entity.contents != null) {
            links.put("contentUrl", map("href", versioned + "/contents"));
            links.put("folio", map("href", versioned + "/contents/manifest.xml"));
        }
        switch (entity.type) {
            case "article":
                links.put("productIds", map("href", entity.path(null) + "/productIds"));
                break;
            case "view": {
                links.put("elements", map("href", versioned + "/elements?page=0"));
                links.put("findElement", map("href", entity.path(null) + "/findElement{?entityType,entityName}"));
                Ent layout = load("layout", (String) entity.meta.get("layout"));
                if (layout == null) {
                    throw new IOException("View " + entity.name + " names no layout that exists");
                }
                links.put("layout", entityLink(layout, segment));
                break;
            }
            case "layout": {
                List<Object> templates = new ArrayList<>();
                for (String templateName : stringList(entity.meta.get("cardTemplates"))) {
                    Ent template = load("cardtemplate", templateName);
                    if (template == null) {
                        throw new IOException("Layout " + entity.name + " names card template " + templateName + " that does not exist");
                    }
                    templates.add(entityLink(template, segment));
                }
                links.put("cardTemplates", templates);
                break;
            }
            default:
                break;
        }
        json.put("_links", links);
        return json;
    }

    /**
     * A link to an entity with its versioned self href and the members that identify it.
     */
    private Map<String, Object> entityLink(Ent entity, String segment) throws IOException {
        String version = entity.version();
        Map<String, Object> link = map("href", entity.path(version) + "?deviceSegment=" + enc(segment));
        link.put("entityId", entity.entityId());
        link.put("entityName", entity.name);
        link.put("version", version);
        return link;
    }

    private static void copyMeta(Map<String, Object> meta, Map<String, Object> json, String... skipped) {
        List<String> skip = List.of(skipped);
        for (Map.Entry<String, Object> entry : meta.entrySet()) {
            if (!skip.contains(entry.getKey())) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * An image link with the size of the original and hrefs of smaller copies, keyed by their
     * long side.
     */
    private Map<String, Object> imageLink(String href, Path file) throws IOException {
        Map<String, Object> link = map("href", href);
        int[] size = imageSize(file);
        if (size != null) {
            link.put("width", Integer.toString(size[0]));
            link.put("height", Integer.toString(size[1]));
            Map<String, Object> downSamples = new LinkedHashMap<>();
            int longSide = Math.max(size[0], size[1]);
            for (int downSample : DOWN_SAMPLE_SIZES) {
                if (downSample < longSide) {
                    downSamples.put(Integer.toString(downSample), href + "/" + downSample);
                }
            }
            if (!downSamples.isEmpty()) {
                link.put("downSamples", downSamples);
            }
        }
        return link;
    }

    private static int[] imageSize(Path file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[] {reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * The original image, or a copy whose long side is the size named after the kind.
     */
    private Reply image(Path file, List<String> segments, int sizeIndex) throws Exception {
        if (file == null || segments.size() > sizeIndex + 1) {
            throw new HttpError(404, "No such image");
        }
        String contentType = contentType(file.getFileName().toString());
        if (segments.size() == sizeIndex) {
            return fileReply(file, contentType);
        }
        int longSide;
        try {
            longSide = Integer.parseInt(segments.get(sizeIndex));
        } catch (NumberFormatException e) {
            throw new HttpError(404, "No such image size");
        }
        if (longSide <= 0 || longSide > 4096) {
            throw new HttpError(404, "No such image size");
        }
        BufferedImage original = ImageIO.read(file.toFile());
        if (original == null) {
            throw new HttpError(404, "Not an image");
        }
        double scale = Math.min(1.0, longSide / (double) Math.max(original.getWidth(), original.getHeight()));
        int width = Math.max(1, (int) Math.round(original.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(original.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(original, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return Reply.bytes(out.toByteArray(), "image/png")
                .header("Last-Modified", httpDate(Files.getLastModifiedTime(file).toMillis()));
    }

    private Reply fileReply(Path file, String contentType) throws IOException {
        return Reply.bytes(Files.readAllBytes(file), contentType)
                .header("Last-Modified", httpDate(Files.getLastModifiedTime(file).toMillis()));
    }

    // --------------------------------------------------------------------------------------------
    // Views: elements pages, findElement, search
    // --------------------------------------------------------------------------------------------

    /**
     * The elements of a view that exist in the folder, in the order the view lists them.
     */
    private List<Object[]> viewElements(Ent view) throws IOException {
        List<Object[]> elements = new ArrayList<>();
        Object list = view.meta.get("elements");
        if (list instanceof List) {
            for (Object item : (List<?>) list) {
                if (!(item instanceof Map)) {
                    continue;
                }
                Map<?, ?> element = (Map<?, ?>) item;
                Ent entity = load(String.valueOf(element.get("type")), String.valueOf(element.get("name")));
                Ent template = load("cardtemplate", String.valueOf(element.get("cardTemplate")));
                if (entity == null || template == null) {
                    System.err.println("View " + view.name + ": leaving out " + element + " (entity or card template missing)");
                    continue;
                }
                elements.add(new Object[] {entity, template});
            }
        }
        return elements;
    }

    private static int pageSize(Map<String, Object> meta) {
        Object size = meta.get("pageSize");
        return size instanceof Long && (Long) size > 0 ? ((Long) size).intValue() : 20;
    }

    private Reply elementsPage(Ent view, int page, String segment, Req req) throws IOException {
        List<Object[]> elements = viewElements(view);
        String base = view.path(view.version()) + "/elements?page=";
        String contentType = accepts(req, "searchelements") ? MIME_SEARCH_ELEMENTS : MIME_VIEW_ELEMENTS;
        return Reply.json(200, page(elements, page, pageSize(view.meta), base, segment, req), contentType);
    }

    private Reply findElement(Req req, Ent view, String segment) throws IOException, HttpError {
        String type = req.param("entityType");
        String name = req.param("entityName");
        List<Object[]> elements = viewElements(view);
        for (int i = 0; i < elements.size(); i++) {
            Ent entity = (Ent) elements.get(i)[0];
            if (entity.name.equals(name) && (type == null || entity.type.equalsIgnoreCase(type)
                    || (entity.type.equals("view") && type.equalsIgnoreCase("collection")))) {
                int size = pageSize(view.meta);
                String base = view.path(view.version()) + "/elements?page=";
                return Reply.json(200, page(elements, i / size, size, base, segment, req), MIME_VIEW_ELEMENTS);
            }
        }
        throw new HttpError(404, "View " + view.name + " holds no " + type + " named " + name);
    }

    private Map<String, Object> page(List<Object[]> elements, int page, int size, String hrefBase, String segment, Req req) throws IOException {
        List<Object> items = new ArrayList<>();
        int from = Math.min(page * size, elements.size());
        int to = Math.min(from + size, elements.size());
        for (int i = from; i < to; i++) {
            Ent entity = (Ent) elements.get(i)[0];
            Ent template = (Ent) elements.get(i)[1];
            Map<String, Object> item = entityJson(entity, segment, req);
            if (entity.type.equals("view")) {
                // A view entry lacks the view's own elements, so it is a shell the app refreshes
                // (and so loads the elements of) before showing its browse page.
                item.put("isShell", true);
            }
            item.put("sortValue", String.format(Locale.US, "%010d", i));
            @SuppressWarnings("unchecked")
            Map<String, Object> links = (Map<String, Object>) item.get("_links");
            links.put("cardTemplate", entityLink(template, segment));
            items.add(item);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("entityType", "elements");
        json.put("totalNumberOfItems", elements.size());
        json.put("elements", items);
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("self", map("href", hrefBase + page));
        if (to < elements.size()) {
            links.put("next", map("href", hrefBase + (page + 1)));
        }
        if (page > 0 && from > 0) {
            links.put("prev", map("href", hrefBase + (page - 1)));
        }
        json.put("_links", links);
        return json;
    }

    /**
     * Articles whose title, abstracts, keywords or text hold every word of the query.
     */
    private List<Object[]> searchHits(String query) throws IOException, HttpError {
        Map<String, Object> meta = publicationMeta();
        if (!Boolean.TRUE.equals(meta.get("searchEnabled"))) {
            throw new HttpError(404, "Search is not enabled for this publication");
        }
        Ent template = load("cardtemplate", String.valueOf(meta.get("searchCardTemplate")));
        if (template == null) {
            throw new IOException("publication.json names no searchCardTemplate that exists");
        }
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Object[]> hits = new ArrayList<>();
        for (Ent article : loadAll("article")) {
            if (Boolean.TRUE.equals(article.meta.get("hideFromBrowsePage"))) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            for (String field : new String[] {"title", "shortTitle", "abstract", "shortAbstract", "articleText", "author", "department", "category"}) {
                Object value = article.meta.get(field);
                if (value != null) {
                    text.append(value).append('\n');
                }
            }
            for (String keyword : stringList(article.meta.get("keywords"))) {
                text.append(keyword).append('\n');
            }
            String haystack = text.toString().toLowerCase(Locale.ROOT);
            boolean all = words.length > 0 && !words[0].isEmpty();
            for (String word : words) {
                all &= haystack.contains(word);
            }
            if (all) {
                hits.add(new Object[] {article, template});
            }
        }
        return hits;
    }

    private Reply search(Req req, String segment) throws IOException, HttpError {
        String query = req.param("q");
        List<Object[]> hits = searchHits(query);
        Map<String, Object> meta = publicationMeta();
        Ent layout = load("layout", String.valueOf(meta.get("searchLayout")));
        if (layout == null) {
            throw new IOException("publication.json names no searchLayout that exists");
        }
        String pub = "/publication/" + enc(publicationId());
        String q = "q=" + enc(query == null ? "" : query);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("entityType", "view");
        json.put("entityId", "urn:" + publicationId() + ":view:search");
        json.put("entityName", "search");
        json.put("publicationId", publicationId());
        json.put("title", query);
        json.put("productIds", new ArrayList<>());
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("self", map("href", pub + "/search?" + q));
        links.put("elements", map("href", pub + "/search/elements?" + q + "&page=0"));
        links.put("layout", entityLink(layout, segment));
        json.put("_links", links);
        // Embedded too: the app updates a search collection in place, and reads its layout
        // before its elements.
        json.put("layout", entityJson(layout, segment, req));
        json.put("totalNumberOfItems", hits.size());
        return Reply.json(200, json, MIME_SEARCH);
    }

    private Reply searchElements(Req req, String segment) throws IOException, HttpError {
        String query = req.param("q");
        List<Object[]> hits = searchHits(query);
        String base = "/publication/" + enc(publicationId()) + "/search/elements?q=" + enc(query == null ? "" : query) + "&page=";
        String contentType = accepts(req, "searchelements") ? MIME_SEARCH_ELEMENTS : MIME_VIEW_ELEMENTS;
        return Reply.json(200, page(hits, parsePage(req.param("page")), 20, base, segment, req), contentType);
    }

    private static boolean accepts(Req req, String what) {
        String accept = req.header("Accept");
        return accept != null && accept.contains("vnd.adobe." + what + "+json");
    }

    // --------------------------------------------------------------------------------------------
    // Article and dynamic banner contents, shared resources
    // --------------------------------------------------------------------------------------------

    private Reply contents(Ent entity, String file) throws IOException, HttpError {
        if (file.equals("manifest.xml")) {
            return Reply.bytes(manifestXml(entity).getBytes(StandardCharsets.UTF_8), "application/xml; charset=utf-8")
                    .header("Last-Modified", httpDate(entity.lastModified()));
        } else if (file.equals("manifest.json")) {
            return Reply.json(200, sharedResourcesManifest(entity), "application/json")
                    .header("Last-Modified", httpDate(entity.lastModified()));
        }
        Path path = entity.contents.resolve(file).normalize();
        if (!path.startsWith(entity.contents) || !Files.isRegularFile(path)) {
            throw new HttpError(404, "No file " + file + " in " + entity.entityId());
        }
        return fileReply(path, contentType(file));
    }

    /**
     * The manifest.xml of an article or dynamic banner: its index document, its overlays and every
     * content file with type, length and md5.
     */
    private String manifestXml(Ent entity) throws IOException {
        String index = entity.meta.get("index") instanceof String ? (String) entity.meta.get("index")
                : Files.isRegularFile(entity.contents.resolve("index.html")) ? "index.html" : "article.xml";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<manifest version=\"2.0.0\" targetViewer=\"33.0.0\" dateModified=\"")
                .append(isoDate(entity.lastModified())).append("\">\n");
        xml.append("  <index type=\"").append(index.endsWith(".html") ? "text/html" : "application/xml")
                .append("\" href=\"").append(xmlEscape(index)).append("\"/>\n");
        if (Files.isRegularFile(entity.contents.resolve("overlays.xml"))) {
            xml.append("  <overlays href=\"overlays.xml\"/>\n");
        }
        xml.append("  <resources>\n");
        for (Path file : listFiles(entity.contents)) {
            String name = relative(entity.contents, file);
            xml.append("    <resource href=\"").append(xmlEscape(name)).append("\" type=\"").append(xmlEscape(contentType(name)))
                    .append("\" length=\"").append(Files.size(file)).append("\" md5=\"").append(md5(file)).append("\"/>\n");
        }
        xml.append("  </resources>\n</manifest>\n");
        return xml.toString();
    }

    /**
     * The manifest.json of an article or dynamic banner: a symbolic link to each shared resource
     * it names.
     */
    private Map<String, Object> sharedResourcesManifest(Ent entity) throws IOException {
        List<Object> resources = new ArrayList<>();
        for (String name : stringList(entity.meta.get("sharedResources"))) {
            if (sharedFolder(name) != null) {
                Map<String, Object> resource = map("href", "/publication/" + enc(publicationId()) + "/symlink/" + enc(name));
                resource.put("type", MIME_SYMLINK);
                resource.put("length", 0);
                resources.add(resource);
            }
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("version", "1.0.0");
        json.put("targetViewer", "33.0.0");
        json.put("dateModified", isoDate(entity.lastModified()));
        json.put("_links", map("resources", resources));
        return json;
    }

    private Path sharedFolder(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*")) {
            return null;
        }
        Path folder = _content.resolve("shared").resolve(name);
        return Files.isDirectory(folder) ? folder : null;
    }

    private String sharedVersion(Path folder) throws IOException {
        CRC32 crc = new CRC32();
        for (Path file : listFiles(folder)) {
            crc.update(relative(folder, file).getBytes(StandardCharsets.UTF_8));
            crc.update(Files.readAllBytes(file));
        }
        return Long.toString(crc.getValue() & 0x7fffffffL);
    }

    private long sharedLastModified(Path folder) throws IOException {
        long modified = Files.getLastModifiedTime(folder).toMillis();
        for (Path file : listFiles(folder)) {
            modified = Math.max(modified, Files.getLastModifiedTime(file).toMillis());
        }
        return modified;
    }

    private String sharedHref(String name, String version) {
        return "/publication/" + enc(publicationId()) + "/sharedResource/" + enc(name) + (version == null ? "" : ";version=" + version + "/");
    }

    private Reply symlink(String name) throws IOException, HttpError {
        Path folder = sharedFolder(name);
        if (folder == null) {
            throw new HttpError(404, "No shared resource " + name);
        }
        Map<String, Object> json = map("href", sharedHref(name, sharedVersion(folder)));
        json.put("latest", sharedHref(name, null));
        return Reply.json(200, json, "application/json");
    }

    /**
     * The latest shared resource (with its Last-Modified and a Link to its versioned folder,
     * answered 304 when not modified since the client's copy), its versioned folder's
     * manifest.json, or one of its files.
     */
    private Reply sharedResource(Req req, List<String> segments) throws IOException, HttpError {
        String[] nameAndVersion = segments.get(3).split(";version=", 2);
        Path folder = sharedFolder(nameAndVersion[0]);
        if (folder == null) {
            throw new HttpError(404, "No shared resource " + nameAndVersion[0]);
        }
        String name = nameAndVersion[0];
        String version = sharedVersion(folder);
        long lastModified = sharedLastModified(folder) / 1000 * 1000;
        if (nameAndVersion.length == 1) {
            if (segments.size() != 4) {
                throw new HttpError(404, "No such resource");
            }
            Reply reply;
            String since = req.header("If-Modified-Since");
            Long sinceMillis = since == null ? null : parseHttpDate(since);
            if (sinceMillis != null && lastModified <= sinceMillis) {
                reply = new Reply(304);
            } else {
                reply = Reply.json(200, sharedManifest(folder, name, version), "application/json");
            }
            return reply.header("Last-Modified", httpDate(lastModified))
                    .header("Link", "<" + sharedHref(name, version) + "manifest.json>; rel=\"self\"");
        }
        if (!nameAndVersion[1].equals(version)) {
            throw new HttpError(404, "Version " + nameAndVersion[1] + " of shared resource " + name + " is not served");
        }
        List<String> rest = segments.subList(4, segments.size());
        if (rest.isEmpty() || (rest.size() == 1 && (rest.get(0).isEmpty() || rest.get(0).equals("manifest.json")))) {
            return Reply.json(200, sharedManifest(folder, name, version), "application/json")
                    .header("Last-Modified", httpDate(lastModified));
        }
        Path file = folder.resolve(String.join("/", rest)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            throw new HttpError(404, "No such file in shared resource " + name);
        }
        return fileReply(file, contentType(file.getFileName().toString()));
    }

    private Map<String, Object> sharedManifest(Path folder, String name, String version) throws IOException {
        List<Object> resources = new ArrayList<>();
        for (Path file : listFiles(folder)) {
            String relativeName = relative(folder, file);
            Map<String, Object> resource = map("href", sharedHref(name, version) + relativeName);
            resource.put("type", contentType(relativeName));
            resource.put("length", Files.size(file));
            resource.put("md5", md5(file));
            resources.add(resource);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("version", "1.0.0");
        json.put("dateModified", isoDate(sharedLastModified(folder)));
        json.put("_links", map("resources", resources));
        return json;
    }

    /**
     * Preflight: the logo of a publication is answered with a redirect that carries an edge token.
     */
    private Reply preflightLogo(Req req, String projectId) throws IOException, HttpError {
        Object logo = publicationMeta().get("logo");
        if (!projectId.equals(publicationId()) || !(logo instanceof String) || contentFile((String) logo) == null) {
            throw new HttpError(404, "No logo");
        }
        String token = createEdgeToken("contents", "publication", tokenLifetime());
        return new Reply(302).header("Location", req.base() + "/edge/publication/" + enc(projectId) + "/images/logo?edgeAuthToken=" + enc(token));
    }

    // ============================================================================================
    // Edge authorization
    // --------------------------------------------------------------------------------------------

    /**
     * What a request proved: a valid edge token, or a signed ticket (project or entitlement).
     */
    static final class Auth {
        Map<String, String> token;
        Map<String, String> ticket;
    }

    /**
     * Metadata requests must carry a valid edge token or a ticket signed by this server.
     */
    private Auth authorizeMetadata(Req req) throws IOException, HttpError {
        Auth auth = new Auth();
        String token = req.header(TOKEN_HEADER);
        if (token != null) {
            auth.token = verifyEdgeToken(token);
            if (auth.token == null) {
                throw new HttpError(401, "Edge token refused");
            }
            return auth;
        }
        String ticket = req.header(TICKET_HEADER);
        String signature = req.header(SIGNATURE_HEADER);
        String keyId = req.header(SIGNING_KEY_ID_HEADER);
        if (ticket == null || signature == null || keyId == null) {
            throw new HttpError(401, "No edge token or access ticket");
        }
        String ticketText;
        try {
            ticketText = new String(Base64.getDecoder().decode(ticket), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new HttpError(401, "Access ticket is not Base64");
        }
        if (!verify(keyId, ticketText, signature)) {
            throw new HttpError(403, "Access ticket signature refused");
        }
        Map<String, String> fields = fields(ticketText);
        if (!publicationId().equals(fields.get("project")) || expired(fields)) {
            throw new HttpError(403, "Access ticket is for another project or has expired");
        }
        auth.ticket = fields;
        return auth;
    }

    /**
     * Files of content that needs an entitlement are served only with a contents token for that
     * entity; other files need no token, but one that is sent must be valid.
     */
    private void authorizeFile(Req req, Ent entity) throws IOException, HttpError {
        String token = req.header(TOKEN_HEADER);
        if (token == null) {
            token = req.param("edgeAuthToken");
        }
        Map<String, String> fields = token == null ? null : verifyEdgeToken(token);
        if (token != null && fields == null) {
            throw new HttpError(401, "Edge token refused");
        }
        if (entity != null && entity.type.equals("article") && !entity.accessState().equals("free")) {
            if (fields == null || !"contents".equals(fields.get("scope")) || !entity.entityId().equals(fields.get("subject"))) {
                throw new HttpError(403, "Contents of " + entity.entityId() + " need an entitlement");
            }
        }
    }

    /**
     * Adds the edge token headers: the token proved by the request is handed back; a ticket earns
     * a new token whose scope says whether the entity's contents may be read.
     */
    private Reply withEdgeToken(Reply reply, Auth auth, Ent entity) throws IOException {
        String token;
        String scope;
        long expiresAt;
        if (auth.token != null) {
            token = auth.token.get("raw");
            scope = auth.token.get("scope");
            expiresAt = Long.parseLong(auth.token.get("exp"));
        } else {
            String subject = entity == null ? "publication" : entity.entityId();
            scope = entity == null || mayReadContents(entity, auth.ticket) ? "contents" : "thumbnail";
            long lifetime = tokenLifetime();
            token = createEdgeToken(scope, subject, lifetime);
            expiresAt = System.currentTimeMillis() / 1000 + lifetime;
        }
        return reply.header(TOKEN_HEADER, token)
                .header("x-dps-edgeauth-scope", scope)
                .header("x-dps-edgeauth-expires-at", Long.toString(expiresAt));
    }

    /**
     * Whether the ticket lets its holder read the entity's contents: free content always; protected
     * content with an entitlement ticket for one of its products (or of a view holding it); metered
     * content also while the holder has previews left or has already previewed it.
     */
    private boolean mayReadContents(Ent entity, Map<String, String> ticket) throws IOException {
        if (!entity.type.equals("article")) {
            return true;
        }
        String accessState = entity.accessState();
        if (accessState.equals("free")) {
            return true;
        }
        if ("entitlement".equals(ticket.get("type")) && productIdsOf(entity).contains(ticket.get("product"))) {
            return true;
        }
        if (accessState.equals("metered")) {
            Map<String, Object> preview = previewState(ticket.get("user") != null ? "user:" + ticket.get("user") : "device:" + ticket.get("uuid"));
            return Boolean.TRUE.equals(preview.get("enabled"))
                    && (((List<?>) preview.get("consumedPreviews")).contains(entity.entityId()) || ((Number) preview.get("remainingPreviews")).intValue() > 0);
        }
        return false;
    }

    /**
     * The products of an article together with those of every view that lists it.
     */
    private List<String> productIdsOf(Ent article) throws IOException {
        List<String> productIds = new ArrayList<>(article.productIds());
        Path views = _content.resolve("views");
        if (Files.isDirectory(views)) {
            try (Stream<Path> files = Files.list(views)) {
                for (Path file : files.sorted().collect(Collectors.toList())) {
                    String fileName = file.getFileName().toString();
                    Ent view = fileName.endsWith(".json") ? load("view", fileName.substring(0, fileName.length() - 5)) : null;
                    if (view == null) {
                        continue;
                    }
                    for (Object[] element : viewElements(view)) {
                        if (((Ent) element[0]).entityId().equals(article.entityId())) {
                            productIds.addAll(view.productIds());
                        }
                    }
                }
            }
        }
        return productIds;
    }

    private long tokenLifetime() throws IOException {
        Object lifetime = config().get("edgeTokenLifetimeSeconds");
        return lifetime instanceof Long ? (Long) lifetime : 3600;
    }

    private String createEdgeToken(String scope, String subject, long lifetimeSeconds) throws IOException {
        String payload = "scope=" + scope + ";subject=" + subject + ";exp=" + (System.currentTimeMillis() / 1000 + lifetimeSeconds);
        String keyId = currentKeyId();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "." + keyId + "." + sign(keyId, payload).replace('+', '-').replace('/', '_');
    }

    /**
     * @return the token's fields (with "raw", the token itself), or null if it is forged or expired
     */
    private Map<String, String> verifyEdgeToken(String token) throws IOException {
        String[] parts = token.split("\\.", 3);
        if (parts.length != 3) {
            return null;
        }
        String payload;
        try {
            payload = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!verify(parts[1], payload, parts[2].replace('-', '+').replace('_', '/'))) {
            return null;
        }
        Map<String, String> fields = fields(payload);
        if (expired(fields)) {
            return null;
        }
        fields.put("raw", token);
        return fields;
    }

    private static Map<String, String> fields(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : text.split(";")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                fields.put(part.substring(0, equals), part.substring(equals + 1));
            }
        }
        return fields;
    }

    private static boolean expired(Map<String, String> fields) {
        try {
            return Long.parseLong(fields.get("exp")) <= System.currentTimeMillis() / 1000;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private String currentKeyId() throws IOException {
        Object keyId = config().get("signingKeyId");
        if (!(keyId instanceof String)) {
            throw new IOException("server.json names no signingKeyId");
        }
        return (String) keyId;
    }

    private byte[] signingKey(String keyId) throws IOException {
        Object keys = config().get("signingKeys");
        Object key = keys instanceof Map ? ((Map<?, ?>) keys).get(keyId) : null;
        return key instanceof String ? ((String) key).getBytes(StandardCharsets.UTF_8) : null;
    }

    private String sign(String keyId, String text) throws IOException {
        byte[] key = signingKey(keyId);
        if (key == null) {
            throw new IOException("server.json has no signing key " + keyId);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private boolean verify(String keyId, String text, String signature) throws IOException {
        if (signingKey(keyId) == null) {
            return false;
        }
        return MessageDigest.isEqual(sign(keyId, text).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }

    // ============================================================================================
    // Entitlement service
    // --------------------------------------------------------------------------------------------

    private Reply entitlement(Req req, String path) throws Exception {
        String uuid = req.param("uuid");
        if (path.equals("/webauth")) {
            return webSignIn(req);
        }
        if (uuid == null || uuid.isEmpty()) {
            throw new HttpError(400, "Every entitlement request names the device (uuid)");
        }
        String authToken = req.param("authToken");
        String user = authToken == null ? null : sessionUser(authToken);
        String projectPrefix = "/projects/";
        if (path.startsWith(projectPrefix) && req.method.equals("GET")) {
            return projectInfo(req, URLDecoder.decode(path.substring(projectPrefix.length()), StandardCharsets.UTF_8), uuid, authToken, user);
        }
        switch (req.method + " " + path) {
            case "POST /signIn":
                return signIn(req.jsonBody(), uuid);
            case "POST /token/refresh":
                return refreshToken(req.jsonBody());
            case "POST /signOut":
                if (authToken != null) {
                    synchronized (_stateLock) {
                        Map<String, Object> state = readState();
                        sessions(state).remove(authToken);
                        writeState(state);
                    }
                }
                return new Reply(204);
            case "GET /entitlements":
                return entitlements(req.params("productId"), uuid, user);
            case "GET /offers":
                return offers(req.params("productId"));
            case "POST /receipts":
                return receipt(req.jsonBody(), uuid, user);
            case "GET /subscriptions":
                return subscriptions(uuid, user);
            case "POST /contentVisibility":
                return contentVisibility(req.jsonBody(), uuid, user);
            case "POST /articlePreview":
                return articlePreview(req.jsonBody(), uuid, user);
            default:
                throw new HttpError(404, "No such entitlement call");
        }
    }

    private Reply projectInfo(Req req, String projectId, String uuid, String authToken, String user) throws IOException, HttpError {
        if (!projectId.equals(publicationId())) {
            throw new HttpError(404, "No project " + projectId);
        }
        Map<String, Object> config = config();
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("projectId", projectId);
        String ticket = "type=project;project=" + projectId + ";uuid=" + uuid + (user == null ? "" : ";user=" + user)
                + ";exp=" + (System.currentTimeMillis() / 1000 + tokenLifetime());
        String keyId = currentKeyId();
        json.put("accessTicket", ticket);
        json.put("signature", sign(keyId, ticket));
        json.put("signingKeyId", keyId);
        json.put("authenticationRequired", Boolean.TRUE.equals(config.get("authenticationRequired")));
        json.put("authenticationEnabled", !users().isEmpty());
        json.put("authenticationUsingWebView", Boolean.TRUE.equals(config.get("authenticationUsingWebView")));
        json.put("webAuthenticationUrl", req.base() + "/entitlement/webauth{?uuid,bundleId,bundleVersion,redirectUrl}");
        copyString(config, json, "forgotPasswordUrl");
        copyString(config, json, "createAccountUrl");
        copyString(config, json, "directEntitlementUrl");
        if (authToken != null) {
            json.put("isAuthenticated", user != null);
            json.put("authToken", user != null ? authToken : null);
        } else {
            // A sign-in made on the web page for this device is handed over once.
            String webToken;
            synchronized (_stateLock) {
                Map<String, Object> state = readState();
                webToken = (String) stateMap(state, "webSignIns").remove(uuid);
                if (webToken != null) {
                    writeState(state);
                }
            }
            json.put("isAuthenticated", webToken != null && sessionUser(webToken) != null);
            json.put("authToken", webToken);
        }
        json.put("articlePreview", previewState(subject(uuid, user)));
        return Reply.json(200, json, "application/json");
    }

    private static void copyString(Map<String, Object> from, Map<String, Object> to, String name) {
        if (from.get(name) instanceof String) {
            to.put(name, from.get(name));
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> users() throws IOException {
        Object users = config().get("users");
        List<Map<String, Object>> list = new ArrayList<>();
        if (users instanceof List) {
            for (Object user : (List<?>) users) {
                if (user instanceof Map) {
                    list.add((Map<String, Object>) user);
                }
            }
        }
        return list;
    }

    /**
     * @return the user of the credentials, or null if they match no user
     */
    private Map<String, Object> checkCredentials(String username, String password) throws IOException {
        if (username == null || password == null) {
            return null;
        }
        for (Map<String, Object> user : users()) {
            if (username.equalsIgnoreCase(String.valueOf(user.get("username"))) && password.equals(user.get("password"))) {
                return user;
            }
        }
        return null;
    }

    private String newSession(String username, String uuid) throws IOException {
        byte[] bytes = new byte[24];
        _random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("user", username);
        session.put("uuid", uuid);
        session.put("expires", System.currentTimeMillis() + sessionLifetimeMillis());
        synchronized (_stateLock) {
            Map<String, Object> state = readState();
            sessions(state).put(token, session);
            writeState(state);
        }
        return token;
    }

    private long sessionLifetimeMillis() throws IOException {
        Object lifetime = config().get("sessionLifetimeSeconds");
        return (lifetime instanceof Long ? (Long) lifetime : 30L * 24 * 3600) * 1000;
    }

    /**
     * @return the user signed in with the token, or null if the token is unknown or has expired
     */
    private String sessionUser(String token) throws IOException {
        synchronized (_stateLock) {
            Object session = sessions(readState()).get(token);
            if (session instanceof Map && ((Number) ((Map<?, ?>) session).get("expires")).longValue() > System.currentTimeMillis()) {
                return (String) ((Map<?, ?>) session).get("user");
            }
            return null;
        }
    }

    private Reply signIn(Map<String, Object> body, String uuid) throws IOException {
        Map<String, Object> user = checkCredentials(asText(body.get("username")), asText(body.get("password")));
        if (user == null) {
            return Reply.json(401, map("error", "Unknown user or wrong password"), "application/json");
        }
        String token = newSession(String.valueOf(user.get("username")), uuid);
        Map<String, Object> json = map("authToken", token);
        json.put("expiresIn", sessionLifetimeMillis() / 1000);
        return Reply.json(200, json, "application/json");
    }

    /**
     * Hands out a new token for a valid one; the old one ends.
     */
    private Reply refreshToken(Map<String, Object> body) throws IOException {
        String old = asText(body.get("authToken"));
        String user = old == null ? null : sessionUser(old);
        if (user == null) {
            return Reply.json(401, map("error", "Token refused"), "application/json");
        }
        String uuid;
        synchronized (_stateLock) {
            Map<String, Object> state = readState();
            Object session = sessions(state).remove(old);
            uuid = (String) ((Map<?, ?>) session).get("uuid");
            writeState(state);
        }
        return Reply.json(200, map("authToken", newSession(user, uuid)), "application/json");
    }

    /**
     * The web sign-in page: a form that, once the credentials are right, ties a sign-in to the
     * device and ends at the app's redirect URL.
     */
    private Reply webSignIn(Req req) throws IOException {
        Map<String, List<String>> form = req.method.equals("POST") ? parseForm(new String(req.body, StandardCharsets.UTF_8)) : req.query;
        String uuid = first(form, "uuid");
        String redirect = first(form, "redirectUrl");
        if (uuid == null || redirect == null) {
            return Reply.json(400, map("error", "uuid and redirectUrl are needed"), "application/json");
        }
        String error = null;
        if (req.method.equals("POST")) {
            if (first(form, "cancel") != null) {
                return new Reply(302).header("Location", expandRedirect(redirect, "user_cancelled", "Cancelled"));
            }
            Map<String, Object> user = checkCredentials(first(form, "username"), first(form, "password"));
            if (user != null) {
                String token = newSession(String.valueOf(user.get("username")), uuid);
                synchronized (_stateLock) {
                    Map<String, Object> state = readState();
                    stateMap(state, "webSignIns").put(uuid, token);
                    writeState(state);
                }
                return new Reply(302).header("Location", expandRedirect(redirect, "", null));
            }
            error = "Unknown user or wrong password.";
        }
        String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>"
                + "<p>Local stand-in sign-in</p>"
                + (error == null ? "" : "<p style=\"color:red\">" + xmlEscape(error) + "</p>")
                + "<form method=\"post\" action=\"webauth\">"
                + "<input type=\"hidden\" name=\"uuid\" value=\"" + xmlEscape(uuid) + "\">"
                + "<input type=\"hidden\" name=\"redirectUrl\" value=\"" + xmlEscape(redirect) + "\">"
                + "<p><input name=\"username\" placeholder=\"User name\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button> <button type=\"submit\" name=\"cancel\" value=\"1\">Cancel</button></p>"
                + "</form></body></html>";
        return Reply.bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /**
     * Expands the app's redirect template, e.g. aemm://auth{?errorCode,errorMessage,requestId}.
     */
    private static String expandRedirect(String template, String errorCode, String errorMessage) {
        int open = template.indexOf("{?");
        int close = open < 0 ? -1 : template.indexOf('}', open);
        if (close < 0) {
            return template;
        }
        StringBuilder query = new StringBuilder();
        for (String name : template.substring(open + 2, close).split(",")) {
            String value = name.equals("errorCode") ? errorCode : name.equals("errorMessage") ? errorMessage : null;
            if (value != null) {
                query.append(query.length() == 0 ? '?' : '&').append(name).append('=').append(enc(value));
            }
        }
        return template.substring(0, open) + query + template.substring(close + 1);
    }

    private static String subject(String uuid, String user) {
        return user != null ? "user:" + user : "device:" + uuid;
    }

    /**
     * @return how the product was granted to this device or user ("purchase", "subscription",
     *         "free"), or null if it was not
     */
    private String grant(String productId, String uuid, String user) throws IOException {
        for (Map<String, Object> offer : offerList()) {
            if (productId.equals(offer.get("productId")) && Boolean.TRUE.equals(offer.get("isFree"))) {
                return "free";
            }
        }
        if (user != null) {
            for (Map<String, Object> known : users()) {
                if (user.equals(known.get("username")) && stringList(known.get("products")).contains(productId)) {
                    return "subscription";
                }
            }
        }
        synchronized (_stateLock) {
            for (Object purchase : stateList(readState(), "purchases")) {
                Map<?, ?> p = (Map<?, ?>) purchase;
                if (productId.equals(p.get("productId")) && (uuid.equals(p.get("uuid")) || (user != null && user.equals(p.get("user"))))) {
                    return "purchase";
                }
            }
        }
        return null;
    }

    private Reply entitlements(List<String> productIds, String uuid, String user) throws IOException {
        List<Object> entitlements = new ArrayList<>();
        Object duration = config().get("entitlementDurationMillis");
        long durationMillis = duration instanceof Long ? (Long) duration : 24L * 3600 * 1000;
        String keyId = currentKeyId();
        for (String productId : productIds) {
            String source = grant(productId, uuid, user);
            if (source == null) {
                continue;
            }
            String ticket = "type=entitlement;project=" + publicationId() + ";product=" + productId + ";uuid=" + uuid
                    + (user == null ? "" : ";user=" + user) + ";exp=" + (System.currentTimeMillis() + durationMillis) / 1000;
            Map<String, Object> entitlement = new LinkedHashMap<>();
            entitlement.put("productId", productId);
            entitlement.put("sources", List.of(source));
            entitlement.put("subscriberId", user != null ? user : uuid);
            entitlement.put("subscriberType", user != null ? "user" : "device");
            entitlement.put("duration", durationMillis);
            entitlement.put("timeStamp", System.currentTimeMillis());
            entitlement.put("accessTicket", ticket);
            entitlement.put("signature", sign(keyId, ticket));
            entitlement.put("signingKeyId", keyId);
            entitlements.add(entitlement);
        }
        return Reply.json(200, map("entitlements", entitlements), "application/json");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> offerList() throws IOException {
        List<Map<String, Object>> offers = new ArrayList<>();
        Object list = config().get("offers");
        if (list instanceof List) {
            for (Object offer : (List<?>) list) {
                if (offer instanceof Map) {
                    offers.add((Map<String, Object>) offer);
                }
            }
        }
        return offers;
    }

    private Reply offers(List<String> productIds) throws IOException {
        List<Object> offers = new ArrayList<>();
        for (Map<String, Object> offer : offerList()) {
            if (productIds.contains(offer.get("productId"))) {
                Map<String, Object> json = new LinkedHashMap<>(offer);
                json.putIfAbsent("isFree", false);
                offers.add(json);
            }
        }
        return Reply.json(200, map("offers", offers), "application/json");
    }

    /**
     * Checks a store receipt: the purchase data must be signed with the store key named in
     * server.json, name the product and order sent, and be in the purchased state (0; 1 is
     * cancelled, 2 refunded). Without a key receipts can't be checked.
     */
    private Reply receipt(Map<String, Object> body, String uuid, String user) throws IOException {
        Object key = config().get("storePublicKey");
        if (!(key instanceof String)) {
            return Reply.json(412, map("error", "No store key configured; receipts can't be checked"), "application/json");
        }
        String productId = asText(body.get("productId"));
        String purchaseData = asText(body.get("purchaseData"));
        String signature = asText(body.get("signature"));
        boolean valid = false;
        if (productId != null && purchaseData != null && signature != null) {
            try {
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode((String) key)));
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(publicKey);
                verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
                Object data = Json.parse(purchaseData);
                valid = verifier.verify(Base64.getDecoder().decode(signature)) && data instanceof Map
                        && productId.equals(((Map<?, ?>) data).get("productId"))
                        && java.util.Objects.equals(asText(body.get("orderId")), ((Map<?, ?>) data).get("orderId"))
                        && Long.valueOf(0).equals(((Map<?, ?>) data).get("purchaseState"));
            } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
                valid = false;
            }
        }
        if (!valid) {
            return Reply.json(422, map("error", "Receipt refused"), "application/json");
        }
        Map<String, Object> purchase = new LinkedHashMap<>();
        purchase.put("productId", productId);
        purchase.put("orderId", asText(body.get("orderId")));
        purchase.put("uuid", uuid);
        purchase.put("user", user);
        purchase.put("time", System.currentTimeMillis());
        record("purchases", purchase);
        return Reply.json(200, map("productId", productId), "application/json");
    }

    private Reply subscriptions(String uuid, String user) throws IOException {
        List<Object> active = new ArrayList<>();
        for (Map<String, Object> offer : offerList()) {
            String productId = asText(offer.get("productId"));
            if ("subscription".equals(offer.get("type")) && productId != null && grant(productId, uuid, user) != null) {
                active.add(productId);
            }
        }
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("isSubscriber", !active.isEmpty());
        state.put("activeSubscriptions", active);
        state.put("subscriberType", user != null ? "user" : "device");
        return Reply.json(200, map("subscriptionState", state), "application/json");
    }

    /**
     * restrictedContent maps a key to the product that makes it visible; the answer says which
     * keys this device or user may see.
     */
    private Reply contentVisibility(Map<String, Object> body, String uuid, String user) throws IOException, HttpError {
        Object restricted = body.get("restrictedContent");
        if (!(restricted instanceof Map)) {
            throw new HttpError(400, "restrictedContent is needed");
        }
        Map<String, Object> visibility = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) restricted).entrySet()) {
            String productId = asText(entry.getValue());
            visibility.put(String.valueOf(entry.getKey()), productId != null && grant(productId, uuid, user) != null);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("timestamp", System.currentTimeMillis());
        json.put("duration", tokenLifetime() * 1000);
        json.put("hash", md5(Json.write(visibility).getBytes(StandardCharsets.UTF_8)));
        json.put("contentVisibilityMap", visibility);
        return Reply.json(200, json, "application/json");
    }

    /**
     * The metering state of a device or user in the current period (a calendar month, UTC).
     */
    private Map<String, Object> previewState(String subject) throws IOException {
        Object metering = config().get("metering");
        Map<?, ?> settings = metering instanceof Map ? (Map<?, ?>) metering : Collections.emptyMap();
        boolean enabled = Boolean.TRUE.equals(settings.get("enabled"));
        int threshold = settings.get("threshold") instanceof Long ? ((Long) settings.get("threshold")).intValue() : 0;
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String period = now.getYear() + "-" + now.getMonthValue();
        List<Object> consumed;
        synchronized (_stateLock) {
            Object list = stateMap(readState(), "previews").get(subject + "@" + period);
            consumed = list instanceof List ? new ArrayList<>((List<?>) list) : new ArrayList<>();
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("enabled", enabled);
        json.put("period", "month");
        json.put("threshold", threshold);
        json.put("nextPeriodStart", now.withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC).plusMonths(1).toInstant().toEpochMilli());
        json.put("remainingPreviews", Math.max(0, threshold - consumed.size()));
        json.put("consumedPreviews", consumed);
        return json;
    }

    private Reply articlePreview(Map<String, Object> body, String uuid, String user) throws IOException, HttpError {
        String entityId = asText(body.get("entityId"));
        String prefix = "urn:" + publicationId() + ":article:";
        if (entityId == null || !entityId.startsWith(prefix)) {
            throw new HttpError(400, "entityId of an article is needed");
        }
        Ent article = load("article", entityId.substring(prefix.length()));
        if (article == null) {
            throw new HttpError(404, "No article " + entityId);
        }
        String subject = subject(uuid, user);
        Map<String, Object> state = previewState(subject);
        if (Boolean.TRUE.equals(state.get("enabled")) && article.accessState().equals("metered")
                && !((List<?>) state.get("consumedPreviews")).contains(entityId) && ((Number) state.get("remainingPreviews")).intValue() > 0) {
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            String key = subject + "@" + now.getYear() + "-" + now.getMonthValue();
            synchronized (_stateLock) {
                Map<String, Object> saved = readState();
                Map<String, Object> previews = stateMap(saved, "previews");
                List<Object> consumed = previews.get(key) instanceof List ? new ArrayList<>((List<?>) previews.get(key)) : new ArrayList<>();
                consumed.add(entityId);
                previews.put(key, consumed);
                writeState(saved);
            }
            state = previewState(subject);
        }
        return Reply.json(200, state, "application/json");
    }

    // ============================================================================================
    // Preflight permissions
    // --------------------------------------------------------------------------------------------

    /**
     * Only bearers of an access token listed in server.json (preflight.accessTokens) are answered,
     * with the accounts listed there and this publication in each.
     */
    private Reply preflightPermissions(Req req) throws IOException, HttpError {
        Object preflight = config().get("preflight");
        Map<?, ?> settings = preflight instanceof Map ? (Map<?, ?>) preflight : Collections.emptyMap();
        String authorization = req.header("Authorization");
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (bearer == null || !stringList(settings.get("accessTokens")).contains(bearer)) {
            throw new HttpError(401, "Unknown access token");
        }
        Map<String, Object> meta = publicationMeta();
        List<Object> accounts = new ArrayList<>();
        Object list = settings.get("accounts");
        if (list instanceof List) {
            for (Object item : (List<?>) list) {
                if (!(item instanceof Map)) {
                    continue;
                }
                Map<String, Object> account = new LinkedHashMap<>();
                account.put("id", ((Map<?, ?>) item).get("id"));
                account.put("title", ((Map<?, ?>) item).get("title"));
                account.put("permissions", stringList(((Map<?, ?>) item).get("permissions")));
                Map<String, Object> publication = new LinkedHashMap<>();
                publication.put("id", publicationId());
                publication.put("title", meta.get("title"));
                publication.put("name", publicationId());
                publication.put("href", "/publication/" + enc(publicationId()));
                publication.put("permissions", stringList(((Map<?, ?>) item).get("publicationPermissions")));
                account.put("publications", List.of(publication));
                accounts.add(account);
            }
        }
        return Reply.json(200, map("masterAccounts", accounts), "application/json");
    }

    // ============================================================================================
    // State file
    // --------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private Map<String, Object> readState() throws IOException {
        Path file = _content.resolve(STATE_FILE);
        if (!Files.isRegularFile(file)) {
            return new LinkedHashMap<>();
        }
        return (Map<String, Object>) Json.parse(Files.readString(file, StandardCharsets.UTF_8));
    }

    private void writeState(Map<String, Object> state) throws IOException {
        Path temp = _content.resolve(STATE_FILE + ".tmp");
        Files.writeString(temp, Json.write(state), StandardCharsets.UTF_8);
        Files.move(temp, _content.resolve(STATE_FILE), StandardCopyOption.REPLACE_EXISTING);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> stateMap(Map<String, Object> state, String name) {
        Object value = state.get(name);
        if (!(value instanceof Map)) {
            value = new LinkedHashMap<String, Object>();
            state.put(name, value);
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> stateList(Map<String, Object> state, String name) {
        Object value = state.get(name);
        if (!(value instanceof List)) {
            value = new ArrayList<Object>();
            state.put(name, value);
        }
        return (List<Object>) value;
    }

    private static Map<String, Object> sessions(Map<String, Object> state) {
        Map<String, Object> sessions = stateMap(state, "sessions");
        sessions.values().removeIf(session -> !(session instanceof Map)
                || ((Number) ((Map<?, ?>) session).get("expires")).longValue() <= System.currentTimeMillis());
        return sessions;
    }

    /**
     * Appends an entry to a list of the state file; event lists keep their last 1000 entries.
     */
    private void record(String list, Map<String, Object> entry) throws IOException {
        synchronized (_stateLock) {
            Map<String, Object> state = readState();
            List<Object> entries = stateList(state, list);
            entries.add(entry);
            if (!list.equals("purchases")) {
                while (entries.size() > 1000) {
                    entries.remove(0);
                }
            }
            writeState(state);
        }
    }

    // ============================================================================================
    // Helpers
    // --------------------------------------------------------------------------------------------

    static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> readJsonObject(Path file) throws IOException {
        Object value;
        try {
            value = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
        if (!(value instanceof Map)) {
            throw new IOException(file + " does not hold a JSON object");
        }
        return (Map<String, Object>) value;
    }

    static List<String> stringList(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null) {
                    list.add(item.toString());
                }
            }
        }
        return list;
    }

    static String asText(Object value) {
        return value == null ? null : value.toString();
    }

    static String first(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static Map<String, List<String>> parseForm(String text) {
        Map<String, List<String>> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            form.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return form;
    }

    static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String xmlEscape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String isoDate(long millis) {
        return ISO_DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }

    static String httpDate(long millis) {
        return HTTP_DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }

    static Long parseHttpDate(String text) {
        try {
            return ZonedDateTime.parse(text.trim(), HTTP_DATE).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static String md5(Path file) throws IOException {
        return md5(Files.readAllBytes(file));
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        String extension = lower.substring(lower.lastIndexOf('.') + 1);
        switch (extension) {
            case "html":
            case "htm":
                return "text/html";
            case "css":
                return "text/css";
            case "js":
                return "application/javascript";
            case "json":
                return "application/json";
            case "xml":
                return "application/xml";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "pdf":
                return "application/pdf";
            case "mp4":
                return "video/mp4";
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "svg":
                return "image/svg+xml";
            case "txt":
                return "text/plain";
            default:
                return "application/octet-stream";
        }
    }

    // ============================================================================================
    // JSON
    // --------------------------------------------------------------------------------------------

    /**
     * A small JSON reader and writer: objects become LinkedHashMaps, arrays ArrayLists, integers
     * Longs and other numbers Doubles.
     */
    static final class Json {
        private final String _text;
        private int _index;

        private Json(String text) {
            _text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json._index != text.length()) {
                throw json.error("Unexpected text after the JSON value");
            }
            return value;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at offset " + _index);
        }

        private void skipSpace() {
            while (_index < _text.length() && Character.isWhitespace(_text.charAt(_index))) {
                _index++;
            }
        }

        private Object value() {
            skipSpace();
            if (_index >= _text.length()) {
                throw error("Unexpected end of JSON");
            }
            char c = _text.charAt(_index);
            if (c == '{') {
                _index++;
                Map<String, Object> map = new LinkedHashMap<>();
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    if (_index >= _text.length() || _text.charAt(_index) != '"') {
                        throw error("Expected a member name");
                    }
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            } else if (c == '[') {
                _index++;
                List<Object> list = new ArrayList<>();
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            } else if (c == '"') {
                return string();
            } else if (_text.startsWith("true", _index)) {
                _index += 4;
                return Boolean.TRUE;
            } else if (_text.startsWith("false", _index)) {
                _index += 5;
                return Boolean.FALSE;
            } else if (_text.startsWith("null", _index)) {
                _index += 4;
                return null;
            }
            int start = _index;
            while (_index < _text.length() && "+-0123456789.eE".indexOf(_text.charAt(_index)) >= 0) {
                _index++;
            }
            String number = _text.substring(start, _index);
            try {
                if (number.matches("-?\\d+")) {
                    return Long.valueOf(number);
                }
                return Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw error("Bad value");
            }
        }

        private boolean peek(char c) {
            if (_index < _text.length() && _text.charAt(_index) == c) {
                _index++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw error("Expected '" + c + "'");
            }
        }

        private String string() {
            _index++;
            StringBuilder result = new StringBuilder();
            while (true) {
                if (_index >= _text.length()) {
                    throw error("Unterminated string");
                }
                char c = _text.charAt(_index++);
                if (c == '"') {
                    return result.toString();
                } else if (c == '\\') {
                    if (_index >= _text.length()) {
                        throw error("Unterminated string");
                    }
                    char escaped = _text.charAt(_index++);
                    switch (escaped) {
                        case 'n':
                            result.append('\n');
                            break;
                        case 't':
                            result.append('\t');
                            break;
                        case 'r':
                            result.append('\r');
                            break;
                        case 'b':
                            result.append('\b');
                            break;
                        case 'f':
                            result.append('\f');
                            break;
                        case 'u':
                            if (_index + 4 > _text.length()) {
                                throw error("Bad escape");
                            }
                            result.append((char) Integer.parseInt(_text.substring(_index, _index + 4), 16));
                            _index += 4;
                            break;
                        default:
                            result.append(escaped);
                            break;
                    }
                } else {
                    result.append(c);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    writeString(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    write(item, out);
                }
                out.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                out.append(value);
            } else {
                writeString(value.toString(), out);
            }
        }

        private static void writeString(String text, StringBuilder out) {
            out.append('"');
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
