package com.elretor.destinations.collectionview.controller;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the navigation requests that the activity's intents carry: a navto:// link (push payload,
 * NAVTO action) or a {@link LoadAt} (explicit "load_at" extra, system search, PhoneGap preview).
 */
@Singleton
public class CollectionViewUtils {

    @Inject
    public CollectionViewUtils() {
    }

    /**
     * Returns the navto:// link carried by the intent, or null. The data URI is used when its scheme
     * is navto; otherwise the string extras are searched (a push copies its whole payload into
     * string extras, so the link may sit under any key).
     */
    public String getNavToFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        Uri data = intent.getData();
        if (data != null && "navto".equalsIgnoreCase(data.getScheme())) {
            return data.toString();
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    Uri uri = Uri.parse(((String) value).trim());
                    if ("navto".equalsIgnoreCase(uri.getScheme())) {
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "navto found in intent extra %s: %s", key, value);
                        return ((String) value).trim();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the LoadAt the intent asks for, or null when it asks for none.
     */
    public LoadAt getLoadAtFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        Serializable loadAt = intent.getSerializableExtra("load_at");
        if (loadAt instanceof LoadAt) {
            return (LoadAt) loadAt;
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null) {
                return new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH, query, (LoadAt.Target) null);
            }
        }

        String phonegapServer = intent.getStringExtra("phonegapServer");
        if (phonegapServer != null) {
            return new LoadAt(LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER, phonegapServer, (ArrayList<ArticleDescriptor>) null);
        }

        return null;
    }
}
