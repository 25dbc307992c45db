package com.elretor.destinations.utils;

import android.content.Context;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.enums.EntityType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Builds the app's HTTP requests and holds the one OkHttpClient they all go through. Callers check
 * the response status themselves.
 */
@Singleton
public class HttpUtils {

    private static final String GET_ENTITY_FALLBACK_TEMPLATE = "/publication/{publicationId}/{entityType}/{entityName}{?deviceSegment}";

    private final OkHttpClient _httpClient;

    private volatile boolean _isPreview = false;

    @Inject
    public HttpUtils(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);

        // Performance builds record every request in the network log that the debug menu writes out.
        if (context.getResources().getBoolean(R.bool.isPerformance)) {
            builder.addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    long start = System.currentTimeMillis();
                    Response response = chain.proceed(request);
                    PerformanceLogger.addNetworkLog(String.format(Locale.US, "%s %s %d %dms", request.method(),
                            request.url(), response.code(), System.currentTimeMillis() - start));
                    return response;
                }
            });
        }
        _httpClient = builder.build();
    }

    /**
     * @return the client that every request of the app goes through
     */
    public OkHttpClient getHttpClient() {
        return _httpClient;
    }

    /**
     * In preview, unpublished content changes all the time, so requests ask not to be answered from
     * a cache.
     */
    public void setIsPreview(boolean isPreview) {
        _isPreview = isPreview;
    }

    /**
     * @return a new GET request builder carrying the app's common headers; the caller sets the url
     */
    public Request.Builder createRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        if (_isPreview) {
            builder.header("Cache-Control", "no-cache");
        }
        return builder;
    }

    /**
     * Asks for the given (versioned) content type.
     */
    public void addMimeType(Request.Builder requestBuilder, String mimeType) {
        if (mimeType != null) {
            requestBuilder.header("Accept", mimeType);
        }
    }

    public void setHeaders(Request.Builder requestBuilder, List<NameValuePair> headers) {
        for (NameValuePair header : headers) {
            requestBuilder.header(header.getName(), header.getValue());
        }
    }

    /**
     * The response's Content-Type must have the same type and subtype as the mime type (ignoring
     * case), and the same version parameter if the mime type has one.
     */
    public boolean isContentTypeValid(Response response, String mimeType) {
        String contentType = response.header("Content-Type");
        if (contentType == null || mimeType == null) {
            DpsLog.w(DpsLogCategory.DELIVERY, "Missing content type. Expected \"%s\", received \"%s\"", mimeType, contentType);
            return false;
        }
        Map<String, String> expectedParams = new HashMap<>();
        Map<String, String> actualParams = new HashMap<>();
        String expectedType = parseMediaType(mimeType, expectedParams);
        String actualType = parseMediaType(contentType, actualParams);

        boolean valid = expectedType.equals(actualType);
        String expectedVersion = expectedParams.get("version");
        if (valid && expectedVersion != null) {
            valid = expectedVersion.equals(actualParams.get("version"));
        }
        if (!valid) {
            DpsLog.w(DpsLogCategory.DELIVERY, "Invalid content type. Expected \"%s\", received \"%s\"", mimeType, contentType);
        }
        return valid;
    }

    private static String parseMediaType(String value, Map<String, String> params) {
        String[] parts = value.split(";");
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            if (equals > 0) {
                String paramValue = parts[i].substring(equals + 1).trim();
                if (paramValue.length() >= 2 && paramValue.startsWith("\"") && paramValue.endsWith("\"")) {
                    paramValue = paramValue.substring(1, paramValue.length() - 1);
                }
                params.put(parts[i].substring(0, equals).trim().toLowerCase(Locale.US), paramValue);
            }
        }
        return parts[0].trim().toLowerCase(Locale.US);
    }

    /**
     * @return the server time of the response's Date header in milliseconds, or 0 if the header is
     * missing or cannot be parsed
     */
    public long getMillisecondsFromDateHeader(Response response) {
        Date date = response.headers().getDate("Date");
        return date != null ? date.getTime() : 0;
    }

    /**
     * @return the parameters as "name=value&amp;name2=value2", URL-encoded as UTF-8 and in list order;
     * a parameter without a value is written as its name alone
     */
    public String encodeUrlParameters(List<NameValuePair> parameters) {
        StringBuilder result = new StringBuilder();
        for (NameValuePair parameter : parameters) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(formEncode(parameter.getName()));
            if (parameter.getValue() != null) {
                result.append('=').append(formEncode(parameter.getValue()));
            }
        }
        return result.toString();
    }

    private static String formEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds the parameter that asks the server to embed a view's elements, layout and card templates.
     */
    public String includeEmbedAllParam(String href) {
        return href + (href.indexOf('?') >= 0 ? "&" : "?") + "embed=all";
    }

    /**
     * @return the href that loads an entity by name, from the current publication's getEntity
     * template (or the same form built from the publication's name while it has none)
     */
    public String createGetEntityHref(EntityType entityType, String entityName, String deviceSegment) {
        Publication publication = MainApplication.getPublication().getCurrent();
        String template = publication.getGetEntityHref();
        if (template == null) {
            template = GET_ENTITY_FALLBACK_TEMPLATE;
        }
        Map<String, String> vars = new HashMap<>();
        vars.put("publicationId", publication.getName());
        vars.put("entityType", entityType.toEdsIdString().toLowerCase(Locale.US));
        vars.put("entityName", entityName);
        vars.put("deviceSegment", deviceSegment);
        return expandTemplates(template, vars);
    }

    /**
     * @return the href that finds the page of the collection's elements holding the named entity,
     * or null if the collection has no findElement link
     */
    public String createFindElementHref(Collection collection, EntityType entityType, String entityName) {
        String template = collection.getFindElementHref();
        if (template == null) {
            return null;
        }
        Map<String, String> vars = new HashMap<>();
        vars.put("entityType", entityType.toEdsIdString().toLowerCase(Locale.US));
        vars.put("entityName", entityName);
        return expandTemplates(template, vars);
    }

    /**
     * @return the href of the article's product ids, or null if the current publication has no
     * getArticleProductIds link
     */
    public String createGetArticleProductIdsHref(String articleName) {
        Publication publication = MainApplication.getPublication().getCurrent();
        String template = publication.getGetArticleProductIdsHref();
        if (template == null) {
            return null;
        }
        Map<String, String> vars = new HashMap<>();
        vars.put("entityName", articleName);
        return expandTemplates(template, vars);
    }

    /**
     * Expands a URI template (RFC 6570, levels 1 to 3, with the ":n" prefix modifier) with the given
     * values. Variables without a value are left out, with their operator's prefix if none of the
     * expression's variables has a value.
     */
    public String expandTemplates(String template, Map<String, String> vars) {
        StringBuilder result = new StringBuilder();
        int index = 0;
        while (index < template.length()) {
            int open = template.indexOf('{', index);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            if (close < 0) {
                result.append(template, index, template.length());
                break;
            }
            result.append(template, index, open);
            expandExpression(template.substring(open + 1, close), vars, result);
            index = close + 1;
        }
        return result.toString();
    }

    private static void expandExpression(String expression, Map<String, String> vars, StringBuilder result) {
        char operator = expression.isEmpty() ? 0 : expression.charAt(0);
        String first;
        String separator;
        boolean named;
        String ifEmpty;
        boolean allowReserved;
        switch (operator) {
            case '+': first = "";  separator = ","; named = false; ifEmpty = "";  allowReserved = true;  break;
            case '#': first = "#"; separator = ","; named = false; ifEmpty = "";  allowReserved = true;  break;
            case '.': first = "."; separator = "."; named = false; ifEmpty = "";  allowReserved = false; break;
            case '/': first = "/"; separator = "/"; named = false; ifEmpty = "";  allowReserved = false; break;
            case ';': first = ";"; separator = ";"; named = true;  ifEmpty = "";  allowReserved = false; break;
            case '?': first = "?"; separator = "&"; named = true;  ifEmpty = "="; allowReserved = false; break;
            case '&': first = "&"; separator = "&"; named = true;  ifEmpty = "="; allowReserved = false; break;
            default:  first = "";  separator = ","; named = false; ifEmpty = "";  allowReserved = false; operator = 0; break;
        }
        String varList = operator == 0 ? expression : expression.substring(1);

        boolean isFirst = true;
        for (String varSpec : varList.split(",")) {
            String name = varSpec.trim();
            int maxLength = -1;
            if (name.endsWith("*")) {
                name = name.substring(0, name.length() - 1);
            }
            int colon = name.indexOf(':');
            if (colon >= 0) {
                try {
                    maxLength = Integer.parseInt(name.substring(colon + 1));
                } catch (NumberFormatException e) {
                    maxLength = -1;
                }
                name = name.substring(0, colon);
            }
            String value = vars.get(name);
            if (value == null) {
                continue;
            }
            if (maxLength >= 0 && value.codePointCount(0, value.length()) > maxLength) {
                value = value.substring(0, value.offsetByCodePoints(0, maxLength));
            }
            result.append(isFirst ? first : separator);
            isFirst = false;
            if (named) {
                result.append(name);
                if (value.isEmpty()) {
                    result.append(ifEmpty);
                    continue;
                }
                result.append('=');
            }
            result.append(encodeTemplateValue(value, allowReserved));
        }
    }

    private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
    private static final String RESERVED = ":/?#[]@!$&'()*+,;=";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static String encodeTemplateValue(String value, boolean allowReserved) {
        StringBuilder encoded = new StringBuilder();
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            char c = (char) b;
            boolean isPercentTriplet = c == '%' && i + 2 < bytes.length
                    && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0;
            if (b < 0x80 && (UNRESERVED.indexOf(c) >= 0 || (allowReserved && (RESERVED.indexOf(c) >= 0 || isPercentTriplet)))) {
                encoded.append(c);
            } else {
                encoded.append('%').append(HEX[b >> 4]).append(HEX[b & 0xf]);
            }
        }
        return encoded.toString();
    }
}
