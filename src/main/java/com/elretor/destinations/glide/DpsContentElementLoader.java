package com.elretor.destinations.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * Turns a DpsGlideUrl into a DpsContentElementFetcher, which reads from pinned storage first and
 * downloads otherwise. Width and height are not used, so every size request for one URL resolves
 * to the same file or download.
 */
public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {
    public DpsContentElementLoader() {
    }

    /**
     * Returns a fetcher for the given model and size.
     *
     * @param model  The model to load data for.
     * @param width  The ideal data width (in pixels, greater than 0) or
     *               {@link Target#SIZE_ORIGINAL} if the
     *               original data size is desired but not known. If the given image
     *               dimension is really large, it's recommended to return DataFetcher
     *               that can produce sampled image.
     * @param height An ideal data height (in pixels, greater than 0) or
     *               {@link Target#SIZE_ORIGINAL} if the
     *               original data height is desired but not known. If the given image
     *               dimension is really large, it's recommended to return DataFetcher
     *               that can produce sampled image.
     */
    @Override
    public DataFetcher<InputStream> getResourceFetcher(DpsGlideUrl model, int width, int height) {
        // A new fetcher per request, because each fetcher holds that load's stream and downloader
        // in fields.
        return new DpsContentElementFetcher(model);
    }

    /**
     * Registered for DpsGlideUrl in DpsGlideModule.registerComponents().
     */
    public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream> {
        /**
         * Builds new instances of {@link ModelLoader ModelLoader} to convert a specific model type
         * to a specific data type using the provided {@link GenericLoaderFactory loaderFactory}.
         *
         * @param context       The factory context.
         * @param loaderFactory The factory for this factory to get other model loaders from
         *                      so that multiple model loaders can be built and combined.
         *                      See {@link GenericLoaderFactory#findModelLoader(Class, Class)}
         */
        @Override
        public ModelLoader<DpsGlideUrl, InputStream> build(Context context,
                                                           GenericLoaderFactory loaderFactory) {
            // The loader holds no state, so a fresh instance per build is enough, and teardown()
            // has nothing to release.
            return new DpsContentElementLoader();
        }

        /**
         * Called when the {@link com.bumptech.glide.load.model.ModelLoader ModelLoaders} produced by this factory are
         * no longer in use. Implementations should clean up any remaining resources. Implementations
         * have to decide whether or not its suitable to be called multiple times to reset state and
         * re-use this ModelLoader or whether {@link #build(android.content.Context,
         * com.bumptech.glide.load.model.GenericLoaderFactory)} should be called after {@link #teardown()} to get a new
         * {@link ModelLoader}.
         * <p/>
         * <p>
         * Note - If the factory is torn down and then reused, the factory or some piece
         * of data inside the factory cannot be "null"ed out or the factory must know how to recreate
         * the data. In practice this means calling teardown should not reset any state before us
         * verified that we no longer hold a reference to the factory and that it will be
         * garbage collected. For example it would be a bad idea to reset the internal data of this
         * Factory because the internal data is used in the {@link com.bumptech.glide.load.model.ModelLoader}, unless
         * you also rebuild the internal data object when you rebuild the factory.
         * </p>
         */
        @Override
        public void teardown() {

        }
    }
}
