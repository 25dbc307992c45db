/*
 * Entity descriptor that adds a last-modified value kept as a string.
 */
package com.elretor.destinations.model.vo;

public class SharedResourceDescriptor extends EntityDescriptor {

    public String lastModified = null;
}
