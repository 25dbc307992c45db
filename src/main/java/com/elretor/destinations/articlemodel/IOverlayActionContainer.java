package com.elretor.destinations.articlemodel;

/**
 * A marker interface for an overlay behavior container
 */
public interface IOverlayActionContainer 
{

}
