/*
 * Connects Glide's loading of GlideUrl models to DpsOkHttpFetcher, so every image request goes
 * through the app's own HTTP code. Each request gets a new fetcher, and width and height play no
 * part in it. The factory keeps no state, so teardown has nothing to release.
 */
package com.elretor.destinations.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * Loads GlideUrls through {@link DpsOkHttpFetcher}, so images use the app's OkHttp client.
 */
public class DpsOkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    public DpsOkHttpUrlLoader() {
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        return new DpsOkHttpFetcher(model);
    }

    /**
     * Registered for GlideUrl in DpsGlideModule.registerComponents().
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        public Factory() {
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory loaderFactory) {
            // Builds a new loader on each call.
            return new DpsOkHttpUrlLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
