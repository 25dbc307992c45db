/*
 * Entitlement response that adds a subscription state string, null until set.
 */
package com.elretor.destinations.entitlement;

public class SubscriptionsResponse extends EntitlementResponse {
    public String subscriptionState = null;
}
