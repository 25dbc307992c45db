/*
 * Content descriptor that adds only a tap action string, null by default.
 */
package com.elretor.destinations.model.vo;

public class BannerDescriptor extends ContentDescriptor {

    public String tapAction = null;

}
