/*
 * Classifies download failures for callers. convertIOException turns an IOException into a
 * DistributionException with a viewer error code. getDownloadFailureType maps such an exception to
 * a coarse category. Conversion checks the exception type, then the live network state, then free
 * storage, in that order.
 */
package com.elretor.destinations.utils;

import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.operation.exceptions.DistributionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

import org.apache.http.HttpStatus;

@Singleton
public class ExceptionUtils {

    // Constants
    public enum DownloadFailureType { NETWORK, FULL_DISK, AUTHENTICATION, OTHER }

    // Data members
    private final NetworkUtils _networkUtils;
    private final FileUtils _fileUtils;

    @Inject
    public ExceptionUtils(NetworkUtils networkUtils, FileUtils fileUtils) {
        _networkUtils = networkUtils;
        _fileUtils = fileUtils;
    }

    public DistributionException convertIOException(IOException e) {
        DistributionException newException;

        // The first match wins; SocketTimeoutException is an InterruptedIOException, so timeouts
        // count as no network. Converted exceptions carry -1 as response code.
        if ((e instanceof SocketException) || (e instanceof UnknownHostException) || (e instanceof InterruptedIOException)
                || (e instanceof SSLException))
        {
            // No network error
            newException = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);
        }
        else if ( !_networkUtils.isOnline() ) {
            // No network error based upon actual network state
            newException = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);
        }
        else if (_fileUtils.getAvailableSpaceOnSdCard() < 30e6)
        {
            // We cannot tell the real cause, but out of disk space is the most likely given we have a small amount of disk space left
            newException = new DistributionException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "Out of disk space error", e, null, -1);
        }
        else
        {
            // Something else went wrong, unknown cause
            newException = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "Unknown Error", e, null, -1);
        }

        return newException;
    }

    public DownloadFailureType getDownloadFailureType(Throwable throwable ) {

        // OTHER is kept for null and for any throwable that is not a DistributionException, since
        // instanceof is false for null.
        DownloadFailureType downloadFailureType = DownloadFailureType.OTHER;

        if ( throwable instanceof DistributionException ) {

            DistributionException distributionError = (DistributionException)throwable;
            ViewerExceptionCode errorCode = distributionError.getErrorCode();

            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                downloadFailureType = DownloadFailureType.NETWORK;
            } else if (errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD) {
                downloadFailureType = DownloadFailureType.FULL_DISK;
            }
            else {
                // Reached only for codes other than network and space. 401 or 403 give
                // AUTHENTICATION; any other code, including the -1 from convertIOException, stays
                // OTHER.
                int responseCode = distributionError.getResponseCode();

                if (responseCode == HttpStatus.SC_UNAUTHORIZED || responseCode == HttpStatus.SC_FORBIDDEN) {
                    downloadFailureType = DownloadFailureType.AUTHENTICATION;
                }
            }

        }

        return downloadFailureType;
    }
}
