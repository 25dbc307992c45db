/*
 * Downloads the files of one piece of dynamic content, filtering and sizing them against the
 * content's manifest. The constructor reads the manifest's resource map and turns the manifest
 * href into a delivery URL through the settings service. shouldDownload admits a path only when
 * that map is absent or lists it, and getOperationProgress adds up the manifest lengths of queued
 * tasks to size the progress. Subclasses call the prepareAndStartDownload overloads, which resolve
 * a resource or path against the manifest URL and hand the content and parent collection to the
 * inherited seven-argument prepareAndStartDownload.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.downloadmanager.DpsDownloadManager;
import com.elretor.destinations.downloadmanager.DpsDownloadTask;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.model.vo.DynamicContentManifestDescriptor;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.FileListDownloadProgress;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDynamicContentDownloadOperation extends
    FileListDownloadOperation {

  /**
   * True only when the content is an Article whose isLegacyFolioFormat returns true; in that case
   * getOperationProgress returns null.
   */
  private final boolean _isLegacyArticle;
  private final String _manifestDownloadUrl;
  protected final DynamicContent _dynamicContent;
  protected final String _dynamicContentId;
  protected final String _dynamicContentClass;
  protected final Collection _parentCollection;
  /**
   * Manifest resources keyed by path; null when the content has no manifest, so every path passes
   * shouldDownload and no progress size is counted.
   */
  protected final Map<String, Resource> _validResources;

  public AbstractDynamicContentDownloadOperation(DynamicContent dynamicContent,
                                                  Collection parentCollection,
                                                  DownloadTaskProgressListener progressListener,
                                                  DpsDownloadManager downloadManager,
                                                  ThreadUtils threadUtils,
                                                  BackgroundExecutor backgroundExecutor,
                                                  SettingsService settingsService,
                                                  boolean isStateChanging)
          throws IOException {

    // The parent operation gets the content's temp root and root directories, so both must be
    // readable before any field here is set.
    super(isStateChanging, dynamicContent.getTempRoot(), dynamicContent.getRoot(),
            progressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);

    _dynamicContent = dynamicContent;
    _dynamicContentId = _dynamicContent.getId();
    // Simple class name only, for example "Article" rather than the package-qualified name.
    _dynamicContentClass = _dynamicContent.getClass().getSimpleName();
    _parentCollection = parentCollection;


    DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
    _validResources = manifest == null ? null : manifest.resources;
    // Resolved once here; every path download later starts relative to this delivery URL.
    _manifestDownloadUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());
    _isLegacyArticle = dynamicContent instanceof Article
            ? ((Article) _dynamicContent).isLegacyFolioFormat()
            : false;
  }

  @Override
  protected Purgeable getPurgeable() {
    return _dynamicContent;
  }

  @Override
  protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> fileList) {

    FileListDownloadProgress fileListDownloadProgress = null;
    // Legacy articles skip sizing entirely and the method returns null instead of a progress
    // object.
    if (!_isLegacyArticle) {

      // Sums manifest lengths of the queued tasks. For example, tasks whose sources map to lengths
      // 1000 and 2500 give 3500. A task with no recorded source is skipped silently, and one whose
      // source is missing from the manifest is logged and skipped.
      int totalDownloadSize = 0;
      for (DpsDownloadTask dpsDownloadTask : fileList.values()) {
        // The inherited task-to-source map gives back the path each task was started for, which is
        // the key into the manifest.
        String source = _taskToSourceMap.get(dpsDownloadTask);
        Resource manifestResource;
        if (source != null && _validResources != null
                && ((manifestResource = _validResources.get(source)) != null)) {
          // only include it in progress if we can find the resource in the manifest
          totalDownloadSize += manifestResource.length;
        } else if (source != null) {
          DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, "Failed to find a matching resource in the " +
                  "manifest resource list. This resource will not contribute to maximum download " +
                  "progress. %s", source);
        }
      }

      fileListDownloadProgress = new FileListDownloadProgress(totalDownloadSize);
    }

    return fileListDownloadProgress;
  }

  @Override
  public String getThreadDescription() {
    // The content ID serves as the thread description.
    return _dynamicContent.getId();
  }

  /**
   * Prepares a relative HREF of a dynamic content resource for download and submits it to the
   * download manager.
   *
   * @param resource resource to download
   * @param startImmediate should start download immediately
   * @param isThumbnailOrOther whether this is a thumbnail download
   */
  protected final DpsDownloadTask prepareAndStartDownload(Resource resource,
                                                          boolean startImmediate,
                                                          boolean isThumbnailOrOther)
          throws IOException {
    // A null resource returns null without starting anything; otherwise the resource's md5 is
    // passed on as the download hash.
    return resource == null ? null :
            prepareAndStartDownload(
                    resource.href, resource.md5, startImmediate, isThumbnailOrOther);
  }

  protected final DpsDownloadTask prepareAndStartDownload(String path,
                                                          String downloadUrlHash,
                                                          boolean startImmediate,
                                                          boolean isThumbnailOrOther)
          throws IOException {
    // A null path returns null; otherwise the path is fetched relative to the manifest URL for
    // this content and collection.
    return path == null ? null :
            prepareAndStartDownload(_manifestDownloadUrl, path, downloadUrlHash, startImmediate,
                                    _dynamicContent, _parentCollection, isThumbnailOrOther);
  }

  @Override
  protected boolean shouldDownload(String path) {
    // Without a manifest, every path is downloaded; with one, only paths listed in it are.
    return _validResources == null || _validResources.containsKey(path);
  }
}
