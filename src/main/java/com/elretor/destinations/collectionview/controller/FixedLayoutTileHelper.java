package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.model.Tile;

/**
 * This class helps Fixed Layouts manage Tile state.
 * It also retains a data reference to the tile.
 * Its main job is keeping track of the Tile's loading state.
 */
public class FixedLayoutTileHelper {

    public final Tile tile;
    /**
     * Starts as NONE. setLoadState applies any value without checking transitions.
     */
    private TileLoadState _loadState = TileLoadState.NONE;
    public enum TileLoadState{NONE,TILE_ASSETS_AND_OVERLAYS}

    public FixedLayoutTileHelper(Tile tile) {
        this.tile = tile;
    }


    public TileLoadState getLoadState(){return _loadState;}

    public void setLoadState(TileLoadState loadState){
        this._loadState = loadState;
    }
}
