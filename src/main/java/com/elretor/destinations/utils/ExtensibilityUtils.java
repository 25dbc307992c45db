/*
 * Decides whether extensibility is on for a content element; a global preference, when set,
 * overrides the element's own trusted flag.
 */
package com.elretor.destinations.utils;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicContent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExtensibilityUtils {

    @Inject
    PreferencesService _preferencesService;

    @Inject
    public ExtensibilityUtils() { }

    public boolean isExtensibilityEnabled( ContentElement contentElement)
    {
        Boolean enableExtensibility = _preferencesService.getBoolean("EnableExtensibility");
        // Null means the preference is unset; then only trusted DynamicContent is enabled.
        // contentElement must be non-null, since the log call reads its id.
        if (enableExtensibility == null)
        {
            enableExtensibility = (contentElement instanceof DynamicContent) ? ((DynamicContent) contentElement).isTrusted() : false;
        }

        DpsLog.v(DpsLogCategory.PLUGIN, "%s isExtensibilityEnabled=%b", contentElement.getEntityId(), enableExtensibility);
        return enableExtensibility;
    }
}
