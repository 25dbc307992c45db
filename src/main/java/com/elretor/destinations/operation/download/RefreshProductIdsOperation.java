/*
 * Refreshes an Article's product ids from the delivery service. A delivery URL is built from the
 * article's product-ids href and requested through EntitlementHelper against the publication's
 * current version. A response is accepted only when it succeeds with the expected product-ids
 * content type. Any other response is reported to the server's client-event log and ends the
 * operation with an IOException carrying the body text. An accepted body is parsed into a
 * descriptor holding only product ids and applied to the article. The response body is closed on
 * every path.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.VersionedEntityMimeTypes;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.HttpUtils;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class RefreshProductIdsOperation extends Operation<OperationProgress> {

    /**
     * The injected services are set after construction, so doWork needs injection to have happened
     * first.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    LoggingService _loggingService;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject
    EntitlementHelper _entitlementHelper;

    private final Article _article;

    public RefreshProductIdsOperation(Article article) {
        super(true);
        _article = article;
    }

    @Override
    protected void doWork() throws Throwable {
        // Falls back to the id when the article has no name.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: %s", _article.getName() != null ? _article.getName() : _article.getId());
        String productIdsUrl = _settingsService.createDeliveryUrl(_article.getProductIdsHref());
        // The operation's thrown exceptions propagate from this request unchanged; the try/finally
        // begins only after a response exists.
        EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(productIdsUrl, _article.getPublication().getCurrent(), VersionedEntityMimeTypes.PRODUCT_IDS);
        Response response = tokenResponse.response;
        ResponseBody body = response.body();
        try {
            // A 200 response with the wrong content type is treated the same as an HTTP error.
            if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.PRODUCT_IDS)) {
                // For a 404 this yields "404".
                String errorCode = Integer.toString(response.code());
                DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + response.code());

                // Log error to server
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.httpStatusCode = errorCode;
                payload.message = "Invalid product ids response";
                _loggingService.createLogBuilder()
                        .setEntityId(_article.getId())
                        .setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                        .setPayload(payload)
                        .send();
                // string() reads the whole body into the exception message. The finally block
                // still closes the body afterward.
                throw new IOException(body.string());
            }

            // Only productIds is filled on the descriptor, so it is the only field the update
            // supplies.
            ArticleDescriptor articleDescriptor = new ArticleDescriptor();
            articleDescriptor.productIds = _entityParser.parseProductIds(body.byteStream());
            _article.updateWith(_key, this, articleDescriptor, false);
        } finally {
            // OkHttp's body() may return null, which is guarded here before closing.
            if (body != null) {
                body.close();
            }
        }
        // Only reached on success, because failures throw from inside the try.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: %s", _article.getName() != null ? _article.getName() : _article.getId());
    }
}
