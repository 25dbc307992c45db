package com.elretor.destinations.utils;

import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads articles.json from the given path and parses it into ArticleDescriptor types.
 */
public class DownloadAndParseArticlesJsonOperation {
    @Inject
    HttpUtils _httpUtils;
    @Inject
    ArticlesJsonParser _articlesJsonParser;
    @Inject
    BackgroundExecutor _executor;

    /**
     * The worker thread writes this field and the caller reads it. The latch's countDown happens
     * before await returns, so the caller sees the write.
     */
    private ArrayList<ArticleDescriptor> _articleDescriptors;

    public ArrayList<ArticleDescriptor> execute(final String server) {

        // The latch is released in the worker's finally block, so the caller wakes up whether the
        // worker succeeds, fails or throws.
        final CountDownLatch _latch = new CountDownLatch(1);
        final AtomicBoolean _abandoned = new AtomicBoolean(false);

        _executor.execute(new Runnable() {

            @Override
            public void run() {

                final String articlesJsonUrl = "http://" + server + "/articles.json";

                try {
                    Request request = _httpUtils.createRequestBuilder()
                            .url(articlesJsonUrl)
                            .build();
                    Call call = _httpUtils.getHttpClient().newCall(request);
                    // This is a synchronous call on the worker thread; a network failure throws
                    // IOException.
                    Response response = call.execute();

                    // The body is closed in the finally block whether or not parsing ran, which
                    // releases the connection.
                    ResponseBody clientResponseBody = response.body();
                    try {
                        // Request article descriptor list
                        if (response.isSuccessful()) {
                            ArrayList<ArticleDescriptor> parsed = _articlesJsonParser.parse(
                                    clientResponseBody.byteStream());
                            // The result is dropped if the caller stopped waiting after an
                            // interrupt.
                            if (!_abandoned.get()) {
                                _articleDescriptors = parsed;
                            }
                        }
                    }
                    finally {
                        if (clientResponseBody != null) {
                            clientResponseBody.close();
                        }
                    }

                }
                catch (IOException ioe) {
                    // download failures are ignored; the result stays unset
                }
                finally {
                    _latch.countDown();
                }
            }
        });

        try {
            // The wait has no timeout, so the caller blocks as long as the request takes.
            _latch.await();
        }
        catch (InterruptedException e) {
            // interrupted while waiting; keep the flag set and return null
            _abandoned.set(true);
            // Restoring the interrupt flag lets code further up the stack see the interrupt.
            Thread.currentThread().interrupt();
            return null;
        }

        return _articleDescriptors;

    }
}
