/*
 * Maps a model entity to the versioned media-type string used for that entity's kind. getMimeType
 * checks the entity against the model types in a fixed order, and the first match wins.
 * Collections are split further by their search flag. An unrecognised or null entity is logged
 * under MODEL and yields null, so callers must handle a null result.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Banner;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.Layout;
import com.elretor.destinations.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VersionedEntityMimeTypes
{
    /**
     * These are public, static and non-final, so any assignment elsewhere changes the value every
     * caller sees.
     */
    public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    public static String VIEW = "application/vnd.adobe.view+json; version=2";
    public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
    public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
    public static String ARTICLE = "application/vnd.adobe.article+json; version=2";
    public static String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
    public static String BANNER = "application/vnd.adobe.banner+json; version=1";
    public static String DYNAMIC_BANNER = "application/vnd.adobe.dynamicbanner+json; version=1";
    public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";

    public static String SEARCH = "application/vnd.adobe.search+json; version=2";
    public static String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";

    @Inject
    public VersionedEntityMimeTypes()
    {

    }

    /**
     * For example, a Collection whose isSearch() is true returns SEARCH; otherwise it returns
     * VIEW.
     */
    public String getMimeType(final Entity entity)
    {
        String mimeType = null;

        // Order matters: an object that is an instance of more than one listed type gets the
        // earliest match.
        if(entity instanceof Publication)
        {
            mimeType = PUBLICATION;
        }
        else if(entity instanceof Collection)
        {
            // The cast is safe, because it is guarded by the instanceof check above.
            if(((Collection)entity).isSearch())
            {
                mimeType = SEARCH;
            }
            else
            {
                mimeType = VIEW;
            }
        }
        else if(entity instanceof Layout)
        {
            mimeType = LAYOUT;
        }
        else if(entity instanceof Article)
        {
            mimeType = ARTICLE;
        }
        else if (entity instanceof Banner)
        {
            mimeType = BANNER;
        }
        else if (entity instanceof DynamicBanner)
        {
            mimeType = DYNAMIC_BANNER;
        }
        else if (entity instanceof CardTemplate)
        {
            mimeType = CARD_TEMPLATE;
        }
        else
        {
            // A null entity fails every instanceof test and reaches this branch. The ternary
            // avoids calling getClass on null, so the log shows null as the name.
            DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found: %s", entity == null ? null : entity.getClass().getSimpleName());
        }

        // null is returned when no branch matched.
        return mimeType;
    }
}
