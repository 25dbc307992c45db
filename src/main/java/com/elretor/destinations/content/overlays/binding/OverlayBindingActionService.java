package com.elretor.destinations.content.overlays.binding;

import android.view.View;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.BaseOverlayAction;
import com.elretor.destinations.articlemodel.BindableOverlay;
import com.elretor.destinations.articlemodel.IOverlayBinding;
import com.elretor.destinations.articlemodel.MatchOverlayBinding;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.CollectionFragment;
import com.elretor.destinations.collectionview.controller.CollectionScrollPositionManager;
import com.elretor.destinations.content.overlays.IOverlayView;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.CollectionScrollPosition;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Inject;

public class OverlayBindingActionService {
    private final OverlayActionTaskScheduler _taskScheduler;
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>(); // Overlays that have registered themselves
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>(); // Overlays bindings that couldn't be hooked up yet
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>     _eventHandlers =  new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();
    private boolean _isFragmentInForeground = true;
    private CollectionContext _context = null;
    
    /* ============ DPS INJECT ============= */
    @Inject
    BindingsFactory _bindingsFactory;

    private final CollectionFragment _fragment;
    private final Signal.Handler<Void> _fragmentStoppedHandler  = new Signal.Handler<Void>(){
        @Override public void onDispatch (Void data){
	        	// Stops caused by a configuration change are ignored, so bindings and pending
	        	// tasks survive the fragment being recreated.
	        	if (!_fragment.getActivity().isChangingConfigurations()) {
		            // The task scheduler is the lock for _isFragmentInForeground. A stop therefore
		            // cannot land between scheduleAction's foreground check and its schedule call.
		            synchronized (_taskScheduler) {
		            	_isFragmentInForeground = false;
		                _taskScheduler.cancelAll();
		            }
	        	}
        }
    };
    private final Signal.Handler<Void> _fragmentDestroyedHandler  = new Signal.Handler<Void>(){
        @Override public void onDispatch (Void data){
	        	// Only a real destroy resets; a destroy caused by a configuration change keeps the
	        	// registered overlays.
	        	if (!_fragment.getActivity().isChangingConfigurations()) {
					// Clear our internal state so it's ready for next time a fragment is being used
	        		reset();
        		}
        }
    };
    private final Signal.Handler<Void> _fragmentStartedHandler  = new Signal.Handler<Void>(){
        @Override public void onDispatch (Void data){
	        	if (!_fragment.getActivity().isChangingConfigurations()) {
			        synchronized (_taskScheduler) {
			        	_isFragmentInForeground = true;
			        }
        		}
        	}
    };
    
    /* ============ CTOR ============= */
    public OverlayBindingActionService(Executor executor, CollectionFragment fragment) {
    	// Fills _bindingsFactory, so it has to run before the scheduler is created on the next
    	// line.
    	MainApplication.getApplication().getApplicationGraph().inject(this);
        _taskScheduler = _bindingsFactory.getOverlayActionTaskScheduler(executor, 10);
        _fragment = fragment;
        _fragment.getStoppedSignal().add(_fragmentStoppedHandler);
        _fragment.getDestroyedSignal().add(_fragmentDestroyedHandler);
        _fragment.getStartedSignal().add(_fragmentStartedHandler);
    }
    
