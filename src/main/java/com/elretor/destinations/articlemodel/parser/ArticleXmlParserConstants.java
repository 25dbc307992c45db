/*
 * Holds the default target viewer version, 20.0, for article parsing.
 */
package com.elretor.destinations.articlemodel.parser;

import com.elretor.destinations.utils.Version;

final class ArticleXmlParserConstants {
    static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
