/*
 * Contract for objects that save themselves, possibly failing with SQLException.
 */
package com.elretor.destinations.persistence;

import java.sql.SQLException;

public interface Persistent {
	public abstract void postConstruct();

	public abstract void persist() throws SQLException;

	public abstract boolean shouldPostConstruct();
}