    /**
     * Post-ctor initialization with the collection context; may only be called once.
     * Registers for scroll position changes of the collection.
     * @param context
     */
    public void postConstruct (CollectionContext context) {
    	// Throws on a null context and on any second call.
    	if (context == null || _context != null) {
    		throw new IllegalStateException();
    	}
    	_context = context;
    	_context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    }
    
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
		@Override public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
			if ("scrollPosition".equals(change.getPropertyName())) {
				CollectionScrollPosition oldPosition = (CollectionScrollPosition) change.getOldValue();
				CollectionScrollPosition newPosition = (CollectionScrollPosition) change.getNewValue();
				// The first position report has no old value and never resets. Only a change of
				// focus index drops all overlays, handlers and pending tasks.
				if (oldPosition != null && newPosition != null) {
					if (oldPosition.getFocusIndex() != newPosition.getFocusIndex()) {
						reset();
					}
				}
			}
		}
	};
    
    // === INIT ====
    /**
     * Articles created a new overlay with articleId/overlayId. This articleId/overlayId can be used
     * during binding/action processing to identify a particular overlay.
     * 
     * Processes any pending overlays that could not have their binding information hooked up previously as well. 
     * @param article
     * @param overlay
     * @param view must be an instance of {@linkplain IOverlayView}
     */
    public void registerOverlay(Article article, Overlay overlay, View view) {
        if (view instanceof IOverlayView) {
            OverlayHashKey id = new OverlayHashKey(article, overlay);
            // A second registration with the same article and overlay id is ignored, so handlers
            // are not attached twice.
            if(!_overlays.containsKey(id)) {
	            IOverlayView iOverlay = (IOverlayView) view;
	            DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
	            // Must be stored before hookupListeners. Pending views that target this overlay
	            // look it up in _overlays while being hooked up.
	            _overlays.put(id, (IOverlayView) view);
	            // Hook up this overlay's bindings and any bindings that were waiting for it
	            hookupListeners(article, iOverlay, null);
	            
	            // Children register only after this overlay's own bindings are wired.
	            if(iOverlay instanceof IBindableOverlayView) {
	                IBindableOverlayView bindableView = (IBindableOverlayView) iOverlay;
	                bindableView.registerChildrenForBinding(this);
	            }
            } else {
            	DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        } else {
        	DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    /**
     * Removes tracks and information of this overlay from the service.
     * @param article
     * @param overlay
     */
    public void unregisterOverlay(Article article, Overlay overlay) {
    	DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
	    OverlayHashKey id = new OverlayHashKey(article, overlay);
	    IOverlayView iOverlay = _overlays.remove(id);
        // Clears every handler on this view's signals, including those added for other overlays
        // bound to it. iOverlay is null if it was never registered.
        removeListeners(iOverlay);
	    // Handler lists are keyed by the observed overlay, so this drops the handlers listening to
	    // the removed view.
	    _eventHandlers.remove(id);
	    _changeHandlers.remove(id);
	    
	    if (iOverlay != null && iOverlay instanceof IBindableOverlayView) {
	        IBindableOverlayView bindableView = (IBindableOverlayView) iOverlay;
	        bindableView.unregisterChildrenForBinding(this);
	    }
    }
    
    /**
     * Removes all knowledge of all overlays and cancels all pending tasks
     */
    public void reset() {
    	DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
    	// Pending tasks are cancelled before the maps are cleared so none runs against forgotten
    	// overlays.
    	_taskScheduler.cancelAll();
        for (IOverlayView view : _overlays.values()) {
            removeListeners(view);
        }
        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }
    
    /**
     * Retrieves the view for an overlay using its identifiers.
     * @param article
     * @param overlayId
     * @return the registered view, or null if none is a {@link View}
     */
    public synchronized View getOverlayById(Article article, String overlayId) {
        OverlayHashKey id = new OverlayHashKey(article, overlayId);
        IOverlayView view = _overlays.get(id);
        // Null when nothing is registered under this id or the registered overlay is not a View.
        return (view instanceof View ? (View) view : null);
    }
    
    /**
     * Cancels any pending binding action tasks of the given event type for this overlay only
     * @param article
     * @param eventType
     * @param overlayId
     */
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type eventType, String overlayId) {
        // Uses the same "overlayId@articleId" id that scheduleAction passes to the scheduler.
        _taskScheduler.cancelTasksByIdAndEventType(makeId(article, overlayId), eventType);
    }
    
    /**
     * Schedule an overlay "binding action"
     * @param action
     * @param sender
     * @param article
     * @param overlay
     * @param eventType
     */
    private void scheduleAction(BaseOverlayAction action, IOverlayView sender, Article article, Overlay overlay, OnEventOverlayBinding.Type eventType) {
        synchronized (_taskScheduler) {
        	// Ignore any events after our fragment has been stopped
        	if (!_isFragmentInForeground) {
        		DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; fragment is in the background");
        	} else {
        		String id = overlay.id;
        		// A null task means the action produced nothing to run, and nothing is scheduled.
        		Runnable task = OverlayActionTasks.createTaskForAction(_context, action, sender, id, eventType);
                if(task != null) {
                    // The id is the binding owner's overlay, not the overlay whose event fired.
                    String targetId = makeId(article, id);
                    // Every pending task for this overlay is cancelled whatever its event type, so
                    // at most one action per overlay is queued.
                    _taskScheduler.cancelTasksById(targetId); // So there's no pending task for this overlay/targetId
                    _taskScheduler.schedule(task, targetId, eventType);
                }
        	}
        }
    }
    
    private void removeListeners(IOverlayView from) {
        if(from instanceof IBindableOverlayView) {
            IBindableOverlayView bindable = (IBindableOverlayView) from;
            // removeAll drops all handlers on the signal, not only those this service added.
            bindable.getEventSignal().removeAll();
            bindable.getPropertyChangeSignal().removeAll();
        }
    }
    
    private void registerEventHandler(Article article, String targetId, Signal.Handler<IBindableOverlayView.Event> handler) {
        OverlayHashKey id = new OverlayHashKey(article, targetId);
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(id);
        // Lists are created on first use, so a missing key means no handlers were registered.
        if(handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(id, handlers);
        }
        handlers.add(handler);
    }
    
    private void registerChangeHandler(Article article, Overlay overlay, Signal.Handler<IBindableOverlayView.PropertyChange> handler) {
    	OverlayHashKey id = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(id);
        if(handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(id, handlers);
        }
        handlers.add(handler);
    }
    
    private void addPendingHookup(Article article, String targetId, IOverlayView view) {
        OverlayHashKey id = new OverlayHashKey(article, targetId);
        Set<IOverlayView> pendingList = _pendingHookups.get(id);
        if(pendingList == null) {
        	// A set, so a view queued twice for the same target is hooked up once.
        	pendingList = new HashSet<IOverlayView>();
            _pendingHookups.put(id, pendingList);
        }
        pendingList.add(view);
    }
    
    /**
     * A null forBindable processes all of this overlay's bindings. A non-null id processes only
     * bindings whose target is that newly registered overlay.
     */
    private void hookupListeners(final Article article, final IOverlayView overlayView, final String forBindable) {
        Overlay data = overlayView.getData();
        String overlayId = data.id;
    	// Handlers must be developed for each type of overlay bindings
        if(data instanceof BindableOverlay) {
        	final BindableOverlay bindData = (BindableOverlay) data;
        	// Determine the signal handlers to listen to from other overlays
        	if (bindData.bindings != null) {
		        for(final IOverlayBinding binding : bindData.bindings) {
		        	// Current overlay has to listen to some events from binding::bindableId overlays
			        processBinding(article, binding, overlayView, forBindable);
		        }
        	}
        }
          
        // Are there any pending hookups waiting for this overlay to register itself?
        Set<IOverlayView> pendingList = _pendingHookups.remove(new OverlayHashKey(article, overlayId));
        // The set is removed before iterating, so the recursive hookups cannot drain it again.
        // Each pending view re-runs only its bindings for this overlay.
        if(pendingList != null) {
	        // Those overlays have just had an overlay registered, so we know that it can have its binding info hooked up finally
	        for(IOverlayView pendingView : pendingList) {
	        	// Recursion also drains any views waiting on the pending view's own id.
	        	hookupListeners(article, pendingView, overlayId);
	        }
        }
    }

    private void processBinding(final Article article, final IOverlayBinding binding, final IOverlayView overlayView, final String forBindable) {
    	if (binding instanceof MatchOverlayBinding) {
    		 final MatchOverlayBinding matchBinding = (MatchOverlayBinding)binding; 
    		// So it's not doing unnecessary work on unrelated re-registrations
            if(forBindable == null || forBindable.equals(matchBinding.target)) { 
    	        IOverlayView otherView = null;
    	        // Are we listening to ourselves or another?
    	        if(null != matchBinding.target) {
    	            otherView = _overlays.get(new OverlayHashKey(article, matchBinding.target));
    	        } else {
    	            // A null target means the overlay observes its own property changes or events.
    	            otherView = overlayView;
    	        }
    	        if(null != otherView) {
    	            // If either side is not bindable, the binding is dropped without queuing.
    	            if (otherView instanceof IBindableOverlayView && overlayView instanceof IBindableOverlayView) {
	    	            // Register the signal handler for this particular binding
	    	            IBindableOverlayView bindableOtherView = ((IBindableOverlayView)otherView);
	    	            final IBindableOverlayView bindableView = ((IBindableOverlayView)overlayView);
	    	            
	    	            Signal.Handler<IBindableOverlayView.PropertyChange> handler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
	    	            	@Override public void onDispatch(IBindableOverlayView.PropertyChange data) {
	    	                    // Only changes of the bound attribute are considered; other
	    	                    // property changes are ignored.
	    	                    if(matchBinding.attributeToMatch.equals(data.name)) {
	    	                        // Ask bindable to do assigned handling on this particular binding being processed
	    	                    	if (matchBinding.valueToMatch != null) {
	    	                    		// The bindable receives true or false for whether the
	    	                    		// changed value equals valueToMatch.
	    	                    		bindableView.handleMatch(matchBinding, matchBinding.valueToMatch.equals(data.value));
	    	                    	} else {
	    	                    		DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
	    	                    	}
	    	                    }
	    	            	}
	    	            }; 
	    	            Overlay data = otherView.getData();
	    	            // Create a registry for this handler
	    	            registerChangeHandler(article, data, handler);
	    	            bindableOtherView.getPropertyChangeSignal().add(handler);
    	            }
    	        } else {
    	            // The other overlay didn't register itself yet, so put our binding request in a queue
    	            addPendingHookup(article, matchBinding.target, overlayView);
    	        }
            }
        } 
        else if (binding instanceof OnEventOverlayBinding) {
            OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
            // So it's not doing unnecessary work on unrelated re-registrations
            if(forBindable == null || forBindable.equals(eventBinding.target)) { 
    	        IOverlayView otherView = null;
    	        // Are we looking at ourselves or another?
    	        if(null != eventBinding.target) {
    	            otherView = _overlays.get(new OverlayHashKey(article, eventBinding.target));
    	        } else {
    	            otherView = overlayView;
    	        }
    	        if(null != otherView) {
    	        	// Event bindings need only the observed view to be bindable. addEventHandler
    	        	// skips the binding otherwise.
    	        	addEventHandler(article, otherView, overlayView, eventBinding);
    	        } else {
    	            // The other overlay didn't register itself yet, so put our binding request in a queue
    	        	addPendingHookup(article, eventBinding.target, overlayView);
    	        }
            }
        }
    }
   
    private void addEventHandler(final Article article, IOverlayView otherView, final IOverlayView overlayView, final OnEventOverlayBinding eventBinding) {
    	if (otherView instanceof IBindableOverlayView) {
	        // Register the signal handler for this particular binding
	        IBindableOverlayView bindableOtherView = ((IBindableOverlayView)otherView);
	        final IOverlayView bindingOwner = overlayView;
	        
	        Signal.Handler<IBindableOverlayView.Event> eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
	        	@Override public void onDispatch(IBindableOverlayView.Event data) {
	            	Overlay overlayData = bindingOwner.getData();
		        	// Only schedule the bound action for the event type this binding is for
				    if(eventBinding.type == data.type) {
				        // The event comes from the observed view, but the action is scheduled for
				        // the binding owner.
				        scheduleAction(eventBinding.action, bindingOwner, article, overlayData, data.type);
				    }
	        	}
	        };
	        bindableOtherView.getEventSignal().add(eventHandler);
	        // Create a signal handler registry for this handler
	        registerEventHandler(article, otherView.getData().id, eventHandler);
    	}
    }
    
    // == HELPERS ==
    static String makeId (Article article, String overlayId) {
        // For example, overlay "btn1" in article "42" gives "btn1@42".
        return overlayId + "@" + article.getId();
    }

    /**
     * One-stop-shop for all Overlay ID-related logic 
     */
    public static class OverlayHashKey {
    	/**
    	 * Two keys are equal exactly when their composed "overlayId@articleId" strings are equal.
    	 */
    	private final String _key; 
    	public OverlayHashKey (Article article, Overlay overlay) {
    		_key = makeId(article, overlay.id);
    	}
		/**
		 * Lets lookups by overlay id match keys built from an Overlay.
		 */
		public OverlayHashKey(Article article, String overlayId) {
	    	_key = makeId(article, overlayId);
		}
		@Override public int hashCode() {
			return _key.hashCode();
		}
		@Override public boolean equals (Object other) {
			return other instanceof OverlayHashKey ? _key.equals(((OverlayHashKey)other)._key) : false;
		}
		@Override public String toString() {
			return _key;
		}
    }
}
