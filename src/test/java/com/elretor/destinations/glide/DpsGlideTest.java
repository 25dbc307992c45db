/*
 * Tests two parts of the app's Glide setup against real I/O. The OkHttp URL loader fetches from a
 * MockWebServer. The disk cache wrapper must name each entry file after the key that the thumbnail
 * fetcher's safe key generator produces. The first test takes the server's queued responses in
 * order, one fetcher per response. The second writes one cache entry and compares its on-disk name
 * with the generated key.
 */
package com.elretor.destinations.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;
import com.elretor.destinations.MainApplication;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Glide parts that DpsGlideModule registers, and the file names pinning relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class DpsGlideTest {

    @Test
    public void urlLoaderDownloadsThroughTheAppClientAndFailsOnErrorStatus() throws Exception {
        MockWebServer server = new MockWebServer();
        // The server answers requests in the order responses are queued, so the first fetcher gets
        // the body and the second gets the 404.
        server.enqueue(new MockResponse().setBody("image-bytes"));
        server.enqueue(new MockResponse().setResponseCode(404));
        try {
            GlideUrl url = new GlideUrl(server.url("/thumb.png").toString());
            DataFetcher<InputStream> fetcher = new DpsOkHttpUrlLoader.Factory()
                    .build(MainApplication.getAppContext(), null).getResourceFetcher(url, 100, 100);
            // The fetcher's id is the URL's cache key, so Glide caches the download under the same
            // key the GlideUrl reports.
            assertEquals(url.getCacheKey(), fetcher.getId());
            assertEquals("image-bytes", new String(ByteStreams.toByteArray(fetcher.loadData(Priority.NORMAL)), "UTF-8"));
            fetcher.cleanup();

            // This loader is made directly instead of through the Factory, and its fetcher
            // receives the second queued response.
            DataFetcher<InputStream> missing = new DpsOkHttpUrlLoader().getResourceFetcher(url, 100, 100);
            try {
                // On a non-success status loadData must throw IOException; returning normally
                // reaches fail.
                missing.loadData(Priority.NORMAL);
                fail("a 404 must not reach the decoder");
            } catch (IOException expected) {
            }
            missing.cleanup();
        } finally {
            // Shut down in finally so the server is stopped even when an assertion fails.
            server.shutdown();
        }
    }

    @Test
    public void pinnedFileNamesAreTheNamesOfGlideCacheEntries() throws Exception {
        File directory = Files.createTempDir();
        // The two-argument get creates the cache with a 1 MiB limit, and the no-argument get must
        // return that same instance, so the wrapper keeps it as shared state.
        DiskCache cache = DpsDiskLruCacheWrapper.get(directory, 1024 * 1024);
        assertSame(cache, DpsDiskLruCacheWrapper.get());

        DpsOriginalKey key = new DpsOriginalKey(new GlideUrl("http://host/a.png").getCacheKey(), EmptySignature.obtain());
        // Returning true after the three bytes are written commits the entry; returning false on
        // IOException leaves nothing stored.
        cache.put(key, new DiskCache.Writer() {
            @Override
            public boolean write(File file) {
                try {
                    Files.write(new byte[]{1, 2, 3}, file);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        });

        // The safe key generator the app injects into its thumbnail fetcher.
        DpsSafeKeyGenerator generator = new DpsContentElementFetcher(null)._safeKeyGenerator;
        // DiskLruCache stores value index 0 of an entry in a file named key plus ".0", so the
        // entry's file name is the safe key with that suffix.
        assertEquals(generator.getSafeKey(key) + ".0", DpsDiskLruCacheWrapper.get().get(key).getName());
    }
}
