package com.elretor.destinations.articlemodel;

public enum SupportedOrientations
{
	/**
	 * Parsed names differ from the constant names: "never" gives NONE and "always" gives BOTH.
	 */
	NONE("never"),
	BOTH("always"),
	LANDSCAPE_ONLY("landscape"),
	PORTRAIT_ONLY("portrait");
	
	private String _name;
	
	private SupportedOrientations(String name)
	{
		_name = name;
	}
	
	public String toString()
	{
		return _name;
	}

	/**
	 * Gets the orientation from a string.
	 * @param value the string to convert to an orientation
	 * @return the orientation
	 */
	public static SupportedOrientations fromString(String value)
	{
		if (value != null)
		{
			for (SupportedOrientations t : values())
			{
				// Case is ignored. Null or unknown input throws.
				if (value.equalsIgnoreCase(t.toString()))
				{
					return t;
				}
			}
		}

		throw new IllegalArgumentException("Unknown orientation");
	}
	
}
