/*
 * Root of every overlay action; it holds only the shared loop count, which defaults to 1.
 */
package com.elretor.destinations.articlemodel;

public abstract class BaseOverlayAction
{
    public int loopCount = 1;
    // 0 for infinite
}
