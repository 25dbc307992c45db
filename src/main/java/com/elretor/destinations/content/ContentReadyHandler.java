/*
 * Tracks whether every item in a content list has reached a given lifecycle ready state, and tells
 * a listener when the whole group becomes showable or stops being so. Items are split into ready
 * and pending sets by comparing ready-state ordinals. The handler registers itself on each item's
 * lifecycle delegate, so state changes arrive through onDispatch, which re-sorts the item and
 * re-evaluates the group. The listener is called only on transitions, with the key given at
 * construction. Disabling detaches the handler and empties both sets; re-enabling rebuilds them
 * from current states.
 */
package com.elretor.destinations.content;

import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.overlays.IOverlayView;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent> {

    public interface ContentReadyListener {
        void onShowContent(Object key);
        void onHideContent(Object key);
    }

    /**
     * While enabled, each listed item sits in exactly one of these two sets.
     */
    private final Set<IContent> _pendingContent = new HashSet<>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    private final Object _key;
    private final ContentReadyListener _listener;
    private final List<IContent> _contentList;
    private final IContentLifecycle.ReadyState _readyState;
    /**
     * Cached threshold ordinal. An item counts as ready when its state's ordinal is at least this
     * value, so the enum's declaration order defines readiness; for example, threshold ordinal 2
     * accepts states 2 and higher.
     */
    private final int _readyStateOrdinal;
    private final ThreadUtils _threadUtils;

    private boolean _enabled = true;
    /**
     * Remembers the last state reported to the listener, so show and hide fire only on a change.
     */
    private boolean _contentShown = false;

    public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {
        _threadUtils = threadUtils;

        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();

        for (IContent content : contentList) {
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(content);
            } else {
                _pendingContent.add(content);
            }

            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }

        // An empty list, or one that is already fully ready, triggers onShowContent from inside
        // the constructor.
        updateContentShown();
    }

    public void setEnabled(boolean enabled) {
        if (_enabled != enabled) {
            _enabled = enabled;

            for (IContent content : _contentList) {
                if (_enabled) {
                    IContentLifecycle.ReadyState contentReadyState = content.getLifecycleDelegate().getReadyState();
                    if (contentReadyState.ordinal() >= _readyStateOrdinal) {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    } else {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }

                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                } else {
                    // Because the sets are cleared and updateContentShown is skipped, disabling
                    // never calls onHideContent, and _contentShown keeps its last value.
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }

            if (_enabled) {
                updateContentShown();
            }
        }
    }

    @Override
    public void onDispatch(final IContent data) {
        // Callbacks may come from any thread, so they are re-posted to the UI thread; dispatch
        // then changes the HashSets only there.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(data);
                }
            });

        } else if (_enabled) {
            // Dispatches that arrive while disabled are dropped; re-enabling re-reads every item's
            // state instead.
            IContentLifecycle.ReadyState contentReadyState = data.getLifecycleDelegate().getReadyState();
            if (contentReadyState.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(data);
                _pendingContent.remove(data);
            } else {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }

            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", _key, contentReadyState, _readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(), data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null);

            updateContentShown();
        }
    }

    private void updateContentShown() {
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else if (_contentShown) {
            _contentShown = false;
            _listener.onHideContent(_key);
        }
    }
}
