/*
 * Application entry point that sets up shared state before any activity runs. onCreate stores the
 * context and instance in statics, initializes Firebase from string resources and optional
 * performance timing, then init() builds the Dagger graph. It also caches EntityFactory and
 * SettingsService, starts background endpoint resolution, runs the viewer upgrade and analytics,
 * does preflight-only SDK setup, and configures fonts and New Relic. Static helpers then serve the
 * context, current activity, active publication and resource flags. Each of these helpers reads
 * statics that are null until onCreate has run.
 */
package com.elretor.destinations;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.elretor.destinations.analytics.AnalyticsAppEvents;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.persistence.UpgradeHelper;
import com.elretor.destinations.utils.PerformanceLogger;
import com.elretor.destinations.utils.Version;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.newrelic.agent.android.NewRelic;

import dagger.ObjectGraph;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MainApplication extends Application implements IAdobeAuthClientCredentials
{

	public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

	private static Context _context;
	private static MainApplication _application;

	private static UnversionedReference<Publication> _publication;

	private static EntityFactory _entityFactory;
	private static SettingsService _settingsService;
	private static Activity _currentActivity;
	private static boolean _isFirstActivityLaunch = true;

	private ObjectGraph _graph;

	@Override
	public void onCreate()
	{
		DpsLog.i(DpsLogCategory.PERFORMANCE, "App launched");

		// Must be set before isPerformance() below, which reads resources through this static
		// context.
		_context = getApplicationContext();
		_application = this;

		try
		{
			FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
					.setApplicationId(getString(R.string.google_app_id))
					.setApiKey(getString(R.string.google_api_key))
					.setDatabaseUrl(getString(R.string.firebase_database_url))
					.setStorageBucket(getString(R.string.storage_bucket));

			// initializeApp throws IllegalStateException when a default Firebase app already
			// exists; the trace is printed and startup goes on.
			FirebaseApp.initializeApp(getApplicationContext(), builder.build());
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}

		if (isPerformance())
		{
			PerformanceLogger.init(_context);
			PerformanceLogger.timeStamp("APP_LAUNCH", "App launched");
		}

		// Runs before super.onCreate, so the graph and cached services exist by the time any
		// activity is created.
		init();

		super.onCreate();
	}

	protected void init()
	{
		// Dagger initialize
		_graph = ObjectGraph.create(getModules().toArray());
		// Fills static @Inject fields of classes the modules list for static injection.
		_graph.injectStatics();
		// Cached in statics so static methods such as getPublication can use them without the
		// graph.
		_entityFactory = getApplicationGraph().get(EntityFactory.class);
		_settingsService = getApplicationGraph().get(SettingsService.class);

		// Resolve the delivery endpoint in a background thread.
		BackgroundExecutor backgroundExecutor = getApplicationGraph().get(BackgroundExecutor.class);
		// The endpoint result is thrown away; the call only resolves it off the main thread, and
		// an IOException is ignored so startup never waits or fails on it.
		backgroundExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					_settingsService.getDeliveryEndpoint();
				}
				catch (IOException e)
				{
					// nothing to do here
				}
			}
		});

		// We might want to upgrade the viewer here
		getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();

		// Initialize Analytics
		getApplicationGraph().get(AnalyticsAppEvents.class).activityCreated(this);

		// Extra SDK setup happens only in preflight builds; non-production settings switch the
		// identity service to the staging environment before the foundation is initialized.
		if (isPreflight())
		{
			if (!_settingsService.isProduction())
			{
				// Initialize the Context instance here.
				AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(getApplicationContext());
				// Inform the IM Service which environment you want it to use
				AdobeAuthIdentityManagementService.getSharedInstance().setEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
			}

			// Initialize the Foundation.
			AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
		}

		// Font override
		CalligraphyConfig.initDefault(new CalligraphyConfig
				.Builder()
				.setFontAttrId(R.attr.fontPath)
				.build()
		);

		// Initialize New Relic
		if (getNewRelicToken() != null)
		{
			// Starts the agent with the viewer version, with interaction tracing and agent logging
			// off; in performance builds the start is timed under the key "NEW_RELIC".
			DpsLog.i(DpsLogCategory.SETTINGS, "Starting NewRelic");
			if (isPerformance())
			{
				PerformanceLogger.startTimeStamp("NEW_RELIC", "NewRelic init");
			}
			NewRelic.withApplicationToken(getNewRelicToken())
					.withApplicationVersion(getViewerVersion())
					.withInteractionTracing(false)
					.withLoggingEnabled(false)
					.start(this);

			if (isPerformance())
			{
				PerformanceLogger.endTimeStamp("NEW_RELIC", "NewRelic init");
			}
		}

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
		{
		}
	}

	protected List<Object> getModules()
	{
		// By default the graph comes from a single ApplicationModule bound to this application.
		return Arrays.<Object>asList(new ApplicationModule(this));
	}


	public static Context getAppContext()
	{
		return _context;
	}

	public static Activity getCurrentActivity()
	{
		return _currentActivity;
	}

	public static void setCurrentActivity(Activity currentActivity)
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
		_currentActivity = currentActivity;
	}

	/**
	 * Gets the active publication.
	 * 
	 * @return the publication
	 */
	public static synchronized UnversionedReference<Publication> getPublication()
	{
		// Lazily resolved once; the class-level lock keeps two threads from loading or creating it
		// at the same time.
		if (_publication == null)
		{
			// Database id is the project id with a "urn:" prefix, e.g. project id "abc" gives
			// "urn:abc".
			String projectId = "urn:" + _settingsService.getProjectId();
			// Taken inside the class lock, so database access to references is serialized with
			// other users of DATABASE_LOCK.
			synchronized (UnversionedReference.DATABASE_LOCK)
			{
				try
				{
					_publication = UnversionedReference.getDao().queryForId(projectId);
				}
				catch (SQLException e)
				{
					// On a query failure _publication stays null, and the block below creates a
					// fresh publication instead.
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
				}
			}
			if (_publication == null)
			{
				// No stored reference: builds a publication from the settings' project id and
				// href, persists it in the background, and wraps it in a reference keyed by its
				// entity id.
				Publication publication = _entityFactory.createPublication(_settingsService.getProjectId(), _settingsService.getPublicationHref());
				publication.backgroundPersist();
				_publication = _entityFactory.getOrCreateUnversionedReference(publication.getEntityId(), publication);
			}
		}
		return _publication;
	}

	/**
	 * Sets the active publication.
	 * 
	 * @param publication
	 *            the new publication
	 */
	public static synchronized void setPublication(UnversionedReference<Publication> publication)
	{
		// The reference is marked for auto-update and queued for persisting before it becomes the
		// active publication; a null argument throws here.
		publication.setTryAutoUpdate(true);
		publication.backgroundPersist();
		_publication = publication;
	}

	public static MainApplication getApplication()
	{
		return _application;
	}

	public static String getResourceString(int resourceId)
	{
		return MainApplication.getAppContext().getResources().getString(resourceId);
	}

	public ObjectGraph getApplicationGraph()
	{
		return _graph;
	}

	public static boolean getIsFirstActivityLaunch()
	{
		return _isFirstActivityLaunch;
	}

	public static void setIsFirstActivityLaunch(boolean isFirstActivityLaunch)
	{
		_isFirstActivityLaunch = isFirstActivityLaunch;
	}

	@Override
	public String getClientID()
	{
		return "YOUR_CLIENT_ID";
	}

	@Override
	public String getClientSecret()
	{
		// Reads _settingsService, so it only works after init(); the secret follows the
		// production/staging setting.
		return _settingsService.isProduction() ? "YOUR_PRODUCTION_CLIENT_SECRET" : "YOUR_STAGING_CLIENT_SECRET";
	}

	@Override
	public String[] getAdditionalScopesList()
	{
		return null;
	}

	@Override
	public String getRedirectURI()
	{
		return null;
	}

	/**
	 * Like the other resource helpers below, this reads through the static context and throws if
	 * called before onCreate.
	 */
	public static boolean isPreflight()
	{
		return getAppContext().getResources().getBoolean(R.bool.isPreflight);
	}

	public static boolean isPerformance()
	{
		return getAppContext().getResources().getBoolean(R.bool.isPerformance);
	}

	public static String getViewerVersion()
	{
		return getAppContext().getResources().getString(R.string.viewerVersion);
	}

	static String getNewRelicToken()
	{
		return getAppContext().getResources().getString(R.string.newRelicToken);
	}

	public static String getGitHash()
	{
		return getAppContext().getResources().getString(R.string.gitHash);
	}

	public static boolean isTablet()
	{
		return getAppContext().getResources().getBoolean(R.bool.isTablet);
	}

}
