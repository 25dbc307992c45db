/*
 * Turns a tree of overlay actions into Runnables and runs them. createTaskForAction walks the
 * action recursively: groups become parallel or sequence tasks whose sub-tasks are built the same
 * way, sleeps become thread sleeps, open-link actions are handed to the navigation controller on
 * the UI thread, and other overlay actions run on a target overlay view. Simple actions built
 * inside a group wait for their target to call done or cancel, and this is how a sequence keeps
 * its steps in order. Cancellation travels as CancellationException: an interrupted wait or a
 * cancelled target throws it, and the group tasks catch it to end their loops.
 */
package com.elretor.destinations.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.articlemodel.BaseOverlayAction;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.OpenLinkAction;
import com.elretor.destinations.articlemodel.OverlayAction;
import com.elretor.destinations.articlemodel.OverlayActionGroup;
import com.elretor.destinations.articlemodel.SleepOverlayAction;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.NavigationController;
import com.elretor.destinations.content.overlays.ButtonOverlayView;
import com.elretor.destinations.content.overlays.IOverlayView;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.UriUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class OverlayActionTasks {

    /**
     * Recursive factory behind createTaskForAction. forGroup is true for every action reached
     * through a group and decides whether a simple action blocks. It returns null, after logging,
     * for a null action or a type it does not handle.
     */
    private static Runnable internalCreateTaskForAction(final CollectionContext context,
                                                        final BaseOverlayAction action,
                                                        final IOverlayView sender,
                                                        final String buttonId,
                                                        OnEventOverlayBinding.Type event,
                                                        final boolean forGroup) {

        Runnable runnable = null;

        // Action groups run their sub-actions either in parallel or in sequence
        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                // A parallel group with exactly one action is unwrapped to that child, so no
                // executor or latch is used and the group's loopCount is not applied. Example:
                // PARALLEL holding one 500 ms sleep runs as a plain SleepActionTask.
                if (group.actions != null
                        && group.actions.size() == 1) {
                    BaseOverlayAction first = group.actions.get(0);
                    runnable = internalCreateTaskForAction(context, first, sender, buttonId, event, forGroup);
                } else {
                    runnable = new ParallelActionTask(context, group, sender, buttonId, event);
                }
            } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                // A group whose type is neither PARALLEL nor SEQUENCE gets no task and reaches the
                // log below.
                runnable = new SequenceActionTask(context, group, sender, buttonId, event);
            }

        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction sleepAction = (SleepOverlayAction) action;
            // A loopCount of zero or less counts as one pass, and the passes are folded into a
            // single sleep. Example: 200 ms with loopCount 3 sleeps 600 ms once; with loopCount 0
            // or -1 it sleeps 200 ms.
            int loops = (sleepAction.loopCount > 0 ? sleepAction.loopCount : 1);

            runnable = new SleepActionTask(sleepAction.timeInMs * loops);

        } else if (action instanceof OpenLinkAction) {
            runnable = new OpenLinkActionTask((OpenLinkAction) action, sender, buttonId, context.getNavigationController());

        } else if (action instanceof OverlayAction) {

            // Any other OverlayAction runs against a target view that is found through the
            // context's binding service.
            runnable = new SimpleActionTask((OverlayAction) action, sender, event, context.getOverlayBindingActionService(), forGroup);
        }

        if (runnable == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ? action.getClass().getName() : "null");
        }

        return runnable;
    }

    /**
     * Entry point for a top-level action. forGroup is false, so a simple action started here does
     * not wait for its target to finish.
     */
    public static Runnable createTaskForAction(final CollectionContext context,
                                               final BaseOverlayAction action,
                                               final IOverlayView sender,
                                               final String overlayId,
                                               OnEventOverlayBinding.Type event) {
        return internalCreateTaskForAction(context, action, sender, overlayId, event, false);
    }

    /**
     * Runs its sub-tasks at the same time on the injected BackgroundExecutor and repeats by the
     * group's loopCount: a negative count repeats until cancelled, zero runs nothing, and a
     * positive count gives that many passes.
     */
    public static class ParallelActionTask implements Runnable {

        @Inject
        BackgroundExecutor _backgroundExecutor;

        private final List<Runnable> _tasks;
        private final OverlayActionGroup _group;

        ParallelActionTask(CollectionContext context,
                           OverlayActionGroup group,
                           IOverlayView sender,
                           String overlayId,
                           OnEventOverlayBinding.Type event) {

            _tasks = new ArrayList<>();

            // Injection fills _backgroundExecutor through the generated adapter and has to happen
            // before run submits anything.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;

            // Sub-tasks are built once here with forGroup true and reused on every pass.
            // Unsupported children are dropped, so _tasks can be shorter than the group or empty.
            if (_group.actions != null) {
                for (BaseOverlayAction localAction : _group.actions) {
                    Runnable task = internalCreateTaskForAction(context, localAction, sender, overlayId, event, true);
                    if (task != null) {
                        _tasks.add(task);
                    }
                }
            }
        }

        @Override
        public void run() {
            // With no sub-tasks nothing is submitted, and this also keeps the endless case from
            // spinning.
            if (!_tasks.isEmpty()) {
                try {
                    if (_group.loopCount < 0) {
                        // Only an exception out of runActions ends this loop, such as the
                        // CancellationException thrown when the wait is interrupted.
                        while (true) {
                            runActions(true);
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; --i) {
                            runActions(false);
                        }
                    }
                } catch (CancellationException e) {
                    // When canceled, just return ...
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        /**
         * Each pass submits the tasks. Only with waitForPass does it wait for them to finish, as the
         * endless loop needs; the passes of a counted loop may overlap.
         */
        private void runActions(boolean waitForPass) throws CancellationException {
            // The latch holds one count per sub-task. Each wrapper counts down in finally, so a
            // child that throws or is cancelled cannot leave the wait hanging. Example: three
            // tasks start the latch at 3, and await returns after the third one ends.
            final CountDownLatch latch = new CountDownLatch(_tasks.size());
            for (final Runnable runnable : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runnable.run();
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            }
            if (waitForPass) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // An interrupt while waiting becomes a CancellationException, which run
                    // catches to stop looping.
                    throw new CancellationException();
                }
            }
        }
    }

    /**
     * Adds a wait and a cancelled flag to the execution delegate. SimpleActionTask blocks on the
     * wait and then checks the flag to see whether the target cancelled.
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        void await();

        boolean isCanceled();
    }

    /**
     * One-shot delegate. The latch starts at 1, so await returns after the first done or cancel,
     * and later calls change nothing.
     */
    private final static class BlockingDelegate implements ActionTaskDelegate {

        private final CountDownLatch _latch;
        /**
         * Volatile, and set before the count down in cancel, so a thread released from await sees
         * true.
         */
        private volatile boolean _canceled;

        public BlockingDelegate() {
            _canceled = false;
            _latch = new CountDownLatch(1);
        }

        @Override
        public void done() {
            _latch.countDown();
        }

        @Override
        public void await() {
            try {
                _latch.await();
            } catch (InterruptedException e) {
                // An interrupted wait is reported as cancellation, in the same way as the other
                // tasks, so the enclosing group stops.
                throw new CancellationException();
            }
        }

        @Override
        public synchronized void cancel() {
            _canceled = true;
            _latch.countDown();
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }

    /**
     * Used for top-level actions. await returns at once and the task never reports a cancel, so
     * run returns as soon as executeAction does.
     */
    private final static class NonBlockingDelegate implements ActionTaskDelegate {
        @Override
        public void done() {
        }

        @Override
        public void await() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * Runs its sub-tasks one after another on the calling thread, pass after pass. It loops like
     * the parallel group: a negative loopCount loops until cancelled, zero does not run at all,
     * and a positive count runs that many passes.
     */
    private static class SequenceActionTask implements Runnable {

        private final List<Runnable> _tasks;
        private final OverlayActionGroup _group;

        SequenceActionTask(CollectionContext context,
                           OverlayActionGroup group,
                           IOverlayView sender,
                           String overlayId,
                           OnEventOverlayBinding.Type event) {
            _tasks = new ArrayList<Runnable>();

            _group = group;
            if (_group.actions != null) {
                for (BaseOverlayAction localAction : _group.actions) {
                    // forGroup true makes simple actions block until their target is done, which
                    // keeps a step from starting before the previous one has finished.
                    Runnable task = internalCreateTaskForAction(context, localAction, sender, overlayId, event, true);
                    if (task != null) {
                        _tasks.add(task);
                    }
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    if (_group.loopCount < 0) {
                        // This loop ends only when a sub-task throws, for example a
                        // CancellationException from an interrupted sleep or wait, or from a
                        // cancelled target.
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; --i) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // When canceled, just return ..
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        /**
         * A CancellationException from any step skips the rest of this pass and every later pass.
         */
        private void runActions() throws CancellationException {
            for (final Runnable runnable : _tasks) {
                runnable.run();
            }
        }
    }

    /**
     * Works out the link's uri when the task is built and opens it on the UI thread when the task
     * runs.
     */
    public static class OpenLinkActionTask implements Runnable {

        @Inject
        SharedResourceUtils _sharedResourceUtils;

        @Inject
        ThreadUtils _threadUtils;

        @Inject
        FileUtils _fileUtils;

        private final Uri _uri;
        private final IOverlayView _sender;
        private final NavigationController _navController;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final String _overlayId;

        OpenLinkActionTask(OpenLinkAction action,
                           IOverlayView sender,
                           String overlayId,
                           NavigationController navController) {
            // The constructor uses the injected helpers straight away, so injection has to come
            // first.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            if (action.uri != null
                    && action.uri.getScheme() == null) {

                // Resource paths starting with 'HTMLResources' are interpreted as start of a relative
                // Uri. This can be converted to a valid URL as it needs to be used in this app.
                DynamicContentContext contentContext = sender.getContentContext();

                File htmlResRoot = _fileUtils.appendPathToFile(
                        contentContext.getDynamicContent().getRoot().getParentFile(),
                        "HTMLResources");
                String origHtmlResourcePath = action.uri.getPath().replaceFirst(
                        "HTMLResources", "file://" + htmlResRoot.getAbsolutePath());

                _uri = _sharedResourceUtils.convertSharedResourceUri(
                        contentContext.getDynamicContent(),
                        contentContext.getSharedResources(),
                        Uri.parse(origHtmlResourcePath));
            } else {
                _uri = action.uri;
            }
            _sender = sender;
            _navController = navController;
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;

        }

        @Override
        public void run() {
            // Dispatch to main thread
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null uri and a uri without a scheme are only logged. navto and goto are
                    // matched case-insensitively and go straight to the navigation controller with
                    // no confirmation.
                    String scheme = _uri != null ? _uri.getScheme() : null;
                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    } else if (scheme.equalsIgnoreCase("navto")) {
                        // It's a navto URI - handle the link internally
                        // Let's track it
                        ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                                AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        // Handle as goto URI
                        // Let's track it
                        ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                                AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleGoToUri(_uri);
                    } else {
                        // Only links that isHttpUri accepts are tracked as in-browser opens. Links
                        // with other schemes open without being tracked.
                        if (UriUtils.isHttpUri(_uri)) {
                            ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                                    AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
                        }

                        // Confirmation is asked only for a link opened outside the app with
                        // requestConfirmation set. When openInApp is true the link opens directly,
                        // whatever requestConfirmation says.
                        if (_openInApp || !_requestConfirmation) {
                            openUri();

                        } else {
                            // ask before opening
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            // Without a current activity no dialog can be built, so the link is
                            // not opened at all.
                            if (currentActivity != null) {
                                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(currentActivity);
                                confirmDialog.setTitle(R.string.openExternalLinkDialogTitle);
                                confirmDialog.setMessage(R.string.openExternalLinkDialogBody);
                                confirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Activate link on yes
                                        openUri();
                                    }
                                });
                                // A null listener means No just closes the dialog and the link
                                // stays unopened.
                                confirmDialog.setNegativeButton(R.string.no, null);
                                AlertDialog alert = confirmDialog.create();
                                alert.show();
                            } else {
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        }
                    }
                }
            });
        }

        private void openUri() {
            // The sender's content context is read when the link opens, not when the task was
            // built.
            _navController.handleUri(_sender.getContentContext(), _uri, _openInApp);
        }
    }

    /**
     * Sleeps the calling thread, which blocks a sequence or one executor thread. An interrupt
     * becomes a CancellationException so the enclosing group stops.
     */
    private static class SleepActionTask implements Runnable {

        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Runs one overlay action on a target view that is looked up by id, or on the sender itself.
     */
    private static class SimpleActionTask implements Runnable {

        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final OnEventOverlayBinding.Type _event;
        private final OverlayBindingActionService _bindingService;
        private final boolean _forGroup;


        SimpleActionTask(OverlayAction action,
                         IOverlayView sender,
                         OnEventOverlayBinding.Type event,
                         OverlayBindingActionService bindingService,
                         boolean forGroup) {

            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;

            _event = event;
        }

        @Override
        public void run() {
            // If no target is found, nothing runs and nothing is reported.
            IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            // Are we running the action as part of an actions group?.
            ActionTaskDelegate delegate;
            if (_forGroup) {
                // Actions executing below an ActionGroup node block their running
                // thread until the target reports completion.
                delegate = new BlockingDelegate();
            } else {
                delegate = new NonBlockingDelegate();
            }

            // The target runs the action and signals through the delegate. For group members,
            // await blocks until done or cancel is called, possibly from another thread, and
            // returns at once if that already happened inside executeAction.
            target.executeAction(_action, delegate, _event);
            delegate.await();

            // A cancel from the target becomes a CancellationException, which stops the enclosing
            // sequence or parallel loop.
            if (delegate.isCanceled()) {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            // When both a content context and a target id exist, the overlay is looked up by id in
            // the content, which is cast to Article. If the view found is not an action target,
            // the result is null and the sender is not tried instead. The sender is used only when
            // one of the two is missing.
            if (_sender.getContentContext() != null
                    && _action.target != null) {
                View overlay = _bindingService.getOverlayById(
                        (Article) _sender.getContentContext().getDynamicContent(),
                        _action.target
                );

                if (overlay instanceof IOverlayActionTarget) {
                    return (IOverlayActionTarget) overlay;
                }
            } else if (_sender instanceof IOverlayActionTarget){
                return (IOverlayActionTarget) _sender;
            }

            return null;
        }
    }
}
