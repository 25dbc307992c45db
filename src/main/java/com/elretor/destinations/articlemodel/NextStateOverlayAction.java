package com.elretor.destinations.articlemodel;

/**
 * The going to next state triggered action causes a multi-state overlay to jump to the
 * next state in either a clockwise or counterclockwise direction. Note If the multi-state overlay
 * does not have circle state enabled, then the last state will be stuck in that state.
 */
public final class NextStateOverlayAction extends OverlayAction
{    
	/**
	 * There is no no-argument constructor, so every instance must choose a direction. stopAtEnd
	 * still defaults to false and is set separately.
	 */
	public boolean isForwardDirection;
    /**
     * Whether to stop at the end of the state when jumping to the next state. If this value is 
     * false, then the multistate overlay must have circle state enabled. Otherwise, if it does not
     * have circle state enabled, then it will stay on the stuck on the last state.
     */
    public boolean stopAtEnd = false;
    
    /**
     * @param isForwardDirection whether to move forward to the next state
     */
    public NextStateOverlayAction(boolean isForwardDirection)
    {
        this.isForwardDirection = isForwardDirection;
    }
}
