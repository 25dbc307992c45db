/*
 * Fills {{token}} placeholders in template text with fields of a content element. parseTokenString
 * finds each placeholder with TOKEN_PATTERN and asks valueForToken for its value, which routes
 * date fields through formatDate. It then rebuilds the string with appendReplacement and
 * appendTail.
 */
package com.elretor.destinations.browseview.utils;

import android.content.Context;

import com.google.common.base.Joiner;
import com.elretor.destinations.model.ContentElement;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {{token}} placeholders in card template text with values of a content element.
 * Token names are matched without regard to case; unknown tokens and missing values become "".
 */
public final class ReplacementTokenParser {

    /**
     * Only ASCII letters may form a name, with optional whitespace inside the braces. "{{ title
     * }}" matches, while "{{short_title}}" does not match and stays in the text literally.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{\\{\\s*([A-Za-z]+)\\s*\\}\\}");

    private ReplacementTokenParser() {
    }

    /**
     * @param text    template text, may be null (gives "")
     * @param content content element supplying the values, may be null (every token gives "")
     * @param context used for the locale's date format
     */
    public static String parseTokenString(String text, ContentElement<?> content, Context context) {
        if (text == null) {
            return "";
        }

        Matcher matcher = TOKEN_PATTERN.matcher(text);
        // Matcher.appendReplacement and appendTail as called here take a StringBuffer.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = content == null ? null : valueForToken(matcher.group(1), content, context);
            // quoteReplacement makes any $ or \ in a value appear literally instead of being read
            // as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        // appendTail copies the text after the last token. Text with no tokens is returned
        // unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

    private static String valueForToken(String token, ContentElement<?> content, Context context) {
        // Lowercasing with Locale.US keeps locale-specific case rules, such as the Turkish dotless
        // i, from turning "TITLE" into a string that matches no case.
        switch (token.toLowerCase(Locale.US)) {
            case "title":
                return content.getTitle();
            case "shorttitle":
                return content.getShortTitle();
            case "abstract":
                return content.getAbstract();
            case "shortabstract":
                return content.getShortAbstract();
            case "category":
                return content.getCategory();
            case "department":
                return content.getDepartment();
            case "author":
                return content.getAuthor();
            case "authorurl":
                return content.getAuthorUrl();
            case "advertiser":
                return content.getAdvertiser();
            case "importance":
                return content.getImportance();
            case "keywords": {
                List<String> keywords = content.getKeywords();
                // Keywords are joined with ", " and null entries are skipped, so an empty list
                // yields "".
                return keywords == null ? null : Joiner.on(", ").skipNulls().join(keywords);
            }
            case "url":
                return content.getUrl();
            case "name":
                return content.getName();
            case "version":
                return content.getVersion();
            case "published":
                return formatDate(content.getPublished(), context);
            case "created":
                return formatDate(content.getCreated(), context);
            case "modified":
                return formatDate(content.getModified(), context);
            case "availabilitydate":
                return formatDate(content.getAvailabilityDate(), context);
            default:
                return null;
        }
    }

    private static String formatDate(Date date, Context context) {
        if (date == null) {
            return null;
        }
        // With a Context the date uses the device's short date format; without one it uses the
        // medium format of the JVM's default locale.
        DateFormat format = context != null ? android.text.format.DateFormat.getDateFormat(context)
                : DateFormat.getDateInstance(DateFormat.MEDIUM);
        return format.format(date);
    }
}
