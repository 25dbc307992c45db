package com.elretor.destinations.persistence;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric gives every test a new application (and so a new graph and database) but keeps the
 * classes loaded, so the statics the app fills once per process would still point at the previous
 * test's database helper. {@link #reset()} clears them; call it before the app starts (TestMainApplication does).
 */
public final class FreshDatabase {

    private static final String[] DAO_HOLDERS = {
            "com.elretor.destinations.entitlement.Entitlement",
            "com.elretor.destinations.model.Article",
            "com.elretor.destinations.model.Banner",
            "com.elretor.destinations.model.CardTemplate",
            "com.elretor.destinations.model.Collection",
            "com.elretor.destinations.model.DynamicBanner",
            "com.elretor.destinations.model.FilteredCollectionData",
            "com.elretor.destinations.model.Layout",
            "com.elretor.destinations.model.PagedChunk",
            "com.elretor.destinations.model.Publication",
            "com.elretor.destinations.model.SharedResource",
            "com.elretor.destinations.model.joins.ArticleSharedResource",
            "com.elretor.destinations.model.joins.CollectionElement",
            "com.elretor.destinations.model.joins.DynamicBannerSharedResource",
            "com.elretor.destinations.model.joins.LayoutCardTemplate",
            "com.elretor.destinations.model.joins.UnversionedReference",
            "com.elretor.destinations.model.preflight.MasterAccount",
    };

    private FreshDatabase() {
    }

    public static void reset() throws Exception {
        Field instanceCount = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
        instanceCount.setAccessible(true);
        ((AtomicInteger) instanceCount.get(null)).set(0);

        for (String className : DAO_HOLDERS) {
            Field dao = Class.forName(className).getDeclaredField("_dao");
            dao.setAccessible(true);
            dao.set(null, null);
        }

        Field publication = Class.forName("com.elretor.destinations.MainApplication").getDeclaredField("_publication");
        publication.setAccessible(true);
        publication.set(null, null);

        Field cardTemplateCount = Class.forName("com.elretor.destinations.model.CardTemplate").getDeclaredField("_count");
        cardTemplateCount.setAccessible(true);
        cardTemplateCount.set(null, -1);
    }
}
