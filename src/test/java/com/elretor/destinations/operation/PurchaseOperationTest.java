/*
 * Checks that PurchaseOperation turns a paid store response into an entitlement only when the
 * entitlement server accepts the receipt. setUp points the graph's entitlement endpoint at a
 * FakeEntitlementServer and sets the project id. Each purchase() builds a PaidStore, creates the
 * operation through the graph's factory, runs it to completion and returns it. The test then reads
 * the outcome back through EntitlementService. The same product is bought twice, first with
 * receipts refused and then accepted.
 */
package com.elretor.destinations.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.configuration.TestEndpoints;
import com.elretor.destinations.entitlement.EntitlementException;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.entitlement.FakeEntitlementServer;
import com.elretor.destinations.purchasing.PurchasingService;
import com.elretor.destinations.purchasing.Receipt;
import com.elretor.destinations.utils.DpsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dagger.ObjectGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A purchase the store reports as paid is only an entitlement once the entitlement server has
 * accepted its receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOperationTest {

    /**
     * A store that reports every purchase as paid; it exists only among the tests.
     */
    private static class PaidStore extends PurchasingService {
        /**
         * Answers at once with OK and a receipt whose productId and purchase data name the
         * requested product; the other fields are fixed strings.
         */
        @Override
        public PurchaseResponse doPurchase(DpsActivity activity, String productId) {
            Receipt receipt = new Receipt();
            receipt.productId = productId;
            receipt.orderId = "order-1";
            receipt.purchaseToken = "purchase-token";
            receipt.purchaseData = "{\"productId\":\"" + productId + "\"}";
            receipt.signature = "store-signature";
            return new PurchaseResponse(Response.OK, receipt);
        }

        @Override
        public List<Receipt> getReceipts() {
            return new ArrayList<Receipt>();
        }

        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void cancelPurchases() {
        }
    }

    private FakeEntitlementServer _server;
    private ObjectGraph _graph;
    private EntitlementService _service;

    @Before
    public void setUp() throws Exception {
        _server = new FakeEntitlementServer();
        _graph = MainApplication.getApplication().getApplicationGraph();
        // Points the entitlement endpoint at FakeEntitlementServer before the service is fetched
        // from the graph.
        TestEndpoints.set(_graph, "entitlement", _server.endpoint());
        _service = _graph.get(EntitlementService.class);
        _service.setProjectId("testproject");
    }

    @After
    public void tearDown() throws Exception {
        _server.server.shutdown();
    }

    @Test
    public void paidPurchaseIsEntitledOnlyWhenTheServerAcceptsTheReceipt() throws Exception {
        // With receipts refused the store still says OK, yet the operation fails with
        // INVALID_PURCHASE and no entitlement for issue2 is stored.
        _server.acceptReceipts = false;
        PurchaseOperation refused = purchase("issue2");
        assertEquals(OperationState.FAILED, refused.getState());
        assertEquals(ViewerExceptionCode.INVALID_PURCHASE, ((EntitlementException) refused.getThrowable()).getErrorCode());
        assertNull(_service.getExistingEntitlement(Arrays.asList("issue2")));

        // The same product succeeds once receipts are accepted, so the earlier refusal left
        // nothing that blocks a retry.
        _server.acceptReceipts = true;
        PurchaseOperation accepted = purchase("issue2");
        assertEquals(OperationState.COMPLETED, accepted.getState());
        assertTrue(_service.getExistingEntitlement(Arrays.asList("issue2")).isEntitlement());
    }

    private PurchaseOperation purchase(String productId) throws Exception {
        PaidStore store = new PaidStore();
        PurchaseOperation op = _graph.get(OperationFactory.class).createPurchaseOperation(store, productId, new DpsActivity() {
        });
        // Assigned directly as well, so this field holds the test's store whatever the factory put
        // there.
        op._purchasingService = store;
        op.start();
        // Blocks until the operation ends, so callers read its final state.
        op.waitForCompletion();
        return op;
    }
}
