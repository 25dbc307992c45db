package com.elretor.destinations.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A multi-state overlay is a container that can hold multiple sets of overlays with only one set
 * being visible at a time.
 */
public class MultiStateOverlay extends BindableOverlay
{
    /**
     * The default state of the multi-state overlay.
     */
    public State defaultState;
    
    /**
     * The type of swipe behavior.
     */
    public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
    
    /**
     * Whether the multi-state overlay is hidden until triggered.
     */
    public boolean hiddenUntilTriggered = false;
    
    /**
     * Whether the multi-state is circular
     */
    public boolean circularViewEnabled = false;
    
    /**
     * The duration of a transition from one state to the next.
     */
    public int stateTransitionDuration = 500;
    
    /**
     * All the states for the multi-state overlay.
     */
    public final Map<String, State> states = new LinkedHashMap<String, State>();
    
    /**
     * Creates a new multi-state overlay.
     * @param id the identifier for this multi-state overlay
     */
    public MultiStateOverlay(String id)
    {    	
        // Only the id is set here. defaultState stays null and states stays empty until populated.
        // states keeps insertion order, and a repeated state id replaces the earlier entry.
        super(id);
    }
    
    /**
     * A state holds a final reference to its owning overlay. The constructor does not add the
     * state to parent.states, so callers must do that themselves.
     */
    public static class State
    {
        /**
         * The unique ID of the state.
         */
        public final String id;
        
        /**
         * The multi-state overlay this state belongs to.
         */
        public final MultiStateOverlay parent;
        
        /**
         * The child overlays that belong to the state.
         */
        public final List<Overlay> children;
        
        /**
         * Creates a new state
         * @param name the name of the state
         * @param parent the parent multi-state overlay
         */
        public State(String name, MultiStateOverlay parent)
        {
        	id = name;
        	this.parent = parent;
        	// Children start empty. The reference is final, so contents change but the list is
        	// never replaced.
        	children = new ArrayList<Overlay>();
        }
        
        @Override
        public String toString()
        {
        	return id;
        }
    }
    
    /**
     * The type of swipe behavior for the multi-state overlay.
     */
    public enum SwipeBehavior
    {
        /**
         * There is no swipe behavior.
         */
        NONE,
        /**
         * Swipe vertically.
         */
        VERTICAL,
        /**
         * Swipe vertically in reverse.
         */
        VERTICAL_REVERSE,
        /**
         * Swipe horizontally.
         */
        HORIZONTAL,
        /**
         * Swipe horizontally in reverse.
         */
        HORIZONTAL_REVERSE
    }
}
