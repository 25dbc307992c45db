/*
 * Keeps a stack of fragment-level download managers so that only the top one runs, and turns its
 * pending-download state into blocking low-priority operations and pausing pinned downloads.
 * Pushing a manager pauses the old top by adding this object as a blocker and moves the shared
 * handler's subscription to the new top; popping reverses both. The handler and the set of pending
 * Glide views each register a blocker with the operation manager, under different keys. Stack
 * changes must happen on the main thread.
 */
package com.elretor.destinations.operation.download;

import android.view.View;

import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.operation.OperationManager;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationDownloadManager {

  private final ThreadUtils _threadUtils;
  /**
   * Only the top entry is subscribed to the handler and free of this object's blocker.
   */
  private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<AbstractEntityDownloadManager>();
  private final PinManager _pinManager;
  private final OperationManager _operationManager;
  /**
   * The last value the handler acted on; it keeps register/unregister and pause/resume calls in
   * pairs.
   */
  private boolean _cachingWindowHasPendingDownloads = false;
  /**
   * While this set is non-empty, this object stays registered as a low-priority blocker.
   */
  private final Set<View> _pendingGlideViews = new HashSet<View>();

  @Inject
  public ApplicationDownloadManager(ThreadUtils threadUtils,
                                    PinManager pinManager,
                                    OperationManager operationManager) {
    _threadUtils = threadUtils;
    _pinManager = pinManager;
    _operationManager = operationManager;
  }

  public void addFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager) {
    // The stack is not synchronized, so calls from other threads are rejected outright.
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
    }

    // Pause the downloads of the current level
    if (!_fragmentDownloadManagers.empty()) {
      AbstractEntityDownloadManager dm = _fragmentDownloadManagers.peek();
      DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", dm.getEntity().getId());
      // True also pauses active downloads; this object is the blocker key that
      // removeFragmentDownloadManager later passes to removeDownloadBlocker.
      dm.addDownloadBlocker(this, true);
      // Unsubscribes so the paused manager's state no longer drives the caching window.
      dm.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
    }

    // Signal the caching window has downloads if the active fragment download manager has pending downloads.
    DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", fragmentDownloadManager.getEntity().getId());
    _fragmentDownloadManagers.push(fragmentDownloadManager);
    fragmentDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
    // The signal fires only on changes, so the current value is pushed by hand; otherwise a
    // manager that already had pending downloads would never be reported.
    _cachingWindowHasDownloadsHandler.onDispatch(fragmentDownloadManager.hasPendingDownloads());

  }

  public void removeFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager) {
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
    }

    // An empty stack only logs an error and leaves all state unchanged.
    if (_fragmentDownloadManagers.empty()) {
      DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
    } else if (_fragmentDownloadManagers.peek() == fragmentDownloadManager) {

      // Remove this download manager from consideration
      _fragmentDownloadManagers.pop();
      fragmentDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
      DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", fragmentDownloadManager.getEntity().getId());

      // Resume the download manager that was paused when the removed one was added
      if (!_fragmentDownloadManagers.empty()) {
        AbstractEntityDownloadManager newFragmentDownloadManager = _fragmentDownloadManagers.peek();

        // Signal the caching window has downloads if the active fragment download manager has pending downloads.
        newFragmentDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
        // Resyncs with the resumed manager, whose state may have changed while it was
        // unsubscribed.
        _cachingWindowHasDownloadsHandler.onDispatch(newFragmentDownloadManager.hasPendingDownloads());

        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", newFragmentDownloadManager.getEntity().getId());
        // Resumes only after resubscribing, so any change caused by resuming reaches the handler.
        newFragmentDownloadManager.removeDownloadBlocker(this);
      } else {
        // With no managers left, reporting false lifts the low-priority blocker and resumes pinned
        // downloads.
        _cachingWindowHasDownloadsHandler.onDispatch(false);
      }
    } else if (_fragmentDownloadManagers.remove(fragmentDownloadManager)) {
      DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
    } else {
      DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
    }
  }

  private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>() {
    @Override
    public void onDispatch(Boolean hasPendingDownloads) {
      // Locks the handler object itself, so a signal dispatch and a direct call from the stack
      // methods cannot interleave the check and the update.
      synchronized (this) {
        if (_cachingWindowHasPendingDownloads != hasPendingDownloads) {
          _cachingWindowHasPendingDownloads = hasPendingDownloads;
          DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Caching window has pending article downloads: %b", _cachingWindowHasPendingDownloads);

          if (_cachingWindowHasPendingDownloads) {
            // The handler is the blocker key here, separate from the Glide-view key, so each
            // blocker is lifted on its own.
            _operationManager.registerBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
            _pinManager.pauseDownloads();
          } else {
            _operationManager.unregisterBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
            _pinManager.resumeDownloads();
          }
        }
      }
    }
  };

  public void registerPendingGlideView(View view) {
    synchronized (_pendingGlideViews) {
      // Only the first distinct view registers the blocker; adding a view that is already present
      // does nothing.
      if (_pendingGlideViews.add(view) && _pendingGlideViews.size() == 1) {
        _operationManager.registerBlockerOnLowPriorityOperations(this);
      }
    }
  }

  public void unregisterPendingGlideView(View view) {
    synchronized (_pendingGlideViews) {
      // Only removing the last view unregisters; removing an unknown view does nothing.
      if (_pendingGlideViews.remove(view) && _pendingGlideViews.isEmpty()) {
        _operationManager.unregisterBlockerOnLowPriorityOperations(this);
      }
    }
  }
}
