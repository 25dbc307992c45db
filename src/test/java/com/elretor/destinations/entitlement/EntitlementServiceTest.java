/*
 * Tests the entitlement service and its callers, all taken from the application graph: the
 * authentication model, articles, the purchasing service and the entitlement helper. Each test
 * runs against a FakeEntitlementServer created fresh in setUp. A test first sets the fake's grant
 * sets or metering fields, then drives the app through refresh, sign-in, preview, purchase or
 * sign-out calls. It then checks both the app's state and which paths the fake recorded. Because
 * the graph comes from the application, setUp points its "entitlement" endpoint at the new fake
 * and sets the project id before each test.
 */
package com.elretor.destinations.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.auth.AuthenticationProvider;
import com.elretor.destinations.configuration.TestEndpoints;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.PurchaseOperation;
import com.elretor.destinations.purchasing.PurchasingService;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.DpsActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import dagger.ObjectGraph;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in, entitlements, offers, store purchases and metering, through the app's own graph and
 * callers against a local entitlement server.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementServiceTest {

    /**
     * A new server per test, so its grant sets, counters and path log start empty.
     */
    private FakeEntitlementServer _server;
    private ObjectGraph _graph;
    private EntitlementService _service;

    @Before
    public void setUp() throws Exception {
        _server = new FakeEntitlementServer();
        _graph = MainApplication.getApplication().getApplicationGraph();
        // Redirects the graph's entitlement endpoint to the fake before the service is fetched, so
        // the service's requests reach the fake.
        TestEndpoints.set(_graph, "entitlement", _server.endpoint());
        _service = _graph.get(EntitlementService.class);
        // "testproject" matches the project in the entity ids and hrefs that article builds.
        _service.setProjectId("testproject");
    }

    @After
    public void tearDown() throws Exception {
        // Stops the MockWebServer that the fake started in its constructor.
        _server.server.shutdown();
    }

    @Test
    public void signInWithGoodCredentialsGivesTokenAndEntitlements() throws Exception {
        // A user grant is returned only with the signed-in token, so the refresh below, made
        // before sign-in, must leave issue1 not entitled.
        _server.userGrants.add("issue1");
        _service.refreshEntitlements(Arrays.asList("issue1"));
        assertFalse("not entitled before sign-in", _service.getExistingEntitlement(Arrays.asList("issue1")).isEntitlement());

        AuthenticationModel model = _graph.get(AuthenticationModel.class);
        // "reader"/"secret" are the only credentials the fake accepts; it answers with TOKEN.
        Operation<?> op = model.signIn("reader", "secret");
        op.waitForCompletion();

        assertEquals(OperationState.COMPLETED, op.getState());
        assertTrue(model.isSignedIn());
        assertEquals(FakeEntitlementServer.TOKEN, _service.getAssociatedToken());
        Entitlement entitlement = _service.getExistingEntitlement(Arrays.asList("issue1"));
        assertTrue(entitlement.isEntitlement());
        // The fake issues each product's access ticket as "ticket-" plus the product id.
        assertEquals("ticket-issue1", entitlement.getAccessTicket());
    }

    @Test
    public void badCredentialsFailWithTheNotTemporaryMessage() throws Exception {
        AuthenticationModel model = _graph.get(AuthenticationModel.class);
        // The wrong password gets a 401 from the fake, which the app must report as
        // INVALID_CREDENTIALS, not temporary, with no token kept.
        Operation<?> op = model.signIn("reader", "wrong");
        op.waitForCompletion();

        assertEquals(OperationState.FAILED, op.getState());
        EntitlementException failure = (EntitlementException) op.getThrowable();
        assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, failure.getErrorCode());
        assertFalse(failure.temporary);
        assertEquals(MainApplication.getResourceString(R.string.authenticationFailedNotTemporary), failure.getUserFacingErrorMessage());
        assertFalse(model.isSignedIn());
        assertNull(_service.getAssociatedToken());
    }

    @Test
    public void entitledArticleIsOpenedAndUnentitledOneRefused() throws Exception {
        // Device grants are given without a token, so no sign-in is needed here.
        _server.deviceGrants.add("issue1");
        Article entitled = article("a1", "protected", "issue1");
        Article unentitled = article("a2", "protected", "issue2");
        entitled.refreshEntitlements().waitForCompletion();
        unentitled.refreshEntitlements().waitForCompletion();

        assertTrue(entitled.isEntitled());
        assertFalse(unentitled.isEntitled());
        assertFalse(unentitled.canPreview());
        // Entity requests carry the article's own ticket only when it is entitled.
        EntitlementHelper helper = _graph.get(EntitlementHelper.class);
        // An entitled article's requests carry its own ticket, "ticket-issue1"; the unentitled one
        // falls back to the project's ticket from the /projects answer.
        assertEquals("ticket-issue1", ticketSentFor(helper, entitled.getProductIds()));
        assertEquals("project-ticket", ticketSentFor(helper, unentitled.getProductIds()));
    }

    @Test
    public void offersComeBackUnpaidFromTheStoreStandIn() throws Exception {
        Article article = article("a2", "protected", "issue2");
        // Before any refresh, the service returns null rather than an empty list.
        assertNull(_service.getExistingOffers(article));

        article.refreshOffers().waitForCompletion();

        List<Offer> offers = _service.getExistingOffers(article);
        // The fake answers with one offer per requested product id, and this article has one:
        // issue2 at "$1.99", not free.
        assertEquals(1, offers.size());
        assertEquals("issue2", offers.get(0).id);
        assertEquals("$1.99", offers.get(0).price);
        assertFalse(offers.get(0).isFree);
        assertTrue("the store owns nothing", _graph.get(PurchasingService.class).getReceipts().isEmpty());
        assertFalse(article.isEntitled());
    }

    @Test
    public void purchaseThroughTheStoreStandInEndsNotPurchasedAndGrantsNothing() throws Exception {
        Article article = article("a2", "protected", "issue2");
        PurchasingService store = _graph.get(PurchasingService.class);
        // An empty subclass, only so that purchase has an activity to take.
        DpsActivity activity = new DpsActivity() {
        };

        PurchaseOperation op = store.purchase(activity, "issue2");
        op.waitForCompletion();

        // The store reports STORE_ERROR, and no /receipts call is made, so deviceGrants stays
        // unchanged and the refresh below still grants nothing.
        assertEquals(OperationState.FAILED, op.getState());
        assertEquals(ViewerExceptionCode.STORE_ERROR, ((EntitlementException) op.getThrowable()).getErrorCode());
        assertEquals("no receipt reached the server", 0, _server.count("/receipts"));
        article.refreshEntitlements().waitForCompletion();
        assertFalse(article.isEntitled());
    }

    @Test
    public void meteringCountsPreviews() throws Exception {
        // Metering is on with one preview left; refreshProjectInfo reads the "articlePreview"
        // block from the fake's /projects answer.
        _server.meteringEnabled = true;
        _server.remainingPreviews = 1;
        _service.refreshProjectInfo();
        Article first = article("m1", "metered", "issue1");
        Article second = article("m2", "metered", "issue2");
        final List<Boolean> depleted = new ArrayList<>();
        Signal.Handler<Boolean> handler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean data) {
                depleted.add(data);
            }
        };
        _service.getPreviewsDepletedSignal().add(handler);
        assertTrue(_service.isMeteringEnabled());
        assertTrue(second.canPreview());

        // Viewing the same article twice must post /articlePreview once. The fake then drops
        // remainingPreviews from 1 to 0 and records first's entity id as consumed, and the
        // depleted signal fires once with true.
        _service.registerArticleViewed(first);
        _service.registerArticleViewed(first);

        assertEquals("a preview is counted once", 1, _server.count("/articlePreview"));
        assertEquals(Collections.singletonList(true), depleted);
        // first stays readable because its entity id is in the consumed list; second is refused
        // because none remain.
        assertTrue("a counted article stays readable", first.canPreview());
        assertFalse("no previews are left for others", second.canPreview());
        _service.getPreviewsDepletedSignal().remove(handler);
    }

    @Test
    public void onlyCurrentEntitlementsTheServerStillGrantsCount() throws Exception {
        _server.deviceGrants.addAll(Arrays.asList("issue1", "issue3"));
        // An expired product is stamped two days back with a one-day duration, so its access ended
        // a day before now.
        _server.expired.add("issue3");
        _service.refreshEntitlements(Arrays.asList("issue1", "issue3"));

        assertTrue(_service.getExistingEntitlement(Arrays.asList("issue1")).isEntitlement());
        // The one-argument lookup gives null for the expired issue3, while the form with true
        // still returns it as an entitlement.
        assertNull("an expired entitlement is no answer", _service.getExistingEntitlement(Arrays.asList("issue3")));
        assertTrue(_service.getExistingEntitlement(Arrays.asList("issue3"), true).isEntitlement());

        // Revoking issue1 on the fake and refreshing must clear it both in memory and in the
        // Entitlement DAO.
        _server.deviceGrants.remove("issue1");
        _service.refreshEntitlements(Arrays.asList("issue1"));

        assertFalse("a revoked entitlement is dropped", _service.getExistingEntitlement(Arrays.asList("issue1"), true).isEntitlement());
        assertNull("and removed from the database", Entitlement.getDao().queryForId("issue1"));
    }

    @Test
    public void signInEndsOnSignOutOrWhenTheServerRejectsTheToken() throws Exception {
        final List<String> changes = new ArrayList<>();
        // Keeps only the "isAuthenticated" changes as "name=value" strings, so the final list
        // shows each sign-in and sign-out transition in order.
        Signal.Handler<PropertyChange<AuthenticationProvider>> handler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
            @Override
            public void onDispatch(PropertyChange<AuthenticationProvider> data) {
                if (data.getPropertyName().equals("isAuthenticated")) {
                    changes.add(data.getPropertyName() + "=" + data.getNewValue());
                }
            }
        };
        _service.getChangedSignal().add(handler);
        _server.userGrants.add("issue1");
        _service.refreshEntitlements(Arrays.asList("issue1"));
        // Signs in through the service directly rather than through the authentication model.
        assertTrue(_service.authenticate("reader", "secret", null));
        assertTrue(_service.getExistingEntitlement(Arrays.asList("issue1")).isEntitlement());

        _service.logout();

        assertFalse(_service.isAuthenticated());
        // Signing out drops the user's entitlement even from the lookup with true, and calls
        // /signOut exactly once.
        assertNull("the user's entitlements go with the sign-in", _service.getExistingEntitlement(Arrays.asList("issue1"), true));
        assertEquals(1, _server.count("/signOut"));
        try {
            // The fake knows only TOKEN, so "forged" must be refused with UNAUTHORIZED. The
            // AssertionError is not caught by the EntitlementException handler, so it fails the
            // test if the call returns.
            _service.authenticateWithToken("forged");
            throw new AssertionError("a rejected token signed in");
        } catch (EntitlementException e) {
            assertEquals(ViewerExceptionCode.UNAUTHORIZED, e.getErrorCode());
        }
        assertFalse(_service.isAuthenticated());
        // Exactly two changes: the refused token must not produce a third.
        assertEquals(Arrays.asList("isAuthenticated=true", "isAuthenticated=false"), changes);
        _service.getChangedSignal().remove(handler);
    }

    /**
     * Builds a descriptor whose entityId, "urn:testproject:article:<name>", is what the fake
     * records as a consumed preview, and lets the graph's EntityFactory create or reuse the
     * article.
     */
    private Article article(String name, String accessState, String productId) {
        ArticleDescriptor desc = new ArticleDescriptor();
        desc.name = name;
        desc.entityId = "urn:testproject:article:" + name;
        desc.selfHref = "/publication/testproject/article/" + name;
        desc.accessState = accessState;
        desc.productIds = Arrays.asList(productId);
        return _graph.get(EntityFactory.class).getOrCreateArticle(desc);
    }

    private static String ticketSentFor(EntitlementHelper helper, List<String> productIds) throws Exception {
        Request.Builder builder = new Request.Builder().url("http://127.0.0.1/entity");
        helper.addGetEntityHeaders(builder, productIds);
        // The ticket header is Base64; it is decoded as UTF-8 so tests compare plain ticket text.
        String header = builder.build().header(EntitlementService.TICKET_HEADER);
        return new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8);
    }
}
