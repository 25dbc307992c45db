/*
 * Fetches image bytes for Glide as an InputStream, taking one of two request paths in loadData. A
 * DpsGlideUrl that carries a content element is requested through the entitlement helper with
 * Glide's headers; any other URL is sent as a plain OkHttp call built from the app's request
 * builder, with the same headers copied on. A failed response is closed and turned into an
 * IOException. A successful body is handed to Glide, which later calls cleanup to close the stream
 * and then the body.
 */
package com.elretor.destinations.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an image for Glide through the app's OkHttp client. Images of a content element are
 * requested with that element's edge auth token.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {
    private final GlideUrl _url;
    /**
     * Volatile so that cancel() sees the call that loadData() set; it stays null on the
     * entitlement path, so cancel() has nothing to stop there.
     */
    private volatile Call _call = null;
    private ResponseBody _responseBody = null;
    private InputStream _stream = null;

    @Inject
    EntitlementHelper _entitlementHelper;

    @Inject
    HttpUtils _httpUtils;

    public DpsOkHttpFetcher(GlideUrl url) {
        _url = url;

        // Fills _entitlementHelper and _httpUtils, which are null until this runs.
        MainApplication.getApplication()
                       .getApplicationGraph()
                       .inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Response response;
        // A plain GlideUrl, or a DpsGlideUrl without an element, yields null and takes the plain
        // path.
        ContentElement contentElement = _url instanceof DpsGlideUrl ? ((DpsGlideUrl) _url).getContentElement() : null;
        if (contentElement != null) {
            response = _entitlementHelper.performGlideHttpRequest(_url.toStringUrl(), contentElement, _url.getHeaders()).response;
        } else {
            Request.Builder requestBuilder = _httpUtils.createRequestBuilder().url(_url.toStringUrl());
            for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
            _call = _httpUtils.getHttpClient().newCall(requestBuilder.build());
            response = _call.execute();
        }

        // Kept before the status check so that cleanup() can close the body of a failed response
        // too.
        _responseBody = response.body();
        if (!response.isSuccessful()) {
            cleanup();
            throw new IOException("Request failed with code: " + response.code() + " for " + _url.toStringUrl());
        }
        // Glide's wrapper compares the bytes read with the declared content length.
        _stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), _responseBody.contentLength());
        return _stream;
    }

    @Override
    public void cleanup() {
        // Closing the body releases the connection; the stream wraps the body's stream.
        if (_stream != null) {
            try {
                _stream.close();
            } catch (IOException e) {
                // Just swallow it.
            }
            _stream = null;
        }
        if (_responseBody != null) {
            _responseBody.close();
            _responseBody = null;
        }
    }

    @Override
    public String getId() {
        // Glide's cache key for the URL, so equal URLs share cache entries.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        // Reads the volatile field once, so the null check and cancel() use the same call.
        Call call = _call;
        if (call != null) {
            call.cancel();
        }
    }
}
