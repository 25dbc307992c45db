/*
 * Wraps ManifestJsonParser so that any exception during parsing, checked or not, is logged and
 * rethrown as ArticleReaderException. The input stream is closed afterwards in every case, with
 * errors from closing ignored. A null stream is not closed.
 */
package com.elretor.destinations.articlemodel.parser;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonReader {
	@Inject
	ManifestJsonParser _manifestJsonParser;

	@Inject
	public ManifestJsonReader() {
	}
	
	public ManifestJsonDescriptor readManifestJson(InputStream inManifestJson) throws ArticleReaderException
	{

		ManifestJsonDescriptor manifestJson;

		try {
			manifestJson = _manifestJsonParser.parse(inManifestJson);
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest json");
			throw new ArticleReaderException(e);
		}
		finally {
			if (inManifestJson != null) {
				try {
					inManifestJson.close();
				} catch (Exception ignore) {}
			}
		}

		return manifestJson;

	}
}
