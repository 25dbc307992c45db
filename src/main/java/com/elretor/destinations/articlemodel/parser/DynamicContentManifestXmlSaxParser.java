/*
 * Parses an XML manifest stream with SAX into a DynamicContentManifestDescriptor.
 * parseManifestToInternalModel builds a parser, runs a fresh ManifestHandler over the stream and
 * returns the descriptor that handler filled. The handler is a state machine. Begin-element events
 * move it inward from the root manifest element to index, overlays, resources and resource,
 * copying attributes into the descriptor. End-element events move it back out one level.
 * Configuration, SAX and I/O failures are all rethrown as ArticleReaderException, and the stream
 * is closed in finally whatever the outcome.
 */
package com.elretor.destinations.articlemodel.parser;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.vo.DynamicContentManifestDescriptor;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.utils.BaseXmlParser;
import com.elretor.destinations.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class DynamicContentManifestXmlSaxParser extends AbstractXmlSaxParser {

	/**
	 * Namespace processing is requested so SAX reports local element names. Each feature request
	 * is guarded because some parsers reject it. Both entity features share one try, so if the
	 * first is rejected, the second is never attempted.
	 */
	private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		try {
			parserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
		} catch (SAXException ignore) {
			// If system's parser doesn't support namespaces, keep
			// being optimistic nothing will blow up later.
		}
		// Don't resolve external entities; not every parser supports these features.
		try {
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ignore) {
		} catch (ParserConfigurationException ignore) {
		}
		return parserFactory.newSAXParser();
	}
	
	/**
	 * A new parser and handler are made per call, so no state carries between calls. The stream is
	 * closed even on success, so callers must not reuse it.
	 */
	static DynamicContentManifestDescriptor parseManifestToInternalModel(InputStream inManifestXml) throws ArticleReaderException {
		try {
			SAXParser manifestParser = instantiateParser();
			
			ManifestHandler handler = new ManifestHandler();
			manifestParser.parse(inManifestXml, handler);
			return handler._manifestDescriptor;
			
		} catch (ParserConfigurationException e) {
			throw new ArticleReaderException(e);
		} catch (SAXException e) {
			throw new ArticleReaderException(e);
		} catch (IOException e) {
			throw new ArticleReaderException(e);
		}
		finally {
			close(inManifestXml);
		}
	}
	
	private static final class ManifestHandler extends AbstractXmlSaxParser.BaseHandler {
	
		/**
		 * One value per nesting level the handler tracks; WANT_MANIFEST_TAG is both the start
		 * state and the state after the manifest element closes.
		 */
		private enum State {
			WANT_MANIFEST_TAG,
			INSIDE_MANIFEST_TAG,
			INSIDE_INDEX_TAG,
			INSIDE_OVERLAYS_TAG,
			INSIDE_RESOURCES_TAG,
			INSIDE_RESOURCE_TAG
		}
	
		private State _state = State.WANT_MANIFEST_TAG;
		/**
		 * The single descriptor that the parse helpers mutate and that
		 * parseManifestToInternalModel returns once parsing ends.
		 */
		private DynamicContentManifestDescriptor _manifestDescriptor = new DynamicContentManifestDescriptor();
		
		/**
		 * A format version below the minimum aborts the whole parse, surfacing as
		 * ArticleReaderException. targetViewer is parsed with the default target viewer version
		 * passed as fallback. dateModified is optional, and an unparseable date only logs a
		 * warning and leaves the field unset.
		 */
		private static void parseManifestAttributes(Attributes attrs, DynamicContentManifestDescriptor amd) throws SAXException {
			amd.formatVersion = Version.fromString(attrs.getValue("version"));
			if (amd.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
				throw new SAXException("Manifest version is no longer supported.");
			}
			amd.targetViewerVersion = safeParseVersion(attrs.getValue("targetViewer"), ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);
			final String dateModifiedStr = attrs.getValue("dateModified");
			if (dateModifiedStr != null) {
				try {
					amd.dateModified = BaseXmlParser.parseDateString(dateModifiedStr);
				} catch (final ParseException e) {
					DpsLog.w(DpsLogCategory.CONTENT_PROCESSING, e);
				}
			}
		}
		
		private static void parseIndexAttributes(Attributes attrs, DynamicContentManifestDescriptor amd) {
			amd.indexType = attrs.getValue("type");
			amd.indexHRef = attrs.getValue("href");
		}
		
		private static void parseOverlaysAttributes(Attributes attrs, DynamicContentManifestDescriptor amd) {
			amd.overlaysHRef = attrs.getValue("href");
		}
		
		/**
		 * Each resource is stored under its href, so a later resource with the same href replaces
		 * an earlier one. A missing length attribute becomes 0.
		 */
		private void parseResourceAttributes(Attributes attrs, DynamicContentManifestDescriptor amd) throws SAXException {
			final String href = attrs.getValue("href");
			final Resource resourceDescriptor = new Resource(href,
															 attrs.getValue("type"),
															 attrs.getValue("length") == null ? 0 : Integer.parseInt(attrs.getValue("length")),
															 attrs.getValue("md5"));
			amd.resources.put(href, resourceDescriptor);
		}
		
		@Override
		protected void onBeginElement(String localName, Attributes attrs) throws SAXException {
			// Only the first manifest element, direct children of manifest and resource children
			// of resources are acted on. Unknown children there go to skipTag. Events in any other
			// state fall to default and change nothing.
			switch (_state) {
				case WANT_MANIFEST_TAG:
					if (!localName.equals("manifest")) {
						throw new SAXException("Expected either folio or overlays tag");
					}
					parseManifestAttributes(attrs, _manifestDescriptor);
					_state = State.INSIDE_MANIFEST_TAG;
					break;
										
				case INSIDE_MANIFEST_TAG: {
					if (localName.equals("index")) {
						_state = State.INSIDE_INDEX_TAG;
						parseIndexAttributes(attrs, _manifestDescriptor);
					}
					else if (localName.equals("overlays")) {
						_state = State.INSIDE_OVERLAYS_TAG;
						parseOverlaysAttributes(attrs, _manifestDescriptor);
					}
					else if (localName.equals("resources")) {
						_state = State.INSIDE_RESOURCES_TAG;
					}
					else {
						skipTag(localName);
					}
					break;
				}
				
				case INSIDE_RESOURCES_TAG: {
					if (localName.equals("resource")) {
						_state = State.INSIDE_RESOURCE_TAG;
						parseResourceAttributes(attrs, _manifestDescriptor);
					}
					else {
						skipTag(localName);
					}
					break;
				}

				default:
					break;
			}
		}
	
		@Override
		protected void onEndElement(String localName, CharSequence text) throws SAXException {
			// Each end event pops one level. For example, manifest, resources, resource goes WANT,
			// INSIDE_MANIFEST, INSIDE_RESOURCES, INSIDE_RESOURCE, and the three closing tags walk
			// back to INSIDE_RESOURCES, INSIDE_MANIFEST and WANT_MANIFEST_TAG.
			switch (_state) {
				case INSIDE_MANIFEST_TAG:
					_state = State.WANT_MANIFEST_TAG;
					break;
	
				case INSIDE_INDEX_TAG:
				case INSIDE_OVERLAYS_TAG:
				case INSIDE_RESOURCES_TAG:
					_state = State.INSIDE_MANIFEST_TAG;
					break;
					
				case INSIDE_RESOURCE_TAG:
					_state = State.INSIDE_RESOURCES_TAG;
					break;
					
				default:
					break;
			}
		}
	}

}
