/*
 * Describes a container overlay: its child overlays, its layout policy, its scroll-indicator and
 * visibility flags, and its state logic of named states, events and transition settings. The
 * collections are final and are filled in place.
 */
package com.elretor.destinations.articlemodel.parser;

import com.elretor.destinations.articlemodel.BindableOverlay;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay {
    enum LayoutPolicy {
        NONE("none"),
        SNAP("snap");
        private String _name;

        private LayoutPolicy(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Matches the exact, case-sensitive name, so "snap" gives SNAP, while "Snap", null or any
         * other text throws IllegalArgumentException.
         */
        public static LayoutPolicy fromString(CharSequence type) {
            if (type != null) {
                for (LayoutPolicy t : LayoutPolicy.values()) {
                    if (t.toString().contentEquals(type)) {
                        return t;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }

    public ContainerOverlay(String id) {
        super(id);
    }

    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
    public boolean showScrollIndicators = true;
    public boolean hiddenUntilTriggered = false;

    public final List<Overlay> children = new ArrayList<Overlay>();

    // start logic data
    public String defaultState;
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration = 500;
    /**
     * Maps each state name to a set of strings; the LinkedHashMap iterates states in the order
     * they were inserted.
     */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<>();
    public final List<OverlayEvent> overlayEvents = new ArrayList<>();

    // end logic data
}
