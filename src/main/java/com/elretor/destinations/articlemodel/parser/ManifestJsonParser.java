/*
 * Streams a JSON manifest token by token with Jackson into a ManifestJsonDescriptor, without
 * building a tree. Root fields version and targetViewer become Version values, and dateModified is
 * consumed unused. The resources array under _links becomes Resource entries keyed by href, and
 * entries of the symbolic-link type are also added to sharedResources. Other root fields are
 * logged and skipped. The JsonFactory arrives by field injection through the generated adapter, so
 * instances must come from the injector before parse is called.
 */
package com.elretor.destinations.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.utils.Version;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonParser {
	@Inject
	JsonFactory _jsonFactory;

	@Inject
	public ManifestJsonParser() {
	}
	
	public ManifestJsonDescriptor parse(InputStream in) throws IOException {
		final ManifestJsonDescriptor manifestJsonDescriptor = new ManifestJsonDescriptor();

        // Each call creates and closes its own JsonParser, so the singleton shares only the
        // injected factory across calls.
        final JsonParser jp = _jsonFactory.createParser(in);
        try {
        // start object
        jp.nextToken();
        // Runs until the END_OBJECT that closes the root, or the end of input. Each field's value
        // is fully consumed before the next pass.
        while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
        	// The current token here is a field name, and the next call moves to its value. Each
        	// branch must consume that value completely, using getText for scalars or skipChildren
        	// for containers, so the loop's next step lands on the following field name.
        	String fieldName = jp.getCurrentName();
        	// now points to the value
        	jp.nextToken();
        	
        	if ("version".equals(fieldName)) {
        		manifestJsonDescriptor.formatVersion = Version.fromString(jp.getText());
        	}
        	else if ("targetViewer".equals(fieldName)) {
        		manifestJsonDescriptor.targetViewerVersion = Version.fromString(jp.getText());
        	}
        	else if ("dateModified".equals(fieldName)) {
        		// ignored
        	}        	
            else if ("_links".equals(fieldName)) {
                // Inside _links, the resources branch first steps onto the array start. Each inner
                // pass then begins on one resource object's START_OBJECT and reads it up to its
                // END_OBJECT.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                	fieldName = jp.getCurrentName();
                    if ("resources".equals(fieldName)) {
                    	// should be pointing at the start array token
                    	jp.nextToken();
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                        	// Absent fields stay null, or 0 for length. For example,
                        	// {"href":"a.png","length":10} yields a Resource with href a.png,
                        	// length 10, and null type and md5.
                        	String href = null;
                        	String type = null;
                        	int length = 0;
                        	String md5 = null;
                        	
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                            	fieldName = jp.getCurrentName();
                            	jp.nextToken();
                            	if ("href".equals(fieldName)) {
                            		href = jp.getText();
                            	}
                            	else if ("type".equals(fieldName)) {
                            		type = jp.getText();
                            	}
                            	else if ("length".equals(fieldName)) {
                            		length = jp.getIntValue();
                            	}
                            	else if ("md5".equals(fieldName)) {
                            		md5 = jp.getText();
                            	}
                            	else {
                            		// Any other field's value is skipped whole, so nested objects
                            		// or arrays don't derail the field loop.
                            		jp.skipChildren();
                            	}
                            }
                            
                            // created only once all fields of the resource have been read
                            final Resource resourceDescriptor = new Resource(href, type, length, md5);
                            // A later resource with the same href replaces the earlier map entry.
                            manifestJsonDescriptor.resources.put(href, resourceDescriptor);
                            
                            if ("application/vnd.adobe.symboliclink+json".equals(resourceDescriptor.type)) {
                            	manifestJsonDescriptor.sharedResources.add(resourceDescriptor);
                            }
                        }
                    } else {
                    	jp.skipChildren();
                    }
                }
            }
            else {
            	DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
            	jp.skipChildren();
            }
        }
		
        } finally {
        	jp.close();
        }
		// The descriptor is returned even if input ended before the root object closed, with
		// whatever fields were read by then.
		return manifestJsonDescriptor;
	}
}
