/*
 * SQLite open helper for the ORMLite database, whose table configuration is read from a raw
 * resource. It leaves new databases untouched on creation and hands version changes to the
 * injected UpgradeHelper. A static counter makes a second construction throw.
 */
package com.elretor.destinations.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elretor.destinations.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper
{
	private static final String DATABASE_NAME = "com.elretor.destinations.db";

	/**
	 * Raising this number makes the helper call onUpgrade on databases created with a lower
	 * version.
	 */
	private static final int DATABASE_VERSION = 33;

	private static final AtomicInteger _instanceCount = new AtomicInteger(0);

	@Inject
	UpgradeHelper _upgradeHelper;

	@Inject
	public ApplicationOpenHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		if (_instanceCount.incrementAndGet() != 1)
		{
			// The counter is rolled back before throwing, so a rejected construction does not keep
			// the count above one.
			_instanceCount.decrementAndGet();
			throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		// Do nothing
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		// _upgradeHelper is set by field injection after the constructor, so it exists only when
		// the helper was built through Dagger.
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
	}
}
