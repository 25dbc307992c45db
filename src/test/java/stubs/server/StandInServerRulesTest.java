/*
 * Starts a StandInServer on a free port over a fresh copy of its content folder for each test. The
 * test talks plain HTTP to it and checks its decisions by status code, headers and JSON bodies.
 * Entitlement calls hand out signed access tickets and sign-in tokens, and edge calls turn those
 * into scoped edge tokens or refuse them. Several tests edit the copied content or config mid-test
 * and expect the running server to act on the change. The json helper both asserts status 200 and
 * parses the body.
 */
package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the stand-in decides by: who may read what, paging and sort values, versions,
 * downsampled images, and receipts that only the store's key can vouch for.
 */
public class StandInServerRulesTest {

    /**
     * The product id that the entitlement and receipt requests use for the protected content.
     */
    private static final String PREMIUM = "com.elretor.destinations.premium";

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private Path _content;
    private StandInServer _server;
    /**
     * The default client follows no redirects, so the web sign-in test can see the 302 and its
     * Location itself.
     */
    private final HttpClient _client = HttpClient.newHttpClient();

    @Before
    public void setUp() throws Exception {
        // Copying into a temporary folder keeps the tests' edits away from the checked-in content.
        // The source path is relative to the working directory.
        _content = _folder.getRoot().toPath().resolve("content");
        Path from = Paths.get("stubs/server/content");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = _content.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else if (!file.getFileName().toString().equals(StandInServer.STATE_FILE)) {
                    Files.copy(file, target);
                }
            }
        }
        // Port 0 lets the system pick a free port, and requests read it back through getPort.
        _server = StandInServer.start(0, _content);
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void metadataNeedsAGenuineTicketOrTokenAndProtectedContentAnEntitlement() throws Exception {
        String publication = "/edge/publication/localpub?deviceSegment=phone_android";
        assertEquals(401, get(publication, new String[0]).statusCode());
        Map<String, Object> project = json(get("/entitlement/projects/localpub?uuid=d1", new String[0]));
        // The ticket text gets an extra character but keeps its original signature, which no
        // longer matches and gives 403. A made-up edge token gives 401 instead.
        String[] forged = ticket(project.get("accessTicket") + "x", project);
        assertEquals(403, get(publication, forged).statusCode());
        assertEquals(401, get(publication, new String[] {"x-dps-edgeauth-token", "a.k1.b"}).statusCode());

        String[] projectTicket = ticket((String) project.get("accessTicket"), project);
        // A project ticket alone earns a token scoped to the thumbnail, and the protected folio
        // refuses that token.
        HttpResponse<byte[]> head = head("/edge/publication/localpub/article/premium-report", projectTicket);
        assertEquals("thumbnail", head.headers().firstValue("x-dps-edgeauth-scope").get());
        String thumbnailToken = head.headers().firstValue("x-dps-edgeauth-token").get();
        String folio = "/edge" + link(json(get("/edge/publication/localpub/article/premium-report", projectTicket)), "folio");
        assertEquals(403, get(folio, new String[] {"x-dps-edgeauth-token", thumbnailToken}).statusCode());

        String token = (String) json(post("/entitlement/signIn?uuid=d1", "{\"username\":\"reader@example.com\",\"password\":\"reader-password\"}")).get("authToken");
        // first takes the first listed entitlement. Its ticket, obtained with the sign-in token,
        // earns an edge token scoped to contents, which the folio accepts.
        Map<String, Object> entitlement = first(json(get("/entitlement/entitlements?productId=" + PREMIUM + "&productId=other&uuid=d1&authToken=" + token, new String[0])), "entitlements");
        head = head("/edge/publication/localpub/article/premium-report", ticket((String) entitlement.get("accessTicket"), entitlement));
        assertEquals("contents", head.headers().firstValue("x-dps-edgeauth-scope").get());
        assertEquals(200, get(folio, new String[] {"x-dps-edgeauth-token", head.headers().firstValue("x-dps-edgeauth-token").get()}).statusCode());
        assertEquals("another device without sign-in has nothing", 0,
                ((List<?>) json(get("/entitlement/entitlements?productId=" + PREMIUM + "&uuid=d2", new String[0])).get("entitlements")).size());
    }

    @Test
    public void elementsArePagedInOrderAndOnlyTheCurrentVersionIsServed() throws Exception {
        String[] ticket = projectTicket();
        Map<String, Object> view = json(get("/edge/publication/localpub/view/top", ticket));
        List<String> sortValues = new ArrayList<>();
        String href = link(view, "elements");
        int pages = 0;
        // Follows next links until a page has none, at which point link returns null.
        while (href != null) {
            Map<String, Object> page = json(get("/edge" + href, ticket));
            // The parser returns JSON numbers as Long, hence 6L.
            assertEquals(6L, page.get("totalNumberOfItems"));
            for (Object element : (List<?>) page.get("elements")) {
                sortValues.add((String) ((Map<?, ?>) element).get("sortValue"));
            }
            href = link(page, "next");
            pages++;
        }
        assertEquals(2, pages);
        List<String> sorted = new ArrayList<>(sortValues);
        // A null comparator sorts by natural order. Equal lists therefore mean the pages arrived
        // already in ascending sortValue order.
        sorted.sort(null);
        assertEquals(6, sortValues.size());
        assertEquals(sorted, sortValues);

        String self = link(view, "self");
        assertEquals(200, get("/edge" + self, ticket).statusCode());
        // Renaming the view's title in the copied file makes the server see a new version. After
        // that, the old self link is no longer served.
        Files.writeString(_content.resolve("views/top.json"), Files.readString(_content.resolve("views/top.json")).replace("\"Home\"", "\"Start\""));
        assertEquals("a changed view is a new version", 404, get("/edge" + self, ticket).statusCode());
    }

    @Test
    public void downSamplesHaveTheLongSideTheyAreKeyedBy() throws Exception {
        Map<String, Object> article = json(get("/edge/publication/localpub/article/welcome", projectTicket()));
        Map<?, ?> thumbnail = (Map<?, ?>) ((Map<?, ?>) article.get("_links")).get("thumbnail");
        // Values in the image links are strings.
        assertEquals("1200", thumbnail.get("width"));
        String href = (String) ((Map<?, ?>) thumbnail.get("downSamples")).get("512");
        // The down-sample is fetched with no headers at all.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(get("/edge" + href, new String[0]).body()));
        assertEquals(512, Math.max(image.getWidth(), image.getHeight()));
        // The expected 341 matches a source with a 3:2 side ratio: 512 × 2 / 3 = 341.3.
        assertEquals(341, Math.min(image.getWidth(), image.getHeight()));
    }

    @Test
    public void onlyAReceiptSignedWithTheStoreKeyGrantsTheProduct() throws Exception {
        // The %s slots are filled with JSON string literals from quote. So purchaseData is sent as
        // an escaped string, not a nested object, and the signature covers exactly those
        // characters.
        String receipt = "{\"productId\":\"" + PREMIUM + "\",\"orderId\":\"o1\",\"purchaseToken\":\"t\",\"purchaseData\":%s,\"signature\":%s}";
        String data = "{\"productId\":\"" + PREMIUM + "\",\"orderId\":\"o1\",\"purchaseState\":0}";
        // Before any store key is configured, any receipt is refused with 412.
        assertEquals("no store key: receipts can't be checked", 412,
                post("/entitlement/receipts?uuid=d1", String.format(receipt, quote(data), quote("c2ln"))).statusCode());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair store = generator.generateKeyPair();
        Path config = _content.resolve("server.json");
        // Inserts the Base64-encoded public key as the first field of the config object. The brace
        // is escaped because replaceFirst takes a regular expression.
        Files.writeString(config, Files.readString(config).replaceFirst("\\{", "{\"storePublicKey\":\""
                + Base64.getEncoder().encodeToString(store.getPublic().getEncoded()) + "\","));
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(store.getPrivate());
        // The signature covers the UTF-8 bytes of the same data text that is sent as purchaseData.
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        // Changing the order id keeps the old signature, so verification fails with 422 and no
        // entitlement is granted.
        String tampered = data.replace("o1", "o2");
        assertEquals(422, post("/entitlement/receipts?uuid=d1", String.format(receipt, quote(tampered), quote(signature))).statusCode());
        assertEquals(0, ((List<?>) json(get("/entitlement/entitlements?productId=" + PREMIUM + "&uuid=d1", new String[0])).get("entitlements")).size());
        assertEquals(200, post("/entitlement/receipts?uuid=d1", String.format(receipt, quote(data), quote(signature))).statusCode());
        assertEquals(PREMIUM, first(json(get("/entitlement/entitlements?productId=" + PREMIUM + "&uuid=d1", new String[0])), "entitlements").get("productId"));
    }

    @Test
    public void webSignInHandsTheSessionToTheDeviceOnceAndSignOutEndsIt() throws Exception {
        String redirect = StandInServer.enc("aemm://auth{?errorCode,errorMessage,requestId}");
        // A wrong password redisplays the page with an error and status 200 rather than
        // redirecting.
        HttpResponse<byte[]> wrong = postForm("/entitlement/webauth", "uuid=d1&redirectUrl=" + redirect + "&username=reader%40example.com&password=nope");
        assertEquals(200, wrong.statusCode());
        assertTrue(new String(wrong.body(), StandardCharsets.UTF_8).contains("wrong password"));
        HttpResponse<byte[]> right = postForm("/entitlement/webauth", "uuid=d1&redirectUrl=" + redirect + "&username=reader%40example.com&password=reader-password");
        assertEquals(302, right.statusCode());
        // The redirect template is filled in with an empty errorCode, while errorMessage and
        // requestId are left out.
        assertEquals("aemm://auth?errorCode=", right.headers().firstValue("Location").get());

        // Device d1 learns of the web sign-in through the project call, which carries the token
        // only the first time.
        Map<String, Object> info = json(get("/entitlement/projects/localpub?uuid=d1", new String[0]));
        assertEquals(Boolean.TRUE, info.get("isAuthenticated"));
        String token = (String) info.get("authToken");
        assertFalse("handed over once", Boolean.TRUE.equals(json(get("/entitlement/projects/localpub?uuid=d1", new String[0])).get("isAuthenticated")));

        // After sign-out, the same token is neither authenticated nor refreshable.
        assertEquals(204, post("/entitlement/signOut?uuid=d1&authToken=" + token, "{}").statusCode());
        assertEquals(Boolean.FALSE, json(get("/entitlement/projects/localpub?uuid=d1&authToken=" + token, new String[0])).get("isAuthenticated"));
        assertEquals(401, post("/entitlement/token/refresh?uuid=d1", "{\"authToken\":\"" + token + "\"}").statusCode());
    }

    // --------------------------------------------------------------------------------------------

    private String[] projectTicket() throws Exception {
        Map<String, Object> project = json(get("/entitlement/projects/localpub?uuid=d1", new String[0]));
        return ticket((String) project.get("accessTicket"), project);
    }

    /**
     * Returns header name and value pairs: the ticket text Base64-encoded from its UTF-8 bytes,
     * plus the signature and signing key id copied from the response that issued it.
     */
    private static String[] ticket(String ticket, Map<String, Object> signed) {
        return new String[] {"x-dps-access-ticket", Base64.getEncoder().encodeToString(ticket.getBytes(StandardCharsets.UTF_8)),
                "x-dps-signature", (String) signed.get("signature"), "x-dps-signing-key-id", (String) signed.get("signingKeyId")};
    }

    private HttpResponse<byte[]> get(String path, String[] headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + _server.getPort() + path));
        // The builder's headers method takes name and value pairs, so an empty array skips the
        // call.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return _client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private HttpResponse<byte[]> head(String path, String[] headers) throws IOException, InterruptedException {
        // Callers always pass a ticket here, so headers always gets a non-empty array of pairs.
        return _client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + _server.getPort() + path)).headers(headers)
                .method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private HttpResponse<byte[]> post(String path, String json) throws IOException, InterruptedException {
        return _client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + _server.getPort() + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private HttpResponse<byte[]> postForm(String path, String form) throws IOException, InterruptedException {
        return _client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + _server.getPort() + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(HttpResponse<byte[]> response) {
        // Every response read as JSON must first be a 200, so json also serves as a status check.
        assertEquals(200, response.statusCode());
        return (Map<String, Object>) StandInServer.Json.parse(new String(response.body(), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> first(Map<String, Object> json, String list) {
        // Expects the named list to be non-empty and returns its first entry.
        return (Map<String, Object>) ((List<?>) json.get(list)).get(0);
    }

    private static String link(Map<String, Object> json, String name) {
        Object link = ((Map<?, ?>) json.get("_links")).get(name);
        // Returns null when the named link is absent, which is what ends the paging loop.
        return link == null ? null : (String) ((Map<?, ?>) link).get("href");
    }

    private static String quote(String text) {
        // Json.write turns the text into a quoted JSON string literal with its characters escaped.
        return StandInServer.Json.write(text);
    }
}
