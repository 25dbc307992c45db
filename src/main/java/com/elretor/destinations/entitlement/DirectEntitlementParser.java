package com.elretor.destinations.entitlement;

import com.google.common.xml.XmlEscapers;
import com.elretor.destinations.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds XML requests for and parses XML responses from a direct entitlement server.
 */
@Singleton
class DirectEntitlementParser extends BaseXmlParser {

	/**
	 * No state of its own. Only the members of BaseXmlParser are injected.
	 */
	@Inject
	DirectEntitlementParser() {}

	/**
	 * Return a direct entitlement credentials payload
	 *
	 * @param email the username
	 * @param password the password
	 * @return the xml payload
	 */
	public String createCredentialsPayload(String email, String password) {
		// Content escaping keeps the credentials from altering the XML structure, e.g. "a<b&c"
		// becomes "a&lt;b&amp;c". A null value is sent as an empty element rather than the text
		// "null".
		String cleanEmail = XmlEscapers.xmlContentEscaper().escape(email == null ? "" : email);
		String cleanPassword = XmlEscapers.xmlContentEscaper().escape(password == null ? "" : password);
		return String.format("<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", cleanEmail, cleanPassword);
	}

	/**
	 * Parse a direct entitlement sign-in response
	 *
	 * @param xml the content of the response
	 * @return the object representation of the response
	 */
	public DirectEntitlementResponse parseSignInResponse(InputStream xml) throws IOException {
		// Always returns an object, even for a null stream. Fields the XML never supplies keep
		// their defaults (code -1, null token).
		DirectEntitlementResponse entitlements = new DirectEntitlementResponse();
		if (xml != null) {
			try {
				XmlPullParser parser = createParser(xml);
				// Reading stops at the first end tag seen at this level. Nested tags other than
				// result and authToken are passed over with skipTag, so their end tags never reach
				// this check.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					String name = parser.getName();
					if (name.equals("result")) {
						// The status is taken from the XML attribute, not the HTTP status line,
						// since this method only sees the body.
						entitlements.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
						entitlements.errorCode = parser.getAttributeValue(null, "errorCode");
					} else if (name.equals("authToken")) {
						entitlements.token = readXmlTextNoFail(parser);
					} else {
						skipTag(parser);
					}
				}
			} catch (XmlPullParserException e) {
				// Parse errors are wrapped so callers only handle IOException, the same as for
				// network failures.
				throw new IOException(e);
			}
		}
		return entitlements;
	}
}
