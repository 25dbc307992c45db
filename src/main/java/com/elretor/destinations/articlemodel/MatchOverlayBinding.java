package com.elretor.destinations.articlemodel;

/**
 * A binding that fires based off of a matching attribute value. 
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
public class MatchOverlayBinding implements IOverlayBinding
{
    /**
     * The name of the property on the overlay we are listening on.
     */
    public String attributeToMatch;
    
    /**
     * The value of the property that we must match to activate this binding.
     */
    public String valueToMatch;
        
    /**
     * The name of the target Overlay that will have its attribute set.
     */
    public String target;
        
    /**
     * The name of the attribute on the target that will be set
     */
    public String attributeToSet;

    /**
     * The value to set the attribute to if it matches. If omitted, then this binding sets the 
     * attribute to null
     */
    public String valueToSetIfMatch;
    
    /**
     * The value to set the attribute to if it doesn't match. If omitted, then this binding sets the
     * attribute to null
     */
    public String valueToSetIfNoMatch;
}
