/*
 * Holds one map from integer keys to strings, null until a caller assigns it.
 */
package com.elretor.destinations.model.vo;

import java.util.Map;

public class DownSamplesLinkDescriptor {

    public Map<Integer, String> downSamples = null;

}
