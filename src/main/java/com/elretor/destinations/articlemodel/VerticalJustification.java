package com.elretor.destinations.articlemodel;

public enum VerticalJustification
{
    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");
    
    private String _name;
    
    private VerticalJustification(String name)
    {
        _name = name;
    }
    
    /**
     * Returns the lower-case string that fromString accepts.
     */
    public String toString()
    {
        return _name;
    }
    
    /**
     * Gets the type based upon the string.
     * @param value the string to convert
     * @return the type
     */
    public static VerticalJustification fromString(CharSequence value)
    {
        if (value != null)
        {
            for (VerticalJustification vj : values())
            {
                // Matching is case-sensitive, so "Top" throws IllegalArgumentException, as does
                // null. The message is the same one HorizontalJustification uses.
                if (vj.toString().contentEquals(value))
                {
                    return vj;
                }
            }
        }
        
        throw new IllegalArgumentException("Unknown justification value");
    }
}
