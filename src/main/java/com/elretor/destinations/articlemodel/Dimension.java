package com.elretor.destinations.articlemodel;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents the size of something in 2 dimensions.
 */

public class Dimension implements Serializable {
	
	private static final long serialVersionUID = 1l;

	/**
	 * This shared 0x0 instance has public, mutable fields, so assigning to them changes every
	 * holder of NULL.
	 */
	public static final Dimension NULL = new Dimension();

	/**
	 * The width
	 */
	public int width;
	
	/**
	 * The height
	 */
	public int height;

	/**
	 * Initializes a null dimension
	 */
	public Dimension()
	{
		this(0, 0);
	}

	/**
	 * Initializes a dimension with the specified width and height
	 * @param width the width
	 * @param height the height
	 */
	public Dimension(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * Determines whether the dimension is null.
	 * @return whether the dimension is null
	 */
	public boolean isNull()
	{
		// A 0x5 dimension is neither null nor valid, since only one side is zero.
		return width == 0 && height == 0;
	}

	/**
	 * Determines whether the dimension is valid. It is only invalid if either the width or height
	 * is less than or equal to zero.
	 * @return whether the dimension is valid
	 */
	public boolean isValid()
	{
		return width > 0 && height > 0;
	}

	public boolean equals(Object o)
	{
		boolean result = false;

		if (o instanceof Dimension)
		{
			Dimension dim = (Dimension)o;

			result = dim == this || width == dim.width && height == dim.height;
		}

		return result;
	}
	
	/**
	 * Returns the hash code.
	 * @return the hash code
	 */
	public int hashCode()
	{
        int hash = width;
        // For example, 3x4 hashes to 37*3+4 = 115.
        hash = 37 * hash + height;
        return hash;
	}

    @SuppressLint("DefaultLocale")
    public String toString()
    {
        return String.format("%dx%d", width, height);
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The stream holds a long version id, then width, then height. readObject must read them
        // in the same order.
        out.writeLong(serialVersionUID);
        out.writeInt(width);
        out.writeInt(height);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // the stored version id is read and ignored
        in.readLong();
        width = in.readInt();
        height = in.readInt();
    }
}
