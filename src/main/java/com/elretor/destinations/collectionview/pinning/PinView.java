/*
 * Keeps one button in step with a collection's pin state by listening, only while attached to a
 * window, to three sources: operations added to the PinManager, property changes of the
 * collection, and the state, progress and removal signals of the current pin operation. Every
 * handler posts the same runnable to the UI thread, which looks up the PinManager's operation
 * again and redraws from the PinManager's state rather than from the signal's arguments.
 * postConstruct must run before the view is attached or given a collection, because observing,
 * updating and clicking all do nothing while the PinManager is null.
 */
package com.elretor.destinations.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elretor.destinations.R;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.collectionview.view.ProgressWheel;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.pinning.PinCollectionOperationList;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * The pin (save for offline reading) button of the HUD, the root of R.layout.view_pin_button.
 * It shows the pin state of one FilteredCollection: not pinned (download icon), being pinned
 * (progress wheel), pinned (done icon) or pinned with errors (error icon). A tap on an unpinned
 * collection starts pinning it; any other tap opens PinCollectionDialogFragment (unpin, cancel or
 * retry).
 */
public class PinView extends FrameLayout {

    /**
     * Converted to pixels in the constructor and used as both minimum width and minimum height.
     */
    private static final int MIN_TOUCH_SIZE_DP = 48;

    private PinManager _pinManager = null;
    private ThreadUtils _threadUtils = null;
    private CollectionEvents _collectionEvents = null;

    private ImageView _iconView = null;
    private ProgressWheel _progressWheel = null;

    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;
    /** The pin operation whose signals are observed; touched on the UI thread only. */
    private PinCollectionOperationList _operation = null;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; setCollection only starts
     * observing and updateOperation only looks up an operation while it is set, so a detached view
     * keeps no handlers registered.
     */
    private boolean _isAttached = false;

