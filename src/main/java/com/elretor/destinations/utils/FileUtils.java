package com.elretor.destinations.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.escape.Escaper;
import com.google.common.io.Files;
import com.google.common.net.UrlEscapers;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.model.vo.Resource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides file system based operations such as delete and create.
 */
@Singleton
public class FileUtils {

    /**
     * The order matters: NFD is tried before NFC when resolving a path.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = new Normalizer.Form[] {
            Normalizer.Form.NFD,
            Normalizer.Form.NFC
    };

    /**
     * These are read when the class loads, so app resources must be available before FileUtils is
     * first touched. Index i is the unit for 1024^i bytes, from bytes up to terabytes.
     */
    private static final String[] FILE_SIZE_UNITS = new String[] {
            MainApplication.getResourceString(R.string.units_bytes),
            MainApplication.getResourceString(R.string.units_kilobytes),
            MainApplication.getResourceString(R.string.units_megabytes),
            MainApplication.getResourceString(R.string.units_gigabytes),
            MainApplication.getResourceString(R.string.units_terabytes)
    };

    @Inject
    public FileUtils() {
    }

    /**
     * Denotes the possible base directory locations
     */
    public enum DirectoryLocation {

        /**
         * Each constant owns its own lock, so directory creation is serialized per location and
         * not across locations.
         */
        CACHE, FINAL, DATA;

        /** Synchronization object when creating directories for this location */
        public final Object directoryLock = new Object();
    }

