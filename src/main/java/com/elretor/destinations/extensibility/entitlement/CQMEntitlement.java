/*
 * Cordova plugin that gives web content access to offers, purchases and subscription state.
 * execute matches the action name, queues getOffers, purchaseOffer and getSubscriptionInfo on the
 * injected BackgroundExecutor, and returns true at once. Each task blocks on its service or
 * operation and then answers through the callback with a JSON result or one of the integer error
 * codes below. restorePurchases fails immediately with NOT_SUPPORTED_ERROR. The injected services
 * and both rate limiters are per-instance state shared by all calls, and initialize must run
 * before execute so the services are set.
 */
package com.elretor.destinations.extensibility.entitlement;

import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementException;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.entitlement.Offer;
import com.elretor.destinations.extensibility.CQMCordovaPlugin;
import com.elretor.destinations.extensibility.RateLimiter;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.PurchaseOperation;
import com.elretor.destinations.operation.RefreshOffersOperation;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.purchasing.PurchasingService;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMEntitlement extends CQMCordovaPlugin {
    /**
     * Integer codes passed to callbackContext.error(int), so the web side receives the bare number
     * as the error value.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int NOT_SUPPORTED_ERROR = 1;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int NETWORK_ERROR = 41;
    private static final int NETWORK_RATE_LIMIT_EXCEEDED = 42;
    private static final int ENTITY_NOT_FOUND_ERROR = 61;
    private static final int STORE_ERROR = 70;
    private static final int STORE_PAYMENT_CANCELLED_ERROR = 71;
    private static final int STORE_PRODUCT_NOT_AVAILABLE_ERROR = 72;
    private static final int PROJECT_CONFIGURATION_ERROR = 81;

    /**
     * Action names matched by execute; restorePurchases is recognised only to report that it is
     * not supported.
     */
    private static final String GET_OFFERS = "getOffers";
    private static final String GET_SUBSCRIPTION_INFO = "getSubscriptionInfo";
    private static final String PURCHASE_OFFER = "purchaseOffer";
    private static final String RESTORE_PURCHASES = "restorePurchases";

    /**
     * Filled by CQMEntitlement$$InjectAdapter during initialize and null until then.
     */
    @Inject EntitlementService _entitlementService;
    @Inject PurchasingService _purchasingService;
    @Inject BackgroundExecutor _executor;
    @Inject DatabaseUtils _databaseUtils;

    /**
     * Each limiter admits 60 calls per 60 seconds. With 60 calls recorded, a new call less than 60
     * seconds after the oldest one is refused. A refused call records no timestamp, so it does not
     * extend the wait.
     */
    private RateLimiter _getOffersLimiter = new RateLimiter(60, 60);
    private RateLimiter _getSubscriptionInfoLimiter = new RateLimiter(60, 60);

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView cordovaWebView) {
        // super.initialize runs first so _dpsWebViewContext is set before the purchase task reads
        // it.
        super.initialize(cordova, cordovaWebView);
        MainApplication.getApplication()
                .getApplicationGraph().inject(this);
    }

    /**
     * Returns true as soon as a supported action is accepted or queued; the real outcome reaches
     * JavaScript later through callbackContext, from an executor thread.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (GET_OFFERS.equals(action)) {
            // Work runs on the executor because the refresh below blocks with waitForCompletion.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing first argument throws JSONException, which the catch below
                        // turns into UNKNOWN_ERROR.
                        String collectionName = args.getString(0);

                        Collection collection =
                                _databaseUtils.getLatestCollectionByName(collectionName);

                        if(collection != null) {
                            // A null list means no offers are cached for the collection yet; only
                            // then are the network refresh and the rate limiter involved.
                            List<Offer> offers = _entitlementService.getExistingOffers(collection);

                            if(offers == null) {
                                // Cached answers never touch the limiter, so only refresh attempts
                                // count toward the 60-per-minute budget.
                                if(_getOffersLimiter.isLimited()) {
                                    callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                                    return;
                                }

                                RefreshOffersOperation op = collection.refreshOffers();

                                // Blocks this executor thread until the refresh completes or
                                // fails; an interrupt surfaces as InterruptedException and
                                // UNKNOWN_ERROR.
                                op.waitForCompletion();

                                if(op.getState() == OperationState.COMPLETED) {
                                    // Offers are read again from the service after a completed
                                    // refresh; a list that is still null is treated as an
                                    // unexplained failure.
                                    offers = _entitlementService.getExistingOffers(collection);

                                    if(offers == null) {
                                        callbackContext.error(UNKNOWN_ERROR);

                                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT,
                                                "Successful refresh but no offers?");
                                        return;
                                    }
                                } else {
                                    // A failed refresh caused by IOException maps to NETWORK_ERROR
                                    // (41); any other cause, including none, maps to UNKNOWN_ERROR
                                    // (0).
                                    if(op.getThrowable() instanceof IOException) {
                                        callbackContext.error(NETWORK_ERROR);
                                    } else {
                                        callbackContext.error(UNKNOWN_ERROR);
                                    }
                                    return;
                                }
                            }

                            // Offers keep the order of the service's list; an empty list yields an
                            // empty array with success.
                            JSONArray offersArray = new JSONArray();
                            for (Offer offer : offers) {
                                offersArray.put(offerToJSON(offer));
                            }
                            callbackContext.success(offersArray);
                        } else {
                            // An unknown collection name is reported without any refresh attempt
                            // or limiter use.
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);

                            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT,
                                    "Collection '%s' not found in database", collectionName);
                        }
                    } catch (JSONException | InterruptedException | OperationException e) {
                        // Argument, interrupt and operation exceptions all collapse to
                        // UNKNOWN_ERROR, here and in the purchase task; only the logged exception
                        // shows which one occurred.
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT,
                                e);
                    }
                }
            });

        } else if (PURCHASE_OFFER.equals(action)) {

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Preconditions are checked in order: purchasing service (else
                        // STORE_ERROR), then web view context (else UNKNOWN_ERROR), then a
                        // non-empty product id (else INVALID_ARGUMENT_ERROR).
                        if(_purchasingService != null) {
                            if(_dpsWebViewContext != null) {
                                String productId = args.getString(0);

                                if(!Strings.isNullOrEmpty(productId)) {
                                    // The purchase needs the hosting activity from the web view
                                    // context; this thread then waits for it to finish.
                                    PurchaseOperation op = _purchasingService.purchase(
                                            _dpsWebViewContext.getDpsActivity(),
                                            productId);

                                    op.waitForCompletion();

                                    if (op.getState() == OperationState.COMPLETED) {
                                        callbackContext.success();
                                    } else {
                                        // Failures map to codes. IOException, or an
                                        // EntitlementException with NETWORK_UNAVAILABLE, gives
                                        // NETWORK_ERROR (41). PAYMENT_CANCELLED gives 71,
                                        // PRODUCT_NOT_AVAILABLE 72, STORE_ERROR 70 and
                                        // PROJECT_CONFIGURATION 81; anything else gives
                                        // UNKNOWN_ERROR (0).
                                        Throwable t = op.getThrowable();

                                        if(t instanceof IOException) {
                                            callbackContext.error(NETWORK_ERROR);
                                        } else if(t instanceof EntitlementException) {
                                            EntitlementException ee = (EntitlementException) t;

                                            if(ee.getErrorCode() == ViewerExceptionCode.PAYMENT_CANCELLED) {
                                                callbackContext.error(STORE_PAYMENT_CANCELLED_ERROR);
                                            } else if(ee.getErrorCode() == ViewerExceptionCode.PRODUCT_NOT_AVAILABLE) {
                                                callbackContext.error(STORE_PRODUCT_NOT_AVAILABLE_ERROR);
                                            } else if(ee.getErrorCode() == ViewerExceptionCode.STORE_ERROR) {
                                                callbackContext.error(STORE_ERROR);
                                            } else if(ee.getErrorCode() == ViewerExceptionCode.PROJECT_CONFIGURATION) {
                                                callbackContext.error(PROJECT_CONFIGURATION_ERROR);
                                            } else if(ee.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                                callbackContext.error(NETWORK_ERROR);
                                            } else {
                                                callbackContext.error(UNKNOWN_ERROR);
                                            }
                                        } else {
                                            callbackContext.error(UNKNOWN_ERROR);
                                        }
                                    }
                                } else {
                                    callbackContext.error(INVALID_ARGUMENT_ERROR);
                                }
                            } else {
                                DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT,
                                        "_dpsWebViewContext is NULL");
                                callbackContext.error(UNKNOWN_ERROR);
                            }
                        } else {
                            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT,
                                    "No purchasing configured");
                            callbackContext.error(STORE_ERROR);
                        }
                    } catch(JSONException | InterruptedException | OperationException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT,
                                e);
                    }
                }
            });

        } else if (GET_SUBSCRIPTION_INFO.equals(action)) {

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Unlike getOffers, every call passes through the limiter here, since
                        // there is no cached answer to return.
                        if(_getSubscriptionInfoLimiter.isLimited()) {
                            callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                        } else {
                            // The service's subscription state string is parsed here into a JSON
                            // object; a null string becomes JSON null, and malformed text ends in
                            // UNKNOWN_ERROR.
                            String subscriptionInfo = _entitlementService.getSubscriptionInfo();

                            JSONObject json = new JSONObject();
                            // subscriptionOffers is always sent as an empty array.
                            json.put("subscriptionOffers", new JSONArray());

                            json.put("subscriptionState", subscriptionInfo != null ?
                                    JSONObjectInstrumentation.init(subscriptionInfo) : JSONObject.NULL);

                            callbackContext.success(json);
                        }
                    } catch (JSONException | EntitlementException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    } catch (IOException e) {
                        callbackContext.error(NETWORK_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    }
                }
            });
        } else if (RESTORE_PURCHASES.equals(action)) {
            // There is no restore purchases ability at this moment.
            callbackContext.error(NOT_SUPPORTED_ERROR);
        } else {
            // Returning false lets Cordova report the call as an invalid action; no callback is
            // sent from here.
            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT,
                    "Unsupported method: %s", action);
            return false;
        }

        return true;
    }


    /**
     * Builds the JSON form of one offer, or returns null for a null offer. Optional text fields
     * become JSON null instead of being left out, so the web side always sees the same keys.
     * subscriptionType is always null, and isFree is copied as is.
     */
    private JSONObject offerToJSON(Offer info) throws JSONException {
        JSONObject json = null;

        if(info != null) {
            json = new JSONObject();
            json.put("productId", info.id);
            json.put("label", info.label != null ? info.label : JSONObject.NULL);
            json.put("description", info.description != null ? info.description : JSONObject.NULL);
            json.put("price", info.price != null ? info.price : JSONObject.NULL);
            json.put("offerType", info.type != null ? info.type : JSONObject.NULL);
            json.put("subscriptionType", JSONObject.NULL);
            json.put("isFree", info.isFree);

        }
        return json;
    }
}
