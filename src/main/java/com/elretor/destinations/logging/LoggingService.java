/*
 * Turns client events into query parameters and sends them to a configured logging endpoint. The
 * detailed logClientEvent overload folds article, size, message, reason and optional payload
 * fields into one space-separated "key=value" data string, then calls the short overload. The
 * short overload turns the error type into the description and hands everything to a background
 * task. That task adds device, session and project parameters, appends the non-empty event fields,
 * runs the request synchronously on the executor thread and only logs failures. Nothing is sent
 * when the endpoint setting is null or empty.
 */
package com.elretor.destinations.logging;

import android.os.Build;

import com.google.common.base.Strings;
import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.NameValuePair;
import com.elretor.destinations.utils.UriUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends client events (such as download, manifest, parse and entitlement errors) to the logging endpoint.
 * */

@Singleton
public class LoggingService {

  @Inject AnalyticsTracker _analyticsTracker;
  @Inject BackgroundExecutor _backgroundExecutor;
  @Inject DeviceUtils _deviceUtils;
  @Inject SettingsService _settingsService;
  @Inject HttpUtils _httpUtils;

  @Inject
  public LoggingService() {
  }

  /**
   * Each constant's string equals its name, and toString returns that string, which becomes the
   * code query parameter.
   */
  public enum ClientEvent {
    ArticleDownloadStarted("ArticleDownloadStarted"), ArticleDownloadCompleted(
        "ArticleDownloadCompleted"), ArticleDownloadError("ArticleDownloadError"), ArticleManifestError(
        "ArticleManifestError"), ArticleParseError("ArticleParseError"), ArticleUpdateError(
        "ArticleUpdateError"), DynamicBannerDownloadCompleted("DynamicBannerDownloadCompleted"), DynamicBannerDownloadStarted(
        "DynamicBannerDownloadStarted"), DynamicBannerDownloadError("DynamicBannerDownloadError"), DynamicBannerManifestError(
        "DynamicBannerManifestError"), DynamicBannerParseError("DynamicBannerParseError"), DownloadError(
        "DownloadError"), EntitlementError("EntitlementError"), EntitlementUpdateError(
        "EntitlementUpdateError"), UpdateError("UpdateError");

    private String _event;

    private ClientEvent(String event) {
      _event = event;
    }

    @Override
    public String toString() {
      return _event;
    }
  }

  /**
   * toString supplies the value stored under the errorType key of the description.
   */
  public enum ClientEventErrorType {
    xmlParse("xmlParse"), jsonParse("jsonParse"), entitlement("entitlement"), unexpectedResponse(
        "unexpectedResponse"), failureResponse("failureResponse"), missingData("missingData"), extraction(
        "extraction");

    private String _type;

    private ClientEventErrorType(String type) {
      _type = type;
    }

    @Override
    public String toString() {
      return _type;
    }
  }

  /**
   * The string from toString is stored under the underlayingReason key of the data string.
   */
  public enum ClientEventUnderlyingReason {
    CannotParseResponse("CannotParseResponse"), RequestFailed("RequestFailed"), MD5Mismatch(
        "MD5Mismatch"), ArticleSizeMismatch("ArticleSizeMismatch"), ArticleDownloadFailed(
        "ArticleDownloadFailed"), CannotAddReceipt("CannotAddReceipt"), PurchaseFailed("PurchaseFailed"), CannotOpenPurchaseDialog(
        "CannotOpenPurchaseDialog"), MissingPurchaseInfo("MissingPurchaseInfo"), WrongUserSignedIn(
        "WrongUserSignedIn"), UserNotSignedIn("UserNotSignedIn"), PublisherQuotaExceeded(
        "PublisherQuotaExceeded"), CannotContactStore("CannotContactStore"), CannotLoadArticle(
        "CannotLoadArticle");

    private String _reason;

    ClientEventUnderlyingReason(String reason) {
      _reason = reason;
    }

    @Override
    public String toString() {
      return _reason;
    }
  }

  public static class ClientEventPayload {

    public String httpStatusCode;
    public String httpStatusString;
    public String message;
    public String requestUrl;
    public String entitlementTicket;

    public ClientEventPayload() {
    }

    /**
     * Null fields still go into the map; getKeyValuePairsString drops them later, so a payload
     * with all fields null adds nothing but a space.
     */
    public Map<String, String> getPropertiesMap() {
      Map<String, String> prop = new HashMap<String, String>();
      prop.put("httpStatusCode", httpStatusCode);
      prop.put("httpStatusString", httpStatusString);
      prop.put("message", message);
      prop.put("requestUrl", requestUrl);
      prop.put("entitlementTicket", entitlementTicket);
      return prop;
    }
  }

