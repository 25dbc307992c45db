/*
 * Describes one link by href and name, with optional downsample links and an untyped map of extra
 * values.
 */
package com.elretor.destinations.model.vo;

import java.util.Map;

public class LinkDescriptor {

    public String href = null;
    public String name = null;
    public DownSamplesLinkDescriptor downSamplesDescriptor = null;
    public Map<String, Object> otherData = null;

}
