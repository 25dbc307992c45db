/*
 * A full-screen ViewGroup shown while a content Operation runs: it centers a progress wheel, a
 * circular thumbnail and a retry button, stacks its other children above and below them, and
 * reports the operation's state as text. Services arrive by injection in the constructor, while
 * child lookup and styling wait for postConstruct, which setOperation or the first onLayout
 * triggers. setOperation, called on the main thread, moves the state listeners from the old
 * operation to the new one. Their callbacks are posted to the UI thread before they touch views.
 * animate hides the view, and layout also starts a one-time thumbnail load for articles.
 */
package com.elretor.destinations.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeTextView;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.collectionview.gesture.HasOnDoubleTapListener;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.glide.DpsGlideUrl;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationBucket;
import com.elretor.destinations.operation.OperationChildItemListener;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.operation.exceptions.ModelObjectException;
import com.elretor.destinations.operation.refresh.SearchRefreshOperation;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Child order in the layout matters: onLayout treats children before the progress wheel as the
 * upper stack and children after the retry button as the lower stack.
 */
public class SplashScreenView extends ViewGroup implements HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * Chosen by callers of animate; every variant ends with the view GONE.
     */
    public enum AnimationType {
        REVEAL_AND_HIDE, FADE_AND_HIDE, TWO_STAGE_FADE_AND_HIDE
    }

    /**
     * Status line written only through setProgressMessage. It becomes visible when the wheel
     * starts determinate drawing or when the operation fails.
     */
    private ChromeTextView _operationProgressView = null;

    private ChromeTextView _titleView = null;

    private OperationProgressWheel _progressWheel = null;

    private CircularImageView _imageView = null;

    private TextView _downloadThrowableView = null;

    /**
     * Made visible on failure, and hidden again by setOperation or after a failed search refresh.
     */
    private InvalidateLifecycleButton _retryButton = null;

    /**
     * Built on the first preview hint and reused afterwards, so repeated failures never stack
     * dialogs.
     */
    private AlertDialog _previewHintDialog = null;

    private ContentElement _contentElement = null;

    /**
     * Flips to true on the first qualifying loadImage call. Because onLayout calls loadImage on
     * every pass, this keeps the thumbnail request to one per view, and compareAndSet does the
     * check and the set in one step.
     */
    private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);

    /**
     * Makes postConstruct run only once, whether setOperation or onLayout reaches it first.
     */
    private boolean _hasPostConstructed = false;

    private Operation _operation = null;

    private Context _context;

    /**
     * Maps each non-failure state to its text. When it is null those states show no message, while
     * failures still get their own text.
     */
    private Map<OperationState, String> _operationStateTextMap = null;

    /**
     * Last message announced to accessibility services. A repeat of it is written but not
     * announced again, and the retry click clears it so the next failure is voiced even if its
     * text is identical.
     */
    private String _previousAccessibilityMessage = null;

    /**
     * Set on FAILED so that later PAUSED or ACTIVE updates from children cannot overwrite the
     * error text; setOperation resets it.
     */
    private boolean _hasOperationFailed = false;

    /**
     * Child operations that are currently paused, touched only on the UI thread. The ACTIVE
     * message appears only once this set is empty, so one resumed child among several paused ones
     * does not report the whole operation as running.
     */
    private final Set<Operation> _pausedOperations = new HashSet<>();

    /**
     * These fields stay package-private so the members adapter can assign them; the constructor's
     * inject call fills them.
     */
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Accepts every touch-down by returning true and leaves the other callbacks at their defaults.
     * The same instance is handed out for both gesture and double-tap listening.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    /**
     * Handles only PAUSED and ACTIVE child states; all other states fall through the switch. The
     * work is posted to the UI thread, which also keeps _pausedOperations single-threaded.
     * Example: children A and B pause, then A resumes; the set still holds B, so nothing changes.
     * When B resumes the set empties and the ACTIVE text is shown.
     */
    private final OperationChildItemListener<OperationProgress> _operationChildItemStateListener =
            new OperationChildItemListener<OperationProgress>() {

                @Override
                public void onOperationChildItemStateChange(final Operation<OperationProgress> operation, final
                OperationState state) {
                    switch (state) {
                        case PAUSED:
                        case ACTIVE:
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == OperationState.PAUSED) {
                                        _pausedOperations.add(operation);
                                    } else {
                                        _pausedOperations.remove(operation);
                                        if (!_pausedOperations.isEmpty()) {
                                            return;
                                        }
                                    }

                                    // A failure message wins over later pause or resume text until
                                    // setOperation resets the flag. None of these updates is
                                    // announced.
                                    if (_operationStateTextMap != null &&
                                            !_hasOperationFailed) {
                                        setProgressMessage(
                                                _operationStateTextMap.get(state), false);
                                    }
                                }
                            });
                            break;
                    }
                }
            };

    /**
     * The status text stays hidden while the wheel spins indeterminately and appears once
     * determinate progress starts. The progress values themselves are ignored.
     */
    private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback() {

        @Override
        public void onStartedDrawingDeterminateProgress() {
            _operationProgressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(float progress) {

        }

    };

    /**
     * Besides listening on the removed signal, this handler is called directly by setOperation so
     * the view reflects an operation that has already failed or finished. The state is read on the
     * UI thread when the runnable runs, not at dispatch time. States other than FAILED, CANCELLED
     * and COMPLETED change nothing.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final OperationState state = operation.getState();
                    switch (state) {
                        case FAILED: {
                            _hasOperationFailed = true;
                            _operationProgressView.setVisibility(View.VISIBLE);
                            // A determinate wheel stays visible to show how far the operation got
                            // before it failed.
                            if (!_progressWheel.isDeterminate()) {
                                //Itis indeterminate , we should hide the progress.
                                _progressWheel.setVisibility(View.INVISIBLE);
                            }
                            _retryButton.setVisibility(View.VISIBLE);
                            _imageView.setHightlightEnabled(true);

                            // The message is chosen by throwable type. No-host and
                            // network-unavailable errors share the no-internet text, distribution
                            // errors otherwise use their own user-facing text, and failed search
                            // refreshes use theirs. Everything else, including a null throwable,
                            // gets the generic download-failed text, and every failure message is
                            // announced.
                            Throwable throwable = operation.getThrowable();
                            if (throwable instanceof UnknownHostException) {
                                setProgressMessage(MainApplication.getResourceString(R.string
                                        .loading_no_internet), true);
                            } else if (throwable instanceof DistributionException) {
                                DistributionException distributionException =
                                        ((DistributionException) throwable);
                                // The preview hint dialog is shown in addition to the status
                                // message set below, not instead of it.
                                if (isErrorFromNonExistingPreviewPublication
                                        (distributionException)) {
                                    showPreviewHintDialog();
                                }

                                if (distributionException.getErrorCode() == ViewerExceptionCode
                                        .NETWORK_UNAVAILABLE) {
                                    setProgressMessage(MainApplication.getResourceString(R.string
                                            .loading_no_internet), true);
                                } else {
                                    setProgressMessage(distributionException.getUserFacingErrorMessage(), true);
                                }
                            } else if (throwable instanceof ModelObjectException && operation instanceof
                                    SearchRefreshOperation) {
                                final ModelObjectException modelObjectException = (ModelObjectException)
                                        throwable;
                                String errorMessage = modelObjectException.getUserFacingErrorMessage();
                                setProgressMessage(errorMessage, true);
                                _retryButton.setVisibility(INVISIBLE);
                                _imageView.setHightlightEnabled(false);
                            } else {
                                setProgressMessage(MainApplication.getResourceString(R.string
                                        .download_failed), true);
                            }

                            break;
                        }

                        case CANCELLED:
                        case COMPLETED: {
                            // Completion and cancellation text is written without an accessibility
                            // announcement.
                            if (_operationStateTextMap != null) {
                                setProgressMessage(_operationStateTextMap.get(state), false);
                            }
                            break;
                        }
                    }
                }
            });
        }
    };

    /**
     * Injection runs here so the services exist before any other method is called. Children are
     * only added after construction, which is why child lookup waits for postConstruct.
     */
    public SplashScreenView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
    }

    /**
     * Runs once and needs the children to be present. Each findViewById result is cast to a
     * concrete view type, so an id that maps to another type throws ClassCastException.
     * Loading-style background color and opacity are applied only where the style sets them.
     */
    public void postConstruct() {
        if (!_hasPostConstructed) {
            ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor
                    (ChromeViewType.LOADING_STYLE);
            if (null != ccsd) {
                if (null != ccsd.backgroundColor) {
                    this.setBackgroundColor(ccsd.backgroundColor);
                }
                if (null != ccsd.backgroundOpacity) {
                    this.setAlpha(ccsd.backgroundOpacity);
                }
            }

            _titleView = (ChromeTextView) dpsFindViewById(R.id.splash_screen_title);
            _progressWheel = (OperationProgressWheel) dpsFindViewById(R.id.splash_screen_progress_wheel);
            _imageView = (CircularImageView) dpsFindViewById(R.id.splash_screen_circular_image_view);
            _operationProgressView = (ChromeTextView) dpsFindViewById(R.id
                    .splash_screen_operation_progress);
            _operationProgressView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);

            // Registers the title, the wheel and the status text for loading-style customization;
            // the retry button is styled separately through its custom drawable.
            _chromeCustomization.registerViews(ChromeViewType.LOADING_STYLE,
                    _titleView, _progressWheel, _operationProgressView);

            _retryButton = (InvalidateLifecycleButton) dpsFindViewById(R.id
                    .splash_screen_retry_button);
            // When no custom drawable is configured, the button keeps the retry image from the
            // layout.
            final Drawable customRetry = _chromeCustomization.getCustomDrawable(ChromeViewType
                    .LOADING_STYLE, R.drawable.loading_retry, false);
            if (customRetry != null) {
                _retryButton.setImageDrawable(customRetry);
            }

            // Added alongside any other listeners of the button. It only forgets the last
            // announced message so the next failure is voiced again.
            _retryButton.addOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _previousAccessibilityMessage = null;
                }
            });

            _hasPostConstructed = true;
        }
    }

    /**
     * Package-private method through which postConstruct finds every child.
     */
    View dpsFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * _titleView is null until postConstruct has run, so call this after setOperation or after the
     * first layout.
     */
    public void setTitle(String title) {
        _titleView.setText(title);

    }

    public void setContentElement(ContentElement contentElement) {
        _contentElement = contentElement;
    }

    public void setThrowable(Throwable throwable) {

    }

    /**
     * Must run on the main thread because it changes views and _pausedOperations directly. The
     * order matters: per-operation state is reset, listeners are removed from the old operation
     * and attached to the new one, and then the removed handler runs once so a finished or failed
     * operation shows its state. Passing null detaches from the old operation and gives the wheel
     * a null operation.
     */
    public void setOperation(Operation operation, Map<OperationState, String>
            operationStateTextMap) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must set Operation from main thread.");
        }

        postConstruct();
        _operationStateTextMap = operationStateTextMap;
        _hasOperationFailed = false;
        // Pause records from the previous operation must not block the new operation's ACTIVE
        // message.
        _pausedOperations.clear();

        if (_operation != null) {
            // Only list and bucket operations have child items. This removal mirrors the
            // registration below, which is keyed by this view.
            if (_operation instanceof OperationList) {
                ((OperationList) _operation)
                        .removeOperationChildItemListener(this);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket) _operation)
                        .removeOperationChildItemListener(this);
            }
            _operation.getRemovedSignal()
                    .remove(_operationRemovedHandler);
        }

        _operation = operation;
        if (_operation != null) {
            // Clears the status text and restores the running look: wheel visible, retry button
            // hidden, highlight off.
            setProgressMessage(null,false);
            _progressWheel.setVisibility(View.VISIBLE);
            _retryButton.setVisibility(View.INVISIBLE);
            _imageView.setHightlightEnabled(false);

            if (_operation instanceof OperationList) {
                ((OperationList) _operation)
                        .addOperationChildItemListener(this,
                                _operationChildItemStateListener);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket) _operation)
                        .addOperationChildItemListener(this,
                                _operationChildItemStateListener);
            }

            _operation.getRemovedSignal().add(_operationRemovedHandler);
            _operationRemovedHandler.onDispatch(_operation);
        }

        _progressWheel.setCallback(_progressCallback);
        _progressWheel.setOperation(_operation);
    }

    /**
     * Writes only when the text differs, and a null message always writes, which clears the text.
     * It announces only when asked and only when the message is not the last one announced.
     * Example: failure A is written and announced, and an identical second call does nothing. If
     * the text then changes to B without an announcement and back to A, A is written but not
     * announced, because _previousAccessibilityMessage still holds A.
     */
    private void setProgressMessage(String message, boolean announceForAccessibility) {
        if(message == null || !message.equals(_operationProgressView.getText())) {
            _operationProgressView.setText(message);
            if (message != null && announceForAccessibility
                    && !message.equals(_previousAccessibilityMessage)) {
                _previousAccessibilityMessage = message;
                _operationProgressView.announceForAccessibility(message);
            }
        }
    }

    // HasOnDoubleTapListener implementation

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    // HasOnGestureListener implementation

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Overloads View.animate() by argument type. Every variant ends with setVisibility(GONE) from
     * an end listener, and the variants chain. On devices before Lollipop, REVEAL_AND_HIDE falls
     * back to TWO_STAGE_FADE_AND_HIDE, which fades the children for 150 ms and then runs
     * FADE_AND_HIDE on the whole view for another 150 ms.
     */
    @SuppressLint("NewApi")
    public void animate(AnimationType animationType) {
        switch (animationType) {
            case FADE_AND_HIDE:
                ObjectAnimator fadeOutAnimation = ObjectAnimator
                        .ofFloat(SplashScreenView.this, View.ALPHA, 1f, 0f);
                fadeOutAnimation.setDuration(150);
                fadeOutAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SplashScreenView.this.setVisibility(GONE);
                    }
                });
                fadeOutAnimation.start();
                break;

            case REVEAL_AND_HIDE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The reveal starts from half the larger measured side and shrinks to zero
                    // around the center. For a 1080 by 1920 view the circle is centered at (540,
                    // 960) with a starting radius of 960.
                    final int initialRadius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;

                    Animator circularRevealAnimation =
                            ViewAnimationUtils.createCircularReveal(SplashScreenView.this,
                                    getMeasuredWidth() / 2,
                                    getMeasuredHeight() / 2,
                                    initialRadius,
                                    0);
                    circularRevealAnimation.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            SplashScreenView.this.setVisibility(GONE);
                        }
                    });
                    circularRevealAnimation.start();
                } else {
                    animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
                }
                break;

            case TWO_STAGE_FADE_AND_HIDE:
                final ValueAnimator fadeOutContentAnimation = ValueAnimator.ofFloat(1f, 0f);
                fadeOutContentAnimation.setDuration(150);
                fadeOutContentAnimation.addUpdateListener(new ValueAnimator
                        .AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float f = (Float) animation.getAnimatedValue();
                        // Alpha is applied to each child rather than to this view, so the
                        // background keeps its current alpha while the content fades.
                        for (int i = 0; i < getChildCount(); i++) {
                            View child = getChildAt(i);
                            child.setAlpha(f);
                        }
                    }
                });
                fadeOutContentAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animate(AnimationType.FADE_AND_HIDE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                fadeOutContentAnimation.start();
                break;
        }
    }

    /**
     * Children inflated from XML get MarginLayoutParams, which onLayout relies on when it casts
     * their params to read margins.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Takes the full spec size whatever the mode, then measures each visible child. MATCH_PARENT
     * becomes AT_MOST the parent size, an explicit size becomes EXACTLY that size, and
     * WRAP_CONTENT becomes UNSPECIFIED. Example: in a 1080 px wide parent, a 200 px child is
     * measured EXACTLY 200 and a MATCH_PARENT child AT_MOST 1080. Margins are not subtracted here.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {

                final LayoutParams layoutParams = child.getLayoutParams();

                final int childWidth = layoutParams.width == LayoutParams.MATCH_PARENT ? width : layoutParams.width;
                final int childHeight = layoutParams.height == LayoutParams.MATCH_PARENT ? height : layoutParams.height;

                int wms = layoutParams.width == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST :
                        layoutParams.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;
                int hms = layoutParams.height == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST :
                        layoutParams.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;

                child.measure(MeasureSpec.makeMeasureSpec(childWidth, wms), MeasureSpec.makeMeasureSpec
                        (childHeight, hms));
            }
        }
    }

    /**
     * Positions the children without measuring them. The wheel, image and retry button are each
     * centered on the view, upper children stack upward from the wheel's top, and lower children
     * stack downward from its bottom. postConstruct is called first because layout can arrive
     * before setOperation.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!_hasPostConstructed) {
            postConstruct();
        }
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // #1 find progress wheel center
        final int childWidth = _progressWheel.getMeasuredWidth();
        final int childHeight = _progressWheel.getMeasuredHeight();
        // Integer division already drops any odd pixel, so a 201 px wheel in a 1080 px view starts
        // at 439.
        final int childLeft = Math.round((width - childWidth) / 2);
        final int childTop = Math.round((height - childHeight) / 2);
        final int childBottom = childTop + childHeight;
        final int childRight = childLeft + childWidth;
        _progressWheel.layout(childLeft, childTop, childRight, childBottom);

        // #2 find image view center

        final int imageViewWidth = _imageView.getMeasuredWidth();
        final int imageViewHeight = _imageView.getMeasuredHeight();
        final int imageViewLeft = Math.round((width - imageViewWidth) / 2);
        final int imageViewTop = Math.round((height - imageViewHeight) / 2);
        final int imageViewBottom = imageViewTop + imageViewHeight;
        final int imageViewRight = imageViewLeft + imageViewWidth;
        _imageView.layout(imageViewLeft, imageViewTop, imageViewRight,
                imageViewBottom);

        // #3 find retry button center

        final int retryButtonWidth = _retryButton.getMeasuredWidth();
        final int retryButtonHeight = _retryButton.getMeasuredHeight();
        final int retryButtonLeft = Math.round((width - retryButtonWidth) / 2);
        final int retryButtonTop = Math.round((height - retryButtonHeight) / 2);
        final int retryButtonBottom = retryButtonTop + retryButtonHeight;
        final int retryButtonRight = retryButtonLeft + retryButtonWidth;
        _retryButton.layout(retryButtonLeft, retryButtonTop, retryButtonRight,
                retryButtonBottom);

        // #4 find layout for upper children
        // excluding progresswheel index
        int childIndex= indexOfChild(_progressWheel) - 1;
        // Walks backward from the child just before the wheel, so the nearest child in index order
        // sits directly above the wheel and lower indices climb upward.
        int currentTop = childTop;

        for (int i = childIndex; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final MarginLayoutParams margins = (MarginLayoutParams) child
                        .getLayoutParams();
                final int eachChildWidth = child.getMeasuredWidth();
                // the bottom margin is counted into the laid out height
                final int eachChildHeight = child.getMeasuredHeight() + margins.bottomMargin;
                final int eachChildLeft = Math.round((width - eachChildWidth) / 2);
                // Example: with the wheel top at 800, a 40 px child with a 10 px bottom margin
                // gets the frame 750 to 800. Its margin becomes part of its own bounds, and the
                // next child above ends at 750.
                currentTop -= eachChildHeight;
                final int eachChildRight = eachChildLeft + eachChildWidth;
                final int eachChildBottom = currentTop + eachChildHeight;
                child.layout(eachChildLeft, currentTop, eachChildRight,
                        eachChildBottom);
            }
        }

        // #5 find layout for lower children
        // retrybutton index +1
        childIndex = indexOfChild(_retryButton) + 1;
        // Lower children start after the retry button in index order but are placed from the
        // wheel's bottom, not the button's. Top margins open a gap and bottom margins are ignored.
        // Example: with the wheel bottom at 1000, a 30 px child with a 20 px top margin lands at
        // 1020 to 1050, and the next child starts from 1050.
        int currval = childBottom;
        for (int i = childIndex; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final MarginLayoutParams margins = (MarginLayoutParams) child
                        .getLayoutParams();
                final int eachChildWidth = child.getMeasuredWidth();
                final int eachChildHeight = child.getMeasuredHeight();
                final int eachChildLeft = Math.round((width - eachChildWidth) / 2);
                final int eachChildTop = currval + margins.topMargin;
                final int eachChildRight = eachChildLeft + eachChildWidth;
                final int eachChildBottom = eachChildTop + eachChildHeight;
                child.layout(eachChildLeft, eachChildTop, eachChildRight,
                        eachChildBottom);
                currval = eachChildTop + eachChildHeight;
            }
        }
        // Runs on every layout pass, and the atomic flag in loadImage keeps it to one request. By
        // this point the image view has the laid-out size that the thumbnail URL is built from.
        loadImage();
    }

    /**
     * True only when the app is in preview mode, the response was 404, the failing URL ends with
     * the configured publication href, and the current publication is a shell. The checks
     * short-circuit, so the publication cast runs only when all the others pass.
     */
    private boolean isErrorFromNonExistingPreviewPublication(DistributionException throwable) {

		/* If this error is 404 for preview publication and if current publication is a shell */
        return _settingsService.isPreview() &&
                throwable.getResponseCode() == 404 &&
                throwable.getUrl().endsWith(_settingsService.getPublicationHref()) &&

                /* If current publication is shell, then preview publication is non-extant */
                ((Publication) MainApplication.getPublication()
                        .getCurrent()).isShell();
    }

    /**
     * The view's context must be an Activity, since it is cast directly. Nothing is shown for a
     * destroyed activity, and a dialog that is already showing is left as it is.
     */
    private void showPreviewHintDialog() {
        Activity activity = (Activity) _context;
        if (activity.isDestroyed()) {
            return;
        }
        if (_previewHintDialog == null) {
            _previewHintDialog = new AlertDialog.Builder(_context)
                    .setTitle(R.string.alert_no_preview_content_found_title)
                    .setMessage(R.string.alert_no_preview_content_found)
                    .setPositiveButton(android.R.string.yes, null)
                    .create()
            ;
        }
        if(!_previewHintDialog.isShowing()) {
            _previewHintDialog.show();
        }
    }

    /**
     * Fires only for an Article with a dynamic thumbnail href, and only once per view. The URLs
     * are built on the background executor and the Glide request runs on the UI thread. The
     * original URL is passed along only when it differs from the downsampled one.
     */
    private void loadImage() {
        if (_contentElement instanceof Article) {
            if (null != _contentElement.getDynamicThumbnailHref()) {
                if (_isImageLoaded.compareAndSet(false, true)) {
                    _backgroundExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The image view's current width and height, scaled by the
                                // device's image size percent, choose the thumbnail size.
                                final String downSampledUrl = _settingsService.createDeliveryUrl(_contentElement
                                                .getSelfHref(), _contentElement.getDynamicThumbnailHref().getHrefForSize
                                        (_imageView.getWidth
                                                ()
                                                , _imageView.
                                                        getHeight
                                                                (),_deviceUtils.getImageSizePercent()));
                                DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "splashscreen size %s x %s url:" +
                                                " %s",
                                        _imageView
                                                .getWidth(), _imageView
                                                .getHeight(),
                                        downSampledUrl);
                                String _defaultUrl = _settingsService.createDeliveryUrl(_contentElement
                                        .getSelfHref(), _contentElement.getDynamicThumbnailHref().getDefaultHref());

                                String tempOriginalUrl = null;
                                if (_defaultUrl.equals(downSampledUrl)) {
                                    tempOriginalUrl = null;
                                } else {
                                    //We have to pass original image url if it is different from default.
                                    tempOriginalUrl = _defaultUrl;
                                }
                                final String originalUrlFinal = tempOriginalUrl;
                                _threadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DpsLog.d(DpsLogCategory.ARTICLE_VIEW,
                                                "Fetching splash screen icon %s",
                                                downSampledUrl);
                                        // The activity check is repeated here because the activity
                                        // may have been destroyed while the URL was built in the
                                        // background.
                                        if (downSampledUrl != null) {
                                            Activity activity = (Activity) _context;
                                            if (activity.isDestroyed()) {
                                                return;
                                            }
                                            // SOURCE caching stores the fetched source data on
                                            // disk, center crop fills the circular view, and
                                            // crossFade fades the loaded image in.
                                            Glide.with(activity)
                                                    .load(new
                                                            DpsGlideUrl(_contentElement, null,
                                                            downSampledUrl, originalUrlFinal))
                                                    .centerCrop()
                                                    .crossFade()
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .into(_imageView);
                                        }
                                    }
                                });
                            } catch (IOException ioe) {
                                // A failure is only logged. The flag stays set, so later layouts
                                // do not try the load again.
                                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, ioe, "Failed to get splashscreen thumbnail url");
                            }
                        }
                    });
                }
            }
        }
    }
}
