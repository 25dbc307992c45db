package com.elretor.destinations.collectionview.controller;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The part of the lifecycle window that one entity controller owns during a lifecycle pass.
 * <p>
 * The window is made of the nine {@link WindowLocation}s: a horizontal row FAR_LEFT..FAR_RIGHT
 * (the entities of the collection at distances -2..2 from the focus entity) and a vertical column
 * FAR_UP..FAR_DOWN (the pages above and below the focus page of the focused entity). Before every
 * pass {@link CollectionViewController} gives each entity its centre, the horizontal location at
 * its distance from the focus entity, and then lets the entity's controller claim locations
 * through the consume/unconsume methods. The controller owning a location receives the lifecycle
 * state of that location.
 */
public class WindowSize {

    /** Horizontal locations indexed by distance + 2. */
    private static final WindowLocation[] HORIZONTAL = {
            WindowLocation.FAR_LEFT, WindowLocation.NEAR_LEFT, WindowLocation.IN_VIEW,
            WindowLocation.NEAR_RIGHT, WindowLocation.FAR_RIGHT };

    /** Vertical locations indexed by distance + 2. */
    private static final WindowLocation[] VERTICAL = {
            WindowLocation.FAR_UP, WindowLocation.NEAR_UP, WindowLocation.IN_VIEW,
            WindowLocation.NEAR_DOWN, WindowLocation.FAR_DOWN };

    /** Largest distance from the centre a window location can have. */
    static final int MAX_DISTANCE = 2;

    private WindowLocation _centerLocation = null;
    private final Set<WindowLocation> _locations = EnumSet.noneOf(WindowLocation.class);

    public WindowSize() {
    }

    /**
     * Returns the horizontal location at the given signed distance from the focus entity, or null
     * when the distance lies outside the window.
     */
    static WindowLocation getHorizontalLocation(int distance) {
        if (distance < -MAX_DISTANCE || distance > MAX_DISTANCE) {
            return null;
        }
        return HORIZONTAL[distance + MAX_DISTANCE];
    }

    /**
     * Starts a pass: sets the centre of the entity and releases every location it owned before.
     */
    void setCenterLocation(WindowLocation centerLocation) {
        _centerLocation = centerLocation;
        _locations.clear();
    }

    WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    /**
     * The locations owned in the current pass.
     */
    Set<WindowLocation> getLocations() {
        return Collections.unmodifiableSet(_locations);
    }

    /**
     * The entity takes its whole column as one unit; only its centre carries a lifecycle state.
     */
    void consumeVerticalSlice() {
        _locations.clear();
        if (_centerLocation != null) {
            _locations.add(_centerLocation);
        }
    }

    /**
     * The entity uses only its centre location.
     */
    void consumeCenterLocation() {
        _locations.clear();
        if (_centerLocation != null) {
            _locations.add(_centerLocation);
        }
    }

    /**
     * A vertically paged entity: when it is the focus entity (centre IN_VIEW) it also takes the
     * vertical locations for the pages around its focus page, limited to the pages min..max.
     * The covered page range is written into outRange[0] and outRange[1].
     */
    void unconsumeAroundVerticalSlice(int[] outRange, int focusIndex, int min, int max) {
        unconsumeAround(VERTICAL, outRange, focusIndex, min, max);
    }

    /**
     * A horizontally paged entity: when it is the focus entity (centre IN_VIEW) it takes the
     * horizontal locations for the pages left and right of its focus page, limited to the pages
     * min..max; locations beyond its first or last page stay with the neighbouring entities. The
     * covered page range is written into outRange[0] and outRange[1].
     */
    void unconsumeAroundHorizontalSlice(int[] outRange, int focusIndex, int min, int max) {
        unconsumeAround(HORIZONTAL, outRange, focusIndex, min, max);
    }

    private void unconsumeAround(WindowLocation[] axis, int[] outRange, int focusIndex, int min, int max) {
        _locations.clear();
        if (_centerLocation == null) {
            // Outside the window: nothing may stay loaded.
            outRange[0] = -1;
            outRange[1] = -1;
            return;
        }

        _locations.add(_centerLocation);
        outRange[0] = focusIndex;
        outRange[1] = focusIndex;

        if (_centerLocation != WindowLocation.IN_VIEW) {
            return;
        }

        for (int distance = 1; distance <= MAX_DISTANCE; distance++) {
            if (focusIndex + distance <= max) {
                _locations.add(axis[MAX_DISTANCE + distance]);
                outRange[1] = focusIndex + distance;
            }
            if (focusIndex - distance >= min) {
                _locations.add(axis[MAX_DISTANCE - distance]);
                outRange[0] = focusIndex - distance;
            }
        }
    }

    /**
     * The entity releases every location; nothing is dispatched to it until a new pass gives it a
     * centre again.
     */
    void setLocationsToDisabled() {
        _locations.clear();
    }
}
