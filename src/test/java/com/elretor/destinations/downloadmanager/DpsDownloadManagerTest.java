/*
 * Tests the download manager taken from the application graph against a local MockWebServer. Each
 * test enqueues a canned response, starts one task through download, and blocks on the task's done
 * latch before checking the reported status, the progress, the files on disk and the recorded
 * request. The success case checks that the body lands at its final path and that the temporary
 * copy under tmp/ is gone. The failure cases check that a 404 and an md5 mismatch both end FAILED
 * with an error code and leave no file at either path.
 */
package com.elretor.destinations.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.utils.NameValuePair;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DpsDownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MockWebServer server;
    private DpsDownloadManager manager;
    /**
     * 200 KiB (204800 bytes), filled in setUp with a repeating pattern so that a truncated or
     * shifted copy fails assertArrayEquals.
     */
    private final byte[] body = new byte[200 * 1024];

    /** Keeps what a task reports. */
    private static class Response implements IDpsDownloadTaskResponse {
        /**
         * Counted down once, in onTaskDone; download waits on it for up to 10 seconds, so a task
         * that never finishes fails the test instead of hanging it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * The callbacks may run on a thread other than the test's, hence volatile fields.
         */
        volatile boolean started;
        /**
         * -1 lets an assertion tell "no progress reported" apart from a real count of 0.
         */
        volatile long transferred = -1;
        volatile long total = -1;
        volatile DpsDownloadTaskStatus status;
        volatile Throwable throwable;

        @Override
        public void onTaskStarted(DpsDownloadTask downloadTask) {
            started = true;
        }

        @Override
        public void onTaskProgress(DpsDownloadTask downloadTask, long transferredBytes, long totalBytes) {
            transferred = transferredBytes;
            total = totalBytes;
        }

        @Override
        public void onTaskDone(DpsDownloadTask downloadTask, DpsDownloadTaskStatus status, Throwable throwable) {
            // Set before countDown, so the test reads them once await returns, because the latch
            // orders these writes before the wait's return.
            this.status = status;
            this.throwable = throwable;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        manager = MainApplication.getApplication().getApplicationGraph().get(DpsDownloadManager.class);
        for (int i = 0; i < body.length; i++) {
            // The cast wraps modulo 256; for example, i = 37 gives 259, stored as 3.
            body[i] = (byte) (i * 7);
        }
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Response download(String path, String md5, File to) throws Exception {
        Response response = new Response();
        // The temporary file has the destination's name under tmp/, so file.bin downloads to
        // <root>/tmp/file.bin first; the X-Test header is checked later on the recorded request.
        DpsDownloadTask task = manager.createDownload(server.url(path).url(), new File(tmp.getRoot(), "tmp/" + to.getName()), to, md5,
                Collections.singletonList(new NameValuePair("X-Test", "yes")), null, null, false, response);
        task.start();
        // await returns false on timeout, which turns a stuck task into a failed assertion.
        assertTrue("download did not finish", response.done.await(10, TimeUnit.SECONDS));
        return response;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // Each byte becomes exactly two lowercase hex digits, giving a 32-character string
            // that compares with the md5 the manager is given.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void downloadsAFileIntoPlace() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        File to = new File(tmp.getRoot(), "files/a/file.bin");

        // The md5 of the exact body is passed, so the check passes.
        Response response = download("/file.bin", md5(body), to);

        assertEquals(DpsDownloadTaskStatus.SUCCEEDED, response.status);
        assertTrue(response.started);
        assertEquals(body.length, response.transferred);
        assertEquals(body.length, response.total);
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
        // After a successful move, the temporary copy must not remain.
        assertFalse(new File(tmp.getRoot(), "tmp/file.bin").exists());
        // takeRequest returns the first request the server received, the only one here.
        RecordedRequest request = server.takeRequest();
        assertEquals("/file.bin", request.getPath());
        assertEquals("yes", request.getHeader("X-Test"));
    }

    @Test
    public void failedDownloadsLeaveNothingInPlace() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        File missing = new File(tmp.getRoot(), "files/missing.bin");

        // No md5 is given, so the 404 alone causes the failure.
        Response notFound = download("/missing.bin", null, missing);

        assertEquals(DpsDownloadTaskStatus.FAILED, notFound.status);
        // The status code travels on the exception as an error code and also as a raw response
        // code.
        DistributionException error = (DistributionException) notFound.throwable;
        assertSame(ViewerExceptionCode.NOT_FOUND, error.getErrorCode());
        assertEquals(404, error.getResponseCode());
        assertFalse(missing.exists());

        // A body that does not match its md5 is not moved into place.
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        File corrupt = new File(tmp.getRoot(), "files/corrupt.bin");

        // The md5 of {1, 2, 3} cannot match the 200 KiB body, so the task must fail with
        // INVALID_MD5 and delete both the final and the temporary file.
        Response mismatch = download("/corrupt.bin", md5(new byte[]{1, 2, 3}), corrupt);

        assertEquals(DpsDownloadTaskStatus.FAILED, mismatch.status);
        assertSame(ViewerExceptionCode.INVALID_MD5, ((DistributionException) mismatch.throwable).getErrorCode());
        assertFalse(corrupt.exists());
        assertFalse(new File(tmp.getRoot(), "tmp/corrupt.bin").exists());
    }
}
