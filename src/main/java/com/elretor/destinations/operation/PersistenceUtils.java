/*
 * Empty injectable singleton; Dagger supplies one shared instance via the no-argument constructor.
 */
package com.elretor.destinations.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils
{
    @Inject
    public PersistenceUtils()
    {

    }
}
