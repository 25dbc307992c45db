/*
 * Configures Glide for the app: the default decode format, a disk cache in a DpsDiskCache folder
 * under the app's cache directory, and the loaders for plain GlideUrl and DpsGlideUrl models.
 */
package com.elretor.destinations.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.elretor.destinations.MainApplication;

import java.io.File;
import java.io.InputStream;

public class DpsGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.DEFAULT);

        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                File cacheLocation = MainApplication.getAppContext()
                                                    .getExternalCacheDir();
                // getExternalCacheDir returns null when external storage is unavailable, so the
                // internal cache directory is used instead.
                if (cacheLocation == null) {
                    cacheLocation = MainApplication.getAppContext()
                                                   .getCacheDir();
                }
                cacheLocation = new File(cacheLocation, "DpsDiskCache");
                // The result of mkdirs is not checked; it returns false both on failure and when
                // the folder already exists.
                cacheLocation.mkdirs();
                // 250 * 1024 * 1024 is 262,144,000 bytes, the size limit passed to the cache
                // wrapper.
                return DpsDiskLruCacheWrapper.get(cacheLocation, 250 * 1024 * 1024);
            }
        });
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
        glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader
                .Factory());
    }
}
