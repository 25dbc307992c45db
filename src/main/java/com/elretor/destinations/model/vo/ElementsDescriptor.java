/*
 * Pairs a list of content descriptors with a total item count.
 */
package com.elretor.destinations.model.vo;

import java.util.List;

public class ElementsDescriptor extends EntityDescriptor {

    public Integer totalNumberOfItems = null;
    public List<ContentDescriptor> elements = null;

}
