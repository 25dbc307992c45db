/*
 * Immutable record of a resource's href, type, length and checksum, ordered by length, largest
 * first.
 */
package com.elretor.destinations.model.vo;

public class Resource implements Comparable<Resource>{

	public final String href;
	public final String type;
	public final int length;
	public final String md5;

	public Resource(String href, String type, int length, String md5){
		this.href = href;
		this.type = type;
		this.length = length;
		this.md5 = md5;
	}

	@Override
	public int compareTo(Resource another) {
		if(another == null) return 1;
		if(this.length >= another.length) {
            return this.length > another.length ? -1 : 0;
		}
		return 1;
	}

}
