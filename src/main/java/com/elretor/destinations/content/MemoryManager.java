/*
 * Keeps a running estimate of how much memory loaded content will take, reacts to out-of-memory
 * reports by narrowing the load windows, and raises three signals on the UI thread. A caller wraps
 * a round of addContent and removeContent calls between startMemoryPass and endMemoryPass. The
 * estimate is checked against 40% of the device maximum, and endMemoryPass checks real usage
 * against 80%. onOutOfMemory and onLifecycleWindowsInvalidated share the flag and the set that
 * decide whether the windows are already narrowed.
 */
package com.elretor.destinations.content;

import android.graphics.Bitmap;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityManager.AccessibilityStateChangeListener;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.delegates.IContentLifecycle.LifecycleState;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.SignalFactory.SignalImpl;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager {

    // While accessibility is enabled, every window location except IN_VIEW is disabled.
    private static final AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener() {
        @Override
        public void onAccessibilityStateChanged(boolean enabled) {
            // IN_VIEW is never touched, so it stays enabled; every other location is disabled
            // while accessibility is on and enabled again when it turns off.
            for (WindowLocation location : WindowLocation.values()) {
                if (location != WindowLocation.IN_VIEW) {
                    location.setEnabled(!enabled);
                }
            }
        }
    };

    /**
     * The value is in bytes. With getMaxMemory returning 256 it is 268,435,456, which gives a
     * reserved cap of 107,374,184 and an in-use cap of 214,748,368 after float rounding.
     */
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;
    private final int _maxInUseMemory;
    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    ThreadUtils _threadUtils;
    /**
     * This flag is only read and written inside synchronized methods, so a pass cannot be started
     * twice.
     */
    private boolean _memoryUpdateActive = false;
    /**
     * Set by the first out-of-memory report and cleared only by onLifecycleWindowsInvalidated.
     */
    private boolean _loadWindowsDecreased = false;
    private int _reservedMemory = 0;
    /**
     * Turns false once an IN_VIEW item pushes the estimate past the cap. After that, adding
     * content that is not IN_VIEW throws.
     */
    private boolean _inViewContentCanFit = true;
    /**
     * Holds strong references so the filler bitmaps stay allocated until the simulation is turned
     * off.
     */
    private final List<Bitmap> _simulateLowMemoryList = new ArrayList<Bitmap>();
    /**
     * Content that has already reported out of memory. It is matched by equals and hashCode and
     * cleared on window invalidation.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    /**
     * The three runnables dispatch with a null payload. They are posted through ThreadUtils, so
     * listeners run on the UI thread and not on the caller's thread.
     */
    private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };
    private final Runnable _lowMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _lowMemorySignal.dispatch(null);
        }
    };
    private final Runnable _outOfMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _outOfMemorySignal.dispatch(null);
        }
    };
	private final SignalImpl<Void> _invalidateReservedMemorySignal;
	private final SignalImpl<Void> _outOfMemorySignal;
	private final SignalImpl<Void> _lowMemorySignal;

    @Inject
    public MemoryManager(SignalFactory signalFactory) {
	    super();
        MainApplication.getApplication().getApplicationGraph().inject(this);

		_invalidateReservedMemorySignal = signalFactory.createSignal();
		_outOfMemorySignal = signalFactory.createSignal();
		_lowMemorySignal = signalFactory.createSignal();


		_maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        _maxReservedMemory = (int)(_maxDeviceMemory * 0.4f);
        _maxInUseMemory = (int)(_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.8f);

	    AccessibilityManager accessibilityManager = _deviceUtils.getAccessibilityManager();
	    if (accessibilityManager != null) {
		    accessibilityManager.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
		    // The listener only fires on changes, so the current state is applied once by hand
		    // here.
		    _accessibilityStateChangeListener.onAccessibilityStateChanged(accessibilityManager.isEnabled());
	    }
    }

	public Signal<Void> getInvalidateReservedMemorySignal() {
		return _invalidateReservedMemorySignal;
	}

	public Signal<Void> getOutOfMemorySignal() {
		return _outOfMemorySignal;
	}

	public Signal<Void> getLowMemorySignal() {
		return _lowMemorySignal;
	}

    public synchronized void startMemoryPass() {
        if (_memoryUpdateActive) {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");

        // Each pass rebuilds the estimate from zero.
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    /**
     * Not synchronized, and the memory is counted even when the result is false. Example: with a
     * cap of 107,374,184 and 100,000,000 reserved, adding 10,000,000 gives 110,000,000, so it
     * returns false and, for IN_VIEW, blocks any later additions that are not IN_VIEW.
     */
    public boolean addContent(IContent content, WindowLocation location, LifecycleState requestedState) {
        if (!_inViewContentCanFit && requestedState != LifecycleState.IN_VIEW) {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        boolean fits = false;

        int memory = content.getMemoryEstimate(requestedState);
        _reservedMemory += memory;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, location, requestedState, content.getClass().getSimpleName(), memory);

        if (_reservedMemory > _maxReservedMemory) {
            if (requestedState == LifecycleState.IN_VIEW) {
                _inViewContentCanFit = false;
            }
        } else {
            fits = true;
        }

        return fits;
    }

    public void removeContent(IContent content, WindowLocation location, LifecycleState requestedState) {
        // Passing the same requestedState used in addContent subtracts the amount that was added.
        int memory = content.getMemoryEstimate(requestedState);
        _reservedMemory -= memory;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location, requestedState, content.getClass().getSimpleName(), memory);
    }

    public synchronized void endMemoryPass() {
        if (!_memoryUpdateActive) {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);

        _memoryUpdateActive = false;
        // Low memory is judged from real current usage, not from the estimate built during the
        // pass.
        final boolean lowMemory = isLowMemory();
        if (lowMemory) {
            DpsLog.w(DpsLogCategory.MEMORY, "Low memory signal is dispatched.");
			_threadUtils.postOnUiThread(_lowMemoryRunnable, 0, true);
        }
    }

    public synchronized boolean isMemoryPassActive() {
        return _memoryUpdateActive;
    }

    public boolean isLowMemory() {
        // Low memory means usage at or above 80% of the maximum; for 256 that is 214,748,368
        // bytes.
        int inUseMemory = _deviceUtils.getCurrentMemoryUsage();
        return inUseMemory >= _maxInUseMemory;
    }

    public synchronized void onOutOfMemory(Object content, LifecycleState state) {
        // Repeat reports for the same content are ignored until the windows are invalidated.
        if (_outOfMemoryContent.contains(content)) {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", state, content);
            return;
        }

        _outOfMemoryContent.add(content);

        if (!_loadWindowsDecreased) {
            _loadWindowsDecreased = true;

            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", state, content);

            // On the first report, every location except IN_VIEW is set to OUTSIDE, so only
            // visible content stays loaded.
            for (WindowLocation location : WindowLocation.values()) {
                if (location != WindowLocation.IN_VIEW) {
                    location.setLifecycleState(LifecycleState.OUTSIDE);
                }
            }

			_threadUtils.postOnUiThread(_outOfMemoryRunnable, 0, true);
            
        } else if (state == LifecycleState.IN_VIEW) {

            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", state, content.getClass().getSimpleName(), 3000L);

			_threadUtils.postOnUiThread(_outOfMemoryRunnable, 3000, true);
        } else {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", state, content);
        }
    }

    public synchronized void onLifecycleWindowsInvalidated() {
        // This undoes the narrowing so that the next out-of-memory report narrows the windows
        // again.
        for (WindowLocation location : WindowLocation.values()) {
            location.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        DpsLog.d(DpsLogCategory.MEMORY, "onLifecycleWindowsInvalidated");

		_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }

    public void simulateLowMemoryCondition(boolean enabled) {
        if (enabled) {
            int width = 500;
            int height = 500;

            // The gap up to the 80% cap. It is zero or negative when usage is already at or above
            // the cap, and then no bitmap is created.
            int memToAllocate = _maxInUseMemory - _deviceUtils.getCurrentMemoryUsage();
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            int estimatedSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config);

            // Creates ceil(memToAllocate / estimatedSize) bitmaps. For example, a gap of 5,500,000
            // with a 1,000,000-byte estimate gives 6.
            for (int bytesRemainging = memToAllocate; bytesRemainging > 0; bytesRemainging-=estimatedSize) {
                _simulateLowMemoryList.add(Bitmap.createBitmap(width, height, config));
            }
        } else {
            // Clearing drops the references so the garbage collector can reclaim the filler
            // bitmaps.
            _simulateLowMemoryList.clear();
        }
    }
}
