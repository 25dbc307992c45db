/*
 * Lists the ways an image can be scaled, pairing each constant with the lowercase string used to
 * parse it.
 */
package com.elretor.destinations.articlemodel;

public enum ScalingBehavior
{
	ISOMORPHIC("isomorphic"),
	ANISOMORPHIC("anisomorphic"),
	NONE("none");
	
	private String _name;
	
	private ScalingBehavior(String name)
	{
		_name = name;
	}
	
	public String toString()
	{
		return _name;
	}
	
	/**
	 * Compares with contentEquals, so any CharSequence works and case matters. For example, "none"
	 * gives NONE, while "None" or null throws IllegalArgumentException.
	 */
	public static ScalingBehavior fromString(CharSequence value)
	{
		if (value != null)
		{
			for (ScalingBehavior type : values())
			{
				if (type.toString().contentEquals(value))
				{
					return type;
				}
			}
		}

		throw new IllegalArgumentException("Unknown scaling behavior");
	}
}
