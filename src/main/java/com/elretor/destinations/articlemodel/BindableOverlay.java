package com.elretor.destinations.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A bindable overlay allows a developer to bind the current state of a multi-state overlay
 * to an attribute of the bindable overlay.
 * 
 * For example, we might want a static image to reflect state2 from a multi-state
 * overlay. Both the bindable overlay and multi-state overlay will need to implement
 * a "bindings" collection.
 * 
 * Defining a binding might look like:
 *
 *   multiOverlayState2.bindings.add
 *       (
 *           new MatchOverlayBinding
 *           {
 *               // This is the attribute of the destination overlay we are interested
 *               // in.
 *               attributeToMatch = "state",
 *               
 *               // This is the value of the attribute that will trigger a binding.
 *               valueToMatch = "state2",
 *                           
 *               // This is the target overlay that will have it's attribute set.
 *               target = "bindableOverlay",
 *               
 *               // This is the attribute on the target that will be set.            
 *               attributeToSet = "imageSource",
 *               
 *               // This is the value to set on the target when the an attribute with a
 *               // value "state2" is encountered.
 *               valueToSetIfMatch = "someimage.jpg"                            
 *           }
 *       );
 *           
 * The end result being, when an attribute of multiOverlay named "state" has a value of "state2"
 * then set the value of "bindingOverlay" attribute "imageSource" to "someimage.jpg".
 */
public abstract class BindableOverlay extends Overlay 
{
	/**
	 * The reference is final, so the list is never replaced. Bindings are added to it in place and
	 * keep the order they were added.
	 */
	public final List<IOverlayBinding> bindings;
	
    public BindableOverlay(String id)
    {
    	super(id);
    	
    	// The list is created here, so every subclass has a non-null, empty bindings list before
    	// any binding is added.
    	this.bindings = new ArrayList<IOverlayBinding>();
    }
}
