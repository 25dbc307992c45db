/*
 * Dynamic content descriptor that adds no fields of its own.
 */
package com.elretor.destinations.model.vo;

public class DynamicBannerDescriptor extends DynamicContentDescriptor {

}
