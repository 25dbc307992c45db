package com.elretor.destinations.articlemodel;

/**
 * Defines an action that is triggered on specific event.
 */
public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
    /**
     * Determines the type of event to trigger on.
     */
    public Type type;
    
    /**
     * The event specific behavior.
     */
    public BaseOverlayAction action;
    
    /**
     * The optional name of a target overlay that triggers this event. If not set, then it
     * will trigger on an event coming from this overlay.
     */
    public String target;
    
    /**
     * Constructs a new OnEventOverlayBinding
     * @param type the type of event
     */
    public OnEventOverlayBinding(Type type)
    {
        // Only the type is set here. action and target stay null until assigned, and a null target
        // means the event comes from this overlay.
        this.type = type;
    }

    /**
     * Defines the types of events that can be triggered.
     */
    public enum Type
    {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

        private String _name;
        
        private Type(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            // These lower-case names are the strings fromString accepts.
            return _name;
        }
        
        /**
         * Gets the type based upon the string value.
         * @param value the string value of the type
         * @return the type
         */
        public static Type fromString(String value)
        {
            if (value != null)
            {
                for (Type t : values())
                {
                    // Case is ignored. Null or an unrecognized string throws
                    // IllegalArgumentException rather than returning null.
                    if (value.equalsIgnoreCase(t.toString()))
                    {
                        return t;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown event type value");
            
        }        
    }
}
