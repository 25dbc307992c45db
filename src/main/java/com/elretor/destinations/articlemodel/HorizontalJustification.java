package com.elretor.destinations.articlemodel;

public enum HorizontalJustification
{
	LEFT("left"),
	RIGHT("right"),
	CENTER("center");
	
	private String _name;
	
	private HorizontalJustification(String name)
	{
		_name = name;
	}
	
	public String toString()
	{
		// Returns the lower-case string that fromString matches against.
		return _name;
	}
	
	/**
	 * Gets the justification from its string value.
	 * @param value the string value
	 * @return the justification
	 */
	public static HorizontalJustification fromString(CharSequence value)
	{
		if (value != null)
		{
			for (HorizontalJustification hj : values())
			{
				// Matching is case-sensitive. Null and unknown values both throw
				// IllegalArgumentException.
				if (hj.toString().contentEquals(value))
				{
					return hj;
				}
			}
		}

		throw new IllegalArgumentException("Unknown justification value");
	}
}
