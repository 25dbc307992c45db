package com.elretor.destinations.articlemodel;

import java.util.List;

/**
 * A group is itself an action, so groups can nest inside other groups.
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
	public Type type;
    
	/**
	 * actions starts null, because the constructor sets only the type.
	 */
	public List<BaseOverlayAction> actions;
    
	/**
	 * Creates a new overlay action group.
	 * @param type the type of the action group
	 */
	public OverlayActionGroup(Type type)
    {                
        this.type = type;
    }
    
	/**
	 * Defines the type of action group.
	 */
	public enum Type 
	{
		SEQUENCE("sequence"),
		PARALLEL("parallel");
		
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
		 * Returns the overlay action type that corresponds to the string.
		 * @param value the string that represents the overlay action type
		 * @return the overlay action type
		 */
		public static Type fromString(String value)
		{
			if (value != null)
			{
				for (Type t : values())
				{
					// Matching is case-sensitive, unlike LayoutType, so "Sequence" throws
					// IllegalArgumentException.
					if (value.equals(t.toString()))
					{
						return t;
					}
				}
			}

			throw new IllegalArgumentException("Unknown group type");
		}
	}
}
