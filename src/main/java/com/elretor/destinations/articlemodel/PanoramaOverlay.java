/*
 * A panorama overlay holding view limits, initial rotation and field-of-view settings. The initial
 * field of view is 55, with a minimum of 0 and a maximum of 100.
 */
package com.elretor.destinations.articlemodel;

public class PanoramaOverlay extends Overlay {
public float upLimit = 0;
public float downLimit = 0;
public float leftLimit = 0;
public float rightLimit = 0;
public float rotX = 0;
public float rotY = 0;
public float initialFieldOfView = 55;
public float minFieldOfView = 0;
public float maxFieldOfView = 100f;
public boolean useRectilinearFieldOfView = false;
/**
 * The array is fixed at six slots, and each slot is null until assigned.
 */
public Asset[] assets = new Asset[6];
public PanoramaOverlay(String id) {
	super(id);
}
}
