/*
 * Unboxes wrapper values with a fallback for null: false for Boolean unless a default is given,
 * and -1 for Integer, Long and Float, so a stored -1 cannot be told apart from null.
 */
package com.elretor.destinations.utils;

public class PrimitiveUtils
{
    public static boolean safeAssign(Boolean b)
    {
        return b != null ? b : false;
    }
    
    public static boolean safeAssign(Boolean b, boolean defaultValue)
    {
        return b != null ? b : defaultValue;
    }
    
    public static int safeAssign(Integer i)
    {
        return i != null ? i : -1;
    }
    
    public static long safeAssign(Long l)
    {
        return l != null ? l : -1L;
    }
    
    public static float safeAssign(Float f)
    {
        return f != null ? f : -1.0f;
    }
}
