package com.elretor.destinations.collectionview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.collectionview.controller.CollectionViewController;
import com.elretor.destinations.collectionview.controller.CollectionViewUtils;
import com.elretor.destinations.collectionview.controller.LoadAt;
import com.elretor.destinations.collectionview.controller.ViewControllerFactory;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.collectionview.view.CollectionView;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.io.Serializable;

import javax.inject.Inject;

/**
 * Shows one collection: its {@link CollectionView} pager driven by a
 * {@link CollectionViewController}. The target comes from the "load_at" argument, else from the
 * activity's intent, else the publication's top-level content. A fragment re-shown by Back
 * ("isBackButtonPressed") keeps its view and controller. Lifecycle changes are published through
 * the started/resumed/stopped/destroyed signals for the controllers and content of the collection.
 */
public class CollectionFragment extends Fragment {

    /**
     * Assigned by CollectionFragment$$InjectAdapter, so they stay package-private.
     */
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    CollectionViewUtils _collectionViewUtils;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ChromeCustomization _chromeCustomization;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    PinManager _pinManager;

    private final SignalFactory.SignalImpl<Void> _startedSignal;
    private final SignalFactory.SignalImpl<Void> _resumedSignal;
    private final SignalFactory.SignalImpl<Void> _stoppedSignal;
    private final SignalFactory.SignalImpl<Void> _destroyedSignal;

    private CollectionView _collectionView = null;
    private CollectionViewController _controller = null;
    private CollectionContext _collectionContext = null;
    private Bundle _savedControllerState = null;
    private String _transitionName = null;

    public CollectionFragment() {
        super();
        // The fragment manager creates instances on restore, so the fragment injects itself.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _startedSignal = _signalFactory.createSignal();
        _resumedSignal = _signalFactory.createSignal();
        _stoppedSignal = _signalFactory.createSignal();
        _destroyedSignal = _signalFactory.createSignal();
    }

    // region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            _savedControllerState = savedInstanceState.getBundle("collection_view_state");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        boolean isBackButtonPressed = args != null && args.getBoolean("isBackButtonPressed", false);
        DpsLog.d(DpsLogCategory.ACTIVITY, "CollectionFragment(%x).onCreateView isBackButtonPressed=%b", hashCode(), isBackButtonPressed);

        if (_collectionView != null && _controller != null) {
            // Back from the back stack: the view and controller are kept, nothing is reloaded.
            if (_collectionView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _collectionView.getParent()).removeView(_collectionView);
            }
            _controller.setFragmentAdded(true);
            return _collectionView;
        }

        CollectionActivity activity = (CollectionActivity) getActivity();
        _collectionView = _viewFactory.createCollectionFragmentLayout(activity);
        _collectionView.setPageDimension(_deviceUtils.getUsableScreenDimensions(activity));
        setUpTransitionView();

        _controller = _controllerFactory.createCollectionViewController(activity,
                activity.getHudViewController(), this, _collectionView, getLoadAt());
        if (_savedControllerState != null) {
            _controller.onRestoreInstanceState(_savedControllerState);
            _savedControllerState = null;
        }
        return _collectionView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (_controller != null) {
            _controller.onStart();
        }
        _startedSignal.dispatch(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_controller != null) {
            _controller.onResume();
        }
        _resumedSignal.dispatch(null);
    }

    @Override
    public void onPause() {
        if (_controller != null) {
            _controller.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (_controller != null) {
            _controller.onStop();
        }
        _stoppedSignal.dispatch(null);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_controller != null) {
            outState.putBundle("collection_view_state", _controller.onSaveInstanceState());
        } else if (_savedControllerState != null) {
            outState.putBundle("collection_view_state", _savedControllerState);
        }
    }

    @Override
    public void onDestroyView() {
        // The view is kept for a return from the back stack; its controllers lose the focus.
        if (_controller != null) {
            _controller.setFragmentAdded(false);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Handlers read getActivity(), so everything is dispatched while still attached.
        if (_controller != null) {
            _controller.onDestroy();
            _controller = null;
        }
        _destroyedSignal.dispatch(null);
        _collectionView = null;
        super.onDestroy();
    }

    // endregion

    // region Public API

    /**
     * Null until the collection is resolved.
     */
    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    /**
     * Called by the controller once the collection context exists. The activity is told when this
     * is its focused fragment.
     */
    public void onCollectionContextCreated(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
        CollectionActivity activity = (CollectionActivity) getActivity();
        if (activity != null && activity.getFocusCollectionFragment() == this) {
            activity.setCollectionContext(collectionContext);
        }
    }

    public Signal<Void> getStartedSignal() {
        return _startedSignal;
    }

    public Signal<Void> getResumedSignal() {
        return _resumedSignal;
    }

    public Signal<Void> getStoppedSignal() {
        return _stoppedSignal;
    }

    public Signal<Void> getDestroyedSignal() {
        return _destroyedSignal;
    }

    /**
     * The view that takes the shared element of a card transition. Null before the view exists.
     */
    public View getTransitionView() {
        return _collectionView != null ? _collectionView.getTransitionView() : null;
    }

    /**
     * Name pairing this fragment's transition view with the shared element of the previous one.
     */
    public void setTransitionName(String name) {
        _transitionName = name;
        if (_collectionView != null) {
            ViewCompat.setTransitionName(_collectionView.getTransitionView(), name);
        }
    }

    /**
     * Fades the transition view out once the shared element transition has ended.
     */
    public void hideTransitionView() {
        final View transitionView = getTransitionView();
        if (transitionView == null || transitionView.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(200);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                transitionView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        transitionView.startAnimation(fadeOut);
    }

    // endregion

    private LoadAt getLoadAt() {
        Bundle args = getArguments();
        if (args != null) {
            Serializable loadAt = args.getSerializable("load_at");
            if (loadAt instanceof LoadAt) {
                return (LoadAt) loadAt;
            }
        }
        // Null means the publication's top-level content.
        return _collectionViewUtils.getLoadAtFromIntent(getActivity().getIntent());
    }

    private void setUpTransitionView() {
        View transitionView = _collectionView.getTransitionView();
        ChromeStyleDescriptor articleStyle = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.ARTICLE);
        if (articleStyle != null && articleStyle.backgroundColor != null) {
            transitionView.setBackgroundColor(articleStyle.backgroundColor);
        }
        if (_transitionName != null) {
            ViewCompat.setTransitionName(transitionView, _transitionName);
            // Shown for the enter transition; hideTransitionView fades it out afterwards.
            transitionView.setVisibility(View.VISIBLE);
        }
    }
}
