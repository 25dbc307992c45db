/*
 * Reads a dynamic content manifest stream into a DynamicContentManifestDescriptor by delegating to
 * DynamicContentManifestXmlSaxParser. Every failure is logged, and the stream is closed
 * afterwards.
 */
package com.elretor.destinations.articlemodel.parser;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.vo.DynamicContentManifestDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DynamicContentManifestXmlReader {
  @Inject
  public DynamicContentManifestXmlReader() {

  }

  /**
   * Parse the manifest xml file and
   * create a {@link DynamicContentManifestDescriptor} to represent it.
   * @throws ArticleReaderException
   */
  public DynamicContentManifestDescriptor readManifestXml(InputStream inManifestXml) throws ArticleReaderException {
    try {
      return DynamicContentManifestXmlSaxParser.parseManifestToInternalModel(inManifestXml);
    } catch (ArticleReaderException e) {
      DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest!");
      // Rethrow ArticleReaderExceptions as they are.
      throw e;
    } catch (Exception e) {
      // Any other exception is wrapped. The new ArticleReaderException logs its cause again when
      // constructed, so these failures are logged twice.
      DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest");
      // Wrap unexpected exceptions.
      throw new ArticleReaderException(e);
    } finally {
      // Runs whatever the outcome; failures to close are ignored, so they cannot replace the parse
      // result or the error.
      if (inManifestXml != null) {
        try {
          inManifestXml.close();
        } catch (Exception e) {
        }
      }
    }
  }
}