  public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String data) {
    // A null event gives a null code, which sendClientEvent then leaves out of the query.
    String code = event == null ? null : event.toString();
    Map<String, String> desc = new HashMap<String, String>();
    desc.put("errorType", errorType != null ? errorType.toString() : null);
    // With a null errorType the map's only value is null, so description becomes "" and is omitted
    // from the request.
    String description = getKeyValuePairsString(desc);

    sendClientEventInBackground(entityId, code, description, data);
  }

  /**
   * Constructing data pairs and sending the client event in background
   * 
   * @param entityId entity ID
   * @param event client event
   * @param errorType client event error type
   * @param integratorId integrator Id value
   * @param articleId article Id value
   * @param responseSizeExpected response size expected
   * @param responseSizeActual response size in actual
   * @param payload client event payload
   * */
  public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType,
      String integratorId, String articleId, String responseSizeExpected, String responseSizeActual, String message,
      ClientEventUnderlyingReason reason, ClientEventPayload payload) {

    // HashMap iteration order is unspecified, so the order of pairs in the data string is not
    // fixed.
    Map<String, String> dataMap = new HashMap<String, String>();
    dataMap.put("articleId", articleId);
    dataMap.put("integratorId", integratorId);

    dataMap.put("responseSizeActual", responseSizeActual);
    dataMap.put("responseSizeExpected", responseSizeExpected);
    dataMap.put("message", message);
    dataMap.put("underlayingReason", reason == null ? null : reason.toString());

    String data = getKeyValuePairsString(dataMap);

    // Payload pairs follow after one space, so data "articleId=a1" with a payload message "x"
    // becomes "articleId=a1 message=x"; if every data value is null, the result starts with that
    // space.
    if (payload != null) {
      String payloadString = getKeyValuePairsString(payload.getPropertiesMap());
      data += " " + payloadString;
    }
    logClientEvent(entityId, event, errorType, data);
  }

  public LoggingServiceParameterBuilder createLogBuilder() {
    return new LoggingServiceParameterBuilder(this);
  }
  
  protected void sendClientEventInBackground(final String entityId, final String code, final String description,
      final String data) {
    // The runnable captures the final arguments so the caller returns at once and the network call
    // runs on the executor's thread.
    Runnable runner = new Runnable() {
      public void run() {
        sendClientEvent(entityId, code, description, data);
      }
    };
    _backgroundExecutor.execute(runner);
  }

  protected void sendClientEvent(final String entityId, final String code, final String description, final String data) {
    try {
      // The endpoint is read for every event, so a changed setting applies to the next send.
      String endpoint = _settingsService.getLoggingEndpoint();
      if (!Strings.isNullOrEmpty(endpoint)) {
        // The default parameters come first, and each event field is appended only when it is
        // non-null and non-empty.
        List<NameValuePair> params = getDefaultQueryParams();
        if (!Strings.isNullOrEmpty(entityId)) {
          params.add(new NameValuePair("entityId", entityId));
        }
        if (!Strings.isNullOrEmpty(code)) {
          params.add(new NameValuePair("code", code));
        }
        if (!Strings.isNullOrEmpty(description)) {
          params.add(new NameValuePair("description", description));
        }
        if (!Strings.isNullOrEmpty(data)) {
          params.add(new NameValuePair("data", data));
        }

        // Create request using the default parameters.
        String path = UriUtils.combinePathParts(endpoint, "/logClientEvent?");
        // The encoded parameters are appended straight after the trailing "?" of the path to form
        // the full URL.
        Request request = _httpUtils.createRequestBuilder().url(path + _httpUtils.encodeUrlParameters(params)).build();
        // execute blocks until the server answers, which is why logClientEvent routes this through
        // the background executor.
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();
        // The body is closed in finally so the response is released whether or not the warning is
        // logged; an unsuccessful status only logs a warning.
        try {
          if (!response.isSuccessful()) {
            DpsLog.w(DpsLogCategory.LOGGING, "Unsuccessful response code [%d] received from logging server.",
                response.code());
          }
        } finally {
          if (body != null) {
            body.close();
          }
        }
        
      }
    } catch (IOException e) {
      // Only IOException is caught, and it is logged, not retried or rethrown, so a failed send is
      // lost.
      DpsLog.w(DpsLogCategory.LOGGING, e, "Error while logging using logClientEvent");
    }
  }
  
  protected List<NameValuePair> getDefaultQueryParams() {
    List<NameValuePair> params = new ArrayList<>();
    // These six parameters are sent with every event, ahead of the event-specific ones.
    params.add(new NameValuePair("clientId", _deviceUtils.getDeviceName()));
    params.add(new NameValuePair("sessionId", _analyticsTracker.getDeviceId()));
    params.add(new NameValuePair("clientOs", Build.VERSION.RELEASE));
    params.add(new NameValuePair("clientVersion", _deviceUtils.getMarketingVersion()));
    params.add(new NameValuePair("appId", _deviceUtils.getApplicationId()));
    params.add(new NameValuePair("accountId", _settingsService.getProjectId()));
    return params;
  }

  /**
   * Get a space-separated "key=value" string from a map, skipping null values
   * */
  protected String getKeyValuePairsString(Map<String, String> map) {
    // Example: a map {a=1, b=null, c=3} builds "a=1 c=3 " and trimming gives "a=1 c=3", in map
    // iteration order; an empty or all-null map returns "".
    String result = "";
    String sep = " ";
    for (Map.Entry<String, String> i : map.entrySet()) {
      if (i.getValue() != null) {
        result += String.format("%s=%s", i.getKey(), i.getValue()) + sep;
      }
    }
    if (!Strings.isNullOrEmpty(result)) {
      // Removes the single trailing separator left after the last pair.
      result = result.substring(0, result.length() - 1);
    }

    return result;
  }
}
