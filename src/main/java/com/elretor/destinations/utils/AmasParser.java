/*
 * Walks the response with a streaming Jackson parser, one method per JSON level. Each method loops
 * over field names until its END_OBJECT, then advances to the value. It leaves the parser on the
 * value's last token, so the next nextToken lands on the next field name. Unknown fields, and
 * known fields of the wrong kind, are skipped whole with skipChildren. EntityFactory builds each
 * account and publication from the values gathered.
 */
package com.elretor.destinations.utils;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.preflight.MasterAccount;
import com.elretor.destinations.model.preflight.PreflightPublication;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parses the account permissions response of the AMAS service:
 * <pre>
 * { "masterAccounts": [ { "id", "title", "permissions": [..],
 *                         "publications": [ { "id", "title", "name", "href", "permissions": [..] } ] } ] }
 * </pre>
 * The returned lists are mutable, because the caller sorts and filters them in place.
 */
@Singleton
public class AmasParser {

    @Inject
    JsonFactory _jsonFactory;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    public AmasParser() {
    }

    public ArrayList<MasterAccount> parsePermissionResponse(InputStream in) throws IOException {
        ArrayList<MasterAccount> accounts = new ArrayList<>();

        final JsonParser jp = _jsonFactory.createParser(in);
        // An empty stream yields a null token and also ends here with an IOException.
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            throw new IOException("AMAS permissions response is not a JSON object");
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            // Moves from the field name to its value.
            jp.nextToken();
            // A masterAccounts value that is not an array falls to the else branch, where it is
            // logged and skipped.
            if ("masterAccounts".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    // parseMasterAccount starts with the parser on the element's START_OBJECT and
                    // returns with it on that element's END_OBJECT.
                    accounts.add(parseMasterAccount(jp));
                }
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized AMAS response field '%s'.", fieldName);
                // skipChildren leaves a scalar in place and moves an object or array to its
                // matching end token.
                jp.skipChildren();
            }
        }
        return accounts;
    }

    private MasterAccount parseMasterAccount(JsonParser jp) throws IOException {
        String id = null;
        String title = null;
        ArrayList<String> permissions = new ArrayList<>();
        ArrayList<PreflightPublication> publications = new ArrayList<>();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("id".equals(fieldName)) {
                // getText returns the text of any scalar, so a numeric id of 42 becomes "42".
                id = jp.getText();
            } else if ("title".equals(fieldName)) {
                title = jp.getText();
            } else if ("permissions".equals(fieldName)) {
                parseStrings(jp, permissions);
            } else if ("publications".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    publications.add(parsePublication(jp));
                }
            } else {
                jp.skipChildren();
            }
        }
        // Absent fields reach the factory as null, and absent lists reach it as empty lists.
        return _entityFactory.createMasterAccount(id, title, permissions, publications);
    }

    private PreflightPublication parsePublication(JsonParser jp) throws IOException {
        String id = null;
        String title = null;
        String name = null;
        String href = null;
        ArrayList<String> permissions = new ArrayList<>();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("id".equals(fieldName)) {
                id = jp.getText();
            } else if ("title".equals(fieldName)) {
                title = jp.getText();
            } else if ("name".equals(fieldName)) {
                name = jp.getText();
            } else if ("href".equals(fieldName)) {
                // For a JSON null, getText would return the text "null", so it is mapped to a Java
                // null here.
                href = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
            } else if ("permissions".equals(fieldName)) {
                parseStrings(jp, permissions);
            } else {
                jp.skipChildren();
            }
        }
        return _entityFactory.createPreflightPublication(id, title, name, href, permissions);
    }

    private static void parseStrings(JsonParser jp, ArrayList<String> into) throws IOException {
        // A permissions value that is not an array is skipped and adds nothing to the list.
        if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
            jp.skipChildren();
            return;
        }
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            into.add(jp.getText());
        }
    }
}