    /**
     * The same instance is posted by all three handlers, so stopObserving can drop any pending run
     * with one removal call.
     */
    private final Runnable _updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateOperation();
            updateState();
        }
    };

    /**
     * The comparison is by identity, so operations added for any other FilteredCollection instance
     * are ignored.
     */
    private final Signal.Handler<FilteredCollection> _operationAddedHandler = new Signal.Handler<FilteredCollection>() {
        @Override
        public void onDispatch(FilteredCollection collection) {
            // Dispatched with the PinManager lock held; the work is done later on the UI thread.
            if (collection == _collection) {
                _threadUtils.postOnUiThread(_updateRunnable, 0, true);
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes) {
            for (PropertyChange<Collection> change : changes) {
                // Only a pinState change triggers a refresh, and one post covers the whole batch,
                // hence the return after the first match.
                if ("pinState".equals(change.getPropertyName())) {
                    _threadUtils.postOnUiThread(_updateRunnable, 0, true);
                    return;
                }
            }
        }
    };

    /**
     * Registered on all three signals of the current operation; it does not look at which
     * operation fired, since setOperation keeps it on one operation at a time.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationChangedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            _threadUtils.postOnUiThread(_updateRunnable, 0, true);
        }
    };

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Converts 48 dp for this display, e.g. at a density of 2.0 this gives 96 pixels on each
        // side.
        int minSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_TOUCH_SIZE_DP,
                context.getResources().getDisplayMetrics()));
        setMinimumWidth(minSize);
        setMinimumHeight(minSize);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPinClicked();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must run before the lookups below, because the icon and the wheel only exist once the
        // content layout is inflated into this frame.
        inflate(getContext(), R.layout.view_pin_content, this);
        _iconView = (ImageView) findViewById(R.id.pin_icon);
        _progressWheel = (ProgressWheel) findViewById(R.id.pin_progress);
    }

    /**
     * Called once by ViewFactory after inflation.
     *
     * @param navBarStyle the navigation bar style; its primary color tints the icon and the wheel,
     *                    its secondary color the wheel's rim. May be null.
     */
    public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents,
                              ChromeStyleDescriptor navBarStyle) {
        _pinManager = pinManager;
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;

        // Without a style, or with a null color, the icon and the wheel keep the colors from their
        // layout.
        if (navBarStyle != null) {
            if (navBarStyle.primaryColor != null) {
                // SRC_IN paints the icon in the primary color while keeping its shape from the
                // icon's alpha.
                _iconView.setColorFilter(navBarStyle.primaryColor, PorterDuff.Mode.SRC_IN);
                _progressWheel.setBarColor(navBarStyle.primaryColor);
            }
            if (navBarStyle.secondaryColor != null) {
                _progressWheel.setRimColor(navBarStyle.secondaryColor);
            }
        }
    }

    /**
     * Shows the pin state of the given collection from now on. Passing null collection detaches
     * the view from the previous one.
     *
     * @param collectionElement the focused element that shows the collection (downloaded first)
     * @param collection the collection to pin
     */
    public void setCollection(CollectionElement collectionElement, FilteredCollection collection) {
        // Setting the same pair again does nothing, so repeated calls do not remove and re-add
        // handlers.
        if (collection == _collection && collectionElement == _collectionElement) {
            return;
        }

        // Runs before the fields change, because stopObserving uses the old _collection to find
        // the signal to leave.
        stopObserving();
        _collectionElement = collectionElement;
        _collection = collection;
        if (_isAttached) {
            startObserving();
        }
        // Runs even when detached: updateOperation then drops the observed operation, and
        // updateState still draws the new collection's state; with a null collection the view
        // keeps whatever it showed last.
        updateOperation();
        updateState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _isAttached = true;
        // Signals are joined before the state is read, so a change that lands between the read and
        // the registration still triggers a refresh.
        startObserving();
        updateOperation();
        updateState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is cleared and the operation released, so neither the PinManager, the
        // collection nor the operation keeps a handler of this view once it leaves the window.
        _isAttached = false;
        stopObserving();
        setOperation(null);
        super.onDetachedFromWindow();
    }

    private void startObserving() {
        if (_pinManager != null && _collection != null) {
            _pinManager.getOperationAddedSignal().add(_operationAddedHandler);
            _collection.getChangedSignal().add(_collectionChangedHandler);
        }
    }

    private void stopObserving() {
        // Each removal is guarded on its own because setCollection calls this while either field
        // may still be null.
        if (_pinManager != null) {
            _pinManager.getOperationAddedSignal().remove(_operationAddedHandler);
        }
        if (_collection != null) {
            _collection.getChangedSignal().remove(_collectionChangedHandler);
        }
        if (_threadUtils != null) {
            // Also drops an update already posted but not yet run, so no refresh for an old
            // collection runs after detaching or switching.
            _threadUtils.removeUiThreadRunnable(_updateRunnable);
        }
    }

    /**
     * Observes the PinManager's current operation for the collection, if any.
     */
    private void updateOperation() {
        PinCollectionOperationList operation = null;
        if (_isAttached && _pinManager != null && _collection != null) {
            // A null result means no operation is observed; setOperation(null) then leaves the old
            // one.
            operation = _pinManager.getPinOperation(_collection);
        }
        setOperation(operation);
    }

    private void setOperation(PinCollectionOperationList operation) {
        // The same operation keeps its handlers, which avoids registering them twice.
        if (operation == _operation) {
            return;
        }
        if (_operation != null) {
            _operation.getStateChangeSignal().remove(_operationChangedHandler);
            _operation.getProgressSignal().remove(_operationChangedHandler);
            _operation.getRemovedSignal().remove(_operationChangedHandler);
        }
        _operation = operation;
        if (_operation != null) {
            _operation.getStateChangeSignal().add(_operationChangedHandler);
            _operation.getProgressSignal().add(_operationChangedHandler);
            _operation.getRemovedSignal().add(_operationChangedHandler);
        }
    }

    /**
     * Shows the icon or the progress for the collection's current pin state.
     */
    private void updateState() {
        if (_pinManager == null || _collection == null) {
            return;
        }

        PinProgressState progressState = _pinManager.getProgressState(_collection);
        switch (progressState) {
            case DOWNLOAD_ACTIVE:
            case DOWNLOAD_PAUSED:
                _iconView.setVisibility(View.GONE);
                _progressWheel.setVisibility(View.VISIBLE);
                _progressWheel.setProgress((float) _pinManager.getDownloadPercent(_collection));
                setContentDescription(getResources().getString(
                        progressState == PinProgressState.DOWNLOAD_ACTIVE ? R.string.downloading : R.string.download_paused));
                break;
            case DOWNLOAD_COMPLETE:
                // A completed download with the PINNED_WITH_ERROR flag shows the error icon; since
                // the state is not NONE, a tap opens the dialog rather than pinning again.
                boolean hasErrors = _collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);
                _progressWheel.setVisibility(View.GONE);
                _iconView.setVisibility(View.VISIBLE);
                _iconView.setImageResource(hasErrors ? android.R.drawable.stat_notify_error
                        : android.R.drawable.stat_sys_download_done);
                setContentDescription(getResources().getString(
                        hasErrors ? R.string.pin_button_pinned_with_error : R.string.pin_button_pinned));
                break;
            case NONE:
            // Any state not listed falls back to the unpinned look.
            default:
                _progressWheel.setVisibility(View.GONE);
                _iconView.setVisibility(View.VISIBLE);
                _iconView.setImageResource(android.R.drawable.stat_sys_download);
                setContentDescription(getResources().getString(R.string.pin_button_pin));
                break;
        }
    }

    private void onPinClicked() {
        if (_pinManager == null || _collection == null) {
            return;
        }

        // Pinning starts only when there is neither progress nor an operation; a collection that
        // already has an operation while its progress state is still NONE opens the dialog instead
        // of starting a second pin.
        if (_pinManager.getProgressState(_collection) == PinProgressState.NONE
                && _pinManager.getPinOperation(_collection) == null) {
            // Pinning downloads the content, so it is only started for content the user may read.
            if (!_collection.isPinnable() || !_collection.isEntitled()) {
                DpsLog.w(DpsLogCategory.PINNING, "Not pinning collection %s: pinnable=%b, entitled=%b",
                        _collection.getEntityId(), _collection.isPinnable(), _collection.isEntitled());
                return;
            }
            _pinManager.pinCollection(_collectionElement, _collection, false);
            _collectionEvents.trackDownloadStart(_collection);
            // Refreshes at once instead of waiting for a signal, so the tap shows its effect
            // immediately; a later signal only repeats the same update.
            updateOperation();
            updateState();
        } else {
            Activity activity = getActivity();
            // Without an Activity in the context chain no dialog can be shown, so the tap is
            // ignored.
            if (activity != null) {
                PinCollectionDialogFragment.showDialog(activity, _collectionElement, _collection);
            }
        }
    }

    /**
     * Walks the ContextWrapper chain because the view's context may wrap the Activity; returns
     * null when no Activity is found.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
