/*
 * Describes a container event: the swipe type that triggers it, the handler that responds, and
 * whether the direction is reversed. Each nested enum pairs its constants with camel-case strings
 * and parses them by exact, case-sensitive comparison, so a variant such as "VerticalSwipe" is
 * rejected.
 */
package com.elretor.destinations.articlemodel;

public class OverlayEvent
{
    /**
     * There is no constructor, so type and handler stay null until assigned.
     */
    public Type type;
    public Handler handler;
    public boolean reverseDirection = false;
    
    /**
     * Defines the type of supported events.
     */
    public enum Type
    {
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe");
        
        private String _name;
        
        private Type(String name)
        {
            _name = name;
        }
        
        @Override
        public String toString()
        {
            return _name;
        }
        
        /**
         * Scans the constants and returns the one whose string equals value exactly. For example,
         * "horizontalSwipe" gives HORIZONTAL_SWIPE, while "horizontalswipe" or null falls through
         * to the IllegalArgumentException.
         */
        public static Type fromString(String value)
        {
            if (value != null)
            {
                for (Type t : values())
                {
                    if (value.equals(t.toString()))
                    {
                        return t;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container event type");
        }
    }
    
    /**
     * Defines the type of event handlers that are supported.
     */
    public enum Handler
    {
        SCROLL("scroll"),
        CHANGE_STATE("changeState");
        
        private String _name;
        
        private Handler(String name)
        {
            _name = name;
        }
        
        @Override
        public String toString()
        {
            return _name;
        }
        
        /**
         * Uses the same exact-match lookup as Type.fromString. "changeState" yields CHANGE_STATE,
         * and null or any other string throws IllegalArgumentException.
         */
        public static Handler fromString(String value)
        {
            if (value != null)
            {
                for (Handler h : values())
                {
                    if (value.equals(h.toString()))
                    {
                        return h;
                    }
                }
            }
            
            throw new IllegalArgumentException("Unknown container event handler");
        }
    }
}
