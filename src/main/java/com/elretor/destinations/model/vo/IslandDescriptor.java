/*
 * Holds a top and left integer position and a card type string.
 */
package com.elretor.destinations.model.vo;

public class IslandDescriptor {

    public Integer top = null;
    public Integer left = null;
    public String cardType = null;

}
