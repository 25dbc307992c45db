/*
 * Supplies the image bytes for a DpsGlideUrl to Glide, reading a copy stored in a pinned
 * collection's folder when one exists and otherwise downloading it. loadData turns the URL's cache
 * key into a file name with the injected safe-key generator and looks for that file under the
 * pinned collection's root. If the file is missing, it retries with the original URL's key and
 * then falls back to DpsOkHttpFetcher. cleanup closes whichever source loadData opened.
 */
package com.elretor.destinations.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.FilteredCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

public class DpsContentElementFetcher implements DataFetcher<InputStream> {
    private final DpsGlideUrl _url;
    /**
     * Opened resources are kept in fields so that cleanup can release the file stream or the
     * network fetcher, whichever loadData used.
     */
    private DpsOkHttpFetcher _okHttpFetcher = null;
    private FileInputStream _fileInputStream = null;

    @Inject
    DpsSafeKeyGenerator _safeKeyGenerator;

    public DpsContentElementFetcher(DpsGlideUrl url) {
        _url = url;

        // Injection happens in the constructor, so the safe-key generator is set before loadData
        // is called.
        MainApplication.getApplication()
                       .getApplicationGraph()
                       .inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        DpsOriginalKey cacheKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature
                .obtain());
        String safeKey = _safeKeyGenerator.getSafeKey(cacheKey);
        ContentElement contentElement = _url.getContentElement();
        FilteredCollection parentCollection = _url.getParentCollection();
        FilteredCollection pinCollection = null;
        // The parent collection takes precedence over the element itself; an element that is a
        // collection is used only when no parent was given.
        if (parentCollection != null) {
            pinCollection = parentCollection;
        } else if (contentElement instanceof FilteredCollection) {
            pinCollection = (FilteredCollection) contentElement;
        }

        if (pinCollection != null) {
            File result = loadFromPinnedStorage(pinCollection, safeKey);
            if (result == null) {
                // When no pinned file exists under the down-sampled key, the file name derived
                // from the original URL's key is tried next; a null original key skips this step.
                if (_url.getOriginalCacheKey() != null) {
                    cacheKey = new DpsOriginalKey(_url.getOriginalCacheKey(),
                            EmptySignature.obtain());
                    safeKey = _safeKeyGenerator.getSafeKey(cacheKey);
                    result = loadFromPinnedStorage(pinCollection, safeKey);
                }
            }
            if (result != null) {
                DpsLog.v(DpsLogCategory.PINNING,
                        "Thumbnail successfully loaded from pinned content");
                _fileInputStream = new FileInputStream(result);
                return _fileInputStream;
            }
        } else {
            DpsLog.w(DpsLogCategory.PINNING, "No context information for pinned thumbnail load " +
                                             "of %s", contentElement.getId());
        }
        // Not available from pinned storage, so download it
        _okHttpFetcher = new DpsOkHttpFetcher(_url);
        return _okHttpFetcher.loadData(priority);
    }

    private File loadFromPinnedStorage(FilteredCollection pinCollection, String fileName) {
        File result = new File(pinCollection.getRoot(), fileName);
        if (!result.exists()) {
            result = null;
        }
        return result;
    }

    @Override
    public void cleanup() {
        if (_fileInputStream != null) {
            try {
                _fileInputStream.close();
            } catch (IOException e) {
                // Just swallow it.
            }
            _fileInputStream = null;
        }
        if (_okHttpFetcher != null) {
            _okHttpFetcher.cleanup();
            _okHttpFetcher = null;
        }
    }

    @Override
    public String getId() {
        // Returns the same cache key that loadData uses for its first pinned-file lookup.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
    }
}
