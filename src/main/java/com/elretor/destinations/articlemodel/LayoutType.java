package com.elretor.destinations.articlemodel;

public enum LayoutType
{
	VERTICAL("vertical"),
	HORIZONTAL("horizontal");
	
	private String _name;
	
	private LayoutType(String name)
	{
		_name = name;
	}
	
	public String toString()
	{
		return _name;
	}

	/**
	 * Gets the layout type from a string.
	 * @param value the string to convert to a layout type
	 * @return the layout type
	 */
	public static LayoutType fromString(String value)
	{
		if (value != null)
		{
			for (LayoutType t : values())
			{
				// Case is ignored, so "Vertical" parses. Null or unknown input throws
				// IllegalArgumentException.
				if (value.equalsIgnoreCase(t.toString()))
				{
					return t;
				}
			}
		}

		throw new IllegalArgumentException("Unknown layout");
	}
	
}
