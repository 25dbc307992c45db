/*
 * Contract for an overlay view that takes part in bindings. It exposes signals carrying Event and
 * PropertyChange records, registers and unregisters its children with an
 * OverlayBindingActionService, and applies the result of a match.
 */
package com.elretor.destinations.content.overlays.binding;

import com.elretor.destinations.articlemodel.MatchOverlayBinding;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.content.overlays.IOverlayView;
import com.elretor.destinations.signal.Signal;

public interface IBindableOverlayView extends IOverlayView
{
	/**
	 * Emits an Event naming the source view and the binding event type that occurred.
	 */
	public Signal<Event> getEventSignal();
	public Signal<PropertyChange> getPropertyChangeSignal();
	
	/**
	 * Takes the action service that the children are registered with; the unregister method below
	 * takes a service as well.
	 */
	public void registerChildrenForBinding(final OverlayBindingActionService actionService);
	public void unregisterChildrenForBinding(final OverlayBindingActionService actionService);

	/*
	 * Handles a Match with the given value.
	 */
	public void handleMatch(final MatchOverlayBinding match, final boolean value);

	// --------------------------------------------------------------------------------------------
	// EVENT
	// --------------------------------------------------------------------------------------------

	public final class Event
	{
		/**
		 * Identifies which view raised the event, so one listener can serve several views.
		 */
		public IBindableOverlayView view;
		public OnEventOverlayBinding.Type type;
	}


	// --------------------------------------------------------------------------------------------
	// PROPERTY CHANGE
	// --------------------------------------------------------------------------------------------

	public final class PropertyChange
	{
		public IBindableOverlayView view;
		/**
		 * The changed property's name and its new value, both carried as strings.
		 */
		public String name;
		public String value;
	}

}
