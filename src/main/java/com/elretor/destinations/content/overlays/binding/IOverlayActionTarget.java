package com.elretor.destinations.content.overlays.binding;

import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.OverlayAction;

public interface IOverlayActionTarget
{

	/**
	 * Passed to executeAction; the implementation reports the action's outcome through one of
	 * these two methods.
	 */
	public interface ExecutionDelegate
	{
		void done();
		void cancel();
	}

	/**
	 * Once the action is executed, the caller should call either {@link ExecutionDelegate#done} or, in case an error occurred, {@link ExecutionDelegate#cancel()}.
	 */
	public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type event);


}
