/*
 * Checked parse failure that writes itself to the log under the content-processing category when
 * it is constructed, so each instance is logged even if it is caught later.
 */
package com.elretor.destinations.articlemodel.parser;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

public class ArticleReaderException extends Exception {

    private static final long serialVersionUID = -857706129862830410L;

    public ArticleReaderException(String message) {
        super(message);
        DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, message);
    }
    
    public ArticleReaderException(Throwable cause) {
        super(cause);
        DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, cause);
    }
}
