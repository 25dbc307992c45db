/*
 * Injected singleton that holds the application Context and PreferencesService. It also holds two
 * lookup maps, one from each CollectionView to its PeekabooController and one from each view
 * controller back to its CollectionView. Both maps start empty.
 */
package com.elretor.destinations.placeholder.peekaboo;

import android.content.Context;

import com.elretor.destinations.collectionview.controller.AbstractEntityViewController;
import com.elretor.destinations.collectionview.view.CollectionView;
import com.elretor.destinations.utils.PreferencesService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PeekabooManager {
    private final Context _context;
    private final PreferencesService _preferencesService;
    /**
     * With the map below, a view controller can be traced to its CollectionView and from there to
     * the controller strip.
     */
    private Map<CollectionView, PeekabooController> _collectionViewMap = new HashMap<CollectionView, PeekabooController>();
    private Map<AbstractEntityViewController, CollectionView> _viewControllerMap = new HashMap<AbstractEntityViewController, CollectionView>();
    @Inject
    public PeekabooManager(Context context, PreferencesService preferencesService) {
        this._context = context;
        this._preferencesService = preferencesService;
    }
}