    /**
     * <p>Recursively delete everything in {@code dir}.</p>
     *
     * <p>
     * You can optionally supply a FileFilter. If supplied, only files that are accepted by the
     * filter will be deleted.
     * </p>
     *
     * @param dir directory to delete
     * @param filter filter for files
     * @return size of the directory that was deleted in bytes.
     */
    public long recursiveDelete(File dir, FileFilter filter) {
        long size = 0;
        try {

            // Children are deleted before their directory, because File.delete fails on a
            // non-empty directory. With a filter, only accepted plain files are removed and every
            // directory is kept. With null, the whole tree is removed.
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();

                if (files != null) {
                    for (File file : files) {
                        // The interrupt is checked before each child. Once it is set, the
                        // remaining children are skipped and the bytes deleted so far are
                        // returned. The flag is not cleared, so each enclosing call also stops at
                        // its next check.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("recursiveDelete is interrupted");
                        }

                        size += recursiveDelete(file, filter);
                    }
                }

                if (filter == null) {
                    deleteFile(dir);
                }
            } else {

                if (filter == null || filter.accept(dir)) {
                    // The length is read before deleting, because a deleted path reports length 0.
                    size += dir.length();

                    if (!deleteFile(dir)) { /* failed */
                        // On failure, the length read again from the same path is subtracted.
                        size -= dir.length();
                    }
                }
            }
        } catch (InterruptedException e) {
            // Stop deleting once the thread is interrupted.
        }
        return size;
    }

    /**
     * <p>Delete a file in such a way that it is guaranteed (at least if it is on a Posix
     * filesystem) that it will either be deleted successfully, or it will not have been modified
     * in the process of trying to delete it.</p>
     *
     * <p>The way we do this is by renaming the original file to a temp name, then deleting it.</p>
     *
     * @return true if the delete succeeded
     */
    public boolean deleteFile(File fileToDelete) {

        boolean deleted = false;

        if (fileToDelete != null) {
            // The temp name is the absolute path plus the current millis, e.g. "/a/b.txt" becomes
            // "/a/b.txt123". If the rename fails, nothing is deleted and false is returned. Null
            // input also returns false.
            File tempFile = new File(fileToDelete.getAbsolutePath() + System.currentTimeMillis());
            if (fileToDelete.renameTo(tempFile)) {
                deleted = tempFile.delete();
            }
        }
        return deleted;
    }

    /**
     * Create a File from a filepath string.
     *
     * @param filePath to build the file from
     * @return built file object
     */
    public File createFile(String filePath) {
        return new File(filePath);
    }

    /**
     * Create a File from a parent File and a String child.
     *
     * @param parent file object
     * @param child string representation of child file
     * @return built file object
     */
    public File createFile(File parent, String child) {
        return new File(parent, child);
    }

    /**
     * Append path names to an existing file object.
     *
     * @param baseFile object
     * @param pathToFileOrDirectory string to append to file
     * @return File object
     */
    public File appendPathToFile(File baseFile, String pathToFileOrDirectory) {
        // create file object
        return createFile(baseFile.getAbsolutePath() + File.separatorChar + pathToFileOrDirectory);
    }

    /**
     * Determine if a string exists on disk.
     *
     * @param path filepath string
     * @return true if path exists
     */
    public boolean pathExists(String path) {
        return (new File(path)).exists();
    }

    /**
     * Determine if a file exists on disk.
     *
     * @param file object
     * @return true if file exists
     */
    public boolean fileExists(File file) {
        return file.exists();
    }

    /**
     * Performs unicode normalization on the character sequence of {@code path} such that the
     * returned path string resolves to a file on disk.
     *
     * <p>If there is no need for unicode normalization, then this method will return the unchanged
     * {@code path} parameter.</p>
     *
     * @param path filepath string
     * @return encoded path string that resolves to a file on disk, or {@code path} if there was no
     * need to change the unicode character encoding
     */
    public String normalizeUnicodeInFilePath(String path) {
        // Only forms the path is not already in are tried, and the first one that exists on disk
        // wins. If none exists, or the original already exists, the input is returned unchanged.
        if (!pathExists(path)) { // no need to normalize unicode if the file exists as is:
            for (Normalizer.Form unicodeForm : UNICODE_NORMALIZATION_FORMS) {
                if (!Normalizer.isNormalized(path, unicodeForm)) {
                    // normalize and return a path that exists on disk
                    String normalizedPath = Normalizer.normalize(path, unicodeForm);
                    if(pathExists(normalizedPath)) {
                        return normalizedPath;
                    }
                    /* else, the other normalization form might resolve to a file on the disk.. */
                }
            }
        }
        return path;
    }

    /**
     * Method to get size of the directory. This method is called recursively.
     * @param f A file object representing a directory in the device.
     * @return Size of the directory represented by the file object in bytes.
     */
    public long getDirectorySize(File f) {
        long size = 0;
        // A missing path gives 0. A plain file also gives 0, because listFiles returns null for
        // it. Only files inside directories are counted.
        if (f.exists()) {
            File[] files;
            files = f.listFiles();

            // Files could be null if IO exception occurs
            // Also if directory has 0 files this loop should be skipped
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        size += getDirectorySize(files[i]);
                    } else {
                        size += files[i].length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Converts filesize in bytes to an appropriate localizable representation.
     * @param numBytes size of the file in bytes.
     * @return The size of file in appropriate units.
     */
    public Pair<String, String> getReadableFileSize(long numBytes) {
        // Zero and negative sizes both give "0" with an empty unit.
        if(numBytes <= 0) {
            return new Pair<>("0", "");
        } else {
            // This picks the power of 1024. For 1,500,000 bytes: 6.18 / 3.01 = 2.05, truncated to
            // 2, and 1,500,000 / 1,048,576 = 1.43, formatted "1.4" with the megabytes unit. For
            // 1023 bytes the power is 0, giving "1,023" bytes.
            int digitGroups = (int) (Math.log10(numBytes) / Math.log10(1024));
            DecimalFormat df = new DecimalFormat("#,##0.#");
            return new Pair<>(df.format(numBytes / Math.pow(1024, digitGroups)), FILE_SIZE_UNITS[digitGroups]);
        }
    }

    /**
     * Determines if disk specified by the parameter is writable.
     * @param file object
     * @return true if writable
     */
    public boolean canWriteCompat(File file) {
        if (file == null) {
            return false;
        }

        String state = EnvironmentCompat.getStorageState(file);
        // A mounted volume counts as writable without checking the file. canWrite is consulted
        // only when the state is unknown, and any other state, such as read-only, gives false.
        if (Environment.MEDIA_MOUNTED.equals(state) || (Environment.MEDIA_UNKNOWN.equals(state) && file.canWrite())) {
                return true;
        }

        return false;
    }

    /**
     * <p>Conveience method that concatenates an existing {@code parent} File with a series of
     * {@code paths} (by utilizing the File(File, String) constructor).</p>
     *
     * <p>This method will return a new File object that can be use by other FileUtils methods.
     * </p>
     *
     * <p>For example:
     * <pre>
     *     // original code:
     *     File file1 = new File(new File(rootFile, "path1"), "path2");
     *     ...
     *     // refactored code to use FileUtils:
     *     File file2 = _fileUtils.buildPath(rootFile, "path1", "path2");
     *     ...
     * </pre>
     * </p>
     *
     * @param parent The root folder that all other folders inherit from.
     * @param paths The path segments to append in order.
     * @return the resulting File after concatenating all parameters.
     */
    public File buildPath(File parent, String... paths) {
        File file = parent;
        for(String path : paths) {
            // With a null parent, the first segment becomes a File on its own. With no segments,
            // parent is returned unchanged, even if null. For example, buildPath(root, "a", "b")
            // gives root/a/b.
            if(file == null) {
                file = new File(path);
            } else {
                file = new File(file, path);
            }
        }
        return file;
    }

    /**
     * Ensures a local directory exists and returns it, if true.
     * @param directory - the file directory
     * @param directoryLocation - The intended directory Location
     * @return the {@link File} representing the directory or null if there was an error. The directory
     * must exist upon returning if it returns a File.
     */
    public File ensureDirExists(File directory, DirectoryLocation directoryLocation) {

        // mkdirs also returns false when the directory appeared in the meantime, e.g. made by code
        // not holding this lock. The second exists check keeps that case from being treated as a
        // failure.
        synchronized (directoryLocation.directoryLock) {
            if (!directory.exists() && !directory.mkdirs()) {
                // We failed to make the directory.
                if (!directory.exists()) {
                    // It was not created by anyone else in the meantime either.
                    DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", directory);
                    directory = null;
                }
            }
        }
        return directory;
    }

    /**
     * Wraps guava's Files.readFirstLine
     * @param file to read
     * @param charset to use
     * @return the first line of the file
     * @throws IOException
     */
    public String readFirstLine(File file, Charset charset) throws IOException {
        return Files.readFirstLine(file, charset);
    }

    /**
     * Wraps guava's Files.write
     * @param from array of byte data
     * @param to file to write to
     * @throws IOException
     */
    public void write(byte[] from, File to) throws IOException{
        Files.write(from, to);
    }

    /**
     * Wraps guava's Files.touch
     * @param file to touch
     */
    public void touch(File file) throws IOException{
        Files.touch(file);
    }

    /**
     * Available space on the SD card.
     *
     * @return - number of bytes available
     */
    public long getAvailableSpaceOnSdCard() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        // This is the space free to apps on the primary external storage, not the volume's total
        // free space.
        return stat.getAvailableBytes();
    }

    /**
     * Copy file to a target
     *
     * @param src source file
     * @param dst target file
     * @throws IOException
     */
    public void copy(File src, File dst) throws IOException {

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            // If opening the output fails, the finally block still closes the input channel. The
            // destination is created or truncated.
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            long size = inChannel.size();
            long position = 0;
            while (position < size) {
                long transferred = inChannel.transferTo(position, size - position, outChannel);
                if (transferred <= 0) {
                    throw new IOException("Copy ended early at " + position + " of " + size + " bytes");
                }
                position += transferred;
            }
        } finally {
            if (inChannel != null){
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Copies files from a source purgeable to a target purgeable if they have matching md5 sums
     * and lengths.
     *
     * @param sourcePurgeable to copy files from
     * @param sourceResourceMap of md5 hashes that map to resources
     * @param hrefSourceFrontTrim is removed from the source file path string
     * @param destinationPurgeable to copy files to
     * @param destinationResources to copy
     * @param hrefDestinationFrontTrim is removed from the destination file path string
     * @return true if purgeable copy was successfull
     * @throws IOException
     */
    public boolean copyMatchingResourcesBetweenPurgeables(Purgeable sourcePurgeable,
                                                          HashMap<String, Resource> sourceResourceMap,
                                                          int hrefSourceFrontTrim,
                                                          Purgeable destinationPurgeable,
                                                          Collection<Resource> destinationResources,
                                                          int hrefDestinationFrontTrim) throws IOException {

        DpsLog.v(DpsLogCategory.DOWNLOAD, "Copying files between two versions of a purgeable. Source purgeable %s has %d files and %d trim. Destination purgeable is %s"
                        + " and has %d files to compare and %d trim.",
                sourcePurgeable.getLocalStorageId(), sourceResourceMap.size(), hrefSourceFrontTrim,
                destinationPurgeable.getLocalStorageId(), destinationResources.size(), hrefDestinationFrontTrim);

        boolean copiedAtLeastOneFile = false;
        // Hrefs are trimmed and then appended directly to the root path, so a trimmed href must
        // start with a separator. For example, root "/r" and href "abc/img/a.png" with trim 3 give
        // "/r/img/a.png". A trim longer than the href throws.
        String sourceRootPath = sourcePurgeable.getRoot().getAbsolutePath();
        String destinationRootPath = destinationPurgeable.getRoot().getAbsolutePath();
        File destinationFile;
        for (Resource destinationResource : destinationResources) {
            // Generate a destination file that will be copied to if possible.
            String href = destinationResource.href.substring(hrefDestinationFrontTrim);

            // If we already have this file, do not try to copy it. We don't expect it to differ.
            destinationFile = createFile(destinationRootPath + href);
            // An existing destination file is never overwritten and does not count toward the
            // return value.
            if(destinationFile.exists()) {
                continue;
            }

            // Look for a source resource with the same md5 that will be copied from if possible.
            Resource sourceResource = sourceResourceMap.get(destinationResource.md5);
            // Sources are matched by md5 alone, so the map must be keyed by md5.
            if(sourceResource == null) {
                continue;
            }

            String sourceHref = sourceResource.href.substring(hrefSourceFrontTrim);
            // If the file exists, source and destination files are the same length, we can copy the file.
            File sourceFile = createFile(sourceRootPath + sourceHref);
            // The file is copied only when the source's size on disk equals its recorded length
            // and both recorded lengths agree.
            if (sourceFile.exists() && sourceFile.length() == sourceResource.length
                    && sourceResource.length == destinationResource.length) {

                // Copy the file from source to the destination.
                DpsLog.v(DpsLogCategory.ENTITY_DOWNLOAD, "Copying matching resource \"%s\" from \"%s\" to \"%s\".", destinationResource.href, sourceFile, destinationFile);
                destinationFile.getParentFile().mkdirs();
                // An IOException here ends the loop, and files already copied stay in place.
                copy(sourceFile, destinationFile);

                copiedAtLeastOneFile = true;
            }
        }
        return copiedAtLeastOneFile;
    }

    /**
     * Move a file. Attempts to use an atomic move operation, but can fall back to a regular move
     * depending on the file system.
     *
     * @throws IOException
     *            if an error occurs while copying the file
     */
    public void moveFile(File src, File dst) throws IOException {
        Files.move(src, dst);
    }


    /**
     * Creates a Buffered File Output Stream
     * @param output The file that we want to append
     * @return the buffered FileOutputStream
     * @throws FileNotFoundException
     */
    public OutputStream createFileOutputStream(final File output) throws FileNotFoundException {
        // Opens in append mode, so existing content is kept. The caller must close the stream to
        // flush the buffer.
        return new BufferedOutputStream(new FileOutputStream(output, true));
    }

    /**
     * Escapes an ASCII-encoded string so that it can be used as a uri fragment or a "safe" local path (i.e. in a web
     * browser).
     * @param string - A decoded package path.
     * @return escaped uri fragment.
     */
    public String getEscapedPath(String string) {
        Escaper escaper = UrlEscapers.urlFragmentEscaper();
        // The fragment escaper leaves "/" as is, so separators survive, e.g. "/a b/c.html" gives
        // "/a%20b/c.html".
        return escaper.escape(string);
    }
}
