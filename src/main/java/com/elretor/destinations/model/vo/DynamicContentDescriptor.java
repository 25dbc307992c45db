package com.elretor.destinations.model.vo;

import java.io.File;

/**
 * Both fields start null, so content that has not been set up has no root directory.
 */
public abstract class DynamicContentDescriptor extends ContentDescriptor {

    /**
     * Root directory of this content.
     */
    public File root = null;

    /**
     * Whether this content is trusted.
     */
    public Boolean isTrustedContent = null;

}
