/*
 * Builds the in-memory manifest descriptor for a DynamicContent from the manifest.xml under its
 * root directory, unless a descriptor is already set. Before storing it, a content not yet
 * installed tries to reuse files from its other stored versions. Each older version is shielded
 * from purging while its resources, keyed by MD5, are matched against the new manifest and copied
 * by FileUtils. If anything was copied, PurgeManager recomputes the content's size. HTML-index
 * manifests then have every resource marked shared, and the descriptor is stored on the content
 * with the operation's key.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.articlemodel.parser.DynamicContentManifestXmlReader;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.vo.DynamicContentManifestDescriptor;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlParseOperation extends Operation<OperationProgress> {

    /**
     * Set by members injection after construction, not by the constructor. doWork dereferences it
     * only when other versions exist.
     */
    @Inject
    PurgeManager _purgeManager;

    private final DynamicContent _dynamicContent;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
    private final StreamFactory _streamFactory;
    private final DynamicContentManifestXmlReader _dynamicContentManifestXmlReader;

    public ManifestXmlParseOperation(final DynamicContent dynamicContent,
                                     final FileUtils fileUtils,
                                     final DatabaseUtils databaseUtils,
                                     final StreamFactory streamFactory,
                                     final DynamicContentManifestXmlReader dynamicContentManifestXmlReader) {
        super(true);

        _isCancelable = true;
        _dynamicContent = dynamicContent;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _streamFactory = streamFactory;
        _dynamicContentManifestXmlReader = dynamicContentManifestXmlReader;
    }

    //
    // Operation Overrides
    //

    @Override
    public void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_dynamicContent));
        // An existing descriptor makes the whole run a no-op, so running the operation again does
        // not parse a second time.
        if (_dynamicContent.getManifest() == null) {
            final String basePath = _dynamicContent.getRoot().getAbsolutePath();
            DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest parse for %s %s at path %s",_dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);
            // For a root of "/data/c/v2" this resolves "/data/c/v2/manifest.xml".
            final File manifestXmlFile = _fileUtils.createFile((basePath + (File.separatorChar + "manifest.xml")));
            final InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
            final DynamicContentManifestDescriptor manifest = _dynamicContentManifestXmlReader.readManifestXml(isManifestXml);

            //Attempt to copy matching files from other versions of the dynamicContent
            if(!_dynamicContent.isInstalled()){
                // These are the new version's resources, the copy targets.
                Collection<Resource> resources = manifest.resources.values();
                List<DynamicContent> otherDynamicContents = _databaseUtils.getOtherVersionDynamicContent(_dynamicContent);
                if(!otherDynamicContents.isEmpty()){
                    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Found %d other versions of the dynamicContent to copy files from: %s",otherDynamicContents.size(), _dynamicContent.getId());
                    boolean wasFileCopied = false;
                    // One less than the length of this content's manifest href; a 10-character
                    // href gives 9. It is handed to the copy call as the destination trim.
                    int hrefDestinationFrontTrim = (_dynamicContent.getManifestHref().length()-1);
                    for(DynamicContent otherDynamicContent : otherDynamicContents){
                        // Blocks purging of the other version while its files are read. The
                        // finally block always releases the block, including when this version is
                        // skipped or copying throws.
                        _purgeManager.registerPurgeBlocker(otherDynamicContent, this, false);
                        try{
                            // A version without a downloaded manifest.xml contributes nothing, but
                            // its purge block is still released.
                            if(otherDynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML)){
                                DpsLog.v(DpsLogCategory.CONTENT_PROCESSING, "Other dynamicContent version %s has something downloaded. Checking for files to copy to new version. %s", otherDynamicContent.getLocalStorageId(), _dynamicContent.getLocalStorageId());

                                //Create old manifest from old manifest.xml if descriptor doesn't already exist in memory.
                                DynamicContentManifestDescriptor priorDescriptor = otherDynamicContent.getManifest();
                                // When the other version's descriptor isn't in memory, its
                                // manifest.xml is read through the same reader.
                                if(priorDescriptor == null){
                                    final String otherBasePath = otherDynamicContent.getRoot().getAbsolutePath();
                                    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest xml parse of old other version dynamicContent \"%s\" at path \"%s\"", otherDynamicContent.getId(), otherBasePath);
                                    final File priorManifestXmlFile = _fileUtils.createFile((otherBasePath + (File.separatorChar + "manifest.xml")));
                                    final InputStream isPriorManifestXml = _streamFactory.createFileInputStream(priorManifestXmlFile);
                                    priorDescriptor = _dynamicContentManifestXmlReader.readManifestXml(isPriorManifestXml);
                                }

                                //Hash MD5's of prior resources to search for matching resources
                                HashMap<String, Resource> priorResourceMap = new HashMap<>();
                                for(Resource priorResource : priorDescriptor.resources.values()){
                                    priorResourceMap.put(priorResource.md5, priorResource);
                                }
                                // Same trim rule as the destination, computed from the source
                                // version's own href.
                                int hrefSourceFrontTrim = (otherDynamicContent.getManifestHref().length()-1);
                                // The compound assignment always evaluates the copy call, so every
                                // version is tried, and one successful copy anywhere leaves the
                                // flag true.
                                wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(otherDynamicContent, priorResourceMap, hrefSourceFrontTrim, _dynamicContent, resources, hrefDestinationFrontTrim);
                            }
                        } catch (Exception ex){
                            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, ex, "Failed to copy files from dynamicContent \"%s\"", otherDynamicContent.getId());
                        } finally {
                            _purgeManager.unregisterPurgeBlocker(otherDynamicContent, this, false, false);
                        }
                    }

                    // The size is recomputed only when at least one file actually arrived.
                    if(wasFileCopied){
                        _purgeManager.updatePurgeableSize(_dynamicContent);
                    }

                } else {
                    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Couldn't find any other versions of the dynamicContent to copy files from: %s",_dynamicContent.getId());
                }
            }

            // If the DynamicContent is HTML we treat all resources as shared.
            if (manifest.isHtmlIndexType()) {
                Collection<Resource> resources = manifest.resources.values();
                // The array is sized to the collection, so it holds exactly every resource in the
                // manifest.
                Resource[] sharedResources = resources.toArray(new Resource[resources.size()]);
                manifest.sharedResources = sharedResources;
            }

            // Stored last, so an exception thrown earlier leaves the manifest unset and a later
            // run parses again.
            _dynamicContent.setManifest(_key, this, manifest);
            DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed manifest parse for %s %s at path %s",_dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_dynamicContent));
        }
    }

    @Override
    public String getThreadDescription() {
        // The content id labels the worker thread.
        return _dynamicContent.getId();
    }
}
