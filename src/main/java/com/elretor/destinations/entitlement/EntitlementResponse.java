package com.elretor.destinations.entitlement;

/**
 * Base class of the objects parsed from the JSON of the entitlement service.
 */
public class EntitlementResponse {
}
