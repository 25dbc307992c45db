/*
 * Exercises the operation lifecycle against the application's object graph and a MockWebServer
 * started per test. Tests create operations through OperationFactory or
 * OneFileDownloadOperation.create, or inject anonymous subclasses with inject(). They start them
 * and block in finish(), which bounds waitForCompletion to 20 seconds. record() captures
 * state-change, work-done and removed signals in arrival order so exact sequences can be asserted.
 * serveSlowly throttles the body so a download can be caught mid-transfer for cancel and pause.
 */
package com.elretor.destinations.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.operation.purge.UpdateAccessedTimeOperation;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import dagger.ObjectGraph;
import okhttp3.mockwebserver.Dispatcher;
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
public class OperationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ObjectGraph graph;
    private OperationFactory factory;
    private MockWebServer server;
    /**
     * setUp fills this 256 KiB body with i * 31 cast to a byte, so a wrong offset shows up as
     * different content: index 1 holds 31, and index 9 gives 279, which wraps to 23.
     */
    private final byte[] body = new byte[256 * 1024];
    // Signals hold their handlers weakly; the test keeps them here.
    private final List<Object> handlers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        graph = MainApplication.getApplication().getApplicationGraph();
        factory = graph.get(OperationFactory.class);
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        server = new MockWebServer();
        // A fresh server per test gives each test its own port and request count; tearDown shuts
        // it down.
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private TestPurgeable newOwner() throws Exception {
        return new TestPurgeable(tmp.newFolder());
    }

    /** Records state changes, work done and removal, in the order they happen. */
    private List<String> record(Operation<?> op, final CountDownLatch removed) {
        // Synchronized because the signal handlers may run on the operation's worker thread while
        // the test reads the list.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        Signal.Handler<Operation> state = data -> events.add(data.getState().name());
        Signal.Handler<Operation> done = data -> events.add("workDone");
        Signal.Handler<Operation> gone = data -> {
            events.add("removed");
            removed.countDown();
        };
        // Without these references the handlers could be garbage-collected before the operation
        // finishes, and events would go missing.
        handlers.add(state);
        handlers.add(done);
        handlers.add(gone);
        ((Operation) op).getStateChangeSignal().add(state);
        ((Operation) op).getWorkDoneSignal().add(done);
        ((Operation) op).getRemovedSignal().add(gone);
        // The list keeps filling after return, so callers check it only once the operation is
        // done.
        return events;
    }

    /** Answers "/file" with the body, sent slowly, and a Range request with the rest of it. */
    private void serveSlowly() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A resume request carries a Range header; a first request has none.
                String range = request.getHeader("Range");
                if (range != null) {
                    // Drops the "bytes=" prefix and the trailing dash of an open range, so
                    // "bytes=8192-" gives from = 8192.
                    int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                    // Sends only the tail from that offset, so the byte comparison in the pause
                    // test passes only if the client appends it to what it kept.
                    return new MockResponse().setResponseCode(206)
                            .setBody(new Buffer().write(body, from, body.length - from));
                }
                // Throttled to 8 KiB every 50 ms, so 256 KiB takes 32 steps, about 1.6 s, leaving
                // time to pause or cancel mid-transfer.
                return new MockResponse().setBody(new Buffer().write(body))
                        .throttleBody(8 * 1024, 50, TimeUnit.MILLISECONDS);
            }
        });
    }

    private static void waitFor(File file) throws InterruptedException {
        // Polls at most 200 times at 20 ms, about 4 s, until the file exists and holds at least
        // one byte.
        for (int i = 0; i < 200 && !(file.isFile() && file.length() > 0); i++) {
            Thread.sleep(20);
        }
        assertTrue("download never started writing " + file, file.isFile() && file.length() > 0);
    }

    @Test
    public void runsFromStartToCompletedWithItsSignalsInOrder() throws Exception {
        TestPurgeable owner = newOwner();
        UpdateAccessedTimeOperation op = factory.createUpdateAccessedTimeOperation(owner, 1234L);
        CountDownLatch removed = new CountDownLatch(1);
        List<String> events = record(op, removed);

        assertTrue(op.getId().startsWith("Native-"));
        // A state-changing operation holds its owner's slot from setOwner(owner, true) on.
        assertSame(op, owner.getCurrentStateChangingOperation());

        op.start();
        finish(op);
        // finish() returns at completion; the latch makes sure the removed signal, last in the
        // expected order, has also fired before events is read.
        assertTrue(removed.await(5, TimeUnit.SECONDS));

        assertEquals(OperationState.COMPLETED, op.getState());
        // On success workDone comes before COMPLETED; the failure test below expects FAILED before
        // workDone.
        assertArrayEquals(new String[]{"ACTIVE", "workDone", "COMPLETED", "removed"}, events.toArray());
        // The owner received 1234 through setLastAccessedTime, and the key it was given was valid
        // at that moment.
        assertEquals(1234L, owner.lastAccessedTime);
        assertTrue("the work ran with the owner's key", owner.keyWasValid);
        assertNull(owner.getCurrentStateChangingOperation());
        // Once the operation completes, the delegate no longer accepts its key.
        assertFalse("the owner's key is replaced on completion", owner.validateKey(op._key));

        // A finished operation refuses another start with DoubleStartException.
        try {
            op.start();
            fail("second start");
        } catch (Operation.DoubleStartException expected) {
        }
    }

    @Test
    public void failingWorkEndsFailedWithItsThrowable() throws Exception {
        TestPurgeable owner = newOwner();
        // TestPurgeable.persist throws this exact instance, and the test expects the same object
        // back from getThrowable.
        owner.persistFailure = new SQLException("disk gone");
        UpdateAccessedTimeOperation op = factory.createUpdateAccessedTimeOperation(owner, 1L);
        CountDownLatch removed = new CountDownLatch(1);
        List<String> events = record(op, removed);

        // run() on the test thread instead of start(), so the operation has finished when it
        // returns and no wait is needed.
        op.run();

        assertEquals(OperationState.FAILED, op.getState());
        assertSame(owner.persistFailure, op.getThrowable());
        // No COMPLETED appears; workDone and removed still follow the failure.
        assertArrayEquals(new String[]{"ACTIVE", "FAILED", "workDone", "removed"}, events.toArray());
        // A failed operation still frees its owner's slot.
        assertNull(owner.getCurrentStateChangingOperation());
    }

    @Test
    public void waitingForAnOperationThatWasNeverStartedFails() throws Exception {
        UpdateAccessedTimeOperation op = factory.createUpdateAccessedTimeOperation(newOwner(), 1L);
        try {
            // Never started, so waiting is refused with INVALID_OPERATION_STATE instead of
            // blocking.
            op.waitForCompletion();
            fail("waited for an operation that was never started");
        } catch (OperationException expected) {
            assertEquals(ViewerExceptionCode.INVALID_OPERATION_STATE, expected.getErrorCode());
        }
    }

    @Test
    public void aSecondStateChangingOperationWaitsForAStartedHolderButNotForOneNeverStarted() throws Exception {
        TestPurgeable owner = newOwner();
        // Created first, holder takes the owner's state-changing slot, so second is created while
        // the slot is taken.
        UpdateAccessedTimeOperation holder = factory.createUpdateAccessedTimeOperation(owner, 1L);
        UpdateAccessedTimeOperation second = factory.createUpdateAccessedTimeOperation(owner, 2L);
        assertSame(holder, owner.getCurrentStateChangingOperation());
        // The holder is started but still waits in its executor's queue.
        final List<Runnable> queue = new ArrayList<>();
        // This executor only queues the command, so holder counts as started while its work has
        // not run.
        holder.start(new BackgroundExecutor() {
            @Override
            public void execute(Runnable command) {
                queue.add(command);
            }
        });
        // second runs on its own thread because its run() blocks until holder gives up the slot.
        Thread worker = new Thread(second);
        worker.start();
        // After 200 ms second can only be alive if it is waiting.
        Thread.sleep(200);
        assertTrue("the second operation waits for the slot", worker.isAlive());

        // Running the queued work completes holder and frees the slot, which lets second go on.
        queue.get(0).run();
        worker.join(5000);
        assertEquals(OperationState.COMPLETED, holder.getState());
        assertEquals(OperationState.COMPLETED, second.getState());
        // 2 and not 1, since second ran after holder.
        assertEquals(2L, owner.lastAccessedTime);

        // Created but never started, this operation holds the slot with nothing to finish it;
        // refused, run next, fails at once with IllegalArgumentException instead of waiting, and
        // the time stays 2.
        factory.createUpdateAccessedTimeOperation(owner, 3L);
        UpdateAccessedTimeOperation refused = factory.createUpdateAccessedTimeOperation(owner, 4L);
        refused.run();
        assertEquals(OperationState.FAILED, refused.getState());
        assertTrue(refused.getThrowable() instanceof IllegalArgumentException);
        assertEquals(2L, owner.lastAccessedTime);
    }

    @Test
    public void cancellingAnOperationThatNeverStartedCompletesIt() throws Exception {
        TestPurgeable owner = newOwner();
        OneFileDownloadOperation op = OneFileDownloadOperation.create(graph, server.url("/file").toString(), owner);
        CountDownLatch removed = new CountDownLatch(1);
        List<String> events = record(op, removed);

        // Only the call that changes the state returns true.
        assertTrue(op.cancel());
        assertFalse("a second cancel changes nothing", op.cancel());
        finish(op);

        assertEquals(OperationState.CANCELLED, op.getState());
        // Neither ACTIVE nor workDone appears: the work never began.
        assertArrayEquals(new String[]{"CANCELLED", "removed"}, events.toArray());
        // Started afterwards, it does no work.
        op.start();
        // 200 ms later no request has reached the server, so a cancelled operation queues no
        // download when started.
        Thread.sleep(200);
        assertEquals(0, server.getRequestCount());
        assertEquals(OperationState.CANCELLED, op.getState());
    }

    @Test
    public void cancellingARunningDownloadStopsIt() throws Exception {
        serveSlowly();
        OneFileDownloadOperation op = OneFileDownloadOperation.create(graph, server.url("/file").toString(), newOwner());

        op.start();
        // Waits until the first bytes reach tmp/file.bin, so cancel hits an active transfer.
        waitFor(op.getTemp());
        assertTrue(op.cancel());
        finish(op);

        assertEquals(OperationState.CANCELLED, op.getState());
        // Nothing reached files/file.bin and onOperationSuccess never ran.
        assertFalse(op.getDestination().exists());
        assertFalse(op.succeeded);
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        serveSlowly();
        OneFileDownloadOperation op = OneFileDownloadOperation.create(graph, server.url("/file").toString(), newOwner());

        op.start();
        waitFor(op.getTemp());
        assertTrue(op.pause());
        assertEquals(OperationState.PAUSED, op.getState());
        assertFalse("only an ACTIVE operation can be paused", op.pause());
        // Gives any in-flight write time to settle, since the Range check below needs kept to be
        // the final size of the temp file.
        Thread.sleep(300);
        long kept = op.getTemp().length();
        // Strictly between zero and 256 KiB, so the pause landed mid-transfer.
        assertTrue(kept > 0 && kept < body.length);

        assertTrue(op.resume());
        finish(op);

        assertEquals(OperationState.COMPLETED, op.getState());
        assertTrue(op.succeeded);
        // Equal bytes show the 206 tail was appended after the kept prefix.
        assertArrayEquals(body, Files.readAllBytes(op.getDestination().toPath()));
        // The first request is the throttled full download; the second, the resume, must ask from
        // exactly kept, e.g. "bytes=40960-" for 40960 kept bytes.
        server.takeRequest();
        RecordedRequest second = server.takeRequest();
        assertEquals("bytes=" + kept + "-", second.getHeader("Range"));
    }

    @Test
    public void listAndBucketFinishWhenTheirChildrenFinish() throws Exception {
        // /missing answers 404; any other path gets the whole body at once, unthrottled.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/missing") ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(new Buffer().write(body));
            }
        });
        final TestPurgeable firstOwner = newOwner();
        final TestPurgeable secondOwner = newOwner();
        final List<OneFileDownloadOperation> children = new ArrayList<>();

        // Both items need the operation, and each one creates, starts and returns one download
        // into its own owner.
        OperationList list = new OperationList() {
            @Override
            protected OperationListItem[] getItems() {
                return new OperationListItem[]{childItem(firstOwner, "/file"), childItem(secondOwner, "/file")};
            }

            // Each child gets its own owner, so their tmp and files folders do not collide.
            private OperationListItem childItem(final TestPurgeable owner, final String path) {
                return new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        return true;
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {
                        OneFileDownloadOperation op = OneFileDownloadOperation.create(graph, server.url(path).toString(), owner);
                        children.add(op);
                        op.start();
                        return op;
                    }
                };
            }
        };
        // Anonymous operations skip the factory, so inject() fills their fields before start.
        inject(list);
        list.start();
        finish(list);
        assertEquals(OperationState.COMPLETED, list.getState());
        // Both items needed the operation, so both were submitted.
        assertEquals(2, children.size());
        for (OneFileDownloadOperation child : children) {
            assertEquals(OperationState.COMPLETED, child.getState());
            assertArrayEquals(body, Files.readAllBytes(child.getDestination().toPath()));
        }

        // A bucket runs its children side by side, waits for all, then fails with the failure.
        final TestPurgeable missingFileOwner = newOwner();
        final TestPurgeable fileOwner = newOwner();
        // Synchronized because the bucket's children may be submitted from different threads.
        final List<OneFileDownloadOperation> bucketChildren = Collections.synchronizedList(new ArrayList<OneFileDownloadOperation>());
        OperationBucket bucket = new OperationBucket() {
            @Override
            protected OperationBucketItem[] getItems() {
                return new OperationBucketItem[]{childItem(missingFileOwner, "/missing"), childItem(fileOwner, "/file")};
            }

            private OperationBucketItem childItem(final TestPurgeable owner, final String path) {
                return new OperationBucketItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        return true;
                    }

                    @Override
                    public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                        OneFileDownloadOperation op = OneFileDownloadOperation.create(graph, server.url(path).toString(), owner);
                        bucketChildren.add(op);
                        op.start();
                        return op;
                    }
                };
            }

            // No initial progress is given, and the success and failure hooks below do nothing.
            @Override
            protected com.elretor.destinations.operation.FileListDownloadProgress getInitialDownloadProgress() {
                return null;
            }

            @Override
            protected void onOperationSuccess() {
            }

            @Override
            protected void onOperationFailure() {
            }
        };
        inject(bucket);
        bucket.start();
        finish(bucket);
        assertEquals(OperationState.FAILED, bucket.getState());
        // Expects the /missing child, listed first, at index 0: it fails on the 404 while the
        // /file child still completes.
        assertEquals(OperationState.FAILED, bucketChildren.get(0).getState());
        assertEquals(OperationState.COMPLETED, bucketChildren.get(1).getState());
        assertTrue(bucket.getThrowable() instanceof DistributionException);
        // The bucket's throwable carries the HTTP status of the failing child, here 404.
        assertEquals(404, ((DistributionException) bucket.getThrowable()).getResponseCode());
    }

    @Test
    public void progressHandlerShowsAnActiveOperationsZeroProgressAtOnce() throws Exception {
        final CountDownLatch working = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // doWork reports progress, signals that it is running, then blocks on release so the
        // operation stays ACTIVE while the handler is asked.
        final Operation<OperationProgress> op = new Operation<OperationProgress>(false) {
            @Override
            protected void doWork() throws Throwable {
                updateProgress(new FileListDownloadProgress(100));
                working.countDown();
                release.await();
            }
        };
        inject(op);
        op.start();
        assertTrue(working.await(5, TimeUnit.SECONDS));
        final List<Float> shown = new ArrayList<>();
        // postRunnable runs the task inline, so setProgress is called on this thread before
        // setNeedsProgressUpdate returns.
        OperationProgressHandler handler = new OperationProgressHandler() {
            @Override
            protected Operation<OperationProgress> getOperation() {
                return op;
            }

            @Override
            protected void setProgress(float percent) {
                shown.add(percent);
            }

            @Override
            protected void postRunnable(Runnable r) {
                r.run();
            }
        };
        // Timed to show the update comes at once rather than after a delay.
        long start = System.nanoTime();
        handler.setNeedsProgressUpdate();
        long took = System.nanoTime() - start;
        release.countDown();
        finish(op);
        // Exactly one update, showing 0 percent.
        assertEquals(Collections.singletonList(0f), shown);
        // The call must return in under one second.
        assertTrue("took " + took + " ns", took < TimeUnit.SECONDS.toNanos(1));
    }

    /** waitForCompletion, failing instead of hanging when the operation never completes. */
    private static void finish(final Operation<?> op) throws Exception {
        // waitForCompletion runs on a separate thread so the test thread can give up after 20
        // seconds; shutdownNow interrupts the waiter if it is still blocked.
        ExecutorService waiter = Executors.newSingleThreadExecutor();
        try {
            waiter.submit(() -> {
                op.waitForCompletion();
                return null;
            }).get(20, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new AssertionError("never completed: " + op);
        } finally {
            waiter.shutdownNow();
        }
    }

    /**
     * Fills the same fields as OneFileDownloadOperation.create, minus the purge manager and file
     * utilities, then postConstruct; must run before start.
     */
    private void inject(Operation<?> op) {
        op._operationManager = graph.get(OperationManager.class);
        op._signalFactory = factory._signalFactory;
        op._backgroundExecutor = factory._executor;
        op.postConstruct();
    }
}
